/*
 * Drives the HTTP side of UPI payment verification: sendRequest posts a JSON body with the payment
 * reference id to either the verify or the finish endpoint, running it on PayUNetworkAsyncTask's
 * thread pool. Replies reach onPayuNetworkAsyncTaskResponse when networkListener is this object. A
 * pending or unreadable verify reply reposts verifyRunnable after the poll interval, forming a
 * loop, while a final reply goes to verifyCallback. A finish reply is always forwarded, after
 * which pending runnables are removed and the activity is finished. Callers must set
 * paymentResponse, which is static and therefore shared by all instances, along with the handlers,
 * listeners and activity, before the first request.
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
import com.payu.socketverification.socket.SocketDialogBase;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls the UPI verify API over HTTP and calls the finish API.
 */
public final class UpiVerificationPoller extends SocketDialogBase implements PayuNetworkAsyncTaskInterface {

    private static final String TAG = "PayU";
    /**
     * With the default -1 the counter, which starts at 1 and only grows until it matches, never
     * matches, so force stays false until a positive threshold is set.
     */
    public int forceThreshold = -1;
    public String txnId;
    public String merchantKey;
    public Handler finishHandler;
    public IVerifyResponse verifyCallback;
    public static SocketPaymentResponse paymentResponse;
    public Handler verifyHandler;
    public Activity activity;
    public PayUAnalytics analytics;
    /**
     * Counts verify calls toward forceThreshold. With threshold 3: the first call sends false and
     * moves to 2, the second sends false and moves to 3, the third matches, sends true and resets
     * to 1.
     */
    private int forceCount = 1;
    public PayuNetworkAsyncTaskInterface networkListener;
    /* <<<< Verify UPI & Finish UPI API call Code  >>>>*/


    public void sendRequest(String webService) {
        PayUNetworkAsyncTaskData data = new PayUNetworkAsyncTaskData();
        data.setHttpMethod("POST");

        JSONObject jsonObject = new JSONObject();

        try {
            // If this fails, the error is reported but execution continues, so the request is
            // still sent without payuId.
            jsonObject.put("payuId", paymentResponse.getReferenceId());
        } catch (JSONException e) {
            if (null != SocketState.SINGLETON.eventListener) {
                SocketState.SINGLETON.eventListener.errorReceived(1003
                        , "Parsing " + e.getMessage());
            }
            if (verifyCallback != null) {
                verifyCallback.getVerifyResponse(false, null);
            }
            e.printStackTrace();
        }

        // Any value other than "VERIFY" is treated as a finish request.
        if (webService.equals("VERIFY")) {
            data.setUrl(paymentResponse.getPushServiceUrl() + "/upi/verify");

            DebugLogger.logWithTag(TAG, "Force Count Needed " + forceThreshold);
            DebugLogger.logWithTag(TAG, "Force Count current " + forceCount);

            if (this.forceCount == this.forceThreshold) {
                // raise force push
                this.forceCount = 1;
                try {
                    jsonObject.put("force", true);
                } catch (JSONException e) {
                    if (null != SocketState.SINGLETON.eventListener) {
                        SocketState.SINGLETON.eventListener.errorReceived(1003
                                , "Verify Polling " + e.getMessage());
                    }
                    e.printStackTrace();
                }
            } else {
                // verify
                try {
                    jsonObject.put("force", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                this.forceCount += 1;
            }
        } else {
            // The condition covers only the analytics call; the finish URL is set either way.
            if(activity!=null && !activity.isFinishing() && !activity.isDestroyed())
            analytics.log(PayUUtils.buildEventJson(activity.getApplicationContext(),"upi_socket","finish_using_http",txnId,merchantKey));
            data.setUrl(paymentResponse.getPushServiceUrl() + "/upi/finish");
        }

        data.setPostData(String.valueOf(jsonObject));

        data.setContentType("application/json");
        // The reply goes to networkListener, which may differ from this object.
        PayUNetworkAsyncTask asyncTask = new PayUNetworkAsyncTask(networkListener, webService);
        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queuing on AsyncTask's
        // serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PayUNetworkAsyncTaskData[]{data});
    }

    @Override
    public void onPayuNetworkAsyncTaskResponse(String payUAsynTaskResponse, String webServiceType) {
        // Without a callback the reply is dropped and nothing reposts verifyRunnable, so polling
        // stops.
        if (verifyCallback == null) {
            return;
        }

        switch (webServiceType) {
            case "VERIFY":
                try {
                    // A null reply schedules nothing, so polling ends there.
                    if (null != payUAsynTaskResponse) {
                        JSONObject jsonObject = new JSONObject(payUAsynTaskResponse);
                        if (jsonObject.has("result")) {
                            // Locale.ROOT keeps the lowercasing free of locale-specific rules such
                            // as Turkish dotted i.
                            String result = jsonObject.getString("result").toLowerCase(Locale.ROOT);
                            if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(result)) {
                                if (verifyRunnable != null && verifyHandler != null) {
                                    // The interval is read as seconds from paymentResponse on each
                                    // reply, not from Timings; 5 becomes a 5000 ms delay.
                                    verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                                }
                            } else {
                                if (verifyCallback != null) {
                                    verifyCallback.getVerifyResponse(true, payUAsynTaskResponse);
                                    dismissProgress();
                                }
                            }
                        } else {
                            // A reply without a result key counts as still pending.
                            if (verifyRunnable != null && verifyHandler != null) {
                                verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                    if (null != SocketState.SINGLETON.eventListener) {
                        SocketState.SINGLETON.eventListener.errorReceived(1003
                                , jsonException.getMessage());
                    }
                    DebugLogger.logWithTag(TAG, "Jsonexception " + jsonException.getMessage());
                    if (verifyRunnable != null && verifyHandler != null) {
                        verifyHandler.postDelayed(verifyRunnable, Long.parseLong(paymentResponse.getUpiServicePollInterval()) * 1000);
                    } else {
                        DebugLogger.logWithTag(TAG, "LongPollingRunnable " + verifyRunnable + "      " + "handlerlongpoling " + verifyHandler);
                    }
                }

                break;
            case "FINISH":
                // Resets the force cycle so the next verify series starts counting from 1.
                forceCount = 1;
                if (verifyCallback != null) {
                    verifyCallback.getVerifyResponse(true, payUAsynTaskResponse);
                }
               dismissProgress();
                // Stops any queued verify or finish run, so nothing posts after the flow has
                // ended.
                cancelPendingCallbacks();
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    activity.finish();
                }
                break;
        }


    }

    private void dismissProgress(){
        hideProgressDialog(activity);
    }

    /**
     * Public so that other code can post it on finishHandler.
     */
    public Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            sendRequest("FINISH");
        }
    };

    private Runnable verifyRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLogger.logWithTag(TAG, "Post Delayed... ");
            sendRequest("VERIFY");
        }
    };


    /**
     * Both runnables are nulled and verifyRunnable is only assigned at construction, so verify
     * polling on this instance cannot be rescheduled afterwards.
     */
    public void cancelPendingCallbacks() {
        if (null != finishHandler && null != finishRunnable) {
            finishHandler.removeCallbacks(finishRunnable);
            finishHandler = null;
            finishRunnable = null;
        }

        if (null != verifyHandler && null != verifyRunnable) {
            verifyHandler.removeCallbacks(verifyRunnable);
            verifyHandler = null;
            verifyRunnable = null;
        }

    }

    @Override
    public void onTranscationCancelled() {

        cancelPendingCallbacks();
        if (null != SocketState.SINGLETON.eventListener) {
            SocketState.SINGLETON.eventListener.transactionCancelled();
        }
    }

}
