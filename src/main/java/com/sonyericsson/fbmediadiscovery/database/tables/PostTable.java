/*
 * Stores posts in SQLite, keyed locally by an autoincrement _id and uniquely by the server
 * post_id. create builds the table and then installs an insert trigger that trims each category to
 * its 30 newest rows, so any insert can remove older posts. addOrUpdatePost first tries an insert.
 * When the unique post_id makes that fail, it falls back to getRowId and an update by _id. The _id
 * it returns is what setCommentCount, setLikeCount and setCoverImage expect, and addCategoryColumn
 * lets a table built without the category column gain it.
 */
package com.sonyericsson.fbmediadiscovery.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

/**
 * Database table for stored posts
 */

public class PostTable {

    /** Name of the table */
    public static final String TABLE_NAME = "fb_posts";

    /**
     * Columns of the posts table
     */
    public static final class PostColumns {
        /** Local row ID */
        public static final String ID = "_id";

        /** ID of the Facebook post */
        public static final String POST_ID = "post_id";

        /** ID of the poster */
        public static final String POSTER_ID = "poster_id";

        /** Title text of the post */
        public static final String TITLE = "title";

        /** Message of the Post */
        public static final String MESSAGE = "message";

        /** Link of the post */
        public static final String LINK = "link";

        /** Url to the cover image */
        public static final String COVER_IMAGE_URL = "cover_image_url";

        /** Cover image data */
        public static final String COVER_IMAGE = "cover_image";

        /** Name of the facebook service/app where the post was made (e.g. YouTube, Soundcloud, ..) */
        public static final String SERVICE_NAME = "service_name";

        /** Time the post was created */
        public static final String CREATED_TIME = "created_time";

        /** Last time the post was updated */
        public static final String UPDATED_TIME = "updated_time";

        /** Number of time this post was liked */
        public static final String LIKES_COUNT = "likes_count";

        /** Number of comments in the post */
        public static final String COMMENTS_COUNT = "comments_count";

        /** Category of the post */
        public static final String CATEGORY = "category";

        /* Prevent initialization */
        private PostColumns() { }
    };

    /**
     * Available values for the category field
     */
    public static final class PostCategory {
        /**
         * Stored in the category column; the cleanup trigger keeps up to 30 rows for each distinct
         * value, so RECENT and MY_SHARE posts never push each other out. A Post whose category was
         * never set has 0 and lands in RECENT.
         */
        public static final int RECENT = 0;
        public static final int MY_SHARE = 1;

        private PostCategory() {}
    }

    /** Creates the table */
    public static void create(SQLiteDatabase db) {

        final StringBuilder buffer = new StringBuilder();

        // post_id is TEXT NOT NULL UNIQUE, so a second insert with the same server ID, or one with
        // no ID, fails; addOrUpdatePost relies on that failure to switch to an update. Times and
        // counts go into INTEGER columns unchanged from the Post longs and ints.
        buffer.append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_NAME).append(" ( ")
                .append(PostColumns.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(PostColumns.POST_ID).append(" TEXT NOT NULL UNIQUE, ")
                .append(PostColumns.POSTER_ID).append(" TEXT, ")
                .append(PostColumns.TITLE).append(" TEXT, ")
                .append(PostColumns.MESSAGE).append(" TEXT, ")
                .append(PostColumns.LINK).append(" TEXT, ")
                .append(PostColumns.COVER_IMAGE_URL).append(" TEXT, ")
                .append(PostColumns.COVER_IMAGE).append(" BLOB, ")
                .append(PostColumns.SERVICE_NAME).append(" TEXT, ")
                .append(PostColumns.CREATED_TIME).append(" INTEGER, ")
                .append(PostColumns.UPDATED_TIME).append(" INTEGER, ")
                .append(PostColumns.LIKES_COUNT).append(" INTEGER, ")
                .append(PostColumns.COMMENTS_COUNT).append(" INTEGER, ")
                .append(PostColumns.CATEGORY).append(" INTEGER ")
                .append(");");

        db.execSQL(buffer.toString());

        // The trigger refers to this table, so it can only be created after the CREATE TABLE above
        // has run.
        createCleanupTriggers(db);
    }

