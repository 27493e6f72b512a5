/*
 * Stand-in for the outside algorithm checker: a PKIXCertPathChecker that
 * checks each certificate's signature algorithm and public key against its
 * AlgorithmConstraints. Made with a trust anchor alone, it has none to
 * check against.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

public class AlgorithmChecker extends PKIXCertPathChecker {
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private final AlgorithmConstraints constraints;

    public AlgorithmChecker(TrustAnchor anchor) {
        this(anchor, null);
    }

    public AlgorithmChecker(AlgorithmConstraints constraints) {
        this(null, constraints);
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        // The anchor is ignored here, so a checker made from an anchor alone passes every
        // certificate; the JDK's AlgorithmChecker applies its default path constraints in that
        // case.
        this.constraints = constraints;
    }

    @Override
    public void init(boolean forward) {
    }

    @Override
    public boolean isForwardCheckingSupported() {
        // The JDK's AlgorithmChecker returns false here and rejects forward initialisation, while
        // this stub accepts it.
        return true;
    }

    @Override
    public Set<String> getSupportedExtensions() {
        return null;
    }

    @Override
    public void check(Certificate cert, Collection<String> unresolvedCritExts)
            throws CertPathValidatorException {
        if (constraints == null || !(cert instanceof X509Certificate)) {
            return;
        }
        X509Certificate x509 = (X509Certificate) cert;
        AlgorithmParameters params = null;
        try {
            if (x509.getSigAlgParams() != null) {
                params = AlgorithmParameters.getInstance(x509.getSigAlgName());
                params.init(x509.getSigAlgParams());
            }
        } catch (Exception e) {
            params = null;
        }
        if (!constraints.permits(SIGNATURE, x509.getSigAlgName(), params)) {
            throw new CertPathValidatorException("Algorithm constraints check failed on signature algorithm: "
                    + x509.getSigAlgName());
        }
        if (!constraints.permits(SIGNATURE, x509.getPublicKey())) {
            throw new CertPathValidatorException("Algorithm constraints check failed on key: "
                    + x509.getPublicKey().getAlgorithm());
        }
    }
}
