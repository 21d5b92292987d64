package com.payu.socketverification.bean;

import com.payu.socketverification.interfaces.PayUSocketEventListener;

public enum SocketState {

    SINGLETON;

    public boolean enabled;

    public int retryCount;

    public PayUSocketEventListener eventListener;
}
