/*
 * Drives the sync manager singleton directly. requestSync must ask for a forced sync only when an
 * account exists and no sync is running, a FAILED_ABORT result must cancel the sync, and two
 * cancelSync calls made while a task blocks must announce their cause once. The status is read
 * back as a sticky broadcast by registering a null receiver, with ShadowStickyBroadcasts in place.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Intent;
import android.content.IntentFilter;

import com.sonyericsson.fbmediadiscovery.Host;
import com.sonyericsson.fbmediadiscovery.ShadowStickyBroadcasts;
import com.sonyericsson.fbmediadiscovery.wrapper.ContentResolverWrapper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStickyBroadcasts.class)
public class SyncManagerImplTest {

    @Test
    public void requestSyncAsksTheFrameworkToSyncTheAccount() {
        Account account = Host.addAccount("token");

        // The true argument shows up as the force extra of the one recorded request.
        SyncManagerFactory.getInstance().requestSync(Host.app().getContentResolverWrapper(), true);

        ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(account, Host.AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean("force"));
    }

    @Test
    public void requestSyncAsksNothingWithoutAccountOrWhileSyncing() {
        AtomicInteger requests = new AtomicInteger();
        // Counts requests instead of passing them on.
        ContentResolverWrapper wrapper = new ContentResolverWrapper() {
            @Override
            public void requestSync(Account account, String authority, android.os.Bundle extras) {
                requests.incrementAndGet();
            }
        };
        SyncManager manager = SyncManagerFactory.getInstance();

        // The first call has no account; the second comes after changeSyncStatus(true) marks a
        // sync as running, so neither reaches the wrapper.
        manager.requestSync(wrapper, true);
        Host.addAccount("token");
        manager.changeSyncStatus(true);
        manager.requestSync(wrapper, true);

        assertEquals(0, requests.get());
    }

    @Test
    public void failedAbortCancelsTheSync() throws Exception {
        List<Integer> events = SyncAdapterTest.listen();

        // A FAILED_ABORT result, here from a new friends task, cancels the sync with the failed
        // event.
        SyncManagerFactory.getInstance().completeTask(
                new SyncFriendsTask(Host.app()), SyncTask.Result.FAILED_ABORT);

        Host.await("the cancellation", () -> events.contains(SyncManager.SYNC_EVENT_SYNC_FAILED));
    }

    @Test
    public void overlappingCancellationsAreAnnouncedOnce() throws Exception {
        SyncManager manager = SyncManagerFactory.getInstance();
        List<Integer> events = SyncAdapterTest.listen();
        AtomicInteger cleanups = new AtomicInteger();
        SyncManager.CancellationCallback callback = new SyncManager.CancellationCallback() {
            @Override
            public boolean notifyCancellationStatus() {
                return true;
            }

            @Override
            public void onCancellationComplete() {
                cleanups.incrementAndGet();
            }
        };
        // A running task that finishes only when released keeps the first cancellation waiting.
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        // The task signals that it runs, then ignores interrupts until released, so the first
        // cancel cannot finish meanwhile.
        manager.appendSyncRunnable(() -> {
            running.countDown();
            while (release.getCount() > 0) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Cancelled: finishes once released.
                }
            }
        }, false);
        // Waits until the task runs, so both cancels find it busy.
        running.await();

        // The second cancel, with the same cause, comes while the first still waits, and only one
        // event 7 is sent.
        manager.cancelSync(SyncManager.SYNC_EVENT_USER_LOGGED_OUT, callback);
        manager.cancelSync(SyncManager.SYNC_EVENT_USER_LOGGED_OUT, callback);

        assertTrue(manager.isCancelInProgress());
        assertEquals(List.of(7), events);
        // Registering a null receiver returns the current sticky status broadcast, here the one
        // carrying event 7.
        Intent sticky = Host.app().registerReceiver(null, new IntentFilter(STATUS));
        assertEquals(7, sticky.getIntExtra("event", -1));

        // Once released, the events become 7, 1, 8, 1, the cleanup callback runs twice and no
        // sticky broadcast remains.
        release.countDown();
        Host.await("both cancellations", () -> events.size() == 4);

        assertEquals(List.of(7, 1, 8, 1), events);
        assertEquals(2, cleanups.get());
        assertFalse(manager.isCancelInProgress());
        assertNull(Host.app().registerReceiver(null, new IntentFilter(STATUS)));
    }

    /**
     * Action of the sync status broadcast.
     */
    private static final String STATUS = "com.sonyericsson.fbmediadiscovery.SYNC_STATUS";
}
