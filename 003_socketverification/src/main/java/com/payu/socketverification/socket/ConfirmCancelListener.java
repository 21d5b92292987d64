/*
 * Handles the confirm button of the cancel dialog: it tells the owner the transaction was
 * cancelled, then dismisses the dialog.
 */
package com.payu.socketverification.socket;

import android.content.DialogInterface;
import android.view.WindowManager;

import com.payu.socketverification.util.DebugLogger;

public final class ConfirmCancelListener implements DialogInterface.OnClickListener {

    public final SocketDialogBase owner;

    public ConfirmCancelListener(SocketDialogBase owner) {
        this.owner = owner;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The owner is notified before the dismiss, so cancellation still runs when dismiss throws
        // because the window is already gone.
        owner.onTranscationCancelled();
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            if (e.getMessage() != null) {
                DebugLogger.log("Caught Exception " + e.getMessage());
            }
        }
    }
}
