/*
 * Enforces per-purpose requirements on an X.509 certificate. A checker is built with a usage type,
 * and checkUsage compares that type against entries of decodedStrings to pick a server, CA, client
 * or email check, to skip checking, or to reject the type. Each check first reads the critical
 * extension OIDs, then tests key usage bits through hasKeyUsageBit and extended key usage purposes
 * through hasExtendedKeyUsage. It then removes the OIDs it has handled, so removeHandledCritical
 * can reject any that are left over. All string constants and the authType collections are built
 * once in the static initializer by passing each literal through xorChars and then decodeChars.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Checks certificate usage against a configured usage type.
 */
class CertificateUsageChecker {
    /**
     * Compared by equals against decodedStrings entries in checkUsage and checkClientCertificate;
     * it is fixed at construction, so one instance always applies the same check.
     */
    private final String usageType;

    private final String label;

    /**
     * Set in the static initializer; checkCaCertificate passes it to
     * CertChainValidator.hasCertUsage and rejects the certificate when that call returns false.
     */
    private static final String caFlagOid;

    private static final String basicConstraintsOid;

    private static final String nameConstraintsOid;

    /**
     * Read only by checkEmailCertificate, as the purpose an email certificate's extended key usage
     * list must contain unless it holds anyExtendedKeyUsage.
     */
    private static final String emailProtectionPurpose;

    private static final String serverAuthPurpose;

    /**
     * One of three purposes checkServerCertificate accepts; it is tried last, after
     * serverAuthPurpose and tertiaryServerAuthPurpose.
     */
    private static final String secondaryServerAuthPurpose;

    private static final String tertiaryServerAuthPurpose;

    private static final String clientAuthPurpose;

    private static final String codeSigningPurpose;

    /**
     * Treated by hasExtendedKeyUsage as a wildcard: a certificate listing it passes every purpose
     * test in this class.
     */
    private static final String anyExtendedKeyUsage;

    /**
     * Required through CertChainValidator.hasCertUsage by checkClientCertificate for every client
     * usage type except decodedStrings[10].
     */
    private static final String keyCertSignOid;

    private static final String unusedConstant;

    /**
     * Indices into the boolean array from X509Certificate.getKeyUsage; in the standard KeyUsage
     * layout bit 0 is digitalSignature, bit 2 keyEncipherment and bit 4 keyAgreement.
     */
    private static final int DIGITAL_SIGNATURE_BIT = 0;

    private static final int KEY_ENCIPHERMENT_BIT = 2;

    private static final int KEY_AGREEMENT_BIT = 4;

    /**
     * Produce certificate usage checker instance.
     *
     * @param label a label for error messages.
     * @param usageType the usage type to check.
     * @return a new checker instance.
     */
    static CertificateUsageChecker create(final String label, final String usageType) {
        // No validation happens here; an unknown usageType is only reported when checkUsage runs.
        return new CertificateUsageChecker(label, usageType);
    }

    /**
     * Verify certificate with instance usage type.
     *
     * @param chainCert certificate under test.
     * @param complianceContext additional information determining conformance.
     * @throws CertificateException on failure to conform.
     */
    void checkUsage(final X509Certificate chainCert, final Object complianceContext) throws CertificateException {

        // A usage type equal to decodedStrings[7] accepts any certificate, even one with
        // unsupported critical extensions, because it returns before removeHandledCritical is
        // reached. A null usageType throws NullPointerException on this first comparison.
        if (usageType.equals(decodedStrings[7])) {
            // No checks.
            return;
        }

        if (usageType.equals(decodedStrings[8])) {
            // complianceContext is read only on this branch and is cast to String, so any other
            // non-null object raises ClassCastException here.
            checkServerCertificate(chainCert, (String) complianceContext);
        } else if (usageType.equals(decodedStrings[6])) {
            checkCaCertificate(chainCert);
        } else if (usageType.equals(decodedStrings[12])) {
            // Three usage types (decodedStrings[12], [10] and [5]) share checkClientCertificate;
            // that method reads usageType again to treat [10] differently.
            checkClientCertificate(chainCert);
        } else if (usageType.equals(decodedStrings[10])) {
            checkClientCertificate(chainCert);
        } else if (usageType.equals(decodedStrings[5])) {
            checkClientCertificate(chainCert);
        } else if (usageType.equals(decodedStrings[9])) {
            checkEmailCertificate(chainCert);
        } else {
            // Any usage type matched by no branch fails with decodedStrings[11] followed by the
            // type itself.
            throw new CertificateException(decodedStrings[11] + usageType);
        }

    }

