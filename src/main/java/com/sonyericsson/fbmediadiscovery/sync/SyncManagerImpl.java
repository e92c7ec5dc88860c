/*
 * Runs full syncs as a queue of tasks on a SyncTaskWorker and tracks their progress with a latch
 * that a caller can wait on. performFullSync sets the syncing flag, queues the profile, friends
 * and media tasks, and sizes the latch to match them. Each finished task counts the latch down
 * through completeTask. A FAILED_ABORT instead becomes a queued cancellation that drains the
 * latch, resets the status and restarts the worker. Status changes go to registered listeners
 * first and then out as a broadcast; the cancel-ongoing event stays sticky until the last pending
 * cancellation finishes.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.SyncStatusBroadcast;
import com.sonyericsson.fbmediadiscovery.utils.Constants;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation of the SyncManager interface.
 *
 * @see SyncManager
 */
public class SyncManagerImpl implements SyncManager {

    /**
     * Interface to notify listeners on sync status.
     */
    private CopyOnWriteArrayList<SyncStatusListener> mSyncStatusListeners =
            new CopyOnWriteArrayList<SyncStatusListener>();

    /**
     * Used to keep track of whether sync operation is in progress
     */
    protected final AtomicBoolean mSyncing = new AtomicBoolean(false);

    /**
     * Number of queued cancellations whose callback asked for notification; any value above zero
     * makes isCancelInProgress true.
     */
    protected final AtomicInteger mCancelOngoing = new AtomicInteger(0);

    /**
     * used to track the last operation triggered .(SYNC_STARTED, SYNC_STOPPED)
     */
    private final AtomicInteger mSyncStatus = new AtomicInteger(SyncManager.SYNC_EVENT_IDLE);

    /**
     * Guards task creation in performFullSync. With tryLock, a racing second caller logs and
     * returns instead of queueing a duplicate set of tasks.
     */
    private final ReentrantLock mSyncLock = new ReentrantLock();

    private final Context mContext;

    private SyncTaskWorker mSyncTaskWorker;

    /**
     * Counts the outstanding tasks of the current full sync. It is replaced on every new full sync
     * and set to null once a cancellation has drained it.
     */
    private CountDownLatch mLatch;

    /**
     * Contructor
     * @param context The android application context
     */
    public SyncManagerImpl(Context context) {
        mContext = context;
    }

    @Override
    public void setSyncTaskWorker(SyncTaskWorker worker) {
        this.mSyncTaskWorker = worker;
    }

    @Override
    public void initSyncTaskWorker() {
        mSyncTaskWorker.init();
    }

    @Override
    public void requestSync(ContentResolverWrapper contentResolverWrapper, boolean forceSync) {
        // Only perform this operation if there is no ongoing sync operation
        if (!isSyncInProgress()) {
            // If no account of the expected type exists, nothing is requested. A request made
            // during a sync is dropped, not deferred.
            Account account = getFBAccount();
            if (account != null) {
                Bundle bundle = new Bundle();
                if (forceSync) {
                    bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
                }
                contentResolverWrapper.requestSync(account,
                        Constants.MEDIA_CONTENT_PROVIDER_AUTHORITY, bundle);
            }
        }
    }

    @Override
    public void completeTask(SyncTask task, SyncTask.Result result) {
        LogUtils.logI("[" + result.name() + "] " + task.getClass().getSimpleName());

        // Only FAILED_ABORT stops the sync. SUCCESS and FAILED_CONTINUE both count the latch down,
        // so a task that fails but may continue still lets the full sync finish.
        switch (result) {
            case FAILED_ABORT:
                cancelSync(SYNC_EVENT_SYNC_FAILED, null);
                break;
            default:
                // Tasks that return false from isSyncAdapterTriggeredSyncTask are not in the latch
                // count and must not consume it.
                if (mLatch != null && task.isSyncAdapterTriggeredSyncTask()) {
                    mLatch.countDown();
                }
                break;
        }

    }

    @Override
    public void appendSyncRunnable(Runnable runnable, boolean isIndependent) {
        // add new task to the sync queue
        mSyncTaskWorker.addTask(runnable, isIndependent);
        LogUtils.logI("+1 task: " + runnable.getClass().getSimpleName());
    }

