/*
 * Runs SocketHandler through the calls a host app makes (onActivityCreated, createSocket,
 * startSocketEvents and the lifecycle callbacks) against the local Node push server. Each test
 * sets its timings through response(), tells the server how to settle the payment, and then checks
 * what the Recorder heard, what the server printed, and the handlers, progress dialog and
 * analytics log that VerifyHandler leaves behind. Each route to a final status is covered: a
 * pushed update, a verification ping, short and long polling over HTTP, the push expiry, a cancel
 * with the back key, and a teardown through the lifecycle callbacks.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.payu.socketverification.socket.SocketDialogBase;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.socket.VerifyHandler;
import com.payu.socketverification.widgets.PayUProgressDialog;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each use of SocketHandler, run as a host app runs it, against the push-service stand-in.
 */
public class SocketHandlerTest extends SocketTestBase {

    /**
     * The status text the listener is expected to receive, e.g. paymentJson("p1", "success") gives
     * {"result":{"status":"success","payuId":"p1"}}.
     */
    private static String paymentJson(String payuId, String status) {
        return "{\"result\":{\"status\":\"" + status + "\",\"payuId\":\"" + payuId + "\"}}";
    }

    /**
     * A host name with a space cannot be parsed as a URL, so createSocket cannot build a socket;
     * the 600 s timings keep every timer out of reach.
     */
    private SocketPaymentResponse malformed() {
        SocketPaymentResponse response = response("malformed", "600", "600", "600");
        response.setPushServiceUrl("https://local host");
        return response;
    }

    @Test
    public void createSocketReportsCreationAndAMalformedUrlToTheListenerBefore() {
        String payuId = newPayuId("create");
        SocketHandler handler = SocketHandler.getInstance();
        Recorder first = new Recorder();
        // The first createSocket announces creation to the listener passed with it.
        handler.createSocket(response(payuId, "600", "600", "600"), activity, first);
        assertEquals(List.of("created"), first.events);

        // The four-argument form is given the Recorder in both listener positions, so the later
        // error lands in the same events list.
        handler.createSocket(response(payuId, "600", "600", "600"), activity, listener, listener);
        handler.startSocketEvents("merchant-key", "txn-1", listener, null);
        waitForServer("connect payuId=" + payuId, 1);

        Recorder late = new Recorder();
        // A failed createSocket after a socket already exists reports to the listener registered
        // earlier, not to the one passed in this call, which is why late hears nothing.
        handler.createSocket(malformed(), activity, late);
        assertTrue(late.events.isEmpty());
        assertEquals(List.of("created", "error 1003 Socket is not created "), listener.events);
    }

    @Test
    public void startSocketEventsShowsTheCyclingLoaderAndConnects() {
        SocketHandler handler = SocketHandler.getInstance();
        // The failed creation leaves no socket, so startSocketEvents reports an error 1003 instead
        // of connecting.
        handler.createSocket(malformed(), activity, listener);
        handler.startSocketEvents("merchant-key", "txn-1", listener, null);
        assertEquals(List.of("error 1003 Socket is null, please create socket before calling startSocketEvents()"), listener.events);

        String payuId = newPayuId("start");
        startAndConnect(response(payuId, "600", "600", "600"));
        waitForServer("connect payuId=" + payuId, 1);
        PayUProgressDialog dialog = SocketDialogBase.progressDialog;
        assertTrue(dialog.isShowing());
        ImageView loader = dialog.findViewById(R.id.imageView);
        Set<Drawable> frames = new HashSet<>();
        // Counts distinct drawables on the loader ImageView; three different frames show that the
        // image is changing over time.
        waitFor("the loader to cycle", () -> {
            if (loader.getDrawable() != null) {
                frames.add(loader.getDrawable());
            }
            return frames.size() >= 3;
        });
    }

