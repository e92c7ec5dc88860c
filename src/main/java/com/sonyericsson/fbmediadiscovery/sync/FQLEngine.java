/*
 * Builds FQL query strings and sends each one as the "q" parameter of a request to the "/fql"
 * path, queued through the shared sync manager. The answer comes back to a listener nested here,
 * which parses the "data" array and reports to the caller's callback. Profile and friend syncs use
 * one request each. Comments and likes are split into pages of up to ten post ids that share one
 * listener and one atomic counter, so onComplete fires only after the last page is answered.
 * Newsfeed syncing is not supported here and throws.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.sync.json.JsonParserFQL;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FQLEngine is Facebook Sync Engine implementation that uses FQL as the data
 * fetching technology.
 */
public class FQLEngine implements FacebookSyncEngine {

    /** Max number of posts per comments and likes FQL query. */
    private static final int POSTS_PER_COMMENTS_AND_LIKES_SYNC_REQ = 10;

    /**
     * Column list shared by the profile and friends queries, so both return rows of the same shape
     * for the user parser.
     */
    private static final String PROFILE_TABLE_COLUMNS = "id,name,pic,url";

    /**
     * The counts are selected as nested fields, so each result row carries them inside comments
     * and likes objects, as in the example at onComplete.
     */
    private static final String STREAM_TABLE_COMMENTS_AND_LIKES_COLUMNS = "post_id,comments.count,likes.count";

    private final Context mContext;

    /**
     * FQLEngine constructor.
     *
     * @param context
     *            The context (can be an activity or service (application)
     *            context).
     */
    public FQLEngine(final Context context) {
        mContext = context;
    }

    /**
     * Queries for a user's profile from Facebook.
     *
     * FQL examples: User identified by specific id, user identified by 'me()'.
     */
    private String queryUserProfile(final String userId) {
        // userId is concatenated without quotes, so it must be a numeric id or an FQL expression;
        // for "me()" the query reads SELECT id,name,pic,url FROM profile WHERE id=me().
        return "SELECT " + PROFILE_TABLE_COLUMNS
                + " FROM profile"
                + " WHERE id=" + userId;
    }

    /**
     * A query for comment and like count for posts.
     *
     * FQL example: {@code SELECT post_id,comments.count,likes.count FROM stream WHERE post_id IN ('123123', '2123134')}
     * @param selectionArgs
     *            The WHERE clause of the query.
     *
     * @return The constructed query string.
     */
    private String queryStreamTableForCommentsAndLikes(final String selectionArgs) {
        // selectionArgs goes after WHERE as it is; the caller builds the full post_id IN (...)
        // clause.
        return "SELECT " + STREAM_TABLE_COMMENTS_AND_LIKES_COLUMNS
                + " FROM stream WHERE " + selectionArgs;
    }

    /**
     * Queries for friends from Facebook, including their picture URLs.
     */
    private String queryFriends() {
        // The subquery picks the uid2 of every friend row whose uid1 is the current user, so one
        // request returns the profile rows of all friends.
        return "SELECT " + PROFILE_TABLE_COLUMNS
                + " FROM profile"
                + " WHERE id IN (SELECT uid2 FROM friend WHERE uid1=me())";
    }

    /**
     * Helper method for creating the {@link FacebookSyncRequest}.
     *
     * @param fqlQuery
     *            Query in string format.
     * @param requestListener
     *            Request listener to handle request call backs.
     *
     * @return an initialized facebook request object.
     */
    private FacebookSyncRequest buildQueryRequest(
            final String fqlQuery, final BaseRequestListener<?> requestListener) {
        // Each request gets a fresh bundle and its own path setting, so requests share state only
        // when the caller passes the same listener.
        Bundle params = new Bundle();
        params.putString("q", fqlQuery);

        FacebookSyncRequest request = new FacebookSyncRequest();
        request.setPath("/fql");
        request.setParams(params);
        request.setListener(requestListener);
        return request;
    }

    /**
     * @see FacebookSyncEngine#syncMyProfile
     */
    @Override
    public void syncMyProfile(
            final SyncUserProfileCallback callback) {

        // Reuses the single-user path with the literal me() in place of an id.
        syncUserProfile("me()", callback);
    }

    /**
     * @see FacebookSyncEngine#syncUserProfile
     */
    @Override
    public void syncUserProfile(
            final String userId,
            final SyncUserProfileCallback callback) {

        FacebookSyncRequest request = buildQueryRequest(
                queryUserProfile(userId),
                new SyncUserProfileRequestListener(mContext, callback));
        // The request is only queued here; the result arrives later through
        // SyncUserProfileRequestListener, not as a return value.
        SyncManagerFactory.getInstance().appendSyncRunnable(request, true);
    }

    /**
     * @see FacebookSyncEngine#syncFriends
     */
    @Override
    public void syncFriends(
            final SyncFriendsResultCallback callback) {

        FacebookSyncRequest request = buildQueryRequest(
                queryFriends(),
                new SyncFriendsRequestListener(mContext, callback));
        SyncManagerFactory.getInstance().appendSyncRunnable(request, true);
    }

