/*
 * A polling tick run by the polling handler. It moves to the UI thread to emit only while the
 * activity is alive; otherwise nothing reschedules it and polling stops.
 */
package com.payu.socketverification.socket;

public final class VerifyPollRunnable implements Runnable {

    public final VerifyHandler verifyHandler;

    public VerifyPollRunnable(VerifyHandler verifyHandler) {
        this.verifyHandler = verifyHandler;
    }

    @Override
    public final void run() {
        if (verifyHandler.activity != null && !verifyHandler.activity.isFinishing() && !verifyHandler.activity.isDestroyed()) {
            verifyHandler.activity.runOnUiThread(new VerifyEmitTask(this));
        }
    }

}
