/*
 * Moves an existing database forward from schema version 6 or later through a chain of steps. Each
 * step runs only at its own version and then advances it, so a database at 6 runs every step and
 * one at 9 runs only the last. The version-8 step builds the new posts table, copies the old media
 * and media-post rows into it, and drops the old tables. The version-9 step adds and fills a
 * category column. Any SQLiteException stops the chain and reports failure, which DatabaseHelper
 * answers by rebuilding the database.
 */
package com.sonyericsson.fbmediadiscovery.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.sonyericsson.fbmediadiscovery.database.tables.PostTable;
import com.sonyericsson.fbmediadiscovery.database.tables.PostTable.PostCategory;
import com.sonyericsson.fbmediadiscovery.database.tables.UsersTable;
import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.ServiceIdentifyHelper;

/**
 * Helper class for handling database upgrade.
 */
public class UpgradeHelper {

    /**
     * Executes the database upgrade. All changes are applied as individual
     * upgrade steps, one per database version, so that a database of any
     * supported version can be transformed to the latest version.
     *
     * @param context         The application context
     * @param db              The database to be upgraded
     * @param oldVersion      The old version to be upgraded
     * @param newVersion      The new version to be upgraded to
     *
     * @return                true if the upgrade succeeded, false otherwise
     */
    public static boolean onUpgrade(final Context context, final SQLiteDatabase db,
                                 final int oldVersion, final int newVersion) {
        // Stays false for versions below 6 and for any step that throws, and false tells the
        // caller to rebuild.
        boolean upgradeComplete = false;

        // Versions older than 6 are not supported. The changes are applied
        // incrementally, one version at a time.
        int iterativeVersion = oldVersion;
        if (iterativeVersion >= 6) {
            try {
                if (iterativeVersion == 6) {
                    UsersTable.addProfilePictureColumn(db);
                    iterativeVersion++;
                }

                if (iterativeVersion == 7) {
                    UsersTable.addProfilePictureUrlColumn(db);
                    iterativeVersion++;
                }

                if (iterativeVersion == 8) {
                    // The new table is created first so that the merge has somewhere to insert the
                    // old rows.
                    PostTable.create(db);
                    // put the old posts back in the new table
                    mergeMediaAndMediaPostTables(context, db);
                    // drop no longer used tables
                    db.execSQL("DROP TABLE fb_links");
                    iterativeVersion++;
                }

                if (iterativeVersion == 9) {
                    // Add the category column to the posts table
                    PostTable.addCategoryColumn(db);
                    // Categories are filled as soon as the column exists, so posts that already
                    // exist get a category too.
                    updateCategoryForPosts(db);
                    PostTable.createCleanupTriggers(db);
                    iterativeVersion++;
                }

                // Reached only if no step threw. iterativeVersion is never compared with
                // newVersion, so an oldVersion above 9 also reports success with no changes.
                upgradeComplete = true;
            } catch (SQLiteException ex) {
                // Steps that already ran are not undone here; the caller's rebuild drops the
                // tables afterwards. Exceptions other than SQLiteException are not caught.
                LogUtils.logE("Failed to perform database upgrade, clearing data as fallback", ex);
            }
        }
        return upgradeComplete;
    }

    private static void updateCategoryForPosts(final SQLiteDatabase db) {
        Cursor cursor = null;
        // The current user's Facebook id decides the category, and it is read once for all rows.
        String userId = MyProfile.getInstance().getUserId();

        try {
            cursor = db.query("fb_posts", null /* all columns */, null /* where */,
                    null /* where params */, null /* group by */, null /* having */,
                    null /* order by */);

            while (cursor != null && cursor.moveToNext()) {
                String postId = cursor.getString(cursor.getColumnIndex("post_id"));
                String posterId = cursor.getString(cursor.getColumnIndex("poster_id"));
                int category = PostCategory.RECENT;
                // Posts by the current user get MY_SHARE and everyone else's get RECENT, and a null
                // poster_id counts as someone else's. With userId 42, a post whose poster_id is 42
                // gets MY_SHARE.
                if (posterId != null && posterId.equals(userId)) {
                    category = PostCategory.MY_SHARE;
                }

                ContentValues values = new ContentValues();
                values.put("category", category);
                // Each row is updated on its own, matched by post_id, while the query cursor is
                // still open.
                db.update("fb_posts", values, "post_id = ?",
                        new String[]{postId});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void mergeMediaAndMediaPostTables(final Context context, final SQLiteDatabase db) {
        // The LEFT JOINs keep media posts whose media or user row is missing; those fields are
        // then read as null strings or 0.
        String selectString = "SELECT * FROM fb_media_posts"
                + " LEFT JOIN fb_media"
                + " ON fb_media_posts.media_ref = fb_media._id"
                + " LEFT JOIN fb_users"
                + " ON fb_media_posts.user_ref = fb_users._id";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selectString, null);
            while (cursor.moveToNext()) {
                ContentValues post = new ContentValues();
                post.put("post_id",
                        cursor.getString(cursor.getColumnIndex("post_id")));
                post.put("poster_id",
                        cursor.getLong(cursor.getColumnIndex("user_id")));
                post.put("title",
                        cursor.getString(cursor.getColumnIndex("media_name")));
                post.put("message",
                        cursor.getString(cursor.getColumnIndex("message")));
                post.put("cover_image_url",
                        cursor.getString(cursor.getColumnIndex("media_cover_link")));
                post.put("cover_image",
                        cursor.getBlob(cursor.getColumnIndex("cover_picture")));
                post.put("created_time",
                        cursor.getLong(cursor.getColumnIndex("created_time")));
                post.put("updated_time",
                        cursor.getLong(cursor.getColumnIndex("updated_time")));
                post.put("likes_count",
                        cursor.getLong(cursor.getColumnIndex("likes_count")));
                post.put("comments_count",
                        cursor.getLong(cursor.getColumnIndex("comments_count")));
                String webLink = cursor.getString(
                        cursor.getColumnIndex("link"));
                // The link is rewritten and a service name set only when a media service
                // recognises it; otherwise the original link, or null, is stored.
                if (webLink != null) {
                    MediaService service = ServiceIdentifyHelper.identifyService(webLink);
                    if (service != null) {
                        webLink = service.makeLinkLaunchable(context, webLink);
                        post.put("service_name", service.getName());
                    }
                }
                post.put("link", webLink);
                // insert returns -1 on failure instead of throwing, so a row that fails to insert
                // is skipped and the migration still counts as successful.
                db.insert("fb_posts", null, post);
            }
            // The old tables are dropped only after every row has been copied; an exception before
            // this point leaves them in place.
            db.execSQL("DROP TABLE fb_media_posts");
            db.execSQL("DROP TABLE fb_media");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
