package com.payu.socketverification.core.base;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Posts a result only when the callable never started, for example when it was cancelled before
 * running. This keeps onPostExecute to one call per task.
 */
public final class TaskFuture extends FutureTask {

    public final BaseAsyncTask task;

    public TaskFuture(final BaseAsyncTask task, WorkerCallable workerCallable) {
        super(workerCallable);

        this.task = task;
    }

    @Override
    public final void done() {
        try {
            final Object result = get();
            if (task.started.get()) {
                // The result has already been posted in the worker callable.
                return;
            }

            task.postResult(result);
        } catch (InterruptedException e) {
            // cannot happen.
        } catch (ExecutionException e) {
            // When doInBackground threw, the worker has already posted null. The failure is still
            // rethrown here, on the executor thread.
            throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
        } catch (final CancellationException e) {
            if (task.started.get()) {
                // The result has already been posted in the worker callable.
                return;
            }

            task.postResult(null);
        }
    }
}
