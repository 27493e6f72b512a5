package com.ibm.jsse2;

import java.io.IOException;
import java.security.AccessControlContext;
import java.security.AlgorithmConstraints;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One handshake of a socket or an engine: the messages in and out, the
 * keys it agrees and the session it makes or resumes. ClientHandshaker
 * and ServerHandshaker hold the two sides' steps.
 */
abstract class Handshaker {
    final SslSocketImpl socket;
    final ExtendedSSLEngine engine;
    final SSLContextImpl context;
    final boolean isClient;
    final boolean isInitial;
    final boolean isRenegotiation;
    final SecureRandom random;

    ProtocolList enabledProtocols;
    CipherSuiteList enabledCipherSuites;
    boolean enableSessionCreation = true;
    String endpointIdAlgorithm;
    AlgorithmConstraints algorithmConstraints;

    /** The negotiated version; before that, the one the connection has. */
    ProtocolVersion protocolVersion;
    final HandshakeHash handshakeHash = new HandshakeHash();
    final HandshakeInput input = new HandshakeInput();
    HandshakeOutput output;
    private OutputRecord handshakeRecord;

    /** The type of the last message handled, -1 before the first. */
    int state = -1;
    /** The named curve of an ECDHE exchange, -1 where there is none. */
    int contextId = -1;
    boolean invalidated;
    /** Whether the handshake resumes a cached session. */
    boolean resuming;
    private boolean activated;
    boolean started;
    private boolean done;
    private boolean expectingFinished;

    SessionImpl session;
    CipherSuites.CipherSuiteInfo suite;
    /** This side's key and chain, where the key manager gave them. */
    PrivateKey localKey;
    X509Certificate[] localChain;
    byte[] clientRandom;
    byte[] serverRandom;
    private byte[] masterSecret;
    private SecretKey clientMacKey;
    private SecretKey serverMacKey;
    private SecretKey clientKey;
    private SecretKey serverKey;
    private IvParameterSpec clientIv;
    private IvParameterSpec serverIv;
    /** The Finished verify data of this handshake: the client's, then the server's. */
    private final byte[][] verifyData = new byte[2][];
    /** Both sides' verify data of the connection's last handshake; empty in an initial one. */
    private final byte[] previousVerifyData;

    Handshaker(SslSocketImpl socket, ExtendedSSLEngine engine, SSLContextImpl context, ProtocolList protocols,
            ProtocolVersion activeVersion, boolean isClient, boolean isInitial, boolean isRenegotiation) {
        this.socket = socket;
        this.engine = engine;
        this.context = context;
        this.isClient = isClient;
        this.isInitial = isInitial;
        this.isRenegotiation = isRenegotiation;
        this.random = context.getRandom();
        this.enabledProtocols = protocols;
        this.protocolVersion = activeVersion;
        ByteArrayWrapper last = socket != null ? socket.getAuthContext() : engine.getAuthContext();
        previousVerifyData = isInitial || last == null ? new byte[0] : last.copyBytes();
        if (socket != null) {
            socket.getAppInput().readBuffer.setHandshakeHash(handshakeHash);
        } else {
            engine.setHandshakeHash(handshakeHash);
        }
        SSLParameters params = socket != null ? socket.getSSLParameters() : engine.getSSLParameters();
        endpointIdAlgorithm = params.getEndpointIdentificationAlgorithm();
        algorithmConstraints = params.getAlgorithmConstraints();
    }

    void setEnabledCipherSuites(CipherSuiteList suites) {
        enabledCipherSuites = suites;
    }

    void setEnabledProtocols(ProtocolList protocols) {
        enabledProtocols = protocols;
    }

    void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    void setEndpointIdAlgorithm(String endpointIdAlgorithm) {
        this.endpointIdAlgorithm = endpointIdAlgorithm;
    }

    void setAlgorithmConstraints(AlgorithmConstraints algorithmConstraints) {
        this.algorithmConstraints = algorithmConstraints;
    }

    boolean isActivated() {
        return activated;
    }

    boolean isStarted() {
        return started;
    }

    boolean isDone() {
        return done;
    }

    SessionImpl getSession() {
        return session;
    }

    boolean sessionKeysCalculated() {
        return clientKey != null || (suite != null && suite == CipherSuites.NULL_SUITE);
    }

