/*
 * Creates SslServerSocketImpl server sockets for one SSLContextImpl, filling in a backlog of 50
 * and a null bind address where the caller gives none; the cipher suite lists come from
 * CipherSuiteList, not from the context.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The server socket factory of a context.
 */
final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory {
    /**
     * Used when the caller gives only a port; 50 is also java.net.ServerSocket's own default
     * backlog.
     */
    private static final int DEFAULT_BACKLOG = 50;

    private final SSLContextImpl context;

    SSLServerSocketFactoryImpl(SSLContextImpl context) {
        this.context = context;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        // Unbound: the caller binds it later.
        return new SslServerSocketImpl(context);
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // No address is given here, so null is passed and the choice of local address is left to
        // SslServerSocketImpl.
        return new SslServerSocketImpl(context, port, DEFAULT_BACKLOG, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
        return new SslServerSocketImpl(context, port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
        return new SslServerSocketImpl(context, port, backlog, address);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These lists are the same for every context this factory could hold.
        return CipherSuiteList.getDefault().toStringArray();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }
}
