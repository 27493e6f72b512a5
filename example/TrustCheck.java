/*
 * Builds the provider's SimpleX509 trust manager from the trust keystore and prints the subject of
 * its first accepted issuer. It then runs the chains of the server and rogue keystores through
 * checkServerTrusted. Each chain is reported as trusted, or as refused with the simple name of the
 * CertificateException; any other exception ends the program.
 */
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.IBMJSSEProvider2;

/** Checks a trusted and an untrusted server chain with the provider's trust manager. */
public class TrustCheck {
    static KeyStore load(String file) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    /**
     * Reads the chain stored under an alias equal to the file name and copies it into the
     * X509Certificate array that checkServerTrusted takes.
     */
    static X509Certificate[] chain(String name) throws Exception {
        Certificate[] chain = load("src/test/resources/" + name + ".p12").getCertificateChain(name);
        return Arrays.copyOf(chain, chain.length, X509Certificate[].class);
    }

    public static void main(String[] args) throws Exception {
        IBMJSSEProvider2 provider = new IBMJSSEProvider2();
        Security.addProvider(provider);

        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SimpleX509", provider);
        tmf.init(load("src/test/resources/trust.p12"));
        X509TrustManager tm = (X509TrustManager) tmf.getTrustManagers()[0];
        // Indexes the first accepted issuer, so an empty issuer list ends the run here.
        System.out.println("trusted issuer: " + tm.getAcceptedIssuers()[0].getSubjectX500Principal());

        for (String name : new String[] {"server", "rogue"}) {
            try {
                tm.checkServerTrusted(chain(name), "RSA");
                System.out.println(name + " chain: trusted");
            } catch (CertificateException e) {
                System.out.println(name + " chain: refused (" + e.getClass().getSimpleName() + ")");
            }
        }
    }
}
