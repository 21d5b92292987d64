/*
 * Manages the progress dialog shown while a transaction is pending, and the cancel-confirmation
 * flow around it. The progress dialog lives in a static field, so every subclass instance shares
 * one dialog, and it is reused across shows until hide clears it. Pressing back on it goes through
 * CancelKeyListener to showCancelDialog. Those buttons either call onTranscationCancelled or bring
 * the progress dialog back.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.payu.socketverification.R;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.widgets.PayUProgressDialog;

public abstract class SocketDialogBase {

    /**
     * Shared by all instances. Hide and SocketHandler's lifecycle callbacks set it to null so that
     * the next show builds a fresh dialog for the current activity.
     */
    public static PayUProgressDialog progressDialog = null;

    /**
     * Optional layout for the progress dialog; when null, the default dialog settings are applied
     * instead.
     */
    public View customView;

    public abstract void onTranscationCancelled();

    public static void showCancelDialog(SocketDialogBase owner, Activity activity) {
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.payu_network_dialog);
            builder.setCancelable(false);
            builder.setMessage("Do you really want to cancel the transaction ?");
            builder.setPositiveButton("Ok", new ConfirmCancelListener(owner));
            builder.setNegativeButton("Cancel", new DismissCancelListener(owner, activity));
            builder.show();
        }
    }

    public void showProgressDialog(Activity activity) {
        DebugLogger.log("Showing Progress Bar");
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The custom view is used only when the shared dialog is first built. A view set later
            // takes effect only after the dialog has been cleared to null.
            if (progressDialog == null) {
                progressDialog = new PayUProgressDialog(activity, customView);
            }
            progressDialog.setCancelable(false);
            DebugLogger.log("Progress Dialog " + progressDialog);
            if (customView == null) {
                progressDialog.setPayUDialogSettings(activity);
            }
            DebugLogger.log("Progress Dialog showing" + progressDialog);
            if (progressDialog != null && !progressDialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    progressDialog.show();
                } catch (IllegalStateException | WindowManager.BadTokenException e) {
                    if (e.getMessage() != null) {
                        DebugLogger.log("Caught Exception " + e.getMessage());
                    }
                }
                // The key listener is attached again on each successful pass, even if show threw
                // above, so back always routes to the cancel confirmation.
                progressDialog.setOnKeyListener(new CancelKeyListener(this, activity));
            }
        }
    }


    public void hideProgressDialog(Activity activity) {
        if (progressDialog != null && progressDialog.isShowing() && !activity.isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }


    public View getProgressDialogCustomView() {
        return customView;
    }

    public void setProgressDialogCustomView(View progressDialogCustomView) {
        customView = progressDialogCustomView;
    }


}
