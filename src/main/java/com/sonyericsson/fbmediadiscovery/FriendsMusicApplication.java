/*
 * Sets up process-wide state when the application starts. On userdebug and eng builds it first
 * turns on StrictMode logging and crash reporting. The database, proxy handler and sync manager
 * factory are initialised before SyncManagerFactory.getInstance is called, so that order must be
 * kept. The saved profile is then loaded into the MyProfile singleton. A sync status listener is
 * registered that schedules the next sync, records the first completed sync with the current
 * profile, or broadcasts a token-invalid request. Any stale sticky sync status broadcast is
 * removed at the end.
 */
package com.sonyericsson.fbmediadiscovery;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;

import com.bugsense.trace.BugSenseHandler;
import com.crittercism.app.Crittercism;
import com.sonyericsson.fbmediadiscovery.account.ApplicationStateReceiver;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.SyncStatusBroadcast;
import com.sonyericsson.fbmediadiscovery.sync.SyncManager;
import com.sonyericsson.fbmediadiscovery.sync.SyncManagerFactory;
import com.sonyericsson.fbmediadiscovery.utils.Constants;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.SendBroadcastIntent;
import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class FriendsMusicApplication extends Application {

    @Override
    public void onCreate() {
        // Kept to log how long startup took, in milliseconds, at the end of onCreate.
        long startTime = System.currentTimeMillis();
        LogUtils.logD("MediaUpdates application is starting..." + startTime);
        super.onCreate();

        // Debug tools are only enabled on userdebug and eng builds
        if (Build.TYPE.contentEquals("userdebug") || Build.TYPE.contentEquals("eng")) {
            // Violations are only logged and do not crash the app.
            enableStrictMode(true);
            BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");
            Crittercism.init(this, "YOUR_CRITTERCISM_APP_ID");
            
            ACRA.init(this);
        }

        Context context = getApplicationContext();

        // Init database
        DatabaseHelper.init(context);

        // Init FacebookProxyHandler
        FacebookProxyHandler.init(context);

        // Init SyncManagerFactory
        SyncManagerFactory.init(context);

        // Fills MyProfile before the listener exists, so a completion event saves whatever profile
        // was restored or set since.
        restoreMyProfile();

        // Register SYNC listener
        SyncManager syncManager = SyncManagerFactory.getInstance();
        syncManager.addSyncStatusListener(new SyncManager.SyncStatusListener() {

            @Override
            public void onSyncStatusChanged(int event) {
                // Events other than SYNC_COMPLETE, USER_LOGGED_OUT and INVALID_TOKEN are ignored.
                switch (event) {
                    case SyncManager.SYNC_EVENT_SYNC_COMPLETE:
                        // Next is 4 hours from now
                        Preferences.State.setNextSyncTime(FriendsMusicApplication.this,
                                System.currentTimeMillis()
                                        + Constants.APPLICATION_START_SYNC_INTERVAL);
                        // The first-sync flag makes the profile save and the observer notification
                        // run once, on the first completion only, while the next-sync time is
                        // updated on every completion.
                        if (!Preferences.State.isFirstSyncDone(getApplicationContext())) {
                            LogUtils.logD("MediaUpdatesApplication: "
                                    + "Sync completed. Mark First sync as done");
                            Preferences.State.setFirstSyncDone(
                                    getApplicationContext(), true);
                            // Save the current profile
                            MyProfile myProfile = MyProfile.getInstance();
                            Preferences.Profile.save(
                                    getApplicationContext(),
                                    myProfile.getUserId(),
                                    myProfile.getName());

                            // Lets database observers react once the first sync has finished.
                            DatabaseHelper.getInstance().notifyObservers();
                        }
                        break;

                    // Only logged; no state changes.
                    case SyncManager.SYNC_EVENT_USER_LOGGED_OUT:
                        LogUtils.logD("MediaUpdatesApplication: "
                                + "Sync aborted because user logged out");
                        break;

                    case SyncManager.SYNC_EVENT_INVALID_TOKEN:

                        LogUtils.logD("MediaUpdatesApplication: "
                                + "Sync aborted because token is invalid");

                        // The request is addressed to the ApplicationStateReceiver class, which
                        // handles the invalid token.
                        SendBroadcastIntent.send(getApplicationContext(),
                                Constants.ACTION_TOKEN_INVALID_REQ,
                                ApplicationStateReceiver.class);

                        break;
                }
            }
        });

        // Remove any sticky sync status broadcast
        IntentFilter intentFilter = new IntentFilter(SyncStatusBroadcast.SYNC_STATUS_ACTION);
        // A null receiver registers nothing and just returns the current sticky intent for the
        // filter, or null if there is none.
        Intent cachedIntent = registerReceiver(null, intentFilter);
        if (cachedIntent != null) {
            removeStickyBroadcast(cachedIntent);
        }

        LogUtils.logD("MediaUpdates application is running..."
                + (System.currentTimeMillis() - startTime));
    }

    /**
     * Passing false does nothing; onCreate always passes true.
     */
    private void enableStrictMode(boolean enable) {
        if (enable) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        }
    }

    private void restoreMyProfile() {

        MyProfile myProfile = MyProfile.getInstance();
        // A key missing from the restored bundle gives a null user id or name.
        Bundle info = Preferences.Profile.restore(this);
        myProfile.setUserId(info.getString(Preferences.Profile.USER_ID));
        myProfile.setName(info.getString(Preferences.Profile.USER_NAME));
    }

    /**
     * Get Facebook Intelligence account.
     *
     * @return the Facebook Intelligence account or null
     */
    public Account getFbiAccount() {

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager
                .getAccountsByType(Constants.FBI_ACCOUNT_TYPE);
        // If several accounts of this type exist, only the first one returned is used.
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * Gets the content resolver.
     *
     * @return the content resolver
     */
    public ContentResolverWrapper getContentResolverWrapper() {
        // Returns a new wrapper on every call; nothing is cached.
        return new ContentResolverWrapper();
    }
}
