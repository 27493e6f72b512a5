package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.spec.DHPublicKeySpec;

import org.junit.jupiter.api.Test;

class UtilRulesTest {
    private static X509Certificate serverCert() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = UtilRulesTest.class.getResourceAsStream("/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        return (X509Certificate) ks.getCertificate("server");
    }

    @Test
    void identityMatchesSubjectAlternativeNamesOnly() throws Exception {
        X509Certificate cert = serverCert();
        IdentityChecker https = IdentityChecker.getInstance((byte) 1);
        https.match("localhost", cert);
        https.match("LOCALHOST", cert);
        https.match("127.0.0.1", cert);
        assertThrows(CertificateException.class, () -> https.match("example.com", cert));
        assertThrows(CertificateException.class, () -> https.match("127.0.0.2", cert));
        assertThrows(CertificateException.class, () -> https.match(null, cert));
    }

    @Test
    void policyLevelsJudgeKeyAndSignature() throws Exception {
        X509Certificate[] certs = {serverCert()};
        assertTrue(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_STRICT, null));
        assertTrue(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_TRANS, null));
        assertFalse(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_128, null));
        assertFalse(AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_192, null));
    }

    @Test
    void dhPublicValueMustLieInsideTheGroup() throws Exception {
        BigInteger p = BigInteger.valueOf(23);
        KeyValidator.validate(new DHPublicKeySpec(BigInteger.valueOf(5), p, BigInteger.valueOf(5)));
        for (long y : new long[] {1, 22, 0}) {
            assertThrows(InvalidKeyException.class,
                    () -> KeyValidator.validate(new DHPublicKeySpec(BigInteger.valueOf(y), p, BigInteger.valueOf(5))));
        }
    }
}
