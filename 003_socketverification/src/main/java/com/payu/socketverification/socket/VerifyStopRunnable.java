/*
 * Ends socket verification: it removes pending polling and timeout callbacks, clears both
 * handlers, then passes control to finishUsingHttp.
 */
package com.payu.socketverification.socket;

public final class VerifyStopRunnable implements Runnable {

    public final VerifyHandler verifyHandler;

    public VerifyStopRunnable(VerifyHandler verifyHandler) {
        this.verifyHandler = verifyHandler;
    }

    @Override
    public final void run() {
        if (verifyHandler.pollingHandler != null && verifyHandler.pollingRunnable != null) {
            verifyHandler.pollingHandler.removeCallbacks(verifyHandler.pollingRunnable);
        }

        if (verifyHandler.timeoutHandler != null && verifyHandler.timeoutRunnable != null) {
            verifyHandler.timeoutHandler.removeCallbacks(verifyHandler.timeoutRunnable);
        }

        // Clearing the handlers also stops a VerifyEmitTask already queued on the UI thread from
        // rescheduling, because that task checks pollingHandler for null first.
        verifyHandler.timeoutHandler = null;
        verifyHandler.pollingHandler = null;
        VerifyHandler.finishUsingHttp(verifyHandler);
    }
}
