/*
 * Holds the settings of an SSL server socket and hands them to each connection it accepts. The
 * setters and getters for suites, protocols, client authentication, session creation, mode and the
 * endpoint and constraint parameters all lock the socket. accept reads the current values under
 * that same lock, so each new SslSocketImpl gets one consistent set. The setters replace lists
 * rather than change them in place, so a socket already accepted keeps the lists it was given. The
 * accepted socket is bound to the incoming connection first, and only then are its streams set up.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.AlgorithmConstraints;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocket;

/**
 * The server socket: accept gives a server-mode SslSocketImpl with this
 * socket's suites, protocols and client authentication.
 */
final class SslServerSocketImpl extends SSLServerSocket {
    private final SSLContextImpl context;
    /**
     * Starts as the default suite list; setEnabledCipherSuites swaps in a whole new list.
     */
    private CipherSuiteList enabledCipherSuites = CipherSuiteList.getDefault();
    private ProtocolList protocolList;
    /**
     * Need and want share this one field, so setting either replaces the other: want true, then
     * need false, leaves no client authentication at all.
     */
    private byte clientAuthMode = SslSocketImpl.CLIENT_AUTH_NONE;
    private boolean enableSessionCreation = true;
    /**
     * Stays true unless setUseClientMode(true) is called; sockets accepted after that are created
     * in client mode.
     */
    private boolean serverMode = true;
    /**
     * Not used by this class itself; kept so it can be passed to accepted sockets and read back
     * through getSSLParameters.
     */
    private String endpointIdAlgorithm;
    private AlgorithmConstraints algorithmConstraints;

    /**
     * Leaves the socket unbound; the protocol list is built from the context's protocols for the
     * server side, matching what setEnabledProtocols passes while serverMode is true.
     */
    SslServerSocketImpl(SSLContextImpl context) throws IOException {
        this.context = context;
        protocolList = new ProtocolList(context.protocols, true);
    }

    SslServerSocketImpl(SSLContextImpl context, int port, int backlog, InetAddress address) throws IOException {
        super(port, backlog, address);
        this.context = context;
        protocolList = new ProtocolList(context.protocols, true);
    }

    @Override
    public Socket accept() throws IOException {
        SslSocketImpl socket;
        // Only the snapshot is locked; the wait for a client in implAccept stays outside the lock,
        // so setters and getters are not held up while no one connects.
        synchronized (this) {
            socket = new SslSocketImpl(context, serverMode, enabledCipherSuites, clientAuthMode,
                    enableSessionCreation, protocolList, endpointIdAlgorithm, algorithmConstraints);
        }
        // implAccept waits for a connection and binds it to the new socket; the streams can only
        // be set up after that.
        implAccept(socket);
        socket.setupStreams();
        return socket;
    }

    @Override
    public synchronized String[] getEnabledCipherSuites() {
        return enabledCipherSuites.toStringArray();
    }

    @Override
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledCipherSuites = new CipherSuiteList(suites);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupported().toStringArray();
    }

    @Override
    public String[] getSupportedProtocols() {
        return ProtocolList.getDefault().getNames();
    }

    @Override
    public synchronized String[] getEnabledProtocols() {
        return protocolList.getNames();
    }

    @Override
    public synchronized void setEnabledProtocols(String[] protocols) {
        // The list is built for the current mode; setUseClientMode later replaces it only if it
        // still matches the default.
        protocolList = new ProtocolList(protocols, serverMode);
    }

    @Override
    public synchronized void setNeedClientAuth(boolean need) {
        clientAuthMode = need ? SslSocketImpl.CLIENT_AUTH_REQUIRED : SslSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == SslSocketImpl.CLIENT_AUTH_REQUIRED;
    }

    @Override
    public synchronized void setWantClientAuth(boolean want) {
        clientAuthMode = want ? SslSocketImpl.CLIENT_AUTH_WANTED : SslSocketImpl.CLIENT_AUTH_NONE;
    }

    @Override
    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == SslSocketImpl.CLIENT_AUTH_WANTED;
    }

    @Override
    public synchronized void setUseClientMode(boolean mode) {
        // Here mode equal to serverMode means the side really changes; then, if the protocols are
        // still the default, the default for the new side is taken. For example, a server socket
        // given true gets ProtocolList.select(false); a second call with true leaves the list
        // alone.
        if (serverMode == mode && ProtocolList.matchesDefault(protocolList)) {
            protocolList = ProtocolList.select(!mode);
        }
        serverMode = !mode;
    }

    @Override
    public synchronized boolean getUseClientMode() {
        return !serverMode;
    }

    @Override
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    @Override
    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    @Override
    public synchronized SSLParameters getSSLParameters() {
        // The superclass fills in suites, protocols and client authentication; the two values it
        // does not hold are added here.
        SSLParameters params = super.getSSLParameters();
        params.setEndpointIdentificationAlgorithm(endpointIdAlgorithm);
        params.setAlgorithmConstraints(algorithmConstraints);
        return params;
    }

    @Override
    public synchronized void setSSLParameters(SSLParameters params) {
        // The superclass applies suites, protocols and client authentication through the setters
        // above; the other two values are kept for sockets accepted later.
        super.setSSLParameters(params);
        endpointIdAlgorithm = params.getEndpointIdentificationAlgorithm();
        algorithmConstraints = params.getAlgorithmConstraints();
    }
}
