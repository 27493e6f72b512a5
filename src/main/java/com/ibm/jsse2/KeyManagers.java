/*
 * Holds one shared key manager that has no keys: each of its six overridden methods returns null,
 * so alias lookups find nothing and no certificate chain or private key is offered.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Key managers of the context: EMPTY, for a context given none, has no keys.
 */
final class KeyManagers {
    /**
     * Stateless, so one instance can be shared; the engine-based choose methods are not overridden
     * and keep X509ExtendedKeyManager's own behaviour, which returns null.
     */
    static final X509ExtendedKeyManager EMPTY = new X509ExtendedKeyManager() {
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return null;
        }
    };

    /**
     * Private because the class only serves as a holder for EMPTY.
     */
    private KeyManagers() {
    }
}
