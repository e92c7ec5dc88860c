/*
 * Runs the sync adapter through Host.sync with a test account and checks what each run leaves
 * behind. Initialize wipes stored data and sets the account's sync settings. A forced sync reads
 * the sample Facebook data named by the facebook.data property, with LocalYouTube answering video
 * categories. A sync that is neither forced nor automatic fetches nothing, a missing token cancels
 * and disconnects, and a cancel frees a sync stuck on blocked requests so the next sync can run.
 * Sync status events are gathered by listen, which other sync tests share.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;
import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.LocalYouTube;
import com.sonyericsson.fbmediadiscovery.ScriptedProxy;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    /**
     * Absolute path of the sample data directory, resolved from the working directory.
     */
    static final String SAMPLE = new File("stubs/facebook-data").getAbsolutePath();

    private FriendsMusicApplication mApp;

    @Before
    public void setUp() {
        Host.freshDatabase();
        mApp = Host.app();
    }

    @Test
    public void initializeClearsDataAndSetsUpTheAccount() throws Exception {
        Account account = Host.addAccount("token");
        Host.offMain(() -> DatabaseHelper.getInstance().addUser(new User("7", "Old")));
        Preferences.State.setFirstSyncDone(mApp, true);
        Preferences.State.setApplicationConnectedState(mApp, true);
        // Each of these settings is one the initialize sync must undo or override.
        ContentResolver.setSyncAutomatically(account, Host.AUTHORITY, true);

        Host.sync(account, Host.extras("initialize"));

        assertFalse(Host.offMain(() -> DatabaseHelper.getInstance().isUserAdded("7")));
        assertFalse(Preferences.State.isFirstSyncDone(mApp));
        assertEquals(1, ContentResolver.getIsSyncable(account, Host.AUTHORITY));
        // One periodic sync is scheduled with a period of 86400 seconds, one day.
        assertEquals(86400,
                ContentResolver.getPeriodicSyncs(account, Host.AUTHORITY).get(0).period);
        // The connected preference was cleared with the rest.
        assertFalse(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
    }

    @Test
    public void forcedSyncStoresProfileFriendsAndMusicPosts() throws Exception {
        Account account = Host.addAccount("token");
        System.setProperty("facebook.data", SAMPLE);
        AtomicBoolean notified = new AtomicBoolean();
        mApp.getContentResolver().registerContentObserver(Host.BASE, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        notified.set(true);
                    }
                });
        // Taken before the sync as the lower bound for the next sync time checked below.
        long start = System.currentTimeMillis();
        // The YouTube post is kept only because sampleVideo1 answers as Music; the wait stays
        // inside the try because the category check and the stranger's profile may finish after
        // sync returns.
        try (LocalYouTube youTube = new LocalYouTube(Map.of("sampleVideo1", "Music"))) {
            Host.sync(account, Host.extras("force"));
            Host.await("the stranger's profile and the YouTube post", () ->
                    DatabaseHelper.getInstance().isUserAdded("1004") && rowCount("recent") == 4);
        }

        assertEquals("1001", MyProfile.getInstance().getUserId());
        assertEquals("1001", Preferences.Profile.restore(mApp).getString("user_id"));
        // Four posts from three services, including one by user 1004, whose profile the sync had
        // to fetch.
        List<String> recent = Host.rows("recent");
        assertPost(recent.get(0), "1004_1", "Last.fm", "Dee Stranger");
        assertPost(recent.get(1), "1002_2", "YouTube", "Bob Friend");
        assertPost(recent.get(2), "1003_1", "Last.fm", "Cid Friend");
        assertPost(recent.get(3), "1002_1", "Spotify", "Bob Friend");
        // 2026-12-15T08:00:00+0000 in seconds.
        assertTrue(recent.get(3).contains("created_time=1797321600"));
        assertTrue(recent.get(3).contains("profile_picture_url=https://graph.facebook.com/1002/"
                + "picture?type=square&access_token=token"));
        List<String> mine = Host.rows("my_shares");
        assertEquals(1, mine.size());
        assertPost(mine.get(0), "1001_1", "Spotify", "Ann Example");
        List<String> me = Host.rows("my_profile");
        assertEquals(1, me.size());
        assertTrue(me.get(0).contains("user_id=1001 user_name=Ann Example"));
        // Only 1002 and 1003 are stored as friends with the token in their picture URL; 1004 is
        // not among them.
        assertEquals(List.of("1002", "1003"), friends());

        String preferences = Host.rows("preferences").get(0);
        // Four new posts are counted, matching the four recent rows.
        assertTrue(preferences, preferences.startsWith(
                "new_post_count=4 first_sync_done=1 app_connected=1 next_sync_time="));
        long next = Preferences.State.getNextSyncTime(mApp);
        // The next sync lies 14400000 ms, four hours, after some moment within this test's run.
        assertTrue(next >= start + 14400000L && next <= System.currentTimeMillis() + 14400000L);
        assertTrue(notified.get());
    }

    @Test
    public void withoutForceOrAutomaticSyncNothingIsFetched() throws Exception {
        Account account = Host.addAccount("token");
        System.setProperty("facebook.data", SAMPLE);

        // An empty extras bundle with automatic sync off leaves the database, the profile and the
        // connected state untouched.
        Host.sync(account, new Bundle());

        assertEquals(0, rowCount("recent"));
        assertEquals(null, MyProfile.getInstance().getUserId());
        assertFalse(Preferences.State.isApplicationConnected(mApp));
    }

    @Test
    public void withoutTokenTheSyncIsCancelledAndTheAppDisconnects() throws Exception {
        // With a null token the forced sync cannot fetch anything.
        Account account = Host.addAccount(null);
        System.setProperty("facebook.data", SAMPLE);
        ContentResolver.setSyncAutomatically(account, Host.AUTHORITY, true);

        Host.sync(account, Host.extras("force"));
        Host.await("the invalid-token request",
                () -> shadowOf(mApp).peekNextStartedService() != null);

        // The token-invalid request must be among the started services, and the invalid-token
        // broadcast must have gone out.
        assertTrue(Host.runStartedServices()
                .contains("com.sonyericsson.fbmediadiscovery.FACEBOOK_TOKEN_INVALID_REQ"));
        assertTrue(sent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN"));
        // The disconnect happens during a cancel, so the checks wait until no cancel is in
        // progress.
        Host.await("the disconnects", () -> !SyncManagerFactory.getInstance().isCancelInProgress());
        assertFalse(Preferences.State.isApplicationConnected(mApp));
        assertFalse(ContentResolver.getSyncAutomatically(account, Host.AUTHORITY));
        assertEquals(0, rowCount("recent"));
    }

    @Test
    public void cancelReleasesTheWaitingSyncAndTheWorkerRunsTheNextSync() throws Exception {
        Account account = Host.addAccount("token");
        List<Integer> events = listen();
        // Three requests must reach the proxy before the cancel; each then blocks on a fresh latch
        // that is never counted down, so only an interrupt ends it.
        CountDownLatch requests = new CountDownLatch(3);
        ScriptedProxy.inject((path, query) -> {
            requests.countDown();
            new CountDownLatch(1).await();
            return null;
        });
        // startSync does not wait, so cancel and finish can act while the requests hang.
        Host.SyncRun run = Host.startSync(account, Host.extras("force"));
        assertTrue(requests.await(30, TimeUnit.SECONDS));

        run.cancel();
        run.finish();

        // Each of the three stopped requests fails its task and cancels once more, with cause 3.
        Host.await("the cancellations", () -> Collections.frequency(events, 3) == 6);
        // The event right after 5 must be 4, and 4 must also go out as a status broadcast.
        assertEquals(4, (int) events.get(events.indexOf(5) + 1));
        assertTrue(statusBroadcasts().contains(4));
        assertEquals(0, rowCount("recent"));
        // Event 6 is expected only from the sync that completes below, so it must be absent here.
        assertFalse(events.contains(6));
        assertFalse(Preferences.State.isFirstSyncDone(mApp));

        // Clears the injected proxy, then supplies minimal me, friends and home data for the next
        // sync.
        FacebookProxyHandler.getInstance().injectFbProxy(null);
        Host.facebookData("me.json", "{\"data\":[{\"id\":\"9\",\"name\":\"Me\"}]}",
                "friends.json", "{\"data\":[]}", "home.json", "{\"data\":[]}");
        // This sync must run after the cancelled one, ending with event 6 and storing user 9.
        Host.sync(account, Host.extras("force"));
        assertEquals(6, (int) events.get(events.size() - 1));
        assertEquals("9", MyProfile.getInstance().getUserId());
    }

    /**
     * A CopyOnWriteArrayList lets the test read events while other threads add them.
     */
    public static List<Integer> listen() {
        List<Integer> events = new CopyOnWriteArrayList<>();
        SyncManagerFactory.getInstance().addSyncStatusListener(events::add);
        return events;
    }

    static int rowCount(String path) throws Exception {
        return Host.rows(path).size();
    }

    /**
     * A row matches only if it holds the post id, the service name and the poster's name.
     */
    private static void assertPost(String row, String postId, String service, String poster) {
        assertTrue(row, row.contains("post_id=" + postId) && row.contains("service_name=" + service)
                && row.contains("user_name=" + poster));
    }

    /**
     * Sorted ids of users marked as friends whose picture URL ends in access_token=token.
     */
    private static List<String> friends() throws Exception {
        return Host.strings("SELECT user_id FROM fb_users WHERE is_friend=1 AND "
                + "profile_picture_url LIKE '%access_token=token' ORDER BY user_id");
    }

    private boolean sent(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction()));
    }

    /**
     * Event extras of every SYNC_STATUS broadcast in the order sent; -1 marks one without an
     * event.
     */
    private List<Integer> statusBroadcasts() {
        List<Integer> events = new ArrayList<>();
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            if ("com.sonyericsson.fbmediadiscovery.SYNC_STATUS".equals(intent.getAction())) {
                events.add(intent.getIntExtra("event", -1));
            }
        }
        return events;
    }
}
