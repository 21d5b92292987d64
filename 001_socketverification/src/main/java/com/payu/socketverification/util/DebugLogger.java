package com.payu.socketverification.util;

import android.util.Log;

import com.payu.socketverification.bean.SocketState;

/**
 * Debug logger class
 */
public final class DebugLogger {

    private static int defaultLogLevel = Log.VERBOSE;

    /**
     * Logs the message with tag
     *
     * @param tag message tag name
     * @param msg message to be printed
     */
    public static synchronized void logWithTag(String tag, String msg) {
        // Logs only when debugging is on and the configured level is at most Log.VERBOSE;
        // otherwise the call does nothing.
        if (SocketState.SINGLETON.debugEnabled && SocketState.SINGLETON.logLevel <= Log.VERBOSE)
            Log.v(tag, msg);
    }

    /**
     * Logs the message
     *
     * @param msg message to be logged
     */
    public static synchronized void log(String msg) {
        if (SocketState.SINGLETON.debugEnabled && SocketState.SINGLETON.logLevel <= Log.VERBOSE)
            Log.v("### PAYU ####", msg);
    }
}
