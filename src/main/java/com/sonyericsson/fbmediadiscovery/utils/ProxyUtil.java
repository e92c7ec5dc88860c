/*
 * Supplies the Facebook access token and proxy object the app uses, with static hooks that let
 * tests substitute both. getAccessToken asks AccountManager for an "ordinary" token on a fixed
 * account unless a test token was injected, and getProxy returns the injected proxy or a new one.
 * Injected values are shared static state that lasts until it is replaced or cleared.
 */
package com.sonyericsson.fbmediadiscovery.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sonymobile.facebook.proxy.api.FacebookProxy;

import java.io.IOException;

public class ProxyUtil {

    private static FacebookProxy sTestProxy;
    private static String sTestToken = null;
    /**
     * Kept apart from sTestToken so that an injected null token is still returned instead of
     * querying AccountManager.
     */
    private static boolean sTestTokenInjected = false;

    public static String getAccessToken(final Context context) {
        String accessToken = null;
        if (sTestTokenInjected) {
            accessToken = sTestToken;
        } else {
            AccountManager am = AccountManager.get(context);
            Account account = new Account(".",
                    Constants.FBI_ACCOUNT_TYPE);
            AccountManagerFuture<Bundle> result = am.getAuthToken(account, "ordinary", null, false,
                    null, null);
            if (result != null) {
                try {
                    // getResult blocks until the token request finishes, so callers should stay
                    // off the main thread.
                    Bundle b = result.getResult();
                    accessToken = b.getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException e) {
                    // Every failure is only logged, and the method then returns null.
                    LogUtils.logW(e);
                } catch (AuthenticatorException e) {
                    LogUtils.logW(e);
                } catch (IOException e) {
                    LogUtils.logW(e);
                }
            } else {
                LogUtils.logW("AccountManager.getAuthToken returned null!");
            }
        }
        return accessToken;
    }

    public static FacebookProxy getProxy() {
        FacebookProxy proxy;
        if (sTestProxy != null) {
            proxy = sTestProxy;
        } else {
            // With nothing injected, each call builds a new proxy, and none is cached.
            proxy = new FacebookProxy();
        }

        return proxy;
    }

    public static void sendInvalidTokenBroadcast(Context context) {
        Intent intent = new Intent("com.sonyericsson.facebook.intent.action.INVALID_TOKEN");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // Only receivers holding this permission get the broadcast.
        context.sendBroadcast(intent, "com.sonyericsson.permission.FACEBOOK");
    }

    public static void injectTestProxy(FacebookProxy proxy) {
        // Passing null restores the default proxy.
        sTestProxy = proxy;
    }

    public static void injectTestToken(String token) {
        sTestToken = token;
        sTestTokenInjected = true;
    }

    public static void clearTestToken() {
        sTestToken = null;
        sTestTokenInjected = false;
    }
}