    /**
     * Readies the handshake to run at the given version, or at the
     * highest enabled one where none is given.
     */
    void activate(ProtocolVersion helloVersion) throws IOException {
        if (enabledProtocols.getProtocols().isEmpty()) {
            throw new SSLHandshakeException("No appropriate protocol (protocol is disabled or cipher suites are inappropriate)");
        }
        if (enabledCipherSuites.getSuites().isEmpty()) {
            throw new SSLHandshakeException("No cipher suites enabled");
        }
        protocolVersion = helloVersion != null ? helloVersion : enabledProtocols.maximum;
        handshakeRecord = socket != null ? new OutputRecord((byte) 22) : new EngineOutputRecord((byte) 22, engine);
        handshakeRecord.setHandshake(handshakeHash);
        handshakeRecord.setRecordVersion(protocolVersion);
        output = new HandshakeOutput(handshakeRecord, this::sendHandshakeRecord);
        activated = true;
    }

    /** Sends the first message: the client's hello, or the server's hello request. */
    abstract void kickstart() throws IOException;

    /** Handles one received message whose header starts at the offset in the handshake hash. */
    abstract void processMessage(int type, int offset) throws IOException;

    /** Takes a handshake record's data and handles the messages that are complete. */
    void processRecord(AppRecord record, boolean expectingFinished) throws IOException {
        this.expectingFinished = expectingFinished;
        byte[] data = record.readAllBytes();
        if (!record.wasHashedInto(handshakeHash)) {
            // the record came before this handshake began, and went to another hash
            int start = AppRecord.skipHelloRequests(data, 0, data.length);
            handshakeHash.update(data, start, data.length - start);
        }
        input.append(data, 0, data.length);
        processMessages();
    }

    private void processMessages() throws IOException {
        while (!done && !invalidated) {
            int offset = handshakeHash.size() - input.buffered();
            int type = input.beginMessage();
            if (type < 0) {
                return;
            }
            if ((type == HandshakeComponent.FINISHED) != expectingFinished && type != HandshakeComponent.HELLO_REQUEST) {
                throw new SSLProtocolException(type == HandshakeComponent.FINISHED
                        ? "Finished message without ChangeCipherSpec" : "Handshake message " + type + " where Finished was due");
            }
            expectingFinished = false;
            processMessage(type, offset);
            input.endMessage();
            state = type;
        }
    }

    /** A warning alert received during the handshake. */
    void handshakeAlert(byte description) throws SSLException {
        if (description == 100 && isRenegotiation) {
            invalidated = true;
        } else if (description == 41 && !isClient && needsClientCertificate()) {
            throw new SSLHandshakeException("Client sent no certificate");
        }
    }

    boolean needsClientCertificate() {
        return false;
    }

    static SSLProtocolException unexpected(int type) {
        return new SSLProtocolException("Unexpected handshake message: " + type);
    }

    // -- connection -------------------------------------------------------

    private void sendHandshakeRecord() throws IOException {
        if (socket != null) {
            socket.sendRecord(handshakeRecord);
        } else {
            engine.writeRecord((EngineOutputRecord) handshakeRecord);
        }
    }

    /** The peer's host: for a client socket the one it connected to where none was given. */
    String peerHost() {
        if (socket == null) {
            return engine.getPeerHost();
        }
        return isClient ? socket.getHost() : socket.getPeerHost();
    }

    int peerPort() {
        return socket != null ? socket.getPort() : engine.getPeerPort();
    }

    AccessControlContext getAccessControlContext() {
        return socket != null ? socket.getAccessControlContext() : engine.getAccessControlContext();
    }

    /** Sets the negotiated version on the connection and its records. */
    void setVersion(ProtocolVersion version) {
        protocolVersion = version;
        handshakeRecord.setRecordVersion(version);
        if (socket != null) {
            socket.setProtocolVersion(version);
        } else {
            engine.setProtocolVersion(version);
        }
    }

    void setHandshakeSession(SessionImpl session) {
        this.session = session;
        if (socket != null) {
            socket.setSession(session);
        } else {
            engine.setHandshakeSession(session);
        }
    }

    /**
     * Takes the peer's chain, which the context's trust manager must trust;
     * returns its key, or null where the chain is empty.
     */
    PublicKey receivePeerCertificates(X509Certificate[] chain) throws SSLHandshakeException {
        if (chain.length == 0) {
            return null;
        }
        session.setPeerCertificates(chain);
        String authType = isClient ? suite.keyExchange.name() : chain[0].getPublicKey().getAlgorithm();
        X509TrustManager tm = context.getTrustManager();
        try {
            if (tm instanceof X509ExtendedTrustManager) {
                X509ExtendedTrustManager etm = (X509ExtendedTrustManager) tm;
                if (isClient && socket != null) {
                    etm.checkServerTrusted(chain, authType, socket);
                } else if (isClient) {
                    etm.checkServerTrusted(chain, authType, engine);
                } else if (socket != null) {
                    etm.checkClientTrusted(chain, authType, socket);
                } else {
                    etm.checkClientTrusted(chain, authType, engine);
                }
            } else if (isClient) {
                tm.checkServerTrusted(chain, authType);
            } else {
                tm.checkClientTrusted(chain, authType);
            }
        } catch (CertificateException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Peer certificate not trusted: " + e)
                    .initCause(e);
        }
        return chain[0].getPublicKey();
    }

