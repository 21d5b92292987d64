/*
 * Intercepts key presses on the progress dialog so that the back key closes it and opens the
 * cancel-confirmation dialog instead.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Key listener for the progress dialog.
 */
public final class CancelKeyListener implements DialogInterface.OnKeyListener {

    public final Activity activity;

    public final SocketDialogBase owner;

    public CancelKeyListener(SocketDialogBase owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // back key asks for cancel confirmation
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            dialog.dismiss();
            SocketDialogBase.showCancelDialog(owner, activity);
        }

        // Returning true for every key consumes all key events, so the dialog never handles any
        // key press itself.
        return true;
    }
}
