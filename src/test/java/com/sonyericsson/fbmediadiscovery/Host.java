/*
 * Plays the host's part for the tests and the start command: the Facebook account and its token,
 * the stand-in's data folder, binding SyncService and running its adapter on a thread of its own
 * as the sync framework does, starting a service that was asked for, and calling the app from a
 * thread other than the main one, as a binder thread would.
 */
package com.sonyericsson.fbmediadiscovery;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.sonyericsson.fbmediadiscovery.account.ApplicationStateService;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.sync.SyncService;
import com.sonyericsson.fbmediadiscovery.utils.MyProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

public final class Host {

    public static final String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";

    public static final String AUTHORITY = "com.sonyericsson.fbmediadiscovery.contentprovider";

    public static final Uri BASE = Uri.parse("content://" + AUTHORITY);

    private static final ExecutorService BINDER = Executors.newCachedThreadPool();

    private Host() {
    }

    public static FriendsMusicApplication app() {
        return (FriendsMusicApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The database and profile singletons outlive a test: starts each test with a fresh database
     * of this test's application.
     */
    public static void freshDatabase() {
        DatabaseHelper.getInstance().close();
        DatabaseHelper.injectDatabase(null);
        DatabaseHelper.init(app());
        MyProfile.getInstance().setUserId(null);
        MyProfile.getInstance().setName(null);
    }

    /** Registers the Facebook account, with its "ordinary" token unless token is null. */
    public static Account addAccount(String token) {
        Account account = new Account("me@example.com", ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(app());
        shadowOf(accountManager).addAccount(account);
        if (token != null) {
            accountManager.setAuthToken(account, "ordinary", token);
        }
        return account;
    }

    /** Writes name, json pairs into a new folder and points the Facebook stand-in at it. */
    public static File facebookData(String... namesAndTexts) throws Exception {
        File dir = Files.createTempDirectory("facebook-data").toFile();
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.write(new File(dir, namesAndTexts[i]).toPath(),
                    namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("facebook.data", dir.getPath());
        return dir;
    }

    /** A sync that the framework runs on the adapter's own thread. */
    public static final class SyncRun {
        private final ISyncAdapter mAdapter = bindSyncAdapter();
        private final BlockingQueue<SyncResult> mFinished = new LinkedBlockingQueue<>();
        private final ISyncContext mContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                mFinished.add(result);
            }
        };

        /** The framework cancels the sync. */
        public void cancel() throws Exception {
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            mAdapter.cancelSync(mContext);
        }

        /** Waits until the adapter has finished. */
        public SyncResult finish() throws Exception {
            SyncResult result = mFinished.poll(60, TimeUnit.SECONDS);
            if (result == null) {
                throw new AssertionError("The sync did not finish");
            }
            return result;
        }
    }

    /** Binds SyncService and has its adapter start a sync on its own thread. */
    public static SyncRun startSync(Account account, Bundle extras) throws Exception {
        SyncRun run = new SyncRun();
        // The adapter answers only the system's calls.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        run.mAdapter.startSync(run.mContext, AUTHORITY, account, extras);
        return run;
    }

    /** Runs a sync as the framework does and returns when it has finished. */
    public static SyncResult sync(Account account, Bundle extras) throws Exception {
        return startSync(account, extras).finish();
    }

    private static ISyncAdapter bindSyncAdapter() {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        return ISyncAdapter.Stub.asInterface(
                service.onBind(new Intent("android.content.SyncAdapter")));
    }

    public static Bundle extras(String key) {
        Bundle extras = new Bundle();
        extras.putBoolean(key, true);
        return extras;
    }

    /** Runs the call on a thread other than the main one, as a binder or worker thread does. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        return BINDER.submit(call).get(60, TimeUnit.SECONDS);
    }

    /** Queries the provider off the main thread and reads each row as column=value text. */
    public static List<String> rows(String path) throws Exception {
        return rows(path, null, null);
    }

    public static List<String> rows(String path, String selection, String[] args)
            throws Exception {
        return offMain(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor cursor = app().getContentResolver()
                    .query(Uri.withAppendedPath(BASE, path), null, selection, args, null)) {
                if (cursor == null) {
                    return null;
                }
                while (cursor.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        row.append(i > 0 ? " " : "").append(cursor.getColumnName(i)).append('=');
                        row.append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB
                                ? cursor.getBlob(i).length + "bytes" : cursor.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        });
    }

    /** Runs the query on the app's database off the main thread; returns its first column. */
    public static List<String> strings(String sql) throws Exception {
        return offMain(() -> {
            List<String> values = new ArrayList<>();
            try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                    .rawQuery(sql, null)) {
                while (cursor.moveToNext()) {
                    values.add(cursor.getString(0));
                }
            }
            return values;
        });
    }

    /** Installs an app with an activity in the given package. */
    public static void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        shadowOf(app().getPackageManager())
                .addResolveInfoForIntent(new Intent().setPackage(packageName), info);
    }

    public static void update(String path, ContentValues values) throws Exception {
        offMain(() -> app().getContentResolver()
                .update(Uri.withAppendedPath(BASE, path), values, null, null));
    }

    /**
     * Delivers the queued broadcasts, then creates ApplicationStateService for each start that
     * was asked for and has it handle the intent on a worker thread, as the host does; returns
     * the actions handled.
     */
    public static List<String> runStartedServices() throws Exception {
        List<String> handled = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next = shadowOf(app()).getNextStartedService(); next != null;
                next = shadowOf(app()).getNextStartedService()) {
            Intent intent = next;
            ApplicationStateService service = Robolectric
                    .buildService(ApplicationStateService.class, intent).create().get();
            offMain(() -> {
                service.onHandleIntent(intent);
                return null;
            });
            handled.add(intent.getAction());
            shadowOf(Looper.getMainLooper()).idle();
        }
        return handled;
    }

    /**
     * Waits for work that the app left on its own threads, delivering meanwhile what they post to
     * the main thread, which is the test's.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!offMain(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
