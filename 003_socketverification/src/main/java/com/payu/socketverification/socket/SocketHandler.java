/*
 * Creates a socket.io client for a payment's push-service URL. When events are started, it hands
 * that socket and the transaction details to VerifyHandler, which drives verification from then
 * on. One shared instance is used, and createSocket must run before startSocketEvents, or
 * startSocketEvents reports error 1003. The activity callbacks keep the listener in SocketState
 * and close the progress dialog. onActivityDestroyed also cancels VerifyHandler and drops the
 * instance, so the next getInstance builds a new handler.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsConfig;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.interfaces.ActivityCallbacks;
import com.payu.socketverification.interfaces.FragmentListener;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

public class SocketHandler extends SocketDialogBase implements ActivityCallbacks {

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile SocketHandler instance;

    public SocketPaymentResponse paymentResponse;

    public Activity activity;

    public Socket socketClient;

    public FragmentListener fragmentListener;

    /**
     * The unsynchronized null check skips the lock once an instance exists. The second check
     * inside the lock stops two threads that both passed the first check from each creating an
     * instance.
     */
    public static SocketHandler getInstance() {
        if (instance == null) {
            synchronized (SocketHandler.class) {
                if (instance == null) {
                    instance = new SocketHandler();
                }
                return instance;
            }
        } else {
            return instance;
        }
    }

    @Override
    public void onActivityResume(Activity reference) {

    }

    @Override
    public void onActivityPaused(Activity reference) {
        Log.v("PAYU", "Socket onActivityPaused");
    }

    /**
     * Only the dialog is closed here; the socket, listener, activity and instance stay in place,
     * unlike on destroy.
     */
    @Override
    public void onActivityStopped(Activity reference) {
        Log.v("PAYU", "Socket onActivityStopped");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onActivityDestroyed(Activity reference) {
        Log.v("PAYU", "Socket onActivityDestroyed");
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // After the listener is dropped, verification is cancelled and the instance is cleared. A
        // later getInstance then returns a new handler with no activity or socket.
        SocketState.SINGLETON.eventListener = null;
        VerifyHandler.getInstance().onTranscationCancelled();
        this.activity = null;
        instance = null;
    }

    @Override
    public void onTranscationCancelled() {

    }

    /**
     * Stores the listener in the shared SocketState, where the error paths below read it back.
     */
    @Override
    public void onActivityCreated(Activity reference, PayUSocketEventListener payUSocketEventListener) {
        SocketState.SINGLETON.eventListener = payUSocketEventListener;
    }

    /**
     * Builds the client but does not connect; connecting happens in startSocketEvents. The options
     * allow only the websocket transport and up to three reconnection attempts. For a push URL P
     * and a reference id R, the client URL is P + "/upi-response?payuId=" + R.
     */
    public void createSocket(SocketPaymentResponse socketPaymentResponse, Activity activity, PayUSocketEventListener payUSocketEventListener) {
        try {
            IO.Options socketOptions = new IO.Options();
            socketOptions.reconnection = true;
            socketOptions.reconnectionAttempts = 3;
            socketOptions.transports = new String[]{"websocket"};
            String socketPushServiceUrl = socketPaymentResponse.getPushServiceUrl() + "/upi-response?payuId=" + socketPaymentResponse.getReferenceId();
            // reference to parent activity
            this.activity = activity;
            // log socket push service url
            DebugLogger.log("Socket URL > " + socketPushServiceUrl);
            this.paymentResponse = socketPaymentResponse;
            // create socket client
            this.socketClient = IO.socket(socketPushServiceUrl, socketOptions);
            // The catch block reports through the listener already held in SocketState, because
            // the listener passed to this call is stored only after IO.socket succeeds.
            SocketState.SINGLETON.eventListener = payUSocketEventListener;
            // notify back - socket event listener
            if (payUSocketEventListener != null) {
                payUSocketEventListener.onSocketCreated();
            }
        } catch (URISyntaxException e) {
            PayUSocketEventListener payUSocketEventListenerResponse = SocketState.SINGLETON.eventListener;
            if(payUSocketEventListenerResponse != null) {
                payUSocketEventListenerResponse.errorReceived(PayUNetworkConstant.SOCKET_NOT_CREATED, PayUNetworkConstant.SOCKET_NOT_CREATED_MESSAGE);
            }
            DebugLogger.log("Exception " + e.getMessage());

        }

    }

    /**
     * Same steps as the overload above, but it also keeps the fragment listener, which
     * startSocketEvents later passes to VerifyHandler.
     */
    public void createSocket(SocketPaymentResponse socketPaymentResponse, Activity activity, PayUSocketEventListener payUSocketEventListener, FragmentListener fragmentListener) {
        try {
            IO.Options socketOptions = new IO.Options();
            socketOptions.reconnection = true;
            socketOptions.reconnectionAttempts = 3;
            socketOptions.transports = new String[]{"websocket"};
            String socketPushServiceUrl = socketPaymentResponse.getPushServiceUrl() + "/upi-response?payuId=" + socketPaymentResponse.getReferenceId();
            // reference to parent activity
            this.activity = activity;
            this.fragmentListener = fragmentListener;
            // log socket push service url
            DebugLogger.log("Socket URL > " + socketPushServiceUrl);
            this.paymentResponse = socketPaymentResponse;
            // create socket client
            this.socketClient = IO.socket(socketPushServiceUrl, socketOptions);
            SocketState.SINGLETON.eventListener = payUSocketEventListener;
            // notify back - socket event listener
            if (payUSocketEventListener != null) {
                payUSocketEventListener.onSocketCreated();
            }
        } catch (URISyntaxException e) {
            PayUSocketEventListener payUSocketEventListenerResponse = SocketState.SINGLETON.eventListener;
            if(payUSocketEventListenerResponse != null) {
                payUSocketEventListenerResponse.errorReceived(PayUNetworkConstant.SOCKET_NOT_CREATED, PayUNetworkConstant.SOCKET_NOT_CREATED_MESSAGE);
            }
            DebugLogger.log("Exception " + e.getMessage());
        }

    }

    /**
     * Needs a live activity stored by createSocket; when the activity is null, finishing or
     * destroyed, the call does nothing and reports no error. On success it configures
     * VerifyHandler, connects the socket and shows the progress dialog.
     */
    public void startSocketEvents(String merchantKey, String transactionId, PayUSocketEventListener payUSocketEventListener, View customProgressDialogView) {

        DebugLogger.log("Start Socket Events ");
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {

            String initiatorIdentifier = AnalyticsType.PAYU_ANALYTICS.name();
            AnalyticsConfig analyticsConfig = new AnalyticsConfig();
            // The analytics client is built on each call and tagged with the package name followed
            // by the enum constant name.
            analyticsConfig.setInitiatorIdentifier("com.payu.socketverification" + initiatorIdentifier);
            AnalyticsFactory analyticsFactory = new AnalyticsFactory(activity, analyticsConfig);
            PayUAnalytics payUAnalyticsClass = (PayUAnalytics) analyticsFactory.getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
            // register socket event listener
            SocketState.SINGLETON.eventListener = payUSocketEventListener;
            if (socketClient != null && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                // hand the socket and transaction details over to the verify handler
                VerifyHandler verifyHandler = VerifyHandler.getInstance();
                SocketPaymentResponse response = paymentResponse;
                verifyHandler.analytics = payUAnalyticsClass;
                verifyHandler.socket = socketClient;
                verifyHandler.referenceId = merchantKey;
                verifyHandler.transactionId = transactionId;
                verifyHandler.activity = activity;
                verifyHandler.fragmentListener = fragmentListener;
                verifyHandler.verifier = verifyHandler;
                verifyHandler.setProgressDialogCustomView(customProgressDialogView);
                // The no-argument Handler binds to the calling thread's Looper and throws on a
                // thread without one. This method therefore has to be called from a Looper thread,
                // and all polling and timeout callbacks run on that thread.
                verifyHandler.timeoutHandler = new Handler();
                verifyHandler.pollingHandler = new Handler();
                // Server values override the config only when present. A non-numeric string makes
                // Long.parseLong throw NumberFormatException out of this method. The verification
                // interval is in seconds: "5" makes VerifyEmitTask wait 5000 ms between emits.
                if (response != null) {
                    if (response.getSdkUpiPushExpiry() != null) {
                        verifyHandler.config.pushExpiry = Long.parseLong(response.getSdkUpiPushExpiry());
                    }
                    if (response.getSdkUpiVerificationInterval() != null) {
                        verifyHandler.config.verificationInterval = Long.parseLong(response.getSdkUpiVerificationInterval());
                    }
                    if (response.getUpiServicePollInterval() != null) {
                        verifyHandler.config.servicePollInterval = Long.parseLong(response.getUpiServicePollInterval());
                    }
                    if (response.getReferenceId() != null) {
                        verifyHandler.config.referenceId = response.getReferenceId();
                    }
                    if (response.getPushServiceUrl() != null) {
                        verifyHandler.config.pushServiceUrl = response.getPushServiceUrl();
                    }
                }
                verifyHandler.analytics.log(PayUUtils.buildEventJson(verifyHandler.activity.getApplicationContext(), "upi_socket", "VerifyHandler_setSocket", merchantKey, transactionId));

                // register socket listeners and connect
                if (verifyHandler.socket != null) {
                    // Each event gets its own SocketEventListener, and the integer selects its
                    // role: 1 for connect, 2 for connect_error and 3 for disconnect. The listeners
                    // are registered before connect so that no early event is missed.
                    verifyHandler.socket.on("connect", new SocketEventListener(verifyHandler, 1));
                    verifyHandler.socket.on("disconnect", new SocketEventListener(verifyHandler, 3));
                    verifyHandler.socket.on("connect_error", new SocketEventListener(verifyHandler, 2));
                    // io.socket connects on its own event thread rather than on the calling thread.
                    verifyHandler.socket.connect();
                    if (verifyHandler.activity != null && !verifyHandler.activity.isFinishing() && !verifyHandler.activity.isDestroyed()) {
                        verifyHandler.analytics.log(PayUUtils.buildEventJson(verifyHandler.activity.getApplicationContext(), "upi_socket", "VerifyHandler_initSocket", verifyHandler.referenceId, verifyHandler.transactionId));
                        // The dialog shown belongs to VerifyHandler and uses the custom view set
                        // on it above.
                        verifyHandler.showProgressDialog(verifyHandler.activity);
                    }
                }

            } else {
                if (payUSocketEventListener != null) {
                    // Reached only when createSocket never produced a client, because the activity
                    // was already checked in the outer condition.
                    payUSocketEventListener.errorReceived(1003, "Socket is null, please create socket before calling startSocketEvents()");
                }
            }
        }

    }

}
