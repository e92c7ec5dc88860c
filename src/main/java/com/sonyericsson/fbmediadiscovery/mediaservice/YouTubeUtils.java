package com.sonyericsson.fbmediadiscovery.mediaservice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Utility class to handle YouTube links etc.
 */
public final class YouTubeUtils {

    /**
     * The Package name of the YouTube application.
     */
    public static final String YOUTUBE_PACKAGE_NAME = "com.google.android.youtube";

    /**
     * Tries to find a video id from the passed link. If no video id is found, it returns null.
     *
     * @param link Link in which to search for video id.
     * @return The video id or null
     */
    public static String getVideoIdFromLink(final String link) {
        String videoId = null;
        String[] videoIdFormats = new String[] {
                "?v=", "/v/", "/vi/", "?vi=", ".be/", "&vi=", "&v=", "/video/",
                "vnd.youtube:"
        };

        for (int i = 0; i < videoIdFormats.length; i++) {
            if (link.contains(videoIdFormats[i])) {
                videoId = link.substring(link.indexOf(videoIdFormats[i]) + videoIdFormats[i].length());
            }
        }

        if (videoId != null && videoId.contains("&")) {
            videoId = videoId.substring(0, videoId.indexOf("&"));
        }

        if (videoId != null && videoId.contains("?")) {
            videoId = videoId.substring(0, videoId.indexOf("?"));
        }

        return videoId;
    }

    /**
     * Checks if the YouTube application can be accessed.
     *
     * @param context Context
     * @return True if YouTube  is available, false if not.
     */
    public static boolean isAppAvailable(final Context context) {
        final Intent intent = new Intent().setPackage(YOUTUBE_PACKAGE_NAME);
        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
        boolean appInstalled = false;
        if (resolveList != null && resolveList.size() > 0) {
            appInstalled = true;
        }

        return appInstalled;
    }

}
