/*
 * Checks the provider's SimpleX509 and PKIX trust manager factories. The trustManager helper gets
 * a factory of the given type from one shared provider instance, initialises it with the "trust"
 * key store from TestKeys and returns its first trust manager, which each test then feeds chains
 * from TestKeys.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

class TrustManagerTest {
    /**
     * Passing this instance to getInstance lets the tests use the provider without registering it
     * in the Security provider list.
     */
    private static final IBMJSSEProvider2 provider = new IBMJSSEProvider2();

    private static X509TrustManager trustManager(String type) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(type, provider);
        tmf.init(TestKeys.load("trust"));
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    @Test
    void simpleTypeAcceptsTrustedChainAndRefusesOthers() throws Exception {
        X509TrustManager tm = trustManager("SimpleX509");
        X509Certificate[] chain = TestKeys.chain("server");
        tm.checkServerTrusted(chain, "RSA");
        tm.checkClientTrusted(chain, "RSA");
        // The leaf alone is accepted, so the issuer is found among the trusted certificates rather
        // than in the chain.
        tm.checkServerTrusted(new X509Certificate[] {chain[0]}, "RSA");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(TestKeys.chain("rogue"), "RSA"));
        // An empty chain or an empty auth type is an argument error, not a CertificateException.
        assertThrows(IllegalArgumentException.class, () -> tm.checkServerTrusted(new X509Certificate[0], "RSA"));
        assertThrows(IllegalArgumentException.class, () -> tm.checkClientTrusted(chain, ""));
        assertEquals(1, tm.getAcceptedIssuers().length);
        assertEquals(chain[1], tm.getAcceptedIssuers()[0]);
    }

    @Test
    void aChainNotIssuedByItsTrustedCertIsRefused() throws Exception {
        // The trusted issuer at index 1 is paired with a leaf it did not issue, so having it in
        // the chain must not be enough for acceptance.
        X509Certificate[] forged = {TestKeys.chain("rogue")[0], TestKeys.chain("server")[1]};
        X509TrustManager tm = trustManager("SimpleX509");
        assertThrows(CertificateException.class, () -> tm.checkServerTrusted(forged, "RSA"));
    }

    // The PKIX builder asks for factories from a provider whose name is hidden (empty).
    @Test
    void pkixTypeReachesItsBuilder() throws Exception {
        X509TrustManager tm = trustManager("PKIX");
        assertEquals(1, tm.getAcceptedIssuers().length);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> tm.checkServerTrusted(TestKeys.chain("server"), "RSA"));
        // Checking gets past init but fails inside the builder with this message rather than a
        // CertificateException.
        assertEquals("missing provider", e.getMessage());

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", provider);
        PKIXBuilderParameters params = new PKIXBuilderParameters(TestKeys.load("trust"), null);
        // Here the PKIX factory's init fails as soon as it is given builder parameters, which are
        // made from the same key store with no certificate selector.
        assertThrows(IllegalArgumentException.class, () -> tmf.init(new CertPathTrustManagerParameters(params)));
    }
}
