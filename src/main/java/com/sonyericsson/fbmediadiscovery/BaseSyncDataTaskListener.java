/*
 * Binds one sync task's result to one or more views that share a data key, and holds the activity
 * only weakly. When the task completes, the result is dropped if the activity is gone or
 * finishing. Otherwise the raw data is turned into result data by processResultData on the thread
 * that called onComplete, and callback is then posted to the UI thread. A failed sync or null data
 * reaches callback as null, so subclasses supply both steps and must handle a null result.
 */
package com.sonyericsson.fbmediadiscovery;

import android.app.Activity;
import android.view.View;

import com.sonyericsson.fbmediadiscovery.sync.SyncTask;
import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A base sync data complete task listener.
 *
 * @param <Widget> The widget of the row view.
 * @param <DataKey> The data key to present if data exists.
 * @param <ResultData> The result data used as parameter to view callback function.
 */
public abstract class BaseSyncDataTaskListener<
                            UiActivity extends Activity,
                            Widget extends View,
                            DataKey,
                            ResultData>
        implements SyncTask.OnCompleteListener {

    /**
     * Every view bound to this key, in registration order, for subclasses to update in callback.
     */
    protected final ArrayList<Widget> mViews = new ArrayList<Widget>();
    protected final DataKey mDataKey;
    /**
     * Weak so a pending task does not keep a closed activity from being collected.
     */
    private final WeakReference<UiActivity> mActivityRef;

    public BaseSyncDataTaskListener(UiActivity activity,
            Widget view, DataKey dataKey) {
        mActivityRef = new WeakReference<UiActivity>(activity);
        mDataKey = dataKey;
        mViews.add(view);
        // Every registered view carries the key as its tag, both here and in registerView.
        view.setTag(dataKey);
    }

    public void registerView(Widget view) {
        mViews.add(view);
        view.setTag(mDataKey);
    }

    @Override
    public void onComplete(SyncTask.Result result, Object data) {
        final UiActivity activity = mActivityRef.get();
        if (activity == null || activity.isFinishing()) {
            // The activity may already be null here, so the message can read "null recycled!".
            LogUtils.logV(String.format("%s recycled!", activity));
            return;
        }

        final ResultData resultData;
        // Processing runs off the UI thread, and only when the sync succeeded with non-null data.
        if (SyncTask.Result.SUCCESS == result && data != null) {
            resultData = processResultData(data);
        } else {
            resultData = null;
        }

        // Deliver the processed result on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback(activity, resultData);
            }
        });
    }

    /**
     * Process the data.
     *
     * @param data The data that is going to be processed.
     * @return The result data.
     */
    protected abstract ResultData processResultData(Object data);

    /**
     * The callback function for implementing view setup with resultData parameter.
     *
     * @param activity The activity the views belong to.
     * @param resultData The processed result data, or null if the sync failed.
     */
    protected abstract void callback(UiActivity activity, ResultData resultData);
}
