package com.sonyericsson.fbmediadiscovery.sync;

import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;

import java.util.List;

/**
 * This Facebook Sync Engine interface defines methods that each Facebook Sync
 * Engine implementation has to implement. A Facebook Sync Engine can internally
 * use different techniques and protocols to access the Facebook backend/servers
 * to get the requested data back. This interface will make it possible for
 * other classes to be agnostic to the Sync Engine implementation being used.
 * Currently there are two Sync Engine implementations, one that is using FQL
 * and one that is using the Facebook Graph API.
 */
public interface FacebookSyncEngine {

    /**
     * Base of all result callback interfaces.
     */
    public static interface ResultCallback {

        /**
         * Method to be called when the associated operation is completed.
         */
        void onComplete();

        /**
         * Method to be called when the associated operation fails.
         */
        void onError();
    }

    /**
     * Callback interface for synching user profiles.
     */
    public static interface SyncUserProfileCallback extends ResultCallback {

        /**
         * Call when a user profile has been synchronized.
         *
         * @param user
         *            The user that has been synchronized.
         */
        void onUserProfileSynced(User user);
    }

    /**
     * Callback interface for synching friends.
     */
    public static interface SyncFriendsResultCallback extends ResultCallback {

        /**
         * Call when a friend has been synchronized.
         *
         * @param friend
         *            The friend that has been synchronized.
         */
        void onFriendSynced(User friend);

        /**
         * Call when all friends have been synchronized.
         *
         * @param friends
         *            The friends that have been synchronized.
         */
        void onAllFriendsSynced(List<User> friends);
    }

    /**
     * Callback interface for syncing posts.
     */
    public static interface SyncPostsResultCallback extends ResultCallback {

        /**
         * Call when a post has been synchronized.
         *
         * @param post
         *            The post that has been synchronized.
         */
        void onPostSynced(Post post);
    }

    /**
     * Callback interface for syncing comments and likes.
     */
    public static interface SyncCommentsAndLikesResultCallback extends ResultCallback {

        /**
         * Call when the comment and likes synchronization has completed for a
         * post. Note: This does not mean all comments and likes for the post
         * have been synchronized, but all that could be synchronized in one
         * request.
         *
         * @param post
         *            The post that the comments and likes have been
         *            synchronized for.
         */
        void onPostCommentsAndLikesSynced(Post post);
    }

    /**
     * Syncs the authenticated current facebook user.
     *
     * @param callback
     *            The callback for receiving the synchronized user.
     */
    void syncMyProfile(SyncUserProfileCallback callback);

    /**
     * Synchronizes a facebook user.
     *
     * @param userId
     *            The user to synchronized.
     * @param callback
     *            The callback for receiving the synchronized user.
     */
    void syncUserProfile(String userId, SyncUserProfileCallback callback);

    /**
     * Synchronizes all friends.
     *
     * @param callback
     *            The callback for receiving the synchronized friends.
     */
    void syncFriends(SyncFriendsResultCallback callback);

    /**
     * Synchronizes posts from the newsfeed.
     *
     * @param begin
     *            The start time.
     * @param end
     *            The end time.
     * @param callback
     *            The callback for receiving the synchronized post data.
     */
    void syncPostsFromNewsFeed(long begin, long end, SyncPostsResultCallback callback);

    /**
     * Synchronizes comments and likes.
     *
     * @param postIds
     *            The posts which will be synchronized for comments and likes.
     * @param callback
     *            The callback for receiving the synchronized comments and likes
     *            data.
     */
    void syncCommentsAndLikes(String[] postIds, SyncCommentsAndLikesResultCallback callback);
}
