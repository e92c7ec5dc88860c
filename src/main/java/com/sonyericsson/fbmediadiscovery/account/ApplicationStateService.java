/*
 * Handles connect, disconnect and invalid-token requests that arrive as intents, one at a time on
 * the IntentService worker thread. An invalid token is first broadcast onward and then treated
 * like a disconnect. Disconnect cancels sync with a callback that clears the database and
 * preferences and only then marks the app disconnected, and it also turns off automatic sync for
 * the account. Connect turns automatic sync on, requests a manual sync when master sync is off,
 * and then marks the app connected.
 */
package com.sonyericsson.fbmediadiscovery.account;

import android.accounts.Account;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.sync.SyncManager;
import com.sonyericsson.fbmediadiscovery.sync.SyncManagerFactory;
import com.sonyericsson.fbmediadiscovery.utils.Constants;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.SendBroadcastIntent;
import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;

/**
 * Service that handles application state changes: invalid Facebook
 * token and connect/disconnect.
 */
public class ApplicationStateService extends IntentService {

    /**
     * Callback used when cancelling sync in the sync manager upon user has signed out.
     */
    private static class LogoutCancellationTaskCb implements SyncManager.CancellationCallback {

        /**
         * Kept so the callback can clear preferences and set the connected state after disconnect
         * has returned.
         */
        private final Context mContext;


        /**
         * Create the cancellation task with a non-null context.
         *
         * @param context to use as parameter when clearing database and shared preferences.
         */
        public LogoutCancellationTaskCb(final Context context) {
            mContext = context;

        }

        /**
         * Called once the cancellation requested in disconnect completes. Posts and users are
         * cleared first, then preferences.
         */
        @Override
        public void onCancellationComplete() {
            DatabaseHelper.getInstance().clear();
            Preferences.clear(mContext);
            // Must set this state after we clear anything because other parts might be listening
            // for this state event and have the app act on it.
            Preferences.State.setApplicationConnectedState(mContext, false);
        }

        @Override
        public boolean notifyCancellationStatus() {
            return true;
        }
    }

    /**
     * Creates a service instance with a proper tag.
     */
    public ApplicationStateService() {
        super("Application State Service");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // Actions that match none of the branches below are ignored.
        String action = intent.getAction();
        if (Constants.ACTION_TOKEN_INVALID_REQ.equals(action)) {
            LogUtils.logD("ApplicationStateService: Invalid token request");
            // The broadcast goes out before the local cleanup starts, so listeners hear of the
            // invalid token even while disconnect is still running.
            SendBroadcastIntent.send(this, "com.sonyericsson.facebook.intent.action.INVALID_TOKEN",
                    null);
            disconnect();
        } else if ("com.sonyericsson.facebook.intent.action.FBI_DISABLED".equals(action)
                || Constants.ACTION_APPLICATION_DISCONNECT.equals(action)) {
            disconnect();
        } else if (Constants.ACTION_APPLICATION_CONNECT.equals(action)) {
            connect();
        }
    }

    /**
     * Performs cleanup on disconnect.
     */
    protected void disconnect() {
        LogUtils.logD("ApplicationStateService: Disconnect");
        // The callback is given the application context, not this service, because it keeps the
        // context in a field beyond this call.
        SyncManagerFactory.getInstance()
                .cancelSync(1, new LogoutCancellationTaskCb(
                        getApplicationContext()));
        FriendsMusicApplication app = (FriendsMusicApplication)getApplication();
        Account account = app.getFbiAccount();
        // With no account there is no sync setting to turn off, so only the cancellation and its
        // cleanup take place.
        if (account != null) {
            app.getContentResolverWrapper().setSyncAutomatically(
                    account, Constants.MEDIA_CONTENT_PROVIDER_AUTHORITY,
                    false /* syncAuto */);
        }
    }

    /**
     * Perform connection setup.
     */
    protected void connect() {
        LogUtils.logD("ApplicationStateService: Connect");
        FriendsMusicApplication app = (FriendsMusicApplication)getApplication();
        ContentResolverWrapper cr = app.getContentResolverWrapper();
        Account account = app.getFbiAccount();
        // With no account, no sync is configured or requested, but the app is still marked
        // connected below.
        if (account != null) {
            cr.setSyncAutomatically(account, Constants.MEDIA_CONTENT_PROVIDER_AUTHORITY,
                    true /* syncAuto */);

            // Kick off sync if it is not already auto syncing
            if (!cr.getMasterSyncAutomatically()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                cr.requestSync(account, Constants.MEDIA_CONTENT_PROVIDER_AUTHORITY,
                        bundle);
            }
        }

        // Set last, so anything reacting to this state finds sync for the account already set up.
        Preferences.State.setApplicationConnectedState(this, true);
    }
}
