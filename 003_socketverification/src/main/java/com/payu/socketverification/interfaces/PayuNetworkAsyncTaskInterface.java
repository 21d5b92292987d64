/*
 * The webServiceType string lets one listener tell apart answers from different kinds of task,
 * such as VERIFY and FINISH.
 */
package com.payu.socketverification.interfaces;

/**
 * Receives the body of a network task, tagged with the task's web service type.
 */
public interface PayuNetworkAsyncTaskInterface {

    void onPayuNetworkAsyncTaskResponse(String response, String webServiceType);
}
