package com.payu.socketverification.socketclient.client;

/**
 * Closes the client's connection.
 */
public final class SocketCloseTask implements Runnable {

    public final SocketClient socketClient;

    public SocketCloseTask(SocketClient socketClient) {
        this.socketClient = socketClient;
    }

    @Override
    public void run() {
        socketClient.CloseSocket();
    }
}
