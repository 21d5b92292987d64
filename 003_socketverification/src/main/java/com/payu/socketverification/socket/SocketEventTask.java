/*
 * Handles one socket event on the UI thread for a VerifyHandler session, picking the branch from
 * the listener's 1-based event type. A connect registers the two UPI listeners, configures and
 * starts a LongPollingTask for short polling, and arms the session's timeout and polling timers. A
 * connection error either falls back to VerifyHandler.startLongPolling or completes the
 * transaction when the device is offline, and a disconnect closes the socket. The two UPI events
 * stop the short polls and pass the JSON payload to VerifyHandler.handleSocketResponse, reporting
 * failures as error 1003. Analytics entries are written only while the activity is neither
 * finishing nor destroyed.
 */
package com.payu.socketverification.socket;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.polling.LongPollingTask;
import com.payu.socketverification.util.DebugLogger;
import com.payu.socketverification.util.PayUUtils;

import java.net.UnknownHostException;

import io.socket.engineio.client.EngineIOException;

import org.json.JSONObject;

public final class SocketEventTask implements Runnable {
    public final SocketEventListener listener;

    public final Object[] args;

    public SocketEventTask(SocketEventListener verifyEventListener, Object[] args) {
        this.listener = verifyEventListener;
        this.args = args;
    }

