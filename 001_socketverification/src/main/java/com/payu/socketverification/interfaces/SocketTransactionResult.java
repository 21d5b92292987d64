/*
 * Defines the callbacks a socket transaction uses to report a result, an error code with its
 * message, or a cancellation.
 */
package com.payu.socketverification.interfaces;

public interface SocketTransactionResult {

    void getSocketResult(String error, String response, String status, boolean save);

    void errorReceived(int errorCode, String message);

    void transactionCancelled();
}
