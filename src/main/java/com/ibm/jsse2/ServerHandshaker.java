/*
 * Runs the server's side of a TLS handshake: processMessage checks each client message against the
 * current state, the client-auth mode and the resume flag, then hands it to a step method. A
 * client hello either resumes a cached session with matching version and suite, answering at once
 * with server hello, change cipher spec and finished, or picks a suite and key and sends server
 * hello, optional certificate, key exchange and certificate request, and hello done. The DH or
 * ECDH key pair made in serverKeyExchange is kept in a field until clientKeyExchange turns the
 * client's share into the premaster secret. Once a client certificate key is held, a certificate
 * verify must come before finished.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * The server side of a handshake: it resumes a session cached by id, or
 * makes a new one.
 */
final class ServerHandshaker extends Handshaker {
    /**
     * Stand in as peerSchemes when the client hello has no signature_algorithms extension.
     */
    private static final List<SignatureScheme> tls12Defaults = List.of(
            SignatureScheme.valueOf(2, 1, 1), SignatureScheme.valueOf(2, 3, 2), SignatureScheme.valueOf(2, 2, 3));

    /**
     * An SslSocketImpl client-auth constant: CLIENT_AUTH_NONE makes a client Certificate
     * unexpected and stops any CertificateRequest, and CLIENT_AUTH_REQUIRED makes a missing or
     * empty client chain fail.
     */
    private byte clientAuthMode;
    /**
     * The version the client asked for, kept apart from the negotiated one because the RSA and
     * Kerberos key exchanges are given it.
     */
    private ProtocolVersion clientVersion;
    /**
     * True when the client signaled renegotiation support, by extension or by suite id 0x00FF;
     * only then does the server hello carry renegotiation_info.
     */
    private boolean renegotiationInfo;
    /**
     * Kept whole so sendServerHello writes the same bytes that serverRandom holds for the key
     * exchange signature and keys.
     */
    private RandomBytes serverHelloRandom;
    private Collection<SignatureScheme> peerSchemes;
    /**
     * Stays empty without a supported_curves extension, and then commonCurve scans
     * SupportedCurvesExtension.EMPTY's list instead.
     */
    private int[] clientCurves = new int[0];
    /**
     * Null until a client Certificate brings a key; once set, CertificateVerify becomes allowed
     * and Finished requires it first.
     */
    private PublicKey clientKey;
    /**
     * At most one of dh and ecdh is made, in serverKeyExchange, and clientKeyExchange then uses it
     * for the premaster.
     */
    private DhKeyPair dh;
    private EcdhKeyPair ecdh;

    /**
     * Socket form: the engine argument to Handshaker is null; the engine constructor below mirrors
     * it with a null socket.
     */
    ServerHandshaker(SslSocketImpl socket, SSLContextImpl context, ProtocolList protocols, byte clientAuthMode,
            ProtocolVersion activeVersion, boolean isInitial, boolean isRenegotiation) {
        super(socket, null, context, protocols, activeVersion, false, isInitial, isRenegotiation);
        this.clientAuthMode = clientAuthMode;
    }

    ServerHandshaker(ExtendedSSLEngine engine, SSLContextImpl context, ProtocolList protocols, byte clientAuthMode,
            ProtocolVersion activeVersion, boolean isInitial, boolean isRenegotiation) {
        super(null, engine, context, protocols, activeVersion, false, isInitial, isRenegotiation);
        this.clientAuthMode = clientAuthMode;
    }

    /**
     * Only checks and the CertificateRequest decision made after this call see the new mode.
     */
    void setClientAuth(byte clientAuthMode) {
        this.clientAuthMode = clientAuthMode;
    }

    @Override
    boolean needsClientCertificate() {
        // Any mode other than CLIENT_AUTH_REQUIRED lets the client answer a request with an empty
        // chain.
        return clientAuthMode == SslSocketImpl.CLIENT_AUTH_REQUIRED;
    }

    /** Asks the client for a new handshake. */
    @Override
    void kickstart() throws IOException {
        // HelloRequest has an empty body; the flush sends it at once rather than leaving it
        // queued.
        new HandshakeComponent.Empty(HandshakeComponent.HELLO_REQUEST).send(output);
        output.flush();
    }

