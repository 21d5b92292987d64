/*
 * Watches a UPI payment's outcome over a socket.io connection and reports the final status to the
 * listener held in SocketState.SINGLETON. Listeners from createEventListener run on the activity's
 * UI thread. On connect they subscribe to the two result events, start a repeating ping that sends
 * the payment's reference id, and arm a timeout that switches to an HTTP POST to the push
 * service's /upi/finish endpoint. A fourth connection error hands the work to UpiVerifier long
 * polling. Socket, long-polling and HTTP results all go through handleResult, which logs analytics
 * and reports success, failure or cancel, while cleanup tears down socket listeners, handlers and
 * pending polls.
 */
package com.payu.socketverification.socket;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.payu.payuanalytics.analytics.PayUAnalytics;
import com.payu.socketverification.upi.UpiVerifier;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as one shared object. Its state lives in fields that the listeners and runnables below read
 * at the moment they run, not when they were created.
 */
public class UpiSocketVerifier extends ProgressDialogBase implements IVerifyResponse, PayuNetworkAsyncTaskInterface {

    private static long defaultTimeout = 30000;
    /**
     * Every UI-thread hop, analytics log and dialog call first checks that this is non-null and
     * neither finishing nor destroyed. onTranscationCancelled sets it to null, after which all of
     * those steps are skipped.
     */
    Activity activity;
    Socket socket;
    /**
     * Becomes null after stopHandlers, which also keeps a later connectEvent from arming the
     * timeout and ping.
     */
    Handler timeoutHandler;
    Handler pingHandler; // generates ping
    PayUAnalytics analytics;
    String txnId;
    String sessionId;
    IVerifyResponse verifyResponseListener;
    SocketPaymentResponse paymentResponse;
    /**
     * Created only on the fourth connection error; cleanup cancels its pending polls while it is
     * set.
     */
    private UpiVerifier longPollingVerifier;
    /**
     * Static, so the count is shared rather than per object; resetState sets it back to zero. Long
     * polling starts only when it equals exactly 4, so a fifth or later error does not start
     * another poller.
     */
    private static int errorCount = 0;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads; onTranscationCancelled clears it.
     */
    private static volatile UpiSocketVerifier instance = null;

    private UpiSocketVerifier() {
    }

    /**
     * Lazily builds the single verifier; the second null check inside the lock stops two threads
     * that both saw null from creating two objects.
     */
    public static UpiSocketVerifier getInstance() {
        if (instance == null) {
            synchronized (UpiSocketVerifier.class) {
                if (instance == null) {
                    instance = new UpiSocketVerifier();
                }
            }
        }
        return instance;
    }

