/*
 * Calls VerifyHandler's ending paths directly on a handler prepared by verifyHandler(), with no
 * socket involved. The tests cover how completeTransaction sorts responses into failure, success
 * or cancel, how socket payloads with a pending or unreadable result are handled, the errorCounter
 * value at which long polling starts, and how answers to the HTTP FINISH call stop the work. Each
 * outcome is read from the Recorder's first event or its events list.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.payu.socketverification.socket.VerifyHandler;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules VerifyHandler ends a verification by (003). */
public class VerifyHandlerTest extends SocketTestBase {

    /**
     * Clears earlier events and prepares the handler again each time, so every call is checked as
     * a fresh first completion with type 4.
     */
    private String completed(String response) {
        listener.events.clear();
        verifyHandler().completeTransaction(response, 4);
        return listener.events.get(0);
    }

    @Test
    public void onlyAFailureStatusIsAFailureAndTheListenerHearsOnce() {
        // Only a missing, unreadable or failure status counts as failure; any other status, even
        // "bounced", is reported as success.
        assertEquals("failure {\"result\":{\"status\":\"FAILURE\"}} null false", completed("{\"result\":{\"status\":\"FAILURE\"}}"));
        assertEquals("success {\"result\":{\"status\":\"bounced\"}} null false", completed("{\"result\":{\"status\":\"bounced\"}}"));
        assertEquals("failure {\"result\":{}} null false", completed("{\"result\":{}}"));
        assertEquals("failure not json null false", completed("not json"));

        // A second completion made without re-preparing through verifyHandler() reaches the
        // listener no more.
        VerifyHandler.getInstance().completeTransaction("{\"result\":{\"status\":\"success\"}}", 4);
        assertEquals(List.of("failure not json null false"), listener.events);
    }

    @Test
    public void anEmptyResponseCancelsThroughTheFragmentListenerElseFinishesTheActivity() {
        VerifyHandler verifyHandler = verifyHandler();
        verifyHandler.fragmentListener = listener;
        verifyHandler.completeTransaction("", 2);
        // With an empty response the cancel line has two spaces, because the response field is an
        // empty string.
        assertEquals(List.of("cancel  null false", "payment finished"), listener.events);
        assertFalse(activity.isFinishing());

        listener.events.clear();
        verifyHandler = verifyHandler();
        verifyHandler.fragmentListener = null;
        verifyHandler.completeTransaction(null, 2);
        assertEquals(List.of("cancel null null false"), listener.events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void socketResponsesSkipPendingStatusesAndReportUndecodableOnes() throws Exception {
        VerifyHandler verifyHandler = verifyHandler();
        // Each of these result values is taken as still pending, and so is an object with no
        // result key; none of them reaches the listener.
        for (String pending : new String[]{"pending", "RNF", "No Data Found"}) {
            VerifyHandler.handleSocketResponse(verifyHandler, new JSONObject().put("result", pending), 4);
        }
        VerifyHandler.handleSocketResponse(verifyHandler, new JSONObject().put("status", "success"), 4);
        assertTrue(listener.events.isEmpty());

        // A result that cannot be decoded is reported once as an error 1003 that starts with
        // "Parsing".
        VerifyHandler.handleSocketResponse(verifyHandler, new JSONObject().put("result", "abcde"), 4);
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).startsWith("error 1003 Parsing "));

        try {
            // A null response throws NullPointerException before anything reaches the listener.
            VerifyHandler.handleSocketResponse(verifyHandler, null, 4);
            throw new AssertionError("a null response is refused");
        } catch (NullPointerException expected) {
            assertEquals(1, listener.events.size());
        }
    }

    @Test
    public void longPollingStartsAtTheFourthErrorOnly() {
        VerifyHandler verifyHandler = verifyHandler();
        // The URL and reference are set first, so a task that does start polls the local server.
        verifyHandler.config.pushServiceUrl = server.url;
        verifyHandler.config.referenceId = newPayuId("counter");
        // An errorCounter of exactly 4 starts the task; 3 does not yet, and 5 does not start it
        // again.
        VerifyHandler.errorCounter = 3;
        VerifyHandler.startLongPolling(verifyHandler);
        assertNull(verifyHandler.longPollingTask);

        VerifyHandler.errorCounter = 4;
        VerifyHandler.startLongPolling(verifyHandler);
        assertNotNull(verifyHandler.longPollingTask.pollHandler);

        verifyHandler.longPollingTask = null;
        VerifyHandler.errorCounter = 5;
        VerifyHandler.startLongPolling(verifyHandler);
        assertNull(verifyHandler.longPollingTask);
    }

    @Test
    public void httpFinishAnswersStopTheWorkAndCompleteUnlessPendingOrUnreadable() {
        // A pending answer and a plain-text error both clear the long polling task.
        for (String body : new String[]{"{\"result\":\"pending\"}", "Connection refused"}) {
            VerifyHandler verifyHandler = verifyHandler();
            VerifyHandler.errorCounter = 4;
            VerifyHandler.startLongPolling(verifyHandler);
            verifyHandler.onPayuNetworkAsyncTaskResponse(body, "FINISH");
            assertNull(verifyHandler.longPollingTask);
        }
        // Only the unreadable answer is reported.
        assertEquals(1, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).startsWith("error 1003 "));
        listener.events.clear();

        // The result is Base64-encoded JSON; it is decoded and passed on as the response, which
        // gives success.
        verifyHandler().onPayuNetworkAsyncTaskResponse("{\"result\":\"" + base64("{\"result\":{\"status\":\"success\"}}") + "\"}", "FINISH");
        assertEquals(List.of("success {\"result\":{\"status\":\"success\"}} null false"), listener.events);
    }
}
