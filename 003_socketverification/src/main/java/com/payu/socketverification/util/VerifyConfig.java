package com.payu.socketverification.util;

/**
 * Where and when one verification asks for its result. Times are in seconds.
 */
public class VerifyConfig {

    /** The payment's reference id, sent as payuId. */
    public String referenceId;

    /** Base URL of the push service, for the socket and the HTTP calls. */
    public String pushServiceUrl;

    /** How long to wait for a final status before finishing over HTTP. */
    public long pushExpiry = 120;

    /** Interval between upi-verification requests on the socket. */
    public long verificationInterval = 5;

    /** Interval between HTTP verify requests while the status is pending. */
    public long servicePollInterval = 5;

    /** Delay before the first upi-verification request. */
    public long pollingDelay = 30;

    /** Delay before the first HTTP verify request. */
    public long shortPollingInterval = 5;
}
