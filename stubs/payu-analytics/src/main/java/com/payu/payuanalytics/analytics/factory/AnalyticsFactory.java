/*
 * Stand-in for the maker's analytics library (not served): only what the socket verification
 * library calls.
 */
package com.payu.payuanalytics.analytics.factory;

import android.content.Context;

import com.payu.payuanalytics.analytics.model.AnalyticsConfig;
import com.payu.payuanalytics.analytics.model.AnalyticsType;
import com.payu.payuanalytics.analytics.model.PayUAnalytics;

public class AnalyticsFactory {

    private final Context context;
    private final AnalyticsConfig config;

    public AnalyticsFactory(Context context, AnalyticsConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
    }

    /** PAYU_ANALYTICS, the one type there is, gives the event log of this factory's config. */
    public Object getAnalyticsClass(AnalyticsType type) {
        return new PayUAnalytics(context, config);
    }
}