    /** The key manager's choice of a server alias for the key type, or null. */
    String chooseServerAlias(String keyType) {
        X509ExtendedKeyManager km = context.getKeyManager();
        return socket != null ? km.chooseServerAlias(keyType, null, socket)
                : km.chooseEngineServerAlias(keyType, null, engine);
    }

    String chooseClientAlias(String[] keyTypes, java.security.Principal[] issuers) {
        X509ExtendedKeyManager km = context.getKeyManager();
        return socket != null ? km.chooseClientAlias(keyTypes, issuers, socket)
                : km.chooseEngineClientAlias(keyTypes, issuers, engine);
    }

    /** Takes the key and chain of the alias where the key manager has both; returns whether it did. */
    boolean useKey(String alias) {
        X509ExtendedKeyManager km = context.getKeyManager();
        PrivateKey key = alias != null ? km.getPrivateKey(alias) : null;
        X509Certificate[] chain = alias != null ? km.getCertificateChain(alias) : null;
        if (key == null || chain == null) {
            return false;
        }
        localKey = key;
        localChain = chain;
        return true;
    }

    /** Sends this side's chain, an empty one where it has none. */
    void sendCertificate() throws IOException {
        if (localChain != null) {
            session.setLocalCertificates(localChain);
        }
        try {
            new HandshakeComponent.CertificateMsg(localChain != null ? localChain : new X509Certificate[0])
                    .send(output);
        } catch (CertificateException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Unusable certificate").initCause(e);
        }
    }

    /** The peer's first scheme that fits this side's key in TLS 1.2; null before it. */
    SignatureScheme signatureScheme(Collection<SignatureScheme> peerSchemes) throws SSLHandshakeException {
        if (protocolVersion.value < ProtocolVersion.TLS12.value) {
            return null;
        }
        SignatureScheme scheme = SignatureScheme.select(peerSchemes, localKey, algorithmConstraints);
        if (scheme == null) {
            throw new SSLHandshakeException("No signature scheme in common for the " + localKey.getAlgorithm() + " key");
        }
        return scheme;
    }

    // -- keys -------------------------------------------------------------

