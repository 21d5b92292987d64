package com.payu.socketverification.socketclient.client;

import com.payu.socketverification.socketclient.emitter.EventEmitterListener;

import io.socket.client.Socket;
import io.socket.engineio.client.EngineIOException;

/**
 * A socket.io connection to the push service, on io.socket's client.
 */
public class SocketClient {

    public final Socket socket;

    public SocketClient(Socket socket) {
        this.socket = socket;
    }

    /**
     * A transport error is handed on as its cause, for example the UnknownHostException of a host
     * that cannot be resolved.
     */
    public void on(String event, final EventEmitterListener listener) {
        socket.on(event, args -> {
            Object[] eventArgs = args.clone();
            if (eventArgs.length > 0 && eventArgs[0] instanceof EngineIOException
                    && ((EngineIOException) eventArgs[0]).getCause() != null) {
                eventArgs[0] = ((EngineIOException) eventArgs[0]).getCause();
            }
            listener.onEvent(eventArgs);
        });
    }

    /** Removes every listener of the event. */
    public void off(String event) {
        socket.off(event);
    }

    public void emit(String event, Object[] args) {
        socket.emit(event, args);
    }

    public void connect() {
        socket.connect();
    }

    public void CloseSocket() {
        socket.close();
    }
}
