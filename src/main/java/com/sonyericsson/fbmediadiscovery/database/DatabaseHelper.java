/*
 * Owns the app's SQLite database of Facebook posts and users as a process-wide singleton: init
 * creates it, injectDatabase can replace it, and getInstance throws until one of them has run.
 * Table creation and row operations are handed to PostTable and UsersTable. This class builds the
 * joined post query, runs schema upgrades through UpgradeHelper, and rebuilds everything when an
 * upgrade fails or the version goes down. Most methods check that they are not on the main thread,
 * and writes that change post or user data notify registered Observers through an internal
 * Observable.
 */
package com.sonyericsson.fbmediadiscovery.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sonyericsson.fbmediadiscovery.database.tables.PostTable;
import com.sonyericsson.fbmediadiscovery.database.tables.UsersTable;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.ThreadCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Class for creating the Facebook Media Updates database.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Observable.setChanged is protected, so this subclass exposes it; Observable.notifyObservers
     * does nothing unless setChanged was called first.
     */
    private static class DatabaseObservable extends Observable {
        public void doChanged() {
            setChanged();
        }
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on an existing database, passing the
     * stored version as oldVersion.
     */
    public static final int DATABASE_VERSION = 10;

    private static final String DATABASE_NAME = "fb_media_updates.db";
    /**
     * The LEFT JOIN keeps posts whose poster has no row in fb_users; for those posts the user
     * columns come back null.
     */
    private static final String QUERY_POST_TABLE_NAME =
            "( fb_posts LEFT JOIN fb_users ON fb_posts.poster_id = fb_users.user_id) ";
    /**
     * Both tables have an _id column, so they are aliased: _id is the post row and user_row_id is
     * the user row.
     */
    private static final String QUERY_POST_SELECT_STRING = "SELECT "
            + "fb_posts._id AS _id , "
            + "title, "
            + "poster_id, "
            + "user_name, "
            + "fb_users._id as user_row_id, "
            + "link,"
            + "comments_count, "
            + "likes_count, "
            + "cover_image_url, "
            + "cover_image, "
            + "service_name, "
            + "profile_picture, "
            + "profile_picture_url, "
            + "post_id, "
            + "message,"
            + "created_time"
            + " FROM " + QUERY_POST_TABLE_NAME;

    protected Context mContext;

    /**
     * Set by init or injectDatabase, and null until one of them runs.
     */
    private static DatabaseHelper sHelper;
    private DatabaseObservable mDatabaseSubject = new DatabaseObservable();

    /**
     * Get the DatabaseHelper instance.
     *
     * @return the DatabaseHelper instance
     */
    public static DatabaseHelper getInstance() {
        if (sHelper == null) {
            throw new IllegalStateException("DatabaseHelper has NOT been initialized!");
        }
        return sHelper;
    }

    /**
     * Inject a DatabaseHelper instance.
     *
     * @param helper the helper to inject
     */
    public static void injectDatabase(final DatabaseHelper helper) {
        // Overwrites the singleton unconditionally, even after init, and does not close the
        // instance it replaces.
        sHelper = helper;
    }

    /**
     * Drop the database.
     * @param context The application context
     */
    public static void dropDatabase(final Context context) {
        // Deletes the database file by name and leaves sHelper as it is.
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Initialize the DatabaseHelper singleton instance.
     *
     * @param context context used for database access
     */
    public static synchronized void init(final Context context) {
        // Synchronized and guarded, so repeated calls keep the first instance and ignore any later
        // context.
        if (sHelper == null) {
            LogUtils.logD("Initializing DatabaseHelper");
            sHelper = new DatabaseHelper(context);
        }
    }

    /**
     * Constructs a DatabaseHelper instance.
     *
     * @param context context used for database access
     */
    protected DatabaseHelper(final Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Constructs a DatabaseHelper instance
     *
     * @param context            context used for database access
     * @param name               name of database file
     * @param factory            custom cursor factory
     * @param databaseVersion   database version
     */
    protected DatabaseHelper(final Context context, final String name,
                             final SQLiteDatabase.CursorFactory factory, final int databaseVersion) {
        // SQLiteOpenHelper opens the database lazily, so onCreate or onUpgrade runs on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        super(context, name, factory, databaseVersion);
        mContext = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        UsersTable.create(database);
        PostTable.create(database);
    }

    @Override
    public synchronized void close() {
        // Closing also removes every observer, so listeners must register again after the helper
        // is used once more.
        super.close();

        if (mDatabaseSubject != null) {
            mDatabaseSubject.deleteObservers();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                          final int newVersion) {
        // UpgradeHelper returns false both when oldVersion is below 6 and when a step throws; in
        // either case all data is discarded and the schema is built fresh.
        if (!UpgradeHelper.onUpgrade(mContext, database, oldVersion, newVersion)) {
            reinitialize(database);
        }
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // There is no downgrade path: a database newer than DATABASE_VERSION is wiped and rebuilt
        // at the current schema.
        reinitialize(db);
    }

    // Drops and recreates the tables and clears the preferences; used on downgrade
    // and as fallback when a database upgrade fails.
    private void reinitialize(final SQLiteDatabase db) {
        PostTable.drop(db);
        UsersTable.drop(db);
        onCreate(db);
        Preferences.clear(mContext);
    }

    /**
     * Assemble the post query SQL statement and execute it.
     *
     * @param where the where clause
     * @return the posts matching the query parameters.
     */
    public Cursor queryPosts(final String where) {
        // The where text is inserted into the SQL as it is, with no bind arguments, so callers
        // pass a complete condition. For example, queryRecentPosts ends up with "... WHERE
        // category=0 ORDER BY created_time DESC", and a null where returns every post.
        ThreadCheck.notMain();
        StringBuilder statement = new StringBuilder(QUERY_POST_SELECT_STRING);

        if (where != null) {
            statement.append(" WHERE ");
            statement.append(where);
        }
        // Rows are always sorted newest first by created_time, whatever the filter.
        statement.append(" ORDER BY ");
        statement.append("created_time");
        statement.append(" DESC ");

        return getReadableDatabase().rawQuery(statement.toString(), null);
    }

    /**
     * Add a user to the database.
     *
     * @param user the user to be added
     * @return the row id of the added user
     */
    public long addUser(final User user) {
        ThreadCheck.notMain();
        // Unlike the post and picture setters, this does not notify observers.
        return UsersTable.addUser(getWritableDatabase(), user);
    }

    /**
     * Add or update a post.
     *
     * @param post the post to add or update
     * @return the row id of the added or updated row
     */
    public long addOrUpdatePost(final Post post) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        long rowId = PostTable.addOrUpdatePost(db, post);
        // -1 means PostTable stored nothing, so observers are told only about a post that was
        // actually written.
        if (rowId != -1) {
            notifyObservers();
        }

        return rowId;
    }

    /**
     * Get the latest updated post time stamp.
     *
     * @return post update time stamp
     */
    public long getLatestUpdatedTime() {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        return PostTable.getLatestUpdateTime(db);
    }

    /**
     * Get the post with the specified row id.
     *
     * @param rowId the id of the post to be returned
     * @return the post with the specified row id.
     */
    public Cursor getPostAsCursor(final long rowId) {
        ThreadCheck.notMain();
        // The column is qualified with fb_posts because both joined tables have _id, and an
        // unqualified _id would be ambiguous.
        return queryPosts("fb_posts._id=" + rowId);
    }

    /**
     * Query the posts from the current user.
     *
     * @return all posts in the current user's category
     */
    public Cursor queryMyPosts() {
        ThreadCheck.notMain();
        // Category 1 marks posts by the current user and 0 marks all others, the same split
        // UpgradeHelper uses when it fills the column.
        return queryPosts("category=1");
    }

    /**
     * Query the recent posts.
     *
     * @return all posts in the recent category
     */
    public Cursor queryRecentPosts() {
        ThreadCheck.notMain();
        return queryPosts("category=0");
    }

    /**
     * Update the comments and likes count of the post specified by Post ID.
     *
     * @param post the post with the id to update
     */
    public void updateCommentsAndLikesCount(final Post post) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        // The row is found by Facebook post id. A result of -1 means the post is not stored:
        // neither count changes, but observers are still notified.
        long rowId = PostTable.getRowId(db, post.getPostId());

        if (rowId != -1) {
            PostTable.setCommentCount(db, rowId, post.getCommentsCount());
            PostTable.setLikeCount(db, rowId, post.getLikesCount());
        }
        notifyObservers();
    }

    /**
     * Set the comment count for a specific post.
     *
     * @param postRowId the row id of the post to set comment count for
     * @param commentCount the new comment count
     */
    public void setCommentCount(final long postRowId, final int commentCount) {
        // This is the row id, not the Facebook post id that updateCommentsAndLikesCount
        // looks up.
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        PostTable.setCommentCount(db, postRowId, commentCount);
        // Observers are notified even if no row has this id.
        notifyObservers();
    }

    /**
     * Set the like count for a specific post.
     *
     * @param postRowId the row id of the post to set likes count for
     * @param likeCount the new like count
     */
    public void setLikeCount(final long postRowId, final int likeCount) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        PostTable.setLikeCount(db, postRowId, likeCount);
        notifyObservers();
    }

    /**
     * Set the cover image for a post.
     *
     * @param postRowId the row id of the post to set the cover image for
     * @param image the cover image data
     */
    public void setCoverImage(final long postRowId, final byte[] image) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        PostTable.setCoverImage(db, postRowId, image);
        notifyObservers();
    }

    /**
     * Set the profile picture for a user.
     *
     * @param userRowId the row id of the user to set the profile picture for.
     * @param image the profile picture data.
     */
    public void setProfilePicture(final long userRowId, final byte[] image) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        UsersTable.setProfileImage(db, userRowId, image);
        notifyObservers();
    }

    /**
     * Add observer to the database.
     *
     * @param observer the observer to add
     */
    public void addObserver(final Observer observer) {
        mDatabaseSubject.addObserver(observer);
    }

    /**
     * Delete an observer from the database.
     *
     * @param observer the observer to delete
     */
    public void deleteObserver(final Observer observer) {
        mDatabaseSubject.deleteObserver(observer);
    }

    /**
     * Notify all registered observers.
     */
    public void notifyObservers() {
        // setChanged must come before notifyObservers or the Observable skips the call. The null
        // argument gives observers no detail, so they must query again for what changed.
        mDatabaseSubject.doChanged();
        mDatabaseSubject.notifyObservers(null);
    }

    /**
     * Update the database with a set of friends.
     *
     * @param friends The set of friends.
     */
    public void addOrUpdateFriends(final List<User> friends) {
        ThreadCheck.notMain();
        // An empty list leaves the table untouched, so users keep their is_friend values and no
        // empty IN list is built.
        if (friends.size() != 0) {
            SQLiteDatabase db = getWritableDatabase();
            // One transaction covers the inserts and the is_friend reset, so all of them commit
            // or, if anything throws, all roll back.
            db.beginTransaction();
            try {
                StringBuilder ids = new StringBuilder();
                for (User friend : friends) {
                    UsersTable.addUser(db, friend, true);
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    // Each id is quoted as an SQL string literal; ids 12 and 34 give the text
                    // '12','34'.
                    DatabaseUtils.appendEscapedSQLString(ids, String.valueOf(friend.getId()));
                }

                // Users that are not in the given list are no longer friends
                db.execSQL("UPDATE fb_users"
                        + " SET is_friend=0"
                        + " WHERE user_id NOT IN (" + ids.toString()
                        + ")");

                // Without this call, endTransaction rolls back every change.
                db.setTransactionSuccessful();
                LogUtils.logD("addOrUpdateFriends: success.");
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Clear all posts and users from the database.
     */
    public void clear() {
        // Removes the rows but keeps the tables, and notifies no observers.
        ThreadCheck.notMain();
        SQLiteDatabase db = getWritableDatabase();
        UsersTable.clear(db);
        PostTable.clear(db);
    }

    /**
     * Gets all Post Ids listed in the database.
     *
     * @return The array list with post Ids.
     */
    public ArrayList<String> getPostIds() {
        ThreadCheck.notMain();
        ArrayList<String> postIds = new ArrayList<String>();

        Cursor cursor = null;
        try {
            // Reads every post row but fetches only the post_id column; with no posts the list
            // comes back empty.
            cursor = getReadableDatabase().query(
                    "fb_posts", new String[] {"post_id"}, null, null,
                    null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    postIds.add(cursor.getString(cursor.getColumnIndex("post_id")));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return postIds;
    }

    /**
     * Get user profile for the logged in user.
     *
     * @return A cursor with the my profile entry or null.
     */
    public Cursor getMyProfile() {
        ThreadCheck.notMain();
        SQLiteDatabase db = getReadableDatabase();
        // Matches on the Facebook user_id from MyProfile, not the row id; the cursor is empty if
        // that user is not stored.
        String userId = MyProfile.getInstance().getUserId();
        return UsersTable.getUsers(db, "user_id = ?", new String[]{userId});
    }

    /**
     * Gets a specific user given by the row id of the user.
     *
     * @param userRowId The row id of the user.
     * @return A cursor with the user entry or null.
     */
    public Cursor getUser(final long userRowId) {
        ThreadCheck.notMain();
        SQLiteDatabase db = getReadableDatabase();
        return UsersTable.getUsers(db, "_id = ?",
                new String[]{Long.toString(userRowId)});
    }

    /**
     * Checks if the user with the specified user_id is already added to the database.
     *
     * @param userId The user id.
     * @return true if the user with the user_id is already in the database.
     */
    public boolean isUserAdded(final String userId) {
        ThreadCheck.notMain();
        Cursor cursor = null;
        boolean isAdded = false;
        try {
            cursor = UsersTable.getUsers(getReadableDatabase(), "user_id=?",
                    new String[]{userId});
            // moveToFirst is false on an empty cursor, so any matching row gives true, and a null
            // cursor counts as not added.
            if (cursor != null && cursor.moveToFirst()) {
                isAdded = true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return isAdded;
    }
}
