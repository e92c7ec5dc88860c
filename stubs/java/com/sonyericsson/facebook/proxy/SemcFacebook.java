/*
 * Stand-in for the phone's Facebook integration, which can't be had here: Facebook counts as
 * enabled while AccountManager holds an account of the Facebook type, and proxies are handed out
 * for it.
 */
package com.sonyericsson.facebook.proxy;

import android.accounts.AccountManager;
import android.content.Context;

public class SemcFacebook {

    static final String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    public boolean isEnabled(Context context) {
        return AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE).length > 0;
    }

    public FacebookProxy createProxy(Context context) {
        return new FacebookProxy(context);
    }
}
