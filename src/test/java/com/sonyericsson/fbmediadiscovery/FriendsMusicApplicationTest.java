/*
 * Restarts the application over a saved profile and a leftover sticky sync status. It then checks
 * that start loads the profile into MyProfile and removes the sticky status. It also checks that
 * the end of a sync marks the first sync done, schedules the next sync and saves the current
 * profile name.
 */
package com.sonyericsson.fbmediadiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.fbmediadiscovery.sync.SyncManager;
import com.sonyericsson.fbmediadiscovery.sync.SyncManagerFactory;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The shadow supplies the sticky-broadcast removal that the restart is expected to perform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStickyBroadcasts.class)
public class FriendsMusicApplicationTest {

    private static final String SYNC_STATUS = "com.sonyericsson.fbmediadiscovery.SYNC_STATUS";

    @Test
    public void startLoadsTheSavedProfileAndListensToTheSync() {
        // The host created the app from the manifest; it starts again over a saved profile and a
        // stale sticky status.
        FriendsMusicApplication app = Host.app();
        Preferences.Profile.save(app, "42", "Saved Name");
        app.sendStickyBroadcast(new Intent(SYNC_STATUS).putExtra("event", 7));

        app.onCreate();

        assertEquals("42", MyProfile.getInstance().getUserId());
        assertEquals("Saved Name", MyProfile.getInstance().getName());
        // Registering a null receiver returns the current sticky intent, so null shows the stale
        // status is gone.
        assertNull(app.registerReceiver(null, new IntentFilter(SYNC_STATUS)));
        FacebookProxyHandler.getInstance();

        MyProfile.getInstance().setName("New Name");
        SyncManager syncManager = SyncManagerFactory.getInstance();
        long start = System.currentTimeMillis();
        // Starting then stopping a sync triggers the app's handling; 14400000 ms is four hours,
        // the least gap the next sync time must keep from start.
        syncManager.changeSyncStatus(true);
        syncManager.changeSyncStatus(false);

        assertTrue(Preferences.State.isFirstSyncDone(app));
        assertTrue(Preferences.State.getNextSyncTime(app) >= start + 14400000L);
        assertEquals("New Name", Preferences.Profile.restore(app).getString("user_name"));
    }
}
