/*
 * Builds a SocketPaymentResponse from the launcher's system properties and launches
 * ExampleActivity with it through Robolectric's activity controller. It then loops, each time
 * advancing the main looper 100 ms and sleeping 100 ms of real time. The loop ends when the
 * activity records an outcome, starts finishing, or the limit passes. The run then prints which of
 * these happened and takes the activity through pause, stop and destroy.
 */
package com.payu.socketverification.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.payu.socketverification.socket.SocketPaymentResponse;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * One run of ExampleActivity in a Robolectric sandbox, for ExampleLauncher. The main looper's
 * clock moves with the real one until the verification ends or the time limit passes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleRun {

    /**
     * These property names are shared with ExampleLauncher, which sets them before running this
     * class.
     */
    static final String PUSH_SERVICE_URL = "example.pushServiceUrl";
    static final String REFERENCE_ID = "example.referenceId";
    static final String PUSH_EXPIRY = "example.pushExpiry";
    static final String VERIFICATION_INTERVAL = "example.verificationInterval";
    static final String SERVICE_POLL_INTERVAL = "example.servicePollInterval";
    static final String TIME_LIMIT = "example.timeLimit";

    @Test
    public void run() throws InterruptedException {
        SocketPaymentResponse response = new SocketPaymentResponse();
        response.setPushServiceUrl(System.getProperty(PUSH_SERVICE_URL));
        response.setReferenceId(System.getProperty(REFERENCE_ID));
        response.setSdkUpiPushExpiry(System.getProperty(PUSH_EXPIRY));
        response.setSdkUpiVerificationInterval(System.getProperty(VERIFICATION_INTERVAL));
        response.setUpiServicePollInterval(System.getProperty(SERVICE_POLL_INTERVAL));
        Intent intent = new Intent()
                .putExtra(ExampleActivity.EXTRA_PAYMENT_RESPONSE, response)
                .putExtra(ExampleActivity.EXTRA_MERCHANT_KEY, "example-merchant-key")
                .putExtra(ExampleActivity.EXTRA_TRANSACTION_ID, "example-txn");

        // setup() drives create, start and resume, so onCreate has already started the socket
        // events before the loop begins.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        // The limit defaults to 180 seconds when the property is unset. For example, "30" gives a
        // deadline 30 000 ms from now. A non-number throws NumberFormatException.
        long end = System.currentTimeMillis() + Long.parseLong(System.getProperty(TIME_LIMIT, "180")) * 1000L;
        while (activity.outcome == null && !activity.isFinishing() && System.currentTimeMillis() < end) {
            // idleFor runs main-looper work due within the next 100 ms of looper time. Paired with
            // a real 100 ms sleep, delays the library posts pass at roughly wall-clock pace, while
            // answers from other threads get real time to arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // Outcome is checked first, so a listener result is reported even if the library also
        // finished the activity.
        if (activity.outcome != null) {
            System.out.println("activity ended with: " + activity.outcome);
        } else if (activity.isFinishing()) {
            System.out.println("activity ended: the library finished it");
        } else {
            System.out.println("activity ended: the time limit passed with no result");
        }
        System.out.println("activity finishing: " + activity.isFinishing());
        // Runs the rest of the lifecycle so that onStop and onDestroy forward to the handler.
        controller.pause().stop().destroy();
    }
}
