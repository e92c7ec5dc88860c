/*
 * Entry point that the Android sync framework calls on its own thread. An 'initialize' request
 * wipes stored data, marks the account syncable and registers daily periodic sync, with automatic
 * sync following the connected preference. Any other request, if forced or allowed by the
 * automatic setting, starts a full sync through the sync manager and blocks on the returned latch
 * until it is counted down. Cancellation from the framework is forwarded to the sync manager.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentResolver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;

import java.util.concurrent.CountDownLatch;

/**
 * SyncAdapter implementation for performing sync.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {

    /*
     * Setting to daily (86400 seconds)
     */
    private static final long PERIODIC_SYNC_POLL_FREQUENCY = 60 * 60 * 24;

    private ContentResolverWrapper mContentResolverWrapper;

    private CountDownLatch mSyncOngoingLatch;

    /**
     * {@inheritDoc}.
     *
     * @see android.content.AbstractThreadedSyncAdapter#
     * AbstractThreadedSyncAdapter(Context, boolean)
     */
    public SyncAdapter(final Context context, final ContentResolverWrapper wrapper) {
        // Passing false turns off the framework's auto-initialize, so syncability is set
        // explicitly in the initialize branch instead.
        super(context, false);
        mContentResolverWrapper = wrapper;
    }

    /**
     * Runs sync. If the 'initialize' extra is set, stored data is cleared and
     * periodic sync is set up. Otherwise a full sync is performed when it is
     * forced or automatic sync is on.
     *
     * @see #performSync()
     * @see android.content.AbstractThreadedSyncAdapter#onPerformSync(Account, Bundle, String, ContentProviderClient,
     *      SyncResult)
     */
    @Override
    public void onPerformSync(
            final Account account,
            final Bundle extras,
            final String authority,
            final ContentProviderClient provider,
            final SyncResult syncResult) { // CS:IGNORE

        boolean initialize = extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, false);

        if (initialize) {
            performCleanup();

            Bundle bundle = new Bundle();
            // 1 marks the account syncable for this authority.
            mContentResolverWrapper.setIsSyncable(account, authority, 1);
            // The empty bundle means the periodic sync carries no extras, so when it runs,
            // initialize reads as false and it takes the regular sync branch.
            mContentResolverWrapper.addPeriodicSync(
                    account, authority, bundle, PERIODIC_SYNC_POLL_FREQUENCY);

            boolean applicationEnabled = Preferences.State.isApplicationConnected(getContext());
            mContentResolverWrapper.setSyncAutomatically(account, authority, applicationEnabled);

        } else {
            try {
                boolean syncManualTriggered =
                        extras.getBoolean(ContentResolver.SYNC_EXTRAS_FORCE, false);

                if (syncManualTriggered || mContentResolverWrapper.isAutomaticSettingOn(getContext())) {
                    Preferences.State.setApplicationConnectedState(getContext(), true);

                    performSync();
                }

            } catch (final Exception e) {
                // Any exception, including one from performSync, is recorded as an I/O error in
                // the sync result instead of propagating to the framework.
                syncResult.stats.numIoExceptions += 1;
            }
        }
    }

    /**
     * Notification for system that sync should be stopped.
     *
     * @see android.content.AbstractThreadedSyncAdapter#onSyncCanceled()
     */
    @Override
    public void onSyncCanceled() {
        LogUtils.logD("FBMediaDiscoverySyncAdapter: onSyncCanceled received");
        // Cancellation uses SYNC_EVENT_SYNC_CANCELED as its reason; a blocked performSync returns
        // only once the sync manager counts its latch down.
        SyncManagerFactory.getInstance().cancelSync(SyncManager.SYNC_EVENT_SYNC_CANCELED, null);
    }

    /**
     * Perform cleanup of database data as well as preference state leftovers.
     */
    protected void performCleanup() {
        // The database is cleared before the preferences.
        DatabaseHelper.getInstance().clear();
        Preferences.clear(getContext());        
    }

    /**
     * Initiate a full sync via {@link SyncManager#performFullSync()} and wait
     * for it. The {@link CountDownLatch} mSyncOngoingLatch must become
     * exhausted either by regular sync procedure or by sync manager / sync job
     * in case of technical failure.
     */
    protected void performSync() {
        SyncManager syncManager = SyncManagerFactory.getInstance();
        mSyncOngoingLatch = syncManager.performFullSync();
        // A null or already-zero latch means there is nothing to wait for, and the sync status is
        // left unchanged.
        if (mSyncOngoingLatch != null && mSyncOngoingLatch.getCount() > 0) {
            try {
                // system synchronization thread should finish it's job once latch is zero!
                LogUtils.logD("FBMediaDiscoverySyncAdapter: mSyncOngoingLatch is about to be locked");
                // Blocks the framework's sync thread until the latch reaches zero; the status is
                // reset to not ongoing only after a normal release, not after an interrupt.
                mSyncOngoingLatch.await();
                // Mark the sync as no longer ongoing
                SyncManagerFactory.getInstance().changeSyncStatus(
                        false);
                LogUtils.logD("FBMediaDiscoverySyncAdapter: mSyncOngoingLatch is released");
            } catch (InterruptedException e) {
                LogUtils.logE(e.getMessage());
            }
        }
    }
}
