/*
 * Routes Facebook account checks and Graph API requests through static methods so tests can
 * replace the backend. A test stores a stub SemcFacebook, which getSemcFacebook then returns
 * instead of asking the factory. accountExists reports false when no SemcFacebook can be obtained,
 * and otherwise asks it whether Facebook is enabled for the context. sendRequest logs the
 * request's path and parameters, then passes them to the given proxy and returns the response text
 * unchanged.
 */
package com.sonyericsson.fbmediadiscovery.wrapper;

import android.content.Context;

import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.facebook.proxy.SemcFacebookFactory;
import com.sonyericsson.fbmediadiscovery.sync.FacebookSyncRequest;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Wrapper to enable unit testing of HTTP responses using fake data in stub classes, but with URLs.
 * Has methods for determining the state of the inbuilt Facebook account and methods for sending
 * requests to Facebook.
 */
public class FacebookServiceWrapper {

    /**
     * Static, so a stub set by one test stays in effect for every later call until it is set back
     * to null.
     */
    private static SemcFacebook sTestSemcFacebook = null;

    /**
     * Supervisory mechanism; called by unit tests in order to get a
     * stub-facebook connection.
     * @param semcFacebook object.
     */
    public static void testSetSemcFacebook(SemcFacebook semcFacebook) {
        sTestSemcFacebook = semcFacebook;
    }

    /**
     * Test or real-life method for instantiating the Facebook API connection.
     * @return object.
     */
    private static SemcFacebook getSemcFacebook() {
        SemcFacebook result;
        if (sTestSemcFacebook != null) {
            result = sTestSemcFacebook;
        } else {
            result = SemcFacebookFactory.createSemcFacebook();
        }
        return result;
    }

    /**
     * Determines whether a stored Facebook account exists or not.
     * @param context Context
     * @return True if a usable account exists, false otherwise.
     */
    public static boolean accountExists(Context context) {
        boolean result = false;
        SemcFacebook semcFb = getSemcFacebook();
        // The factory may return null; that case counts as having no usable account instead of
        // failing.
        if (semcFb != null) {
            result = semcFb.isEnabled(context);
        }
        return result;
    }

    /**
     * Sends a Graph API request to Facebook.
     * @param request the request to cast.
     * @param proxy the proxy object to cast the request towards.
     * @return response data to the request.
     */
    public static String sendRequest(FacebookSyncRequest request, FacebookProxy proxy)
            throws FileNotFoundException, MalformedURLException, IOException {
        LogUtils.logD("sendRequest: "
                + request.getPath() + " "
                + request.getParams());
        // Exceptions from the proxy are not caught here and propagate to the caller as declared.
        return proxy.getGraphRequest(request.getPath(), request.getParams());
    }

}
