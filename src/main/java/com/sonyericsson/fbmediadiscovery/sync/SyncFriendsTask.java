/*
 * Fetches the user's friends through the sync engine, marks each one as a friend with a profile
 * picture URL built from the current access token, stores the whole batch in the database, and
 * reports success or an aborting failure to the sync manager.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;

import java.util.List;

/**
 * Synchronizes facebook friends. For details refer to sync engine methods
 * involved. Starts sync friends task and informs {@link SyncManager} upon
 * completion.
 */
public class SyncFriendsTask extends SyncTask {

    /**
     * Engine callbacks that run the task's lifecycle: onComplete and onError both go through
     * complete. complete acts only on its first call, so the task reports exactly one result even
     * if both fire.
     */
    protected final FacebookSyncEngine.SyncFriendsResultCallback mCallback =
            new FacebookSyncEngine.SyncFriendsResultCallback() {

        @Override
        public void onFriendSynced(User friend) {
            LogUtils.logD("Synced friend: " + friend.getName());

            // Mark this user as a friend
            friend.setAsFriend();

            // The picture URL embeds the access token read at sync time, so it is rebuilt for
            // every friend on every sync.
            String accessToken = FacebookProxyHandler.getInstance().getFacebookProxy().getAccessToken();
            String url = SyncUserProfileTask.buildProfilePictureUrl(friend.getId(), accessToken);
            friend.setProfilePictureUrl(url);
        }

        @Override
        public void onAllFriendsSynced(List<User> friends) {
            DatabaseHelper.getInstance().addOrUpdateFriends(friends);
        }

        @Override
        public void onComplete() {
            // All friends are synced, complete the task
            complete(Result.SUCCESS);
        }

        @Override
        public void onError() {
            // FAILED_ABORT makes SyncManagerImpl cancel the whole full sync, not just this task.
            complete(Result.FAILED_ABORT);
        }
    };

    protected FacebookSyncEngine mEngine;

    /**
     * Constructor
     *
     * @param context
     */
    public SyncFriendsTask(Context context) {
        super();

        mEngine = new EngineProxy(context);
    }

    /**
     * Method to start operation
     */
    @Override
    protected void onStart() {
        super.onStart();

        mEngine.syncFriends(mCallback);
    }
}
