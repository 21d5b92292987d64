/*
 * Shared set-up for the Robolectric tests: one Node push server per JVM, a fresh host activity and
 * Recorder per test, and the library's static singletons and dialogs cleared before each test.
 * Waiting has two kinds that the helpers combine: work on real threads (socket and HTTP) is waited
 * for in wall-clock time, while timers posted to the main looper run only when its fake clock is
 * idled or moved on. waitFor idles what is already due, advanceUntil moves the clock in steps,
 * advance jumps ahead at once, and settle idles repeatedly for a fixed real time. Every wait gives
 * up after 30 s and fails with what the listener heard.
 */
package com.payu.socketverification;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory;
import com.payu.payuanalytics.analytics.model.AnalyticsConfig;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;
import com.payu.socketverification.bean.SocketState;
import com.payu.socketverification.interfaces.FragmentListener;
import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.ProgressDialogBase;
import com.payu.socketverification.socket.SocketDialogBase;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;
import com.payu.socketverification.socket.VerifyHandler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A host activity and listener for each test, the library's singletons reset, and ways to wait
 * for work that runs on real threads (socket, HTTP) or on the main looper's fake clock.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SocketTestBase {

    /**
     * Initialised when the class loads, so the Node server starts before the first test and is
     * shared by every test class in the JVM.
     */
    protected static final PushServer server = PushServer.get();

    protected Activity activity;
    protected final Recorder listener = new Recorder();

    /**
     * The library keeps its state in static fields that outlive a test, so each one is cleared
     * before a new activity is built.
     */
    @Before
    public void resetLibrary() {
        SocketHandler.instance = null;
        VerifyHandler.instance = null;
        VerifyHandler.errorCounter = 0;
        SocketDialogBase.progressDialog = null;
        ProgressDialogBase.progressDialog = null;
        SocketState.SINGLETON.eventListener = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void closeSockets() {
        // Destroying through the handler disconnects any socket that is still open, so it cannot
        // send events into the next test.
        SocketHandler.getInstance().onActivityDestroyed(activity);
    }

    protected static String newPayuId(String name) {
        // The nanoTime suffix keeps each test's payuId, and so its lines in the shared server
        // output, different from every other test's.
        return name + "-" + System.nanoTime();
    }

    /**
     * The three timings are in seconds, as text; e.g. a push expiry of "3" ends a verification
     * after advance(3).
     */
    protected SocketPaymentResponse response(String payuId, String pushExpiry, String verificationInterval, String servicePollInterval) {
        SocketPaymentResponse response = new SocketPaymentResponse();
        response.setPushServiceUrl(server.url);
        response.setReferenceId(payuId);
        response.setSdkUpiPushExpiry(pushExpiry);
        response.setSdkUpiVerificationInterval(verificationInterval);
        response.setUpiServicePollInterval(servicePollInterval);
        return response;
    }

    /** As a host app starts a verification; returns once the socket's connect event is handled. */
    protected void startAndConnect(SocketPaymentResponse response) {
        SocketHandler handler = SocketHandler.getInstance();
        handler.onActivityCreated(activity, listener);
        handler.createSocket(response, activity, listener);
        handler.startSocketEvents("merchant-key", "txn-1", listener, null);
        // The long polling task is set once the connect event has been handled, so its presence is
        // the sign used here.
        waitFor("socket connected", () -> VerifyHandler.getInstance().longPollingTask != null);
    }

    /** Runs what is due on the main looper, without moving its clock, until the condition holds. */
    protected void waitFor(String what, BooleanSupplier condition) {
        loop(what, condition, Duration.ZERO);
    }

    /**
     * Waits for the count to be exactly equal, so a line printed more often than expected keeps
     * this waiting until the 30 s timeout.
     */
    protected void waitForServer(String start, long count) {
        waitFor("the server to print " + count + " x " + start, () -> server.count(start) == count);
    }

    /** Moves the main looper's clock on in small steps until the condition holds. */
    protected void advanceUntil(String what, BooleanSupplier condition) {
        // Each round moves the fake clock 250 ms and then sleeps 20 ms of real time, so socket and
        // HTTP threads can answer between steps.
        loop(what, condition, Duration.ofMillis(250));
    }

    protected void advance(long seconds) {
        // Runs every main-looper task that falls due within the jump, all at once and without
        // waiting for real threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets real threads deliver for a while, running what they post. */
    protected void settle(long millis) {
        // Waits a fixed amount of real time even when nothing is pending; it is used to show that
        // something does not happen.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    private void loop(String what, BooleanSupplier condition, Duration step) {
        // The 30 s limit is wall-clock time, whatever the step moves the fake clock by.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            // The looper is idled before the condition is checked, so results that real threads
            // have posted are applied first.
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        fail("timed out waiting for " + what + "; listener heard " + listener.events);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so that callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** A VerifyHandler with the activity, analytics and listener that startSocketEvents gives it. */
    protected VerifyHandler verifyHandler() {
        VerifyHandler verifyHandler = VerifyHandler.getInstance();
        verifyHandler.activity = activity;
        // verifier is pointed at the handler itself, and the Recorder goes into SocketState, where
        // the tests expect results and errors to be delivered.
        verifyHandler.verifier = verifyHandler;
        verifyHandler.analytics = analytics();
        SocketState.SINGLETON.eventListener = listener;
        return verifyHandler;
    }

    protected PayUAnalytics analytics() {
        AnalyticsConfig config = new AnalyticsConfig();
        // The identifier becomes "com.payu.socketverificationPAYU_ANALYTICS", which is the base of
        // the file name that analyticsEvents() reads.
        config.setInitiatorIdentifier("com.payu.socketverification" + AnalyticsType.PAYU_ANALYTICS.name());
        return (PayUAnalytics) new AnalyticsFactory(activity, config).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS);
    }

    /**
     * Encodes the text as UTF-8 and then as standard Base64; tests use it to build answers whose
     * result is carried in this encoded form.
     */
    protected static String base64(String text) {
        return java.util.Base64.getEncoder().encodeToString(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The event_value of each analytics event that reached the analytics stand-in. */
    protected List<String> analyticsEvents() throws Exception {
        File file = new File(activity.getFilesDir(), "com.payu.socketverificationPAYU_ANALYTICS.analytics");
        List<String> values = new ArrayList<>();
        // If nothing has been logged yet there is no file, and the list comes back empty.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                // Each line is one JSON object; a line without event_value adds an empty string.
                values.add(new JSONObject(line).optString("event_value"));
            }
        }
        return values;
    }

    /** Records what the host app hears, one line per call. */
    protected static final class Recorder implements PayUSocketEventListener, FragmentListener {

        /**
         * Socket and HTTP threads may add events while the test thread reads them, so the list is
         * copy-on-write.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onSocketCreated() {
            events.add("created");
        }

        @Override
        public void getSocketResult(String error, String response, String status, boolean save) {
            // Fields appear in the order status, response, error, save, e.g. "failure not json
            // null false".
            events.add(status + " " + response + " " + error + " " + save);
        }

        @Override
        public void errorReceived(int code, String message) {
            events.add("error " + code + " " + message);
        }

        @Override
        public void transactionCancelled() {
            events.add("cancelled");
        }

        @Override
        public void onPaymentFinished() {
            events.add("payment finished");
        }

        boolean has(String start) {
            // Matches by prefix, so has("success") is true for any success result whatever its
            // payload.
            return events.stream().anyMatch(event -> event.startsWith(start));
        }
    }
}