    /** The TLS PRF of the negotiated version. */
    byte[] prf(byte[] secret, String label, byte[] seed, int length) throws GeneralSecurityException {
        byte[] labelSeed = HandshakeComponent.concat(label.getBytes(java.nio.charset.StandardCharsets.US_ASCII), seed);
        if (protocolVersion.value >= ProtocolVersion.TLS12.value) {
            return pHash("Hmac" + suite.prfHash.replace("-", ""), secret, labelSeed, length);
        }
        int half = (secret.length + 1) / 2;
        byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
        byte[] sha1 = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length),
                labelSeed, length);
        for (int i = 0; i < length; i++) {
            md5[i] ^= sha1[i];
        }
        return md5;
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length)
            throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        byte[] result = new byte[length];
        byte[] a = seed;
        for (int done = 0; done < length;) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] block = mac.doFinal(seed);
            int n = Math.min(block.length, length - done);
            System.arraycopy(block, 0, result, done, n);
            done += n;
        }
        return result;
    }

    /** Derives the master secret from the premaster secret, then the keys. */
    void calculateKeys(byte[] premaster) throws IOException {
        try {
            masterSecret = prf(premaster, "master secret", HandshakeComponent.concat(clientRandom, serverRandom), 48);
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot derive the master secret").initCause(e);
        }
        Arrays.fill(premaster, (byte) 0);
        session.setMasterSecret(masterSecret);
        deriveKeys();
    }

    /** Derives the keys of both directions from the session's master secret. */
    void deriveKeys() throws IOException {
        masterSecret = session.getMasterSecret();
        if (socket != null) {
            socket.setClientRandom(clientRandom);
            socket.setServerRandom(serverRandom);
            socket.setSessionSecret(masterSecret);
        }
        int macLength = suite.macLength;
        int keyLength = suite.keyLength;
        int ivLength = suite.isGcm || protocolVersion.value < ProtocolVersion.TLS11.value ? suite.ivLength : 0;
        byte[] block;
        try {
            block = prf(masterSecret, "key expansion", HandshakeComponent.concat(serverRandom, clientRandom),
                    2 * (macLength + keyLength + ivLength));
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot derive the keys").initCause(e);
        }
        String keyAlgorithm = suite.algorithm.substring(0, suite.algorithm.indexOf('/'));
        int offset = 0;
        if (macLength > 0) {
            clientMacKey = new SecretKeySpec(block, offset, macLength, suite.macAlgorithm);
            serverMacKey = new SecretKeySpec(block, offset + macLength, macLength, suite.macAlgorithm);
            offset += 2 * macLength;
        }
        clientKey = new SecretKeySpec(block, offset, keyLength, keyAlgorithm);
        serverKey = new SecretKeySpec(block, offset + keyLength, keyLength, keyAlgorithm);
        offset += 2 * keyLength;
        if (ivLength > 0) {
            clientIv = new IvParameterSpec(block, offset, ivLength);
            serverIv = new IvParameterSpec(block, offset + ivLength, ivLength);
        }
    }

    SslCipher newReadCipher() throws GeneralSecurityException {
        return SslCipher.create(protocolVersion, suite, isClient ? serverKey : clientKey,
                isClient ? serverIv : clientIv, random, false);
    }

    SslCipher newWriteCipher() throws GeneralSecurityException {
        return SslCipher.create(protocolVersion, suite, isClient ? clientKey : serverKey,
                isClient ? clientIv : serverIv, random, true);
    }

    CipherState newReadState() throws GeneralSecurityException {
        return new CipherState(suite, isClient ? serverMacKey : clientMacKey, protocolVersion);
    }

    CipherState newWriteState() throws GeneralSecurityException {
        return new CipherState(suite, isClient ? clientMacKey : serverMacKey, protocolVersion);
    }

    // -- renegotiation_info and Finished -----------------------------------

    /** The client's half of the last handshake's verify data. */
    private byte[] previousClientVerifyData() {
        return Arrays.copyOf(previousVerifyData, previousVerifyData.length / 2);
    }

    /** This side's renegotiation_info: the client's last verify data, the server's both sides'. */
    RenegotiationInfoExtension renegotiationExtension() {
        return new RenegotiationInfoExtension(isClient ? previousClientVerifyData() : previousVerifyData);
    }

    /** Checks the peer's renegotiation_info, which only an initial handshake may leave out. */
    void checkRenegotiationInfo(RenegotiationInfoExtension info) throws SSLHandshakeException {
        byte[] expected = isClient ? previousVerifyData : previousClientVerifyData();
        if (info == null ? !isInitial
                : !MessageDigest.isEqual(expected, info.body != null ? info.body : new byte[0])) {
            throw new SSLHandshakeException("Invalid renegotiation_info: verify data does not match");
        }
    }

    private byte[] finishedData(boolean client, int length) throws IOException {
        try {
            return prf(masterSecret, client ? "client finished" : "server finished",
                    handshakeHash.finishedHash(protocolVersion, suite.prfHash, length), 12);
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot compute Finished").initCause(e);
        }
    }

    /** Sends the flight so far, then ChangeCipherSpec and this side's Finished. */
    void sendChangeCipherSpecAndFinished() throws IOException {
        output.flush();
        OutputRecord ccs = socket != null ? new OutputRecord((byte) 20) : new EngineOutputRecord((byte) 20, engine);
        ccs.setRecordVersion(protocolVersion);
        ccs.write(1);
        if (socket != null) {
            socket.sendRecord(ccs);
            socket.activateWriteCipher();
        } else {
            engine.writeRecord((EngineOutputRecord) ccs);
            engine.activateWriteCipher();
        }
        verifyData[isClient ? 0 : 1] = finishedData(isClient, handshakeHash.size());
        new HandshakeComponent.Finished(verifyData[isClient ? 0 : 1]).send(output);
        output.flush();
    }

    /**
     * Checks the peer's Finished over the messages before it, answers with
     * this side's where it comes last (the client's when resuming), and
     * ends the handshake, caching a new session where sessions may be made.
     */
    void receiveFinished(int offset) throws IOException {
        verifyData[isClient ? 1 : 0] = finishedData(!isClient, offset);
        if (!MessageDigest.isEqual(verifyData[isClient ? 1 : 0], new HandshakeComponent.Finished(input).verifyData)) {
            throw new SSLHandshakeException("Invalid Finished message: verify data does not match");
        }
        if (resuming == isClient) {
            sendChangeCipherSpecAndFinished();
        }
        session.setLastAccessedTime(System.currentTimeMillis());
        session.setAuthContext(new ByteArrayWrapper(HandshakeComponent.concat(verifyData[0], verifyData[1])));
        if (!resuming && enableSessionCreation && session.getSessionIdWrapper().size() != 0) {
            context.getSessionTable().put(session, isClient);
        }
        done = true;
    }

    /** A key exchange that fails in its own classes, as an SSLHandshakeException. */
    static SSLHandshakeException keyExchangeFailure(String name, Throwable cause) {
        return (SSLHandshakeException) new SSLHandshakeException(name + " key exchange failed").initCause(cause);
    }
}
