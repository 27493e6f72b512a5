/*
 * Defines each cipher suite this provider knows, in order of preference. Every other parameter of
 * a suite is derived from its cipher transformation, MAC algorithm and name. The table is built
 * once at class initialisation, and each suite's bulk cipher is probed with Cipher.getInstance at
 * that time. Two indexes, by name and by id, serve the valueOf lookups. enabledOnes filters the
 * table, keeping its order, either to the suites the JDK can run or to those that are also on by
 * default.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The table of the cipher suites whose parts this provider carries.
 */
final class CipherSuites {
    enum KeyExchange { NULL, RSA, DHE_RSA, ECDHE_RSA, ECDHE_ECDSA, KRB5 }

    /** One cipher suite: its id, name, key exchange, bulk cipher and MAC. */
    static final class CipherSuiteInfo {
        final int id;
        final String name;
        final KeyExchange keyExchange;
        /** The bulk cipher's transformation. */
        final String algorithm;
        final int keyLength;
        /** The IV length; for GCM the implicit part of the nonce. */
        final int ivLength;
        /** Whether the bulk cipher is a block cipher (CBC), with its IV per record. */
        final boolean explicitNonce;
        final boolean isGcm;
        /** The MAC algorithm and its length; none for GCM. */
        final String macAlgorithm;
        final int macLength;
        /** The hash of the TLS 1.2 PRF. */
        final String prfHash;
        /** Whether the suite needs TLS 1.2. */
        final boolean tls12Only;
        /** Whether the JDK can do its bulk cipher. */
        final boolean enabled;
        /** Whether it is enabled by default. */
        final boolean byDefault;

        private CipherSuiteInfo(int id, String name, KeyExchange keyExchange, String cipher, int keyLength,
                String mac, boolean byDefault) {
            this.id = id;
            this.name = name;
            this.keyExchange = keyExchange;
            this.isGcm = cipher.equals("AES/GCM/NoPadding");
            this.algorithm = cipher;
            this.keyLength = keyLength;
            // Worked cases: AES/GCM gives 4, AES/CBC gives 16, DESede/CBC gives 8 and NULL gives
            // 0.
            this.ivLength = cipher.startsWith("NULL") ? 0 : isGcm ? 4 : cipher.startsWith("AES") ? 16 : 8;
            // True for both CBC transformations in the table, false for GCM and NULL.
            this.explicitNonce = cipher.contains("/CBC/");
            this.macAlgorithm = mac;
            // Any MAC other than HmacSHA1 and HmacSHA256 is taken as 48 bytes, as with HmacSHA384.
            // For example TLS_RSA_WITH_AES_128_CBC_SHA gets 20 and the GCM suites get 0.
            this.macLength = mac == null ? 0 : mac.equals("HmacSHA1") ? 20 : mac.equals("HmacSHA256") ? 32 : 48;
            // Read from the name's suffix, so a suite ending in plain SHA, such as
            // TLS_RSA_WITH_AES_128_CBC_SHA, also gets SHA-256.
            this.prfHash = name.endsWith("SHA384") ? "SHA-384" : "SHA-256";
            // For example, TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256 needs TLS 1.2 because of its name
            // and every GCM suite needs it because of its cipher.
            // TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA does not need it.
            this.tls12Only = isGcm || name.endsWith("SHA256") || name.endsWith("SHA384");
            // A NULL cipher is enabled without a probe. Any other cipher is enabled only where the
            // installed providers give a Cipher for the transformation, so the result depends on
            // the runtime at class load.
            this.enabled = cipher.startsWith("NULL") || available(cipher);
            // A suite the JDK cannot run is never on by default, whatever the table says.
            this.byDefault = byDefault && enabled;
        }

