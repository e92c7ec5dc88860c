package com.sonyericsson.fbmediadiscovery.utils;

/**
 * Interface to hold commonly-used constants.
 */
public interface Constants {
    /**
     * FBI account type.
     */
    String FBI_ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    /**
     * FBI authority.
     */
    String MEDIA_CONTENT_PROVIDER_AUTHORITY = "com.sonyericsson.fbmediadiscovery.contentprovider";

    /**
     * Max number of tracks to request from FBI and max number of track items to display in UI.
     */
    int MAX_NBR_OF_ITEMS = 30;

    /**
     * Periodic sync interval.
     */
    long APPLICATION_START_SYNC_INTERVAL = 4 * 60 * 60 * 1000;

    /**
     * Intent action used when failing to send a Facebook graph request
     * due to missing access- or refresh-token.
     */
    String ACTION_TOKEN_INVALID_REQ = "com.sonyericsson.fbmediadiscovery.FACEBOOK_TOKEN_INVALID_REQ";

    /**
     * Intent action used when connecting the FBMD application.
     */
    String ACTION_APPLICATION_CONNECT = "com.sonyericsson.fbmediadiscovery.APPLICATION_CONNECT";

    /**
     * Intent action used when disconnecting the FMBD application.
     */
    String ACTION_APPLICATION_DISCONNECT = "com.sonyericsson.fbmediadiscovery.APPLICATION_DISCONNECT";

}
