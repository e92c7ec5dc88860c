/*
 * Base class for queued sync work. run calls onPrepare and then onStart, and the subclass later
 * reports its outcome once through complete. complete calls onComplete to inform the SyncManager
 * and then the optional completion listener. Every hook override must call super, which sets
 * mCalled; skipping it raises SuperNotCalledException.
 */
package com.sonyericsson.fbmediadiscovery.sync;

import com.sonyericsson.fbmediadiscovery.utils.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A sync task is executed in a worker thread. Subclasses shall implement
 * {@link SyncTask#onStart()} then set the result using
 * {@link SyncTask#complete(Result)}.
 */
public abstract class SyncTask implements Runnable {

    /**
     * Result codes passed to {@link SyncTask#complete(Result)} <ul> <li>
     * {@link #SUCCESS}: Used when the task was completed successfully</li>
     * <li>{@link #FAILED_ABORT}: Used when the task failed to complete and the
     * whole sync operation needs to stop</li> <li>{@link #FAILED_CONTINUE}:
     * Used when the task failed to complete but the sync operation may proceed</li> </ul>
     */
    public enum Result {
        SUCCESS, FAILED_ABORT, FAILED_CONTINUE;
    }

    /**
     * Exception thrown when subclasses don't call super.
     */
    public static class SuperNotCalledException extends RuntimeException {
        public SuperNotCalledException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Listen for the sync task to complete. Called when the {@link SyncTask}
     * has completed.
     */
    public interface OnCompleteListener {
        /**
         * @param result The result of the task operation from
         *            {@link SyncTask#complete(Result)}
         */
        void onComplete(Result result, Object data);
    }

    /**
     * Set by the first complete call; later calls, such as a second engine callback, are only
     * logged.
     */
    protected AtomicBoolean mCompleted = new AtomicBoolean(false);

    private OnCompleteListener mCompleteListener;
    /**
     * Reset before each hook and set by the base implementation, this tells whether an override
     * called super.
     */
    private boolean mCalled;

    /**
     * Override this method to perform a computation on a background thread.
     */
    protected void onStart() {
        mCalled = true;
        LogUtils.logI(this.getClass().getSimpleName() + " start.");
    }

    /**
     * Complete method with a post result.
     *
     * @param postResult
     */
    protected void complete(Result result, String postResult, Object data) {
        LogUtils.logD("SyncTask Complete: " + result + ":" + postResult);
        complete(result, data);
    }

    /**
     * Default Complete method without post result.
     *
     * @param result
     */
    protected void complete(Result result) {
        complete(result, null);
    }

    protected void complete(Result result, Object data) {
        // compareAndSet lets exactly one caller through, even if two threads call complete at the
        // same moment.
        if (mCompleted.compareAndSet(false, true)) {
            mCalled = false;
            onComplete(result);
            // An onComplete override that skips super would leave the manager uninformed, so this
            // throws before the listener is notified.
            if (!mCalled) {
                throw new SuperNotCalledException("Super not called");
            }
            notifyTaskCompleted(result, data);
        } else {
            LogUtils.logD("Task already completed: " + getClass().getSimpleName());
        }
    }

    protected void notifyTaskCompleted(Result result, Object data) {
        if (mCompleteListener != null) {
            mCompleteListener.onComplete(result, data);
        }
    }

    public void setOnCompleteListener(OnCompleteListener l) {
        mCompleteListener = l;
    }

    /**
     * Called when the task completes, informs the {@link SyncManager}.
     */
    protected void onComplete(Result result) {
        mCalled = true;
        LogUtils.logI(this.getClass().getSimpleName() + " complete.");
        // The manager either counts down the sync latch or, on FAILED_ABORT, cancels the whole
        // sync.
        SyncManagerFactory.getInstance().completeTask(this, result);
    }
    protected void onPrepare() {
        mCalled = true;
    }

    @Override
    public void run() {
        try {
            prepare();
            start();
        } catch (SyncTask.SuperNotCalledException e) {
            // Rethrown so that a subclass skipping super surfaces instead of being turned into a
            // task result.
            throw e;
        } catch (Throwable e) {
            // Any other failure during prepare or start finishes the task as FAILED_CONTINUE, so
            // the full sync goes on. If the task had already completed, this does nothing.
            complete(Result.FAILED_CONTINUE);
            LogUtils.logE(e.getMessage(), e);
        }
    }

    private void prepare() {
        mCalled = false;
        onPrepare();
        if (!mCalled) {
            throw new SyncTask.SuperNotCalledException("Super not called [prepare]");
        }
    }

    private void start() {
        mCalled = false;
        onStart();
        if (!mCalled) {
            throw new SyncTask.SuperNotCalledException("Super not called [start]");
        }
    }

    /**
     * True means this task is part of the full-sync latch in SyncManagerImpl; subclasses that are
     * not part of a full sync can return false.
     */
    protected boolean isSyncAdapterTriggeredSyncTask() {
        return true;
    }
}
