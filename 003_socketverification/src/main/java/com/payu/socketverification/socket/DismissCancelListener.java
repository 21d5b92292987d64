/*
 * Handles the negative button of the cancel dialog: it closes the confirmation and shows the
 * owner's progress dialog again, returning the screen to the waiting state.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.payu.socketverification.util.DebugLogger;

public final class DismissCancelListener implements DialogInterface.OnClickListener {

    public final Activity activity;

    public final SocketDialogBase owner;

    public DismissCancelListener(SocketDialogBase owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {

        try {
            dialog.dismiss();
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            if (e.getMessage() != null) {
                DebugLogger.log("Caught Exception " + e.getMessage());
            }
        }
        // This runs after the try block, so the progress dialog comes back even when dismissing
        // the confirmation threw and was only logged.
        owner.showProgressDialog(activity);
    }
}
