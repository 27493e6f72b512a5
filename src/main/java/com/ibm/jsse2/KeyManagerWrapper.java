/*
 * Wraps a plain X509KeyManager so it can serve where an X509ExtendedKeyManager is needed: each
 * method forwards to the wrapped manager, and the two engine-based choices forward with a null
 * socket because the plain interface has no SSLEngine form.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * An application's plain X509KeyManager as the X509ExtendedKeyManager the
 * handshake asks: an engine's choice is made as for no socket.
 */
final class KeyManagerWrapper extends X509ExtendedKeyManager {
    /**
     * Each call goes straight to this manager, so its results, null included, come back unchanged.
     */
    private final X509KeyManager km;

    KeyManagerWrapper(X509KeyManager km) {
        this.km = km;
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return km.getClientAliases(keyType, issuers);
    }

    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        return km.chooseClientAlias(keyTypes, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        // The engine is dropped: the wrapped manager sees a null socket, so any choice it bases on
        // the connection cannot see the engine's peer.
        return km.chooseClientAlias(keyTypes, issuers, null);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return km.getServerAliases(keyType, issuers);
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return km.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        // As on the client side, the engine is not passed on; the wrapped manager gets a null
        // socket.
        return km.chooseServerAlias(keyType, issuers, null);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return km.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return km.getPrivateKey(alias);
    }
}
