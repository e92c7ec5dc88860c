/*
 * The service that the sync framework binds: it creates the SyncAdapter and hands the framework
 * its binder.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sonyericsson.fbmediadiscovery.FriendsMusicApplication;

/**
 * Service exposing the SyncAdapter to the sync framework.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        FriendsMusicApplication app = (FriendsMusicApplication) getApplication();
        mSyncAdapter = new SyncAdapter(app, app.getContentResolverWrapper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