    @Override
    void processMessage(int type, int offset) throws IOException {
        switch (type) {
            case HandshakeComponent.CLIENT_HELLO:
                // A state of -1 means nothing has been processed yet, so only a first client hello
                // is accepted.
                if (state != -1) {
                    throw unexpected(type);
                }
                clientHello(new HandshakeComponent.Hello(true, input));
                break;
            case HandshakeComponent.CERTIFICATE:
                // A Certificate is accepted only straight after the client hello, on a full
                // handshake, and when client auth is not NONE.
                if (state != HandshakeComponent.CLIENT_HELLO || clientAuthMode == SslSocketImpl.CLIENT_AUTH_NONE
                        || resuming) {
                    throw unexpected(type);
                }
                clientKey = receivePeerCertificates(new HandshakeComponent.CertificateMsg(input).chain);
                // A null key stands for an empty chain here, which is fine unless the mode is
                // required.
                if (clientKey == null && needsClientCertificate()) {
                    throw new SSLHandshakeException("Empty client certificate chain");
                }
                break;
            case HandshakeComponent.CLIENT_KEY_EXCHANGE:
                // Comes right after the client hello or after the client's Certificate, never on a
                // resumed session.
                if ((state != HandshakeComponent.CLIENT_HELLO && state != HandshakeComponent.CERTIFICATE) || resuming) {
                    throw unexpected(type);
                }
                // Catches a required mode where the client skipped the Certificate message
                // altogether.
                if (clientKey == null && needsClientCertificate()) {
                    throw new SSLHandshakeException("Client sent no certificate");
                }
                clientKeyExchange();
                break;
            case HandshakeComponent.CERTIFICATE_VERIFY:
                // The signature check needs the client certificate's key, and the message must
                // follow the key exchange directly.
                if (state != HandshakeComponent.CLIENT_KEY_EXCHANGE || clientKey == null) {
                    throw unexpected(type);
                }
                // offset is passed on so that certificateVerify can pick the handshake messages
                // the signature covers.
                certificateVerify(new HandshakeComponent.CertificateVerify(input, protocolVersion), offset);
                break;
            case HandshakeComponent.FINISHED:
                // On a full handshake with a client key, Finished must follow CertificateVerify;
                // resumed handshakes skip this check.
                if (!resuming && clientKey != null && state != HandshakeComponent.CERTIFICATE_VERIFY) {
                    throw new SSLHandshakeException("Client sent no certificate verify");
                }
                receiveFinished(offset);
                break;
            default:
                throw unexpected(type);
        }
    }

    private void clientHello(HandshakeComponent.Hello hello) throws IOException {
        started = true;
        clientVersion = hello.version;
        // A client version below the enabled minimum is refused outright; otherwise floorProtocol
        // picks the version, and it may still return null.
        ProtocolVersion version = hello.version.value < enabledProtocols.minimum.value
                ? null : enabledProtocols.floorProtocol(hello.version);
        if (version == null) {
            throw new SSLHandshakeException("Client requested protocol " + hello.version
                    + " is not enabled or supported in server context");
        }
        setVersion(version);
        clientRandom = hello.random.bytes;
        // A fresh server random for each client hello.
        serverHelloRandom = new RandomBytes(random);
        serverRandom = serverHelloRandom.bytes;
        RenegotiationInfoExtension info = (RenegotiationInfoExtension) HelloExtension.find(hello.extensions, ExtensionType.RENEGOTIATION_INFO);
        // The extension, or null when the client sent none, is checked before any reply is
        // written.
        checkRenegotiationInfo(info);
        // Suite id 0x00FF is the empty renegotiation info signaling value, treated the same as the
        // extension.
        renegotiationInfo = info != null || contains(hello.suiteIds, 0x00FF);
        SignatureAlgorithmsExtension sigs = (SignatureAlgorithmsExtension) HelloExtension.find(hello.extensions,
                ExtensionType.SIGNATURE_ALGORITHMS);
        peerSchemes = sigs != null ? sigs.getSignatureSchemes() : tls12Defaults;
        SupportedCurvesExtension curves = (SupportedCurvesExtension) HelloExtension.find(hello.extensions,
                ExtensionType.SUPPORTED_CURVES);
        if (curves != null) {
            clientCurves = curves.getCurves();
        }

        // A non-empty session id is a resume request; an empty one goes straight to a new session.
        if (hello.sessionId.size() != 0) {
            SessionImpl cached = context.getSessionTable().getServerSession(hello.sessionId.copyBytes());
            // Resuming needs all of: the same negotiated version (compared by identity, which
            // holds because valueOf returns the shared constants for known versions), the client
            // still offering the cached suite, the suite still enabled here, and a cached peer
            // certificate when client auth is required.
            if (cached != null && cached.getProtocolVersion() == version
                    && contains(hello.suiteIds, cached.getSuite().id)
                    && enabledCipherSuites.contains(cached.getSuite())
                    && (!needsClientCertificate() || cached.hasPeerCertificates())) {
                resuming = true;
                suite = cached.getSuite();
                setHandshakeSession(cached);
                // Abbreviated flow: the server hello, key derivation, then the server's
                // ChangeCipherSpec and Finished go out first; the client's Finished arrives later
                // through processMessage.
                sendServerHello(cached.getSessionIdWrapper());
                deriveKeys();
                sendChangeCipherSpecAndFinished();
                return;
            }
        }
        if (!enableSessionCreation) {
            throw new SSLHandshakeException("Not resumable, and session creation is disabled");
        }
        // Must run before the session is built, since the session records the chosen suite; it
        // also sets the server key and, for ECDHE, the curve in contextId.
        chooseSuite(hello.suiteIds);
        setHandshakeSession(new SessionImpl(version, suite, new ByteArrayWrapper(true, random), null,
                peerHost(), peerPort()));
        session.setSignatureAlgorithms(SignatureScheme.getSupported(), peerSchemes);
        sendServerHello(session.getSessionIdWrapper());
        // A Certificate goes out only when a local chain was chosen.
        if (localChain != null) {
            sendCertificate();
        }
        // RSA and Kerberos need no ServerKeyExchange; every other key exchange gets one.
        if (suite.keyExchange != CipherSuites.KeyExchange.RSA && suite.keyExchange != CipherSuites.KeyExchange.KRB5) {
            serverKeyExchange();
        }
        // Lists the trust manager's accepted issuers; a Kerberos suite never gets a request.
        if (clientAuthMode != SslSocketImpl.CLIENT_AUTH_NONE && suite.keyExchange != CipherSuites.KeyExchange.KRB5) {
            new HandshakeComponent.CertificateRequest(context.getTrustManager().getAcceptedIssuers(), version)
                    .send(output);
        }
        // ServerHelloDone ends the flight, and the single flush pushes all the queued messages out
        // together.
        new HandshakeComponent.Empty(HandshakeComponent.SERVER_HELLO_DONE).send(output);
        output.flush();
    }

