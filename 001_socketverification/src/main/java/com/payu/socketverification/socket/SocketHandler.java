/*
 * Keeps a single handler that opens a Socket.IO websocket to a payment's push-service URL and
 * hands it to UpiSocketVerifier, which carries out the verification. createSocket must run first:
 * it stores the Activity, copies logging flags from the app's manifest meta-data into SocketState,
 * builds the socket and notifies the listener. startSocketEvents then configures the verifier,
 * applies timing values sent by the server, and connects. Lifecycle callbacks close the shared
 * progress dialog, and destroying the Activity cancels the verifier and drops the singleton.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.R;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;

public class SocketHandler extends ProgressDialogBase
        implements ActivityCallbacks {


    /**
     * Null until createSocket succeeds; while it is null, startSocketEvents reports error 1003.
     */
    private Socket socket;
    /**
     * Volatile so that a thread reading it outside the lock sees a fully constructed handler.
     */
    private static volatile SocketHandler instance;
    private Activity activity;
    private SocketPaymentResponse paymentResponse;

    /**
     * Double-checked locking: the outer check avoids locking once the handler exists, and the
     * inner check stops two threads that both saw null from each creating one.
     */
    public static SocketHandler getInstance() {
        if (null == instance) {
            synchronized (SocketHandler.class) {
                if (null == instance) {
                    instance = new SocketHandler();
                }
            }
        }
        return instance;
    }

    private SocketHandler() {
    }

    public void createSocket(SocketPaymentResponse paymentResponse, Activity activity, PayUSocketEventListener payUSocketEventListener) {
        try {
            IO.Options options = new IO.Options();
            // The client reconnects up to 3 times and uses only the websocket transport, with no
            // HTTP polling fallback.
            options.reconnection = true;
            options.reconnectionAttempts = 3;
            options.transports = new String[]{"websocket"};
            // For example, base URL B and reference id R give B/upi-response?payuId=R.
            String url = paymentResponse.getPushServiceUrl() + "/upi-response?payuId=" + paymentResponse.getReferenceId();

            // Stored before the liveness check, so startSocketEvents later uses this Activity even
            // when the meta-data was skipped.
            this.activity = activity;
            try {
                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {

                    ApplicationInfo ai = activity.getPackageManager()
                            .getApplicationInfo(
                                    activity.getPackageName(),
                                    PackageManager.GET_META_DATA
                            );

                    Bundle aBundle = ai.metaData;
                    // The app may declare no meta-data at all; keep the defaults then.
                    if (null != aBundle) {
                        // Bundle.getBoolean returns false when the key is absent, and getInt falls
                        // back to Log.ASSERT, Android's highest log priority.
                        boolean isEnabled = aBundle.getBoolean(activity.getString(R.string.payu_logging_enabled));
                        int logsLevel = aBundle.getInt(activity.getString(R.string.payu_logs_level), Log.ASSERT);

                        Log.v("PAYU", "Logging Enabledd " + isEnabled);
                        Log.v("PAYU","Logs Level " + logsLevel);

                        SocketState.SINGLETON.logLevel = logsLevel;
                        SocketState.SINGLETON.debugEnabled = isEnabled;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package entry is only logged; socket creation continues with whatever
                // SocketState already holds.
                Log.v("PAYU","Exception metadata "+ e.getMessage());
                e.printStackTrace();
            }
            DebugLogger.logWithTag("PAYU", "Socket URL > " + url);

            this.paymentResponse = paymentResponse;
            // Builds the client without connecting; a malformed URL throws URISyntaxException into
            // the catch below.
            socket = IO.socket(url, options);
            SocketState.SINGLETON.eventListener = payUSocketEventListener;
            if(null != SocketState.SINGLETON.eventListener){
                SocketState.SINGLETON.eventListener.onSocketCreated();

            }
        } catch (URISyntaxException e) {
            // The listener passed to this call has not been stored yet, so the error goes to the
            // listener SocketState already held, if any.
            if(null != SocketState.SINGLETON.eventListener){
                SocketState.SINGLETON.eventListener
                        .errorReceived(PayUNetworkConstant.SOCKET_NOT_CREATED, PayUNetworkConstant.SOCKET_NOT_CREATED_MESSAGE);
            }
            DebugLogger.logWithTag("PAYU", "Exception " + e.getMessage());
        }

    }

    public void startSocketEvents(String merchantKey, String txnId,
                                  PayUSocketEventListener payUSocketEventListener,
                                  View customProgressDialogView) {
        DebugLogger.logWithTag("PAYU" ,"Start Socket Events ");
        // When the Activity is gone, the method returns without calling any listener.
        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
            PayUAnalytics analytics = PayUAnalytics.getInstance(activity, "local_cache_analytics");

            SocketState.SINGLETON.eventListener = payUSocketEventListener;
            // Reports 1003 when createSocket has not produced a socket.
            if (socket == null || activity == null || activity.isFinishing() || activity.isDestroyed()) {
                if (payUSocketEventListener != null)
                    payUSocketEventListener
                            .errorReceived(1003,
                                    "Socket is null, please create socket before calling startSocketEvents()");

                return;
            }

            // The verifier is set as its own response listener; it receives the merchant key
            // through setTxnId and the txnId through setSessionId.
            UpiSocketVerifier
                    .getInstance()
                    .setAnalytics(analytics)
                    .setSocket(socket)
                    .setTxnId(merchantKey)
                    .setSessionId(txnId)
                    .setPaymentResponse(paymentResponse)
                    .setActivity(activity)
                    .setVerifyResponseListener(UpiSocketVerifier.getInstance())
                    .setProgressDialogCustomView(customProgressDialogView)
                    .setHandler()
                    .setPingHandler();

            // Server-provided intervals override the verifier's defaults.
            if (null != UpiSocketVerifier.getInstance().getPaymentResponse()) {
                // Each value arrives as a string and is parsed with Long.parseLong; the Timeouts
                // fields are static, so an override stays in effect for later transactions until
                // it is replaced.
                if (null != UpiSocketVerifier.getInstance().getPaymentResponse().getSdkUpiPushExpiry()) {
                    UpiSocketVerifier.Timeouts.LONG_POLL_TIMEOUT =
                            Long.parseLong(UpiSocketVerifier.getInstance().getPaymentResponse().getSdkUpiPushExpiry());
                }
                if (null != UpiSocketVerifier.getInstance().getPaymentResponse().getSdkUpiVerificationInterval()) {
                    UpiSocketVerifier.Timeouts.PING_INTERVAL =
                            Long.parseLong(UpiSocketVerifier.getInstance().getPaymentResponse().getSdkUpiVerificationInterval());
                }

                if (null != UpiSocketVerifier.getInstance().getPaymentResponse().getUpiServicePollInterval()) {
                    UpiSocketVerifier.Timeouts.RETRY_DELAY =
                            Long.parseLong(UpiSocketVerifier.getInstance().getPaymentResponse().getUpiServicePollInterval());
                }
            }

            // Connecting last means the connection uses the overridden timeouts.
            UpiSocketVerifier
                    .getInstance()
                    .connect();
        }
    }


    /**
     * Left empty, so confirming cancellation from this handler's own dialog triggers nothing here.
     */
    @Override
    public void onTranscationCancelled() {
    }

    @Override
    public void onActivityResume(Activity reference) {
    }

    @Override
    public void onActivityPaused(Activity reference) {
        Log.v("PAYU", "Socket onActivityPaused");
        // Closes the dialog shared by all ProgressDialogBase subclasses; clearing the reference
        // makes the next show build a new dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityStopped(Activity reference) {
        Log.v("PAYU","Socket onActivityStopped");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityCreated(Activity reference, PayUSocketEventListener payUSocketEventListener) {
        // Only replaces the listener; the socket and verifier stay untouched.
        SocketState.SINGLETON.eventListener = payUSocketEventListener;
    }

    @Override
    public void onActivityDestroyed(Activity reference) {
        Log.v("PAYU", "Socket onActivityDestroyed");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Cleared first, then the verifier is cancelled; nulling instance makes the next
        // getInstance build a fresh handler, which needs createSocket before startSocketEvents.
        SocketState.SINGLETON.eventListener = null;

        UpiSocketVerifier.getInstance().onTranscationCancelled();

        this.activity = null;
        instance = null;

    }

}
