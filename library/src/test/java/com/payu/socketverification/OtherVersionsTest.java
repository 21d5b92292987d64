/*
 * Runs UpiVerifier, UpiVerificationPoller and util.PayUNetworkAsyncTask against the same server.
 * Both pollers repeat VERIFY every second while the payment is pending, force every second
 * request, and hand on a result once the payment is final. UpiVerifier hands on the decoded JSON,
 * while UpiVerificationPoller hands on the answer with its Base64 result still inside. A FINISH on
 * an unpaid id gives a failure result and finishes the activity. The network task is checked on
 * its own for handing the body to its listener.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;

import com.payu.socketverification.bean.PayUNetworkAsyncTaskData;
import com.payu.socketverification.upi.UpiVerificationPoller;
import com.payu.socketverification.upi.UpiVerifier;
import com.payu.socketverification.util.PayUNetworkAsyncTask;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Classes of other versions that stay in the build, called as their public members imply:
 * 001's UpiVerifier and util.PayUNetworkAsyncTask, 002's UpiVerificationPoller.
 */
public class OtherVersionsTest extends SocketTestBase {

    private final List<String> results = new CopyOnWriteArrayList<>();

    /**
     * With a limit of 2, the first three requests must go unforced, forced, then unforced.
     */
    private static void assertForcedEverySecond(List<String> requests) {
        for (int i = 0; i < 3; i++) {
            assertEquals(requests.get(i), i == 1, requests.get(i).endsWith("\"force\":true}"));
        }
    }

    private UpiVerifier verifier(String payuId) {
        // paymentResponse is static, so setting it here affects every UpiVerifier. The last
        // timing, "1", gives one-second polling.
        UpiVerifier.paymentResponse = response(payuId, "600", "600", "1");
        UpiVerifier verifier = new UpiVerifier();
        verifier.activity = activity;
        verifier.analytics = analytics();
        verifier.verifyResponseListener = (finished, token) -> results.add(token);
        // Listening to itself routes each network answer back into the verifier.
        verifier.networkListener = verifier;
        verifier.pollHandler = new Handler();
        verifier.forceCountLimit = 2;
        return verifier;
    }

    private UpiVerificationPoller poller(String payuId) {
        UpiVerificationPoller.paymentResponse = response(payuId, "600", "600", "1");
        UpiVerificationPoller poller = new UpiVerificationPoller();
        poller.activity = activity;
        poller.analytics = analytics();
        poller.verifyCallback = (finished, token) -> results.add(token);
        poller.networkListener = poller;
        // Bound to the main looper, so verify polls run only when the test advances it.
        poller.verifyHandler = new Handler();
        poller.forceThreshold = 2;
        return poller;
    }

    @Test
    public void upiVerifierPollsWhilePendingAndDeliversTheDecodedResult() {
        String payuId = newPayuId("verifier");
        String verify = "POST /upi/verify {\"payuId\":\"" + payuId + "\"";
        // requestStatus is UpiVerifier's entry point, where UpiVerificationPoller uses
        // sendRequest.
        verifier(payuId).requestStatus("VERIFY");
        advanceUntil("three verify requests", () -> server.count(verify) >= 3);
        assertForcedEverySecond(server.linesStarting(verify));

        server.payment(payuId, "success", false, true);
        advanceUntil("result", () -> !results.isEmpty());
        assertEquals(List.of("{\"result\":{\"status\":\"success\",\"payuId\":\"" + payuId + "\"}}"), results);

        String finished = newPayuId("verifier");
        verifier(finished).requestStatus("FINISH");
        waitFor("finish", () -> results.size() == 2);
        assertEquals("{\"result\":{\"status\":\"failure\",\"payuId\":\"" + finished + "\"}}", results.get(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upiVerificationPollerPollsWhilePendingAndHandsOnTheAnswer() {
        String payuId = newPayuId("poller");
        String verify = "POST /upi/verify {\"payuId\":\"" + payuId + "\"";
        UpiVerificationPoller poller = poller(payuId);
        poller.sendRequest("VERIFY");
        advanceUntil("three verify requests", () -> server.count(verify) >= 3);
        assertForcedEverySecond(server.linesStarting(verify));

        server.payment(payuId, "success", false, true);
        advanceUntil("result", () -> !results.isEmpty());
        // Unlike UpiVerifier, the answer keeps its result Base64-encoded inside the JSON envelope.
        assertEquals("{\"result\":\"" + base64("{\"result\":{\"status\":\"success\",\"payuId\":\"" + payuId + "\"}}") + "\"}", results.get(0));

        String finished = newPayuId("poller");
        UpiVerificationPoller finishing = poller(finished);
        finishing.sendRequest("FINISH");
        waitFor("finish", () -> results.size() == 2);
        assertEquals("{\"result\":\"" + base64("{\"result\":{\"status\":\"failure\",\"payuId\":\"" + finished + "\"}}") + "\"}", results.get(1));
        // After FINISH the handler field is cleared.
        assertNull(finishing.verifyHandler);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void olderNetworkTaskHandsTheBodyToItsListener() {
        String payuId = newPayuId("older");
        PayUNetworkAsyncTaskData data = new PayUNetworkAsyncTaskData();
        data.setUrl(server.url + "/upi/verify");
        data.setHttpMethod("POST");
        data.setContentType("application/json");
        data.setPostData("{\"payuId\":\"" + payuId + "\"}");
        // This task's execute takes the data directly, not wrapped in an array as the core task's
        // is in BaseAsyncTaskTest.
        new PayUNetworkAsyncTask((response, type) -> results.add(type + " " + response), "VERIFY").execute(data);
        waitFor("response", () -> !results.isEmpty());
        // A payment with no final status on the server answers pending.
        assertEquals(List.of("VERIFY {\"result\":\"pending\"}"), results);
    }
}
