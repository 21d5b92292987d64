package com.payu.socketverification.interfaces;

/**
 * Receives one of: a result, a typed error, or a cancellation.
 */
public interface SocketTransactionResult {

    void getSocketResult(String error, String privString, String paytranID, boolean save);

    void errorReceived(int transactionType, String message);

    void transactionCancelled();
}
