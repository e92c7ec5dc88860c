/*
 * Stores users in SQLite, keyed locally by an autoincrement _id and uniquely by the server
 * user_id. addUser looks a user up with getLocalUserId first and then either inserts or updates by
 * user_id, so an existing user keeps its _id. is_friend is always written on insert, but on update
 * only when asked. Profile picture bytes are never written by addUser; they are set separately
 * through setProfileImage with the local _id. The two add-column methods bring older tables up to
 * the columns that create now builds.
 */
package com.sonyericsson.fbmediadiscovery.database.tables;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

public class UsersTable {

    /**
     * _id and user_id are the local and server keys; USER_NOT_EXIST below is 0 because
     * automatically assigned row ids start at 1, which keeps it apart from the -1 of a failed
     * insert.
     */
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String TABLE_NAME = "fb_users";
    public static final String _ID = "_id";
    public static final String IS_FRIEND = "is_friend";
    public static final String LAST_UPDATE_TIME = "last_update_time";

    public static final String PROFILE_PICTURE = "profile_picture";
    public static final String PROFILE_PICTURE_URL = "profile_picture_url";

    /** Value to determine the user doesn't exist in the database */
    public static final long USER_NOT_EXIST = 0;

    public static void create(SQLiteDatabase db){
        final StringBuilder queryBuilder = new StringBuilder();
        // user_id is UNIQUE NOT NULL, and is_friend defaults to 0, so a row inserted without it
        // counts as a non-friend.
        queryBuilder.append("CREATE TABLE IF NOT EXISTS ")
                .append(TABLE_NAME)
                .append(" ( ")
                .append(_ID) .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                .append(USER_ID).append(" TEXT UNIQUE NOT NULL, ")
                .append(USER_NAME).append(" TEXT, ")
                .append(LAST_UPDATE_TIME).append(" INTEGER, ")
                .append(IS_FRIEND).append(" INTEGER NOT NULL DEFAULT 0, ")
                .append(PROFILE_PICTURE).append(" BLOB,")
                .append(PROFILE_PICTURE_URL).append(" TEXT")
                .append(");");

        db.execSQL(queryBuilder.toString());
    }

    public static void drop(SQLiteDatabase db){
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");
    }

    public static void addProfilePictureColumn(SQLiteDatabase db) {
        try {
            // An SQLException, such as for a column that already exists, is swallowed, so this can
            // run on any table version.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PROFILE_PICTURE + " BLOB");
        } catch (SQLException e) {
            // Ignore exception for already added column
        }
    }

    public static void addProfilePictureUrlColumn(SQLiteDatabase db) {
        try {
            // Same pattern as addProfilePictureColumn, for the URL column.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PROFILE_PICTURE_URL + " TEXT");
        } catch (SQLException e) {
            // Ignore exception for already added column
        }
    }

    /**
     * Adds a user into database. If it already exists, it updates that user
     * without changing its is friend field.
     *
     * @param database Writable database instance
     * @param user User to add. Only ID field is required.
     * @return The local id of the user (if it didn't exist it's
     *         the insert's id, which is -1 if the insert failed).
     */
    public static long addUser(SQLiteDatabase database, User user) {
        // Passes false, so an existing user's is_friend is left as stored.
        return addUser(database, user, false);
    }

