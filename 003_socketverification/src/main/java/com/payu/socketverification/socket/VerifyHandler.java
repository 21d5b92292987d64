package com.payu.socketverification.socket;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.FragmentListener;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.polling.LongPollingTask;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;
import com.payu.socketverification.util.VerifyConfig;

import java.io.IOException;
import java.util.Locale;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that tracks one UPI verification at a time across a socket, posted poll and timeout
 * runnables, long polling and an HTTP finish call. Every path ends in completeTransaction or
 * onTranscationCancelled, and both stop all of these.
 */
public final class VerifyHandler extends SocketDialogBase implements IVerifyResponse, PayuNetworkAsyncTaskInterface {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * handler.
     */
    public static volatile VerifyHandler instance;

    public Activity activity;

    /**
     * Static, so it is shared by every instance. disconnectSocket and completeTransaction reset it
     * to 0.
     */
    public static int errorCounter = 0;

    public Socket socket;

    public Handler pollingHandler;
    /**
     * Final and created once per handler, so removeCallbacks always targets the same object that
     * was posted.
     */
    public final VerifyPollRunnable pollingRunnable = new VerifyPollRunnable(this);

    public Handler timeoutHandler;
    public final VerifyStopRunnable timeoutRunnable = new VerifyStopRunnable(this);
    public LongPollingTask longPollingTask;

    public final VerifyConfig config;
    /**
     * Passed to LongPollingTask as the target for its result, which comes back through
     * getVerifyResponse.
     */
    public VerifyHandler verifier;
    public FragmentListener fragmentListener;
    public String referenceId, transactionId;
    public PayUAnalytics analytics;

    /**
     * Creates the handler with a fresh config.
     */
    public VerifyHandler() {
        // Each handler gets its own config. Once onTranscationCancelled clears the singleton, the
        // next getInstance starts with a new config.
        this.config = new VerifyConfig();
    }

    /**
     * Returns singleton instance of the class.
     *
     * @return returns VerifyHandler instance
     */
    public static VerifyHandler getInstance() {
        if (instance == null) {
            synchronized (VerifyHandler.class) {
                if (instance == null) {
                    instance = new VerifyHandler();
                }
            }
        }
        return instance;
    }

