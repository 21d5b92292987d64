/*
 * Holds a single shared debug flag, log level and event listener.
 */
package com.payu.socketverification.bean;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

public enum SocketState {

    SINGLETON;

    public boolean debugEnabled;

    public int logLevel;

    public PayUSocketEventListener eventListener;
}
