/*
 * Checks how the base listener splits work between threads for a user-profile sync task. The task
 * runs on a worker thread, and the listener turns its result into a display value there. The
 * callback that updates the views runs on the main looper. Each test drives one task through run,
 * which waits for the task to complete and then drains the main looper so the posted callback is
 * delivered before the assertions.
 */
package com.sonyericsson.fbmediadiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.sonyericsson.fbmediadiscovery.datatypes.User;
import com.sonyericsson.fbmediadiscovery.sync.SyncAdapterTest;
import com.sonyericsson.fbmediadiscovery.sync.SyncManager;
import com.sonyericsson.fbmediadiscovery.sync.SyncTask;
import com.sonyericsson.fbmediadiscovery.sync.SyncUserProfileTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseSyncDataTaskListenerTest {

    /** A screen's listener: shows the synced user's name. */
    private static class NameListener
            extends BaseSyncDataTaskListener<Activity, TextView, String, String> {

        /**
         * Names passed to callback, in order; an empty list means the callback never ran.
         */
        final List<String> shown = new ArrayList<>();

        /**
         * Released in onComplete after the base class has handled the result, which lets run tell
         * that the task has finished.
         */
        final CountDownLatch completed = new CountDownLatch(1);

        volatile boolean processedOnMain;

        NameListener(Activity activity, TextView view) {
            // The first test checks that the view's tag ends up as this value.
            super(activity, view, "user-5");
        }

        @Override
        public void onComplete(SyncTask.Result result, Object data) {
            super.onComplete(result, data);
            completed.countDown();
        }

        @Override
        protected String processResultData(Object data) {
            // Recorded here and checked by the first test, which expects false because run starts
            // the task through Host.offMain.
            processedOnMain = Looper.myLooper() == Looper.getMainLooper();
            return ((User) data).getName();
        }

        @Override
        protected void callback(Activity activity, String name) {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            for (TextView view : mViews) {
                view.setText(name);
            }
            shown.add(name);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.freshDatabase();
        Host.addAccount("token");
        // Only user 5 has a profile file, so a request for 5 yields "Eve" and a request for 6
        // finds no data and fails.
        Host.facebookData("profile-5.json", "{\"data\":[{\"id\":\"5\",\"name\":\"Eve\"}]}");
    }

    @Test
    public void theResultIsProcessedOffTheUiThreadAndShownOnIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView view = new TextView(activity);
        NameListener listener = run(activity, view, "5");

        assertEquals(Arrays.asList("Eve"), listener.shown);
        assertFalse(listener.processedOnMain);
        assertEquals("Eve", view.getText().toString());
        assertEquals("user-5", view.getTag());
    }

    @Test
    public void aFailureShowsNullAndAFinishingActivityNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> events = SyncAdapterTest.listen();
        // A failed task still reaches callback, with null as the value.
        assertEquals(Arrays.asList((String) null),
                run(activity, new TextView(activity), "6").shown);
        // The failed request also cancels all sync work, which drops a request queued before it runs.
        Host.await("the cancellation", () -> events.contains(SyncManager.SYNC_EVENT_SYNC_FAILED));

        // Once the activity is finishing, even a successful request for 5 leaves shown empty: the
        // callback is skipped.
        activity.finish();
        assertEquals(Arrays.asList(), run(activity, new TextView(activity), "5").shown);
    }

    private static NameListener run(Activity activity, TextView view, String userId)
            throws Exception {
        NameListener listener = new NameListener(activity, view);
        SyncTask task = new SyncUserProfileTask(Host.app(), userId);
        // The listener is set before the task runs, so onComplete cannot be missed.
        task.setOnCompleteListener(listener);
        Host.offMain(() -> {
            task.run();
            return null;
        });
        Host.await("the task", () -> listener.completed.getCount() == 0);
        // await drains the main looper only while the condition is still false; this last idle
        // delivers the callback posted when the task completed.
        shadowOf(Looper.getMainLooper()).idle();
        return listener;
    }
}
