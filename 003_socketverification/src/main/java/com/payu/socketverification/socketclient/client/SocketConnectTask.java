package com.payu.socketverification.socketclient.client;

/**
 * Opens the client's connection.
 */
public final class SocketConnectTask implements Runnable {

    public final SocketClient socketClient;

    public SocketConnectTask(SocketClient socketClient) {
        this.socketClient = socketClient;
    }

    @Override
    public void run() {
        socketClient.connect();
    }
}
