/*
 * Forwards every broadcast it receives to ApplicationStateService by starting that service with
 * the same action, so the handling runs on the service's worker thread instead of in onReceive.
 */
package com.sonyericsson.fbmediadiscovery.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver for listening to the following application state related events:
 * 1. FB Integration connected or disconnected.
 * 2. Invalid token.
 *
 * All events will be forwarded to a background service for handling.
 */
public class ApplicationStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intent service = new Intent(context, ApplicationStateService.class);
        service.setAction(intent.getAction());
        context.startService(service);
    }
}