    /**
     * Adds a user into database. If it already exists, it updates that user.
     * @param database Writable database instance
     * @param user User to add. Only ID field is required.
     * @param updateIsFriendField If user already exists, also update the is friend field.
     * @return The local id of the user (if it didn't exist it's
     *         the insert's id, which is -1 if the insert failed).
     */
    public static long addUser(SQLiteDatabase database, User user, boolean updateIsFriendField) {
        long userLocalId;
        final ContentValues contentValues = new ContentValues();
        final String userId = user.getId();

        // Only ID, name and picture URL are written for every user; the User's last update time
        // and picture bitmap are never stored here.
        contentValues.put(USER_ID, userId);
        contentValues.put(USER_NAME, user.getName());
        contentValues.put(PROFILE_PICTURE_URL, user.getProfilePictureUrl());
        // May delete duplicate rows and report USER_NOT_EXIST, in which case the user is inserted
        // again as a single row.
        userLocalId = getLocalUserId(database, userId);
        if (USER_NOT_EXIST == userLocalId) {
            // Doesn't exist
            contentValues.put(IS_FRIEND, user.isFriend() ? 1 : 0);
            // Returns the new _id, or -1 if the insert fails.
            userLocalId = database.insert(UsersTable.TABLE_NAME, USER_ID, contentValues);

        } else if (updateIsFriendField) {
            // Exists so update
            contentValues.put(IS_FRIEND, user.isFriend() ? 1 : 0);
            // Updates by user_id; the row count is ignored and the _id found above is returned
            // unchanged, in this branch and the next.
            database.update(UsersTable.TABLE_NAME, contentValues,
                    USER_ID + "=?", new String[]{userId});

        } else {
            // Exists but not allowed to update is friend field
            database.update(UsersTable.TABLE_NAME, contentValues,
                    USER_ID + "=?", new String[]{userId});
        }
        return userLocalId;
    }

    /**
     * Queries the user table
     * @param database DB instance
     * @param selection Query where statement (without 'WHERE')
     * @param selectionArgs Query where arguments
     * @return Cursor with the user list.
     */
    public static Cursor getUsers(SQLiteDatabase database, String selection,
                                  String[] selectionArgs) {
        // A null projection returns all columns; the caller owns the returned cursor and must
        // close it.
        return database.query(UsersTable.TABLE_NAME, null, selection, selectionArgs, null, null,
                null);
    }

    /**
     * Retrieves the user row ID from local database through facebook user
     * ID. Duplicate rows for the same user are deleted.
     * @param database Instance of database
     * @param userId string id of the facebook user
     * @return Returns the user local row ID if it exists, otherwise returns
     *         USER_NOT_EXIST.
     */
    public static long getLocalUserId(SQLiteDatabase database, String userId) {
        long localUserId = USER_NOT_EXIST;
        Cursor cursor = null;
        try {
            // Only _id is fetched, and getCount decides between no match, one match and several.
            cursor = database.query(TABLE_NAME, new String[] { _ID }, USER_ID + "=?", new String[] { userId },
                    null, null, null);
            if (null == cursor) {
                return USER_NOT_EXIST;
            }
            final int count = cursor.getCount();
            if (count == 0) {
                localUserId = USER_NOT_EXIST;
            } else if(count > 1) {
                // Several rows for one user_id are all deleted and USER_NOT_EXIST is returned, so
                // addUser then inserts one fresh row; the is_friend flag and profile picture held
                // by the deleted rows are lost.
                database.delete(UsersTable.TABLE_NAME, USER_ID + "=?", new String[]{userId});
            } else {
                cursor.moveToFirst();
                // Column 0 is _id, the only projected column.
                localUserId = cursor.getLong(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return localUserId;
    }

    public static void clear(SQLiteDatabase db) {
        // Deletes all users but keeps the table.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * Updates the profile image for the specified user
     * @param db Database
     * @param localUserId ID of the user
     * @param profilePicture The image (bitmap) to set
     */
    public static void setProfileImage(SQLiteDatabase db, long localUserId, byte[] profilePicture) {
        final ContentValues values = new ContentValues();
        values.put(PROFILE_PICTURE, profilePicture);

        // Matches the local _id returned by addUser or getLocalUserId, not the server user_id; a
        // null array stores NULL.
        int rowsUpdated = db.update(TABLE_NAME, values,
                UsersTable._ID + "=?",
                new String[]{Long.toString(localUserId)});

        if (0 == rowsUpdated) {
            LogUtils.logD("Failed to set profile picture for user " + localUserId);
        }
    }
}