    @Override
    public final void run() {
        // toZeroBased maps eventType 1..5 to cases 0..4, so the listener created with 4 for
        // upi-update lands in case 3 and the one created with 5 lands in case 4; an eventType of 0
        // throws before any case runs, and a value above 5 matches no case and does nothing.
        switch (IndexUtil.toZeroBased(listener.eventType)) {
            case 1: {
                VerifyHandler session = listener.session;

                if (session.activity != null && !session.activity.isFinishing()
                        && !session.activity.isDestroyed()) {
                    session.analytics.log(PayUUtils.buildEventJson(
                            session.activity.getApplicationContext(),
                                    "upi_socket", "socket_connection_error",
                                    session.transactionId, session.referenceId));
                }

                // Static counter, so it accumulates errors across every VerifyHandler session, not
                // just this one.
                VerifyHandler.errorCounter++;

                // No error argument, or a host lookup failure either raw or wrapped as the cause
                // of an EngineIOException, is treated as a possible network loss and checked
                // against connectivity; any other error goes straight to long polling.
                if (args == null || args.length <= 0 ||
                        (args[0] instanceof UnknownHostException) ||
                        (args[0] instanceof EngineIOException && ((EngineIOException) args[0]).getCause() instanceof UnknownHostException)) {
                    ConnectivityManager cm = (ConnectivityManager) session.activity
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();

                    // Counts as connected only if there is an active network that is both
                    // available and connected; a null NetworkInfo means offline.
                    boolean isConnected = activeNetworkInfo != null &&
                            activeNetworkInfo.isAvailable() &&
                            activeNetworkInfo.isConnected();

                    if (isConnected) {
                        VerifyHandler.startLongPolling(session);
                    } else {
                        // Offline: the transaction is completed with no response and code 2
                        // instead of polling.
                        session.completeTransaction(null, 2);
                    }
                } else {
                    VerifyHandler.startLongPolling(session);
                }

                break;
            }
            case 2: {
                // Disconnect (eventType 3): the socket is closed whatever the activity state; only
                // the analytics entry depends on it.
                VerifyHandler session = listener.session;
                DebugLogger.log("Verify Handler Socket disconnected...");

                if (session.activity != null && !session.activity.isFinishing()
                        && !session.activity.isDestroyed()) {
                    session.analytics.log(PayUUtils.buildEventJson(
                            session.activity.getApplicationContext(),
                            "upi_socket", "socket_disconnected",
                            session.transactionId, session.referenceId));
                }

                // io.socket closes on its own event thread rather than inline here on the UI thread.
                session.socket.close();

                break;
            }
            case 0: {
                VerifyHandler session = listener.session;

                // Connect (eventType 1). With no socket, nothing is registered and no timers are
                // armed; only a log line is written.
                if (session.socket != null) {
                    if (session.activity != null && !session.activity.isFinishing()
                            && !session.activity.isDestroyed()) {
                        session.analytics.log(PayUUtils.buildEventJson(
                                session.activity.getApplicationContext(),
                                "upi_socket", "socket_connected",
                                session.transactionId, session.referenceId));
                    }

                    // The UPI listeners are attached only after a successful connect, with
                    // eventTypes 4 and 5, which land in cases 3 and 4 below.
                    session.socket.on("upi-update",
                            new SocketEventListener(session, 4));
                    session.socket.on("upi-verification-response",
                            new SocketEventListener(session, 5));

                    // A fresh LongPollingTask is assigned even when the activity is gone, so cases
                    // 3 and 4 have a task to clear after a connect, though it is only configured
                    // and started in the block below.
                    session.longPollingTask = new LongPollingTask();

                    if (session.activity != null && !session.activity.isFinishing()
                            && !session.activity.isDestroyed()) {
                        // The task is given its own references to the session's analytics,
                        // verifier, activity, config and ids before it is scheduled.
                        LongPollingTask pollingTask = session.longPollingTask;
                        DebugLogger.log("Start short polling....");
                        pollingTask.mAnalytics = session.analytics;
                        pollingTask.iVerifyResponse = session.verifier;
                        pollingTask.activity = session.activity;
                        pollingTask.config = session.config;
                        pollingTask.transactionId = session.transactionId;
                        pollingTask.referenceId = session.referenceId;

                        // Short polls that fit into the polling window: every that many-th one is forced
                        int pollingCount = 0;
                        try {
                            // Example: a pollingDelay of 60 and a shortPollingInterval of 5 give
                            // 12; if the division throws, pollingCount stays 0.
                            pollingCount = (int) (session.config.pollingDelay
                                    / session.config.shortPollingInterval);
                        } catch (Exception e) {
                            DebugLogger.log("socketPayuInfo" + e.getMessage());
                        }
                        pollingTask.maxForceCount = pollingCount;

                        // Created on the UI thread inside run, so the Handler is bound to the main
                        // looper and pollRunnable later runs there too.
                        Handler handler = new Handler();
                        pollingTask.pollHandler = handler;
                        // The task acts as its own response listener.
                        pollingTask.responseListener = pollingTask;
                        // The first short poll fires after one interval; for example, 5 s becomes
                        // 5000 ms.
                        handler.postDelayed(pollingTask.pollRunnable,
                                session.config.shortPollingInterval * 1000L);

                        if (pollingTask.activity != null && !pollingTask.activity.isFinishing()
                                && !pollingTask.activity.isDestroyed()) {
                            pollingTask.logAnalytics("socket_short_polling",
                                    session.transactionId, session.referenceId);
                        }
                    }

                    // All four handlers and runnables must be set; if any is missing, neither
                    // timer is armed and only a warning is logged.
                    if (session.timeoutHandler != null && session.pollingHandler != null &&
                            session.timeoutRunnable != null && session.pollingRunnable != null) {
                        // pushExpiry and pollingDelay are in seconds, so a pushExpiry of 120 fires
                        // timeoutRunnable after 120000 ms.
                        long timeout = session.config.pushExpiry * 1000L;
                        session.timeoutHandler.postDelayed(session.timeoutRunnable,
                                timeout);

                        // The polling timer uses the same pollingDelay that sized maxForceCount
                        // above, so it fires as the short-poll window ends.
                        long pollingDelay = session.config.pollingDelay * 1000L;
                        session.pollingHandler.postDelayed(session.pollingRunnable,
                                pollingDelay);
                        DebugLogger.log("Socket connected...");
                    } else {
                        DebugLogger.log(SocketEventTask.class.getCanonicalName() + " Null Handler...");
                    }
                } else {
                    DebugLogger.log(SocketEventTask.class.getCanonicalName() + " Socket is Null...");
                }

                break;
            }
            case 3: {
                VerifyHandler session = listener.session;
                if (session.activity != null && !session.activity.isFinishing()
                        && !session.activity.isDestroyed()) {
                    session.analytics.log(PayUUtils.buildEventJson(
                            session.activity.getApplicationContext(),
                            "upi_socket", "ON_UPI_UPDATE",
                            session.transactionId, session.referenceId));
                }

                try {
                    // Stops pending short polls and detaches the verifier from the polling task
                    // before the socket payload is processed.
                    session.longPollingTask.clearCallbacks();
                    if (session.longPollingTask.iVerifyResponse != null) {
                        session.longPollingTask.iVerifyResponse = null;
                    }

                    // A missing, null or non-JSONObject argument throws here and is handled by the
                    // catch, which reports error 1003.
                    JSONObject response = (JSONObject) this.args[0];
                    DebugLogger.log("onUpiUpdateEvent " + response);
                    // Passes 4, the eventType this listener was registered with for upi-update.
                    VerifyHandler.handleSocketResponse(session, response, 4);
                } catch (Exception e) {
                    if (session.activity != null && !session.activity.isFinishing()
                            && !session.activity.isDestroyed()) {
                        session.analytics.log(PayUUtils.buildEventJson(
                                session.activity.getApplicationContext(),
                                "ON_UPI_UPDATE", e.getMessage(),
                                session.transactionId, session.referenceId));
                    }

                    PayUSocketEventListener eventListener =
                            SocketState.SINGLETON.eventListener;
                    // The global listener may be unset; then the failure is only logged.
                    if (eventListener != null) {
                        eventListener.errorReceived(1003,
                                "OnUpiUpdate " + e.getMessage());
                    }
                    DebugLogger.log("Exception onUpiUpdate " + e.getMessage() +
                            SocketEventTask.class.getCanonicalName());
                }
                break;
            }
            case 4: {
                VerifyHandler session = listener.session;

                if (session.activity != null && !session.activity.isFinishing()
                        && !session.activity.isDestroyed()) {
                    session.analytics.log(PayUUtils.buildEventJson(
                            session.activity.getApplicationContext(),
                            "upi_socket",
                            "ON_UPI_VERIFICATION_RESPONSE",
                            session.transactionId, session.referenceId));
                }

                try {
                    session.longPollingTask.clearCallbacks();
                    if (session.longPollingTask.iVerifyResponse != null) {
                        session.longPollingTask.iVerifyResponse = null;
                    }

                    JSONObject response = (JSONObject) this.args[0];
                    DebugLogger.log("onUpiVerificationResponseEvent " + response);
                    // Passes 5, the eventType registered for upi-verification-response; failures
                    // go to the same 1003 path as the update branch.
                    VerifyHandler.handleSocketResponse(session, response, 5);
                } catch (Exception e) {
                    DebugLogger.log("Exception onUpiVerification response  " + e.getMessage() +
                            SocketEventTask.class.getCanonicalName());
                    if (session.activity != null && !session.activity.isFinishing()
                            && !session.activity.isDestroyed()) {
                        session.analytics.log(PayUUtils.buildEventJson(
                                session.activity.getApplicationContext(),
                                "ON_UPI_VERIFICATION_RESPONSE",
                                e.getMessage(),
                                session.transactionId, session.referenceId));
                    }

                    PayUSocketEventListener eventListener =
                            SocketState.SINGLETON.eventListener;
                    if (eventListener != null) {
                        eventListener.errorReceived(1003,
                                "onUpiVerificationResponseEvent " + e.getMessage());
                    }
                }
                break;
            }
        }
    }
}
