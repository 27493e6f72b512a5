/*
 * Checks that a certificate names the host a connection was made to, throwing CertificateException
 * when it does not. match first sorts the host into an address or a DNS name. An address is
 * compared only with IP entries of the subject alternative names, and a name only with DNS entries
 * through matchesName. Only a certificate with no DNS entry at all lets a name fall back to the CN
 * that commonName reads. matchesName compares ASCII, lower-case forms, and the type decides how
 * strictly a wildcard is read.
 */
package com.ibm.jsse2.util;

import java.net.IDN;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Matches a peer host against the identity in its certificate: the DNS
 * names or IP addresses of the subject alternative names, else the most
 * specific common name. Type 1 (HTTPS) takes a wildcard anywhere in the
 * left-most label, type 2 (LDAP) only as the whole left-most label.
 */
public final class IdentityChecker {
    /**
     * The GeneralName tags that getSubjectAlternativeNames reports for dNSName and iPAddress
     * entries.
     */
    private static final int SAN_DNS = 2;
    private static final int SAN_IP = 7;

    /**
     * Only the value 2 is tested, in matchesName; any other value gets the looser wildcard rule.
     */
    private final byte type;

    private IdentityChecker(byte type) {
        this.type = type;
    }

    public static IdentityChecker getInstance(byte type) {
        return new IdentityChecker(type);
    }

    public void match(String host, X509Certificate cert) throws CertificateException {
        if (host == null || host.isEmpty()) {
            throw new CertificateException("No host name to match the certificate with");
        }
        boolean isAddress = host.indexOf(':') >= 0 || host.matches("[0-9.]+");
        Collection<List<?>> names;
        try {
            names = cert.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            throw new CertificateException("Unreadable subject alternative names", e);
        }
        boolean hasDns = false;
        // A certificate without alternative names yields null, read here as an empty list, which
        // leaves only the CN to try.
        for (List<?> name : names == null ? List.<List<?>>of() : names) {
            // Each entry is a list of the tag and then its value; DNS and IP values come as
            // strings.
            int kind = (Integer) name.get(0);
            // This is a text comparison, so an address matches only when it is written the way the
            // certificate's string gives it.
            if (isAddress && kind == SAN_IP && host.equalsIgnoreCase((String) name.get(1))) {
                return;
            }
            if (!isAddress && kind == SAN_DNS) {
                // Any DNS entry, matching or not, rules out the CN fallback below.
                hasDns = true;
                if (matchesName(host, (String) name.get(1))) {
                    return;
                }
            }
        }
        // commonName gives null when the subject has no CN, and matchesName rejects null.
        if (!isAddress && !hasDns && matchesName(host, commonName(cert))) {
            return;
        }
        throw new CertificateException("No name matching " + host + " found");
    }

    private static String commonName(X509Certificate cert) throws CertificateException {
        String cn = null;
        try {
            // Every CN is visited and the last one in getRdns order is kept.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if (rdn.getType().equalsIgnoreCase("CN")) {
                    cn = rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            throw new CertificateException("Unreadable subject name", e);
        }
        return cn;
    }

    private boolean matchesName(String host, String pattern) {
        if (pattern == null) {
            return false;
        }
        // IDN.toASCII puts a Unicode name into its xn-- form, so the Unicode and ASCII spellings
        // of a name compare alike.
        host = IDN.toASCII(host).toLowerCase(Locale.ROOT);
        pattern = IDN.toASCII(pattern).toLowerCase(Locale.ROOT);
        int dot = pattern.indexOf('.');
        int hostDot = host.indexOf('.');
        // Without a star, or when either name has no dot, only an exact match counts: the pattern
        // * alone never matches a host such as foo.
        if (pattern.indexOf('*') < 0 || dot < 0 || hostDot < 0) {
            return host.equals(pattern);
        }
        String label = pattern.substring(0, dot);
        if (!host.substring(hostDot).equals(pattern.substring(dot)) || (type == 2 && !label.equals("*"))) {
            return false;
        }
        int star = label.indexOf('*');
        String hostLabel = host.substring(0, hostDot);
        // Only one star is allowed, and the host label must be at least as long as the fixed parts
        // together. With ab*ba, the host label aba starts with ab and ends with ba, but the two
        // overlap; its length 3 is below 4, so it fails.
        return label.indexOf('*', star + 1) < 0
                && hostLabel.length() >= label.length() - 1
                && hostLabel.startsWith(label.substring(0, star))
                && hostLabel.endsWith(label.substring(star + 1));
    }
}