        /**
         * Any exception from getInstance, checked or unchecked, counts as not available.
         */
        private static boolean available(String cipher) {
            try {
                Cipher.getInstance(cipher);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Kept out of ALL, so neither valueOf finds it and no list from enabledOnes holds it.
     */
    static final CipherSuiteInfo NULL_SUITE =
            new CipherSuiteInfo(0x0000, "SSL_NULL_WITH_NULL_NULL", KeyExchange.NULL, "NULL", 0, null, false);

    /** The suites in order of preference. */
    static final List<CipherSuiteInfo> ALL;
    private static final Map<String, CipherSuiteInfo> byName = new HashMap<>();
    private static final Map<Integer, CipherSuiteInfo> byId = new HashMap<>();

    static {
        final String gcm = "AES/GCM/NoPadding", cbc = "AES/CBC/NoPadding";
        final KeyExchange ecdsa = KeyExchange.ECDHE_ECDSA, ecrsa = KeyExchange.ECDHE_RSA,
                dhe = KeyExchange.DHE_RSA, rsa = KeyExchange.RSA;
        // The last entry, the KRB5 suite, is the only one not on by default.
        ALL = Collections.unmodifiableList(List.of(
            new CipherSuiteInfo(0xC02C, "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", ecdsa, gcm, 32, null, true),
            new CipherSuiteInfo(0xC02B, "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", ecdsa, gcm, 16, null, true),
            new CipherSuiteInfo(0xC030, "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", ecrsa, gcm, 32, null, true),
            new CipherSuiteInfo(0xC02F, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", ecrsa, gcm, 16, null, true),
            new CipherSuiteInfo(0x009F, "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", dhe, gcm, 32, null, true),
            new CipherSuiteInfo(0x009E, "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", dhe, gcm, 16, null, true),
            new CipherSuiteInfo(0xC024, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", ecdsa, cbc, 32, "HmacSHA384", true),
            new CipherSuiteInfo(0xC023, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", ecdsa, cbc, 16, "HmacSHA256", true),
            new CipherSuiteInfo(0xC028, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", ecrsa, cbc, 32, "HmacSHA384", true),
            new CipherSuiteInfo(0xC027, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", ecrsa, cbc, 16, "HmacSHA256", true),
            new CipherSuiteInfo(0x006B, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", dhe, cbc, 32, "HmacSHA256", true),
            new CipherSuiteInfo(0x0067, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", dhe, cbc, 16, "HmacSHA256", true),
            new CipherSuiteInfo(0xC00A, "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", ecdsa, cbc, 32, "HmacSHA1", true),
            new CipherSuiteInfo(0xC009, "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", ecdsa, cbc, 16, "HmacSHA1", true),
            new CipherSuiteInfo(0xC014, "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", ecrsa, cbc, 32, "HmacSHA1", true),
            new CipherSuiteInfo(0xC013, "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", ecrsa, cbc, 16, "HmacSHA1", true),
            new CipherSuiteInfo(0x0039, "TLS_DHE_RSA_WITH_AES_256_CBC_SHA", dhe, cbc, 32, "HmacSHA1", true),
            new CipherSuiteInfo(0x0033, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA", dhe, cbc, 16, "HmacSHA1", true),
            new CipherSuiteInfo(0x009D, "TLS_RSA_WITH_AES_256_GCM_SHA384", rsa, gcm, 32, null, true),
            new CipherSuiteInfo(0x009C, "TLS_RSA_WITH_AES_128_GCM_SHA256", rsa, gcm, 16, null, true),
            new CipherSuiteInfo(0x003D, "TLS_RSA_WITH_AES_256_CBC_SHA256", rsa, cbc, 32, "HmacSHA256", true),
            new CipherSuiteInfo(0x003C, "TLS_RSA_WITH_AES_128_CBC_SHA256", rsa, cbc, 16, "HmacSHA256", true),
            new CipherSuiteInfo(0x0035, "TLS_RSA_WITH_AES_256_CBC_SHA", rsa, cbc, 32, "HmacSHA1", true),
            new CipherSuiteInfo(0x002F, "TLS_RSA_WITH_AES_128_CBC_SHA", rsa, cbc, 16, "HmacSHA1", true),
            new CipherSuiteInfo(0x001F, "TLS_KRB5_WITH_3DES_EDE_CBC_SHA", KeyExchange.KRB5,
                    "DESede/CBC/NoPadding", 24, "HmacSHA1", false)));
        // Names and ids are distinct across the table, so each map holds one entry per suite; a
        // repeated key would replace the earlier entry.
        for (CipherSuiteInfo suite : ALL) {
            byName.put(suite.name, suite);
            byId.put(suite.id, suite);
        }
    }

    private CipherSuites() {
    }

    /** The suite of the given name; an unknown name is an IllegalArgumentException. */
    static CipherSuiteInfo valueOf(String name) {
        CipherSuiteInfo suite = byName.get(name);
        if (suite == null) {
            throw new IllegalArgumentException("Unsupported cipher suite: " + name);
        }
        return suite;
    }

    /** The suite of the given id, or null where it is not in the table. */
    static CipherSuiteInfo valueOf(int id) {
        // The int is boxed for the lookup. An id outside the table, such as an unknown one a
        // server sends, gives null rather than an exception.
        return byId.get(id);
    }

    static List<CipherSuiteInfo> enabledOnes(boolean byDefault) {
        List<CipherSuiteInfo> result = new ArrayList<>();
        for (CipherSuiteInfo suite : ALL) {
            // true selects the default suites and false selects every enabled one. For example,
            // the KRB5 suite appears only with false, and only where DESede is available.
            if (byDefault ? suite.byDefault : suite.enabled) {
                result.add(suite);
            }
        }
        return result;
    }
}