    /**
     * Construct checker for specific usage type.
     *
     * @param label a label for error messages.
     * @param usageType the usage type for checking.
     */
    private CertificateUsageChecker(final String label, final String usageType) {
        this.label = label;
        this.usageType = usageType;
    }

    /**
     * Check that certificate conforms to CA certificate usage.
     *
     * @param trustCert certificate under test.
     * @throws CertificateException on failure to conform.
     */
    private void checkCaCertificate(final X509Certificate trustCert) throws CertificateException {

        // The critical OID set is read before any test so that each passed test can strike out the
        // extensions it covers.
        Set<String> critical = getCriticalOids(trustCert);

        // Passes when the certificate has no key usage extension at all; fails only when the
        // extension is present and bit 0 is clear.
        if (!hasKeyUsageBit(trustCert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertChainException(decodedStrings[1], CertChainException.ANCHOR_NOT_TRUSTED,
                    trustCert);
        }

        // Passes with no extended key usage extension, with the clientAuthPurpose value listed, or
        // with anyExtendedKeyUsage listed.
        if (!hasExtendedKeyUsage(trustCert, critical, clientAuthPurpose)) {
            throw new CertChainException(decodedStrings[13], CertChainException.ANCHOR_NOT_TRUSTED,
                    trustCert);
        }

        if (!CertChainValidator.hasCertUsage(trustCert, caFlagOid)) {
            throw new CertChainException(decodedStrings[15], CertChainException.ANCHOR_NOT_TRUSTED,
                    trustCert);
        }

        // Strike out the critical extensions this path has dealt with; removing an OID that is not
        // in the set changes nothing.
        critical.remove(decodedStrings[2]);
        critical.remove(basicConstraintsOid);
        critical.remove(decodedStrings[14]);

        removeHandledCritical(critical);

    }

    /**
     * Gives callers a non-null set so they can call remove and isEmpty without a null check;
     * remove on the empty set finds nothing and returns false.
     */
    private Set<String> getCriticalOids(X509Certificate trustCert) {
        Set<String> critical = trustCert.getCriticalExtensionOIDs();

        if (critical == null) {
            critical = Collections.emptySet();
        }
        return critical;
    }

    /**
     * Remove a further handled extension from the set; any critical extension left is unsupported.
     *
     * @param critical set to modify.
     * @throws CertificateException on processing failure or an unsupported critical extension.
     */
    private void removeHandledCritical(Set<String> critical) throws CertificateException {
        // decodedStrings[4] is removed for every usage type that reaches this method, so it is the
        // one critical extension all checks accept.
        critical.remove(decodedStrings[4]);
        // Anything still present was not removed by the caller or above, so the certificate is
        // rejected with the leftover OIDs in the message, for example one unknown OID shown inside
        // brackets.
        if (!critical.isEmpty()) {
            throw new CertificateException("Certificate contains unsupported critical extensions: " + critical);
        }
    }

    /**
     * Check that certificate has extended key usage based on purpose.
     *
     * @param trustCert certificate under test.
     * @param critical set of critical extensions.
     * @param purpose purpose for the constraint.
     * @return true if matching purpose or no restrictions asserted.
     * @throws CertificateException on processing error.
     */
    private boolean hasExtendedKeyUsage(final X509Certificate trustCert,
            final Set<String> critical, String purpose) throws CertificateException {
        // getExtendedKeyUsage returns null when the extension is absent and throws
        // CertificateParsingException, a CertificateException subtype, when it cannot be parsed;
        // that exception propagates to the caller.
        List<?> ekus = trustCert.getExtendedKeyUsage();

        if (ekus == null) {
            // No extended key usage extension in the certificate. OK.
            return true;
        }

        // Position in the list does not matter; the requested purpose or the wildcard only has to
        // appear somewhere.
        if (ekus.contains(purpose)) {
            // full match (perfect)
            return true;
        }

        if (ekus.contains(anyExtendedKeyUsage)) {
            // any usage (good)
            return true;
        }

        return false;
    }

    /**
     * Check key usage bit.
     *
     * @param trustCert certificate under test.
     * @param bit bit offset to check active (asserted).
     * @return true if bit asserted or no extension present.
     * @throws CertificateException on processing error.
     */
    private boolean hasKeyUsageBit(final X509Certificate trustCert, final int bit) throws CertificateException {
        boolean[] keyUsage = trustCert.getKeyUsage();

        if (keyUsage == null) {
            // No key usage presents. OK.
            return true;
        }

        // Bits past the end of the array count as clear: for an array of length 3, asking for bit
        // 4 returns false without indexing out of bounds.
        return (keyUsage.length > bit && keyUsage[bit] == true);

    }

    /**
     * Validate that certificate meets requirements for a server certificate.
     *
     * @param endEntCert certificate under test.
     * @param authType authentication type selecting the required key usage bit.
     * @throws CertificateException on failure to conform.
     */
    private void checkServerCertificate(final X509Certificate endEntCert, final String authType) throws CertificateException {

        Set<String> critical = getCriticalOids(endEntCert);

        // authType selects exactly one key usage bit. The collections are tested in the order
        // keyEnciphermentTypes, digitalSignatureTypes, keyAgreementTypes, so a value found in more
        // than one is checked only against the first. A null authType matches none and falls to
        // the final else.
        if (keyEnciphermentTypes.contains(authType)) {
            if (!hasKeyUsageBit(endEntCert, KEY_ENCIPHERMENT_BIT)) {
                throw new CertChainException(decodedStrings[20], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
            }
        } else if (digitalSignatureTypes.contains(authType)) {
            if (!hasKeyUsageBit(endEntCert, DIGITAL_SIGNATURE_BIT)) {
                throw new CertChainException(decodedStrings[1], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
            }
        } else if (keyAgreementTypes.contains(authType)) {
            if (!hasKeyUsageBit(endEntCert, KEY_AGREEMENT_BIT)) {
                throw new CertChainException(decodedStrings[16], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
            }
        } else {
            // An unrecognised authType raises a plain CertificateException naming the value, not a
            // CertChainException.
            throw new CertificateException(decodedStrings[17] + authType);
        }

        // usage types in order of appearance
        if (hasExtendedKeyUsage(endEntCert, critical, serverAuthPurpose)
                || hasExtendedKeyUsage(endEntCert, critical, tertiaryServerAuthPurpose)
                || hasExtendedKeyUsage(endEntCert, critical, secondaryServerAuthPurpose)) {
            // conforms
        } else {
            // Reached only when all three purpose tests fail. Each test already passes when the
            // extension is absent or holds anyExtendedKeyUsage, so this means an extension is
            // present that lists none of the three server purposes.
            throw new CertChainException(decodedStrings[19], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // Unlike the purpose tests, this has no fallback: CertChainValidator.hasCertUsage must
        // return true for nameConstraintsOid or the certificate is rejected with
        // decodedStrings[18].
        if (CertChainValidator.hasCertUsage(endEntCert, nameConstraintsOid)) {
            // conforms
        } else {
            throw new CertChainException(decodedStrings[18], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // Same three removals as the CA path, followed by the shared final removal and leftover
        // test.
        critical.remove(decodedStrings[2]);
        critical.remove(basicConstraintsOid);
        critical.remove(decodedStrings[14]);

        removeHandledCritical(critical);
    }

    /**
     * Check that certificate can be used as a client certificate.
     *
     * @param endEntCert certificate instance for assertion.
     * @throws CertificateException on processing error.
     */
    private void checkClientCertificate(final X509Certificate endEntCert) throws CertificateException {
        Set<String> critical = getCriticalOids(endEntCert);

        // As in the other paths, a certificate without a key usage extension passes this test.
        if (!hasKeyUsageBit(endEntCert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertChainException(decodedStrings[1], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // The required purpose here is codeSigningPurpose, for all three client usage types.
        if (!hasExtendedKeyUsage(endEntCert, critical, codeSigningPurpose)) {
            throw new CertChainException(decodedStrings[21], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // For decodedStrings[10], the keyCertSignOid test is skipped and decodedStrings[14] stays
        // in the critical set. Such a certificate with that extension marked critical is therefore
        // rejected by removeHandledCritical.
        if (!usageType.equals(decodedStrings[10])) {
            if (!CertChainValidator.hasCertUsage(endEntCert, keyCertSignOid)) {
                throw new CertChainException(decodedStrings[22], CertChainException.ANCHOR_NOT_TRUSTED,
                        endEntCert);
            }

            critical.remove(decodedStrings[14]);
        }

        // These two removals apply to every client usage type.
        critical.remove(decodedStrings[2]);
        critical.remove(basicConstraintsOid);

        removeHandledCritical(critical);

    }

    /**
     * Validate that certificate meets requirements for an email certificate.
     *
     * @param endEntCert certificate under test.
     * @throws CertificateException on failure to conform.
     */
    private void checkEmailCertificate(final X509Certificate endEntCert) throws CertificateException {

        Set<String> critical = getCriticalOids(endEntCert);

        if (!hasKeyUsageBit(endEntCert, DIGITAL_SIGNATURE_BIT)) {
            throw new CertChainException(decodedStrings[1], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // an extended key usage extension is required here
        if (endEntCert.getExtendedKeyUsage() == null) {
            // Needed because hasExtendedKeyUsage treats a missing extension as a pass; this makes
            // an email certificate without one fail with decodedStrings[0] instead.
            throw new CertChainException(decodedStrings[0], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // With the extension present, this passes only if the list holds emailProtectionPurpose or
        // anyExtendedKeyUsage.
        if (!hasExtendedKeyUsage(endEntCert, critical, emailProtectionPurpose)) {
            throw new CertChainException(decodedStrings[3], CertChainException.ANCHOR_NOT_TRUSTED, endEntCert);
        }

        // Unlike the CA and server paths, decodedStrings[14] is not removed, so a certificate
        // carrying it as critical is rejected below.
        critical.remove(decodedStrings[2]);
        critical.remove(basicConstraintsOid);

        removeHandledCritical(critical);
    }

    /**
     * Holds 23 entries filled by the static initializer; indices 0 to 22 serve as message
     * prefixes, usage type names and critical OIDs throughout the checks.
     */
    private static final String[] decodedStrings;

    /**
     * Fixed-size lists over arrays built in the static initializer: six authType values require
     * digitalSignature, one requires keyEncipherment and four require keyAgreement.
     */
    private static final Collection<String> digitalSignatureTypes;

    private static final Collection<String> keyEnciphermentTypes;

    private static final Collection<String> keyAgreementTypes;

    static {
        // Every constant goes through the same two steps: xorChars applies a length-dependent
        // mask, then decodeChars applies the positional mask and interns the result. Both steps
        // can change the first character, so they must run in this order.
        String data = "";
        char[] chars = xorChars(data);
        String decoded = decodeChars(chars);
        basicConstraintsOid = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        caFlagOid = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        secondaryServerAuthPurpose = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        emailProtectionPurpose = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        nameConstraintsOid = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        codeSigningPurpose = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        clientAuthPurpose = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        unusedConstant = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        serverAuthPurpose = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        keyCertSignOid = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        anyExtendedKeyUsage = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        tertiaryServerAuthPurpose = decoded;

        // Filled slot by slot and assigned to decodedStrings only after all 23 slots are set.
        String[] strs = new String[23];

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[0] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[1] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[2] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[3] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[4] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[5] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[6] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[7] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[8] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[9] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[10] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[11] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[12] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[13] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[14] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[15] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[16] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[17] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[18] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[19] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[20] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[21] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[22] = decoded;

        decodedStrings = strs;

        // A fresh array is allocated for each collection because Arrays.asList keeps the array it
        // is given; reusing one array would make earlier lists change when later slots are
        // written.
        strs = new String[6];

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[0] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[1] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[2] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[3] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[4] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[5] = decoded;

        digitalSignatureTypes = Arrays.asList(strs);

        strs = new String[1];

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[0] = decoded;

        keyEnciphermentTypes = Arrays.asList(strs);

        strs = new String[4];

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[0] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[1] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[2] = decoded;

        data = "";
        chars = xorChars(data);
        decoded = decodeChars(chars);
        strs[3] = decoded;

        keyAgreementTypes = Arrays.asList(strs);
    }

    /**
     * Returns data's characters unchanged when it is empty or has two or more characters, and XORs
     * the single character with 0x28 when it has exactly one. For any non-empty input the do-while
     * body runs only once, since length is never 0 there.
     */
    private static char[] xorChars(String data) {
        char[] chars = data.toCharArray();

        if (chars.length == 0) {
            return chars;
        }

        int length;

        do {
            length = chars.length;

            if (length >= 2) {
                return chars;
            }
        } while (length == 0);

        // a single character gets an extra mask on top of the positional key
        chars[0] ^= 0x28;

        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its index modulo 5, cycling 0x3e, 0x49,
     * 0x40, 0x23, 0x28; for example index 7 gives 7 % 5 = 2 and so key 0x40. The array passed in
     * is modified, not copied.
     */
    private static String decodeChars(char[] data) {
        char[] chars = data;

        int i = 0;

        while (i < chars.length) {
            int offs = i % 5;

            switch (offs) {
                case 0:
                    chars[i] ^= 0x3e;
                    break;
                case 1:
                    chars[i] ^= 0x49;
                    break;
                case 2:
                    chars[i] ^= 0x40;
                    break;
                case 3:
                    chars[i] ^= 0x23;
                    break;
                case 4:
                    chars[i] ^= 0x28;
                    break;
            }

            i++;
        }

        // intern returns the canonical String instance for this content; the checks still compare
        // with equals, so their results do not depend on identity.
        return new String(chars).intern();
    }

}