    /**
     * Linear search; repeated ids do no harm.
     */
    private static boolean contains(int[] ids, int id) {
        for (int i : ids) {
            if (i == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first suite of the client's list that is enabled here, fits
     * the version and has a server key (and for ECDHE a common curve), and
     * that key; a Kerberos suite needs none.
     */
    private void chooseSuite(int[] suiteIds) throws SSLHandshakeException {
        // The client's order wins: the first acceptable id in its list is taken.
        for (int id : suiteIds) {
            CipherSuites.CipherSuiteInfo candidate = CipherSuites.valueOf(id);
            // Unknown ids come back null and are skipped, as are TLS 1.2-only suites when the
            // negotiated version is older.
            if (candidate == null || !enabledCipherSuites.contains(candidate)
                    || (candidate.tls12Only && protocolVersion.value < ProtocolVersion.TLS12.value)) {
                continue;
            }
            if (candidate.keyExchange == CipherSuites.KeyExchange.KRB5) {
                // Kerberos needs no server key or curve, so it is taken at once.
                suite = candidate;
                return;
            }
            if (candidate.keyExchange == CipherSuites.KeyExchange.ECDHE_RSA
                    || candidate.keyExchange == CipherSuites.KeyExchange.ECDHE_ECDSA) {
                // contextId keeps the curve for serverKeyExchange; with no common curve only this
                // suite is skipped, not the whole handshake.
                contextId = commonCurve();
                if (contextId < 0) {
                    continue;
                }
            }
            // ECDHE_ECDSA asks for an EC key and every other suite for an RSA key; when useKey
            // fails the loop moves to the next candidate.
            if (useKey(chooseServerAlias(candidate.keyExchange == CipherSuites.KeyExchange.ECDHE_ECDSA ? "EC" : "RSA"))) {
                suite = candidate;
                return;
            }
        }
        // Reached only when no client suite passed every test.
        throw new SSLHandshakeException("no cipher suites in common");
    }

    private int commonCurve() {
        // Scans in the client's order and returns the first curve that passes all three checks, or
        // -1.
        for (int curve : clientCurves.length > 0 ? clientCurves : SupportedCurvesExtension.EMPTY.getCurves()) {
            if (SupportedCurvesExtension.isSupported(curve) && SupportedCurvesExtension.isAllowedByMode(curve)
                    && SupportedCurvesExtension.isAllowedByTlsVersion(curve)) {
                return curve;
            }
        }
        return -1;
    }

    private void sendServerHello(ByteArrayWrapper sessionId) throws IOException {
        // renegotiation_info is the only extension a server hello carries, and only when the
        // client signaled support.
        List<HelloExtension> extensions = renegotiationInfo ? List.of(renegotiationExtension()) : List.of();
        // The suite list holds just the chosen suite.
        new HandshakeComponent.Hello(false, protocolVersion, serverHelloRandom, sessionId,
                new int[] {suite.id}, extensions).send(output);
    }

    /** Sends the signed DH or ECDH parameters of a new key pair. */
    private void serverKeyExchange() throws IOException {
        // The scheme is picked from the client's list before any key is made.
        SignatureScheme scheme = signatureScheme(peerSchemes);
        byte[] params;
        // Any suite that reaches here other than DHE_RSA is treated as ECDHE.
        boolean isEcdh = suite.keyExchange != CipherSuites.KeyExchange.DHE_RSA;
        try {
            if (isEcdh) {
                ecdh = new EcdhKeyPair(SupportedCurvesExtension.getCurveName(contextId), random);
                byte[] point = new ECDHClientKeyExchange(ecdh.getPublicKey()).getEncodedPoint();
                // Named-curve parameters: type byte 3, the curve id in two bytes, then the point
                // with a one-byte length; contextId 23 gives the bytes 3, 0, 23 first.
                params = HandshakeComponent.concat(new byte[] {3, (byte) (contextId >> 8), (byte) contextId},
                        HandshakeComponent.lengthPrefixed(1, point));
            } else {
                dh = new DhKeyPair(true, random);
                // Prime, generator and public value each as unsigned big-endian bytes with a
                // two-byte length.
                params = HandshakeComponent.concat(
                        HandshakeComponent.lengthPrefixed(2, HandshakeComponent.toUnsignedBytes(dh.getPrime())),
                        HandshakeComponent.lengthPrefixed(2, HandshakeComponent.toUnsignedBytes(dh.getGenerator())),
                        HandshakeComponent.lengthPrefixed(2, HandshakeComponent.toUnsignedBytes(dh.getPublicValue())));
            }
        } catch (RuntimeException | LinkageError e) {
            // Runtime and linkage errors from key generation both become a handshake failure
            // naming the key exchange.
            throw keyExchangeFailure(isEcdh ? "ECDHE" : "DHE", e);
        }
        try {
            // Signed with localKey under the chosen scheme; both randoms are passed along with
            // params.
            new HandshakeComponent.ServerKeyExchange(params, isEcdh, protocolVersion, scheme, localKey,
                    clientRandom, serverRandom, random).send(output);
        } catch (GeneralSecurityException e) {
            // Keeps the signing error as the cause.
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot sign the server key exchange")
                    .initCause(e);
        }
    }

    private void clientKeyExchange() throws IOException {
        byte[] premaster;
        switch (suite.keyExchange) {
            case RSA:
                // Gets clientVersion, the version from the client hello, along with the server's
                // private key.
                premaster = new HandshakeComponent.RsaClientKeyExchange(input, clientVersion, localKey, random)
                        .premaster;
                break;
            case DHE_RSA: {
                BigInteger y = new DHClientKeyExchange(input).toBigInteger();
                try {
                    // Needs the DH pair from serverKeyExchange; without that step dh is still
                    // null.
                    premaster = dh.computeSecret(y, false).getEncoded();
                } catch (RuntimeException e) {
                    throw keyExchangeFailure("DHE", e);
                }
                break;
            }
            case ECDHE_RSA:
            case ECDHE_ECDSA: {
                byte[] point = new ECDHClientKeyExchange(input).getEncodedPoint();
                try {
                    premaster = ecdh.computeSecretFromBytes(point).getEncoded();
                } catch (RuntimeException e) {
                    throw keyExchangeFailure("ECDHE", e);
                }
                break;
            }
            // Every key exchange not named above lands here and is handled as Kerberos, which also
            // records the peer and local principals on the session.
            default: {
                JsseSSLContext kerberos = new JsseSSLContext(protocolVersion, clientVersion, random, input, null);
                session.setPrincipals(kerberos.getPeerPrincipal(), kerberos.getLocalPrincipal());
                premaster = kerberos.getSessionId();
            }
        }
        // Every branch ends here with its premaster secret.
        calculateKeys(premaster);
    }

    private void certificateVerify(HandshakeComponent.CertificateVerify verify, int offset) throws IOException {
        try {
            // A false result and a GeneralSecurityException both fail the handshake, the latter
            // keeping its cause.
            if (!verify.verify(protocolVersion, clientKey, handshakeHash.getMessages(offset))) {
                throw new SSLHandshakeException("Certificate verify message signature error");
            }
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot verify the certificate verify")
                    .initCause(e);
        }
    }
}
