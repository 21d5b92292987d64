/*
 * Stand-in for the maker's analytics library (not served): only what the socket verification
 * library calls. Events are kept, one line each, in a file of the app's files directory named
 * after the initiator identifier, where the app can read them back.
 */
package com.payu.payuanalytics.analytics.model;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class PayUAnalytics {

    private final File eventFile;

    public PayUAnalytics(Context context, AnalyticsConfig config) {
        this.eventFile = new File(context.getFilesDir(), config.initiatorIdentifier + ".analytics");
    }

    public synchronized void log(String event) {
        try (Writer writer = new FileWriter(eventFile, true)) {
            writer.write(event + "\n");
        } catch (IOException e) {
            Log.w("PayUAnalytics", "Event not kept: " + e.getMessage());
        }
    }
}
