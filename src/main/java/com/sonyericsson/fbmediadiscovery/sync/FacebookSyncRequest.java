/*
 * Holds the path, parameters and listener of one Facebook call and, when run, sends it through the
 * Facebook proxy and hands the outcome to the listener. A successful body goes to onComplete. A
 * null body, an error body or any throwable counts as a failure: it is passed to onException where
 * one was caught, and the whole sync is then cancelled through the sync manager. The listener must
 * be set before run, since run uses it without a check.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.os.Bundle;

import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookProxyHandler;
import com.sonyericsson.fbmediadiscovery.wrapper.FacebookServiceWrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * FacebookSyncRequest is a request class for asynchronous facebook requests.
 * The request is sent through the Facebook proxy and the result is passed to
 * its listener.
 */
public class FacebookSyncRequest implements Runnable {

    private static final int ERROR_CODE_OAUTHEXCEPTION = 190;

    private static final String ERROR_TYPE_OAUTHEXCEPTION = "OAuthException";

    private static final String GENERIC_ERROR = "error";

    private BaseRequestListener<?> mListener;

    private Bundle mParams;

    private String mPath;

    /**
     * @param path
     *            for this request.
     */
    public void setPath(final String path) {
        mPath = path;
    }

    /**
     * @return path for this request.
     */
    public String getPath() {
        return mPath;
    }

    /**
     * @param params
     *            to be encoded into string format.
     */
    public void setParams(final Bundle params) {
        mParams = params;
    }

    /**
     * @return parameters to be encoded into string format.
     */
    public Bundle getParams() {
        return mParams;
    }

    /**
     * @param listener
     *            for this request.
     */
    public void setListener(final BaseRequestListener<?> listener) {
        mListener = listener;
    }

    /**
     * @return listener for this request
     */
    public BaseRequestListener<?> getListener() {
        return mListener;
    }

    /**
     * This method makes the actual facebook request and passes the response to
     * the listener. If the request fails, the sync is cancelled; the reason is
     * SYNC_EVENT_INVALID_TOKEN for a missing response or an OAuth error,
     * SYNC_EVENT_SYNC_FAILED otherwise.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        // Failure is assumed until onComplete returns normally, so an exception thrown by the
        // listener's own parsing also cancels the sync, with SYNC_EVENT_SYNC_FAILED.
        boolean syncFailed = true;
        int cancelReason = SyncManager.SYNC_EVENT_SYNC_FAILED;

        try {
            final String resp = execute();

            if (resp != null) {
                // Any body containing the substring "error" is parsed once more. The result is
                // discarded, and a FacebookError thrown by that parse goes to the catch below
                // instead of to onComplete.
                if (resp.contains(GENERIC_ERROR)) {
                    Util.parseJson(resp);
                }
                getListener().onComplete(resp);
                syncFailed = false;
            } else {
                // A null body calls no listener method; the sync is cancelled with
                // SYNC_EVENT_INVALID_TOKEN in the finally block.
                LogUtils.logI("Response is null, accesstoken invalid?");
                cancelReason = SyncManager.SYNC_EVENT_INVALID_TOKEN;
            }
        } catch (final FacebookError e) {

            // The OAuth case matches either by error type name or by the numeric code; either one
            // is enough to pick SYNC_EVENT_INVALID_TOKEN.
            if (e.getErrorType().contains(ERROR_TYPE_OAUTHEXCEPTION) ||
                    e.getErrorCode() == ERROR_CODE_OAUTHEXCEPTION) {
                cancelReason = SyncManager.SYNC_EVENT_INVALID_TOKEN;
            }

            getListener().onException(e);
        } catch (final Throwable t) {
            getListener().onException(t);
        } finally {

            // The cancel runs after any listener notification above, so the listener's onError
            // reaches its callback first.
            if (syncFailed) {
                SyncManagerFactory.getInstance().cancelSync(cancelReason, null);
            }
        }
    }

    /**
     * This method sends the request for {@link #getPath()} and fetches data
     * back.
     *
     * @return String/plain text.
     *
     * @throws FileNotFoundException
     *             Exception in case a resource is not found.
     * @throws MalformedURLException
     *             Exception in case of URL.
     * @throws IOException
     *             Exception in case of IO stream failure.
     */
    protected String execute() throws FileNotFoundException,
            MalformedURLException, IOException {
        // Sends this request through FacebookServiceWrapper using the proxy from
        // FacebookProxyHandler; being protected, it can be overridden to supply a body without a
        // network call.
        return FacebookServiceWrapper
                .sendRequest(this, FacebookProxyHandler.getInstance()
                        .getFacebookProxy());
    }
}
