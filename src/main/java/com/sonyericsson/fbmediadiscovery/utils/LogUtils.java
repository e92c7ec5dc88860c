/*
 * Routes the app's log output through one fixed tag and gates it by build type. Info, debug and
 * verbose messages are written only on userdebug or eng builds. Error messages instead depend on
 * whether the platform reports the tag as loggable at error level. Debug and verbose lines are
 * prefixed with the calling thread's id.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import android.os.Build;
import android.util.Log;

/**
 * Common logging methods which handles log level.
 */
public class LogUtils {

    private static final String TAG = "FriendsMusic";

    /**
     * Evaluated once at class load; any other build type silences logI, logD and logV for the life
     * of the process.
     */
    private static final boolean DEBUG = Build.TYPE.contentEquals("userdebug")
            || Build.TYPE.contentEquals("eng");

    /**
     * Log info message.
     *
     * @param msg Message to log.
     */
    public static void logI(String msg) {
        if (DEBUG) {
            Log.i(TAG, String.format("%s", msg));
        }
    }

    /**
     * Log debug message.
     *
     * @param msg Message to log.
     */
    public static void logD(String msg) {
        if (DEBUG) {
            // A message "sync" from thread 12 is written as "12) sync".
            Log.d(TAG, String.format("%d) %s", Thread.currentThread().getId(), msg));
        }
    }

    /**
     * Log verbose message.
     *
     * @param msg Message to log.
     */
    public static void logV(String msg) {
        if (DEBUG) {
            Log.v(TAG, String.format("%d) %s", Thread.currentThread().getId(), msg));
        }
    }

    /**
     * Log error message.
     *
     * @param msg Message to log.
     */
    public static void logE(String msg) {
        // Independent of DEBUG, so error logging can be enabled on any build through the tag's log
        // level.
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, String.format("%s", msg));
        }
    }

    /**
     * Log error message.
     *
     * @param msg Message to log.
     * @param e Throwable.
     */
    public static void logE(String msg, Throwable e) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, String.format("%s", msg), e);
        }
    }
}
