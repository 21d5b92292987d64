/*
 * One callback carries the finished flag and the response text together.
 */
package com.payu.socketverification.interfaces;

/**
 * Receives the decoded result found by polling.
 */
public interface IVerifyResponse {

    void getVerifyResponse(boolean isFinished, String response);
}
