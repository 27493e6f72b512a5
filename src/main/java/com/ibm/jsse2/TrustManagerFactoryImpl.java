/*
 * Supplies the trust manager factory service in two forms that differ only in the chain-builder
 * type they pass on. Either init method builds one ValidatingTrustManager of that type. It is
 * built either from a key store or from PKIX builder parameters wrapped in
 * CertPathTrustManagerParameters, and a later init replaces it. engineGetTrustManagers returns
 * that manager in a one-element array and throws until some init has run.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import com.ibm.jsse2.util.ChainBuilderBase;

/**
 * The TrustManagerFactory service: a ValidatingTrustManager of the
 * factory's type for a key store or for CertPathTrustManagerParameters.
 */
public abstract class TrustManagerFactoryImpl extends TrustManagerFactorySpi {
    private final String type;
    /**
     * Null until engineInit runs; each array from engineGetTrustManagers holds this same instance.
     */
    private TrustManager trustManager;

    TrustManagerFactoryImpl(String type) {
        this.type = type;
    }

    /** The simple type. */
    public static final class Simple extends TrustManagerFactoryImpl {
        public Simple() {
            super(ChainBuilderBase.TYPE_SIMPLE);
        }
    }

    /** The PKIX type. */
    public static final class PKIX extends TrustManagerFactoryImpl {
        public PKIX() {
            super(ChainBuilderBase.TYPE_PKIX);
        }
    }

    @Override
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        trustManager = new ValidatingTrustManager(type, keyStore);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        // Any other kind of parameters is refused, null included, since instanceof is false for
        // null.
        if (!(spec instanceof CertPathTrustManagerParameters)) {
            throw new InvalidAlgorithmParameterException("CertPathTrustManagerParameters expected");
        }
        CertPathParameters params = ((CertPathTrustManagerParameters) spec).getParameters();
        // Wrapped parameters of any other CertPathParameters type, plain PKIXParameters among
        // them, are refused as well.
        if (!(params instanceof PKIXBuilderParameters)) {
            throw new InvalidAlgorithmParameterException("PKIXBuilderParameters expected");
        }
        trustManager = new ValidatingTrustManager(type, (PKIXBuilderParameters) params);
    }

    @Override
    protected TrustManager[] engineGetTrustManagers() {
        if (trustManager == null) {
            throw new IllegalStateException("TrustManagerFactory is not initialized");
        }
        // A fresh array each call, so a caller that changes its array does not change what later
        // callers get.
        return new TrustManager[] {trustManager};
    }
}
