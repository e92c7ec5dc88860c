/*
 * Checks the content provider through its URIs against a fresh database holding the user, one
 * friend and one post by each. It reads through the recent, my_shares, post, user, my_profile,
 * services and preferences paths, and writes through post, user and preferences. Host.rows gives
 * each row as a string of name=value pairs, so assertRow and names match substrings of it. Every
 * test needs setUp to run first, since the row ids it keeps in mFriend and mFriendPost build the
 * single-item paths.
 */
package com.sonyericsson.fbmediadiscovery.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.ContentObserver;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;
import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.R;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaContentProviderTest {

    private FriendsMusicApplication mApp;

    /**
     * Row id returned when the friend's post is stored; appended to post/ to address that one
     * post.
     */
    private long mFriendPost;

    /**
     * Row id returned when the friend is stored; used in the user/ path.
     */
    private long mFriend;

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        mApp = Host.app();
        // User 1 becomes the current user, so its post reads as an own share and its row as
        // my_profile.
        MyProfile.getInstance().setUserId("1");
        // Database work runs off the main thread through Host.offMain; the lambda's null result is
        // unused here.
        Host.offMain(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance();
            db.addUser(new User("1", "Me"));
            mFriend = db.addUser(new User("2", "Friend"));
            // The friend's post has category 0, created 100 and five likes, and the own post has
            // category 1, created 200 and one like, so only the friend's post passes the
            // likes_count > 3 filter below.
            mFriendPost = db.addOrUpdatePost(post("2_1", "2", 0, 100, 5));
            db.addOrUpdatePost(post("1_1", "1", 1, 200, 1));
            return null;
        });
    }

    @Test
    public void readsPostsUsersAndPreferences() throws Exception {
        Preferences.NewFriendsPosts.setNbrNewFriendsPosts(mApp, 5);
        Preferences.State.setFirstSyncDone(mApp, true);
        Preferences.State.setNextSyncTime(mApp, 123);

        // recent holds the friend's post but not the own one, while my_shares holds only the own
        // one; assertRow also demands exactly one row.
        assertRow("recent", "post_id=2_1", "user_name=Friend");
        assertRow("my_shares", "post_id=1_1", "user_name=Me");
        assertRow("post/" + mFriendPost, "post_id=2_1");
        assertEquals(1, Host.rows("post", "likes_count > 3", null).size());
        assertRow("my_profile", "user_id=1 user_name=Me");
        assertRow("user/" + mFriend, "user_id=2 user_name=Friend");
        // Six services are listed in all, but with nothing installed services/available holds
        // four, each with its small icon given as a byte count equal to the raw drawable's size.
        assertEquals(6, Host.rows("services").size());
        assertEquals(List.of(
                "YouTube icon_small=" + size(R.drawable.fbi_media_service_youtube) + "bytes",
                "TrackID icon_small=" + size(R.drawable.fbi_media_service_trackid) + "bytes",
                "Pandora icon_small=" + size(R.drawable.fbi_media_service_pandora) + "bytes",
                "izlesene icon_small=" + size(R.drawable.fbi_media_service_izlesene_icn)
                        + "bytes"),
                names("services/available"));
        // Preferences come back as a single row with booleans as 1 or 0; app_connected stays 0
        // because nothing set it.
        assertRow("preferences", "new_post_count=5 first_sync_done=1 app_connected=0 "
                + "next_sync_time=123");
    }

    @Test
    public void unknownUriGivesNoCursorAndSelectionArgumentsAreRefused() throws Exception {
        // An unmatched path gives a null cursor, not an empty one.
        assertNull(Host.rows("unknown"));
        // A selection with a ? placeholder and arguments is refused; the failure reaches the test
        // with a RuntimeException as its cause.
        Exception refused = assertThrows(Exception.class,
                () -> Host.rows("post", "poster_id = ?", new String[] {"2"}));
        assertTrue(refused.getCause() instanceof RuntimeException);
    }

    @Test
    public void searchableServicesAreTheInstalledOnesWithASearchAction() throws Exception {
        assertEquals(List.of(), names("services/searchable"));

        // Of the two installed packages only Spotify becomes searchable, with no small icon, while
        // the available list grows from four to six.
        Host.install("com.spotify.mobile.android.ui");
        Host.install("fm.last.android");

        assertEquals(List.of("Spotify icon_small=null"), names("services/searchable"));
        assertEquals(6, names("services/available").size());
    }

    @Test
    public void writesUpdateThePostTheUserAndThePreferencesAndNotify() throws Exception {
        List<String> changes = new ArrayList<>();
        // Registered on the base URI with descendants, so changes to both the base and its
        // preferences child are recorded by URI.
        mApp.getContentResolver().registerContentObserver(Host.BASE, true,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange, android.net.Uri uri) {
                        changes.add(uri.toString());
                    }
                });
        ContentValues post = new ContentValues();
        // A three-byte blob reads back as cover_image=3bytes, and the four-byte picture below as
        // 4bytes.
        post.put("cover_image", new byte[3]);
        post.put("comments_count", 7);
        post.put("likes_count", 8);
        ContentValues user = new ContentValues();
        user.put("profile_picture", new byte[4]);
        ContentValues preferences = new ContentValues();
        preferences.put("new_post_count", 2);
        preferences.put("first_sync_done", 1);
        preferences.put("app_connected", 1);

        Host.update("post/" + mFriendPost, post);
        Host.update("user/" + mFriend, user);
        Host.update("preferences", preferences);

        assertRow("post/" + mFriendPost, "cover_image=3bytes", "comments_count=7 likes_count=8");
        assertRow("user/" + mFriend, "profile_picture=4bytes");
        assertRow("preferences", "new_post_count=2 first_sync_done=1 app_connected=1");
        // Both the base URI and its preferences child must have been notified.
        assertTrue(changes.contains(Host.BASE.toString()));
        assertTrue(changes.contains(Host.BASE + "/preferences"));
        // Setting app_connected to 1 starts a service with the connect action; it may start after
        // update returns, so the test waits for it.
        Host.await("the connect request", () -> shadowOf(mApp).peekNextStartedService() != null);
        assertEquals("com.sonyericsson.fbmediadiscovery.APPLICATION_CONNECT",
                shadowOf(mApp).getNextStartedService().getAction());

        // Turning app_connected back to 0 with the same values starts the disconnect action
        // instead.
        preferences.put("app_connected", 0);
        Host.update("preferences", preferences);
        assertRow("preferences", "app_connected=0");
        Host.await("the disconnect request", () -> shadowOf(mApp).peekNextStartedService() != null);
        assertEquals("com.sonyericsson.fbmediadiscovery.APPLICATION_DISCONNECT",
                shadowOf(mApp).getNextStartedService().getAction());
    }

    /**
     * Builds a post carrying only an id, poster, category, creation time and like count.
     */
    private static Post post(String id, String poster, int category, long created, int likes) {
        Post post = new Post();
        post.setPostId(id);
        post.setPosterId(poster);
        post.setCategory(category);
        post.setCreatedTime(created);
        post.setLikesCount(likes);
        return post;
    }

    /**
     * Fails unless the path yields exactly one row containing every given fragment; the row itself
     * is the failure message.
     */
    private static void assertRow(String path, String... parts) throws Exception {
        List<String> rows = Host.rows(path);
        assertEquals(path + ": " + rows, 1, rows.size());
        for (String part : parts) {
            assertTrue(rows.get(0), rows.get(0).contains(part));
        }
    }

    /**
     * Reduces each row to its name and small icon, so a row with name=Spotify and icon_small=null
     * becomes "Spotify icon_small=null"; a row the pattern misses is kept whole.
     */
    private static List<String> names(String path) throws Exception {
        List<String> names = new ArrayList<>();
        for (String row : Host.rows(path)) {
            names.add(row.replaceAll(".* name=(\\S+) .*( icon_small=\\S+).*", "$1$2"));
        }
        return names;
    }

    /**
     * Byte size of a raw drawable, the size a service's stored icon is expected to have.
     */
    private int size(int drawable) throws Exception {
        try (InputStream in = mApp.getResources().openRawResource(drawable)) {
            return in.readAllBytes().length;
        }
    }
}
