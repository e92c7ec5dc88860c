/*
 * Wraps three separate private SharedPreferences files behind static helpers: the signed-in
 * profile, the sync and connection state, and a count of new friends' posts. Each nested class
 * owns one file name and its keys, so clearing one group never touches the others. The top-level
 * clear wipes all three files. Every write uses apply, which updates the in-memory values at once
 * and writes to disk in the background, so a read right after a write already sees the new value.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Class that provides SharedPreferences easy storage and retrieval.
 */
public abstract class Preferences {

    /**
     * Stores information about the (signed-in) Facebook account.
     */
    public static class Profile {

        /**
         * Key for storing the Facebook user who is currently signed-in.
         */
        public static final String USER_ID = "user_id";

        /**
         * Key for storing the Facebook user who is currently signed-in.
         */
        public static final String USER_NAME = "user_name";

        /**
         * Name for the Profile SharedPreference collection.
         */
        private static final String PROFILE_PREF_KEY = "fb_profile";

        /**
         * Gets the stored user profile values as a Bundle.
         *
         * @param context Application context.
         * @return Returns a {@link android.os.Bundle} holding the stored values; values that were
         *         never stored are null.
         */
        public static Bundle restore(Context context) {
            // Reads the profile file without creating entries, so a user who never signed in gets
            // a Bundle with both keys present but mapped to null.
            SharedPreferences prefs = context.getSharedPreferences(
                    PROFILE_PREF_KEY, Context.MODE_PRIVATE);

            // Sized for exactly the two keys copied below.
            Bundle profileArgs = new Bundle(2);
            profileArgs.putString(USER_ID, prefs.getString(USER_ID, null));
            profileArgs.putString(USER_NAME, prefs.getString(USER_NAME, null));
            return profileArgs;
        }

        /**
         * Stores provided user profile values into SharedPreferences. User is identified by id, but
         * also holds label as name.
         *
         * @param context Application context.
         * @param userId Used as user identity.
         * @param userName Used for displaying.
         */
        public static void save(Context context, String userId, String userName) {
            // Both values go into one editor and one apply, so the id and the name are always
            // stored together.
            context.getSharedPreferences(PROFILE_PREF_KEY, Context.MODE_PRIVATE)
                .edit().putString(USER_ID, userId).putString(USER_NAME, userName).apply();
        }

        /**
         * Clears out the stored profile values.
         *
         * @param context Application context.
         */
        public static void clear(Context context) {
            // Removes only the profile file's keys; state and post counts are kept.
            context.getSharedPreferences(PROFILE_PREF_KEY, Context.MODE_PRIVATE)
                .edit().clear().apply();
        }
    }

    /**
     * Stores information about synch state for the FB accesses.
     */
    public static class State {

        /**
         * Key for storing the FB basic synch done state.
         */
        private static final String BASIC_SYNC_DONE = "basic_sync_done";

        /**
         * Key for storing the FB basic synch next time.
         */
        private static final String NEXT_SYNC_TIME = "next_sync_time";

        /**
         * Key for application connected/disconnected state
         */
        private static final String APPLICATION_CONNECTED_STATE = "connected";

        /**
         * Name for the state SharedPreference collection.
         */
        private static final String STATE_PREF_KEY = "fb_state";

        /**
         * Gets FB first sync state.
         *
         * @param context Application context.
         * @return true if done.
         */
        public static boolean isFirstSyncDone(Context context) {
            // Defaults to false, so a fresh install or a cleared state file reads as "first sync
            // not done".
            return context
                    .getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .getBoolean(BASIC_SYNC_DONE, false);
        }

        /**
         * Sets FB basic sync state.
         *
         * @param context Application context.
         * @param isSynced whether the basic sync is done or not.
         */

        public static void setFirstSyncDone(Context context, boolean isSynced) {
            context.getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(BASIC_SYNC_DONE, isSynced)
                    .apply();
        }

        /**
         * Gets FB next time for sync system clock time.
         *
         * @param context Application context.
         * @return FB next time for sync system clock time.
         */
        public static long getNextSyncTime(Context context) {
            // Defaults to 0 when nothing was stored, which is earlier than any real clock time in
            // milliseconds.
            return context
                    .getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .getLong(NEXT_SYNC_TIME, 0L);
        }

        /**
         * Sets next time for sync.
         *
         * @param context Application context.
         * @param time Next sync system clock time.
         */

        public static void setNextSyncTime(Context context, long time) {
            context.getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(NEXT_SYNC_TIME, time)
                    .apply();
        }

        /**
         * Check if application is connected.
         *
         * @param context Application context.
         * @return Connected state
         */
        public static boolean isApplicationConnected(Context context) {
            // Defaults to false until setApplicationConnectedState has stored true.
            return context
                    .getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .getBoolean(APPLICATION_CONNECTED_STATE, false);
        }

        /**
         * Store the application connected/disconnected state.
         *
         * @param context Application context.
         * @param isConnected the current connection state
         */
        public static void setApplicationConnectedState(Context context, boolean isConnected) {
            context.getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(APPLICATION_CONNECTED_STATE, isConnected)
                    .apply();
        }

        /**
         * Clears out the stored state values.
         *
         * @param context Application context.
         */
        public static void clear(Context context) {
            // Resets first-sync, next-sync-time and connected flags together, so after this call
            // isFirstSyncDone and isApplicationConnected return false and getNextSyncTime returns
            // 0.
            context.getSharedPreferences(STATE_PREF_KEY, Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply();
        }

    }

    /**
     * Stores the number of posts of new friends.
     */
    public static class NewFriendsPosts {

        /**
         * Key for storing the number of new friends posts.
         */
        private static final String NUMBER_OF_FRIENDS_POSTS =
                "number_of_friends_posts";

        /**
         * Name for the New friends posts SharedPreference collection.
         */
        private static final String NEW_POSTS_PREF_KEY = "new_friends_posts";

        /**
         * Saves the number of new friends posts.
         *
         * @param context Application context.
         * @param number number of new posts from friends.
         */
        public static void setNbrNewFriendsPosts(Context context, int number) {
            // Caps the stored count at MAX_NBR_OF_ITEMS: 45 is stored as 30, 12 stays 12. Only the
            // upper bound is enforced, so a negative number is stored unchanged.
            int numberOfPosts = Math.min(Constants.MAX_NBR_OF_ITEMS, number);
            SharedPreferences pref =
                    context.getSharedPreferences(NEW_POSTS_PREF_KEY, Context.MODE_PRIVATE);
            pref.edit().putInt(NUMBER_OF_FRIENDS_POSTS, numberOfPosts).apply();
        }

        /**
         * Returns the number of new friends posts.
         *
         * @param context Application context.
         * @return number of new posts from friends.
         */
        public static int getNbrNewFriendsPosts(Context context) {
            // Returns 0 when no count has been stored or after clear.
            return context.getSharedPreferences(NEW_POSTS_PREF_KEY, Context.MODE_PRIVATE)
                    .getInt(NUMBER_OF_FRIENDS_POSTS, 0);
        }

        /**
         * Deletes shared preferences.
         *
         * @param context Application context.
         */
        public static void clear(Context context) {
            SharedPreferences pref =
                    context.getSharedPreferences(NEW_POSTS_PREF_KEY, Context.MODE_PRIVATE);
            pref.edit().clear().apply();
        }
    }

    /**
     * Clears out all stored values.
     *
     * @param context Application context.
     */
    public static void clear(Context context) {
        // Each call clears its own file; the order does not matter since the three files share no
        // keys.
        Profile.clear(context);
        State.clear(context);
        NewFriendsPosts.clear(context);
    }

}
