/*
 * Stand-in for the outside X.509 certificate implementation. The JDK's
 * CertificateFactory makes the certificates here, so no instance of this
 * class is made; it serves its self-issued test.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {
    private static final long serialVersionUID = 1L;

    /** The parsed extension, or null where the certificate has none. */
    public abstract Object getExtension(ObjectIdentifier id) throws IOException;

    public static boolean isSelfIssued(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
