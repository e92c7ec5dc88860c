/*
 * Serves posts, users, the own profile, lists of media services and a few app preferences through
 * content URIs. query matches the URI against the shared matcher and sends post, user and profile
 * reads to the DatabaseHelper singleton. It builds service and preference rows in memory as
 * MatrixCursors and registers the requested URI on any non-null result. update writes single post
 * and user fields to the database and preference values to Preferences. onCreate must run before
 * any of this: it initialises DatabaseHelper and subscribes an Observer, so every notification
 * from the database becomes a change notification on the base URI.
 */
package com.sonyericsson.fbmediadiscovery.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.sonyericsson.fbmediadiscovery.account.ApplicationStateReceiver;
import com.sonyericsson.fbmediadiscovery.database.DatabaseHelper;
import com.sonyericsson.fbmediadiscovery.mediaservice.MediaService;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.MediaColumns;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.PreferenceColumns;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.ServiceColumns;
import com.sonyericsson.fbmediadiscovery.provider.MediaProviderConstants.UserColumns;
import com.sonyericsson.fbmediadiscovery.utils.Constants;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.Preferences;
import com.sonyericsson.fbmediadiscovery.utils.SendBroadcastIntent;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class MediaContentProvider extends ContentProvider {

    /**
     * Match codes only select a case in query and update; each must stay distinct, and none may
     * equal UriMatcher.NO_MATCH (-1).
     */
    private static final int RECENT_MATCH = 1;

    private static final int MY_SHARES_MATCH = 2;

    private static final int POST_MATCH = 3;

    private static final int SINGLE_POST_MATCH = 4;

    private static final int MY_PROFILE_MATCH = 5;

    private static final int SINGLE_USER_MATCH = 6;

    private static final int SERVICES_MATCH = 7;

    private static final int SEARCHABLE_SERVICES_MATCH = 8;

    private static final int AVAILABLE_SERVICES_MATCH = 9;

    private static final int PREFERENCES_MATCH = 10;

    /**
     * The order must match the order values are added: the caller adds the row id, then
     * addServiceRow adds name, package, small icon, big icon and search action.
     */
    private static final String[] SERVICE_COLUMNS = new String[] {
            "_id", ServiceColumns.NAME, ServiceColumns.PACKAGE,
            ServiceColumns.ICON_SMALL, ServiceColumns.ICON_BIG, ServiceColumns.SEARCH_ACTION
    };

    /**
     * The order must match the four adds in getPreferences: post count, first-sync flag, connected
     * flag, next sync time.
     */
    private static final String[] PREFERENCE_COLUMNS = new String[] {
            PreferenceColumns.NEW_POST_COUNT, PreferenceColumns.FIRST_SYNC_DONE,
            PreferenceColumns.APP_CONNECTED, PreferenceColumns.NEXT_SYNC_TIME
    };

    /**
     * Static and shared by every provider instance; URIs that match no pattern return NO_MATCH and
     * reach the default branch of query and update.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.RECENT_PATH,
                RECENT_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.MY_SHARES_PATH,
                MY_SHARES_MATCH);
        // "#" matches only a segment of digits, so the last segment of a single-post URI reaches
        // Long.parseLong as digits; a plain "post" URI matches the next pattern instead.
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.POST_PATH + "/#",
                SINGLE_POST_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.POST_PATH, POST_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.MY_PROFILE_PATH,
                MY_PROFILE_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.USER_PATH + "/#",
                SINGLE_USER_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.SERVICES_PATH,
                SERVICES_MATCH);
        // The matcher compares segment by segment, so "services/searchable" and
        // "services/available" get their own codes while a bare "services" URI gets
        // SERVICES_MATCH.
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.SEARCHABLE_SERVICES_PATH,
                SEARCHABLE_SERVICES_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.AVAILABLE_SERVICES_PATH,
                AVAILABLE_SERVICES_MATCH);
        sUriMatcher.addURI(MediaProviderConstants.AUTHORITY, MediaProviderConstants.PREFERENCES_PATH,
                PREFERENCES_MATCH);

    }

    private Observer mDatabaseObserver;

    @Override
    public boolean onCreate() {
        // Must come before getInstance below and before any query or update, which all use the
        // singleton.
        DatabaseHelper.init(getContext());

        // Bridges DatabaseHelper, a java.util.Observable, to ContentResolver notifications so that
        // open cursors learn of database changes.
        mDatabaseObserver = new Observer() {

            @Override
            public void update(Observable observable, Object data) {
                notifyChange();
            }
        };

        DatabaseHelper.getInstance().addObserver(mDatabaseObserver);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        // An unknown URI yields NO_MATCH; the default case logs it and query returns null instead
        // of throwing.
        int uriMatch = sUriMatcher.match(uri);

        switch (uriMatch) {
            case RECENT_MATCH:
                cursor = DatabaseHelper.getInstance().queryRecentPosts();
                break;
            case MY_SHARES_MATCH:
                cursor = DatabaseHelper.getInstance().queryMyPosts();
                break;
            case SINGLE_POST_MATCH:
                // The segment is all digits, but a number beyond the long range still throws
                // NumberFormatException.
                long postRowId = Long.parseLong(uri.getLastPathSegment());
                cursor = DatabaseHelper.getInstance().getPostAsCursor(postRowId);
                break;
            case POST_MATCH:
                // With no selection this case leaves the cursor null, so the provider never
                // returns the whole post table.
                if (selection != null) {
                    // queryPosts takes only the selection string, so "?" placeholders could not be
                    // bound; supplying arguments is rejected outright.
                    if (selectionArgs != null) {
                        throw new RuntimeException("Selection arguments not supported");
                    }

                    cursor = DatabaseHelper.getInstance().queryPosts(selection);
                }

                break;
            case MY_PROFILE_MATCH:
                cursor = DatabaseHelper.getInstance().getMyProfile();
                break;
            case SINGLE_USER_MATCH:
                long userRowId = Long.parseLong(uri.getLastPathSegment());
                cursor = DatabaseHelper.getInstance().getUser(userRowId);
                break;
            case SERVICES_MATCH:
                cursor = getAllMediaServices();
                break;
            case SEARCHABLE_SERVICES_MATCH:
                cursor = getSearchableMediaServices();
                break;
            case AVAILABLE_SERVICES_MATCH:
                cursor = getAvailableMediaServices();
                break;
            case PREFERENCES_MATCH:
                cursor = getPreferences();
                break;
            default:
                LogUtils.logE("Unknown URI: " + uri);
                break;
        }

        // Registers the requested URI so that the notifyChange calls in this provider can reach
        // the observers of this cursor.
        if (cursor != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Nothing is ever inserted; callers always get null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns 0 on every path, even after a field was written, so callers cannot count changed
        // rows; an unknown URI is only logged.
        int uriMatch = sUriMatcher.match(uri);

        switch (uriMatch) {
            case SINGLE_POST_MATCH:
                long postRowId = Long.parseLong(uri.getLastPathSegment());
                updatePost(postRowId, values);
                break;
            case SINGLE_USER_MATCH:
                long userRowId = Long.parseLong(uri.getLastPathSegment());
                updateUser(userRowId, values);
                break;
            case PREFERENCES_MATCH:
                updatePreferences(values);
                break;
            default:
                LogUtils.logE("Unknown URI: " + uri);
                break;
        }

        return 0;
    }

    /**
     * Builds a one-row cursor on each call from the stored preferences; the two flags are written
     * as 1 or 0, the same encoding updatePreferences reads.
     */
    private Cursor getPreferences() {
        MatrixCursor preferenceCursor = new MatrixCursor(PREFERENCE_COLUMNS);

        MatrixCursor.RowBuilder row = preferenceCursor.newRow();

        int newFriendsPostsCount =
                Preferences.NewFriendsPosts.getNbrNewFriendsPosts(getContext());
        row.add(newFriendsPostsCount);

        if (Preferences.State.isFirstSyncDone(getContext())) {
            row.add(1);
        } else {
            row.add(0);
        }
        if (Preferences.State.isApplicationConnected(getContext())) {
            row.add(1);
        } else {
            row.add(0);
        }

        row.add(Preferences.State.getNextSyncTime(getContext()));
        return preferenceCursor;
    }

    /**
     * Each column is applied only if its key is present, so a partial update leaves the other
     * preferences unchanged; NEXT_SYNC_TIME is never written here.
     */
    private void updatePreferences(ContentValues values) {
        if (values.containsKey(PreferenceColumns.NEW_POST_COUNT)) {
            int value = values.getAsInteger(PreferenceColumns.NEW_POST_COUNT);
            Preferences.NewFriendsPosts.setNbrNewFriendsPosts(getContext(), value);
        }

        if (values.containsKey(PreferenceColumns.FIRST_SYNC_DONE)) {
            int value = values.getAsInteger(PreferenceColumns.FIRST_SYNC_DONE);
            // Only 1 means true; any other value, such as 0 or 2, clears the flag.
            if (value == 1) {
                Preferences.State.setFirstSyncDone(getContext(), true);
            } else {
                Preferences.State.setFirstSyncDone(getContext(), false);
            }
        }

        if (values.containsKey(PreferenceColumns.APP_CONNECTED)) {
            int value = values.getAsInteger(PreferenceColumns.APP_CONNECTED);
            // A value of 1 broadcasts the connect action to ApplicationStateReceiver and then
            // stores true; any other value broadcasts disconnect and stores false.
            if (value == 1) {
                SendBroadcastIntent.send(getContext(),
                        Constants.ACTION_APPLICATION_CONNECT, ApplicationStateReceiver.class);
                Preferences.State.setApplicationConnectedState(getContext(), true);
            } else {
                SendBroadcastIntent.send(getContext(),
                        Constants.ACTION_APPLICATION_DISCONNECT, ApplicationStateReceiver.class);
                Preferences.State.setApplicationConnectedState(getContext(), false);
            }
        }
        // Sent on the preferences URI even when none of the known keys was present.
        notifyChange(MediaProviderConstants.PREFERENCES_URI);
    }

    /**
     * Ids count from 0 in enum order, so here each id equals the service's ordinal: YOUTUBE 0
     * through IZLESENE 5.
     */
    private Cursor getAllMediaServices() {
        long id = 0;
        MatrixCursor cursor = new MatrixCursor(SERVICE_COLUMNS);
        for (final MediaService m : MediaService.values()) {
            MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
            rowBuilder.add(id);
            addServiceRow(rowBuilder, m);
            id++;
        }

        return cursor;
    }

    /**
     * Ids count only the rows added, so they stay contiguous from 0 and can differ from ordinals;
     * for example, if the Last.fm app is missing, Spotify gets id 1.
     */
    private Cursor getAvailableMediaServices() {
        long id = 0;
        MatrixCursor cursor = new MatrixCursor(SERVICE_COLUMNS);
        for (final MediaService m : MediaService.values()) {
            // For YOUTUBE this is null when the YouTube app is unavailable, and it is always null
            // for TrackID, Pandora and izlesene.
            final String pkgName = m.getPackage(getContext());
            final Intent intent = new Intent().setPackage(pkgName);
            final PackageManager pm = getContext().getPackageManager();
            final List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
            boolean appInstalled = false;
            // Either branch accepts a service whose package is null, so YOUTUBE, TRACKID, PANDORA
            // and IZLESENE are always listed; only LASTFM and SPOTIFY depend on their apps
            // resolving.
            if (resolveList != null && resolveList.size() > 0) {
                appInstalled = true;
            } else if (m.getPackage(getContext()) == null) {
                // Services without a package name need no app, e.g. TrackID, Pandora.
                appInstalled = true;
            }

            if (appInstalled) {
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(id);
                addServiceRow(rowBuilder, m);
                id++;
            }
        }

        return cursor;
    }

    /**
     * Only YOUTUBE and SPOTIFY have a search action, so this cursor has at most two rows, each
     * kept only when an activity resolves for its package.
     */
    private Cursor getSearchableMediaServices() {
        long id = 0;
        MatrixCursor cursor = new MatrixCursor(SERVICE_COLUMNS);
        for (final MediaService m : MediaService.values()) {
            final String pkgName = m.getPackage(getContext());
            final Intent intent = new Intent().setPackage(pkgName);
            final PackageManager pm = getContext().getPackageManager();
            final List<ResolveInfo> resolveList = pm.queryIntentActivities(intent, 0);
            boolean appInstalled = false;
            if (resolveList != null && resolveList.size() > 0) {
                appInstalled = true;
            }

            if (appInstalled && m.getSearchAction() != null) {
                MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
                rowBuilder.add(id);
                addServiceRow(rowBuilder, m);
                id++;
            }
        }

        return cursor;
    }

    /**
     * The icon columns may hold null: getBlob returns null for a missing icon id (-1, as for
     * Spotify's big icon) or when reading the resource fails.
     */
    private void addServiceRow(MatrixCursor.RowBuilder rowBuilder, MediaService s) {
        rowBuilder.add(s.getName());
        rowBuilder.add(s.getPackage(getContext()));
        rowBuilder.add(s.getIconAsBlob(getContext()));
        rowBuilder.add(s.getBigIconAsBlob(getContext()));
        rowBuilder.add(s.getSearchAction());
    }

    /**
     * Only the profile picture can be changed through a user URI; other keys are ignored.
     */
    private void updateUser(long userRowId, ContentValues values) {
        if (values.containsKey(UserColumns.PROFILE_PICTURE)) {
            byte[] picture = values.getAsByteArray(UserColumns.PROFILE_PICTURE);
            DatabaseHelper.getInstance().setProfilePicture(userRowId, picture);
        }
    }

    /**
     * The three fields are checked separately, so one call can set any combination of cover image,
     * comment count and like count.
     */
    private void updatePost(long postRowId, ContentValues values) {
        if (values.containsKey(MediaColumns.COVER_IMAGE)) {
            DatabaseHelper.getInstance().setCoverImage(postRowId,
                    values.getAsByteArray(MediaColumns.COVER_IMAGE));
        }

        if (values.containsKey(MediaColumns.COMMENTS_COUNT)) {
            int count = values.getAsInteger(MediaColumns.COMMENTS_COUNT);
            DatabaseHelper.getInstance().setCommentCount(postRowId, count);
        }

        if (values.containsKey(MediaColumns.LIKES_COUNT)) {
            int count = values.getAsInteger(MediaColumns.LIKES_COUNT);
            DatabaseHelper.getInstance().setLikeCount(postRowId, count);
        }
    }

    /**
     * Uses the base URI rather than a specific one, so a single database change reaches observers
     * across the provider's URIs.
     */
    private void notifyChange() {
        getContext().getContentResolver().notifyChange(MediaProviderConstants.BASE_URI, null);
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