    @Override
    public CountDownLatch performFullSync() {
        // While a cancel is pending or a sync runs, the existing latch is returned; it may be null
        // after a cancellation cleared it.
        if (isCancelInProgress() || isSyncInProgress()) {
            return mLatch;
        }

        if (mSyncLock.tryLock()) {
            try {
                // A caller that passed the check above while another sync was being set up backs
                // off here instead of queueing a duplicate set of tasks.
                if (isSyncInProgress()) {
                    return mLatch;
                }
                // Notify any ready objects waiting for sync status to change
                changeSyncStatus(true);

                // One count for each of the three tasks queued below. The latch is created first,
                // so a task that completes before the others are queued still counts it down.
                mLatch = new CountDownLatch(3);

                // Create the sync tasks for this full sync

                // 1. Create task for sync my profile
                LogUtils.logD("SyncManagerImpl: Adding SyncMyProfileTask");
                // Tasks are queued as dependent ones, run one after another in this order, after
                // the syncing flag is already set, so other callers back off meanwhile.
                appendSyncRunnable(new SyncMyProfileTask(mContext), false);

                // 2. Create task for sync friends
                LogUtils.logD("SyncManagerImpl: Adding SyncFriendsTask");
                appendSyncRunnable(new SyncFriendsTask(mContext), false);

                // 3. Create a task to sync user's posts
                LogUtils.logD("SyncManagerImpl: Adding SyncMediaTask");
                // The media task's start time comes from the newest updated time in the database.
                // SyncMediaTask also uses it to fill in missing post times.
                long nextSyncStartTime = DatabaseHelper.getInstance().getLatestUpdatedTime();
                SyncMediaTask mediaTask = new SyncMediaTask(mContext, nextSyncStartTime);
                appendSyncRunnable(mediaTask, false);
            } finally {
                mSyncLock.unlock();
            }
        } else {
            LogUtils.logI("Another sync is in progress!");
        }

        return mLatch;
    }

    /**
     * Can be invoked by UI components to figure out whether a sync is in progress or not.
     *
     * @return true if sync is in progress.
     */
    public boolean isSyncInProgress() {
        return mSyncing.get();
    }

    @Override
    public void addSyncStatusListener(SyncStatusListener listener) {
        if (listener != null) {
            mSyncStatusListeners.add(listener);
        }
    }

    @Override
    public void removeSyncStatusListener(SyncStatusListener listener) {
        if (listener != null) {
            mSyncStatusListeners.remove(listener);
        }
    }

    /**
     * Invoked when there is a change in sync status : Sync started or sync
     * complete If the latest operation triggered is SYNC_START and sync is
     * complete, a broadcast is triggered to notify the same.
     *
     * @param isSyncing true if a sync has started, false if it has stopped
     */
    @Override
    public void changeSyncStatus(boolean isSyncing) {
        // compareAndSet means only real transitions notify: calling true while already syncing, or
        // false while idle, does nothing.
        if (mSyncing.compareAndSet(!isSyncing, isSyncing)) {

            if (!isSyncing) {
                // A stop that follows a start becomes SYNC_COMPLETE. If a cancellation already
                // stored its cause, that cause is kept and is what listeners receive.
                if (SYNC_EVENT_SYNC_STARTED == getLatestSyncStatus()) {
                    setLatestSyncStatus(SYNC_EVENT_SYNC_COMPLETE);
                }
            } else {
                setLatestSyncStatus(SYNC_EVENT_SYNC_STARTED);
            }

            notifySyncListeners(getLatestSyncStatus());
        }
    }

