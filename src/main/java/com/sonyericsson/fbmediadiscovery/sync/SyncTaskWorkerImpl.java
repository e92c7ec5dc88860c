/*
 * Runs sync work on three executors. Tasks that depend on one another go to a single-thread
 * executor, so they run one after another in submission order. Independent tasks go to a fixed
 * pool of five threads, and cancel tasks go to their own single-thread executor. The constructor
 * calls init, which creates the first two executors. cancel shuts both down, so init must be
 * called again before new tasks can run, while the cancel executor is created once and kept.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import com.sonyericsson.fbmediadiscovery.utils.LogUtils;
import com.sonyericsson.fbmediadiscovery.utils.ThreadCheck;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Worker thread for {@link SyncTask} using executor services.
 */
public class SyncTaskWorkerImpl implements SyncTaskWorker {

    /**
     * Upper bound on concurrently running independent tasks; further independent tasks wait in the
     * pool's queue until a thread is free.
     */
    private static final int MAX_NUMBER_OF_THREADS = 5;

    /**
     * Applies to each executor separately in cancel, so cancel can block for up to twice this,
     * about ten minutes in total.
     */
    private static final int TASK_TERMINATION_TIMEOUT_IN_SECONDS = 300;

    /**
     * Executor service for dependent tasks.
     * Runs in one thread so the tasks will be serial
     */
    private ExecutorService mSingleThreadedExecutorService;

    /**
     * Executor service for cancel tasks
     * We do not want to have this run in same service since it may be waiting for handle of
     * mSingleThreadedExecutorService
     */
    private ExecutorService mCancelExecutorService = Executors.newSingleThreadExecutor();

    /**
     * Executor for async not dependent tasks.
     */
    private ExecutorService mMultiThreadedExecutorService;

    /**
     * Created a new task worker.
     */
    @SuppressWarnings("PMD.ConstructorCallsOverridableMethod")
    public SyncTaskWorkerImpl() {
        init();
    }

    /**
     * @param task the task to add
     * @param isIndependent true if this task is independent of others
     */
    @Override
    public void addTask(final Runnable task, final boolean isIndependent) {
        // Once cancel has shut the executors down, submit throws RejectedExecutionException, so
        // the task is dropped and only logged until init runs again.
        try {
            if (isIndependent) {
                mMultiThreadedExecutorService.submit(task);
            } else {
                mSingleThreadedExecutorService.submit(task);
            }
        } catch (RejectedExecutionException e) {
            LogUtils.logI("SyncTaskWorker addTask: New task rejected");
        }
    }

    /**
     * See {@link SyncTaskWorker#addCancelTask(Runnable)}
     */
    @Override
    public void addCancelTask(final Runnable task) {
        mCancelExecutorService.submit(task);
    }

    /**
     * Init the thread pools
     */
    @Override
    public void init() {
        mSingleThreadedExecutorService = Executors.newSingleThreadExecutor();
        mMultiThreadedExecutorService = Executors.newFixedThreadPool(MAX_NUMBER_OF_THREADS);
        LogUtils.logI("SyncTaskWorkerImpl: init done");
    }

    /**
     * Cancel all tasks. Method blocks if there is any running task.
     * @return true on success
     */
    @Override
    public boolean cancel() {
        // Must not run on the main thread, since the awaitTermination calls below can block for
        // minutes.
        ThreadCheck.notMain();

        // Cancel
        boolean isCanceled = true;
        try {
            // Join all tasks
            mSingleThreadedExecutorService.shutdownNow();
            // shutdownNow stops new submissions and interrupts running tasks; both executors are
            // shut down before either is awaited, so they wind down in parallel.
            mMultiThreadedExecutorService.shutdownNow();
            if (!mSingleThreadedExecutorService.awaitTermination(TASK_TERMINATION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                LogUtils.logI("SyncTaskWorker Cancel: mSingleThreadedExecutorService did not shutdown");
                isCanceled = false;
            } else {
                LogUtils.logI("SyncTaskWorker Cancel: mSingleThreadedExecutorService is shutdown");
            }
            if (!mMultiThreadedExecutorService.awaitTermination(TASK_TERMINATION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)) {
                LogUtils.logI("SyncTaskWorker Cancel: mMultiThreadedExecutorService did not shutdown");
                isCanceled = false;
            } else {
                LogUtils.logI("SyncTaskWorker Cancel: mMultiThreadedExecutorService is shutdown");
            }
        } catch (InterruptedException ie) {
            LogUtils.logI("SyncTaskWorker Cancel: InterruptException = " + ie.getMessage());
            isCanceled = false;
            Thread.currentThread().interrupt();
        }
        return isCanceled;
    }
}
