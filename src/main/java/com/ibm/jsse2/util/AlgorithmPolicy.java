/*
 * Decides whether every certificate of a chain meets one of four levels of key size and signature
 * hash. The public isCompliant first puts each certificate's key and signature algorithm to any
 * AlgorithmConstraints given. Then the private isCompliant checks the size from keySize against
 * the level's bounds and the upper-cased algorithm name against its hash rules. The first
 * certificate that fails ends the check with false.
 */
package com.ibm.jsse2.util;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

import javax.crypto.interfaces.DHKey;

/**
 * Compliance of certificates with a policy level: NIST SP 800-131A
 * (strict or transition) or NSA Suite B (128 or 192 bit security).
 */
public final class AlgorithmPolicy {
    public enum PolicyLevel {
        SP800_131_STRICT, SP800_131_TRANS, SUITEB_128, SUITEB_192
    }

    /**
     * The constraints are asked only about signature use.
     */
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    private AlgorithmPolicy() {
    }

    /**
     * Whether every certificate's key and signature meet the level and,
     * where given, the constraints.
     */
    public static boolean isCompliant(X509Certificate[] certs, PolicyLevel level,
            AlgorithmConstraints constraints) {
        // An empty array passes, since nothing in it can fail.
        for (X509Certificate cert : certs) {
            PublicKey key = cert.getPublicKey();
            String sigAlg = cert.getSigAlgName();
            if (constraints != null && (!constraints.permits(SIGNATURE, key)
                    || !constraints.permits(SIGNATURE, sigAlg, null))) {
                return false;
            }
            // Upper-casing with Locale.ROOT lets a name such as SHA256withECDSA match the
            // upper-case names below whatever the default locale is.
            if (!isCompliant(key, sigAlg.toUpperCase(Locale.ROOT), level)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCompliant(PublicKey key, String sigAlg, PolicyLevel level) {
        // For a key type keySize does not know the size is -1, which fails every size bound below.
        int size = keySize(key);
        // MD2, MD5 and SHA1 names count as weak; SHA256WITHRSA does not, as it starts with SHA2.
        boolean weakHash = sigAlg.startsWith("MD") || sigAlg.startsWith("SHA1");
        switch (level) {
            case SP800_131_STRICT:
                // A 2048-bit RSA key passes and a 1024-bit one fails; an EC key is sized by its
                // group order, so a P-256 key counts as 256 bits and passes.
                return !weakHash && (key instanceof ECKey ? size >= 224 : size >= 2048);
            case SP800_131_TRANS:
                // SHA1 is still allowed and the bounds are halved: a 1024-bit RSA key signed with
                // SHA1withRSA passes, an MD5 signature never does.
                return !sigAlg.startsWith("MD") && (key instanceof ECKey ? size >= 160 : size >= 1024);
            case SUITEB_128:
                // && binds tighter than ||, so each size is paired with its own hash: P-256 with
                // SHA-256 or P-384 with SHA-384, and nothing else.
                return key instanceof ECKey && (size == 256 && sigAlg.equals("SHA256WITHECDSA")
                        || size == 384 && sigAlg.equals("SHA384WITHECDSA"));
            // SUITEB_192 takes this branch.
            default:
                return key instanceof ECKey && size == 384 && sigAlg.equals("SHA384WITHECDSA");
        }
    }

    /** The size of the key in bits, or -1 where it is not known. */
    public static int keySize(Key key) {
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        } else if (key instanceof ECKey) {
            // The bit length of the curve's group order, not of its field.
            return ((ECKey) key).getParams().getOrder().bitLength();
        } else if (key instanceof DSAKey && ((DSAKey) key).getParams() != null) {
            return ((DSAKey) key).getParams().getP().bitLength();
        } else if (key instanceof DHKey) {
            return ((DHKey) key).getParams().getP().bitLength();
        }
        return -1;
    }
}
