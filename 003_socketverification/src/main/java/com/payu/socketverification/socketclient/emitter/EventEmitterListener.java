package com.payu.socketverification.socketclient.emitter;

/**
 * Receives one socket event with its arguments.
 */
public interface EventEmitterListener {

    void onEvent(Object... args);
}
