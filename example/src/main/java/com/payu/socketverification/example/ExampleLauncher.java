/*
 * Turns command-line arguments into system properties, runs ExampleRun through JUnitCore, prints
 * any failure traces and exits with 0 on success or 1 otherwise. The properties must be set before
 * the run, because ExampleRun reads them inside its test method.
 */
package com.payu.socketverification.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts ExampleActivity inside Robolectric, the Android host here, with the values given:
 *
 *   pushServiceUrl referenceId [pushExpiry verificationInterval servicePollInterval [timeLimit]]
 *
 * Times are in seconds. Not a test: nothing in the test run starts it.
 */
public final class ExampleLauncher {

    public static void main(String[] args) {
        // Only 2, 5 or 6 arguments are accepted. For instance, 4 arguments would leave one timing
        // unset, so the launcher exits with status 2.
        if (args.length != 2 && args.length != 5 && args.length != 6) {
            System.err.println("usage: pushServiceUrl referenceId [pushExpiry verificationInterval servicePollInterval [timeLimit]]");
            System.exit(2);
        }
        System.setProperty(ExampleRun.PUSH_SERVICE_URL, args[0]);
        System.setProperty(ExampleRun.REFERENCE_ID, args[1]);
        // With two arguments the timing properties stay unset, and ExampleRun passes them on as
        // null.
        if (args.length >= 5) {
            System.setProperty(ExampleRun.PUSH_EXPIRY, args[2]);
            System.setProperty(ExampleRun.VERIFICATION_INTERVAL, args[3]);
            System.setProperty(ExampleRun.SERVICE_POLL_INTERVAL, args[4]);
        }
        if (args.length == 6) {
            System.setProperty(ExampleRun.TIME_LIMIT, args[5]);
        }
        Result result = new JUnitCore().run(Request.aClass(ExampleRun.class));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
