package com.sonyericsson.fbmediadiscovery.mediaservice;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.sonyericsson.fbmediadiscovery.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Enumeration of the media services.
 */
public enum MediaService {

    YOUTUBE(R.drawable.fbi_media_service_youtube_list, R.drawable.fbi_media_service_youtube,
            "YouTube", YouTubeUtils.YOUTUBE_PACKAGE_NAME,
            Intent.ACTION_SEARCH),
    LASTFM(R.drawable.fbi_media_service_lastfm_list, R.drawable.fbi_media_service_lastfm,
            "Last.fm", "fm.last.android", null),
    SPOTIFY(R.drawable.fbi_media_service_spotify_list, -1, "Spotify", "com.spotify.mobile.android.ui",
            MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH),
    TRACKID(R.drawable.fbi_media_service_trackid_list, R.drawable.fbi_media_service_trackid,
            "TrackID", null, null),
    PANDORA(R.drawable.fbi_media_service_pandora_list, R.drawable.fbi_media_service_pandora,
            "Pandora", null, null),
    IZLESENE(R.drawable.fbi_media_service_izlesene_icn, R.drawable.fbi_media_service_izlesene_icn,
            "izlesene", null, null);

    private static final int NO_ICON = -1;

    private final int mIconBigRes;

    private final int mIconRes;

    private final String mName;

    private final String mPackageName;

    private final String mSearchAction;


    /**
     * Creates a new enum entry.
     *
     * @param iconBigRes    the resource id of the big icon.
     * @param iconRes       the resource id of the small icon.
     * @param name          the human readable name.
     * @param packageName   the android package name.
     * @param searchAction  the action to launch a search.
     */
    private MediaService(final int iconBigRes, final int iconRes, final String name,
            final String packageName, final String searchAction) {
        mIconBigRes = iconBigRes;
        mIconRes = iconRes;
        mName = name;
        mPackageName = packageName;
        mSearchAction = searchAction;
    }

    /**
     * Gets the human readable name.
     *
     * @return The name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the id of the large icon.
     *
     * @return The large icon.
     */
    public int getIconBigRes() {
        return mIconBigRes;
    }

    /**
     * Gets the id of the small icon.
     *
     * @return The small icon.
     */
    public int getIconRes() {
        return mIconRes;
    }

    /**
     * Gets the service's package name. It could differ depending on the availability
     * of the service's app.
     *
     * @param context Context
     * @return Package name or null.
     */
    public String getPackage(final Context context) {
        String packageName = mPackageName;

        if (this == YOUTUBE && !YouTubeUtils.isAppAvailable(context)) {
            packageName = null;
        }

        return packageName;
    }

    /**
     * Gets the search action type if there is one.
     *
     * @return A search action type or null
     */
    public String getSearchAction() {
        return mSearchAction;
    }

    /**
     * Converts the small icon to a byte array.
     *
     * @param context Context
     * @return The small icon as a byte array.
     */
    public byte[] getIconAsBlob(final Context context) {
        return getBlob(context, mIconRes);
    }

    /**
     * Converts the large icon to a byte array.
     *
     * @param context Context
     * @return The large icon as a byte array.
     */
    public byte[] getBigIconAsBlob(final Context context) {
        return getBlob(context, mIconBigRes);
    }

    private byte[] getBlob(final Context context, final int iconRes) {
        byte[] blob = null;

        if (iconRes != NO_ICON) {
            InputStream is = null;
            try {
                is = context.getResources().openRawResource(iconRes);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                while (is.available() > 0) {
                    baos.write(is.read());
                }
                blob = baos.toByteArray();
            } catch (IOException e) {
                // Continue.
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // Continue.
                    }
                }
            }
        }

        return blob;
    }

    /**
     * Updates the given link so it could be consumed by applications. If we cannot do a Youtube
     * link, the origin link is returned.
     *
     * @param context   Context
     * @param link      The original link.
     * @return The updated link.
     */
    public String makeLinkLaunchable(final Context context, final String link) {
        String updatedLink = link;
        if (link != null && this == MediaService.YOUTUBE && !link.startsWith("vnd.youtube")
                && YouTubeUtils.isAppAvailable(context)) {
            String videoId = YouTubeUtils.getVideoIdFromLink(link);
            updatedLink = "vnd.youtube:" + videoId;
        }

        return updatedLink;
    }

}