    @Test
    public void pushedStatusIsDeliveredOncePendingEndsAndEverythingStops() {
        String payuId = newPayuId("push");
        startAndConnect(response(payuId, "600", "600", "600"));
        // A pending push makes the server emit upi-update, and the 300 ms settle checks that this
        // gives the listener nothing beyond "created".
        server.payment(payuId, null, true, true);
        waitForServer("emit upi-update payuId=" + payuId, 1);
        settle(300);
        assertEquals(List.of("created"), listener.events);

        server.payment(payuId, "success", true, true);
        waitFor("result", () -> listener.has("success"));
        // The listener hears the result exactly once, with a null error and save set to false.
        assertEquals(List.of("created", "success " + paymentJson(payuId, "success") + " null false"), listener.events);
        // After a final status the dialog, the timeout and polling handlers and the long polling
        // task are all cleared, and no socket event listener remains.
        assertNull(SocketDialogBase.progressDialog);
        VerifyHandler verifyHandler = VerifyHandler.getInstance();
        assertNull(verifyHandler.timeoutHandler);
        assertNull(verifyHandler.pollingHandler);
        assertNull(verifyHandler.longPollingTask);
        for (String event : List.of("connect", "disconnect", "connect_error", "upi-update", "upi-verification-response")) {
            assertFalse(event, verifyHandler.socket.hasListeners(event));
        }
        waitForServer("disconnect payuId=" + payuId, 1);
    }

    @Test
    public void verificationPingIsAnsweredWithTheStatus() throws Exception {
        String payuId = newPayuId("ping");
        // Settled before the socket exists, so its upi-update reaches no one.
        server.payment(payuId, "success", true, true);
        // The first ping then comes before the first short poll, which is due at 5 s.
        VerifyHandler.getInstance().config.pollingDelay = 1;
        // Only the 2 s verification interval is short; push expiry and poll interval stay at 600
        // s, so the ping is the only route to a status.
        startAndConnect(response(payuId, "600", "2", "600"));
        advance(1);
        waitFor("result", () -> listener.has("success"));
        // The ping's server line ends with the payuId in quotes, and the result arrives as the
        // ping's answer, as the analytics event confirms.
        waitForServer("upi-verification payuId=" + payuId + " \"" + payuId + "\"", 1);
        assertEquals("success " + paymentJson(payuId, "success") + " null false", listener.events.get(1));
        assertTrue(analyticsEvents().contains("completed_via_verification_response"));
    }

    @Test
    public void shortPollingForcesEveryNthRequestAndDeliversTheStatus() throws Exception {
        String payuId = newPayuId("short-poll");
        // With push off, the result can only come from polling; the 1 s poll interval keeps verify
        // requests frequent.
        server.payment(payuId, null, false, true);
        startAndConnect(response(payuId, "600", "600", "1"));
        String verify = "POST /upi/verify {\"payuId\":\"" + payuId + "\"";
        advanceUntil("six verify requests", () -> server.count(verify) >= 6);
        List<String> requests = server.linesStarting(verify);
        for (int i = 0; i < 6; i++) {
            // Of the first six verify requests, only the sixth (index 5) ends with "force":true.
            assertEquals(requests.get(i), i == 5, requests.get(i).endsWith("\"force\":true}"));
        }

        server.payment(payuId, "success", false, true);
        advanceUntil("result", () -> listener.has("success"));
        assertEquals("success " + paymentJson(payuId, "success") + " null false", listener.events.get(1));
        assertTrue(analyticsEvents().contains("completed_via_long_polling"));
    }

    @Test
    public void noFinalStatusBeforeThePushExpiryFinishesOverHttp() {
        String payuId = newPayuId("finish");
        server.payment(payuId, null, false, true);
        // A 3 s push expiry with no pushed status makes the library ask /upi/finish, and the
        // server settles the pending payment as failure.
        startAndConnect(response(payuId, "3", "600", "600"));
        advance(3);
        waitFor("result", () -> listener.has("failure"));
        waitForServer("POST /upi/finish {\"payuId\":\"" + payuId + "\"}", 1);
        assertEquals(List.of("created", "failure " + paymentJson(payuId, "failure") + " null false"), listener.events);
    }

