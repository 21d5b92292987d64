/*
 * Tracks a UPI payment to its final status over a socket connection, with HTTP and long-polling
 * fallbacks, and reports the outcome through the singleton socket event listener. One shared
 * instance holds the activity, socket, payment response and two handlers. The connect event
 * registers the result listeners, starts a 5 second poll that emits the payment reference, and
 * arms a 20 second timer that stops polling and posts the reference to the finish endpoint. The
 * fourth connection error hands off to a long polling task, whose answer returns through
 * getVerifyResponse. Socket results, the finish response and the poller all end in
 * finishVerification, which logs analytics and reports success, failure or cancel.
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
import com.payu.socketverification.upi.UpiVerificationPoller;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.PayUSingletonConfig;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.util.PayULogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.SocketSession;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.UnknownHostException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IVerifyResponse so the long polling task can hand its result back, and
 * PayuNetworkAsyncTaskInterface so the finish HTTP request reports here; every socket callback is
 * moved onto the activity's UI thread before it touches this shared state.
 */
public class UpiSocketVerifier extends BaseSocketHandler
            implements IVerifyResponse, PayuNetworkAsyncTaskInterface {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads; onTranscationCancelled sets it back to null.
     */
    private static volatile UpiSocketVerifier instance;

    PayUAnalytics analytics;
    /**
     * Almost every use checks that it is non-null, not finishing and not destroyed, because socket
     * and handler callbacks can arrive after the screen is gone.
     */
    Activity activity;
    Socket socket;
    /**
     * Supplies the reference id sent by polls and by the finish request, and the push service base
     * URL; it is used without a null check.
     */
    SocketPaymentResponse paymentResponse;

    /**
     * Both handlers must be non-null when the connect event arrives or no timers are scheduled;
     * cancelTimers nulls them, which also stops pollRunnable from reposting itself.
     */
    Handler pollHandler;
    Handler timeoutHandler;

    /**
     * Passed with sessionId into every analytics event and into the long polling task.
     */
    String txnId;
    String sessionId;

    IVerifyResponse responseListener;
    private static long defaultTimeout = 30 * 1000;
    /**
     * Static, so it counts connect errors across the class rather than per socket; resetState
     * returns it to zero, and long polling starts at the fourth error since the last reset.
     */
    private static int errorCount = 0;

    /**
     * Emits "upi-verification" with the payment reference and reschedules itself, giving one
     * request every pollIntervalSec (5 s, so 5000 ms); answers arrive as
     * "upi-verification-response" events.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (socket != null) {
                            socket.emit("upi-verification", paymentResponse.getReferenceId());
                        }
                        // Reposts only while pollHandler is still set, so after cancelTimers
                        // clears it the loop ends at its next run.
                        if (pollHandler != null && pollRunnable != null) {
                            pollHandler.postDelayed(pollRunnable, SocketTimeouts.pollIntervalSec * 1000);
                        }
                    }
                });
            }
        }
    };
    private UpiVerificationPoller longPollingTask;

    /**
     * Create API call for Socket Time out...
     * If we are not getting any push notification for socket...
     * then it will call finish after configured time...
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops polling and drops both handlers first so no further emits go out while the
            // HTTP request is pending.
            cancelTimers();
            PayUNetworkAsyncTaskData payuNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
            payuNetworkAsyncTaskData.setHttpMethod("POST");

            // A JSONException here only leaves payuId out of the body; the request is still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("payuId", paymentResponse.getReferenceId());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", "finish_using_http", txnId, sessionId));
            }
            payuNetworkAsyncTaskData.setPostData(String.valueOf(jsonObject));
            payuNetworkAsyncTaskData.setContentType("application/json");
            // The endpoint is the push service URL with "/upi/finish" appended.
            payuNetworkAsyncTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");

            // The "FINISH" tag comes back as webServiceType in onPayuNetworkAsyncTaskResponse; the
            // thread pool executor lets the task run alongside other AsyncTasks instead of waiting
            // on the serial executor.
            PayUNetworkAsyncTask payuNetworkAsyncTask = new PayUNetworkAsyncTask(UpiSocketVerifier.this, "FINISH");
            payuNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, payuNetworkAsyncTaskData);
        }
    };

    private UpiSocketVerifier() {}

    /**
     * Returns the singleton instance of the upi verification class
     */
    public static UpiSocketVerifier getInstance() {
        // The unsynchronized read skips the lock once the instance exists; the second check inside
        // the lock stops two threads that both saw null from each building one.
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
     * Cancels the poll and socket time out runnables....
     */
    private void cancelTimers() {
        // removeCallbacks drops any pending run; nulling both handlers afterwards makes the
        // connect branch and pollRunnable's repost skip until handlers are assigned again.
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = null;
        pollHandler = null;
    }

    /**
     * Resets the error counter and hides the progress dialog...
     */
    private void resetState() {
        // Resetting the static counter restarts the count toward the fourth-error long polling
        // threshold.
        errorCount = 0;
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            hideProgressDialog(activity);
        }
    }

    /**
     * Creates the socket Emitter.Listener for the given event type...
     * the event is handled on the UI thread of the activity.
     */
    Emitter.Listener createSocketListener(final int eventType) {
        // Each call builds a new listener; eventType selects the branch. The connect branch
        // registers the listeners for the two result events, so those exist only after a
        // successful connect.
        return new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                // Events that arrive after the activity is gone are dropped before any branch
                // runs, including error counting.
                if (null == activity || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (eventType) {
                            case SocketEvent.EVENT_CONNECT:
                                if (null != socket) {
                                    if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                        analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", "socket_connected", txnId, sessionId));
                                    }
                                    socket.on("upi-update", createSocketListener(SocketEvent.EVENT_UPI_UPDATE));
                                    socket.on("upi-verification-response", createSocketListener(SocketEvent.EVENT_VERIFICATION_RESPONSE));
                                    // Example timing: the finish request fires 20 s after connect
                                    // (connectTimeoutSec 20 × 1000 ms) unless cancelled, and the
                                    // first poll goes out 5 s after connect.
                                    if (null != timeoutHandler && null != pollHandler && null != timeoutRunnable && null != pollRunnable) {
                                        timeoutHandler.postDelayed(timeoutRunnable, SocketTimeouts.connectTimeoutSec * 1000);
                                        pollHandler.postDelayed(pollRunnable, SocketTimeouts.pollIntervalSec * 1000);
                                        PayULogger.log("PayU", "Socket connected...");
                                    } else {
                                        PayULogger.log(getClass().getCanonicalName() + " Null Handler...");
                                    }
                                } else {
                                    PayULogger.log(getClass().getCanonicalName() + " Socket is Null...");
                                }
                                break;
                            case SocketEvent.EVENT_DISCONNECT:
                                PayULogger.log("PayU", "Verify Handler Socket disconnected...");
                                // Closes the socket and resets the error count and progress
                                // dialog.
                                socket.close();
                                resetState();
                                break;
                            case SocketEvent.EVENT_CONNECT_ERROR:
                                errorCount++;
                                // An unknown host with no active connected network ends at once as
                                // a cancel, because finishVerification with a null result takes
                                // the cancel path and finishes the activity; otherwise the error
                                // only counts toward the long polling threshold.
                                if (args[0] instanceof UnknownHostException) {
                                    Exception e = (Exception) args[0];
                                    PayULogger.log("PayU", "Ex cause socket " + e.getCause());
                                    boolean status = false;
                                    ConnectivityManager manager = (ConnectivityManager) ((Context) activity).getSystemService(activity.CONNECTIVITY_SERVICE);
                                    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                                    if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected())
                                        status = true;
                                    if (!status) {
                                        finishVerification(null, SocketEvent.EVENT_CONNECT_ERROR);
                                    } else {
                                        PayULogger.log("PayU", "error counter " + errorCount);
                                        // Equality, not greater-or-equal: errors one to three do
                                        // nothing, the fourth starts one UpiVerificationPoller,
                                        // and later errors start none until resetState brings the
                                        // count back to zero.
                                        if (errorCount == 4) {
                                            longPollingTask = new UpiVerificationPoller();
                                            if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                                longPollingTask.startLongPollingTask(paymentResponse, activity, responseListener, analytics, txnId, sessionId);
                                            }
                                        }
                                    }
                                } else {
                                    PayULogger.log("PayU", "error counter " + errorCount);
                                    if (errorCount == 4) {
                                        longPollingTask = new UpiVerificationPoller();
                                        if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                                            longPollingTask.startLongPollingTask(paymentResponse, activity, responseListener, analytics, txnId, sessionId);
                                        }
                                    }
                                }
                                break;
                            case SocketEvent.EVENT_UPI_UPDATE:
                                try {
                                    // A non-JSONObject argument throws ClassCastException, caught
                                    // by the outer catch and reported as error 1003; a null
                                    // argument takes the cancel path.
                                    JSONObject result = (JSONObject) args[0];
                                    PayULogger.log("PayU", "onUpiUpdateEvent " + result);
                                    if (result != null) {
                                        if (result.has("result")) {
                                            try {
                                                // Values in PENDING_STATUS_LIST, compared lowercased
                                                // with Locale.ROOT so the device locale does not
                                                // change the match, are ignored and waiting
                                                // continues; any other value ends verification with
                                                // the parsed status.
                                                if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(result.getString("result").toLowerCase(Locale.ROOT))) {
                                                    finishVerification(SocketSession.parseResultStatus(result.get("result").toString()), SocketEvent.EVENT_UPI_UPDATE);
                                                }
                                            } catch (JSONException e) {
                                                if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                                                    PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(1003, "Parsing " + e.getMessage());
                                                }
                                                e.printStackTrace();
                                            }
                                        } else {
                                            PayULogger.log("PayU", "Result key not found in socket response...");
                                        }
                                    } else {
                                        // Passes 0, which matches no case in finishVerification,
                                        // so no completion event name is logged.
                                        finishVerification(null, 0);
                                    }
                                } catch (Exception e) {
                                    if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                                        PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(1003, "OnUpiUpdate " + e.getMessage());
                                    }
                                    PayULogger.log("PayU", "Exception onUpiUpdate " + e.getMessage() + getClass().getCanonicalName());
                                }
                                break;
                            case SocketEvent.EVENT_VERIFICATION_RESPONSE:
                                // Handled the same way as upi-update; only the event type passed
                                // on, and thus the analytics name, differs.
                                PayULogger.log("PayU", "On Upi verification Response " + args[0]);
                                try {
                                    JSONObject result = (JSONObject) args[0];
                                    PayULogger.log("PayU", "onUpiVerificationResponseEvent " + result);
                                    if (result != null) {
                                        if (result.has("result")) {
                                            try {
                                                if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(result.getString("result").toLowerCase(Locale.ROOT))) {
                                                    finishVerification(SocketSession.parseResultStatus(result.get("result").toString()), SocketEvent.EVENT_VERIFICATION_RESPONSE);
                                                }
                                            } catch (JSONException e) {
                                                if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                                                    PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(1003, "Parsing " + e.getMessage());
                                                }
                                                e.printStackTrace();
                                            }
                                        } else {
                                            PayULogger.log("PayU", "Result key not found in socket response...");
                                        }
                                    } else {
                                        finishVerification(null, 0);
                                    }
                                } catch (Exception e) {
                                    PayULogger.log("PayU", "Exception onUpiVerification response  " + e.getMessage() + getClass().getCanonicalName());
                                    if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                                        PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(1003, "onUpiVerificationResponseEvent " + e.getMessage());
                                    }
                                }
                                break;
                        }
                    }
                });
            }
        };
    }

    @Override
    public void getVerifyResponse(boolean isFinished, String response) {
        // Called by the long polling task; whatever it returns, including null or empty, goes to
        // finishVerification, where empty means cancel.
        PayULogger.log("PayU", "getVerifyResponse   " + response);
        finishVerification(response, SocketEvent.EVENT_LONG_POLLING);
    }

    /**
     * Reports the final status to the listener. An empty result means cancel and also finishes the
     * activity; a non-empty result reports failure when its status is "failure" and success
     * otherwise, and neither of these two finishes the activity. Either way the socket, timers and
     * long polling are stopped.
     */
    private void finishVerification(String result, int verificationServiceType) {
        // Stays null for EVENT_FINISHED and 0, which have no case below, so those completions are
        // logged with a null event name.
        String analyticEvent = null;
        switch (verificationServiceType) {
            case SocketEvent.EVENT_CONNECT_ERROR:
                analyticEvent = "socket_connection_error";
                break;
            case SocketEvent.EVENT_UPI_UPDATE:
                analyticEvent = "completed_via_update_event";
                break;
            case SocketEvent.EVENT_VERIFICATION_RESPONSE:
                analyticEvent = "completed_via_verification_response";
                break;
            case SocketEvent.EVENT_LONG_POLLING:
                analyticEvent = "completed_via_long_polling";
                break;
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "upi_socket", analyticEvent, txnId, sessionId));
        }

        // TextUtils.isEmpty treats null and "" alike, so both reach the cancel branch.
        if (!TextUtils.isEmpty(result)) {
            if (SocketSession.getResultStatus(result).equalsIgnoreCase("failure")) {
                if (null != activity && activity != null) {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "trxn_status", "failure_transaction", txnId, sessionId));
                    }
                }
                if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                    PayUSingletonConfig.SINGLETON.socketEventListener.getSocketResult(null, result, "failure", false);
                }
            } else {
                if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                    analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "trxn_status", "success_transaction", txnId, sessionId));
                }
                if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                    PayUSingletonConfig.SINGLETON.socketEventListener.getSocketResult(null, result, "success", false);
                }
            }
            // Only this branch calls disconnectSocket; the cancel branch below resets the error
            // count and dialog and finishes the activity without it.
            disconnectSocket();
        } else {
            if (null != activity && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(SocketSession.buildAnalyticsEvent(activity.getApplicationContext(), "trxn_status", "failure_transaction", txnId, sessionId));
            }
            if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                PayUSingletonConfig.SINGLETON.socketEventListener.getSocketResult(null, result, "cancel", false);
            }
            resetState();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }

    /**
     * disconnect socket for emitter listeners and socket...
     */
    private void disconnectSocket() {
        if (null != socket) {
            createSocketListener(SocketEvent.EVENT_CONNECT);
            createSocketListener(SocketEvent.EVENT_CONNECT_ERROR);
            createSocketListener(SocketEvent.EVENT_DISCONNECT);
            createSocketListener(SocketEvent.EVENT_UPI_UPDATE);
            createSocketListener(SocketEvent.EVENT_VERIFICATION_RESPONSE);

            // off with only an event name removes every listener for that event; doing this before
            // disconnect means the disconnect event no longer reaches the EVENT_DISCONNECT
            // handler.
            socket.off(Socket.EVENT_CONNECT);
            socket.off(Socket.EVENT_DISCONNECT);
            socket.off(Socket.EVENT_CONNECT_ERROR);
            socket.off(Socket.EVENT_CONNECT_TIMEOUT);
            socket.off("upi-update");
            socket.off("upi-verification-response");
            socket.disconnect();
        } else {
            PayULogger.log("PayU", "Disconnect socket. Some fields are null");
        }
        // On the finish path this method runs twice, once in onPayuNetworkAsyncTaskResponse and
        // again through finishVerification; the handler and polling steps check for null first.
        resetState();
        cancelTimers();
        if (longPollingTask != null) {
            longPollingTask.cancelPendingCallbacks();
        }
    }

    @Override
    public void onTranscationCancelled() {
        // Clearing instance makes the next getInstance build a new verifier with empty fields;
        // clearing activity makes any late socket or handler callback on this object return early.
        disconnectSocket();
        if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
            PayUSingletonConfig.SINGLETON.socketEventListener.transactionCancelled();
        }
        activity = null;
        instance = null;
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsynTaskResponse, String webServiceType) {
        try {
            // Disconnects before parsing, so socket, timers and long polling stop even when the
            // body cannot be parsed or still reports a pending status; in the pending case nothing
            // is reported to the listener.
            disconnectSocket();
            longPollingTask = null;
            JSONObject jsonObject = new JSONObject(payUAsynTaskResponse);
            if(jsonObject.has("result")) {
                if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase(Locale.ROOT))) {
                    finishVerification(SocketSession.parseResultStatus(jsonObject.getString("result")), SocketEvent.EVENT_FINISHED);
                }
            }
        } catch(JSONException | NullPointerException e){
            if (null != PayUSingletonConfig.SINGLETON.socketEventListener) {
                PayUSingletonConfig.SINGLETON.socketEventListener.errorReceived(1003, e.getMessage());
            }
            e.printStackTrace();
        }
    }

    /**
     * Contains time out related attributes...
     */
    static final class SocketTimeouts {
        /**
         * Values are seconds, multiplied by 1000 where posted to handlers: connectTimeoutSec
         * delays the HTTP finish fallback after connect and pollIntervalSec spaces the
         * verification emits. They are static and not final, so a change applies to timers
         * scheduled afterwards.
         */
        static long connectTimeoutSec = 20;
        static long pollIntervalSec = 5;
        static long retryIntervalSec = 5;
    }

    /**
     * Socket and verification event types...
     */
    static final class SocketEvent {
        /**
         * Codes select the branch in createSocketListener and the analytics name in
         * finishVerification; EVENT_LONG_POLLING and EVENT_FINISHED are never used as socket
         * listeners, only as finish reasons.
         */
        public static final int EVENT_CONNECT = 1;
        public static final int EVENT_CONNECT_ERROR = 2;
        public static final int EVENT_DISCONNECT = 3;
        public static final int EVENT_UPI_UPDATE = 4;
        public static final int EVENT_VERIFICATION_RESPONSE = 5;
        public static final int EVENT_LONG_POLLING = 6;
        public static final int EVENT_FINISHED = 7;

        private static final int[] ALL_EVENTS = new int[]{
                EVENT_CONNECT,
                EVENT_CONNECT_ERROR,
                EVENT_DISCONNECT,
                EVENT_UPI_UPDATE,
                EVENT_VERIFICATION_RESPONSE,
                EVENT_LONG_POLLING,
                EVENT_FINISHED
        };

        public static int[] getAllEvents() {
            // Returns a copy so callers cannot change the shared array.
            return ALL_EVENTS.clone();
        }
    }
}
