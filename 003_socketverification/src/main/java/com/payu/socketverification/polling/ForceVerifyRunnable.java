/*
 * Holds the poller it was built with, and each time it runs it sends that poller one FINISH
 * request. Running it twice sends two.
 */
package com.payu.socketverification.polling;

import com.payu.socketverification.util.DebugLogger;

/**
 * Runs when long polling has waited the push expiry: it sends the FINISH request.
 */
public final class ForceVerifyRunnable implements Runnable {

    public final LongPollingTask poller;

    public ForceVerifyRunnable(LongPollingTask poller) {
        this.poller = poller;
    }

    @Override
    public final void run() {
        DebugLogger.log("Finish after push expiry... ");
        poller.sendRequest("FINISH");
    }
}
