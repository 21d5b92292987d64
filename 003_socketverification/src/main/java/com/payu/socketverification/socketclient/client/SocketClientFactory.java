package com.payu.socketverification.socketclient.client;

import io.socket.client.IO;

import java.net.URISyntaxException;

/**
 * Builds a SocketClient for a URL; nothing connects until SocketConnectTask runs.
 */
public final class SocketClientFactory {

    public static SocketClient create(String url, SocketOptions socketOptions) throws URISyntaxException {
        IO.Options options = new IO.Options();
        options.reconnection = socketOptions.reconnect;
        options.reconnectionAttempts = socketOptions.reconnectAttempts;
        options.transports = socketOptions.transports;
        return new SocketClient(IO.socket(url, options));
    }
}
