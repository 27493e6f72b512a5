package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

import com.ibm.jsse2.util.ChainBuilderBase;

/**
 * The JSSE provider: registers the services of this package under the
 * standard JSSE algorithm names.
 */
public final class IBMJSSEProvider2 extends Provider {
    private static final long serialVersionUID = 1L;

    static final String NAME = "JSSE2";

    /** Whether a generic protocol name ("TLS", "SSL") enables every version. */
    static final boolean expandAliases = flag("com.ibm.jsse2.expandAliases", "false");

    /** Whether SSLv3 is taken out of every protocol list; on by default. */
    static final boolean disableSSLv3 = flag("com.ibm.jsse2.disableSSLv3", "true");

    public IBMJSSEProvider2() {
        super(NAME, "1.0", "JSSE provider: TLS 1.0-1.2, key and trust managers");
        AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
            put("SSLContext.TLS", SSLContextImpl.class.getName());
            for (String alias : new String[] {"TLSv1", "TLSv1.1", "TLSv1.2", "SSL", "SSLv3"}) {
                put("Alg.Alias.SSLContext." + alias, "TLS");
            }
            put("KeyManagerFactory.PKIX", KeyManagerFactoryImpl.class.getName());
            put("TrustManagerFactory." + ChainBuilderBase.TYPE_SIMPLE,
                    TrustManagerFactoryImpl.Simple.class.getName());
            put("TrustManagerFactory." + ChainBuilderBase.TYPE_PKIX,
                    TrustManagerFactoryImpl.PKIX.class.getName());
            put("Alg.Alias.TrustManagerFactory.X509", ChainBuilderBase.TYPE_PKIX);
            put("Alg.Alias.TrustManagerFactory.X.509", ChainBuilderBase.TYPE_PKIX);
            return null;
        });
    }

    /** A boolean setting, from a system or security property. */
    static boolean flag(String name, String defaultValue) {
        String value = ConstraintSettings.property(name);
        return Boolean.parseBoolean(value != null ? value : defaultValue);
    }
}
