/*
 * Syncs one user's profile: onStart hands the user id and mCallback to the engine, and the engine
 * reports back through that callback. When a profile arrives, it gets a picture URL built from its
 * id and the current access token, is stored in the database and kept in mUser. onComplete then
 * finishes the task with that user, and an error finishes it with FAILED_CONTINUE.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

/**
 * Task syncing user profile.
 */
public class SyncUserProfileTask extends SyncTask {

    private static final String PROFILE_PICTURE_URL_FORMAT
            = "https://graph.facebook.com/%s/picture?type=square&access_token=%s";

    protected FacebookSyncEngine mEngine;
    private String mUserId;

    private User mUser;

    /**
     * Creates task syncing the user profile.
     *
     * @param context Context
     * @param userId user Id
     */
    public SyncUserProfileTask(Context context, String userId) {
        mEngine = new EngineProxy(context);
        mUserId = userId;
    }

    /**
     * Builds user profile picture URL.
     *
     * @param userId user id
     * @param accessToken access token
     * @return profile picture url
     */
    public static String buildProfilePictureUrl(String userId, String accessToken) {
        // Both values are written into the format string, where a null would appear as the text
        // null; throwing here keeps such a URL from being built.
        if ((userId == null) || (accessToken == null)) {
            throw new NullPointerException();
        }

        return String.format(PROFILE_PICTURE_URL_FORMAT, userId, accessToken);
    }

    @Override
    protected void onStart() {
        super.onStart();

        mEngine.syncUserProfile(mUserId, mCallback);
    }

    /**
     * Queued by SyncMediaTask for unknown posters, so it is not one of the full sync's tasks.
     */
    @Override
    protected boolean isSyncAdapterTriggeredSyncTask() {
        return false;
    }

    /**
     * Profile sync callback
     */
    protected final FacebookSyncEngine.SyncUserProfileCallback mCallback
            = new FacebookSyncEngine.SyncUserProfileCallback() {

        @Override
        public void onUserProfileSynced(User user) {
            // build and update custom picture url
            String accessToken = FacebookProxyHandler.getInstance().getFacebookProxy()
                    .getAccessToken();
            String url = buildProfilePictureUrl(user.getId(), accessToken);
            user.setProfilePictureUrl(url);
            DatabaseHelper.getInstance().addUser(user);
            // onComplete reads this field, so if no profile was delivered before it, the task
            // still completes with SUCCESS but with a null user.
            mUser = user;
            LogUtils.logI("User profile synced: uid=" + user.getId() + ", name=" + user.getName());
        }

        @Override
        public void onComplete() {
            complete(Result.SUCCESS, mUser);
        }

        @Override
        public void onError() {
            complete(Result.FAILED_CONTINUE);
        }
    };
}
