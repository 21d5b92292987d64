/*
 * Callback interface with a single no-argument method, onPaymentFinished.
 */
package com.payu.socketverification.interfaces;

public interface FragmentListener {

    void onPaymentFinished();
}
