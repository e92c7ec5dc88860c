/*
 * Answers an ordered broadcast by appending this app's permissions, as one space-prefixed string,
 * to the permission list carried in the result extras. Later receivers and the final result
 * therefore see these permissions added to the list.
 */
package com.sonyericsson.fbmediadiscovery.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * This class adds the Facebook permissions needed by this application to the permission
 * list requested by the Facebook Integration Service.
 */
public class FacebookPermissionHandler extends BroadcastReceiver {

    private static final String permissions = " read_stream user_likes friends_likes";

    /**
     * Create a Broadcast receiver.
     */
    public FacebookPermissionHandler() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Passing false means no new Bundle is created, so the extras must already come from the
        // sender or an earlier receiver.
        final Bundle extras = getResultExtras(false);
        ArrayList<String> permissionsList =
                extras.getStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS");
        permissionsList.add(permissions);
    }
}
