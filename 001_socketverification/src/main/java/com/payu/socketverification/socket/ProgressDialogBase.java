/*
 * Shows one blocking progress dialog, held in a static field that every subclass shares, for an
 * Activity that must still be alive. Pressing back closes it and asks the user to confirm
 * cancelling. Confirming calls the subclass's onTranscationCancelled hook, and declining shows the
 * progress dialog again. hideProgressDialog dismisses the dialog and clears the shared reference,
 * so the next show builds a fresh dialog using the current custom view.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.payu.socketverification.R;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.widgets.PayUProgressDialog;

public abstract class ProgressDialogBase {

    /**
     * Only read when a new dialog is constructed, so a view set while a dialog already exists
     * takes effect only after the shared reference has been cleared.
     */
    View customView;
    /**
     * Static, so every ProgressDialogBase subclass shows and dismisses the same dialog; null means
     * none has been built yet.
     */
    public static PayUProgressDialog progressDialog;

    public void showProgressDialog(final Activity activity) {
        DebugLogger.log("Showing Progress Bar");

        // Nothing is shown for a null, finishing or destroyed Activity, because a dialog cannot
        // attach a window to it.
        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {

            // Reusing an existing dialog keeps repeated calls from stacking several dialogs.
            if (progressDialog == null) {
                progressDialog = new PayUProgressDialog(activity, customView);
            }
            progressDialog.setCancelable(false);
            DebugLogger.logWithTag("PayU","Progress Dialog " + progressDialog);
            // The default PayU dialog settings apply only when no custom view was supplied.
            if (customView == null)
                progressDialog.setPayUDialogSettings(activity);

            DebugLogger.logWithTag("PayU","Progress Dialog showing" + progressDialog);

            // Calling this while the dialog is already visible does nothing more.
            if (progressDialog != null && !progressDialog.isShowing()) {
                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                    progressDialog.show();
                    progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                dialog.dismiss();
                                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                    AlertDialog.Builder alertDialogBuilder =
                                            new AlertDialog.Builder(activity, R.style.payu_network_dialog);
                                    // Not cancelable, so the user must press Ok or Cancel to leave
                                    // the confirmation.
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.setMessage("Do you really want to cancel the transaction ?");
                                    alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            onTranscationCancelled();
                                            dialogInterface.dismiss();
                                        }
                                    });
                                    alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            // The shared reference still points at the dismissed
                                            // dialog, so this shows that same instance again
                                            // rather than building a new one.
                                            showProgressDialog(activity);
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();

                                    alertDialog.show();
                                }
                            }
                            // Returning true consumes every key event, so no key other than back
                            // can close the dialog through default handling.
                            return true;
                        }
                    });
                }
            }


        }
    }

    /**
     * The reference is cleared even when the dialog was not showing, so the next show always
     * constructs a new dialog; activity is dereferenced only when a dialog is showing.
     */
    public void hideProgressDialog(Activity activity) {
        if (null != progressDialog && progressDialog.isShowing() && !activity.isFinishing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * Called when the user confirms cancelling from the back-key prompt.
     */
    public abstract void onTranscationCancelled();

    public View getProgressDialogCustomView() {
        return customView;
    }

    public void setProgressDialogCustomView(View progressDialogCustomView) {
        this.customView = progressDialogCustomView;
    }
}
