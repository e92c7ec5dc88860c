/*
 * Builds database files in the shape of older schema versions with raw SQL, at the path the helper
 * opens, and stamps each with its version. The first provider or helper query then opens the file
 * and upgrades or rebuilds it. Version 6 media and post tables are merged into posts, version 9
 * posts are sorted by the signed-in user's id, and versions 5 and 11 are replaced. Two more tests
 * check posts per category and friend-list replacement.
 */
package com.sonyericsson.fbmediadiscovery.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;
import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

    /**
     * Users table without the profile picture columns that version 9 has; versions 5, 6 and 11 use
     * it.
     */
    private static final String OLD_USERS = "CREATE TABLE fb_users (_id INTEGER PRIMARY KEY "
            + "AUTOINCREMENT, user_id TEXT UNIQUE NOT NULL, user_name TEXT, last_update_time "
            + "INTEGER, is_friend INTEGER NOT NULL DEFAULT 0)";

    private FriendsMusicApplication mApp;

    @Before
    public void setUp() {
        Host.freshDatabase();
        mApp = Host.app();
    }

    @Test
    public void upgradeFromSixMergesTheMediaTablesIntoPosts() throws Exception {
        SQLiteDatabase old = oldDatabase(6);
        old.execSQL(OLD_USERS);
        // Row _id 1 is user 10, the signed-in user set below, and _id 2 is Bob; posts refer to
        // users and media by these _ids.
        old.execSQL("INSERT INTO fb_users (user_id, user_name) VALUES ('10', 'Me'), ('20', 'Bob')");
        old.execSQL("CREATE TABLE fb_media (_id INTEGER PRIMARY KEY, media_name TEXT, "
                + "media_cover_link TEXT, cover_picture BLOB, link TEXT)");
        old.execSQL("INSERT INTO fb_media VALUES (1, 'Video', 'http://c/1', x'0102', "
                + "'http://www.youtube.com/watch?v=abc'), (2, 'Album', NULL, NULL, "
                + "'http://open.spotify.com/album/x'), (3, 'Blog', NULL, NULL, 'http://blog/x')");
        old.execSQL("CREATE TABLE fb_media_posts (_id INTEGER PRIMARY KEY, post_id TEXT, "
                + "media_ref INTEGER, user_ref INTEGER, message TEXT, created_time INTEGER, "
                + "updated_time INTEGER, likes_count INTEGER, comments_count INTEGER)");
        // p1 and p3 belong to user_ref 2, Bob, and p2 to user_ref 1; with times 300, 200 and 100,
        // p1 comes back first and p3 last.
        old.execSQL("INSERT INTO fb_media_posts VALUES (1, 'p1', 1, 2, 'watch', 300, 300, 2, 3), "
                + "(2, 'p2', 2, 1, 'mine', 200, 200, 0, 0), (3, 'p3', 3, 2, 'read', 100, 100, 0, 0)");
        // The schema check afterwards lists no such table.
        old.execSQL("CREATE TABLE fb_links (_id INTEGER PRIMARY KEY, link TEXT)");
        old.close();
        MyProfile.getInstance().setUserId("10");
        // With this package installed, the watch link is expected in vnd.youtube form.
        Host.install("com.google.android.youtube");

        // This first query opens the version 6 file and runs the upgrade; the always-true
        // selection returns every post.
        List<String> posts = Host.rows("post", "1=1", null);

        assertEquals(3, posts.size());
        // cover_image=2bytes is the length of the two-byte blob x'0102', since Host.rows prints
        // blobs as their length.
        assertPost(posts.get(0), "post_id=p1", "user_name=Bob", "link=vnd.youtube:abc",
                "cover_image=2bytes", "service_name=YouTube", "comments_count=3 likes_count=2");
        assertPost(posts.get(2), "post_id=p3", "link=http://blog/x", "service_name=null");
        assertPost(Host.rows("my_shares").get(0), "post_id=p2", "service_name=Spotify");
        // Only Bob's p1 and p3 are recent; p2, posted by user 10, is the one share.
        assertEquals(2, Host.rows("recent").size());
        assertPost(Host.rows("user/1").get(0), "profile_picture=null profile_picture_url=null");
        assertEquals(List.of("fb_posts", "fb_users", "post_cleanup_trigger"), schema());
    }

    @Test
    public void upgradeFromNineFillsTheCategories() throws Exception {
        SQLiteDatabase old = oldDatabase(9);
        old.execSQL("CREATE TABLE fb_users (_id INTEGER PRIMARY KEY, user_id TEXT, "
                + "user_name TEXT, is_friend INTEGER, profile_picture BLOB, "
                + "profile_picture_url TEXT)");
        old.execSQL("CREATE TABLE fb_posts (_id INTEGER PRIMARY KEY, post_id TEXT, "
                + "poster_id TEXT, title TEXT, message TEXT, link TEXT, cover_image_url TEXT, "
                + "cover_image BLOB, service_name TEXT, created_time INTEGER, "
                + "updated_time INTEGER, likes_count INTEGER, comments_count INTEGER)");
        // Post a is by the signed-in user 10 and goes to my_shares; b, by user 20, goes to recent.
        old.execSQL("INSERT INTO fb_posts (post_id, poster_id) VALUES ('a', '10'), ('b', '20')");
        old.close();
        MyProfile.getInstance().setUserId("10");

        assertPost(Host.rows("my_shares").get(0), "post_id=a");
        assertPost(Host.rows("recent").get(0), "post_id=b");
        assertEquals(List.of("fb_posts", "fb_users", "post_cleanup_trigger"), schema());
    }

    @Test
    public void olderAndNewerDatabasesAreRebuilt() throws Exception {
        // Both versions lead to a fresh database: user 10 is gone, and the first-sync flag set
        // before opening is cleared.
        for (int version : new int[] {5, 11}) {
            // Resets the helper each round so the next access opens the newly written file.
            Host.freshDatabase();
            SQLiteDatabase old = oldDatabase(version);
            old.execSQL(OLD_USERS);
            old.execSQL("INSERT INTO fb_users (user_id, user_name) VALUES ('10', 'Me')");
            old.close();
            Preferences.State.setFirstSyncDone(mApp, true);

            assertFalse(Host.offMain(() -> DatabaseHelper.getInstance().isUserAdded("10")));
            assertFalse(Preferences.State.isFirstSyncDone(mApp));
            assertEquals(List.of("fb_posts", "fb_users", "post_cleanup_trigger"), schema());
        }
    }

    @Test
    public void thirtyPostsAreKeptPerCategory() throws Exception {
        Host.offMain(() -> {
            for (int i = 1; i <= 32; i++) {
                Post post = new Post();
                post.setPostId("p" + i);
                post.setUpdatedTime(i);
                // p1 and p2 go to category 1, my_shares; p3 to p32 are thirty posts in category 0
                // with updated times 3 to 32, and all thirty are expected back.
                post.setCategory(i <= 2 ? 1 : 0);
                DatabaseHelper.getInstance().addOrUpdatePost(post);
            }
            return null;
        });

        assertEquals(2, Host.rows("my_shares").size());
        assertEquals(30, Host.rows("recent").size());
        assertEquals(30, Host.rows("post", "category=0 AND updated_time >= 3", null).size());
    }

    @Test
    public void friendsMissingFromTheLatestListAreNoLongerFriends() throws Exception {
        Host.offMain(() -> {
            DatabaseHelper db = DatabaseHelper.getInstance();
            // Friends 1 and 2, then 2 and 3: user 1 stays stored but is no longer a friend.
            db.addOrUpdateFriends(List.of(new User("1").setAsFriend(), new User("2").setAsFriend()));
            db.addOrUpdateFriends(List.of(new User("2").setAsFriend(), new User("3").setAsFriend()));
            return null;
        });

        assertEquals(List.of("2", "3"),
                Host.strings("SELECT user_id FROM fb_users WHERE is_friend=1 ORDER BY user_id"));
        assertTrue(Host.offMain(() -> DatabaseHelper.getInstance().isUserAdded("1")));
    }

    private SQLiteDatabase oldDatabase(int version) {
        // Removes the helper's file so the raw open starts empty, and creates the databases folder
        // for it.
        DatabaseHelper.dropDatabase(mApp);
        mApp.getDatabasePath("fb_media_updates.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mApp.getDatabasePath("fb_media_updates.db"), null);
        // The caller adds tables and closes the file before any helper access, so the helper sees
        // this version when it opens the file.
        db.setVersion(version);
        return db;
    }

    private static List<String> schema() throws Exception {
        return Host.strings("SELECT name FROM sqlite_master WHERE type IN ('table', 'trigger') "
                + "AND name LIKE 'fb%' OR name LIKE 'post%' ORDER BY name");
    }

    /**
     * Substring checks, with the whole row as the failure message.
     */
    private static void assertPost(String row, String... parts) {
        for (String part : parts) {
            assertTrue(row, row.contains(part));
        }
    }
}