    @Test
    public void fourthConnectErrorStartsLongPolling() throws Exception {
        String payuId = newPayuId("long-poll");
        // socket=false makes the server refuse the socket, so startAndConnect's wait would never
        // end; the test waits on longPollingTask itself.
        server.payment(payuId, null, true, false);
        SocketHandler handler = SocketHandler.getInstance();
        handler.createSocket(response(payuId, "600", "600", "1"), activity, listener);
        handler.startSocketEvents("merchant-key", "txn-1", listener, null);
        waitFor("long polling", () -> VerifyHandler.getInstance().longPollingTask != null);
        // Long polling has begun by the fourth refusal, and exactly four refusals are printed.
        waitForServer("refuse socket payuId=" + payuId, 4);

        server.payment(payuId, "success", true, false);
        advanceUntil("result", () -> listener.has("success"));
        assertEquals("success " + paymentJson(payuId, "success") + " null false", listener.events.get(1));
        assertTrue(analyticsEvents().contains("completed_via_long_polling"));
    }

    @Test
    public void backKeyAsksBeforeCancelling() {
        String payuId = newPayuId("back-key");
        server.payment(payuId, null, false, true);
        startAndConnect(response(payuId, "600", "600", "600"));
        PayUProgressDialog dialog = SocketDialogBase.progressDialog;

        // The back key hides the progress dialog and shows a confirmation prompt instead of
        // cancelling at once.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to cancel the transaction ?", shadowOf(prompt).getMessage());
        // The negative button brings the progress dialog back and tells the listener nothing.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(50);
        assertFalse(prompt.isShowing());
        assertTrue(dialog.isShowing());
        assertEquals(List.of("created"), listener.events);

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The positive button cancels: the listener hears "cancelled" and the socket is
        // disconnected on the server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(50);
        assertEquals(List.of("created", "cancelled"), listener.events);
        waitForServer("disconnect payuId=" + payuId, 1);
    }

    @Test
    public void lifecycleCallsRegisterDismissAndTearDown() {
        SocketHandler handler = SocketHandler.getInstance();
        // onActivityCreated registers the listener with the handler, so a createSocket call given
        // a null listener still reports its error to it.
        handler.onActivityCreated(activity, listener);
        handler.createSocket(malformed(), activity, null);
        assertEquals(List.of("error 1003 Socket is not created "), listener.events);

        String payuId = newPayuId("lifecycle");
        startAndConnect(response(payuId, "600", "600", "600"));
        PayUProgressDialog dialog = SocketDialogBase.progressDialog;
        // Stopping the activity dismisses the progress dialog and clears the static reference to
        // it.
        handler.onActivityStopped(activity);
        assertFalse(dialog.isShowing());
        assertNull(SocketDialogBase.progressDialog);

        // Destroying the activity disconnects the socket and drops both singletons.
        handler.onActivityDestroyed(activity);
        waitForServer("disconnect payuId=" + payuId, 1);
        assertNull(SocketHandler.instance);
        assertNull(VerifyHandler.instance);
        // The listener is let go before the verification is torn down, so it hears nothing more.
        assertEquals(List.of("error 1003 Socket is not created ", "created"), listener.events);
    }

    @Test
    public void eachStepLogsItsAnalyticsEvent() throws Exception {
        String payuId = newPayuId("analytics");
        startAndConnect(response(payuId, "600", "600", "600"));
        server.payment(payuId, "success", true, true);
        waitFor("result", () -> listener.has("success"));
        // The analytics log records each step from socket setup to disconnect;
        // completed_via_update_event marks the pushed status as the route taken here.
        assertTrue(analyticsEvents().containsAll(List.of("VerifyHandler_setSocket", "VerifyHandler_initSocket",
                "socket_connected", "socket_short_polling", "ON_UPI_UPDATE", "completed_via_update_event",
                "VerifyHandler_disconnectSocket")));
    }
}
