/*
 * Fetches news-feed posts from the last stored update time up to now. Each post gets default
 * times, an ownership category and its media service, and is then stored; new posts by others are
 * counted in preferences. YouTube links first go through a queued category task and are kept only
 * if they are music videos, and unknown posters get a queued profile task. When the feed is done,
 * stored posts not seen this round have their comment and like counts refreshed, and the task
 * reports its result to the sync manager.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.database.tables.PostTable.PostCategory;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.ServiceIdentifyHelper;

import java.util.ArrayList;

/**
 * Synchronizes media posts/feed. Entry point of
 * {@link #onStart()} starts sync posts from facebook task and informs
 * {@link SyncManager} about operation completion.
 */
public class SyncMediaTask extends SyncTask {

    private final Context mContext;
    private final DatabaseHelper mDatabaseHelper = DatabaseHelper.getInstance();
    /**
     * Ids of every post delivered this round, including YouTube posts that may later be dropped.
     * Used to pick which stored posts still need a comment and like refresh.
     */
    private final ArrayList<String> mSyncedPosts = new ArrayList<String>();
    protected final long mNextSyncStartTime;

    protected FacebookSyncEngine mEngine;

    /**
     * Constructor.
     */
    public SyncMediaTask(Context context, long startTime) {
        mContext = context;
        mEngine = new EngineProxy(context);
        mNextSyncStartTime = startTime;

        LogUtils.logD("New media task: " + mNextSyncStartTime);
    }

    /**
     * Entry point to sync posts from facebook.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The end bound is the current time in whole seconds; for example, 5,250 ms gives 5.
        long end = System.currentTimeMillis() / 1000;
        mEngine.syncPostsFromNewsFeed(mNextSyncStartTime, end, new SyncPostedLinkCallback());
    }

    protected void addPost(Post post) {
        DatabaseHelper dh = DatabaseHelper.getInstance();

        // If updated time is not set, then use the fetch time from db.
        long updatedTime = post.getUpdatedTime();

        // A zero updated time is replaced by this sync's start time, and a zero created time below
        // gets the same default, so stored posts never keep 0 in these fields.
        if (updatedTime == 0) {
            updatedTime = mNextSyncStartTime;
            post.setUpdatedTime(updatedTime);
        }

        if (post.getCreatedTime() == 0) {
            post.setCreatedTime(mNextSyncStartTime);
        }

        // RECENT: post by someone else, MY_SHARE: my own post
        int category = PostCategory.RECENT;

        // Determine the category of the post
        String userId = MyProfile.getInstance().getUserId();
        // A null user id, for example when no profile has been stored yet, makes every post count
        // as someone else's.
        if (userId != null && userId.equals(post.getPosterId())) {
            category = PostCategory.MY_SHARE;
        }

        post.setCategory(category);

        // Determine the media service of the link
        MediaService service = ServiceIdentifyHelper.identifyService(post.getLink());
        if (null != service) {
            post.setServiceName(service.getName());
        }

        // addOrUpdatePost returns -1 on failure. Only successfully stored posts by others raise
        // the new-post counter, so own posts and failed writes leave it unchanged.
        if (dh.addOrUpdatePost(post) == -1) {
            LogUtils.logE("addPost: Failed to add post");
        }else if (category == PostCategory.RECENT) {
            incrementNewPostCount();
        }

        // Verify that the poster exists in the database
        if (!dh.isUserAdded(post.getPosterId())) {
            // Sync user from facebook
            SyncUserProfileTask task = new SyncUserProfileTask(mContext, post.getPosterId());
            // Queued as independent, so the poster's profile task runs on the worker's pool instead
            // of waiting behind the dependent tasks.
            SyncManagerFactory.getInstance().appendSyncRunnable(task, true);
        }
    }

    protected synchronized void incrementNewPostCount() {
        int nbr = Preferences.NewFriendsPosts.getNbrNewFriendsPosts(mContext);
        Preferences.NewFriendsPosts.setNbrNewFriendsPosts(mContext, nbr + 1);
    }


    public interface SyncYouTubeCategoryCallback {
        void isYouTubeMusicCategory(boolean isMusicVideo);
    }

    protected class SyncYouTubeCategoryCallbackImpl implements SyncYouTubeCategoryCallback {
        private Post mPost;

        public SyncYouTubeCategoryCallbackImpl(Post post) {
            mPost = post;
        }

        @Override
        public void isYouTubeMusicCategory(boolean isMusicVideo) {
            // Non-music YouTube posts are never passed to addPost, so they are not stored.
            if (isMusicVideo) {
                addPost(mPost);
            }
        }

    }

    protected final class SyncPostedLinkCallback implements FacebookSyncEngine.SyncPostsResultCallback {

        public SyncPostedLinkCallback() {
        }

        @Override
        public void onPostSynced(Post post) {
            String url = post.getLink();
            LogUtils.logD("onPostSynced " + url);
            // Recorded before the service check, so a YouTube post still waiting on its category
            // lookup also counts as synced this round.
            mSyncedPosts.add(post.getPostId());
            MediaService service = ServiceIdentifyHelper.identifyService(url);
            if (service == MediaService.YOUTUBE) {
                SyncYouTubeCategoriesTask task =
                        new SyncYouTubeCategoriesTask(url, new SyncYouTubeCategoryCallbackImpl(post));
                // The category lookup runs as its own independent task; addPost happens in its
                // callback, not here.
                SyncManagerFactory.getInstance().appendSyncRunnable(task, true);
            } else {
                addPost(post);
            }
        }

        @Override
        public void onComplete() {
            ArrayList<String> postIds = mDatabaseHelper.getPostIds();
            for (String postId : mSyncedPosts) {
                // Removing this round's ids leaves only older stored posts. For example, stored A,
                // B, C with B synced leaves A and C. An id not found among the stored posts is
                // logged.
                if (!postIds.remove(postId)) {
                    LogUtils.logE("SyncPostedLinkCallback:onComplete failed to remove " +
                            "postId=" + postId);
                }
            }

            int size = postIds.size();
            if (size > 0) {
                mEngine.syncCommentsAndLikes(postIds.toArray(new String[size]), new SyncCommentsAndLikesCallback());
            } else {
                LogUtils.logD("SyncPostsResultCallback: Sync completed, no old posts to update for comments and likes");
                // With older posts, SyncCommentsAndLikesCallback completes the task instead, once
                // their refresh has finished or failed.
                complete(SyncTask.Result.SUCCESS, "OK sync of MediaTask(Facebook Posts)", null);
            }
        }

        @Override
        public void onError() {
            LogUtils.logD("onError");
            complete(SyncTask.Result.FAILED_ABORT, "Failure sync of MediaTask", null);
        }
    }

    protected final class SyncCommentsAndLikesCallback implements
            FacebookSyncEngine.SyncCommentsAndLikesResultCallback {

        public SyncCommentsAndLikesCallback() {
        }

        @Override
        public void onComplete() {
            LogUtils.logD("Comments and likes sync complete.");
            mDatabaseHelper.notifyObservers();
            complete(SyncTask.Result.SUCCESS, "OK sync of MediaTask(Comments and Likes)", null);
        }

        @Override
        public void onError() {
            // FAILED_CONTINUE keeps a failed refresh from cancelling the rest of the sync.
            complete(SyncTask.Result.FAILED_CONTINUE,
                    "Failure sync of Comments and Likes", null);
        }

        @Override
        public void onPostCommentsAndLikesSynced(Post post) {
            LogUtils.logI("Synced post" + post.getPostId());
            mDatabaseHelper.updateCommentsAndLikesCount(post);
        }
    }
}
