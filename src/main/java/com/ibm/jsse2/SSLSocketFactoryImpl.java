/*
 * Creates client SslSocketImpl sockets for one SSLContextImpl, mapping each createSocket form one
 * to one onto an SslSocketImpl constructor. The unconnected form leaves connecting to the caller;
 * the layered form wraps a socket that is already connected, and autoClose decides whether closing
 * the returned socket also closes the one underneath.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of a context: client-mode SslSocketImpl sockets,
 * connected or layered over a connected socket.
 */
final class SSLSocketFactoryImpl extends SSLSocketFactory {
    /**
     * Passed to every socket this factory creates.
     */
    private final SSLContextImpl context;

    SSLSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public Socket createSocket() {
        // Returned unconnected; the caller must connect it before any handshake can start.
        return new SslSocketImpl(context);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return new SslSocketImpl(context, host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return new SslSocketImpl(context, address, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return new SslSocketImpl(context, host, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return new SslSocketImpl(context, address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // host and port name the peer the given socket is already connected to; they are not used
        // to open a new connection.
        return new SslSocketImpl(context, socket, host, port, autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Same lists as the server socket factory: they come from CipherSuiteList and do not
        // depend on this factory's context.
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }
}
