/*
 * Checks the event JSON builder and the Base64 and status helpers on fixed inputs, including
 * malformed ones.
 */
package com.payu.socketverification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.payu.socketverification.util.PayUUtils;

import org.json.JSONObject;
import org.junit.Test;

/** 001's helpers for analytics events and payment results. */
public class PayUUtilsTest extends SocketTestBase {

    @Test
    public void anEventCarriesItsKeysAndTheAppOrIsEmpty() throws Exception {
        // The event value comes back form-encoded: the space becomes + and & becomes %26.
        JSONObject event = new JSONObject(PayUUtils.buildEventJson(activity, "upi_socket", "a b&c", "merchant-key", "txn-1"));
        assertEquals("merchant-key", event.getString("merchant_key"));
        assertEquals("txn-1", event.getString("txnid"));
        assertEquals("upi_socket", event.getString("event_key"));
        assertEquals("a+b%26c", event.getString("event_value"));
        assertEquals(activity.getPackageName(), event.getString("package_name"));
        // ts must have the form yyyy-MM-dd HH:mm:ss.
        assertTrue(event.getString("ts").matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));

        // A null event value gives the empty JSON object instead of an event.
        assertEquals("{}", PayUUtils.buildEventJson(activity, "upi_socket", null, "merchant-key", "txn-1"));
    }

    @Test
    public void statusesAreReadFromTheDecodedResult() throws Exception {
        String payment = "{\"result\":{\"status\":\"success\"}}";
        assertEquals(payment, PayUUtils.decodeBase64(base64(payment)));
        assertEquals("success", PayUUtils.parseStatus(payment));
        // A result without a status, an empty object, or text that is not JSON all read as failure
        // without throwing.
        assertEquals("failure", PayUUtils.parseStatus("{\"result\":{}}"));
        assertEquals("failure", PayUUtils.parseStatus("{}"));
        assertEquals("failure", PayUUtils.parseStatus("not json"));
        try {
            PayUUtils.decodeBase64("abcde");
            throw new AssertionError("not Base64");
        } catch (IllegalArgumentException expected) {
            // reported by the callers as error 1003
        }
    }
}
