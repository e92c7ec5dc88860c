/*
 * Routes each FacebookSyncEngine call to the one backing engine that implements it: profile,
 * friends and comments-and-likes syncs go to FQLEngine, and newsfeed posts go to GraphApiEngine.
 * Each of those engines throws UnsupportedOperationException for the other operations, so pointing
 * a route here at the other engine makes that call fail. Both engines are built in the constructor
 * with the same context and are kept for the proxy's lifetime.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

/**
 * This class is a proxy that delegates invocations to either the FQL
 * implementation or the Graph API implementation.
 */
public class EngineProxy implements FacebookSyncEngine {

    private final FacebookSyncEngine mFQLEngine;

    private final FacebookSyncEngine mGraphApiEngine;

    /**
     * Constructor.
     *
     * @param context
     *            The context (can be an activity or service (application)
     *            context).
     */
    public EngineProxy(final Context context) {

        mFQLEngine = new FQLEngine(context);

        mGraphApiEngine = new GraphApiEngine(context);
    }

    /**
     * @see FacebookSyncEngine#syncMyProfile.
     */
    @Override
    public void syncMyProfile(final SyncUserProfileCallback callback) {
        mFQLEngine.syncMyProfile(callback);
    }

    /**
     * @see FacebookSyncEngine#syncUserProfile.
     */
    @Override
    public void syncUserProfile(
            final String userId, final SyncUserProfileCallback callback) {

        mFQLEngine.syncUserProfile(userId, callback);
    }

    /**
     * @see FacebookSyncEngine#syncFriends.
     */
    @Override
    public void syncFriends(final SyncFriendsResultCallback callback) {
        mFQLEngine.syncFriends(callback);
    }

    /**
     * @see FacebookSyncEngine#syncPostsFromNewsFeed.
     */
    @Override
    public void syncPostsFromNewsFeed(
            final long begin, final long end, final SyncPostsResultCallback callback) { // CS:IGNORE

        // The begin and end values are passed unchanged; GraphApiEngine sends them as the since
        // and until parameters.
        mGraphApiEngine.syncPostsFromNewsFeed(begin, end, callback);
    }

    /**
     * @see FacebookSyncEngine#syncCommentsAndLikes.
     */
    @Override
    public void syncCommentsAndLikes(
            final String[] postIds, final SyncCommentsAndLikesResultCallback callback) { // CS:IGNORE

        mFQLEngine.syncCommentsAndLikes(postIds, callback);
    }
}
