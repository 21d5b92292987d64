/*
 * Builds a Socket.IO client for one UPI payment and then starts listening on it through the shared
 * UpiSocketVerifier singleton. createSocket must run first: it reads logging settings from the
 * app's manifest meta-data, builds the socket URL from the payment response and stores the socket
 * and response. startSocketEvents then copies the socket, merchant key, transaction id, activity
 * and timing values into the verifier, registers connection listeners, connects and shows a
 * progress dialog. The activity lifecycle callbacks dismiss that dialog, and onActivityDestroyed
 * also clears the shared listener, cancels the verifier and drops this singleton so the next
 * getInstance starts fresh.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.R;
import com.payu.socketverification.bean.PayUSingletonConfig;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.PayULogger;
import com.payu.socketverification.util.PayUNetworkConstant;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketHandler extends BaseSocketHandler implements ActivityCallbacks {

    /**
     * volatile so that a thread reading the field outside the lock in getInstance sees a fully
     * built object, not one still being constructed.
     */
    private static volatile SocketHandler instance = null;
    private Socket socket;
    private SocketPaymentResponse paymentResponse;
    private Activity activity;

    public static SocketHandler getInstance() {
        if (instance == null) {
            synchronized (SocketHandler.class) {
                if (instance == null) {
                    instance = new SocketHandler();
                }
                return instance;
            }
        }
        return instance;
    }

    private SocketHandler() {
    }

    /**
     * Only builds the socket and does not connect it; connecting happens in startSocketEvents,
     * which reports SOCKET_NULL if this method never ran or failed.
     */
    public void createSocket(SocketPaymentResponse paymentResponse, Activity activity, PayUSocketEventListener eventListener) {
        try {
            IO.Options socketOptions = new IO.Options();
            // The client retries a dropped connection up to 3 times and uses only the websocket
            // transport, with no polling fallback.
            socketOptions.reconnection = true;
            socketOptions.reconnectionAttempts = 3;
            socketOptions.transports = new String[]{"websocket"};
            // Base URL B and reference id 42 give B/upi-response?payuId=42; the base is used as
            // given, so a trailing slash on it yields a double slash.
            String url = paymentResponse.getPushServiceUrl() +
                    "/upi-response?payuId="
                    + paymentResponse.getReferenceId();
            this.activity = activity;
            try{
                if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()){
                 // GET_META_DATA is required, otherwise metaData is not filled in.
                 ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                // An app that declares no meta-data has no bundle; the settings then stay as they are.
                if (bundle != null) {
                // A missing logging key reads as false and a missing level key as 7.
                boolean enabled = bundle.getBoolean(activity.getString(R.string.payu_logging_enabled));
                int logsLevel = bundle.getInt(activity.getString(R.string.payu_logs_level), 7);
                Log.v("PayU", "Logging Enabledd " + enabled);
                Log.v("PayU", "Logs Level " + logsLevel);
                PayUSingletonConfig.SINGLETON.logsLevel = logsLevel;
                PayUSingletonConfig.SINGLETON.loggingEnabled = enabled; }}

            }catch(PackageManager.NameNotFoundException test){
                PayULogger.log("PayU","Exception metadata "+test.getMessage());
                test.printStackTrace();
            }

            PayULogger.log("PayU","Socket URL > "+url);
            this.paymentResponse = paymentResponse;
            // The socket field is replaced on each call, so only the latest socket is handed to
            // the verifier later.
            this.socket = IO.socket(url, socketOptions);

            // The new listener is stored and told of creation only on success; on
            // URISyntaxException below, only a listener stored by an earlier call, if any, hears
            // SOCKET_NOT_CREATED.
            PayUSingletonConfig.SINGLETON.socketEventListener = eventListener;
            if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                PayUSingletonConfig.SINGLETON.socketEventListener.onSocketCreated();
            }
        } catch (URISyntaxException e) {
            if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(PayUNetworkConstant.SOCKET_NOT_CREATED
                        , "Socket is not created ");
            }

            Log.v("PayU", "Exception " + e.getMessage());
        }
    }

    /**
     * Start the socket events.
     */

    public void startSocketEvents(String merchantKey, String txnId, PayUSocketEventListener eventListener, View view) {
        Log.v("PayU", "Start Socket Events ");
        // While the activity is null, finishing or destroyed, the whole method does nothing and
        // reports no error.
        if(activity!=null && !activity.isFinishing() && !activity.isDestroyed()) {
            PayUAnalytics analytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");
            PayUSingletonConfig.SINGLETON.socketEventListener = eventListener;
            if (this.socket != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

                // The verifier is a singleton, so these assignments overwrite whatever an earlier
                // payment left in it.
                UpiSocketVerifier verifier = UpiSocketVerifier.getInstance();
                verifier.analytics = analytics;
                verifier.socket = this.socket;
                verifier.merchantKey = merchantKey;
                verifier.txnId = txnId;
                verifier.paymentResponse = this.paymentResponse;
                verifier.activity = activity;
                // The verifier receives its own verify responses.
                verifier.responseListener = verifier;
                verifier.setProgressDialogCustomView(view);
                // new Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one, such as the main thread.
                verifier.expiryHandler = new Handler();
                verifier.verifyHandler = new Handler();
                if (verifier.paymentResponse != null) {
                    if (verifier.paymentResponse.getSdkUpiPushExpiry() != null) {
                        // These values arrive as strings; a non-numeric one throws
                        // NumberFormatException, which nothing in this method catches.
                        UpiSocketVerifier.Timings.upiPushExpiry = Long.parseLong(verifier.paymentResponse.getSdkUpiPushExpiry());
                    }
                    if (verifier.paymentResponse.getSdkUpiVerificationInterval() != null) {
                        UpiSocketVerifier.Timings.verificationInterval = Long.parseLong(verifier.paymentResponse.getSdkUpiVerificationInterval());
                    }
                    if (verifier.paymentResponse.getUpiServicePollInterval() != null) {
                        UpiSocketVerifier.Timings.servicePollInterval = Long.parseLong(verifier.paymentResponse.getUpiServicePollInterval());
                    }
                }

                UpiSocketVerifier connector = UpiSocketVerifier.getInstance();
                if (connector.socket != null) {
                    // connect_error and connect_timeout both map to the ERROR event, so the
                    // verifier handles them the same way.
                    connector.socket.on("connect", connector.createListener(UpiSocketVerifier.SocketEvent.CONNECT));
                    connector.socket.on("disconnect", connector.createListener(UpiSocketVerifier.SocketEvent.DISCONNECT));
                    connector.socket.on("connect_error", connector.createListener(UpiSocketVerifier.SocketEvent.ERROR));
                    connector.socket.on("connect_timeout", connector.createListener(UpiSocketVerifier.SocketEvent.ERROR));
                    connector.socket.connect();
                    if (connector.activity != null && !connector.activity.isFinishing() && !connector.activity.isDestroyed()) {
                        connector.showProgressDialog(connector.activity);
                    }
                }
            } else {
                if (null != eventListener) {
                    eventListener.errorReceived(PayUNetworkConstant.SOCKET_NULL
                            , "Socket is null, please create " +
                                    "socket before calling startSocketEvents()");
                }
            }
        }
    }


    @Override
    public void onTranscationCancelled() {

    }

    @Override
    public void onActivityResume(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Setting progressDialog to null after dismissing makes a later pause, stop or destroy
        // skip it.
        Log.v("PAYU","Socket onActivityPaused");
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.v("PAYU","Socket onActivityStopped");
        if(progressDialog!=null && progressDialog.isShowing() ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Re-registers the listener in the shared config, for example when the activity is recreated.
     */
    @Override
    public void onActivityCreated(Activity activity, PayUSocketEventListener eventListenerSt) {
       PayUSingletonConfig.SINGLETON.socketEventListener = eventListenerSt;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.v("PAYU","Socket onActivityDestroyed");

        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;

        }
        // The shared listener is cleared before the verifier is cancelled.
        PayUSingletonConfig.SINGLETON.socketEventListener  = null;
        UpiSocketVerifier.getInstance().onTranscationCancelled();
        this.activity = null;
        // Dropping the instance means the stored socket and payment response are gone; a later
        // startSocketEvents reports SOCKET_NULL until createSocket runs again.
        instance = null; // set to null

    }
}
