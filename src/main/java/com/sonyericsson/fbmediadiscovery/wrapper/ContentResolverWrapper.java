/*
 * Forwards sync calls to the static ContentResolver methods through instance methods, so tests can
 * substitute a subclass. On top of these it decides whether automatic sync is active for the first
 * account of the Facebook account type. Sync runs only if the global auto-sync switch is on, such
 * an account exists, and auto-sync is enabled for that account and the media provider authority.
 */
package com.sonyericsson.fbmediadiscovery.wrapper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.sonyericsson.fbmediadiscovery.utils.Constants;

/**
 * Wrapper class of content resolver methods which will enable mock to be implemented when testing.
 */
public class ContentResolverWrapper {

    /**
     * See ContentResolver.
     */
    public void setIsSyncable(Account account, String authority, int syncable) {
        ContentResolver.setIsSyncable(account, authority, syncable);
    }

    /**
     * See ContentResolver.
     */
    public void addPeriodicSync(Account account, String authority,
            Bundle extras, long pollFrequency) {
        ContentResolver.addPeriodicSync(account, authority, extras, pollFrequency);
    }

    /**
     * See ContentResolver.
     */
    public void setSyncAutomatically(Account account, String authority, boolean flag) {
        ContentResolver.setSyncAutomatically(account, authority, flag);
    }

    /**
     * See ContentResolver.
     */
    public boolean getSyncAutomatically(Account account, String authority) {
        return ContentResolver.getSyncAutomatically(account, authority);
    }

    /**
     * See ContentResolver.
     */
    public boolean getMasterSyncAutomatically() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * See ContentResolver.
     */
    public void requestSync(Account account, String authority, Bundle extras) {
        ContentResolver.requestSync(account, authority, extras);
    }

    /**
     * Tells whether the setting 'Automatically sync data' if on.
     * @return true if is on, false otherwise
     */
    public boolean isAutomaticSettingOn(Context context) {
        // The global switch is checked first; when it is off, no account lookup is done.
        boolean go = getMasterSyncAutomatically();
        if (go) {
            final Account fbAccount = getFBAccount(context);
            if (fbAccount != null) {
                go = getSyncAutomatically(fbAccount,
                        Constants.MEDIA_CONTENT_PROVIDER_AUTHORITY);
            } else {
                // Without a matching account there is nothing to sync, so the answer is false even
                // with the global switch on.
                go = false;
            }
        }
        return go;
    }

    /**
     * Get the Facebook account.
     * @return the first Facebook account, or null if there is none
     */
    protected Account getFBAccount(Context context) {
        // Only the first account of the type is used, so with several such accounts the others are
        // ignored.
        final Account[] accountList = AccountManager.get(context)
                .getAccountsByType(Constants.FBI_ACCOUNT_TYPE);
        Account account = null;
        if (accountList.length > 0) {
            account = accountList[0];
        }
        return account;
    }

}
