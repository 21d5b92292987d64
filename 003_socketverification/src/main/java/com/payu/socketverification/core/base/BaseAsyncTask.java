/*
 * Runs one background job per instance in the style of Android's AsyncTask. executeOnExecutor
 * calls onPreExecute on the caller's thread, stores the params in the WorkerCallable and submits
 * the TaskFuture that wraps it. The callable runs doInBackground on the executor thread, and the
 * result is posted through a main-looper Handler to onPostExecute. The started and cancelled flags
 * are shared with WorkerCallable and TaskFuture, which check started so that only one of them
 * posts the result.
 */
package com.payu.socketverification.core.base;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseAsyncTask {

    /**
     * Created for every instance but used only by execute(); executeOnExecutor runs on whatever
     * executor the caller passes.
     */
    public final ExecutorService executor;
    public final Handler handler;
    public final WorkerCallable workerCallable;
    public final TaskFuture futureTask;

    // Boolean variables used to signal the state of the task.
    public volatile TaskStatus status = TaskStatus.PENDING;
    /**
     * Set by cancel, and by WorkerCallable when doInBackground throws.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as the worker begins, so TaskFuture.done leaves posting to the worker.
     */
    public final AtomicBoolean started = new AtomicBoolean();

    public BaseAsyncTask() {
        this(0);
    }

    // The argument is not used.
    public BaseAsyncTask(int ignored) {
        this.executor = Executors.newSingleThreadExecutor();
        this.handler = new Handler(Looper.getMainLooper());
        this.workerCallable = new WorkerCallable(this);
        this.futureTask = new TaskFuture(this, this.workerCallable);
    }

    public abstract void onPreExecute();

    public abstract Object doInBackground(Object... params);

    public abstract void onPostExecute(Object result);

    @MainThread
    @SafeVarargs
    @SuppressWarnings("unused")
    public final void onProgressUpdate(Object... values) {
    }

    @MainThread
    public final BaseAsyncTask execute(Object... params) {
        BaseAsyncTask task = executeOnExecutor(this.executor, params);
        // The task's one run is queued, so the executor's thread ends once it is done.
        this.executor.shutdown();
        return task;
    }

    @MainThread
    public final BaseAsyncTask executeOnExecutor(Executor exec, Object... params) {
        // The status leaves PENDING on the first call and never returns to it, so any second call
        // throws. FINISHED is set only by subclasses, as PayUNetworkAsyncTask does.
        if (status != TaskStatus.PENDING) {
            switch (status) {
                case RUNNING: {
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                }
                case FINISHED: {
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
                }
            }
        }

        status = TaskStatus.RUNNING;
        onPreExecute();
        this.workerCallable.params = params;
        exec.execute(this.futureTask);
        return this;
    }

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return this.cancelled.get();
    }

    /**
     * If the future is cancelled before the worker starts, TaskFuture.done posts null, so
     * onPostExecute still runs once, with null.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        this.cancelled.set(true);
        return this.futureTask.cancel(mayInterruptIfRunning);
    }

    public final Object get() throws InterruptedException, ExecutionException {
        return this.futureTask.get();
    }

    public final Object get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException {
        return this.futureTask.get(timeout, unit);
    }

    public final void postResult(final Object result) {
        this.handler.post(() -> onPostExecute(result));
    }
}
