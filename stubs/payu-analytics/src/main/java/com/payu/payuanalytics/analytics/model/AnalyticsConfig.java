/*
 * Stand-in for the maker's analytics library (not served): only what the socket verification
 * library calls.
 */
package com.payu.payuanalytics.analytics.model;

public class AnalyticsConfig {

    String initiatorIdentifier;

    public void setInitiatorIdentifier(String initiatorIdentifier) {
        this.initiatorIdentifier = initiatorIdentifier;
    }
}
