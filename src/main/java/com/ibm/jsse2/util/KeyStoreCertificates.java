/*
 * Gathers into a set the certificates a key store offers as trust. For each alias it takes the
 * certificate of a trusted-certificate entry, or the first certificate of a key entry's chain.
 * Other entries, key entries without a chain and non-X.509 certificates are skipped, and the set
 * drops repeats.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * The trusted certificates of a key store.
 */
public final class KeyStoreCertificates {
    private KeyStoreCertificates() {
    }

    /**
     * The X.509 certificates of the store's trusted-certificate entries and
     * the end certificates of its key entries.
     */
    public static Set<X509Certificate> getCertificates(KeyStore keyStore) throws KeyStoreException {
        Set<X509Certificate> result = new HashSet<>();
        for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            Certificate cert = null;
            if (keyStore.isCertificateEntry(alias)) {
                cert = keyStore.getCertificate(alias);
            } else if (keyStore.isKeyEntry(alias)) {
                Certificate[] chain = keyStore.getCertificateChain(alias);
                // A key entry with no chain, such as a secret key, yields null here and is
                // skipped.
                cert = chain == null || chain.length == 0 ? null : chain[0];
            }
            // The instanceof test also skips the null left for entries that gave no certificate.
            if (cert instanceof X509Certificate) {
                result.add((X509Certificate) cert);
            }
        }
        return result;
    }
}
