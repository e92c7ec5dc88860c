/*
 * Turns Graph API post JSON into Post objects and reads the next-page URL from paging data.
 * parsePost keeps a post only when its link belongs to a recognized media service, so the post
 * parser can return null. The paging parser returns null on the last page. Both factories return
 * new stateless instances that delegate to the package-level static methods.
 */
package com.sonyericsson.fbmediadiscovery.sync.json;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.fbmediadiscovery.datatypes.Post;
import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.ServiceIdentifyHelper;
import com.sonyericsson.fbmediadiscovery.utils.TimeFormatConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parser for Facebook Graph API responses.
 */
public class JsonParserGraphApi {

    static Post parsePost(Context context, final String postId, final JSONObject json) throws JSONException {
        Post post = new Post();


        post.setPostId(postId);
        // from must be present and be an object; otherwise parsing throws and no post is produced.
        post.setPosterId(((JSONObject)json.get("from")).getString("id"));
        JSONObject preParsedLikes = (JSONObject) json.opt("likes");
        if (preParsedLikes != null) {
            post.setLikesCount(preParsedLikes.optInt("count"));
        }
        JSONObject preParsedComments = (JSONObject) json.opt("comments");
        if (preParsedComments != null) {
            post.setCommentsCount(preParsedComments.optInt("count"));
        }
        post.setMessage(json.optString("message"));

        post.setCreatedTime(getEpocTimestamp(json.optString("created_time")));
        post.setUpdatedTime(getEpocTimestamp(json.optString("updated_time")));


        String link = json.optString("link");
        MediaService service = ServiceIdentifyHelper.identifyService(link);
        // A link that no service recognizes drops the whole post, because null is returned.
        if (service != null) {
            link = service.makeLinkLaunchable(context, link);

            post.setLink(link);
            // name is required here and throws if missing, while a missing picture is only logged
            // and leaves the cover URL unset.
            post.setTitle(json.getString("name"));
            try {
                post.setCoverImageUrl(json.getString("picture"));
            } catch (Throwable t) {
                LogUtils.logE("Can't find cover link for " +
                        post.getTitle() + ", " + t.getMessage());
            }
        } else {
            post = null;
        }

        return post;
    }

    private static long getEpocTimestamp(String timestamp) {
        // A missing or empty timestamp gives 0; otherwise the parsed milliseconds are divided down
        // to whole seconds with truncation, so 1500 ms becomes 1.
        long result = 0L;
        if (!TextUtils.isEmpty(timestamp)) {
            // milliseconds to seconds
            result = TimeFormatConverter.parse(timestamp) / 1000L;
        }
        return result;
    }

    private static class JsonPostParserGraphApi implements JsonParser<Post> {

        public Post parse(Context context, JSONObject json) throws JSONException {
            final String postId = json.getString("id");
            return parsePost(context, postId, json);
        }
    }

    /**
     * Creates post info parser.
     *
     * @return GraphAPI Post parser
     */
    public static JsonParser<Post> getPostParser() {
        return new JsonPostParserGraphApi();
    }


    static String parsePagingInfo(JSONObject json) throws JSONException {
        // optString returns an empty string for a missing next field, which is turned into null so
        // callers can detect the last page with a null check.
        String nextPageUrl = json.optString("next");
        if (TextUtils.isEmpty(nextPageUrl)) {
            nextPageUrl = null;
        }
        return nextPageUrl;
    }

    private static class JsonPagingInfoParserGraphApi implements JsonParser<String> {
        public String parse(Context context, JSONObject json) throws JSONException {
            return parsePagingInfo(json);

        }
    }

    /**
     * Creates paging info parser.
     *
     * @return GraphAPI Paging info parser
     */
    public static JsonParser<String> getPagingInfoParser() {
        return new JsonPagingInfoParserGraphApi();
    }
}
