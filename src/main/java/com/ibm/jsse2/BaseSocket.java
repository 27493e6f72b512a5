/*
 * Lets an SSL socket either own its connection or sit over a socket that is already connected.
 * When layered, baseSocket answers the address, port, binding and connection queries, the
 * TCP_NODELAY getter and setter, and the SO_LINGER and SO_TIMEOUT getters. Otherwise these calls
 * fall through to the inherited Socket methods. The choice is fixed in the constructor, since
 * baseSocket is final.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

import javax.net.ssl.SSLSocket;

/**
 * The SSLSocket base of SslSocketImpl. A socket layered over another,
 * already connected one keeps it as baseSocket and answers for its
 * connection from it; otherwise baseSocket is the socket itself.
 */
abstract class BaseSocket extends SSLSocket {
    /**
     * Never null: the no-argument constructor points it at this socket, and that is how layered()
     * tells the two cases apart.
     */
    final Socket baseSocket;

    /** Whether a peer that closes without close_notify is an error (com.ibm.jsse2.requireCloseNotify). */
    final boolean requireCloseNotify = IBMJSSEProvider2.flag("com.ibm.jsse2.requireCloseNotify", "false");

    BaseSocket() {
        baseSocket = this;
    }

    BaseSocket(Socket socket) {
        baseSocket = socket;
    }

    /**
     * A reference comparison with this socket, so it needs no state beyond baseSocket.
     */
    private boolean layered() {
        return baseSocket != this;
    }

    @Override
    public boolean isConnected() {
        return layered() ? baseSocket.isConnected() : super.isConnected();
    }

    @Override
    public boolean isBound() {
        return layered() ? baseSocket.isBound() : super.isBound();
    }

    @Override
    public InetAddress getInetAddress() {
        return layered() ? baseSocket.getInetAddress() : super.getInetAddress();
    }

    @Override
    public int getPort() {
        return layered() ? baseSocket.getPort() : super.getPort();
    }

    @Override
    public InetAddress getLocalAddress() {
        return layered() ? baseSocket.getLocalAddress() : super.getLocalAddress();
    }

    @Override
    public int getLocalPort() {
        return layered() ? baseSocket.getLocalPort() : super.getLocalPort();
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return layered() ? baseSocket.getRemoteSocketAddress() : super.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return layered() ? baseSocket.getLocalSocketAddress() : super.getLocalSocketAddress();
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return layered() ? baseSocket.getTcpNoDelay() : super.getTcpNoDelay();
    }

    /**
     * Only TCP_NODELAY is passed on when setting; the linger and timeout options are read from
     * baseSocket, but no setter for them is overridden in this class.
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        if (layered()) {
            baseSocket.setTcpNoDelay(on);
        } else {
            super.setTcpNoDelay(on);
        }
    }

    @Override
    public int getSoLinger() throws SocketException {
        return layered() ? baseSocket.getSoLinger() : super.getSoLinger();
    }

    @Override
    public int getSoTimeout() throws SocketException {
        return layered() ? baseSocket.getSoTimeout() : super.getSoTimeout();
    }
}
