/*
 * Stand-in for the BugSense crash-reporting service, which is not served here: reports nothing.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void setup(Context context, String apiKey) {
    }
}
