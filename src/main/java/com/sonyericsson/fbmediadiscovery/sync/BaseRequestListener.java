/*
 * Common base for the listeners that FacebookSyncRequest calls back. Subclasses parse a successful
 * response in onComplete. The error and exception paths here log the message and report onError to
 * the result callback that the listener holds.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import android.content.Context;

import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

/**
 * BaseRequestListener is the base class for the request listener
 * implementations.
 */
public abstract class BaseRequestListener<T extends FacebookSyncEngine.ResultCallback> {

    protected final Context mContext;

    protected final T mCallback;

    public BaseRequestListener(final Context context, final T callback) {
        // Rejecting a null callback here lets onError and onException call it without checks; the
        // context is stored without a check.
        if (callback == null) {
            throw new NullPointerException("callback may not be null.");
        }

        mContext = context;
        mCallback = callback;
    }

    /**
     * Called when the request has completed.
     *
     * @param response
     *            The response string.
     */
    public abstract void onComplete(final String response);

    /**
     * Called when an error occurs.
     *
     * @param response
     *            The error message.
     */
    public void onError(final String response) {
        LogUtils.logE(response);
        mCallback.onError();
    }

    /**
     * Called when the request throws.
     *
     * @param throwable
     *            The thrown unhandled error.
     */
    public void onException(final Throwable throwable) {
        LogUtils.logE(throwable.getMessage());
        mCallback.onError();
    }
}
