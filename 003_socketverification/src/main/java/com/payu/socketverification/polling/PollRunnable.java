/*
 * Posted on LongPollingTask's poll handler; each run sends one VERIFY request, and the poller's
 * response handling decides whether to queue another.
 */
package com.payu.socketverification.polling;

import com.payu.socketverification.util.DebugLogger;

public final class PollRunnable implements Runnable {

    public final LongPollingTask poller;

    public PollRunnable(LongPollingTask poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        DebugLogger.log("Post Delayed... ");
        poller.sendRequest("VERIFY");
    }
}
