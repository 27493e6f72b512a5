/*
 * Loads one certificate from the server.p12 test resource and checks how
 * AlgorithmPolicy.isCompliant rates it at four policy levels: it passes both SP800_131 levels and
 * fails both SUITEB levels, with a null third argument each time.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

class AlgorithmPolicyTest {
    private static X509Certificate serverCert() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = AlgorithmPolicyTest.class.getResourceAsStream("/server.p12")) {
            // If the resource is missing, the stream is null and load makes an empty key store, so
            // serverCert returns null instead of failing.
            ks.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) ks.getCertificate("server");
    }

    @Test
    void policyLevelsJudgeKeyAndSignature() throws Exception {
        X509Certificate[] certs = {serverCert()};
        assertTrue(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_STRICT, null));
        assertTrue(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_TRANS, null));
        assertFalse(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_128, null));
        assertFalse(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_192, null));
    }
}