    /**
     * Synchronizes posts from the newsfeed. This method is not implemented
     * using FQL. The method will throw an exception if called.
     *
     * @param begin
     *            The start time.
     * @param end
     *            The end time.
     * @param callback
     *            The callback for receiving the synchronized post data.
     *
     * @throws UnsupportedOperationException
     *             Is always thrown to indicate that the FQL implementation is
     *             not implemented for the specified method in this context.
     */
    @Override
    public void syncPostsFromNewsFeed(
            final long begin,
            final long end,
            final SyncPostsResultCallback callback) {

        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * @see FacebookSyncEngine#syncCommentsAndLikes.
     *
     * The post ids are split into several FQL requests with at most
     * {@link #POSTS_PER_COMMENTS_AND_LIKES_SYNC_REQ} posts each:
     * {@code SELECT post_id,comments.count,likes.count FROM stream WHERE post_id IN ('x','y','z')}
     * The parsed comment and like counts are only handed to the callback.
     */
    @Override
    public void syncCommentsAndLikes(
            final String[] postIds,
            final SyncCommentsAndLikesResultCallback callback) { // CS:IGNORE

        // A fresh counter per call keeps the pages of this sync apart from any other
        // comments-and-likes sync running at the same time.
        RequestCounter requestCounter = new RequestCounter();
        syncCommentsAndLikes(postIds, callback, requestCounter);
    }

    /**
     * @see FQLEngine#syncCommentsAndLikes(String[], SyncCommentsAndLikesResultCallback)
     */
    private void syncCommentsAndLikes(
            final String[] postIds,
            final SyncCommentsAndLikesResultCallback cb,
            final RequestCounter requestCounter) {

        final int postCount = postIds.length;

        // One listener instance serves every page of this call, so all pages decrement the same
        // counter and report to the same callback.
        final SyncCommentsAndLikesRequestListener listener =
                new SyncCommentsAndLikesRequestListener(mContext, cb, requestCounter);

        // With no ids no request is sent, and onComplete is called directly on the calling thread.
        if (postCount == 0) {
            cb.onComplete();
        } else {
            // The counter is raised to the full page count before any page is queued, so a page
            // answered quickly cannot drive it to zero early. For example, 25 ids give (25 - 1) /
            // 10 + 1 = 3 pages, and 10 ids give 9 / 10 + 1 = 1 page.
            requestCounter.increment((postCount - 1) / POSTS_PER_COMMENTS_AND_LIKES_SYNC_REQ + 1);
            for (int i = 0; i < postCount; i += POSTS_PER_COMMENTS_AND_LIKES_SYNC_REQ) {
                // The last page takes the remainder: with 25 ids, i runs 0, 10 and 20, and the
                // pages hold 10, 10 and 5 ids.
                final int postCountInPage = Math.min(POSTS_PER_COMMENTS_AND_LIKES_SYNC_REQ, postCount - i);

                final StringBuilder stringBuilder = new StringBuilder("post_id IN ('");
                // Ids are joined between quotes without escaping; for example, ids a and b give
                // post_id IN ('a','b'). The closing quote and parenthesis are added after the last
                // id of the page, which relies on every page holding at least one id.
                for (int j = i; j < i + postCountInPage; j++) {
                    stringBuilder.append(postIds[j]);
                    if (j < i + postCountInPage - 1) {
                        stringBuilder.append("','");
                    } else {
                        stringBuilder.append("')");
                    }
                }

                final String query = queryStreamTableForCommentsAndLikes(stringBuilder.toString());
                LogUtils.logD("FQL[2]: " + query);

                FacebookSyncRequest request = buildQueryRequest(
                        query,
                        listener);
                SyncManagerFactory.getInstance().appendSyncRunnable(request, true);
            }
        }
    }

    /**
     * Listener shared by all comments and likes requests of one sync; the
     * callback is completed once every request has been answered.
     */
    private static class SyncCommentsAndLikesRequestListener
    extends BaseRequestListener<SyncCommentsAndLikesResultCallback> {

        /**
         * Shared by every page of one sync; it reaches zero only when each page has been answered
         * once.
         */
        private final RequestCounter mCounter;

        /* package */ SyncCommentsAndLikesRequestListener(
                final Context context,
                final SyncCommentsAndLikesResultCallback callback,
                final RequestCounter counter) {

            super(context, callback);

            if (counter == null) {
                throw new NullPointerException("counter may not be null.");
            }
            mCounter = counter;
        }

        /**
         * @see BaseRequestListener#onComplete(java.lang.String) <br>
         *      The "data" array contains one item per requested post, e.g.
         *      {"data":[{ "post_id": "1_2", "comments": { "count": 1 },
         *      "likes": { "count": 22 } }]}
         */
        @Override
        public void onComplete(final String response) {
            LogUtils.logD("onComplete: " + response);

            try {
                JSONObject jsonObj = new JSONObject(response);

                // getJSONArray throws JSONException if "data" is missing, which leads to the
                // onError path below.
                JSONArray jsonResultArray = jsonObj.getJSONArray("data");
                int len = jsonResultArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject result = jsonResultArray.getJSONObject(i);

                    /* Parse ! */
                    Post post = JsonParserFQL.getCommentsAndLikesParser().parse(mContext, result);

                    // Rows for which the parser returns null are skipped without logging; the
                    // callback gets only posts carrying the updated counts.
                    if (post != null) {
                        /*
                         * We send an updated post object here, with only comments and likes
                         */
                        mCallback.onPostCommentsAndLikesSynced(post);
                    }
                }

                // The decrement happens after all rows of this page are reported, so every
                // onPostCommentsAndLikesSynced comes before the single onComplete, which is sent
                // by whichever page answers last.
                if (mCounter.decrement() <= 0) {
                    mCallback.onComplete();
                }
            } catch (final JSONException e) {
                LogUtils.logE(e.getMessage());
                mCallback.onError();
            }
        }
    }

    /**
     * Handles the single friends query: each parsed friend is reported one by one, then the whole
     * list once, then completion.
     */
    protected static class SyncFriendsRequestListener extends BaseRequestListener<SyncFriendsResultCallback> {

        protected SyncFriendsRequestListener(final Context context, final SyncFriendsResultCallback callback) {
            super(context, callback);
        }

        /**
         * @see BaseRequestListener#onComplete(java.lang.String)
         */
        @Override
        public void onComplete(final String response) {
            LogUtils.logD("onComplete: " + response);

            try {
                JSONObject jsonObj = new JSONObject(response);

                JSONArray jsonResultArray = jsonObj.getJSONArray("data");
                int len = jsonResultArray.length();
                // Sized to the row count; the final list can be shorter because rows that fail to
                // parse are left out.
                ArrayList<User> friends = new ArrayList<User>(len);

                for (int i = 0; i < len; i++) {
                    JSONObject jsonResult = jsonResultArray.getJSONObject(i);
                    final User friend = JsonParserFQL.getUserParser().parse(mContext, jsonResult);

                    if (friend != null) {
                        mCallback.onFriendSynced(friend);
                        friends.add(friend);
                    } else {
                        LogUtils.logE("SyncFriendsRequestListener: Error when synchronizing friends");
                    }
                }

                mCallback.onAllFriendsSynced(friends);

                // onComplete always follows onAllFriendsSynced, even when some or all rows failed
                // to parse and the list is empty.
                mCallback.onComplete();
            } catch (final JSONException e) {
                LogUtils.logE("Error: " + e.getMessage(), e);
                mCallback.onError();
            }
        }
    }

    /**
     * Handles a single-profile query and reads only the first row of the result.
     */
    protected static class SyncUserProfileRequestListener extends BaseRequestListener<SyncUserProfileCallback> {

        protected SyncUserProfileRequestListener(final Context context, final SyncUserProfileCallback callback) {
            super(context, callback);
        }

        /**
         * @see BaseRequestListener#onComplete(java.lang.String)
         */
        @Override
        public void onComplete(final String response) {
            LogUtils.logD("onComplete: " + response);

            // A null body is reported as an error before any JSON parsing is attempted.
            if (response == null) {
                mCallback.onError();
                return;
            }

            try {
                JSONObject jsonObj = new JSONObject(response);

                JSONArray jsonResultArray = jsonObj.getJSONArray("data");

                // Only index 0 is used; an empty data array makes getJSONObject throw
                // JSONException, which reports onError.
                JSONObject jsonResult = jsonResultArray.getJSONObject(0);

                final User user = JsonParserFQL.getUserParser().parse(mContext, jsonResult);

                if (user != null) {
                    mCallback.onUserProfileSynced(user);
                } else {
                    LogUtils.logE("SyncUserProfileRequestListener: Error when synchronizing profile");
                }

                // Completion is reported even when the row could not be parsed and no user was
                // delivered.
                mCallback.onComplete();
            } catch (final JSONException e) {
                LogUtils.logE(e.getMessage());
                mCallback.onError();
            }
        }
    }

    /**
     * Counts the outstanding page requests of one comments-and-likes sync; the AtomicInteger keeps
     * concurrent increments and decrements from losing updates.
     */
    private static class RequestCounter {

        private AtomicInteger mCount;

        public RequestCounter() {
            mCount = new AtomicInteger(0);
        }

        /**
         * Increments the count of requests.
         *
         * @param delta
         *            amount to increment.
         * @return the newly incremented value.
         */
        public int increment(final int delta) {
            return mCount.addAndGet(delta);
        }

        /**
         * Decrements the count of requests.
         *
         * @return the newly decremented value.
         */
        public int decrement() {
            return mCount.decrementAndGet();
        }
    }
}
