package com.payu.socketverification.socketclient.client;

/**
 * How a SocketClient connects: reconnection, how many attempts, and which transports.
 */
public class SocketOptions {

    public boolean reconnect;

    public int reconnectAttempts;

    public String[] transports;
}
