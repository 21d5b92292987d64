/*
 * Adds a socket-created notice to the result, error and cancel callbacks inherited from
 * SocketTransactionResult.
 */
package com.payu.socketverification.interfaces;

/**
 * The host app's listener: the socket was created, then one result, error or cancellation.
 */
public interface PayUSocketEventListener extends SocketTransactionResult {

    void onSocketCreated();
}
