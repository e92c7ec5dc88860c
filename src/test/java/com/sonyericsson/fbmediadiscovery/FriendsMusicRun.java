/*
 * The start command: runs the app in its host, Robolectric, with the Facebook stand-in's data
 * (stubs/facebook-data, or -Dfacebook.data=DIR). Left out of the plain test run; start it with
 *   mvn -q test -Dtest=FriendsMusicRun
 * It plays only the host's part: registers the Facebook account, lets Robolectric create the app
 * and its provider from the manifest, binds SyncService for a forced sync, waits for the sync to
 * complete, then reads the provider as a client app would and prints what it answers.
 */
package com.sonyericsson.fbmediadiscovery;

import android.accounts.Account;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsMusicRun {

    private static final long TIME_LIMIT = 60000;

    @Test
    public void run() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("Facebook data: " + System.getProperty("facebook.data"));
        Account account = Host.addAccount("sample-token");
        Host.sync(account, Host.extras("force"));

        long end = System.currentTimeMillis() + TIME_LIMIT;
        while (!Host.rows("preferences").get(0).contains("first_sync_done=1")) {
            if (System.currentTimeMillis() > end) {
                System.out.println("The sync did not complete within " + TIME_LIMIT + " ms");
                break;
            }
            Thread.sleep(100);
        }
        for (String path : new String[] {
                "recent", "my_shares", "my_profile", "services/available", "preferences"}) {
            List<String> rows = Host.rows(path);
            System.out.println();
            System.out.println(path + ": " + rows.size() + " rows");
            for (String row : rows) {
                System.out.println("  " + row);
            }
        }
    }
}
