/*
 * Keeps one process-wide holder of a Facebook proxy that is created lazily and reused until
 * recycled. init must run before getInstance, which otherwise throws IllegalStateException;
 * calling init again replaces the holder and drops any proxy it held. getFacebookProxy prefers an
 * injected proxy; otherwise it creates one and blocks up to six seconds for the first token
 * callback. All instance methods synchronize on the holder, so callers wait while a proxy is being
 * created.
 */
package com.sonyericsson.fbmediadiscovery.wrapper;

import android.content.Context;

import com.sonyericsson.facebook.proxy.FacebookProxy;
import com.sonyericsson.facebook.proxy.SemcFacebook;
import com.sonyericsson.facebook.proxy.SemcFacebookFactory;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Wrapper class for the Facebook-proxy.
 */
public class FacebookProxyHandler {

    private static FacebookProxyHandler sInstance;

    private Context mContext;

    private FacebookProxy mInjectedProxy;

    private FacebookProxy mProxy;

    /**
     * The timeout for when waiting for lower layer to update token information.
     */
    private static final long TIMEOUT_DELAY = 6000;

    private FacebookProxyHandler(Context context) {
        mContext = context;
    }

    /**
     * Initialize facebook proxy before any get call.
     *
     * @param context
     */
    public synchronized static void init(Context context) {
        // A new holder starts with neither an injected nor a created proxy.
        sInstance = new FacebookProxyHandler(context);
    }

    /**
     * Get instance of this class.
     *
     * @return instance.
     */
    public synchronized static FacebookProxyHandler getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Not initialized!");
        }
        return sInstance;
    }

    /**
     * Create facebook proxy if null and returns it.
     *
     * @return the proxy, either injected or object level (mProxy).
     */
    public synchronized FacebookProxy getFacebookProxy() {
        // An injected proxy is returned as is and recycleProxy never touches it, so the caller
        // that injected it also owns its teardown.
        if (mInjectedProxy != null) {
            // We have an injected proxy, let's use that one.
            // Note that if you inject a proxy, you will have to manage disconnect manually.
            return mInjectedProxy;
        }

        // Runs once per proxy lifetime; later calls return the cached proxy until recycleProxy
        // clears it.
        if (mProxy == null) {
            // Lock on this semaphore, will be notified by proxy later on from the
            // TokenListener callback.
            final Semaphore semaphore = new Semaphore(0);
            // Create FB proxy using the createSemcFacebook factory
            SemcFacebook semcFacebook = SemcFacebookFactory.createSemcFacebook();
            if (semcFacebook == null) {
                throw new RuntimeException("semcFacebook not created");
            }
            mProxy = semcFacebook.createProxy(mContext);
            mProxy.setTokenListener(mContext, new FacebookProxy.TokenListener() {

                @Override
                public void onTokenUpdated(String accessToken) {
                    // A valid token and an invalid one both end the wait; callers learn the token
                    // state from the proxy itself, not from this method.
                    semaphore.release();
                }

                @Override
                public void onInvalidToken() {
                    semaphore.release();
                }
            });
            // Wait for the token listener to update, will be blocked maximum
            // TIMEOUT_DELAY milliseconds.
            try {
                // On timeout or interrupt the proxy is still cached and returned, so a caller may
                // get a proxy whose token state is not yet known.
                if (!semaphore.tryAcquire(TIMEOUT_DELAY, TimeUnit.MILLISECONDS)) {
                    LogUtils.logE("Timeout request-proxy-supervision-timer");
                }
            } catch (InterruptedException e) {
                LogUtils.logE("Acquire interrupted");
            }
        }
        return mProxy;
    }

    /**
     * Disconnect object level (mProxy), we only disconnect our own proxies.
     */
    public synchronized void recycleProxy() {
        if (mProxy != null) {
            // The listener is removed and the proxy disconnected before the reference is dropped,
            // and the next getFacebookProxy builds a fresh proxy and waits for its token again.
            mProxy.setTokenListener(mContext, null);
            mProxy.disconnect();
            mProxy = null;
        }
    }

    /**
     * Injects a proxy to be used instead of the created one.
     *
     * @param fbProxy to set.
     */
    public synchronized void injectFbProxy(FacebookProxy fbProxy) {
        // Passing null removes the injection, so getFacebookProxy goes back to the created proxy.
        mInjectedProxy = fbProxy;
    }

}