    public void cancelSync(final int cause, final CancellationCallback cb) {
        LogUtils.logI(this.getClass().getSimpleName() + "Adding new CancelTask due to = " + cause);

        // Only notify about an ongoing cancellation for the first of
        // possibly several pending cancellations.
        if (cb != null && cb.notifyCancellationStatus()) {
            // The counter goes 1 then 2 for two overlapping notifying cancellations, and only the
            // step to 1 sends CANCEL_ONGOING.
            if (mCancelOngoing.incrementAndGet() == 1) {
                notifySyncListeners(SYNC_EVENT_SYNC_CANCEL_ONGOING);
            }
        }

        // addCancelTask only queues this work, so cancelSync returns before anything has been
        // canceled.
        mSyncTaskWorker.addCancelTask(new Runnable() {
            @Override
            public void run() {
                boolean isCanceled = mSyncTaskWorker.cancel();
                if (cb != null && isCanceled) {
                    cb.onCancellationComplete();
                }
                // The cause is stored before the latch is drained and the syncing flag is cleared,
                // so changeSyncStatus on the released sync thread reports the cause instead of
                // SYNC_COMPLETE.
                setLatestSyncStatus(cause);
                // Perhaps there are threads waiting for the count down to
                // complete (due to sync activation).
                // If that is the case, we have to allow threads to proceed.
                if (mLatch != null) {
                    // Draining to zero keeps await from blocking on tasks that will never finish;
                    // with 2 left, this loop calls countDown twice.
                    while (0 < mLatch.getCount()) {
                        mLatch.countDown();
                    }
                    mLatch = null;
                    LogUtils.logD("SyncManagerImpl: cancelSync - sync latch cleared");
                }

                // Cleared without notifying: listeners get the cause once, below.
                mSyncing.set(false);

                LogUtils.logI("SyncManagerImpl: cancelSync - All sync operations aborted due to cause = " + cause);

                // The worker is restarted after cancel so that later syncs can run.
                mSyncTaskWorker.init();
                if (cb != null && cb.notifyCancellationStatus()) {
                    // Mirrors the increment above. Going from 2 to 1 sends nothing, and going from
                    // 1 to 0 sends CANCEL_COMPLETE.
                    if (mCancelOngoing.decrementAndGet() == 0) {
                        notifySyncListeners(SYNC_EVENT_SYNC_CANCEL_COMPLETE);
                    }
                }
                notifySyncListeners(cause);
            }
        });
    }

    @Override
    public boolean isCancelInProgress() {
        return 0 < mCancelOngoing.get();
    }

    /**
     * Helper method to get the facebook account
     *
     * @return facebook account
     */
    protected Account getFBAccount() {
        Account account = null;

        // With several accounts of this type the first one returned is used; with none the method
        // returns null.
        Account[] accounts = AccountManager.get(mContext)
                .getAccountsByType(Constants.FBI_ACCOUNT_TYPE);
        if (accounts.length > 0) {
            account = accounts[0];
        }

        return account;
    }

    private void notifySyncListeners(int cause) {
        // Notify the Listeners first to remove any stale object before checking
        // for broadcast objects.
        for (SyncStatusListener listener : mSyncStatusListeners) {
            listener.onSyncStatusChanged(cause);
        }

        // The cancel ongoing status is sent as a sticky broadcast,
        // remove it once the cancellation is complete
        if (cause == SYNC_EVENT_SYNC_CANCEL_COMPLETE) {
            // Registering a null receiver returns the current sticky intent for this action, if
            // there is one. It is removed so that later receivers no longer see a stale
            // CANCEL_ONGOING.
            IntentFilter filter = new IntentFilter(SyncStatusBroadcast.SYNC_STATUS_ACTION);
            Intent stickyIntent = mContext.registerReceiver(null, filter);

            if (stickyIntent != null) {
                mContext.removeStickyBroadcast(stickyIntent);
            }
        }

        Intent intent = new Intent(SyncStatusBroadcast.SYNC_STATUS_ACTION);
        intent.putExtra(SyncStatusBroadcast.KEY_EVENT, cause);

        if (cause == SYNC_EVENT_SYNC_CANCEL_ONGOING) {
            // Only CANCEL_ONGOING is sticky, so a receiver registered in the middle of a
            // cancellation still learns of it.
            mContext.sendStickyBroadcast(intent);
        } else {
            mContext.sendBroadcast(intent);
        }
    }

    private int getLatestSyncStatus() {
        return mSyncStatus.get();
    }

    private void setLatestSyncStatus(int status) {
        mSyncStatus.set(status);
    }
}
