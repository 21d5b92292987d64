/*
 * Verifies a UPI payment over HTTP once the socket has failed. startLongPolling schedules
 * PollRunnable on pollHandler and a ForceVerifyRunnable on verifyHandler. PollRunnable calls
 * sendRequest("VERIFY"), which builds a JSON POST and runs it in a fresh PayUNetworkAsyncTask. The
 * reply returns on the main thread to onPayuNetworkAsyncTaskResponse, which requeues the poll
 * while the result is pending and otherwise hands the Base64-decoded result to the
 * IVerifyResponse. Failures go to SocketState.SINGLETON.eventListener as code 1003 for unreadable
 * replies and 1007 for no network. forceCount, offlineCount and the handler fields are shared
 * state, and clearCallbacks ends the loop by nulling the handlers.
 */
package com.payu.socketverification.polling;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;

import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.core.PayUNetworkAsyncTask;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.interfaces.PayuNetworkAsyncTaskInterface;
import com.payu.socketverification.socket.SocketDialogBase;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUNetworkConstant;
import com.payu.socketverification.util.PayUUtils;
import com.payu.socketverification.util.VerifyConfig;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class LongPollingTask extends SocketDialogBase implements PayuNetworkAsyncTaskInterface {

    public VerifyConfig config;
    public PayUAnalytics mAnalytics;
    public IVerifyResponse iVerifyResponse;
    public Activity activity;

    public LongPollingTask responseListener;

    /**
     * forceCount starts at 1 and only grows or resets to 1, so the default of -1 never matches and
     * force true is sent only if this field is set elsewhere.
     */
    public int maxForceCount = -1;
    /**
     * Position in the current force cycle; each VERIFY advances it, and it resets to 1 on a forced
     * request or a FINISH reply.
     */
    public int forceCount = 1;
    /**
     * VERIFY requests found offline. The fourth reports 1007 at the latest.
     */
    public int offlineCount = 0;

    public String transactionId;
    public String referenceId;

    /**
     * Analytics failures, including a null activity or analytics object, are caught and only
     * written to the debug log.
     */
    public final void logAnalytics(String valueToBeLogged, String transactionId, String referenceId) {
        try {
            mAnalytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "upi_socket", valueToBeLogged, transactionId, referenceId));
        } catch (Exception exception) {
            DebugLogger.log("Class analyticsLogging: keyupi_socket value" + valueToBeLogged + " " + exception.getMessage());
        }
    }

    public Handler verifyHandler;
    public ForceVerifyRunnable forceVerifyRunnable = new ForceVerifyRunnable(this);

    /**
     * clearCallbacks nulls these fields, and the reschedule paths that check them for null then
     * queue nothing.
     */
    public Handler pollHandler;
    public PollRunnable pollRunnable = new PollRunnable(this);

    /**
     * Polling after the socket has failed: a VERIFY request every service poll interval while the
     * result is pending, and a FINISH request once the push expiry has passed. Results go to
     * verifier.
     */
    public final void startLongPolling(Activity activity, VerifyConfig config, IVerifyResponse verifier, PayUAnalytics analytics, String transactionId, String referenceId) {
        this.activity = activity;
        this.config = config;
        this.iVerifyResponse = verifier;
        this.mAnalytics = analytics;
        this.transactionId = transactionId;
        this.referenceId = referenceId;
        // PayUNetworkAsyncTask instances created in sendRequest report back to this object.
        this.responseListener = this;
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one, such as the main thread, and polls run on that thread.
        this.pollHandler = new Handler();
        this.verifyHandler = new Handler();
        // Seconds are converted to milliseconds in long arithmetic: an interval of 5 queues the
        // first VERIFY after 5000 ms.
        pollHandler.postDelayed(pollRunnable, config.servicePollInterval * 1000L);
        verifyHandler.postDelayed(forceVerifyRunnable, config.pushExpiry * 1000L);
        logAnalytics("socket_long_polling", transactionId, referenceId);
    }

    /**
     * Called on the main thread after each request. If iVerifyResponse is null, only an analytics
     * line is written, and types other than VERIFY and FINISH are ignored.
     */
    @Override
    public final void onPayuNetworkAsyncTaskResponse(String response, String webServiceType) {
        if (this.iVerifyResponse != null) {
            if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                mAnalytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "upi_socket", "webServiceType_" + webServiceType + "_Response_" + response, this.transactionId, this.referenceId));
            }

            switch (webServiceType) {
                case "VERIFY":
                    if (response != null) {
                        try {
                            // A network failure arrives as the exception's message rather than
                            // JSON, so parsing throws, 1003 is reported and polling stops.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("result")) {
                                // The result is lowercased with Locale.ROOT before the lookup, so
                                // list entries match only in lowercase. A non-pending result is
                                // final: it is Base64-decoded before it reaches the verifier, and
                                // a decoding failure falls into the catch below.
                                if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(jsonObject.getString("result").toLowerCase(Locale.ROOT))) {
                                    if (pollRunnable != null && pollHandler != null) {
                                        pollHandler.postDelayed(pollRunnable, config.servicePollInterval * 1000L);
                                    }
                                } else {
                                    if (this.iVerifyResponse != null) {
                                        this.iVerifyResponse.getVerifyResponse(true, PayUUtils.decodeBase64(jsonObject.get("result").toString()));
                                        clearCallbacks();
                                    }
                                }
                            } else {
                                // A reply without a result key counts as pending.
                                if (pollRunnable != null && pollHandler != null) {
                                    pollHandler.postDelayed(pollRunnable, config.servicePollInterval * 1000L);
                                }
                            }
                        } catch (JSONException | IllegalArgumentException | OutOfMemoryError | NullPointerException | IOException e) {
                            if (SocketState.SINGLETON.eventListener != null) {
                                SocketState.SINGLETON.eventListener.errorReceived(1003, e.getMessage());
                            }
                            DebugLogger.log("Jsonexception " + e.getMessage());
                            clearCallbacks();
                        }
                    }
                    return;
                case "FINISH":
                    // A FINISH reply starts a new force cycle.
                    forceCount = 1;
                    DebugLogger.log("Finish response " + response);
                    try {
                        JSONObject obj = new JSONObject(response);
                        if (obj.has("result")) {
                            if (PayUNetworkConstant.PENDING_STATUS_LIST.contains(obj.getString("result").toLowerCase(Locale.ROOT))) {
                                if (pollRunnable != null && pollHandler != null) {
                                    pollHandler.postDelayed(pollRunnable, config.servicePollInterval * 1000L);
                                }
                            } else {
                                if (this.iVerifyResponse != null) {
                                    this.iVerifyResponse.getVerifyResponse(true, PayUUtils.decodeBase64(obj.get("result").toString()));
                                    clearCallbacks();
                                }
                            }
                        }
                    } catch (JSONException | IllegalArgumentException | OutOfMemoryError | NullPointerException | IOException e) {
                        if (SocketState.SINGLETON.eventListener != null) {
                            SocketState.SINGLETON.eventListener.errorReceived(1003, "Server Error while finishing");
                        }
                        DebugLogger.log("Jsonexception " + e.getMessage());
                    }
                    // FINISH always ends polling: callbacks are cleared whatever the reply held,
                    // and the activity is finished if it is still alive.
                    clearCallbacks();
                    if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                        this.activity.finish();
                    }
                    break;
            }
        } else {
            if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                logAnalytics("iVerifyResponse " + (this.iVerifyResponse == null), this.transactionId, this.referenceId);
            }
        }
    }

    /**
     * Removes the queued runnables and nulls both handler and runnable pairs; a second call finds
     * them null and does nothing.
     */
    public final void clearCallbacks() {
        if (verifyHandler != null && forceVerifyRunnable != null) {
            verifyHandler.removeCallbacks(forceVerifyRunnable);
            verifyHandler = null;
            forceVerifyRunnable = null;
        }
        if (pollHandler != null && pollRunnable != null) {
            pollHandler.removeCallbacks(pollRunnable);
            pollHandler = null;
            pollRunnable = null;
        }
    }

    /**
     * Both runnables are stopped before the socket listener is told, so no request follows a
     * cancellation.
     */
    @Override
    public void onTranscationCancelled() {
        logAnalytics("_onTranscationCancelled", this.transactionId, this.referenceId);
        clearCallbacks();
        if (SocketState.SINGLETON.eventListener != null) {
            SocketState.SINGLETON.eventListener.transactionCancelled();
        }
    }

    /**
     * Needs startLongPolling first, since it reads activity and config. VERIFY adds a force flag;
     * any other type is sent to /upi/finish with only payuId.
     */
    public final void sendRequest(String webServiceType) {
        PayUNetworkAsyncTaskData payUNetworkAsyncTaskData = new PayUNetworkAsyncTaskData();
        payUNetworkAsyncTaskData.setHttpMethod("POST");
        JSONObject requestData = new JSONObject();
        try {
            // This uses the config's referenceId, not this object's referenceId field, which here
            // serves only analytics.
            requestData.put("payuId", config.referenceId);
        } catch (JSONException e) {
            DebugLogger.log(e.getMessage());
            if (SocketState.SINGLETON.eventListener != null) {
                SocketState.SINGLETON.eventListener.errorReceived(1003, "Parsing " + e.getMessage());
            }
            clearCallbacks();
            if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                mAnalytics.log(PayUUtils.buildEventJson(this.activity.getApplicationContext(), "upi_socket", "error1003_Parsing " + e.getMessage(), this.transactionId, this.referenceId));
            }
        }

        if (webServiceType.equals("VERIFY")) {
            payUNetworkAsyncTaskData.setUrl(this.config.pushServiceUrl + "/upi/verify");
            DebugLogger.log("Force Count Needed " + maxForceCount);
            DebugLogger.log("Force Count current " + forceCount);
            if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                logAnalytics("/upi/verify", this.transactionId, this.referenceId);
            }
            // Example with maxForceCount 3: at forceCount 1 and 2, force false is sent and the
            // count steps to 2 and 3. At 3, force true is sent and the count resets to 1, so every
            // third VERIFY is forced.
            if (forceCount == maxForceCount) {
                forceCount = 1;
                try {
                    requestData.put("force", true);
                } catch (JSONException e) {
                    if (SocketState.SINGLETON.eventListener != null) {
                        SocketState.SINGLETON.eventListener.errorReceived(1003, "Verify Polling " + e.getMessage());
                    }
                    DebugLogger.log(e.getMessage());
                    clearCallbacks();
                }
            } else {

                try {
                    requestData.put("force", false);
                } catch (JSONException e) {
                    DebugLogger.log(e.getMessage());
                }
                forceCount++;
            }
        } else {
            if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                logAnalytics("finish_using_http", this.transactionId, this.referenceId);
            }
            payUNetworkAsyncTaskData.setUrl(this.config.pushServiceUrl + "/upi/finish");
        }
        boolean isConnectionAvailable;

        // Reachability is read from the active network only, through the activity's base context.
        Context context = this.activity.getBaseContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        isConnectionAvailable = activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();

        if (isConnectionAvailable) {
            payUNetworkAsyncTaskData.setPostData(String.valueOf(requestData));
            payUNetworkAsyncTaskData.setContentType("application/json");
            PayUNetworkAsyncTask payUNetworkAsyncTask = new PayUNetworkAsyncTask(responseListener, webServiceType);
            // Each request needs a fresh task because a BaseAsyncTask runs only once; it uses the
            // shared AsyncTask pool.
            payUNetworkAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PayUNetworkAsyncTaskData[]{payUNetworkAsyncTaskData});
        } else {
            // forceCount has already been incremented above. With maxForceCount -1, offline VERIFY
            // calls raise it to 2, 3, 4 and retry, and the fourth call raises it to 5 and reports
            // 1007. offlineCount ends the retries as well when a force cycle of 4 or less keeps
            // forceCount low. A FINISH call with no connection reports 1007 at once.
            if (webServiceType.equals("VERIFY") && forceCount <= 4 && ++offlineCount < 4) {
                pollHandler.postDelayed(pollRunnable, config.servicePollInterval * 1000L);
            } else {
                // No poll is queued and no callbacks are cleared here, so only an already-posted
                // forceVerifyRunnable can still run. Online VERIFY requests do not reset
                // forceCount: with maxForceCount -1, three online polls leave it at 4, and a
                // fourth VERIFY found offline raises it to 5 and lands here at once.
                if (!(this.activity == null || this.activity.isFinishing() || this.activity.isDestroyed())) {
                    logAnalytics("No internet connection", this.transactionId, this.referenceId);
                }
                if (SocketState.SINGLETON.eventListener != null) {
                    SocketState.SINGLETON.eventListener.errorReceived(1007, "No internet connection");
                }
            }
        }
    }
}
