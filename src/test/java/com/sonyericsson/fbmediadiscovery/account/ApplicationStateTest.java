/*
 * Drives the account-state handling through the broadcasts the app receives.
 * Host.runStartedServices delivers each broadcast, then runs ApplicationStateService on a worker
 * thread for every start it asked for. Connecting turns on automatic sync for the account and
 * marks the app connected, and requests a manual sync only while master sync is off. Disabling
 * clears the connected flag, the stored users, the first-sync flag and automatic sync. A
 * permissions request gets the app's own permissions appended to the ordered broadcast's result.
 */
package com.sonyericsson.fbmediadiscovery.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;
import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStateTest {

    private FriendsMusicApplication mApp;

    @Before
    public void setUp() {
        Host.freshDatabase();
        mApp = Host.app();
    }

    @Test
    public void connectTurnsSyncOnAndDisconnectClearsEverything() throws Exception {
        Account account = Host.addAccount("token");
        // With master sync off, the connect asks for exactly one manual sync; the next test shows
        // that none is asked for when master sync is on.
        ContentResolver.setMasterSyncAutomatically(false);

        mApp.sendBroadcast(new Intent("com.sonyericsson.fbmediadiscovery.APPLICATION_CONNECT"));
        // A single handled action shows the broadcast led to exactly one service start.
        assertEquals(List.of("com.sonyericsson.fbmediadiscovery.APPLICATION_CONNECT"),
                Host.runStartedServices());

        assertTrue(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(account, Host.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        assertTrue(Preferences.State.isApplicationConnected(mApp));

        // User 7 and the first-sync flag give the cleanup something to clear; the database write
        // goes through a non-main thread.
        Host.offMain(() -> DatabaseHelper.getInstance().addUser(new User("7", "Someone")));
        Preferences.State.setFirstSyncDone(mApp, true);
        mApp.sendBroadcast(new Intent("com.sonyericsson.facebook.intent.action.FBI_DISABLED"));
        Host.runStartedServices();

        // The cleanup finishes on the app's own threads, so the test polls until both the flag and
        // the user are gone.
        Host.await("the cleanup", () -> !Preferences.State.isApplicationConnected(mApp)
                && !DatabaseHelper.getInstance().isUserAdded("7"));
        assertFalse(Preferences.State.isFirstSyncDone(mApp));
        assertFalse(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
    }

    @Test
    public void connectWithMasterSyncOnRequestsNoSync() throws Exception {
        Account account = Host.addAccount("token");
        ContentResolver.setMasterSyncAutomatically(true);

        mApp.sendBroadcast(new Intent("com.sonyericsson.fbmediadiscovery.APPLICATION_CONNECT"));
        Host.runStartedServices();

        assertTrue(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
        assertEquals(0, ShadowContentResolver.getStatus(account, Host.AUTHORITY).syncRequests);
    }

    @Test
    public void permissionRequestGetsTheAppsPermissionsAdded() {
        Bundle extras = new Bundle();
        ArrayList<String> permissions = new ArrayList<>(List.of("email"));
        extras.putStringArrayList("com.sonyericsson.facebook.intent.extra.PERMISSONS", permissions);
        AtomicReference<List<String>> result = new AtomicReference<>();

        // The last receiver in the ordered chain reads the result extras after the app's receiver
        // has changed them.
        mApp.sendOrderedBroadcast(
                new Intent("com.sonyericsson.facebook.intent.action.PERMISSIONS_REQUEST"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result.set(getResultExtras(false).getStringArrayList(
                                "com.sonyericsson.facebook.intent.extra.PERMISSONS"));
                    }
                }, null, Activity.RESULT_OK, null, extras);
        shadowOf(Looper.getMainLooper()).idle();

        // The requested "email" stays first, and the app appends one entry: a space-led list of
        // its three permissions.
        assertEquals(List.of("email", " read_stream user_likes friends_likes"), result.get());
    }
}
