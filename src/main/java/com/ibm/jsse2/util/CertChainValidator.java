/*
 * Validates an X.509 certificate chain against a fixed set of trusted certificates, which the
 * constructor indexes by subject name. The overriding buildChain first either finds a chain member
 * among the trusted certificates or appends a trusted issuer of the chain's last certificate. It
 * then walks the chain from the top down, checking each certificate's algorithms, validity dates,
 * issuer name and signature against the certificate above it. Certificates other than the first
 * also pass CA checks: basic constraints with a running path length, key usage, Netscape
 * certificate type for the current variant, and no unhandled critical extensions. Failures mostly
 * surface as CertChainException carrying a reason code and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Class CertChainValidator
 * 
 * A class which can validate a certificate chain
 */
public final class CertChainValidator extends ChainBuilderBase {
    // Extension OIDs and usage names, decoded at class initialization
    static final String basicConstraintsOid, netscapeCertTypeExtOid,
    		keyUsageOid, extKeyUsageOid, nameConstraintsOid;
    /**
     * Identifier used to fetch the Netscape certificate type extension directly from X509CertImpl
     * instances; the string form netscapeCertTypeExtOid serves the other certificate classes.
     */
    static final ObjectIdentifier netscapeCertTypeId;
    /**
     * Usage names passed to hasCertUsage; which one is required depends on the variant, as chosen
     * in checkNetscapeCertType.
     */
    private static final String serverUsageName, clientUsageName;
    
    /**
     * Every trace print tests this for null first and also requires Debug.isOn for the option in
     * strings[19].
     */
    private static final Debug debug;
    /**
     * Trusted certificates grouped by subject name; several can share a subject, so each key maps
     * to a list. Used both to recognise a trusted chain member and to find trusted issuers by
     * issuer name.
     */
    private Map<X500Principal, List<X509Certificate>> certsBySubject;
    /**
     * The caller's collection as given, returned by getTrustedCertificates; the subject index is
     * built from it once, so later changes to it are not reflected in certsBySubject.
     */
    private Collection<X509Certificate> certificates;
    
    /**
     * Constructs a <code>CertChainValidator</code> over the specified
     * set of trusted certificates, indexing them by subject.
     *
     * @param trustedCerts the set of trusted certificates.
     */
    CertChainValidator(String description, Collection<X509Certificate> trustedCerts) {
        // strings is filled by the static initializer, which runs before any constructor, so
        // strings[0] is ready here.
        super(strings[0], description);
        
        certificates = trustedCerts;
        certsBySubject = new HashMap<>();
        
        Iterator<X509Certificate> itr = trustedCerts.iterator();
        while (itr.hasNext()) {
            X509Certificate cert = itr.next();
            X500Principal subj = cert.getSubjectX500Principal();
            // The first certificate for a subject creates a list of initial capacity two;
            // duplicate entries are kept as separate list elements.
            List<X509Certificate> list = certsBySubject.get(subj);
            if (list == null) {
                list = new ArrayList<>(2);
                certsBySubject.put(subj, list);
            }
            list.add(cert);
        }
    }
    
    //
    // Abstract method overrides
    //
    
    @Override
    public Collection<X509Certificate> getTrustedCertificates() {
        return certificates;
    }

