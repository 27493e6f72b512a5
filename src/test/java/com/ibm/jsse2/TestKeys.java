package com.ibm.jsse2;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/** The key stores under src/test/resources, made with keytool (password changeit). */
final class TestKeys {
    static final char[] PASSWORD = "changeit".toCharArray();

    private TestKeys() {
    }

    static KeyStore load(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = TestKeys.class.getResourceAsStream("/" + name + ".p12")) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /** The chain of the key entry named like its store: server, client or rogue. */
    static X509Certificate[] chain(String name) throws Exception {
        Certificate[] chain = load(name).getCertificateChain(name);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }
}
