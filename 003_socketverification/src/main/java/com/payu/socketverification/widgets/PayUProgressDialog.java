/*
 * Shows a full-screen progress dialog that hosts either a caller-supplied view or a default layout
 * whose loader image is animated by LoaderHelper; the back key can cancel it, but touches outside
 * cannot.
 */
package com.payu.socketverification.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.socketverification.R;
import com.payu.socketverification.util.LoaderHelper;

public class PayUProgressDialog extends Dialog {

    public PayUProgressDialog(Context context, View dialogLayout) {
        super(context, R.style.Theme_AppCompat_Light_NoActionBar);
        // The context must be an Activity, because this cast throws ClassCastException for any
        // other context before any layout is set.
        Activity act = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);

        // A supplied view replaces the default layout completely, so no loader animation is
        // started for it.
        if (dialogLayout != null) {
            //Remove layout from existing parent if already available.
            if (dialogLayout.getParent() != null)
                ((ViewGroup) dialogLayout.getParent()).removeView(dialogLayout);
            // Android lets a view have only one parent, so the detachment above keeps this call
            // from failing.
            this.setContentView(dialogLayout);
        } else {
            View defaultLayout = inflater.inflate(R.layout.payu_prog_dialog_upisdk, null, false);
            this.setContentView(defaultLayout);
            TextView messageText = (TextView) defaultLayout.findViewById(R.id.tvMessage);

            ImageView imageView = (ImageView) defaultLayout.findViewById(R.id.upi_payu_loader);
            LoaderHelper.showLoader(imageView, act);

        }
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(false);
    }

    public void setText(String message) {
    }


    public void setPayUDialogSettings(Context context) {
    }

}
