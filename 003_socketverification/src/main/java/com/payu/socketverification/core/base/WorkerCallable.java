/*
 * Runs the task's doInBackground on the executor thread with the params stored by
 * executeOnExecutor, and posts the outcome to the main thread.
 */
package com.payu.socketverification.core.base;

import android.os.Binder;

import java.util.concurrent.Callable;

public final class WorkerCallable implements Callable {

    public final BaseAsyncTask task;

    // The actual parameters given by the user.
    public Object[] params;

    public WorkerCallable(BaseAsyncTask task) {
        this.task = task;
    }

    @Override
    public final Object call() {
        // This is set before the work so that TaskFuture.done does not post a second result.
        this.task.started.set(true);
        Object result = null;

        if (Thread.currentThread().isAlive()) {
            try {
                this.task.status = TaskStatus.RUNNING;
                result = this.task.doInBackground(this.params);
                Binder.flushPendingCommands();
            } catch (Throwable tr) {
                this.task.cancelled.set(true);
                throw tr;
            } finally {
                // This runs even when doInBackground throws, so onPostExecute then receives null.
                this.task.postResult(result);
            }
        }

        return result;
    }
}