    /**
     * Drops the table
     * @param db The database to drop the table from
     */
    public static void drop(SQLiteDatabase db) {
        // SQLite removes a table's triggers together with it, so a later create reinstalls the
        // cleanup trigger.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    }

    /**
     * Clears all content from the table
     * @param db The database
     */
    public static void clear(SQLiteDatabase db) {
        // A null where clause deletes every row; the table and its trigger stay.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Creates a trigger which, after each insert, keeps only the 30 most recently
     * updated/created posts of the inserted post's category and deletes the rest,
     * in order to limit the number of posts stored in the database.
     * @param db The database
     */
    public static void createCleanupTriggers(SQLiteDatabase db) {
        // The CREATE TRIGGER below has no IF NOT EXISTS, so the old trigger is dropped first and
        // this method can run again on a database that already has it without failing.
        db.execSQL("DROP TRIGGER IF EXISTS post_cleanup_trigger");

        // For the inserted row's category, rows are ranked by updated_time, then created_time,
        // newest first, and LIMIT -1 OFFSET 30 selects every row after the first 30. Example: with
        // 30 RECENT posts stored, inserting a 31st RECENT post gives 31 rows and the one ranked
        // last is deleted, which can be the new row itself if its times are older than all the
        // others. Updates do not fire this trigger.
        db.execSQL("CREATE TRIGGER post_cleanup_trigger AFTER INSERT ON " + TABLE_NAME + " "
                + "BEGIN DELETE FROM " + TABLE_NAME + " WHERE " + PostTable.PostColumns.ID + " IN "
                + "(SELECT " + PostTable.PostColumns.ID + " FROM " + TABLE_NAME + " "
                + "WHERE " + PostTable.PostColumns.CATEGORY + " = NEW." + PostTable.PostColumns.CATEGORY + " "
                + "ORDER BY " + PostTable.PostColumns.UPDATED_TIME + " DESC, " + PostTable.PostColumns.CREATED_TIME + " DESC LIMIT -1 OFFSET 30); "
                + "END;");
    }

    /**
     * Adds a 'CATEGORY' column to the table
     * @param db The database holding the table
     */
    public static void addCategoryColumn(SQLiteDatabase db) {
        try {
            // SQLite raises an SQLException when the column already exists; that and any other
            // SQLException here is swallowed, so the call leaves the table either with a category
            // column or unchanged.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PostColumns.CATEGORY + " INTEGER");
        } catch (SQLException e) {
            // Ignore exception for already added column
        }
    }

    /**
     * Adds the post into the database if it doesn't exist,
     * otherwise it updates the current post
     * @param db Writable database
     * @param post Post to add/update
     * @return Post's Local ID, or -1 on failure
     */
    public static long addOrUpdatePost(SQLiteDatabase db, Post post) {
        // Every column except _id is written, so on the update path the stored row is fully
        // replaced by the Post's current values, category included.
        final ContentValues values = new ContentValues();

        values.put(PostColumns.POST_ID, post.getPostId());
        values.put(PostColumns.POSTER_ID, post.getPosterId());
        values.put(PostColumns.TITLE, post.getTitle());
        values.put(PostColumns.MESSAGE, post.getMessage());
        values.put(PostColumns.LINK, post.getLink());
        values.put(PostColumns.COVER_IMAGE_URL, post.getCoverImageUrl());
        // A null image from the Post is stored as NULL, which on update replaces any image saved
        // earlier through setCoverImage.
        values.put(PostColumns.COVER_IMAGE, post.getCoverImageData());
        values.put(PostColumns.SERVICE_NAME, post.getServiceName());
        values.put(PostColumns.CREATED_TIME, post.getCreatedTime());
        values.put(PostColumns.UPDATED_TIME, post.getUpdatedTime());
        values.put(PostColumns.LIKES_COUNT, post.getLikesCount());
        values.put(PostColumns.COMMENTS_COUNT, post.getCommentsCount());
        values.put(PostColumns.CATEGORY, post.getCategory());

        // SQLiteDatabase.insert returns -1 rather than throwing when a constraint fails, which is
        // the expected outcome for a post_id already stored.
        long localId = db.insert(PostTable.TABLE_NAME, null, values);
        if (localId == -1) {
            // Post wasn't added
            localId = getRowId(db, post.getPostId());
            if (localId != -1) {
                // Post existed, so update it
                int count = db.update(PostTable.TABLE_NAME, values,
                        PostColumns.ID + "=?",
                        new String[]{Long.toString(localId)});
                // Zero rows means no row with that _id matched any more; the caller then gets -1
                // as for any other failure.
                if (count == 0) {
                    LogUtils.logE("Failed to update post " + localId);
                    localId = -1;
                }
            } else {
                LogUtils.logE("Failed to add post " +
                        post.getPostId());
            }
        }
        return localId;
    }

    /**
     * Update the comments count of one post
     * @param db Writable database
     * @param localId Post ID
     * @param count Comments count.
     */
    public static void setCommentCount(SQLiteDatabase db, long localId, int count) {
        final ContentValues values = new ContentValues();
        values.put(PostTable.PostColumns.COMMENTS_COUNT, count);
        String where = PostTable.PostColumns.ID + "=?";
        String[] whereArgs = new String[] { Long.toString(localId) };
        // Matches on the local _id returned by addOrUpdatePost or getRowId, not the server
        // post_id; an unknown id updates nothing and is only logged at debug level, never reported
        // to the caller.
        int rowsUpdated = db.update(PostTable.TABLE_NAME, values, where, whereArgs);

        if (0 == rowsUpdated) {
            LogUtils.logD("Could not update comments for post " + localId);
        }
    }

    /**
     * Update the like count of one post
     * @param db Writable database
     * @param localId Post ID
     * @param count Like count
     */
    public static void setLikeCount(SQLiteDatabase db, long localId, int count) {
        final ContentValues values = new ContentValues();
        values.put(PostTable.PostColumns.LIKES_COUNT, count);
        String where = PostTable.PostColumns.ID + "=?";
        String[] whereArgs = new String[] { Long.toString(localId) };
        // Same lookup by local _id as setCommentCount; a missing row is only logged.
        int rowsUpdated = db.update(PostTable.TABLE_NAME, values, where, whereArgs);

        if (0 == rowsUpdated) {
            LogUtils.logD("Could not update comments for post " + localId);
        }
    }

    /**
     * Retrieves the post row ID from local database through server
     * post ID.
     * @param db Readable database
     * @param postId Server post ID
     * @return The post local row ID, otherwise -1.
     */
    public static long getRowId(SQLiteDatabase db, String postId) {
        if (null == postId) {
            // Can't query null
            return -1;
        }

        long postRowId = -1;
        final String[] projection = new String[] { PostTable.PostColumns.ID };
        String where = PostTable.PostColumns.POST_ID + "=?";
        String[] whereArgs = new String[] { postId };

        Cursor postCursor = null;
        try {
            // post_id is UNIQUE, so at most one row matches and only the first is read.
            postCursor = db.query(TABLE_NAME, projection, where, whereArgs,
                    null, null, null);
            if (null != postCursor && postCursor.moveToFirst()) {
                // Column 0 is _id because the projection holds only that column.
                postRowId = postCursor.getLong(0);
            }
        } finally {
            if (null != postCursor) {
                postCursor.close();
            }
        }
        return postRowId;
    }

    /**
     * Updates the cover image for the specified post
     * @param db Database
     * @param localPostId Local ID of the post
     * @param coverImageData The image (bitmap) data
     */
    public static void setCoverImage(SQLiteDatabase db, long localPostId, byte[] coverImageData) {
        final ContentValues values = new ContentValues();
        values.put(PostColumns.COVER_IMAGE, coverImageData);

        // The row count is ignored, so an unknown localPostId leaves the table unchanged with no
        // log or error.
        db.update(PostTable.TABLE_NAME, values,
                PostTable.PostColumns.ID + "=?",
                new String[]{Long.toString(localPostId)});

    }

    /**
     * Returns the time when the latest post was updated
     * @param db Database
     * @return The latest update time, or 0 if there are no posts
     */
    public static long getLatestUpdateTime(final SQLiteDatabase db) {
        long result = 0;

        Cursor cursor = null;
        try {
            // Looks across all categories, not just one: for stored values 1200 and 1500 the
            // single row read is the one with 1500.
            final String query = "SELECT "+ PostTable.PostColumns.UPDATED_TIME + " FROM " + TABLE_NAME + " ORDER BY " + PostTable.PostColumns.UPDATED_TIME + " DESC LIMIT 1";

            cursor = db.rawQuery(query, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndexOrThrow(PostColumns.UPDATED_TIME);
                result = cursor.getLong(index);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }




}
