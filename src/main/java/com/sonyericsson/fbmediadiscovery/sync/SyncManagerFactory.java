/*
 * Holds the process-wide SyncManager. init builds a SyncManagerImpl with a fresh task worker and
 * replaces any previous instance. getInstance throws IllegalStateException until init or
 * setMockedSyncManager has supplied one.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

/**
 * SyncManager singleton factory. Intended to be accessible from any of the
 * packages/classes involved, thus the method accessors are public.
 */
public class SyncManagerFactory {

    private static SyncManager sSyncManager;

    public static synchronized void init(Context context) {
        sSyncManager = new SyncManagerImpl(context);
        sSyncManager.setSyncTaskWorker(new SyncTaskWorkerImpl());
    }

    public static synchronized SyncManager getInstance() {
        if (sSyncManager == null) {
            throw new IllegalStateException("SyncManager Not initialized");
        }

        return sSyncManager;
    }

    /**
     * Swaps in any manager directly and skips the worker setup that init does.
     */
    public static void setMockedSyncManager(SyncManager manager) {
        sSyncManager = manager;
    }
}
