/*
 * Builds parsers for FQL query rows. One turns a row into a User holding only its id and name; the
 * other turns a row into a Post carrying only its id and its comment and like counts. Each factory
 * call returns a new, stateless parser instance.
 */
package com.sonyericsson.fbmediadiscovery.sync.json;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserFQL {

    private static class JsonUserParserFQL implements JsonParser<User> {

        public User parse(Context context, JSONObject jsonObject) throws JSONException {
            // getString throws JSONException when id or name is absent, so a row missing either
            // fails instead of producing a partial user.
            User user = new User(jsonObject.getString("id"));
            user.setName(jsonObject.getString("name"));
            return user;
        }
    }

    /**
     * Creates user parser.
     *
     * @return FQL User parser
     */
    public static JsonParser<User> getUserParser() {
        return new JsonUserParserFQL();
    }

    private static class JsonCommentsAndLikesParserFQL implements JsonParser<Post> {

        public Post parse(Context context, JSONObject jsonObject) throws JSONException {
            String postId = jsonObject.getString("post_id");
            LogUtils.logD("FQL: POST_ID = " + postId);
            JSONObject comment = jsonObject.optJSONObject("comments");
            JSONObject like = jsonObject.optJSONObject("likes");
            Post post = null;
            // A Post is created only when at least one of the two objects is present; otherwise
            // null is returned, so callers must handle null.
            if (comment != null || like != null) {
                post = new Post();
                post.setPostId(postId);
                if (comment != null) {
                    // optInt gives 0 when count is missing or not numeric, so an object without a
                    // count records zero.
                    post.setCommentsCount(comment.optInt("count"));
                } else {
                    LogUtils.logI("JsonCommentsAndLikesParserFQL: comments.count not found!!!");
                }
                if (like != null) {
                    post.setLikesCount(like.optInt("count"));
                } else {
                    LogUtils.logI("JsonCommentsAndLikesParserFQL: likes.count not found!!!");
                }
            } else {
                LogUtils.logE("JsonCommentsAndLikesParserFQL: No counts found at all!!!");
            }
            return post;
        }
    }

    /**
     * Creates parser for updating comments and likes count.
     *
     * @return FQL Comments and Likes Count parser
     */
    public static JsonParser<Post> getCommentsAndLikesParser() {
        return new JsonCommentsAndLikesParserFQL();
    }

}
