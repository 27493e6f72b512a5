package com.ibm.jsse2;

import java.net.Socket;
import java.security.AlgorithmConstraints;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

import com.ibm.jsse2.util.AlgorithmPolicy;

/**
 * Key manager backed by the private key entries of a KeyStore.
 */
final class KeyManagerImpl extends X509ExtendedKeyManager {

    // Masked string table
    private static final String[] strings = {
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars("")),
            xorToString(xorToChars(""))
    };

    private static final Debug debug;

    static {
        debug = Debug
                .getInstance(xorToString(xorToChars("")));
    }

    /**
     * For each alias we maintain the private key and the entire certificate chain.
     * 
     */
    private static class KeyEntry {

        X509Certificate[] certificateChain;
        PrivateKey privateKey;
        private Set<X500Principal> issuerPrincipals;

        KeyEntry(PrivateKey key, X509Certificate[] chain) {
            this.privateKey = key;
            this.certificateChain = chain;
        }

        synchronized Set<X500Principal> getIssuerPrincipals() {
            if (issuerPrincipals == null) {
                issuerPrincipals = new HashSet<X500Principal>();
                for (int i = 0; i < certificateChain.length; i++) {
                    issuerPrincipals.add(certificateChain[i].getIssuerX500Principal());
                }
            }
            return issuerPrincipals;
        }
    }

    private static final Set<CryptoPrimitive> signaturePrimitives = Collections.unmodifiableSet(EnumSet
            .of(CryptoPrimitive.SIGNATURE));

    // An empty String array
    private static final String[] emptyAliases = new String[0];

    private Map<String, KeyEntry> keyEntries = new HashMap<String, KeyEntry>();
    // server aliases by key type and connection constraints
    private Map<List<Object>, String[]> serverAliasCache = Collections.synchronizedMap(new HashMap<List<Object>, String[]>());

    /**
     * Constructor. Collects the private key entries of the key store that have a chain of X509Certificates.
     */
    KeyManagerImpl(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        if (ks == null) {
            return;
        }

        for (Enumeration aliases = ks.aliases(); aliases.hasMoreElements();) {

            String aliasKey = (String) aliases.nextElement();

            /*
             * We are only interested in PrivateKeys here.
             */
            if (!ks.isKeyEntry(aliasKey)) {
                continue;
            }
            Key privateKey = ks.getKey(aliasKey, password);
            if (privateKey instanceof PrivateKey == false) {
                continue;
            }
            Certificate aliasCerts[] = ks.getCertificateChain(aliasKey);
            if (aliasCerts == null) {
                continue;
            }
            if (aliasCerts.length == 0) {
                continue;
            }

            // If we don't have an X509 cert, ignore this entry
            if (!(aliasCerts[0] instanceof X509Certificate)) {
                continue;
            }
            if (!(aliasCerts instanceof X509Certificate[])) {

                /*
                 * Convert the array so clone will work in getCertificateChain.
                 */
                X509Certificate certs[] = new X509Certificate[aliasCerts.length];
                System.arraycopy(aliasCerts, 0, certs, 0, aliasCerts.length);
                aliasCerts = certs;
            }
            KeyEntry keyEntry = new KeyEntry((PrivateKey)privateKey, (X509Certificate[])aliasCerts);

            keyEntries.put(aliasKey, keyEntry);

            if ((debug != null) && Debug.isOn(strings[12])) {
                System.out.println(strings[14]);
                System.out.println(strings[16] + aliasKey);
                for (int i = 0; i < aliasCerts.length; i++) {
                    System.out.println(strings[13] + i + strings[15]
                            + aliasCerts[i]);
                }
                System.out.println(strings[14]);
            }
        }
    }

    /**
     * Choose an alias to authenticate the client side of a secure socket, given the public key type and the list of certificate issuer authorities
     * recognised by the peer (if any).
     * 
     * @param keyTypes the list of key types
     * @param issuers the list of issuers
     * @return the client side alias to use
     */
    @Override
    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        if (keyTypes == null) {
            return null;
        }

        String alias = null;
        for (int i = 0; i < keyTypes.length; i++) {
            AlgorithmConstraints constraints = getSocketConstraints(socket);
            int contextId = getSocketSessionId(socket);
            String aliases[] = findAliases(keyTypes[i], issuers, constraints, contextId);
            if ((aliases != null) && (aliases.length > 0)) {
                alias = aliases[0];
                break;
            }
        }

        return alias;
    }

    /**
     * For an SSLEngine...
     */
    @Override
    public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
        if (keyTypes == null) {
            return null;
        }

        String alias = null;
        for (int i = 0; i < keyTypes.length; i++) {
            AlgorithmConstraints constraints = getEngineConstraints(engine);
            int contextId = getEngineSessionId(engine);
            String aliases[] = findAliases(keyTypes[i], issuers, constraints, contextId);
            if ((aliases != null) && (aliases.length > 0)) {
                alias = aliases[0];
                break;
            }
        }

        return alias;
    }

    /**
     * Choose an alias to authenticate the server side of a secure socket, given the public key type and the list of certificate issuer authorities
     * recognised by the peer (if any).
     * 
     * @param keyType the key type
     * @param issuers the list of issuers
     * @return the server side alias to use
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        if (keyType == null) {
            return null;
        }
        String aliases[] = null;
        if (issuers == null || issuers.length == 0) {
            AlgorithmConstraints constraints = getSocketConstraints(socket);
            List<Object> cacheKey = Arrays.asList(keyType, constraints);
            aliases = (String[])serverAliasCache.get(cacheKey);
            if (aliases == null) {
                int contextId = getSocketSessionId(socket);
                aliases = findAliases(keyType, issuers, constraints, contextId);
                if (aliases == null) {
                    aliases = emptyAliases;
                }
                serverAliasCache.put(cacheKey, aliases);
            }
        }
        else {
            AlgorithmConstraints constraints = getSocketConstraints(socket);
            int contextId = getSocketSessionId(socket);
            aliases = findAliases(keyType, issuers, constraints, contextId);
        }

        String alias = null;
        if ((aliases != null) && (aliases.length > 0)) {
            alias = aliases[0];
        }

        return alias;
    }

    /**
     * For an SSLEngine...
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        if (keyType == null) {
            return null;
        }
        String aliases[] = null;
        if (issuers == null || issuers.length == 0) {
            AlgorithmConstraints constraints = getEngineConstraints(engine);
            List<Object> cacheKey = Arrays.asList(keyType, constraints);
            aliases = (String[])serverAliasCache.get(cacheKey);
            if (aliases == null) {
                int contextId = getEngineSessionId(engine);
                aliases = findAliases(keyType, issuers, constraints, contextId);
                if (aliases == null) {
                    aliases = emptyAliases;
                }
                serverAliasCache.put(cacheKey, aliases);
            }
        }
        else {
            AlgorithmConstraints constraints = getEngineConstraints(engine);
            int contextId = getEngineSessionId(engine);
            aliases = findAliases(keyType, issuers, constraints, contextId);
        }

        String alias = null;
        if ((aliases != null) && (aliases.length > 0)) {
            alias = aliases[0];
        }

        return alias;
    }

    /**
     * Get all the aliases for the client side of the SSL socket which match the criteria.
     * 
     * @param keyType the key type we want
     * @param issuers the CA issuers we want
     * @return a list of the matching aliases or null
     */
    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {

        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Get all the aliases for the server side of the SSL socket which match the criteria.
     * 
     * @param keyType the key type we want
     * @param issuers the CA issuers we want
     * @return a list of the matching aliases or null
     */
    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {

        return findAliases(keyType, issuers, null, -1);
    }

    /**
     * Look for aliases in the appropriate map given the key type and the list of certificate issuer authorities.
     * 
     * @param keyType the key type to
     * @param issuers the list of issuers specified by peer
     * @return a list of the matching aliases or null
     */
    private String[] findAliases(String keyType, Principal[] issuers, AlgorithmConstraints constraints, int contextId) {
        if (keyType == null) {
            return null;
        }
        if (issuers == null) {
            issuers = new X500Principal[0];
        }
        if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
        }

        /*
         * The key type may carry the signer's key algorithm after a separator.
         */
        String sigType = null;
        if (keyType.contains("")) {
            int index = keyType.indexOf("");
            sigType = keyType.substring(index + 1);
            keyType = keyType.substring(0, index);
        }
        X500Principal authoritiesRequested[] = (X500Principal[])issuers;
        List<String> aliases = new ArrayList<String>();

        /*
         * Approach: get the list of KeyEntries with this key type; then compare issuers with the list we have stored for the issuers of each key.
         */
        Iterator it = keyEntries.entrySet().iterator();
        while (it.hasNext()) {

            Map.Entry entry = (Map.Entry)it.next();

            String aliasKey = (String)entry.getKey();
            KeyEntry keyEntry = (KeyEntry)entry.getValue();

            X509Certificate certs[] = keyEntry.certificateChain;

            /*
             * The public key algorithm of the end-entity certificate must match the key type.
             */
            if (!keyType.equals(certs[0].getPublicKey().getAlgorithm())) {
                continue;
            }

            /*
             * With more than one cert in the chain, the issuer's key algorithm must match the signature type. With only the end-entity cert, its
             * signature algorithm name must contain the signature type.
             */
            if (sigType != null) {
                if (certs.length > 1) {
                    if (!sigType.equals(certs[1].getPublicKey().getAlgorithm())) {
                        continue;
                    }
                }
                else {
                    if (!certs[0].getSigAlgName().toUpperCase(Locale.ENGLISH).contains(strings[8]
                            + sigType.toUpperCase(Locale.ENGLISH))) {
                        continue;
                    }
                }
            }

            /*
             * The chain must meet the configured SP 800-131 or Suite B policy.
             */
            if (ConstraintSettings.getSp800131Mode() == 1) {
                if (!AlgorithmPolicy.isCompliant(certs,
                        AlgorithmPolicy.PolicyLevel.SP800_131_STRICT, constraints)) {
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        debug.println(strings[6] + aliasKey
                                + strings[5]
                                + strings[3]);
                    }
                    continue;
                }
            }
            else if (ConstraintSettings.getSp800131Mode() == 2) {
                if (!AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SP800_131_TRANS,
                        constraints)) {
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        debug.println(strings[6] + aliasKey
                                + strings[5]
                                + strings[11]);
                    }
                    continue;
                }
            }
            else if (ConstraintSettings.getSuiteBMode() != 0) {
                switch (ConstraintSettings.getSuiteBMode()) {
                    case 1:
                        /*
                         * Accept chains meeting either 128 or 192
                         */
                        if (!AlgorithmPolicy.isCompliant(certs,
                                AlgorithmPolicy.PolicyLevel.SUITEB_128, constraints)
                                && !AlgorithmPolicy.isCompliant(certs,
                                        AlgorithmPolicy.PolicyLevel.SUITEB_192, constraints)) {
                            if ((debug != null) && Debug.isOn(strings[12])) {
                                debug.println(strings[6]
                                        + aliasKey
                                        + strings[5]
                                        + strings[2]);
                            }
                            continue;
                        }
                        break;
                    case 2:
                        if (!AlgorithmPolicy.isCompliant(certs, AlgorithmPolicy.PolicyLevel.SUITEB_192,
                                constraints)) {
                            if ((debug != null) && Debug.isOn(strings[12])) {
                                debug.println(strings[6]
                                        + aliasKey
                                        + strings[5]
                                        + strings[1]);
                            }
                            continue;
                        }
                        break;
                }
            }

            boolean allow = true;
            for (X509Certificate cert : certs) {
                String sigAlg = cert.getSigAlgName();

                if ((constraints != null)
                        && !constraints.permits(signaturePrimitives, sigAlg, null)) {
                    allow = false;
                }

                if (!allow) {
                    if ((debug != null) && Debug.isOn(strings[12])) {
                        debug.println(strings[6] + aliasKey
                                + strings[4] + strings[0]);
                    }
                    break;
                }
            }
            if (!allow) {
                continue;
            }
            if (ConstraintSettings.getSuiteBMode() != 0) {
                PublicKey pub = certs[0].getPublicKey();
                if (pub instanceof ECPublicKey) {
                    int curveId = SupportedCurvesExtension.getCurveId(((ECPublicKey)pub).getParams());
                    if (curveId == 23) {
                        if ((constraints != null) && !constraints.permits(signaturePrimitives, strings[10], null)) {
                            continue;
                        }
                    }
                    else if (curveId == 24) {
                        if ((constraints != null) && !constraints.permits(signaturePrimitives, strings[7], null)) {
                            continue;
                        }
                    }
                }
            }

            /*
             * If we got no issuers, then we match.
             */
            if (authoritiesRequested.length == 0) {

                aliases.add(aliasKey);

                if ((debug != null) && Debug.isOn(strings[12])) {
                    System.out.println(strings[9] + aliasKey);
                }
            }
            else {

                /*
                 * Otherwise one of the issuers in the chain must be among the requested ones.
                 */
                Set<X500Principal> keyIssuers = keyEntry.getIssuerPrincipals();

                for (int j = 0; j < authoritiesRequested.length; j++) {
                    if (keyIssuers.contains(issuers[j])) {

                        aliases.add(aliasKey);
                        if ((debug != null) && Debug.isOn(strings[12])) {
                            System.out.println(strings[9] + aliasKey);
                        }
                        break;
                    }
                }
            }
        }

        /*
         * Need to get back to a String[] of aliases
         */
        String returnedAliases[] = aliases.toArray(emptyAliases);

        if (returnedAliases.length == 0) {
            return null;
        }

        return returnedAliases;
    }

    /**
     * Converts an array of Principals to an array of X500Principals. Principals whose names cannot be parsed are ignored.
     */
    private static X500Principal[] toX500Principals(Principal[] principals) {
        List<X500Principal> x500Principals = new ArrayList<X500Principal>(principals.length);
        for (int i = 0; i < principals.length; i++) {
            Principal p = principals[i];
            if (p instanceof X500Principal) {
                x500Principals.add((X500Principal)p);
            }
            else {
                try {
                    x500Principals.add(new X500Principal(p.getName()));
                }
                catch (IllegalArgumentException e) {
                }
            }
        }
        return (X500Principal[])x500Principals.toArray(new X500Principal[x500Principals.size()]);
    }

    /**
     * Given a socket, get the constraints on algorithms, including the signature algorithms supported by the peer when the handshake provides them.
     */
    private AlgorithmConstraints getSocketConstraints(Socket socket) {
        if ((socket != null) && socket.isConnected() && (socket instanceof SSLSocket)) {

            SSLSocket sslSocket = (SSLSocket)socket;

            SSLSession session = sslSocket.getHandshakeSession();

            if (session != null) {

                ProtocolVersion protocol = ProtocolVersion.fromName(session.getProtocol());

                // Peer signature algorithms are used from this protocol version on
                if (protocol.versionNumber >= ProtocolVersion.TLS12.versionNumber) {

                    String peerSigAlgs[] = null;

                    if (session instanceof ExtendedSSLSession) {
                        ExtendedSSLSession extSession = (ExtendedSSLSession)session;

                        peerSigAlgs = extSession.getPeerSupportedSignatureAlgorithms();
                    }

                    return new ConstraintsChecker(sslSocket, peerSigAlgs, true);
                }
            }
            return new ConstraintsChecker(sslSocket, true);
        }

        return new ConstraintsChecker((SSLSocket)null, true);
    }

    /**
     * Given an engine, get the constraints on algorithms, including the signature algorithms supported by the peer when the handshake provides them.
     */
    private AlgorithmConstraints getEngineConstraints(SSLEngine engine) {
        if (engine != null) {

            SSLSession session = engine.getHandshakeSession();

            if (session != null) {

                ProtocolVersion protocol = ProtocolVersion.fromName(session.getProtocol());

                // Peer signature algorithms are used from this protocol version on
                if (protocol.versionNumber >= ProtocolVersion.TLS12.versionNumber) {
                    String peerSigAlgs[] = null;

                    if (session instanceof ExtendedSSLSession) {
                        ExtendedSSLSession extSession = (ExtendedSSLSession)session;

                        peerSigAlgs = extSession.getPeerSupportedSignatureAlgorithms();
                    }

                    return new ConstraintsChecker(engine, peerSigAlgs, true);
                }
            }
            return new ConstraintsChecker(engine, true);
        }

        return new ConstraintsChecker(engine, true);
    }

    /*
     * Get the handshaker's contextId for this connection when a Suite B mode is set, otherwise -1.
     */
    private int getSocketSessionId(Socket socket) {
        int contextId = -1;
        if ((ConstraintSettings.getSuiteBMode() != 0) && (socket != null) && socket.isConnected()
                && (socket instanceof SslSocketImpl)) {
            SslSocketImpl sslSocket = (SslSocketImpl)socket;

            Handshaker handshaker = sslSocket.handshaker;

            if (handshaker instanceof ServerHandshaker) {
                contextId = ((ServerHandshaker)handshaker).contextId;
            }
            else {
                contextId = ((ClientHandshaker)handshaker).contextId;
            }
        }
        return contextId;
    }

    /*
     * Get the handshaker's contextId for this engine when a Suite B mode is set, otherwise -1.
     */
    private int getEngineSessionId(SSLEngine engine) {
        int contextId = -1;
        if ((ConstraintSettings.getSuiteBMode() != 0) && (engine != null) && (engine instanceof ExtendedSSLEngine)) {
            ExtendedSSLEngine sslEngine = (ExtendedSSLEngine)engine;
            Handshaker handshaker = sslEngine.handshaker;

            if (handshaker instanceof ServerHandshaker) {
                contextId = ((ServerHandshaker)handshaker).contextId;
            }
            else {
                contextId = ((ClientHandshaker)handshaker).contextId;
            }
        }
        return contextId;
    }

    /**
     * Return the PrivateKey for the specified alias.
     */
    @Override
    public PrivateKey getPrivateKey(String alias) {

        if (alias == null) {
            return null;
        }

        KeyEntry keyEntry = (KeyEntry)keyEntries.get(alias);

        if (keyEntry == null) {
            return null;
        }

        return keyEntry.privateKey;
    }

    /**
     * Return the certificate chain for the specified alias.
     */
    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        if (alias == null) {
            return null;
        }

        KeyEntry keyEntry = (KeyEntry)keyEntries.get(alias);

        if (keyEntry == null) {
            return null;
        }

        /*
         * Deliver our own copy of the chain, to prevent attacks on a "live" array.
         */
        return (X509Certificate[])keyEntry.certificateChain.clone();
    }

    // Single-character strings get an extra mask on their only character
    private static char[] xorToChars(String s) {
        char[] seq = s.toCharArray();
        if (seq.length == 1) {
            seq[0] ^= 0x76;
        }
        return seq;
    }

    private static String xorToString(char[] s) {
        char[] seq = new char[s.length];
        for (int i = 0; i < seq.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 56;
                    break;
                case 1:
                    mask = 88;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 118;
                    break;
            }
            seq[i] = (char)(s[i] ^ mask);
        }
        return new String(seq).intern();
    }
}
