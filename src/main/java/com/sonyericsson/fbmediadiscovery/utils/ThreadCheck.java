/*
 * Throws a RuntimeException when called on the main thread, by comparing the main looper's thread
 * with the current thread, so blocking work fails fast there instead of stalling it.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import android.os.Looper;

/**
 * Class with thread check.
 */
public class ThreadCheck {

    /**
     * Ensures that the caller is not running on the main thread.
     *
     * @throws RuntimeException When called from the main thread.
     */
    public static void notMain() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new RuntimeException("This method must not be called from the main thread.");
        }
    }
}
