/*
 * Defines how sync tasks, UI components and the sync runner work together. Requests and full syncs
 * start work, and tasks report back through completeTask. Cancellation is queued with an optional
 * callback. Status changes reach listeners as SYNC_EVENT_* codes. An implementation needs its task
 * worker set and initialized before any task can run.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;

import java.util.concurrent.CountDownLatch;

/**
 * Interface to perform various sync operations
 */
public interface SyncManager {

    /**
     * These event codes go to SyncStatusListener and into status broadcasts. cancelSync causes are
     * drawn from them too, and SyncManagerImpl reports that cause as the latest status.
     */
    static final int SYNC_EVENT_IDLE = 0;

    static final int SYNC_EVENT_USER_LOGGED_OUT = 1;

    static final int SYNC_EVENT_INVALID_TOKEN = 2;

    static final int SYNC_EVENT_SYNC_FAILED = 3;

    static final int SYNC_EVENT_SYNC_CANCELED = 4;

    static final int SYNC_EVENT_SYNC_STARTED = 5;

    static final int SYNC_EVENT_SYNC_COMPLETE = 6;

    /**
     * CANCEL_ONGOING and CANCEL_COMPLETE bracket a run of one or more overlapping cancellations
     * whose callbacks ask for notification.
     */
    static final int SYNC_EVENT_SYNC_CANCEL_ONGOING = 7;

    static final int SYNC_EVENT_SYNC_CANCEL_COMPLETE = 8;

    /**
     * Set the task worker object
     *
     * @param worker
     */
    void setSyncTaskWorker(SyncTaskWorker worker);

    /**
     * Initialize the Task Worker.
     */
    void initSyncTaskWorker();

    /**
     * Request a perform the sync operation
     *
     * @param contentResolverWrapper
     * @param forceSync
     */
    void requestSync(ContentResolverWrapper contentResolverWrapper, boolean forceSync);

    /**
     * Notify Sync Manager about the completion of a sync task.
     *
     * @param task
     * @param result
     */
    void completeTask(SyncTask task, SyncTask.Result result);

    /**
     * Add a new runnable for a sync task.
     *
     * @param task
     * @param isIndependent true if the task may run beside others
     */
    void appendSyncRunnable(Runnable task, boolean isIndependent);

    /**
     * Perform the fullSync operation.
     */
    CountDownLatch performFullSync();

    /**
     * Returns whether sync is in progress
     *
     * @return true if the sync is in progress
     */
    boolean isSyncInProgress();

    /**
     * Add the sync status listener
     *
     * @param listener
     */
    void addSyncStatusListener(SyncStatusListener listener);

    /**
     * Remove the sync status listener
     *
     * @param listener
     */
    void removeSyncStatusListener(SyncStatusListener listener);

    /**
     * Change the sync status
     *
     * @param isSyncing true if a sync has started, false if it has stopped
     */
    void changeSyncStatus(boolean isSyncing);

    /**
     * Cancel sync for some particular reason
     *
     * @param cause
     * @param cb callback informed about the cancellation, may be null
     */
    void cancelSync(int cause, CancellationCallback cb);

    /**
     * Returns true in case there is an cancellation operation pending, false
     * otherwise.
     *
     * @return true if a cancellation is pending
     */
    boolean isCancelInProgress();

    /**
     * Interface to notify listeners of sync status. The status is one of the
     * SYNC_EVENT_* values.
     */
    public interface SyncStatusListener {

        void onSyncStatusChanged(int status);
    }

    interface CancellationCallback {
        /**
         * Returning true counts this cancellation and announces it through CANCEL_ONGOING and
         * CANCEL_COMPLETE. It is asked both when the cancellation is queued and when it finishes,
         * so the counter only balances if both answers match.
         */
        boolean notifyCancellationStatus();

        /**
         * Called only when the worker reports that something was actually canceled.
         */
        void onCancellationComplete();
    }
}
