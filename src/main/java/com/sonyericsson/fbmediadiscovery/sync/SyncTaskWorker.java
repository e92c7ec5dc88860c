package com.sonyericsson.fbmediadiscovery.sync;

/**
 * Worker that executes sync tasks and cancellation requests.
 */
public interface SyncTaskWorker {

    /**
     * Add New Task to be processed
     *
     * @param taskRunnable Task to be executed
     * @param isIndependent true if this Task is independent of others and may run beside them
     */
    public void addTask(final Runnable taskRunnable, boolean isIndependent);

    /**
     * Insert a cancellation request in to the queue.
     *
     * @param cancelRunnable Cancellation Task to be performed
     */
    public void addCancelTask(final Runnable cancelRunnable);

    /**
     * Stop execution of further tasks and cancel an ongoing sync operation.
     *
     * @return true if cancellation has happened
     */
    public boolean cancel();

    /**
     * Activate the worker thread and this can be used to start after cancellation operation
     */
    public void init();

}
