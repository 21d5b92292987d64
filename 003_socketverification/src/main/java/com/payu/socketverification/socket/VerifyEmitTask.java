/*
 * Runs on the UI thread and sends one "upi-verification" event carrying the config reference id.
 * It then schedules the polling runnable again, so emits repeat every verificationInterval seconds
 * until stopped.
 */
package com.payu.socketverification.socket;

public final class VerifyEmitTask implements Runnable {

    public final VerifyPollRunnable owner;

    public VerifyEmitTask(VerifyPollRunnable owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        VerifyHandler verifyHandler = owner.verifyHandler;
        if (verifyHandler.socket != null) {
            Object[] args = new Object[1];
            args[0] = verifyHandler.config.referenceId;
            verifyHandler.socket.emit("upi-verification", args);
        }

        // schedule the next verification request
        if (verifyHandler.pollingHandler != null && verifyHandler.pollingRunnable != null) {
            // The interval is in seconds, so an interval of 5 gives a 5000 ms delay before the
            // next poll.
            verifyHandler.pollingHandler.postDelayed(verifyHandler.pollingRunnable, verifyHandler.config.verificationInterval * 1000L);
        }

    }
}
