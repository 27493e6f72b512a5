/*
 * Checks the provider's PKIX key manager loaded from the "server" store. It hands out that entry's
 * chain and key by alias, but every alias listing and choice returns null, so a server handshake
 * through it fails for want of a usable suite. A plain X509KeyManager that forwards to the default
 * provider's SunX509 manager is then given to our context and must carry a full TLSv1.2 exchange.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

import org.junit.jupiter.api.Test;

class KeyManagerTest {
    private static X509ExtendedKeyManager keyManager() throws Exception {
        // The factory comes from our provider; the first manager is cast to the extended type so
        // the engine-based choosers can be called.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX", ConnectionTest.provider);
        kmf.init(TestKeys.load("server"), TestKeys.PASSWORD);
        return (X509ExtendedKeyManager) kmf.getKeyManagers()[0];
    }

    // The key types are split at a hidden (empty) separator, so that no alias matches any type.
    @Test
    void keyEntriesAreServedByAliasButNeverChosen() throws Exception {
        X509ExtendedKeyManager km = keyManager();
        assertArrayEquals(TestKeys.chain("server"), km.getCertificateChain("server"));
        assertInstanceOf(PrivateKey.class, km.getPrivateKey("server"));
        // Only the key entry answers by alias; "ca", an unknown name and null all give null.
        assertNull(km.getCertificateChain("ca"));
        assertNull(km.getPrivateKey("ca"));
        assertNull(km.getCertificateChain("nobody"));
        assertNull(km.getPrivateKey(null));

        // An engine from a context without key material, needed only as an argument to the engine
        // choosers.
        SSLEngine engine = ConnectionTest.context(ConnectionTest.provider, null).createSSLEngine();
        // An unconnected socket is enough; the result is null with or without it.
        try (Socket socket = new Socket()) {
            assertNull(km.chooseServerAlias("RSA", null, socket));
            assertNull(km.chooseServerAlias("RSA", null, null));
            assertNull(km.chooseEngineServerAlias("RSA", null, engine));
            assertNull(km.chooseClientAlias(new String[] {"RSA", "EC"}, null, socket));
            assertNull(km.chooseEngineClientAlias(new String[] {"RSA"}, new Principal[0], engine));
        }
        // Listing aliases by type finds nothing either, matching the choosers.
        assertNull(km.getServerAliases("RSA", null));
        assertNull(km.getClientAliases("RSA", null));

        KeyManagerFactory empty = KeyManagerFactory.getInstance("PKIX", ConnectionTest.provider);
        // A factory initialised with no store gives a manager that knows no alias at all.
        empty.init(null, null);
        assertNull(((X509KeyManager) empty.getKeyManagers()[0]).getCertificateChain("server"));
    }

    @Test
    void serverHandshakeRunsThroughTheKeyManagerAndFindsNoKey() throws Exception {
        // Our key manager is the server's only one, so the server cannot pick a key entry for any
        // suite.
        SSLContext serverCtx = ConnectionTest.context(ConnectionTest.provider, new KeyManager[] {keyManager()}, null);
        try (SSLServerSocket ss = ConnectionTest.serverSocket(serverCtx)) {
            CompletableFuture<String> server = ConnectionTest.echoServer(ss);
            try (SSLSocket c = ConnectionTest.client(ConnectionTest.context(ConnectionTest.provider, null),
                    ss.getLocalPort(), "TLSv1.2")) {
                // The client sees the failed handshake as an IOException.
                assertThrows(IOException.class, c::startHandshake);
            }
            // The echo server's result, awaited at most ten seconds, must name the missing common
            // suites.
            assertTrue(server.get(10, TimeUnit.SECONDS).contains("no cipher suites in common"));
        }
    }

    /** A plain X509KeyManager: the context wraps it, and it serves the handshake. */
    @Test
    void plainKeyManagerIsWrappedAndServesTheHandshake() throws Exception {
        // SunX509 from the default provider does choose aliases, unlike our manager, so this
        // handshake has a key.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(TestKeys.load("server"), TestKeys.PASSWORD);
        X509KeyManager inner = (X509KeyManager) kmf.getKeyManagers()[0];
        // Each method only forwards to the SunX509 manager, so the class adds nothing but its
        // plain type.
        X509KeyManager plain = new X509KeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return inner.getClientAliases(keyType, issuers);
            }

            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
                return inner.chooseClientAlias(keyTypes, issuers, socket);
            }

            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return inner.getServerAliases(keyType, issuers);
            }

            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return inner.chooseServerAlias(keyType, issuers, socket);
            }

            public X509Certificate[] getCertificateChain(String alias) {
                return inner.getCertificateChain(alias);
            }

            public PrivateKey getPrivateKey(String alias) {
                return inner.getPrivateKey(alias);
            }
        };
        SSLContext serverCtx = ConnectionTest.context(ConnectionTest.provider, new KeyManager[] {plain}, null);
        try (SSLServerSocket ss = ConnectionTest.serverSocket(serverCtx)) {
            CompletableFuture<String> server = ConnectionTest.echoServer(ss);
            try (SSLSocket c = ConnectionTest.client(ConnectionTest.context(ConnectionTest.provider, null),
                    ss.getLocalPort(), "TLSv1.2")) {
                assertEquals("echo wrapped", ConnectionTest.exchange(c, "wrapped"));
                // The client received the server's chain, so a certificate was sent.
                assertNotNull(c.getSession().getPeerCertificates());
            }
            // The server's result lists the line it read and then EOF once the client closed.
            assertEquals("wrapped;EOF", server.get(10, TimeUnit.SECONDS));
        }
    }
}
