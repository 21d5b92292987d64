/*
 * A cancelable loading dialog that shows either a view supplied by the caller or a default layout
 * with a description line. setPayUDialogSettings starts a Timer that swaps four loader icons into
 * the view's R.id.imageView every 500 ms, posting each swap to the UI thread of the owning
 * Activity, and the dismiss listener it installs stops that timer. The constructor must run first
 * because it fixes contentView, and setText works only when the default layout was used.
 */
package com.payu.socketverification.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.payu.socketverification.R;
import com.payu.socketverification.util.PayUUtils;

import java.util.Timer;
import java.util.TimerTask;

public class PayUProgressDialog extends Dialog {

    Timer refreshTimer = null;
    private Activity activity;
    private TextView descriptionView;
    private View contentView = null;

    public PayUProgressDialog(Context context, View progressView) {
        super(context, R.style.payu_progress_dialog);
        // Throws ClassCastException unless the context is an Activity; the Activity is needed to
        // post to the UI thread and to check whether it is finishing.
        activity = (Activity) context;
        LayoutInflater inflater = LayoutInflater.from(context);
        if (progressView != null) {
            contentView = progressView;
            // A view can have only one parent, so it is detached first; setContentView would
            // otherwise throw IllegalStateException.
            if (progressView.getParent() != null)
                ((ViewGroup) progressView.getParent()).removeView(progressView);
            setContentView(contentView);
        } else {
            contentView = inflater.inflate(R.layout.cb_prog_dialog_upisdk, null, false);
            setContentView(contentView);
            // descriptionView is assigned only here, so with a custom progressView it stays null.
            descriptionView = contentView.findViewById(R.id.dialog_desc);
        }
        // The back button dismisses the dialog, but touches outside it do not.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawableCompat(Context context, int drawableResourceId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(drawableResourceId, context.getTheme());
        } else {
            return context.getResources().getDrawable(drawableResourceId);
        }
    }

    public void setPayUDialogSettings(Context ctx) {
        final Drawable[] icons = {
                getDrawableCompat(ctx.getApplicationContext(), R.drawable.l_icon1),
                getDrawableCompat(ctx.getApplicationContext(), R.drawable.l_icon2),
                getDrawableCompat(ctx.getApplicationContext(), R.drawable.l_icon3),
                getDrawableCompat(ctx.getApplicationContext(), R.drawable.l_icon4),
        };
        final ImageView imageView = contentView.findViewById(R.id.imageView);

        // Stops any timer from an earlier call so that two timers never cycle the same ImageView.
        PayUUtils.cancelTimer(refreshTimer);
        refreshTimer = new Timer();
        // Cycle through the loader icons every 500 ms
        refreshTimer.scheduleAtFixedRate(new TimerTask() {
            // Starts at -1 so the first tick shows icons[0]; with four icons the sequence is 0, 1,
            // 2, 3, 0, and so on.
            int index = -1;

            @Override
            public synchronized void run() {
                // Ticks are skipped while the activity is finishing or destroyed, so no view
                // update is posted to a dead UI.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (activity != null) {
                                // index changes only inside the UI-thread runnable, so updates
                                // never overlap.
                                index++;
                                if (index >= icons.length) {
                                    index = 0;
                                }
                                imageView.setImageBitmap(null);
                                imageView.destroyDrawingCache();
                                imageView.refreshDrawableState();
                                imageView.setImageDrawable(icons[index]);
                            }
                        }
                    });
                }
            }
        }, 0, 500);
        // Replaces any dismiss listener set earlier; dismissing is what stops the timer.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                PayUUtils.cancelTimer(refreshTimer);
            }
        });
    }

    /**
     * Throws NullPointerException when a custom progressView was passed, since descriptionView is
     * then null.
     */
    public void setText(String text) {
        descriptionView.setText(text);
    }
}
