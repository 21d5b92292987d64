/*
 * Drives SocketEventListener directly, building it with an event type number and calling it with
 * the payload that io.socket would pass, against a VerifyHandler prepared by the base class. Type
 * 2 is exercised with connect errors, whose outcome depends on whether Robolectric reports a
 * network. Types 4 and 5 are exercised with payloads that cannot be read. A last test runs a whole
 * verification on the fake clock and counts the pings the Node server receives until the push
 * expiry ends it.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.payu.socketverification.socket.IndexUtil;
import com.payu.socketverification.socket.SocketEventListener;
import com.payu.socketverification.socket.VerifyHandler;

import java.net.UnknownHostException;
import java.util.List;

import io.socket.engineio.client.EngineIOException;

import org.junit.Test;

/** How socket events and the socket's timers drive a verification (003). */
public class SocketEventsTest extends SocketTestBase {

    /**
     * Clearing the shadow ConnectivityManager's active network info makes the library see no
     * network from this point in the test.
     */
    private void offline() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void aConnectErrorThatLooksOfflineCancelsOnlyWithoutANetwork() {
        VerifyHandler verifyHandler = verifyHandler();
        // While a network exists, an UnknownHostException on type 2 only raises errorCounter from
        // 0 to 1 and reaches no listener.
        new SocketEventListener(verifyHandler, 2).call(new UnknownHostException("push.example"));
        settle(50);
        assertEquals(1, VerifyHandler.errorCounter);
        assertTrue(listener.events.isEmpty());

        // Once offline, the same error cancels; with a fragmentListener set, the host hears the
        // cancel and then onPaymentFinished, and the activity is left running.
        offline();
        verifyHandler.fragmentListener = listener;
        // as io.socket hands on a transport error
        new SocketEventListener(verifyHandler, 2).call(new EngineIOException("websocket error", new UnknownHostException("push.example")));
        settle(50);
        assertEquals(List.of("cancel null null false", "payment finished"), listener.events);
        assertFalse(activity.isFinishing());

        listener.events.clear();
        // Without a fragmentListener, a type 2 call with no arguments also cancels, and the
        // activity itself is finished instead.
        verifyHandler = verifyHandler();
        verifyHandler.fragmentListener = null;
        new SocketEventListener(verifyHandler, 2).call();
        settle(50);
        assertEquals(List.of("cancel null null false"), listener.events);
        assertTrue(activity.isFinishing());

        new SocketEventListener(verifyHandler, 2).call();
        settle(50);
        assertEquals("events after the activity finishes are dropped", 1, listener.events.size());
    }

    @Test
    public void unreadableSocketPayloadsAreReportedAsErrors() {
        VerifyHandler verifyHandler = verifyHandler();
        // Type 4 gets a string where an object is expected and type 5 gets nothing; each gives one
        // error 1003 that names its event.
        new SocketEventListener(verifyHandler, 4).call("not an object");
        new SocketEventListener(verifyHandler, 5).call();
        settle(50);
        assertEquals(2, listener.events.size());
        assertTrue(listener.events.get(0), listener.events.get(0).startsWith("error 1003 OnUpiUpdate "));
        assertTrue(listener.events.get(1), listener.events.get(1).startsWith("error 1003 onUpiVerificationResponseEvent "));
    }

    @Test
    public void eventTypesAreOneBased() {
        // Event type 5 maps to index 4; type 0 has no entry and fails with NullPointerException,
        // which the test requires.
        assertEquals(4, IndexUtil.toZeroBased(5));
        try {
            IndexUtil.toZeroBased(0);
            throw new AssertionError("type 0 is refused");
        } catch (NullPointerException expected) {
            // no event has type 0
        }
    }

    @Test
    public void pingsRepeatEveryVerificationIntervalUntilThePushExpiryFinishes() {
        // Push expiry is 35 s and the verification interval 2 s; the pending payment keeps any
        // final status from arriving, so only the timers act.
        String payuId = newPayuId("pings");
        String ping = "upi-verification payuId=" + payuId;
        server.payment(payuId, null, true, true);
        startAndConnect(response(payuId, "35", "2", "600"));
        // On the fake clock no ping has arrived by 29 s; the loop below then expects the first at
        // 30 s and the next at 32 s and 34 s.
        advance(29);
        settle(100);
        assertEquals(0, server.count(ping));
        for (int pings = 1; pings <= 3; pings++) {
            advance(pings == 1 ? 1 : 2);
            waitForServer(ping, pings);
        }
        assertEquals(List.of("created"), listener.events);

        // At 35 s the push expiry ends the verification with a failure, and ten more seconds bring
        // no fourth ping, so the ping timer has stopped.
        advance(1);
        waitFor("finish", () -> listener.has("failure"));
        advance(10);
        settle(100);
        assertEquals(3, server.count(ping));
    }
}