    /**
     * Ping loop: each run hops to the UI thread, emits "upi-verification" with the reference id,
     * and then schedules itself again.
     */
    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (socket != null) {
                            // paymentResponse must already be set when the ping runs, because its
                            // reference id is read on every emit.
                            socket.emit("upi-verification", paymentResponse.getReferenceId());
                        }
                        // Reposting makes the ping repeat every pingInterval seconds (5 → 5000 ms)
                        // until stopHandlers removes the callback and nulls pingHandler, which
                        // makes this check fail.
                        if (pingHandler != null && pingRunnable != null) {
                            pingHandler.postDelayed(pingRunnable, Timeouts.pingInterval * 1000);
                        }
                    }
                });
            }
        }
    };

    /**
     * Stops the ping and timeout loops; safe to call repeatedly because every step checks for null
     * first.
     */
    private void stopHandlers() {
        if (pingHandler != null && pingRunnable != null) {
            pingHandler.removeCallbacks(pingRunnable);
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        // Nulling the handlers also stops a ping already running on the UI thread from reposting
        // itself.
        timeoutHandler = null;
        pingHandler = null;
    }

    private void disconnectSocket() {
        if (socket != null) {
            createEventListener(SocketEvent.connectEvent);
            createEventListener(SocketEvent.connectErrorEvent);
            createEventListener(SocketEvent.disconnectEvent);
            createEventListener(SocketEvent.upiUpdateEvent);
            createEventListener(SocketEvent.upiVerificationEvent);

            // off(name) drops every listener registered for that event name, including the result
            // listeners added on connect, so none of them receive events after the disconnect.
            socket.off("connect");
            socket.off("disconnect");
            socket.off("connect_error");
            socket.off("connect_timeout");
            socket.off("upi-update");
            socket.off("upi-verification-response");

            socket.disconnect();
        } else {
            DebugLogger.logWithTag("PAYU", "Disconnect socket. Some fields are null");
        }
        // State is reset even when there is no socket, so the error count is cleared and the
        // dialog hidden either way.
        resetState();
    }

    /**
     * Zeroes the shared connection-error counter and hides the progress dialog only while the
     * activity is still alive.
     */
    private void resetState() {
        errorCount = 0;
        if (activity != null && !activity.isFinishing() &&!activity.isDestroyed()) {
            hideProgressDialog(activity);
        }
    }

    /**
     * The event code is fixed when the listener is built, so one factory serves all five socket
     * events. Each call hops to the activity's UI thread; if the activity is gone, the event is
     * dropped without any report.
     */
    final Emitter.Listener createEventListener(final int event) {
        return new Emitter.Listener() {
            @Override
            public void call(final Object... args) {

                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            switch (event) {

                                case SocketEvent.connectEvent:
                                    if (socket != null) {

                                        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                            analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "upi_socket", "socket_connected", txnId, sessionId));
                                        }

                                        // Result listeners are attached only after the socket has
                                        // connected.
                                        socket.on("upi-update", createEventListener(SocketEvent.upiUpdateEvent));
                                        socket.on("upi-verification-response", createEventListener(SocketEvent.upiVerificationEvent));
                                        // On connect the timeout is armed for longPollTimeout
                                        // seconds (20 → 20000 ms) and the first ping for 5000 ms.
                                        // If stopHandlers has already run, the handlers are null
                                        // and neither is scheduled.
                                        if (timeoutHandler != null && pingHandler != null && timeoutRunnable != null && pingRunnable != null) {
                                            // cancel poll, if timed out
                                            timeoutHandler.postDelayed(timeoutRunnable, Timeouts.longPollTimeout * 1000);
                                            // start ping with interval
                                            pingHandler.postDelayed(pingRunnable, Timeouts.pingInterval * 1000);
                                            DebugLogger.logWithTag("PAYU", "Socket connected...");
                                        } else {
                                            DebugLogger.logWithTag("PAYU", this.getClass().getCanonicalName() + " Null Handler...");
                                        }
                                    } else {
                                        DebugLogger.logWithTag("PAYU", this.getClass().getCanonicalName() + " Socket is Null...");
                                    }
                                    break;

                                case SocketEvent.connectErrorEvent:
                                    // Counts every connect error, whatever its cause, toward the
                                    // long-polling threshold.
                                    errorCount++;
                                    boolean connected = false;
                                    // Only an UnknownHostException triggers the network check; any
                                    // other error goes straight to the counter test below.
                                    if (args[0] instanceof UnknownHostException) {
                                        Exception e = (Exception) (args[0]);
                                        DebugLogger.logWithTag("PAYU", "Ex cause socket " + e.getCause());

                                        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                                        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                                        // The device counts as online only when an active network
                                        // exists and reports both available and connected.
                                        if ((info != null) && info.isAvailable() && info.isConnected()) {
                                            connected = true;
                                        }

                                        if (!connected) {
                                            // With no usable network, the payment is reported as
                                            // cancel: a null result makes handleResult finish the
                                            // activity.
                                            handleResult(null, SocketEvent.connectErrorEvent);
                                        } else {
                                            DebugLogger.logWithTag("PAYU", "1 error counter " + errorCount);
                                            // On the fourth error (errorCount == 4), polling takes
                                            // over, and its result goes to verifyResponseListener.
                                            if (errorCount == 4) {
                                                longPollingVerifier = new UpiVerifier();
                                                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                                    longPollingVerifier.startLongPolling(activity, paymentResponse, verifyResponseListener, analytics, txnId, sessionId);
                                                }
                                            }
                                        }
                                    } else {
                                        DebugLogger.logWithTag("PAYU", "1 error counter " + errorCount);
                                        if (errorCount == 4) {
                                            longPollingVerifier = new UpiVerifier();

                                            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                                                longPollingVerifier.startLongPolling(activity, paymentResponse, verifyResponseListener, analytics, txnId, sessionId);
                                            }
                                        }
                                    }
                                    break;

                                case SocketEvent.disconnectEvent:
                                    DebugLogger.logWithTag("PAYU", "Verify Handler Socket disconnected...");
                                    // A disconnect only closes the socket and resets state; no
                                    // result or analytics event is reported.
                                    socket.close();
                                    resetState();
                                    break;

                                case SocketEvent.upiUpdateEvent:
                                    try {
                                        // A payload that is not a JSONObject throws
                                        // ClassCastException, which the outer catch reports as
                                        // error 1003.
                                        JSONObject jsonObject = (JSONObject) args[0];
                                        DebugLogger.logWithTag("PAYU", "onUpiUpdateEvent " + jsonObject);
                                        if (jsonObject != null) {
                                            if (jsonObject.has("result")) {
                                                try {
                                                    // The result is lowercased with Locale.ROOT before
                                                    // the lookup, so case does not matter. A listed
                                                    // pending status is ignored and the socket keeps
                                                    // waiting; any other value is base64-decoded and
                                                    // passed to handleResult.
                                                    if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase(Locale.ROOT)))
                                                        handleResult(PayUUtils.decodeBase64(jsonObject.get("result").toString()), SocketEvent.upiUpdateEvent);
                                                } catch (JSONException e) {
                                                    if (null != SocketState.SINGLETON.eventListener)
                                                        SocketState.SINGLETON.eventListener.errorReceived(1003, "Parsing " + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                DebugLogger.logWithTag("PAYU", "Result key not found in socket response...");
                                            }
                                        } else {
                                            // A null payload is reported as cancel through
                                            // handleResult with event 0, which matches no key
                                            // case.
                                            handleResult(null, 0);
                                        }
                                    } catch (Exception e) {
                                        if (null != SocketState.SINGLETON.eventListener)
                                            SocketState.SINGLETON.eventListener.errorReceived(1003, "OnUpiUpdate " + e.getMessage());
                                        DebugLogger.logWithTag("PAYU", "Exception onUpiUpdate " + e.getMessage() + this.getClass().getCanonicalName());
                                    }
                                    break;

                                case SocketEvent.upiVerificationEvent:
                                    // args[0] is read before the try, so an empty args array would
                                    // throw outside the catch below.
                                    DebugLogger.logWithTag("PAYU", "On Upi verification Response " + args[0]);
                                    try {
                                        JSONObject jsonObject = (JSONObject) args[0];
                                        DebugLogger.logWithTag("PAYU", "onUpiVerificationResponseEvent " + jsonObject);
                                        if (jsonObject != null) {
                                            if (jsonObject.has("result")) {
                                                try {
                                                    // Same pending rule as the upi-update branch, but
                                                    // the completion is logged under the
                                                    // verification-response key.
                                                    if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase(Locale.ROOT)))
                                                        handleResult(PayUUtils.decodeBase64(jsonObject.get("result").toString()), SocketEvent.upiVerificationEvent);
                                                } catch (JSONException e) {
                                                    if (null != SocketState.SINGLETON.eventListener)
                                                        SocketState.SINGLETON.eventListener.errorReceived(1003, "Parsing " + e.getMessage());
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                DebugLogger.logWithTag("PAYU", "Result key not found in socket response...");
                                            }
                                        } else {
                                            handleResult(null, 0);
                                        }
                                    } catch (Exception e) {
                                        DebugLogger.logWithTag("PAYU", "Exception onUpiVerification response  " + e.getMessage() + this.getClass().getCanonicalName());
                                        if (null != SocketState.SINGLETON.eventListener)
                                            SocketState.SINGLETON.eventListener.errorReceived(1003, "onUpiVerificationResponseEvent " + e.getMessage());
                                    }
                                    break;
                            }
                        }
                    });
                }
            }
        };
    }

    /**
     * Callback for long-polling results; a null or empty result takes handleResult's cancel path
     * and finishes the activity.
     */
    @Override
    public void getVerifyResponse(boolean isFinished, String result) {
        DebugLogger.logWithTag("PAYU","getVerifyResponse   " +result);
        handleResult(result, SocketEvent.longPollingEvent);
    }

    /**
     * Maps the event code to an analytics key. Codes with no case, such as 0 and
     * httpFallbackEvent, log a null key. A null or empty result is reported as "cancel", resets
     * state and finishes the activity. Otherwise a status of "failure" (any case) is reported as
     * failure and anything else as success, and neither of those finishes the activity; both stop
     * the socket, the ping, the timeout and long polling.
     */
    private void handleResult(String result, int event) {
        String key = null;

        switch (event) {

            case SocketEvent.connectErrorEvent:
                key = "socket_connection_error";
                break;

            case SocketEvent.upiUpdateEvent:
                key = "completed_via_update_event";
                break;

            case SocketEvent.upiVerificationEvent:
                key = "completed_via_verification_response";
                break;

            case SocketEvent.longPollingEvent:
                key = "completed_via_long_polling";
                break;

            default:
                break;
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "upi_socket", key, txnId, sessionId));
        }


        if (!TextUtils.isEmpty(result)) {
            // parseStatus pulls the status out of the decoded result; for example "FAILURE" and
            // "failure" both take this branch, while "success" or any other value falls to the
            // success branch.
            if (PayUUtils.parseStatus(result).equalsIgnoreCase("failure")) {
                if (activity != null) {
                    if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "trxn_status", "failure_transaction", txnId, sessionId));
                    }
                }
                if (null != SocketState.SINGLETON.eventListener)
                    SocketState.SINGLETON.eventListener.getSocketResult(null, result, "failure", false);
            } else {
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "trxn_status", "success_transaction", txnId, sessionId));
                }
                if (null != SocketState.SINGLETON.eventListener)
                    SocketState.SINGLETON.eventListener.getSocketResult(null, result, "success", false);
            }
            // cleanup disconnects the socket, which also resets the error count and hides the
            // dialog, then stops the handlers and long polling.
            cleanup();
        } else {
            // The cancel branch still logs failure_transaction to analytics, even though it
            // reports "cancel" to the listener.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "trxn_status", "failure_transaction", txnId, sessionId));
            }
            if (null != SocketState.SINGLETON.eventListener)
                SocketState.SINGLETON.eventListener.getSocketResult(null, result, "cancel", false);
            // Only resetState runs here, not cleanup, so this branch does not itself remove socket
            // listeners or stop the handlers.
            resetState();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }

    /**
     * Runs when the socket has not produced a final result within longPollTimeout seconds of
     * connecting, and swaps the socket for a single HTTP request. The reply comes back to
     * onPayuNetworkAsyncTaskResponse with the type "FINISH".
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Stop all current running process
            stopHandlers();

            // set the data needed to send the request to server
            PayUNetworkAsyncTaskData data = new PayUNetworkAsyncTaskData();
            data.setHttpMethod("POST");

            // set the post data
            JSONObject jsonObject = new JSONObject();
            try {
                // If the put throws, the body is sent as an empty JSON object.
                jsonObject.put("payuId", paymentResponse.getReferenceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "upi_socket", "finish_using_http", txnId, sessionId));
            }

            data.setPostData(String.valueOf(jsonObject));
            data.setContentType("application/json");

            // set the url for the network request
            data.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");

            // executeOnExecutor with THREAD_POOL_EXECUTOR runs the request in parallel with other
            // AsyncTasks instead of queuing it on the default serial executor.
            new PayUNetworkAsyncTask(UpiSocketVerifier.this, "FINISH").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        }
    };

    /**
     * Handles the "FINISH" reply. Teardown happens first, so the socket and timers are stopped
     * whatever the reply says.
     */
    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsynTaskResponse, String webServiceType) {
        // longPollingVerifier is cleared after cleanup(), so cleanup() cancels its pending polls.
        try {
            cleanup();
            longPollingVerifier = null;
            JSONObject jObj = new JSONObject(payUAsynTaskResponse);
            // A reply with no result, or with a pending status, ends here without any report to
            // the listener, since nothing is left running to deliver a later one.
            if (jObj.has("result") && !PayUNetworkConstant.PENDING_STATUS_LIST.contains(jObj.getString("result").toLowerCase(Locale.ROOT))) {
                // mark http fallback event type
                handleResult(PayUUtils.decodeBase64(jObj.getString("result")), SocketEvent.httpFallbackEvent);
            }
        } catch (JSONException | NullPointerException e) {
            // An unparseable reply is reported as error 1003 and the socket is disconnected again,
            // which only resets state if it was already torn down.
            if (null != SocketState.SINGLETON.eventListener)
                SocketState.SINGLETON.eventListener.errorReceived(1003, e.getMessage());
            disconnectSocket();
            e.printStackTrace();
        }
    }

    /**
     * Full teardown: socket listeners and connection, then ping and timeout handlers, then any
     * pending long-poll requests. Success, failure, the HTTP reply and cancellation all call it.
     */
    private void cleanup() {
        disconnectSocket();
        stopHandlers();
        if (longPollingVerifier != null) {
            longPollingVerifier.cancelPending();
        }
    }

    /**
     * After teardown and notifying the listener, clearing instance makes the next getInstance
     * build a fresh verifier. The static errorCount is kept, but cleanup has already reset it to
     * zero.
     */
    @Override
    public void onTranscationCancelled() {
        cleanup();
        if (null != SocketState.SINGLETON.eventListener)
            SocketState.SINGLETON.eventListener.transactionCancelled();
        activity = null;
        instance = null;
    }

    /**
     * Values are in seconds and are multiplied by 1000 where they are posted to handlers.
     */
    static final class Timeouts {
        /**
         * Seconds between pings; 5 gives a 5000 ms delay.
         */
        static long pingInterval = 5;
        static long retryDelay = 5; // in seconds
        static long longPollTimeout = 20; // in seconds
    }

    /**
     * Event codes shared by createEventListener and handleResult. The value 0, used for a null
     * socket payload, matches none of them.
     */
    static final class SocketEvent {
        public static final int connectEvent = 1;
        public static final int connectErrorEvent = 2;
        public static final int disconnectEvent = 3;
        public static final int upiUpdateEvent = 4;
        public static final int upiVerificationEvent = 5;
        public static final int longPollingEvent = 6;
        public static final int httpFallbackEvent = 7;

        private static final int[] allEventValues = {connectEvent, connectErrorEvent, disconnectEvent,
                upiUpdateEvent, upiVerificationEvent, longPollingEvent, httpFallbackEvent};

        public static int[] getAllEvents() {
            // Returns a copy, so callers cannot change the shared array.
            return allEventValues.clone();
        }
    }
}
