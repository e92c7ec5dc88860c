/*
 * Holds the provider's authority, its path segments and the full content URIs built from them,
 * plus the column names used in cursors and update values and the keys and event codes of the sync
 * status broadcast. The provider builds its URI matcher from the same authority and path
 * constants, so a URI a client builds here resolves to the matching case. The path segments are
 * visible only within the provider package; other code uses the finished URIs.
 */
package com.sonyericsson.fbmediadiscovery.provider;

import android.net.Uri;

public final class MediaProviderConstants {

    public static final String AUTHORITY = "com.sonyericsson.fbmediadiscovery.contentprovider";

    public static final String SYNC_ACCOUNT_NAME = "com.sonyericsson.facebook.account";

    protected static final String RECENT_PATH = "recent";

    protected static final String MY_SHARES_PATH = "my_shares";

    protected static final String POST_PATH = "post";

    protected static final String USER_PATH = "user";

    protected static final String MY_PROFILE_PATH = "my_profile";

    protected static final String SERVICES_PATH = "services";

    /**
     * Appended to BASE_URI this gives two segments, services then searchable, and the matcher
     * treats them as a separate path from services.
     */
    protected static final String SEARCHABLE_SERVICES_PATH = "services/searchable";

    protected static final String AVAILABLE_SERVICES_PATH = "services/available";

    protected static final String PREFERENCES_PATH = "preferences";

    /**
     * Every URI below is derived from this one, so changing AUTHORITY changes all of them and must
     * match the authority the provider is registered under.
     */
    public static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri POST_URI = Uri.withAppendedPath(BASE_URI, POST_PATH);

    public static final Uri RECENT_URI = Uri.withAppendedPath(BASE_URI, RECENT_PATH);

    public static final Uri MY_SHARES_URI = Uri.withAppendedPath(BASE_URI, MY_SHARES_PATH);

    public static final Uri USER_URI = Uri.withAppendedPath(BASE_URI, USER_PATH);

    public static final Uri MY_PROFILE_URI = Uri.withAppendedPath(BASE_URI, MY_PROFILE_PATH);

    public static final Uri SERVICES_URI = Uri.withAppendedPath(BASE_URI, SERVICES_PATH);

    public static final Uri SEARCHABLE_SERVICES_URI = Uri.withAppendedPath(BASE_URI,
            SEARCHABLE_SERVICES_PATH);

    public static final Uri AVAILABLE_SERVICES_URI = Uri.withAppendedPath(BASE_URI,
            AVAILABLE_SERVICES_PATH);

    public static final Uri PREFERENCES_URI = Uri.withAppendedPath(BASE_URI, PREFERENCES_PATH);

    private MediaProviderConstants() {
        // No instances allowed.
    }

    /**
     * Apart from "_id", these names head the provider's service cursors; PACKAGE may be null, and
     * both icon columns hold byte arrays or null.
     */
    public static final class ServiceColumns {

        public static final String NAME = "name";

        public static final String PACKAGE = "package";

        public static final String ICON_SMALL = "icon_small";

        public static final String ICON_BIG = "icon_big";

        public static final String SEARCH_ACTION = "search_action";
    }

    /**
     * Of these, the provider's update accepts only PROFILE_PICTURE for a single-user URI.
     */
    public static final class UserColumns {

        public static final String _ID = "_id";

        public static final String USER_ID = "user_id";

        public static final String USER_NAME = "user_name";

        public static final String PROFILE_PICTURE_URL = "profile_picture_url";

        public static final String PROFILE_PICTURE = "profile_picture";

        public static final String IS_FRIEND = "is_friend";

        public static final String LAST_UPDATE_TIME = "last_update_time";
    }

    /**
     * COVER_IMAGE, COMMENTS_COUNT and LIKES_COUNT are the keys the provider's update accepts for a
     * single-post URI; POSTER_NAME, PROFILE_IMAGE_URL and PROFILE_IMAGE use the same strings as
     * the matching UserColumns names.
     */
    public static final class MediaColumns {
        public static final String ID = "_id";
        public static final String SERVICE_NAME = "service_name";
        public static final String POST_ID = "post_id";
        public static final String POSTER_ROW_ID = "user_row_id";
        public static final String POSTER_NAME = "user_name";
        public static final String POSTER_ID = "poster_id";
        public static final String CREATED_TIME = "created_time";
        public static final String MESSAGE = "message";
        public static final String TITLE = "title";
        public static final String LINK = "link";
        public static final String PROFILE_IMAGE_URL = "profile_picture_url";
        public static final String PROFILE_IMAGE = "profile_picture";
        public static final String COVER_IMAGE_URL = "cover_image_url";
        public static final String COVER_IMAGE = "cover_image";
        public static final String COMMENTS_COUNT = "comments_count";
        public static final String LIKES_COUNT = "likes_count";
    }

    /**
     * The event values run from 0 to 8 with no repeats and are read from the int extra stored
     * under KEY_EVENT.
     */
    public static final class SyncStatusBroadcast {
        /**
         * The intent action message to broadcast
         */
        public static final String SYNC_STATUS_ACTION =
                "com.sonyericsson.fbmediadiscovery.SYNC_STATUS";

        /**
         * String extra key name of the the event type of the intent.
         */
        public static final String KEY_EVENT = "event";

        /**
         * State when sync is idle.
         */
        public static final int SYNC_EVENT_IDLE = 0;

        /**
         * Event when user gets logged out
         */
        public static final int SYNC_EVENT_USER_LOGGED_OUT = 1;

        /**
         * Event when getting an invalid token
         */
        public static final int SYNC_EVENT_INVALID_TOKEN = 2;

        /**
         * Event when sync could not start
         */
        public static final int SYNC_EVENT_SYNC_FAILED = 3;

        /**
         * Event when sync gets canceled
         */
        public static final int SYNC_EVENT_SYNC_CANCELED = 4;

        /**
         * State when sync is started
         */
        public static final int SYNC_EVENT_SYNC_STARTED = 5;

        /**
         * State when sync is done
         */
        public static final int SYNC_EVENT_SYNC_COMPLETE = 6;

        /**
         * State when canceling sync.
         */
        public static final int SYNC_EVENT_SYNC_CANCEL_ONGOING = 7;

        /**
         * Sync cancel complete.
         */
        public static final int SYNC_EVENT_SYNC_CANCEL_COMPLETE = 8;
    };

    /**
     * The provider's preference cursor uses these names in this order; FIRST_SYNC_DONE and
     * APP_CONNECTED hold 1 or 0, and NEXT_SYNC_TIME can be read but is ignored on update.
     */
    public static final class PreferenceColumns {

        public static final String NEW_POST_COUNT = "new_post_count";

        public static final String FIRST_SYNC_DONE = "first_sync_done";

        public static final String APP_CONNECTED = "app_connected";

        public static final String NEXT_SYNC_TIME = "next_sync_time";
    }
}
