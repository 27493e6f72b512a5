/*
 * Checks each algorithm name or key that a connection meets against up to three sources, and fails
 * on the first that refuses it. The first source is the caller's constraints taken from
 * SSLParameters. The second is an optional list of supported signature names. The third, only when
 * withDefaults is set, is the disabled names and key-size floors parsed once per class load. The
 * four-argument permits requires both the name check and the key check to pass.
 */
package com.ibm.jsse2;

import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import com.ibm.jsse2.util.AlgorithmPolicy;

/**
 * The algorithm constraints of a connection: those of the socket's or
 * engine's SSLParameters, the signature algorithms it supports where
 * given and, with defaults, the disabled certificate path algorithms of
 * the security property jdk.certpath.disabledAlgorithms (names, and
 * "NAME keySize &lt; N").
 */
final class ConstraintsChecker implements AlgorithmConstraints {
    /**
     * Parsed when the class loads, so later changes to the security property are not seen.
     */
    private static final Map<String, Integer> defaultMinKeySizes = readDefaults();

    private final AlgorithmConstraints userConstraints;
    private final String[] signatureAlgorithms;
    private final boolean withDefaults;

    ConstraintsChecker(SSLSocket socket, boolean withDefaults) {
        this(socket, null, withDefaults);
    }

    ConstraintsChecker(SSLSocket socket, String[] signatureAlgorithms, boolean withDefaults) {
        this(socket == null ? null : socket.getSSLParameters(), signatureAlgorithms, withDefaults);
    }

    ConstraintsChecker(SSLEngine engine, boolean withDefaults) {
        this(engine, null, withDefaults);
    }

    ConstraintsChecker(SSLEngine engine, String[] signatureAlgorithms, boolean withDefaults) {
        this(engine == null ? null : engine.getSSLParameters(), signatureAlgorithms, withDefaults);
    }

    private ConstraintsChecker(SSLParameters params, String[] signatureAlgorithms, boolean withDefaults) {
        // A null socket or engine gives no caller constraints, so only the other two checks apply.
        this.userConstraints = params == null ? null : params.getAlgorithmConstraints();
        this.signatureAlgorithms = signatureAlgorithms;
        this.withDefaults = withDefaults;
    }

    // Each entry: a disabled name maps to MAX_VALUE, a "keySize <" one to its floor.
    private static Map<String, Integer> readDefaults() {
        Map<String, Integer> result = new HashMap<>();
        String property = Security.getProperty("jdk.certpath.disabledAlgorithms");
        // A null property gives an empty map, so the defaults then refuse nothing.
        for (String entry : property == null ? new String[0] : property.split(",")) {
            String[] words = entry.trim().split("\\s+");
            String name = words[0].toUpperCase(Locale.ROOT);
            // Example: "MD5" maps MD5 to MAX_VALUE; "RSA keySize < 1024" splits into four words
            // and maps RSA to 1024. Entries of other shapes, such as "<=" or extra words, are
            // ignored, and an empty entry is skipped because its name is empty.
            if (words.length == 1 && !name.isEmpty()) {
                result.put(name, Integer.MAX_VALUE);
            } else if (words.length == 4 && words[1].equals("keySize") && words[2].equals("<")) {
                result.put(name, Integer.valueOf(words[3]));
            }
        }
        return result;
    }

    // Equal constraints permit the same: the key manager caches its server aliases by them.
    @Override
    public boolean equals(Object other) {
        // The caller's constraints are compared by identity, not by content.
        return other instanceof ConstraintsChecker && userConstraints == ((ConstraintsChecker) other).userConstraints
                && Arrays.equals(signatureAlgorithms, ((ConstraintsChecker) other).signatureAlgorithms)
                && withDefaults == ((ConstraintsChecker) other).withDefaults;
    }

    @Override
    public int hashCode() {
        // Leaves out the other two fields, yet stays consistent with equals, because equal
        // checkers always have equal arrays.
        return Arrays.hashCode(signatureAlgorithms);
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
        if (userConstraints != null && !userConstraints.permits(primitives, algorithm, parameters)) {
            return false;
        }
        // The list only restricts names containing "with", such as "SHA256withRSA", and only when
        // SIGNATURE is among the primitives. Bare names such as "RSA" pass this check.
        if (signatureAlgorithms != null && primitives.contains(CryptoPrimitive.SIGNATURE)
                && algorithm.toLowerCase(Locale.ROOT).contains("with")) {
            boolean supported = false;
            for (String name : signatureAlgorithms) {
                supported |= name.equalsIgnoreCase(algorithm);
            }
            if (!supported) {
                return false;
            }
        }
        if (withDefaults) {
            // Example: "SHA1withRSA" becomes "SHA1WITHRSA" and splits into SHA1 and RSA. Only
            // parts mapped to MAX_VALUE refuse it, so a key-size entry like RSA 1024 leaves the
            // name allowed and is applied by the key check instead.
            for (String part : algorithm.toUpperCase(Locale.ROOT).split("WITH|AND|/")) {
                if (defaultMinKeySizes.get(part) != null && defaultMinKeySizes.get(part) == Integer.MAX_VALUE) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
        if (userConstraints != null && !userConstraints.permits(primitives, key)) {
            return false;
        }
        if (withDefaults) {
            // Keys of algorithms without an entry pass. A disabled name's MAX_VALUE floor refuses
            // every key of that algorithm.
            Integer floor = defaultMinKeySizes.get(key.getAlgorithm().toUpperCase(Locale.ROOT));
            return floor == null || AlgorithmPolicy.keySize(key) >= floor;
        }
        return true;
    }

    @Override
    public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key,
            AlgorithmParameters parameters) {
        // Short-circuits, so the key is not checked once the name is refused.
        return permits(primitives, algorithm, parameters) && permits(primitives, key);
    }
}
