/*
 * Stand-in for the outside X.509 certificate implementation. The JDK's
 * CertificateFactory makes the certificates here, so no instance of this
 * class is made; it serves its extension look-up and self-issued test.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;

import com.ibm.security.util.BitArray;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public abstract class X509CertImpl extends X509Certificate {
    private static final long serialVersionUID = 1L;

    /** The parsed extension, or null where the certificate has none. */
    public Object getExtension(ObjectIdentifier id) throws IOException {
        byte[] value = getExtensionValue(id.toString());
        if (value == null || !NetscapeCertTypeExtension.NetscapeCertType_Id.equals(id)) {
            return null;
        }
        BitArray bits = new DerValue(new DerInputStream(value).getOctetString()).getUnalignedBitString();
        return new NetscapeCertTypeExtension(bits.toByteArray());
    }

    public static boolean isSelfIssued(X509Certificate cert) {
        return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }
}
