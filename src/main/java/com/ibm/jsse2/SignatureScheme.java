package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A TLS 1.2 signature and hash algorithm pair.
 */
final class SignatureScheme {
    private static final String[] hashNames = {null, "MD5", "SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};
    private static final String[] signatureNames = {"anonymous", "RSA", "DSA", "ECDSA"};
    private static final Set<CryptoPrimitive> SIGNATURE = EnumSet.of(CryptoPrimitive.SIGNATURE);

    /** The pairs this provider offers, in order of preference. */
    private static final List<SignatureScheme> supported = new ArrayList<>();

    static {
        for (int hash : new int[] {4, 5, 6, 2}) {
            for (int sig : new int[] {3, 1, 2}) {
                supported.add(new SignatureScheme(hash, sig));
            }
        }
    }

    private final int hash;
    private final int signature;

    private SignatureScheme(int hash, int signature) {
        this.hash = hash;
        this.signature = signature;
    }

    /** The pair of the given values; its rank is its place in the peer's list. */
    static SignatureScheme valueOf(int hash, int signature, int index) {
        return new SignatureScheme(hash, signature);
    }

    /** The two bytes of a pair in a message. */
    static int sizeInRecord() {
        return 2;
    }

    static Collection<SignatureScheme> getSupported() {
        return supported;
    }

    int getHashValue() {
        return hash;
    }

    int getSignatureValue() {
        return signature;
    }

    /** The JCA signature name, such as SHA256withRSA. */
    String getName() {
        String hashName = hash > 0 && hash < hashNames.length ? hashNames[hash] : "UNKNOWN" + hash;
        String sigName = signature < signatureNames.length ? signatureNames[signature] : "UNKNOWN" + signature;
        return hashName + "with" + sigName;
    }

    /**
     * The first pair of the peer's list that this provider supports, that
     * signs with the key's algorithm and that the constraints, where given,
     * permit; or null.
     */
    static SignatureScheme select(Collection<SignatureScheme> peer, PrivateKey key, AlgorithmConstraints constraints) {
        String keyAlgorithm = key.getAlgorithm().equals("EC") ? "ECDSA" : key.getAlgorithm();
        for (SignatureScheme scheme : peer) {
            if (scheme.signature < signatureNames.length && signatureNames[scheme.signature].equals(keyAlgorithm)
                    && scheme.hash >= 2 && scheme.hash < hashNames.length
                    && (constraints == null || constraints.permits(SIGNATURE, scheme.getName(), null))) {
                return scheme;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }
}
