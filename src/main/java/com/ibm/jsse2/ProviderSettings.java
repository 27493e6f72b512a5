package com.ibm.jsse2;

import javax.crypto.KeyAgreement;

/**
 * Settings of the elliptic curves the provider offers, from system or
 * security properties (0 by default): com.ibm.jsse2.curveLevel 1 allows P-256 and
 * P-384, 2 only P-384; com.ibm.jsse2.curveMode 1 or 2 allows the named
 * prime and binary curves 15 to 25 only.
 */
final class ProviderSettings {
    static final int curveLevel = ConstraintSettings.intProperty("com.ibm.jsse2.curveLevel");
    static final int curveMode = ConstraintSettings.intProperty("com.ibm.jsse2.curveMode");

    private ProviderSettings() {
    }

    /** Whether the JDK can do ECDH key agreement. */
    static boolean isEcAvailable() {
        try {
            KeyAgreement.getInstance("ECDH");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
