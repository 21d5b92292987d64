/*
 * Stand-in for the maker's analytics library (not served): only what the socket verification
 * library calls.
 */
package com.payu.payuanalytics.analytics.model;

public enum AnalyticsType {
    PAYU_ANALYTICS
}