    /**
     * Builds the chain with the private buildChain, then validates every link from the top down
     * and returns the chain it validated: the input itself when a member is trusted, otherwise the
     * input with one trusted issuer appended. Example with [leaf, intermediate, root]: the loop
     * checks intermediate against root with CA checks and leaf against intermediate without them,
     * then root gets a validity check and CA checks starting from path length 2.
     */
    @Override
    X509Certificate[] buildChain(X509Certificate[] chain, Collection<X509Certificate> trustedChain, AlgorithmConstraints aConstr, Object param)
        throws CertificateException
    {
        // Rejected before any lookup, since chain[chain.length-1] is read below.
        if (chain == null || chain.length == 0) {
            throw new CertificateException(strings[9]);
        }
        
        // Uses the inherited validationDate when set, otherwise the current time, so one date
        // governs every validity check in this call.
        Date validationDate = this.validationDate;
        if (validationDate == null) {
            validationDate = new Date();
        }
        
        // Build certificate chain
        chain = buildChain(chain, validationDate);
        // The top certificate, trusted or appended, becomes the anchor for both algorithm
        // checkers; null is passed as its name constraints.
        TrustAnchor anchor = new TrustAnchor(chain[chain.length-1], null);
        // Algorithm Constraint Checker
        AlgorithmChecker algChecker = new AlgorithmChecker(anchor);
        // The second checker applies the caller's constraints only when some were given; the first
        // checker runs without them on every certificate below the top.
        AlgorithmChecker constraintsChecker = null;
        if (aConstr != null) {
            constraintsChecker = new AlgorithmChecker(anchor, aConstr);
        }

        // Starts as the number of certificates below the top one and shrinks in
        // checkBasicConstraints as each non-self-issued CA is passed.
        int pathLength = chain.length - 1;
        // Walks downwards from the certificate just below the top, so the top certificate is never
        // checked against an issuer; a one-element chain skips the loop.
        for (int i = chain.length - 2; i >= 0; i--) {
            X509Certificate dummy = chain[i + 1]; // issuer certificate
            X509Certificate cert = chain[i];
            // Algorithm checker
            try {
                algChecker.check(cert, Collections.<String>emptySet());
                if (constraintsChecker != null) {
                    constraintsChecker.check(cert, Collections.<String>emptySet());
                }
            } catch (CertPathValidatorException cpve) {
                throw new CertChainException(CertChainException.GENERAL_FAILURE, cert, cpve);
            }
            // Check validity dates
            try {
                // For the variants in strings[2] and strings[3], dates of certificates below the
                // top are not checked; the top certificate's dates are still checked after the
                // loop.
                if (!variant.equals(strings[2]) && !variant.equals(strings[3])) {
                    cert.checkValidity(validationDate);
                }
            } catch (CertificateExpiredException exc) {
                throw new CertChainException(CertChainException.CERT_EXPIRED, cert);
            } catch (CertificateNotYetValidException exc) {
                throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, cert);
            }
            // Determine if cert has been signed by cert above it in the chain
            if (!cert.getIssuerX500Principal().equals(dummy.getSubjectX500Principal())) {
                // Names must match as X500Principal values before the signature is even tried.
                throw new CertChainException(CertChainException.ISSUER_MISMATCH, cert);
            }
            // Verify the signature
            try {
                // dummy is the next certificate up; its public key must verify this certificate's
                // signature, and any GeneralSecurityException becomes SIGNATURE_INVALID.
                cert.verify(dummy.getPublicKey());
            } catch (GeneralSecurityException exc) {
                throw new CertChainException(CertChainException.SIGNATURE_INVALID, cert, exc);
            }
            // Verify constraints (except first)
            if (i != 0) {
                // The first element gets no CA checks; every other element below the top must act
                // as a CA, and the returned path length carries on to the next certificate down.
                pathLength = validateCertificate(cert, pathLength);
            }
        }
        // The last certificate of the chain is always checked for validity;
        // its constraints are checked only for a v3 certificate in a chain
        // longer than one.
        X509Certificate finalCert = chain[chain.length-1];
        // The top certificate's dates are checked for every variant, also when the chain came back
        // unchanged because a member was trusted.
        try {
            finalCert.checkValidity(validationDate);
        } catch (CertificateExpiredException exc) {
            throw new CertChainException(CertChainException.CERT_EXPIRED, finalCert);
        } catch (CertificateNotYetValidException exc) {
            throw new CertChainException(CertChainException.CERT_NOT_YET_VALID, finalCert);
        }
        // The top certificate gets CA checks only in a chain of more than one element and only for
        // v3, with a fresh path length of chain.length-1 rather than the running value; the
        // returned length is discarded.
        if (chain.length != 1 &&
            finalCert.getVersion() == 3) {
            validateCertificate(finalCert, chain.length-1);
        }
        return chain;
    }

    //
    // Private methods
    //
    
    private int validateCertificate(X509Certificate cert, int pathLength)
        throws CertificateException
    {
        // A certificate without critical extensions yields an empty set, so the removals and the
        // final emptiness test need no null checks.
        Set<String> critOIDs = cert.getCriticalExtensionOIDs();
        if (critOIDs == null) {
            critOIDs = Collections.<String>emptySet();
        }
        
        // Check constraints
        pathLength = checkBasicConstraints(cert, critOIDs, pathLength);
        // Like checkBasicConstraints, these checks remove the OIDs they handle from critOIDs;
        // whatever remains afterwards is a critical extension no check handled.
        checkKeyUsage(cert, critOIDs);
        checkNetscapeCertType(cert, critOIDs);
        
        // Any leftover critical extension rejects the certificate, including name constraints,
        // which no check here removes.
        if (!critOIDs.isEmpty()) {
            throw new CertChainException("Certificate contains unsupported critical extensions: " + critOIDs,
                                         CertChainException.INVALID_CA_CERT, cert);
        }
        
        return pathLength;
    }
    
    /**
     * Checks cert's Netscape certificate type against the variant
     */
    private void checkNetscapeCertType(X509Certificate cert, Set<String> critOIDs)
        throws CertificateException
    {
        // The variant in strings[5] skips this check and leaves the extension OID in critOIDs, so
        // a critical Netscape type extension is then rejected in validateCertificate.
        if (variant.equals(strings[5])) {
            return;
        }
        // Variants strings[7] and strings[1] require serverUsageName, strings[2] and strings[3]
        // require clientUsageName, and the extension is then marked handled; any other variant
        // throws.
        if (variant.equals(strings[7]) ||
            variant.equals(strings[1])) {
            if (!hasCertUsage(cert, serverUsageName)) {
                throw new CertChainException(strings[8], CertChainException.INVALID_CA_CERT, cert);
            }
            critOIDs.remove(netscapeCertTypeExtOid);
        } else if (variant.equals(strings[2]) ||
                   variant.equals(strings[3])) {
            if (!hasCertUsage(cert, clientUsageName)) {
                throw new CertChainException(strings[4], CertChainException.INVALID_CA_CERT, cert);
            }
            critOIDs.remove(netscapeCertTypeExtOid);
        } else {
            throw new CertificateException(strings[6] + variant); //$NON-NLS-1$
        }
    }
    
    //
    // Returns whether the NetscapeCertType extension allows the named usage;
    // a certificate without the extension allows every usage, and one whose
    // extension cannot be parsed allows none.
    //
    static boolean hasCertUsage(X509Certificate cert, String usageName) {
        NetscapeCertTypeExtension nsct = null;
        try {
            // X509CertImpl yields the parsed extension directly; other certificate classes give
            // the raw DER extension value, which is unwrapped below.
            if (cert instanceof X509CertImpl) {
                nsct = (NetscapeCertTypeExtension)((X509CertImpl)cert).getExtension(netscapeCertTypeId);
                if (nsct == null) {// extension not found
                    return true;
                }
            } else {
            // getExtensionValue returns the value wrapped in a DER OCTET STRING, so the octet
            // string is read first, then its inner BIT STRING becomes the bytes for the extension
            // constructor.
            byte[] bytes = cert.getExtensionValue(netscapeCertTypeExtOid);
            if (bytes == null) {// extension not found
                return true;
            }
            DerInputStream in = new DerInputStream(bytes);
            bytes = in.getOctetString();
            
            DerValue val = new DerValue(bytes);
            bytes = val.getUnalignedBitString().toByteArray();
            nsct = new NetscapeCertTypeExtension(bytes);
            }
            
            // The flag for the named usage decides the result; an IOException from parsing or
            // lookup falls through to false.
            return (Boolean) nsct.get(usageName);
        } catch (IOException ex) {}
        return false;
    }
    
    /**
     * Checks cert's basic constraints
     */
    private int checkBasicConstraints(X509Certificate cert,
                                      Set<String> critOIDs,
                                      int pathLength)
        throws CertificateException
    {
        // Basic constraints are always enforced here, so the OID is marked handled
        // unconditionally.
        critOIDs.remove(basicConstraintsOid);
        
        // getBasicConstraints returns -1 for a non-CA certificate, otherwise its path length
        // limit, Integer.MAX_VALUE when unlimited.
        int currPathLen = cert.getBasicConstraints();
        if (currPathLen < 0) {
            throw new CertChainException(strings[11], CertChainException.INVALID_CA_CERT, cert);
        } else if (!X509CertImpl.isSelfIssued(cert)) {
            if (pathLength <= 0) {
                throw new CertChainException(strings[10], CertChainException.INVALID_CA_CERT, cert);
            }
            --pathLength;
        }
        // The remaining length is capped by this certificate's own limit, so a tight limit higher
        // up constrains every CA below.
        if (currPathLen < pathLength) {
            pathLength = currPathLen;
        }
        
        return pathLength;
    }
    
    /**
     * Checks cert's key usage
     */
    private void checkKeyUsage(X509Certificate cert, Set<String> critOIDs)
        throws CertificateException
    {
        // Both OIDs are marked handled although only the key usage bits are inspected.
        critOIDs.remove(keyUsageOid);
        critOIDs.remove(extKeyUsageOid);
        
        boolean[] key_usages = cert.getKeyUsage();
        // A certificate without key usage passes; otherwise bit 5, keyCertSign, must be set, and
        // an array shorter than six counts as unset.
        if (key_usages != null &&
            (key_usages.length < 6 ||
             !key_usages[5])) {// keyCertSign (EKU is ignored)
            throw new CertChainException(strings[12], CertChainException.INVALID_CA_CERT, cert);
        }
    }
    
    /**
     * Builds a certificate chain. If any certificate of <code>chain</code>
     * is trusted, <code>chain</code> is returned unchanged; otherwise a
     * valid trusted issuer of its last certificate is appended.
     *
     * @param chain         The provided certificate chain
     * @param validityDate  date for which the trusted issuer must be valid
     * @return            The created certificate chain
     * @throws CertificateException  if construction the chain failed
     */
    private X509Certificate[] buildChain(X509Certificate[] chain, Date validityDate)
        throws CertificateException
    {
        List<X509Certificate> extendedChain = new ArrayList<>(chain.length);
        
        // Check if we've found the trusted root
        for (int i=0; i<chain.length; ++i) {
            // A member is trusted only if an equal certificate is stored under its subject; on the
            // first hit the chain is returned as is, with nothing appended.
            X509Certificate trustedCA = findTrustedCertificate(chain[i]);
            if (trustedCA != null) {
                // this identified the trusted anchor
                if (debug != null && Debug.isOn(strings[19])) {
                    System.out.println(strings[17]);
                    System.out.println(trustedCA);
                }
                return chain;
            }
        }
        
        // Haven't found trusted CA so add user-provided certs
        for (int i=0; i<chain.length; ++i) {
            extendedChain.add(chain[i]);
            if (debug != null && Debug.isOn(strings[19])) {
                System.out.println(strings[16] + chain[i].toString());
            }
        }
        
        // Look up a trusted issuer of the last certificate
        X509Certificate cert = chain[chain.length-1];
        // Only the last certificate's issuer is searched for, and a last certificate whose subject
        // equals its issuer is never extended, so it ends in NO_PATH_FOUND.
        X500Principal sub = cert.getSubjectX500Principal();
        X500Principal iss = cert.getIssuerX500Principal();
        if (!sub.equals(iss)) {
            List<X509Certificate> results = certsBySubject.get(iss);
            if (results != null) {
                Iterator<X509Certificate> itr = results.iterator();
                while (itr.hasNext()) {
                    X509Certificate issCert = itr.next();
                    try {
                        // Each candidate stored under the issuer's name must be valid at
                        // validityDate and verify the last certificate's signature; the first that
                        // passes is appended and returned, while failures move on to the next
                        // candidate.
                        issCert.checkValidity(validityDate);
                        cert.verify(issCert.getPublicKey());
                        extendedChain.add(issCert);
                        
                        if (debug != null && Debug.isOn(strings[19])) {
                            System.out.println(strings[17]);
                            System.out.println(issCert);
                        }
                        return (X509Certificate[])extendedChain.toArray(emptyChain);
                    } catch (CertificateExpiredException exc) {
                        if (debug != null && Debug.isOn(strings[19])) {
                            System.out.println(strings[18]);
                            System.out.println(issCert);
                        }
                        continue;
                    } catch (CertificateNotYetValidException exc) {
                        if (debug != null && Debug.isOn(strings[19])) {
                            System.out.println(strings[15]);
                            System.out.println(issCert);
                        }
                        continue;
                    } catch (GeneralSecurityException exc) {
                        if (debug != null && Debug.isOn(strings[19])) {
                            System.out.println(strings[13]);
                            System.out.println(issCert);
                        }
                        continue;
                    }
                }
            }
        }
        
        // Chain build failed
        if (debug != null && Debug.isOn(strings[19])) {
            System.out.println(strings[14]);
        }
        // Reached when no member is trusted and no candidate issuer passed.
        throw new CertChainException(CertChainException.NO_PATH_FOUND);
    }
    
    /**
     * Each trusted certificate is indexed by the subject X.500 name.
     * This method returns <code>cert</code> if it is one of the trusted
     * certificates, otherwise <code>null</code>.
     *
     * @param  cert                The target certificate
     * @return                     <code>cert</code> if trusted, else <code>null</code>
     */
    private X509Certificate findTrustedCertificate(X509Certificate cert) {
        // The lookup key is cert's subject, matching how the index was built.
        X500Principal iss = cert.getSubjectX500Principal();
        List<X509Certificate> results = certsBySubject.get(iss);
        if (results == null) {
            return null;
        }
        Iterator<X509Certificate> itr = results.iterator();
        while (itr.hasNext()) {
            X509Certificate issCert = itr.next();
            // Certificate equality, not a name match, decides, so a different certificate with a
            // trusted subject name is not trusted.
            if (issCert.equals(cert)) {
                return cert;
            }
        }
        return null;
    }
    
    /**
     * A one-character input has its only character XORed with 0x22; longer inputs come back as
     * their plain char array.
     */
    private static char[] decodeChars(String in) {
        char[] chars = in.toCharArray();
        if (chars.length == 1) {
            chars[0] = (char) (chars[0] ^ 0x22);
        }
        return chars;
    }
    
    /**
     * XORs each character in place with a key that repeats every five positions, then interns the
     * result so equal outputs share one String instance.
     */
    private static String decodeToString(char[] chars) {
        int index = 0;
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 83;
                    break;
                case 1:
                    key = 111;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 34;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }
    
    /**
     * Indexed by position; the index used at each call site is the only link between a slot and
     * its use.
     */
    private static final String[] strings;
    static {
        // Runs once at class load, before any instance exists, so the static hasCertUsage and
        // every constructor see these fields set.
        netscapeCertTypeExtOid = decodeToString(decodeChars(""));
        clientUsageName = decodeToString(decodeChars(""));
        serverUsageName = decodeToString(decodeChars(""));
        extKeyUsageOid = decodeToString(decodeChars(""));
        keyUsageOid = decodeToString(decodeChars(""));
        nameConstraintsOid = decodeToString(decodeChars(""));
        basicConstraintsOid = decodeToString(decodeChars(""));
        
        // Twenty slots, indices 0 through 19, each of which is read somewhere in this class.
        String[] temp = new String[20];
        temp[0] = decodeToString(decodeChars(""));
        temp[1] = decodeToString(decodeChars(""));
        temp[2] = decodeToString(decodeChars(""));
        temp[3] = decodeToString(decodeChars(""));
        temp[4] = decodeToString(decodeChars(""));
        temp[5] = decodeToString(decodeChars(""));
        temp[6] = decodeToString(decodeChars(""));
        temp[7] = decodeToString(decodeChars(""));
        temp[8] = decodeToString(decodeChars(""));
        temp[9] = decodeToString(decodeChars(""));
        temp[10] = decodeToString(decodeChars(""));
        temp[11] = decodeToString(decodeChars(""));
        temp[12] = decodeToString(decodeChars(""));
        temp[13] = decodeToString(decodeChars(""));
        temp[14] = decodeToString(decodeChars(""));
        temp[15] = decodeToString(decodeChars(""));
        temp[16] = decodeToString(decodeChars(""));
        temp[17] = decodeToString(decodeChars(""));
        temp[18] = decodeToString(decodeChars(""));
        temp[19] = decodeToString(decodeChars(""));
        strings = temp;
        
        // Taken from the library constant for X509CertImpl.getExtension lookups rather than built
        // from a string.
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        // Assigned last; the trace prints in buildChain read it before testing Debug.isOn.
        debug = Debug.getInstance(decodeToString(decodeChars("")));
    }
}
