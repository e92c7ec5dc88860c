/*
 * Broadcasts an intent with the given action, optionally made explicit by targeting one receiver
 * class, and flagged so it also reaches packages in the stopped state.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class for sending intents.
 */
public final class SendBroadcastIntent {

    /**
     * Send intent.
     *
     * @param context the context.
     * @param intentAction the intent action.
     * @param receiver the receiver, optional, can be null.
     */
    public static void send(Context context, String intentAction, Class<?> receiver) {
        Intent i = new Intent(intentAction);
        // With null the intent stays implicit and goes to every receiver registered for the
        // action.
        if (receiver != null) {
            i.setClass(context, receiver);
        }
        // Also deliver the intent to packages that are in stopped state.
        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(i);
    }
}
