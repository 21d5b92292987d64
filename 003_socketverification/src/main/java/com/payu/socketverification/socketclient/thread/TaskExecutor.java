package com.payu.socketverification.socketclient.thread;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs socket connect and close work off the calling thread, one task at a time.
 */
public final class TaskExecutor {

    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
