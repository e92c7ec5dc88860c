/*
 * Stand-in for the Crittercism crash-reporting service, whose served agent has no
 * init(Context, String): reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    public static void init(Context context, String appId) {
    }
}
