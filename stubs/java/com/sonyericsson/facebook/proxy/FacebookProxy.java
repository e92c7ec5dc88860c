/*
 * Stand-in for the phone's Facebook integration (its sign-in and its link to Facebook's servers),
 * which can't be had here. The token is the "ordinary" auth token that AccountManager holds for
 * the Facebook account. A request is answered, while there is a token, with the text of a JSON
 * file in the folder that the system property facebook.data names: home.json for me/home, and
 * for /fql by the query: friends.json, stream.json, me.json or profile-<id>.json. As Facebook
 * does, me/home answers only with the posts of home.json's data whose updated_time (created_time
 * where a post has none), in the files' form 2026-12-15T08:00:00+0000, is after since and not
 * after until, both given in seconds.
 */
package com.sonyericsson.facebook.proxy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FacebookProxy {

    /**
     * Told of the token state when a listener is set.
     */
    public interface TokenListener {
        void onTokenUpdated(String accessToken);

        void onInvalidToken();
    }

    private static final Pattern PROFILE_ID = Pattern.compile("WHERE id=(\\w+)");

    private final Context mContext;

    public FacebookProxy(Context context) {
        mContext = context;
    }

    /**
     * Tells the listener at once of the token, or that there is none; null removes the listener,
     * which this stand-in does not keep.
     */
    public void setTokenListener(Context context, TokenListener listener) {
        if (listener != null) {
            String token = getAccessToken();
            if (token != null) {
                listener.onTokenUpdated(token);
            } else {
                listener.onInvalidToken();
            }
        }
    }

    /**
     * Ends the proxy's link to the integration; this stand-in holds none, so nothing is released.
     */
    public void disconnect() {
    }

    public String getAccessToken() {
        AccountManager accountManager = AccountManager.get(mContext);
        Account[] accounts = accountManager.getAccountsByType(SemcFacebook.ACCOUNT_TYPE);
        return accounts.length > 0 ? accountManager.peekAuthToken(accounts[0], "ordinary") : null;
    }

    public String getGraphRequest(String path, Bundle params)
            throws FileNotFoundException, MalformedURLException, IOException {
        if (getAccessToken() == null) {
            return null;
        }
        File file = new File(System.getProperty("facebook.data", "."), fileName(path, params));
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return "me/home".equals(path) ? postsOfWindow(text, params) : text;
    }

    private static String postsOfWindow(String text, Bundle params) throws IOException {
        long since = Long.parseLong(params.getString("since"));
        long until = Long.parseLong(params.getString("until"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        try {
            JSONObject home = new JSONObject(text);
            JSONArray posts = home.getJSONArray("data");
            JSONArray window = new JSONArray();
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                String time = post.optString("updated_time", post.optString("created_time"));
                long seconds = format.parse(time).getTime() / 1000;
                if (seconds > since && seconds <= until) {
                    window.put(post);
                }
            }
            return home.put("data", window).toString();
        } catch (JSONException | ParseException e) {
            throw new IOException(e);
        }
    }

    private static String fileName(String path, Bundle params) throws FileNotFoundException {
        if ("me/home".equals(path)) {
            return "home.json";
        }
        String query = params != null ? params.getString("q") : null;
        if ("/fql".equals(path) && query != null) {
            if (query.contains("FROM friend")) {
                return "friends.json";
            }
            if (query.contains("FROM stream")) {
                return "stream.json";
            }
            if (query.contains("WHERE id=me()")) {
                return "me.json";
            }
            Matcher matcher = PROFILE_ID.matcher(query);
            if (matcher.find()) {
                return "profile-" + matcher.group(1) + ".json";
            }
        }
        throw new FileNotFoundException("No data for " + path + " " + query);
    }
}