    /**
     * Posts the payu id to /upi/finish; the response comes back to the given handler.
     *
     * @param verifyHandler instance of VerifyHandler
     */
    public static void finishUsingHttp(VerifyHandler verifyHandler) {

        PayUNetworkAsyncTaskData asyncTaskData = new PayUNetworkAsyncTaskData();
        asyncTaskData.setHttpMethod("POST");

        JSONObject postParams = new JSONObject();
        try {
            postParams.put("payuId", verifyHandler.config.referenceId);
        } catch (JSONException exception) {
            DebugLogger.log("JSONException " + exception.getMessage());
        }

        if (verifyHandler.activity != null && !verifyHandler.activity.isFinishing() && !verifyHandler.activity.isDestroyed()) {
            // Analytics needs the application context, so it is skipped once the activity is
            // finishing or destroyed.
            verifyHandler.analytics.log(PayUUtils.buildEventJson(verifyHandler.activity.getApplicationContext(), "upi_socket", "finish_using_http", verifyHandler.transactionId, verifyHandler.referenceId));
        }
        asyncTaskData.setPostData(String.valueOf(postParams));
        asyncTaskData.setContentType("application/json");
        asyncTaskData.setUrl(verifyHandler.config.pushServiceUrl + "/upi/finish");

        // Runs on the thread pool executor rather than the serial default one. The typed array is
        // passed as the varargs array so doInBackground's cast holds. The body comes back to
        // onPayuNetworkAsyncTaskResponse on this same handler.
        new PayUNetworkAsyncTask(verifyHandler, "FINISH").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PayUNetworkAsyncTaskData[]{asyncTaskData});
    }

    /**
     * Starts long polling once the socket error counter has reached four.
     *
     * @param verifyHandler instance of VerifyHandler
     */
    public static void startLongPolling(VerifyHandler verifyHandler) {
        DebugLogger.log("1 error counter " + errorCounter);
        // Exact equality: any count other than 4, including one above it, starts nothing.
        if (errorCounter == 4) {

            // The task is assigned before the activity check, so it stays set even on the early
            // return. Later teardown then calls clearCallbacks on it.
            verifyHandler.longPollingTask = new LongPollingTask();

            if (verifyHandler.activity == null || verifyHandler.activity.isFinishing() || verifyHandler.activity.isDestroyed()) {
                return;
            }

            verifyHandler.longPollingTask.startLongPolling(verifyHandler.activity, verifyHandler.config, verifyHandler.verifier, verifyHandler.analytics, verifyHandler.transactionId, verifyHandler.referenceId);
        }
    }

    /**
     * Handles a response received through a socket event.
     * A null response is rejected with a NullPointerException.
     *
     * @param verifyHandler instance of the VerifyHandler class that is used for interacting with the socket service.
     * @param result        the response object containing the socket data to be processed.
     * @param event         the type of event that triggered the socket response.
     */
    public static void handleSocketResponse(VerifyHandler verifyHandler, JSONObject result, int event) {
        // Thrown before the try block, so the catch below never turns a null result into an error
        // 1003.
        if (result == null) {
            throw new NullPointerException();
        }
        try {
            if (result.has("result")) {

                // Pending statuses are matched in lower case and ignored, which leaves the
                // transaction open for a later event. Only other values are decoded and completed.
                if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(result.getString("result").toLowerCase(Locale.ROOT))) {
                    // A result that is not valid Base64 fails here and is reported as error 1003
                    // instead of completing.
                    verifyHandler.completeTransaction(PayUUtils.decodeBase64(result.get("result").toString()), event);
                }

            } else {
                DebugLogger.log("Result key not found in socket response...");
            }
        } catch (JSONException | IllegalArgumentException | OutOfMemoryError | NullPointerException | IOException e) {

            PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
            if (payuSocketEventListener != null) {
                payuSocketEventListener.errorReceived(1003, "Parsing " + e.getMessage());
            }

            DebugLogger.log("JSONException " + e.getMessage());
        }
    }

    /**
     * Called with the response of a network task started by this handler.
     *
     * @param response       response body of the API
     * @param webServiceType web service type passed by the network task
     */
    @Override
    public final void onPayuNetworkAsyncTaskResponse(String response, String webServiceType) {

        // All socket, runnable and polling work is stopped before the body is parsed. A malformed
        // body still ends that work.
        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.analytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "/upi/verify", "finish_using_http", transactionId, referenceId));
        }

        try {
            disconnectSocket();

            if (this.pollingHandler != null && this.pollingRunnable != null) {
                this.pollingHandler.removeCallbacks(this.pollingRunnable);
            }
            if (this.timeoutHandler != null && this.timeoutRunnable != null) {
                this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            }

            this.timeoutHandler = null;
            this.pollingHandler = null;

            if (this.longPollingTask != null) {
                this.longPollingTask.clearCallbacks();
                this.longPollingTask = null;
            }

            // A null or non-JSON body throws here and lands in the catch.
            JSONObject object = new JSONObject(response);
            if (object.has("result")) {

                if (!PayUNetworkConstant.PENDING_STATUS_LIST.contains(object.getString("result").toLowerCase(Locale.ROOT))) {
                    // Code 7 has no case in completeTransaction's switch, so its analytics event
                    // name is null.
                    this.completeTransaction(PayUUtils.decodeBase64(object.getString("result")), 7);
                }

            }

        } catch (JSONException | IllegalArgumentException | OutOfMemoryError | NullPointerException | IOException e) {

            PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
            // The listener hears of the error whether or not the try block has already cleared the
            // long polling task.
            if (payuSocketEventListener != null) {
                if (longPollingTask != null) this.longPollingTask.clearCallbacks();
                payuSocketEventListener.errorReceived(1003, e.getMessage());
            }

            this.disconnectSocket();
        }
    }

    /**
     * Detaches the socket event handlers, closes the socket and resets the error counter.
     * It also logs the disconnection event while the activity is alive.
     */
    public final void disconnectSocket() {
        if (this.socket != null) {
            this.socket.off("connect");
            this.socket.off("disconnect");
            this.socket.off("connect_error");
            this.socket.off("upi-update");
            this.socket.off("upi-verification-response");
            this.socket.close();

            if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                this.analytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "upi_socket", "VerifyHandler_disconnectSocket", transactionId, referenceId));
            }

        } else {
            DebugLogger.log("Disconnect socket. Some fields are null");
        }
        // Reset even when there was no socket, so the long polling threshold counts from zero
        // again.
        errorCounter = 0;

        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            hideProgressDialog(this.activity);
        }
    }

    /**
     * Receives the verification result delivered by long polling.
     *
     * @param isFinished flag passed along with the result
     * @param response   verification response
     */
    @Override
    public final void getVerifyResponse(boolean isFinished, String response) {
        DebugLogger.log("getVerifyResponse   " + response);
        this.completeTransaction(response, 6);
    }

    /**
     * Tears everything down, tells the listener, then drops the activity and the singleton.
     * Handles already held keep pointing at this finished object.
     */
    @Override
    public final void onTranscationCancelled() {

        this.disconnectSocket();

        if (this.pollingHandler != null && this.pollingRunnable != null) {
            this.pollingHandler.removeCallbacks(this.pollingRunnable);
        }

        if (this.timeoutHandler != null && this.timeoutRunnable != null) {
            this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
        }

        this.timeoutHandler = null;
        this.pollingHandler = null;

        if (this.longPollingTask != null) {
            this.longPollingTask.clearCallbacks();
            this.longPollingTask = null;
        }

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            this.analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(), "upi_socket", "VerifyHandler_onTranscationCancelled", transactionId, referenceId));
        }

        PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
        if (payuSocketEventListener != null) {
            payuSocketEventListener.transactionCancelled();
        }
        this.activity = null;
        // The next getInstance builds a new handler.
        instance = null;
    }

    /**
     * Reports the final result to the listener, stops socket and polling work
     * and clears the listener.
     *
     * @param response verification response, empty when cancelled
     * @param event    code of the source that completed the transaction
     */
    public final synchronized void completeTransaction(String response, int event) {

        // Stays null for codes without a case, such as 1, 3 and 7, and is logged as null.
        String eventName = null;

        // only these codes name an analytics event
        switch (event) {
            case 2:
                eventName = "socket_connection_error";
                break;

            case 4:
                eventName = "completed_via_update_event";
                break;

            case 5:
                eventName = "completed_via_verification_response";
                break;

            case 6:
                eventName = "completed_via_long_polling";
                break;
        }

        errorCounter = 0;

        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            hideProgressDialog(this.activity);
        }

        if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
            this.analytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "upi_socket", eventName, this.transactionId, this.referenceId));
        }

        if (!TextUtils.isEmpty(response)) {
            // Defaults to failure. A response that is not JSON, lacks result.status, or whose
            // result is not an object is reported as a failure.
            String status = "failure";

            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.has("result")) {
                    JSONObject result = jsonObject.getJSONObject("result");
                    if (result.has("status"))
                        status = result.getString("status");
                }
            } catch (JSONException e) {
                DebugLogger.log("Version name " + e.getMessage());

            }

            // Only "failure", in any case, is reported as failure. Every other status value is
            // reported as success.
            if (status.equalsIgnoreCase("failure")) {

                PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
                if (payuSocketEventListener != null)
                    payuSocketEventListener.getSocketResult(null, response, "failure", false);

                this.disconnectSocket();

                if (this.pollingHandler != null && this.pollingRunnable != null) {
                    this.pollingHandler.removeCallbacks(this.pollingRunnable);
                }

                if (this.timeoutHandler != null && this.timeoutRunnable != null) {
                    this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
                }

                this.timeoutHandler = null;
                this.pollingHandler = null;

                if (this.longPollingTask != null) {
                    this.longPollingTask.clearCallbacks();
                    this.longPollingTask = null;
                }

            } else {

                PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
                if (payuSocketEventListener != null)
                    payuSocketEventListener.getSocketResult(null, response, "success", false);

                this.disconnectSocket();

                if (this.pollingHandler != null && this.pollingRunnable != null) {
                    this.pollingHandler.removeCallbacks(this.pollingRunnable);
                }

                if (this.timeoutHandler != null && this.timeoutRunnable != null) {
                    this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
                }

                this.timeoutHandler = null;
                this.pollingHandler = null;

                if (this.longPollingTask != null) {
                    this.longPollingTask.clearCallbacks();
                    this.longPollingTask = null;
                }

            }


        } else { //response is empty

            PayUSocketEventListener payuSocketEventListener = SocketState.SINGLETON.eventListener;
            if (payuSocketEventListener != null)
                payuSocketEventListener.getSocketResult(null, response, "cancel", false);

            this.disconnectSocket();

            if (this.pollingHandler != null && this.pollingRunnable != null) {
                this.pollingHandler.removeCallbacks(this.pollingRunnable);
            }
            if (this.timeoutHandler != null && this.timeoutRunnable != null) {
                this.timeoutHandler.removeCallbacks(this.timeoutRunnable);
            }

            this.timeoutHandler = null;
            this.pollingHandler = null;

            if (this.longPollingTask != null) {
                this.longPollingTask.clearCallbacks();
                this.longPollingTask = null;
            }

            // A fragment listener takes precedence. The activity is finished only when there is
            // none and it is still alive.
            if (this.fragmentListener != null) {
                fragmentListener.onPaymentFinished();
            } else if (this.activity != null && !this.activity.isFinishing() && !this.activity.isDestroyed()) {
                this.activity.finish();
            }

        }

        // Clearing the listener keeps any later completion or error from reaching it.
        if (SocketState.SINGLETON.eventListener != null)
            SocketState.SINGLETON.eventListener = null;

    }

}
