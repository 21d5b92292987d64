/*
 * Wires one verification into an activity. onCreate reads the payment response and the ids from
 * its intent, registers itself with the SocketHandler singleton, creates the socket and starts its
 * events. onStop and onDestroy forward those lifecycle steps. Each final callback stores its
 * printed text in outcome, which ExampleRun checks from its own loop.
 */
package com.payu.socketverification.example;

import android.app.Activity;
import android.os.Bundle;

import com.payu.socketverification.interfaces.PayUSocketEventListener;
import com.payu.socketverification.socket.SocketHandler;
import com.payu.socketverification.socket.SocketPaymentResponse;

/**
 * The host app's part: hands the payment response to SocketHandler, forwards its lifecycle and
 * prints every callback it gets.
 */
public class ExampleActivity extends Activity implements PayUSocketEventListener {

    /**
     * These are the intent extra keys, shared with ExampleRun, which fills them before launching.
     */
    public static final String EXTRA_PAYMENT_RESPONSE = "payment_response";
    public static final String EXTRA_MERCHANT_KEY = "merchant_key";
    public static final String EXTRA_TRANSACTION_ID = "transaction_id";

    /** The callback that ended the verification, or null while it runs. */
    public volatile String outcome;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SocketPaymentResponse response = getIntent().getParcelableExtra(EXTRA_PAYMENT_RESPONSE);
        SocketHandler socketHandler = SocketHandler.getInstance();
        // Called before the socket calls, handing the handler this activity as both the reference
        // and the listener.
        socketHandler.onActivityCreated(this, this);
        socketHandler.createSocket(response, this, this);
        // The merchant key and transaction id come from extras, and ExampleRun sets fixed example
        // values for them. The last argument is an optional host view for the dialog, and here
        // none is given.
        socketHandler.startSocketEvents(getIntent().getStringExtra(EXTRA_MERCHANT_KEY),
                getIntent().getStringExtra(EXTRA_TRANSACTION_ID), this, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SocketHandler.getInstance().onActivityStopped(this);
    }

    @Override
    protected void onDestroy() {
        // Forwarded before super.onDestroy, the reverse of onStop, which forwards after
        // super.onStop.
        SocketHandler.getInstance().onActivityDestroyed(this);
        super.onDestroy();
    }

    @Override
    public void onSocketCreated() {
        print("onSocketCreated()");
    }

    @Override
    public void getSocketResult(String error, String response, String status, boolean save) {
        // Setting outcome stops ExampleRun's loop. onSocketCreated does not set it, since that
        // callback is not an end.
        outcome = print("getSocketResult(" + error + ", " + response + ", " + status + ", " + save + ")");
    }

    @Override
    public void errorReceived(int code, String message) {
        outcome = print("errorReceived(" + code + ", " + message + ")");
    }

    @Override
    public void transactionCancelled() {
        outcome = print("transactionCancelled()");
    }

    /**
     * Prints with a fixed prefix and returns the same text, so one call both logs and gives the
     * value stored in outcome.
     */
    private static String print(String callback) {
        System.out.println("listener: " + callback);
        return callback;
    }
}
