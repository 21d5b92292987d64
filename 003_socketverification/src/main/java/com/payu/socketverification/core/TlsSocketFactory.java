/*
 * Wraps the platform's default TLS socket factory so that every socket it creates has its enabled
 * protocols narrowed by Android version before use. Each createSocket overload passes its
 * arguments unchanged to the delegate and runs the result through enableTlsProtocols. Cipher-suite
 * queries go straight to the delegate. PayUNetworkAsyncTask installs a new instance on every
 * connection.
 */
package com.payu.socketverification.core;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that limits the enabled protocols of created SSL sockets to TLS.
 */
public final class TlsSocketFactory extends SSLSocketFactory {

    public final SSLSocketFactory delegate;


    /**
     * Throws if no TLS context is available; in PayUNetworkAsyncTask that exception lands in its
     * catch and becomes the result string.
     */
    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null arguments select the default key managers, default trust managers and default
        // random source, so certificate checks follow the platform trust store.
        context.init(null, null, null);
        this.delegate = context.getSocketFactory();
    }

    /**
     * API 28 (Pie) and below get only TLSv1.2, and newer versions get TLSv1.2 and TLSv1.3. A
     * socket that is not an SSLSocket is returned unchanged.
     */
    public static Socket enableTlsProtocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            // Disable SSLv3 and enable TLS
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                sslSocket.setEnabledProtocols(new String[]{"TLSv1.2"});
            } else {
                sslSocket.setEnabledProtocols(new String[]{"TLSv1.2","TLSv1.3"});
            }

        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, final int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               final int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, final int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, final int port,
                               InetAddress localAddress, final int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localAddress,
                localPort));
    }
}
