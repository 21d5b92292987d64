/*
 * Drives LongPollingTask by filling its public fields directly and checks its HTTP side. It covers
 * forcing every maxForceCount-th verify, repeated polling while pending, retrying and then a
 * no-internet error when offline, and how unreadable, pending, null and cancelled answers end
 * polling. It also covers the FINISH that startLongPolling sends after push expiry. Results arrive
 * through the IVerifyResponse that collects into results. Errors and cancels arrive at the
 * listener held in SocketState.SINGLETON.eventListener, a singleton shared by every poller that
 * each poller() call sets again.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.interfaces.IVerifyResponse;
import com.payu.socketverification.polling.LongPollingTask;
import com.payu.socketverification.util.VerifyConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Polling over HTTPS (003's LongPollingTask) against the push-service stand-in. */
public class LongPollingTaskTest extends SocketTestBase {

    private final List<String> results = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the response text and ignores the finished flag.
     */
    private final IVerifyResponse verifier = (finished, token) -> results.add(token);

    /**
     * responseListener is the poller itself, so each task answer comes back to its own
     * onPayuNetworkAsyncTaskResponse. Because this method sets the singleton's eventListener, a
     * fresh poller also restores a listener that a test had set to null.
     */
    private LongPollingTask poller(String payuId, long servicePollInterval) {
        VerifyConfig config = new VerifyConfig();
        config.referenceId = payuId;
        config.pushServiceUrl = server.url;
        config.servicePollInterval = servicePollInterval;
        LongPollingTask poller = new LongPollingTask();
        poller.activity = activity;
        poller.config = config;
        poller.mAnalytics = analytics();
        poller.iVerifyResponse = verifier;
        poller.responseListener = poller;
        // new Handler() binds to the current thread's looper, the main looper here, so posted
        // polls run only as the test advances it.
        poller.pollHandler = new Handler();
        SocketState.SINGLETON.eventListener = listener;
        return poller;
    }

    @Test
    public void everyMaxForceCountthVerifyIsForcedAndPendingPollsAgain() {
        String payuId = newPayuId("force");
        String verify = "POST /upi/verify {\"payuId\":\"" + payuId + "\"";
        LongPollingTask poller = poller(payuId, 1);
        poller.maxForceCount = 3;
        // With maxForceCount 3, the third verify must carry force:true and the others must not, as
        // the loop below checks for the first four.
        poller.sendRequest("VERIFY");
        advanceUntil("four verify requests", () -> server.count(verify) >= 4);
        List<String> requests = server.linesStarting(verify);
        for (int i = 0; i < 4; i++) {
            // For indexes 0 to 3, only index 2, the third request, may end with "force":true}.
            assertEquals(requests.get(i), i == 2, requests.get(i).endsWith("\"force\":true}"));
        }

        // Once the server holds a final payment, the next verify answer ends polling: the decoded
        // result is delivered and pollHandler becomes null.
        server.payment(payuId, "success", false, true);
        advanceUntil("result", () -> !results.isEmpty());
        assertEquals(List.of("{\"result\":{\"status\":\"success\",\"payuId\":\"" + payuId + "\"}}"), results);
        assertNull(poller.pollHandler);
    }

    @Test
    public void offlineVerifyRetriesThenReportsNoInternetAndFinishReportsAtOnce() {
        // With no active network, the poller sees no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String payuId = newPayuId("offline");
        LongPollingTask poller = poller(payuId, 1);
        // A force cycle of 4 sets forceCount back to 1 before it passes 4.
        poller.maxForceCount = 4;
        poller.sendRequest("VERIFY");
        // With a one-second poll interval, there is no error after 2 seconds while the offline
        // verify retries. The error arrives at the third second.
        advance(2);
        assertTrue(listener.events.isEmpty());
        advance(1);
        assertEquals(List.of("error 1007 No internet connection"), listener.events);

        // An offline FINISH reports the same error at once, with no retry and no advance needed.
        poller(payuId, 1).sendRequest("FINISH");
        assertEquals(List.of("error 1007 No internet connection", "error 1007 No internet connection"), listener.events);
        LongPollingTask unheard = poller(payuId, 1);
        // With no listener, an offline FINISH reports nothing, and the server never sees a line
        // with this payuId.
        SocketState.SINGLETON.eventListener = null;
        unheard.sendRequest("FINISH");
        settle(100);
        assertTrue(server.lines.stream().noneMatch(line -> line.contains(payuId)));
    }

    @Test
    public void answersEndPollingAsTheyShould() {
        LongPollingTask poller = poller("answers", 600);
        // A result that is not valid Base64 ends polling with one error whose code starts with
        // 1003.
        poller.onPayuNetworkAsyncTaskResponse("{\"result\":\"abcde\"}", "VERIFY");
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0).startsWith("error 1003 "));
        assertNull(poller.pollHandler);

        poller = poller("answers", 600);
        // A pending answer to FINISH does not poll again. The handler is dropped and the activity
        // finished, and no result is delivered.
        poller.onPayuNetworkAsyncTaskResponse("{\"result\":\"pending\"}", "FINISH");
        assertNull(poller.pollHandler);
        assertTrue(activity.isFinishing());
        assertTrue(results.isEmpty());

        poller = poller("answers", 600);
        SocketState.SINGLETON.eventListener = null;
        // A null FINISH answer with no listener ends polling silently, so the event count stays at
        // 1 from the first case.
        poller.onPayuNetworkAsyncTaskResponse(null, "FINISH");
        assertNull(poller.pollHandler);
        assertEquals(1, listener.events.size());

        poller = poller("answers", 600);
        // A null VERIFY answer adds no event. The cancel then reports "cancelled" as the second
        // event and clears the handler.
        poller.onPayuNetworkAsyncTaskResponse(null, "VERIFY");
        poller.onTranscationCancelled();
        assertEquals("cancelled", listener.events.get(1));
        assertNull(poller.pollHandler);
    }

    @Test
    public void longPollingFinishesOverHttpOnceThePushExpiryPasses() {
        String payuId = newPayuId("expiry");
        VerifyConfig config = new VerifyConfig();
        config.referenceId = payuId;
        config.pushServiceUrl = server.url;
        // pushExpiry 2 with a 600-second poll interval means the FINISH at 2 seconds comes before
        // any verify would.
        config.pushExpiry = 2;
        config.servicePollInterval = 600;
        LongPollingTask poller = new LongPollingTask();
        poller.startLongPolling(activity, config, verifier, analytics(), "merchant-key", "txn-1");
        advance(2);
        waitFor("finish result", () -> !results.isEmpty());
        waitForServer("POST /upi/finish {\"payuId\":\"" + payuId + "\"}", 1);
        // No verify request for this payuId is made in those 2 seconds.
        assertEquals(0, server.count("POST /upi/verify {\"payuId\":\"" + payuId + "\""));
        assertEquals(List.of("{\"result\":{\"status\":\"failure\",\"payuId\":\"" + payuId + "\"}}"), results);
        assertTrue(activity.isFinishing());
        // The FINISH on an unpaid id arrives as a failure result, not as a listener error.
        assertFalse(listener.has("error"));
    }
}
