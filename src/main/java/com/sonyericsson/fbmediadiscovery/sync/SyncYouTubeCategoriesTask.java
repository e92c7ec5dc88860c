/*
 * Checks whether a YouTube video belongs to the Music category. onStart extracts the video id from
 * the link, requests the video's feed entry filtered to the Music category term, and reports the
 * answer through the callback before completing with SUCCESS. A null fetch result or any I/O
 * failure completes with FAILED_CONTINUE, and the callback is not called. The id lookup and the
 * network fetch sit in protected methods, so a subclass can replace them.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import com.sonyericsson.fbmediadiscovery.mediaservice.YouTubeUtils;
import com.sonyericsson.fbmediadiscovery.utils.HttpFileFetcher;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Syncs YouTube category using gdata to determine if a YouTube video is in the Music category.
 */
public class SyncYouTubeCategoriesTask extends SyncTask {

    /**
     * The base URL for YouTube VideoService info
     */
    private static final String BASE_REQ = "http://gdata.youtube.com/feeds/api/videos/";
    /**
     * Asks the service to return only category elements whose term is Music; isMusicCategory still
     * checks the returned term value itself.
     */
    private static final String CATEGORY_FILTER = "?fields=category[@term='Music']";

    private final String mLink;
    private final SyncMediaTask.SyncYouTubeCategoryCallback mCallback;

    /**
     * Creates a new task
     * @param link YouTube link
     * @param callback callback
     */
    public SyncYouTubeCategoriesTask(String link, SyncMediaTask.SyncYouTubeCategoryCallback callback) {
        mLink = link;
        mCallback = callback;
    }

    /**
     * Get the callback
     * @return the callback
     */
    public SyncMediaTask.SyncYouTubeCategoryCallback getCallback() {
        return mCallback;
    }

    @Override
    protected void onStart() {
        super.onStart();

        try {
            String videoId = getVideoIdFromLink(mLink);
            String reqString = BASE_REQ + videoId + CATEGORY_FILTER;
            LogUtils.logI("SyncYouTubeCategoriesTask req: " + reqString);

            byte[] rsp = performRequest(reqString);
            if (rsp != null) {
                // Decoding as UTF-8 can throw UnsupportedEncodingException, an IOException, which
                // the second catch handles like a network failure.
                mCallback.isYouTubeMusicCategory(isMusicCategory(new String(rsp, "UTF-8")));
                complete(SyncTask.Result.SUCCESS);
            } else {
                complete(SyncTask.Result.FAILED_CONTINUE);
            }
        } catch (MalformedURLException e) {
            // MalformedURLException is a subclass of IOException, so this clause must come first
            // to be reached; both paths end the task the same way.
            LogUtils.logE(e.getMessage());
            complete(SyncTask.Result.FAILED_CONTINUE);
        } catch (IOException e) {
            LogUtils.logE(e.getMessage());
            complete(SyncTask.Result.FAILED_CONTINUE);
        }
    }

    @Override
    protected boolean isSyncAdapterTriggeredSyncTask() {
        return false;
    }

    /**
     * Check if the xml is of type Music category
     * @param xml The xml to parse
     * @return true iff the xml tells us that the video is of Music category
     */
    protected boolean isMusicCategory(String xml) {
        // Only the first term=' attribute is inspected. For example, "<category term='Music'/>" is
        // cut to "Music'/>", the text up to the next quote is "Music", and the result is true. XML
        // without term=' or without a closing quote yields false.
        boolean isMusic = false;
        if (xml.contains("term='")) {
            xml = xml.substring(xml.indexOf("term='") + "term='".length());
            if (xml.contains("'")) {
                isMusic = xml.substring(0, xml.indexOf("'")).equalsIgnoreCase("Music");
            }
        }
        return isMusic;
    }

    /**
     * Extracts the video id from the link; overridable.
     * @param link YouTube link
     * @return the video id
     */
    protected String getVideoIdFromLink(String link) {
        return YouTubeUtils.getVideoIdFromLink(link);
    }

    /**
     * Fetches the given url; overridable.
     * @param url the request url
     * @return the response bytes, or null
     * @throws MalformedURLException if the url is malformed
     * @throws IOException on network failure
     */
    protected byte[] performRequest(String url) throws MalformedURLException, IOException {
        return HttpFileFetcher.fetch(url);
    }
}
