package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * A certificate chain validator of a type, the simple one
 * ({@link CertChainValidator}) or PKIX ({@link PKIXChainBuilder}), for a
 * variant of use.
 */
public abstract class ChainBuilderBase {
    /** The simple type and the PKIX type. */
    public static final String TYPE_SIMPLE = "SimpleX509";
    public static final String TYPE_PKIX = "PKIX";

    static final X509Certificate[] emptyChain = new X509Certificate[0];

    final String type;
    final String variant;

    /** The date the chain is validated for; null is now. */
    Date validationDate;

    ChainBuilderBase(String type, String variant) {
        this.type = type;
        this.variant = variant;
    }

    /** A validator of the given type over the given trusted certificates. */
    public static ChainBuilderBase getInstance(String type, String variant,
            Collection<X509Certificate> trustedCerts) {
        if (TYPE_PKIX.equals(type)) {
            return new PKIXChainBuilder(variant, trustedCerts);
        }
        return new CertChainValidator(variant, trustedCerts);
    }

    /** A PKIX validator over the given parameters. */
    public static ChainBuilderBase getInstance(String type, String variant,
            PKIXBuilderParameters params) {
        return new PKIXChainBuilder(variant, params);
    }

    public abstract Collection<X509Certificate> getTrustedCertificates();

    abstract X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> trustedChain,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException;

    /**
     * Validates the chain and checks the usage of its end-entity
     * certificate for the variant; the parameter is the auth type of a
     * server chain.
     *
     * @return the validated chain, ending with its trust anchor
     */
    public X509Certificate[] validate(X509Certificate[] chain, Collection<X509Certificate> trustedChain,
            AlgorithmConstraints constraints, Object parameter) throws CertificateException {
        X509Certificate[] result = buildChain(chain, trustedChain, constraints, parameter);
        CertificateUsageChecker.create(type, variant).checkUsage(chain[0], parameter);
        return result;
    }
}
