/*
 * Fetches the signed-in user's own profile and caches its id and name in MyProfile for later
 * ownership checks. It then adds the user to the database and reports success or an aborting
 * failure.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;

/**
 * Synchronizes my profile. Entry point of {@link #onStart()} starts sync my
 * profile from facebook task and informs {@link SyncManager} upon completion.
 */
public class SyncMyProfileTask extends SyncTask {

    protected FacebookSyncEngine mEngine;

    protected final FacebookSyncEngine.SyncUserProfileCallback mCallback =
            new FacebookSyncEngine.SyncUserProfileCallback() {
        @Override
        public void onUserProfileSynced(User me) {
            MyProfile myProfile = MyProfile.getInstance();
            // SyncMediaTask compares poster ids against this id to mark own posts, and
            // performFullSync queues this task before the media task.
            myProfile.setUserId(me.getId());
            myProfile.setName(me.getName());

            DatabaseHelper.getInstance().addUser(me);

            LogUtils.logI("My profile synced: uid=" + myProfile.getUserId()
                    + ", name=" + myProfile.getName());
        }

        @Override
        public void onComplete() {
            complete(Result.SUCCESS);
        }

        @Override
        public void onError() {
            // FAILED_ABORT makes SyncManagerImpl cancel the entire full sync.
            complete(Result.FAILED_ABORT);
        }
    };

    /**
     * Constructor
     *
     * @param context
     */
    public SyncMyProfileTask(Context context) {
        super();
        mEngine = new EngineProxy(context);
    }

    /**
     * Initiate the sync my profile task
     */
    @Override
    protected void onStart() {
        super.onStart();
        mEngine.syncMyProfile(mCallback);
    }
}
