/*
 * Fetches the user's news feed from the Graph API "me/home" path for a time window and reports
 * each parsed post to the caller's callback. One listener is created per sync and reused for every
 * page. After a page is reported, the until value from its paging info starts an older page, up to
 * five extra pages, and onComplete is called only once paging stops. Every other
 * FacebookSyncEngine operation throws UnsupportedOperationException, which is why EngineProxy
 * routes only newsfeed syncs here.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;
import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.sync.json.JsonParser;
import com.sonyericsson.fbmediadiscovery.sync.json.JsonParserGraphApi;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GraphApiEngine is Facebook Sync Engine implementation that uses the Facebook
 * Graph API as the data fetching technology.
 */
public class GraphApiEngine implements FacebookSyncEngine {

    /* Max number of full pages to request when asked to sync newsfeed */
    private static final int MAX_NO_OF_PAGES = 5;

    /**
     * Passed to the post and paging parsers through the listener.
     */
    private final Context mContext;

    /**
     * GraphApiEngine constructor.
     *
     * @param context
     *            The context (can be an activity or service (application)
     *            context).
     */
    public GraphApiEngine(final Context context) {
        mContext = context;
    }

    /**
     * @see FacebookSyncEngine#syncMyProfile.
     *
     * The Graph API sync engine does not support syncing one own profile. A
     * separate exception will be thrown.
     *
     * @throws UnsupportedOperationException
     *             Is always thrown to indicate that the Graph API
     *             implementation is not implemented for the specified method in
     *             this context.
     */
    @Override
    public void syncMyProfile(final SyncUserProfileCallback callback) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * @see FacebookSyncEngine#syncUserProfile.
     *
     * The Graph API sync engine does not support syncing the profile of a
     * specific user. A separate exception will be thrown if this method is
     * called.
     *
     * @throws UnsupportedOperationException
     *             Is always thrown to indicate that the Graph API
     *             implementation is not implemented for the specified method in
     *             this context.
     */
    @Override
    public void syncUserProfile(
            final String userId, final SyncUserProfileCallback callback) {

        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * @see FacebookSyncEngine#syncFriends.
     *
     * The Graph API sync engine does not support syncing friends. A separate
     * exception will be thrown if this method is called.
     *
     * @throws UnsupportedOperationException
     *             Is always thrown to indicate that the Graph API
     *             implementation is not implemented for the specified method in
     *             this context.
     */
    @Override
    public void syncFriends(final SyncFriendsResultCallback callback) {
        throw new UnsupportedOperationException("Not implemented.");
    }

    /**
     * Synchronizes posts from the newsfeed.
     *
     * @see FacebookSyncEngine#syncPostsFromNewsFeed(long,long,SyncPostsResultCallback)
     */
    @Override
    public void syncPostsFromNewsFeed(
            final long begin, final long end, final SyncPostsResultCallback callback) { // CS:IGNORE

        // The listener keeps the original begin, so every later page request still uses it as
        // since, and paging stops once pages fall behind it.
        SyncLinksAndPostsFromStreamRequestListener listener =
                new SyncLinksAndPostsFromStreamRequestListener(mContext, callback, begin);

        syncLinksAndPosts(begin, end, listener);
    }

    /*
     * Helper method to call request to sync links & posts for graph API.
     */
    private void syncLinksAndPosts(
            final long begin, final long end, final SyncLinksAndPostsFromStreamRequestListener listener) { // CS:IGNORE

        FacebookSyncRequest request = new FacebookSyncRequest();
        // since and until are sent as decimal strings of the given longs; for example, begin 1000
        // and end 2000 become since=1000 and until=2000. The same builder is used for each later
        // page.
        request.setPath("me/home");
        Bundle params = new Bundle();
        params.putString("since", String.valueOf(begin));
        params.putString("until", String.valueOf(end));
        request.setParams(params);
        request.setListener(listener);

        SyncManagerFactory.getInstance().appendSyncRunnable(request, true);
    }

    /**
     * @see FacebookSyncEngine#syncCommentsAndLikes.
     *
     * The Graph API sync engine does not support syncing comments and likes. A
     * separate exception will be thrown if this method is called.
     *
     * @throws UnsupportedOperationException
     *             Is always thrown to indicate that the Graph API
     *             implementation is not implemented for the specified method in
     *             this context.
     */
    @Override
    public void syncCommentsAndLikes(
            final String[] postIds, final SyncCommentsAndLikesResultCallback callback) { // CS:IGNORE

        throw new UnsupportedOperationException("Not implemented.");
    }

    /*
     * Listener for newsfeed requests; requests further pages until the
     * original start timestamp or the page limit is reached.
     */
    private class SyncLinksAndPostsFromStreamRequestListener
            extends BaseRequestListener<SyncPostsResultCallback> {

        /**
         * Counts follow-up page requests; with MAX_NO_OF_PAGES at 5, one sync sends at most six
         * requests, the first plus five more.
         */
        private int mPagingRounds = 0; /* Paging round counter */
        private long mBegin; /* Original start timestamp */

        public SyncLinksAndPostsFromStreamRequestListener(
                final Context context, final SyncPostsResultCallback callback, final long begin) {

            super(context, callback);
            mBegin = begin;
        }

        /**
         * @see BaseRequestListener#onComplete(java.lang.String)
         *
         *      The response holds a "data" array of posts and an optional
         *      "paging" object.
         */
        @Override
        public void onComplete(final String response) {
            LogUtils.logD("onComplete: " + response);

            try {
                // A FacebookError thrown while parsing an error body is caught below and reported
                // as onError.
                JSONObject jsonResp = Util.parseJson(response);
                if (jsonResp != null) {
                    JSONArray dataArray = null;
                    // A missing data array is only logged, so such a response is treated like an
                    // empty page and completes normally instead of failing.
                    try {
                        dataArray = jsonResp.getJSONArray("data");
                    } catch (JSONException je) {
                        LogUtils.logE("Exception when calling getJSONArray", je);
                    }
                    if ((dataArray == null) || (dataArray.length() == 0)) {
                        LogUtils.logD("Empty result set from Facebook - no need to parse the data.");
                        // An empty page ends the sync without looking at paging, even on a later
                        // round.
                        mCallback.onComplete();
                    } else {
                        JsonParser<Post> postParser = JsonParserGraphApi.getPostParser();
                        int length = dataArray.length();
                        LogUtils.logD("synclinks response length=" + length);
                        for (int numPost = 0; numPost < length; numPost++) {
                            JSONObject jsonObj = dataArray.getJSONObject(numPost);

                            LogUtils.logD("synclinks i=" + numPost + " jsonObj=" + jsonObj);
                            /* Parse ! */
                            final Post post = postParser.parse(mContext, jsonObj);

                            // Posts the parser rejects are skipped; only non-null ones reach the
                            // callback.
                            if (post != null) {
                                LogUtils.logD("synclinks post=" + post.getLink());
                                mCallback.onPostSynced(post);
                            }
                        }

                        /* Handle paging & continue requesting older pages */
                        JSONObject pagingObj = jsonResp.optJSONObject("paging");
                        // Without paging info, or when the paging parser yields nothing, the sync
                        // completes after this page.
                        if (pagingObj != null) {
                            JsonParser<String> pagingParser = JsonParserGraphApi.getPagingInfoParser();
                            final String pagingInfo = pagingParser.parse(this.mContext, pagingObj);

                            if (pagingInfo != null) {
                                // getNextUntilTimestamp returns 0 when the link has no usable
                                // until; 0 never exceeds a non-negative begin, so paging stops.
                                long end = getNextUntilTimestamp(pagingInfo);
                                // Paging continues only while the next page's until is still newer
                                // than the original begin and the round limit is not reached. For
                                // example, with begin 1000, an until of 1500 fetches another page,
                                // while 900 ends the sync.
                                if ((end > mBegin)
                                        && (mPagingRounds < MAX_NO_OF_PAGES)) {
                                    LogUtils.logD("Re-spawn syncLinks with end=" + end);
                                    mPagingRounds++;
                                    // The same listener is passed on, so the round counter and
                                    // callback carry over and onComplete is deferred to the last
                                    // page.
                                    syncLinksAndPosts(mBegin, end, this);
                                    return; /* Done - don't call mCallback.onComplete(); yet */
                                }
                            }
                        }
                        mCallback.onComplete();
                    }
                } else {
                    // A null parse result is turned into a JSONException so it reports onError
                    // through the same catch.
                    throw new JSONException("SyncLinksFromStreamRequestListener: empty result!");
                }
            } catch (final JSONException je) {
                LogUtils.logE("JSONException " + je.getMessage(), je);
                mCallback.onError();
            } catch (final FacebookError fe) {
                LogUtils.logE("FacebookError " + fe.getMessage(), fe);
                mCallback.onError();
            }
        }

        /*
         * Get the until timestamp for the next request
         */
        private long getNextUntilTimestamp(final String next) {
            LogUtils.logD("getNextUntilTimestamp next=" + next);
            // The next link is split into its parameters by Util.parseUrl, and only the until
            // parameter is read.
            Bundle b = Util.parseUrl(next);
            if (b.containsKey("until")) {
                try {
                    // A non-numeric until falls through to return 0, which ends paging.
                    return Long.parseLong(b.getString("until"));
                } catch (NumberFormatException nfe) {
                    LogUtils.logE("getNextEndTimestamp parse error " + nfe.getMessage());
                }
            } else {
                LogUtils.logE("getNextUntilTimestamp pagingInfo next not valid next=" + next);
            }
            return 0;
        }
    }
}
