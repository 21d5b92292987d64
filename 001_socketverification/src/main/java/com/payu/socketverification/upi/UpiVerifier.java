/*
 * Polls a UPI payment's status over HTTPS until the server reports a non-pending result, then
 * hands the decoded result to verifyResponseListener. requestStatus builds a JSON body with the
 * payment's reference id and posts it to the verify or finish endpoint through
 * PayUNetworkAsyncTask. The reply arrives in onPayuNetworkAsyncTaskResponse, which either re-posts
 * pollRunnable after the configured interval or stops everything with cancelPending. The static
 * paymentResponse and the public handler, listener and activity fields must be assigned before any
 * request. A FINISH request always ends the flow and closes the activity.
 */
package com.payu.socketverification.upi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.ProgressDialogBase;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpiVerifier extends ProgressDialogBase implements PayuNetworkAsyncTaskInterface {

    public Activity activity;
    public IVerifyResponse verifyResponseListener;
    public PayuNetworkAsyncTaskInterface networkListener;

    public String txnId;
    public String txnRef;
    public PayUAnalytics analytics;

    /**
     * With the default -1 the counter, which starts at 1 and only grows, never matches, so force
     * is always false. A limit of 1 forces every request.
     */
    public int forceCountLimit = -1;
    private int forceCount = 1;

    /**
     * Static, so it is shared by all instances; it supplies the reference id, service URL and poll
     * interval.
     */
    public static SocketPaymentResponse paymentResponse;

    public Handler finishHandler;
    public Handler pollHandler;


    public final void requestStatus(String serviceType) {
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setHttpMethod("POST");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("payuId", paymentResponse.getReferenceId());

        } catch (JSONException e) {
            DebugLogger.logWithTag("PAYU", e.getMessage());
            if (null != SocketState.SINGLETON.eventListener) {
                SocketState.SINGLETON.eventListener.errorReceived(1003, "Parsing " + e.getMessage());
            }
            // This stops future polling, but the current call still goes on to send its request.
            cancelPending();
            e.printStackTrace();
        }

        // Any service type other than "VERIFY" goes to the finish endpoint; a null type throws
        // NullPointerException.
        if (serviceType.equals("VERIFY")) {
            payUNetworkAsyncTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/verify");
            DebugLogger.logWithTag("PayU", "Force Count Needed " + forceCountLimit);
            DebugLogger.logWithTag("PayU", "Force Count current " + forceCount);
            // Every forceCountLimit-th verify request asks the server to force a status check
            if (forceCount == forceCountLimit) {
                // With a limit of 3, the counter runs 1 (false), 2 (false), then 3 (true) and
                // resets, so every third verify is forced.
                forceCount = 1;
                try {
                    jsonObject.put("force", true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (null != SocketState.SINGLETON.eventListener) {
                        SocketState.SINGLETON.eventListener.errorReceived(1003, "Verify Polling " + e.getMessage());
                    }
                    cancelPending();
                }
            } else {
                try {
                    jsonObject.put("force", false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                forceCount++;
            }
        } else {
            // Analytics is logged only while the activity is alive, and analytics must be non-null
            // in that case.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext()
                        , "upi_socket"
                        , "finish_using_http", txnId, txnRef));
            }
            payUNetworkAsyncTaskData.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
        }
        payUNetworkAsyncTaskData.setPostData(String.valueOf(jsonObject));
        payUNetworkAsyncTaskData.setContentType("application/json");
        // The reply goes to networkListener rather than to this object. Polling continues only if
        // that listener routes the result to onPayuNetworkAsyncTaskResponse.
        PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(networkListener, serviceType);
        // The thread pool executor lets this request run alongside other tasks instead of queuing
        // on AsyncTask's serial executor.
        payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PayUNetworkAsyncTaskData[]{payUNetworkAsyncTaskData});
    }

    @Override
    public final void onPayuNetworkAsyncTaskResponse(String data, String serviceType) {
        // With no verifyResponseListener the reply is dropped and nothing reschedules, so polling
        // stops.
        if (verifyResponseListener != null) {
        	JSONObject jsonObject;
            switch (serviceType) {
                case "VERIFY":
                    // A null verify reply reschedules nothing, which also ends polling.
                    if (null != data) {
                        try {
                            jsonObject = new JSONObject(data);
                            if (jsonObject.has("result")) {
                                String verifyStatus = jsonObject.getString("result");
                                // Pending statuses are matched in lower case with Locale.ROOT. For
                                // an interval string of "5", the next verify is posted 5000 ms
                                // later. A non-numeric interval throws NumberFormatException,
                                // which is not caught here.
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(verifyStatus.toLowerCase(Locale.ROOT))) {
                                    if (pollRunnable != null && pollHandler != null) {
                                        pollHandler.postDelayed(pollRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000L);
                                    }
                                } else {
                                    if (verifyResponseListener != null) {
                                        // A non-pending result is Base64-decoded and delivered,
                                        // then both handlers are cleared so no further requests
                                        // are scheduled.
                                        verifyResponseListener.getVerifyResponse(true, PayUUtils.decodeBase64(jsonObject.get("result").toString()));
                                        cancelPending();
                                    }
                                }
                            } else {
                                // A reply without a "result" key is treated the same as a pending
                                // one.
                                if (pollRunnable != null && pollHandler != null) {
                                    pollHandler.postDelayed(pollRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000L);
                                }
                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();

                            if (null != SocketState.SINGLETON.eventListener) {
                                SocketState.SINGLETON.eventListener.errorReceived(1003, e.getMessage());
                            }
                            DebugLogger.logWithTag("PayU", "Jsonexception " + e.getMessage());
                            cancelPending();
                        }
                    }
                    break;
                case "FINISH":
                    // Resets the force cycle so that a later verify sequence starts counting from
                    // 1.
                    forceCount = 1;
                    DebugLogger.logWithTag("PAYU", "Finish response " + data);
                    try {
                        // A null reply makes the JSONObject constructor throw
                        // NullPointerException, which the catch below reports as a server error.
                        jsonObject = new JSONObject(data);
                        if (jsonObject.has("result")) {
                            String finishStatus = jsonObject.getString("result");
                            if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(finishStatus.toLowerCase(Locale.ROOT))) {
                                if (pollRunnable != null && pollHandler != null) {
                                    pollHandler.postDelayed(pollRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000L);
                                }
                            } else {
                                if (verifyResponseListener != null) {
                                    verifyResponseListener.getVerifyResponse(true, PayUUtils.decodeBase64(jsonObject.get("result").toString()));
                                    cancelPending();
                                }
                            }
                        }
                    } catch (JSONException | IOException | NullPointerException e) {
                        if (null != SocketState.SINGLETON.eventListener) {
                            SocketState.SINGLETON.eventListener.errorReceived(1003, "Server Error while finishing");
                        }
                        e.printStackTrace();
                    }
                    // Whatever the outcome, FINISH clears both handlers. This includes a poll just
                    // posted for a pending result.
                    cancelPending();

                    if(activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                        activity.finish();
                    }

                    break;
            }
        }
    }

    /**
     * Public so other code can post it on finishHandler as a delayed fallback finish request.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            requestStatus("FINISH");
        }
    };

    /**
     * Forms the poll loop together with the response handler: a VERIFY request leads to a pending
     * reply, then postDelayed, then VERIFY again.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLogger.logWithTag("PAYU", "Post Delayed... ");

            requestStatus("VERIFY");
        }
    };

    /**
     * Nulling the handlers and runnables makes the null checks before every postDelayed fail.
     * Polling cannot restart on this instance because pollRunnable is private. Repeated calls do
     * nothing further.
     */
    public final void cancelPending() {
        if (finishHandler != null && finishRunnable != null) {
            finishHandler.removeCallbacks(finishRunnable);
            finishHandler = null;
            finishRunnable = null;
        }
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
            pollRunnable = null;
        }
    }

    @Override
    public final void onTranscationCancelled() {
        // Stops polling and the finish timer before notifying the shared listener, so no reply is
        // delivered after cancellation.
        cancelPending();
        if (null != SocketState.SINGLETON.eventListener) {
            SocketState.SINGLETON.eventListener.transactionCancelled();
        }
    }

}
