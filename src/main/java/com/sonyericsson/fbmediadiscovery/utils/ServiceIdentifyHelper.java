/*
 * Maps a URL string to a MediaService by looking for known host names in it, returning null for
 * null or unmatched input. The check order fixes precedence: YouTube first, then last.fm, Spotify,
 * Pandora, Izlesene, and finally TrackId. All but TrackId are plain substring tests on the whole
 * string, so a match may come from the path or query, not only the host. TrackId is the only case
 * that parses the URL and tests its host.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Helper class for determine media source.
 */
public class ServiceIdentifyHelper {

    /**
     * New YouTube can be viewed as this application string.
     */
    private static final String HOST_YOUTUBE_APP = "vnd.youtube";

    /**
     * Regular server host for YouTube.
     */
    private static final String HOST_YOUTUBE = "youtube.com";

    /**
     * Shortened URL generates by YouTube app, these URLs are handled as youtube service.
     */
    private static final String HOST_YOUTUBE_SHORT = "youtu.be";

    /**
     * Regular server host for Spotify.
     */
    private static final String HOST_SPOTIFY = "spotify.com";

    /**
     * Regular server host for last.fm.
     */
    private static final String HOST_LASTFM = "last.fm";

    /**
     * Regular server host for Pandora.
     */
    private static final String HOST_PANDORA = "pandora.com";

    /**
     * Regular server host for Izlesene.
     */
    private static final String HOST_IZLESENE = "izlesene.com";

    /**
     * Regular server host for TrackId.
     */
    private static final String HOST_TRACKID_VERIFICATION_SERVER_URL =
            "trackid-prodver.sonyericsson.com";

    /**
     * Regular server host for TrackId.
     */
    private static final String HOST_TRACKID_LIVE_SERVER_URL = "www.trackid.info";

    /**
     * Determine service based on given URL.
     *
     * @param url given URL.
     * @return {@link MediaService}.
     */
    public static MediaService identifyService(String url) {
        MediaService service = null;
        if (url != null) {
            // The "vnd.youtube" form is matched too, so a URL using that scheme counts as YouTube
            // even with no regular host.
            if (url.contains(HOST_YOUTUBE_APP) || url.contains(HOST_YOUTUBE)
                    || url.contains(HOST_YOUTUBE_SHORT)) {
                service = MediaService.YOUTUBE;
            } else if (url.contains(HOST_LASTFM)) {
                service = MediaService.LASTFM;
            } else if (url.contains(HOST_SPOTIFY)) {
                service = MediaService.SPOTIFY;
            } else if (url.contains(HOST_PANDORA)) {
                service = MediaService.PANDORA;
            } else if (url.contains(HOST_IZLESENE)) {
                service = MediaService.IZLESENE;
            } else if (isTrackIdService(url)) {
                service = MediaService.TRACKID;
            }
        }
        return service;
    }

    /**
     * Checks if an url is a TrackId one.
     *
     * @param url the URL that has to be checked.
     * @return true if the url is a TrackId one false otherwise.
     */
    private static boolean isTrackIdService(String url) {
        // Gives false for anything java.net.URL rejects, such as a string with no scheme or an
        // unknown protocol.
        boolean isTrackId = false;
        URL u = null;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return isTrackId;
        }
        if (u != null) {
            String host = u.getHost();
            if (host != null) {
                // Uses contains rather than equals, so a host that merely includes one of the two
                // TrackId names also matches.
                if (host.contains(HOST_TRACKID_VERIFICATION_SERVER_URL)
                        || host.contains(HOST_TRACKID_LIVE_SERVER_URL)) {
                    isTrackId = true;
                }
            }
        }
        return isTrackId;
    }

}
