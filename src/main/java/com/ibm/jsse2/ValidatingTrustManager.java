/*
 * Decides whether a peer's X.509 chain is trusted during a TLS handshake, for both sockets and
 * engines and for both client and server chains. Each check first picks a chain builder, built
 * lazily and cached per side. When a handshake session is available, it may match the peer host
 * against the first certificate, and it builds a ConstraintsChecker from that session. The builder
 * then validates the chain under those constraints. Last, the validated chain's certificates
 * except the last are tested against the active SP 800-131 or Suite B policy. Trusted certificates
 * come either from a KeyStore or from the builder made from PKIX parameters.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.AlgorithmPolicy;
import com.ibm.jsse2.util.ChainBuilderBase;
import com.ibm.jsse2.util.IdentityChecker;
import com.ibm.jsse2.util.KeyStoreCertificates;
import com.ibm.jsse2.util.PKIXChainBuilder;

final class ValidatingTrustManager extends X509ExtendedTrustManager implements X509TrustManager
{
    private final String provider;
    /**
     * The set reported by getAcceptedIssuers and printed at construction; an empty set when no
     * KeyStore is given.
     */
    private final Collection<X509Certificate> trustedCerts;
    /**
     * Null in the KeyStore constructor; when it is set, loadChecker builds from these parameters
     * instead of from trustedCerts.
     */
    private final PKIXBuilderParameters params;
    /**
     * Volatile so the double-checked lazy creation in selectChecker publishes a fully built
     * builder to other threads.
     */
    private volatile ChainBuilderBase clientChecker;
    private volatile ChainBuilderBase serverChecker;
    /**
     * Can be null, so every debug print first tests it and then asks Debug.isOn with
     * lookupStrings[3].
     */
    private static final Debug debug;
    private static final String[] lookupStrings;
    
    /**
     * Leaves both chain builders unset; selectChecker creates each one on its first use.
     */
    ValidatingTrustManager(final String provider, final KeyStore keyStore) throws KeyStoreException {
        this.provider = provider;
        this.params = null;
        if (keyStore == null) {
            this.trustedCerts = Collections.emptySet();
        }
        else {
            this.trustedCerts = KeyStoreCertificates.getCertificates(keyStore);
        }
        this.logCertificates();
    }
    
    /**
     * Builds the lookupStrings[8] builder at once, because the trusted set has to be read from it.
     * That same variant is the one selectChecker uses when client is false, so the builder is
     * stored as serverChecker and reused rather than rebuilt.
     */
    ValidatingTrustManager(final String provider, final PKIXBuilderParameters params) {
        this.provider = provider;
        this.params = params;
        final ChainBuilderBase loadChecker = this.loadChecker(ValidatingTrustManager.lookupStrings[8]);
        this.trustedCerts = loadChecker.getTrustedCertificates();
        this.serverChecker = loadChecker;
        this.logCertificates();
    }
    
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.checkTrustedSocket(chain, authType, null, true);
    }
    
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        this.checkTrustedSocket(chain, authType, null, false);
    }
    
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Copies into a fresh array on each call, so changes the caller makes to the result do not
        // reach trustedCerts.
        final X509Certificate[] issuers = new X509Certificate[this.trustedCerts.size()];
        this.trustedCerts.toArray(issuers);
        return issuers;
    }
    
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
        this.checkTrustedSocket(chain, authType, socket, true);
    }
    
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final Socket socket) throws CertificateException {
        this.checkTrustedSocket(chain, authType, socket, false);
    }
    
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine) throws CertificateException {
        this.checkTrustedEngine(chain, authType, sslEngine, true);
    }
    
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine) throws CertificateException {
        this.checkTrustedEngine(chain, authType, sslEngine, false);
    }
    
    private ChainBuilderBase selectChecker(final X509Certificate[] chain, final String authType, final boolean client) {
        // Both argument checks run before any builder is created, so bad input never triggers lazy
        // loading.
        if (chain == null || chain.length == 0) {
            throw new IllegalArgumentException(ValidatingTrustManager.lookupStrings[9]);
        }
        if (authType == null || authType.length() == 0) {
            throw new IllegalArgumentException(ValidatingTrustManager.lookupStrings[7]);
        }
        ChainBuilderBase chainBuilderBase = null;
        if (client) {
            chainBuilderBase = this.clientChecker;
            // Double-checked locking: the unlocked read handles the common case, and the second
            // read inside the lock stops two threads from each building a builder.
            if (chainBuilderBase == null) {
                synchronized (this) {
                    chainBuilderBase = this.clientChecker;
                    if (chainBuilderBase == null) {
                        chainBuilderBase = this.loadChecker(ValidatingTrustManager.lookupStrings[6]);
                        this.clientChecker = chainBuilderBase;
                    }
                }
            }
        }
        else {
            chainBuilderBase = this.serverChecker;
            if (chainBuilderBase == null) {
                synchronized (this) {
                    chainBuilderBase = this.serverChecker;
                    if (chainBuilderBase == null) {
                        chainBuilderBase = this.loadChecker(ValidatingTrustManager.lookupStrings[8]);
                        this.serverChecker = chainBuilderBase;
                    }
                }
            }
        }
        return chainBuilderBase;
    }
    
    private void checkTrustedSocket(final X509Certificate[] chain, final String authType, final Socket socket, final boolean client) throws CertificateException {
        final ChainBuilderBase checker = this.selectChecker(chain, authType, client);
        ConstraintsChecker constraintsChecker = null;
        // An unconnected or plain socket skips the session checks, leaving constraintsChecker null
        // and doing no identity check.
        if (socket != null && socket.isConnected() && socket instanceof SSLSocket) {
            final SSLSocket sslSocket = (SSLSocket)socket;
            final SSLSession handshakeSession = sslSocket.getHandshakeSession();
            // A connected SSLSocket must have a handshake in progress; otherwise the chain is
            // rejected instead of being validated without session data.
            if (handshakeSession == null) {
                throw new CertificateException(ValidatingTrustManager.lookupStrings[10]);
            }
            final String endpointIdentificationAlgorithm = sslSocket.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (endpointIdentificationAlgorithm != null && endpointIdentificationAlgorithm.length() != 0) {
                // chain[0] is the peer's own certificate, and the host comes from the handshake
                // session, not from the socket address.
                checkIdentity(handshakeSession.getPeerHost(), chain[0], endpointIdentificationAlgorithm);
            }
            // From TLS 1.2 on, an ExtendedSSLSession supplies the locally supported signature
            // algorithms to the checker; older versions, or other session types, use the
            // constructor without that list.
            if (ProtocolVersion.forName(handshakeSession.getProtocol()).value >= ProtocolVersion.TLS12.value) {
                if (handshakeSession instanceof ExtendedSSLSession) {
                    final String[] localSupportedSignatureAlgorithms = ((ExtendedSSLSession)handshakeSession).getLocalSupportedSignatureAlgorithms();
                    constraintsChecker = new ConstraintsChecker(sslSocket, localSupportedSignatureAlgorithms, false);
                }
                else {
                    constraintsChecker = new ConstraintsChecker(sslSocket, false);
                }
            }
            else {
                constraintsChecker = new ConstraintsChecker(sslSocket, false);
            }
        }
        X509Certificate[] validatedChain = null;
        // Only server chains (client false) pass authType to the builder; client chains pass null.
        if (client) {
            validatedChain = validateChain(checker, chain, constraintsChecker, null);
        }
        else {
            validatedChain = validateChain(checker, chain, constraintsChecker, authType);
        }
        // Runs after validation and works on the chain that validate returned, not on the caller's
        // array.
        this.checkAlgorithms(validatedChain, constraintsChecker);
        if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
            System.out.println(ValidatingTrustManager.lookupStrings[11]);
            // Prints the last element of the validated chain.
            System.out.println(validatedChain[validatedChain.length - 1]);
        }
    }
    
    private void checkTrustedEngine(final X509Certificate[] chain, final String authType, final SSLEngine sslEngine, final boolean client) throws CertificateException {
        final ChainBuilderBase checker = this.selectChecker(chain, authType, client);
        ConstraintsChecker constraintsChecker = null;
        // Unlike the socket path, any non-null engine is checked; there is no connection test.
        if (sslEngine != null) {
            final SSLSession handshakeSession = sslEngine.getHandshakeSession();
            if (handshakeSession == null) {
                throw new CertificateException(ValidatingTrustManager.lookupStrings[10]);
            }
            final String endpointIdentificationAlgorithm = sslEngine.getSSLParameters().getEndpointIdentificationAlgorithm();
            if (endpointIdentificationAlgorithm != null && endpointIdentificationAlgorithm.length() != 0) {
                checkIdentity(handshakeSession.getPeerHost(), chain[0], endpointIdentificationAlgorithm);
            }
            if (ProtocolVersion.forName(handshakeSession.getProtocol()).value >= ProtocolVersion.TLS12.value) {
                if (handshakeSession instanceof ExtendedSSLSession) {
                    final String[] localSupportedSignatureAlgorithms = ((ExtendedSSLSession)handshakeSession).getLocalSupportedSignatureAlgorithms();
                    constraintsChecker = new ConstraintsChecker(sslEngine, localSupportedSignatureAlgorithms, false);
                }
                else {
                    constraintsChecker = new ConstraintsChecker(sslEngine, false);
                }
            }
            else {
                constraintsChecker = new ConstraintsChecker(sslEngine, false);
            }
        }
        X509Certificate[] validatedChain = null;
        if (client) {
            validatedChain = validateChain(checker, chain, constraintsChecker, null);
        }
        else {
            validatedChain = validateChain(checker, chain, constraintsChecker, authType);
        }
        this.checkAlgorithms(validatedChain, constraintsChecker);
        if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
            System.out.println(ValidatingTrustManager.lookupStrings[11]);
            System.out.println(validatedChain[validatedChain.length - 1]);
        }
    }
    
    private void logCertificates() {
        if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
            for (final X509Certificate x509Certificate : this.trustedCerts) {
                System.out.println(ValidatingTrustManager.lookupStrings[16]);
                System.out.println(ValidatingTrustManager.lookupStrings[19] + x509Certificate.getSubjectX500Principal());
                System.out.println(ValidatingTrustManager.lookupStrings[17] + x509Certificate.getIssuerX500Principal());
                System.out.println(ValidatingTrustManager.lookupStrings[18] + x509Certificate.getPublicKey().getAlgorithm() + ValidatingTrustManager.lookupStrings[22] + x509Certificate.getSerialNumber().toString(16));
                System.out.println(ValidatingTrustManager.lookupStrings[21] + x509Certificate.getNotBefore() + ValidatingTrustManager.lookupStrings[20] + x509Certificate.getNotAfter());
                System.out.println();
            }
        }
    }
    
    /**
     * The variant string picks which builder ChainBuilderBase.getInstance returns for the
     * provider, and the source of trust follows whichever constructor ran.
     */
    private ChainBuilderBase loadChecker(final String variant) {
        ChainBuilderBase chainBuilderBase;
        if (this.params == null) {
            chainBuilderBase = ChainBuilderBase.getInstance(this.provider, variant, this.trustedCerts);
        }
        else {
            chainBuilderBase = ChainBuilderBase.getInstance(this.provider, variant, this.params);
        }
        return chainBuilderBase;
    }
    
    private static X509Certificate[] validateChain(final ChainBuilderBase chainBuilderBase, final X509Certificate[] chain, final AlgorithmConstraints algorithmConstraints, final String authType) throws CertificateException {
        // The second argument to validate is always null here, and the constraints argument is
        // null when no session was available.
        return chainBuilderBase.validate(chain, null, algorithmConstraints, authType);
    }
    
    static void checkIdentity(String host, final X509Certificate x509Certificate, final String algorithm) throws CertificateException {
        // An empty or null algorithm means identity checking is off, and the method returns
        // without looking at the host.
        if (algorithm == null || algorithm.length() == 0) {
            return;
        }
        if (host != null && host.startsWith("") && host.endsWith("")) {
            host = host.substring(1, host.length() - 1);
        }
        // Algorithm names are compared without regard to case. lookupStrings[15] selects
        // IdentityChecker type 1, [14] and [13] both select type 2, and any other name is rejected
        // with the name appended to the message.
        if (algorithm.equalsIgnoreCase(ValidatingTrustManager.lookupStrings[15])) {
            IdentityChecker.getInstance((byte)1).match(host, x509Certificate);
        }
        else if (algorithm.equalsIgnoreCase(ValidatingTrustManager.lookupStrings[14]) || algorithm.equalsIgnoreCase(ValidatingTrustManager.lookupStrings[13])) {
            IdentityChecker.getInstance((byte)2).match(host, x509Certificate);
        }
        else {
            throw new CertificateException(ValidatingTrustManager.lookupStrings[12] + algorithm);
        }
    }
    
    // Checks every certificate of the chain except the last one against the configured policy.
    private void checkAlgorithms(final X509Certificate[] chain, final AlgorithmConstraints algorithmConstraints) throws CertificateException {
        // A single-certificate chain has no certificates before its last element, so no policy
        // test applies.
        if (chain.length == 1) {
            return;
        }
        // Copies all entries except the last; a chain of length 3 yields a two-element array
        // holding chain[0] and chain[1].
        final X509Certificate[] certs = new X509Certificate[chain.length - 1];
        for (int i = 0; i < chain.length - 1; ++i) {
            certs[i] = chain[i];
        }
        // The SP 800-131 mode wins: Suite B is consulted only when that mode is neither 1 (strict)
        // nor 2 (transition).
        if (ConstraintSettings.getSp800131Mode() == 1) {
            if (!AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_STRICT, algorithmConstraints)) {
                if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
                    System.out.println(ValidatingTrustManager.lookupStrings[5]);
                }
                throw new CertificateException(ValidatingTrustManager.lookupStrings[0]);
            }
        }
        else if (ConstraintSettings.getSp800131Mode() == 2) {
            if (!AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_TRANS, algorithmConstraints)) {
                if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
                    System.out.println(ValidatingTrustManager.lookupStrings[1]);
                }
                throw new CertificateException(ValidatingTrustManager.lookupStrings[2]);
            }
        }
        else if (ConstraintSettings.getSuiteBMode() != 0) {
            switch (ConstraintSettings.getSuiteBMode()) {
                case 1: {
                    // Suite B mode 1 accepts either level; note that the 192 test is given null
                    // constraints rather than the session's.
                    if (AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_128, algorithmConstraints) || AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_192, null)) {
                        break;
                    }
                    if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
                        ValidatingTrustManager.debug.println(ValidatingTrustManager.lookupStrings[4]);
                    }
                    throw new CertificateException(ValidatingTrustManager.lookupStrings[4]);
                }
                case 2: {
                    if (AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_192, algorithmConstraints)) {
                        break;
                    }
                    if (ValidatingTrustManager.debug != null && Debug.isOn(ValidatingTrustManager.lookupStrings[3])) {
                        ValidatingTrustManager.debug.println(ValidatingTrustManager.lookupStrings[4]);
                    }
                    throw new CertificateException(ValidatingTrustManager.lookupStrings[4]);
                }
                // Suite B values other than 1 and 2 apply no test.
                default:
                    break;
            }
        }
    }

    // Decodes an obfuscated string constant.
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        // A one-character input is XORed once here and again by the loop below with the position-0
        // mask.
        if (chars.length == 1) {
            chars[0] ^= 0x56;
        }
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 66;
                    break;
                case 2:
                    mask = 90;
                    break;
                case 3:
                    mask = 63;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[i] ^= mask;
            i++;
        }
        return new String(chars).intern();
    }
    
    static {
        // Indexes into this table are fixed at each use above, so reordering these assignments
        // changes which text each check uses.
        final String[] strings = new String[23];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        strings[21] = decode("");
        strings[22] = decode("");
        lookupStrings = strings;
        // Debug.getInstance may return null, which turns off every debug print in this class.
        debug = Debug.getInstance(decode(""));
    }
}
