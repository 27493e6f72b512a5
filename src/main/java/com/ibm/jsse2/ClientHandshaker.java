/*
 * Drives the client side of a TLS handshake over either a socket or an engine. kickstart sends the
 * ClientHello. processMessage then checks each server message against the handshake state and
 * passes it to a step that records what later steps need. Those records are the chosen suite and
 * session, the server key from the certificate, the signed key exchange parameters and any
 * certificate request. serverHelloDone uses them to send the client's flight, while a resumed
 * session goes from ServerHello straight to key derivation and Finished.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * The client side of a handshake.
 */
final class ClientHandshaker extends Handshaker {
    private ProtocolVersion helloVersion;
    private final List<CipherSuites.CipherSuiteInfo> offered = new ArrayList<>();
    private SessionImpl cachedSession;
    private PublicKey serverKey;
    private HandshakeComponent.ServerKeyExchange serverKeyExchange;
    private HandshakeComponent.CertificateRequest certificateRequest;

    ClientHandshaker(SslSocketImpl socket, SSLContextImpl context, ProtocolList protocols,
            ProtocolVersion activeVersion, boolean isInitial, boolean isRenegotiation) {
        super(socket, null, context, protocols, activeVersion, true, isInitial, isRenegotiation);
    }

    ClientHandshaker(ExtendedSSLEngine engine, SSLContextImpl context, ProtocolList protocols,
            ProtocolVersion activeVersion, boolean isInitial, boolean isRenegotiation) {
        super(null, engine, context, protocols, activeVersion, true, isInitial, isRenegotiation);
    }

    /** Sends the ClientHello, offering a cached session of the peer where there is one. */
    @Override
    void kickstart() throws IOException {
        // The version offered in the hello is fixed here; the server's choice and the RSA
        // premaster are both later tied to it.
        helloVersion = protocolVersion;
        for (CipherSuites.CipherSuiteInfo suite : enabledCipherSuites.getSuites()) {
            // Suites that need TLS 1.2 are dropped when a lower version is offered; for example,
            // offering TLS 1.1 leaves out every GCM, SHA256 and SHA384 suite.
            if (!suite.tls12Only || helloVersion.value >= ProtocolVersion.TLS12.value) {
                offered.add(suite);
            }
        }
        if (offered.isEmpty()) {
            throw new SSLHandshakeException("No negotiable cipher suite");
        }
        // A cached session for this host and port is offered only while its suite is still offered
        // and its version still enabled.
        cachedSession = context.getSessionTable().getClientSession(peerHost(), peerPort());
        if (cachedSession != null && (!offered.contains(cachedSession.getSuite())
                || !enabledProtocols.contains(cachedSession.getProtocolVersion()))) {
            cachedSession = null;
        }
        // With session creation off, a handshake that has no session to resume fails before
        // anything is sent.
        if (cachedSession == null && !enableSessionCreation) {
            throw new SSLHandshakeException("Can't reuse existing SSL client session");
        }
        List<HelloExtension> extensions = new ArrayList<>();
        // The signature algorithms extension goes only into TLS 1.2 or later hellos, and supported
        // curves goes in only where curves are known. The renegotiation extension is always sent.
        if (helloVersion.value >= ProtocolVersion.TLS12.value) {
            extensions.add(new SignatureAlgorithmsExtension(SignatureScheme.getSupported()));
        }
        if (SupportedCurvesExtension.EMPTY.getCurves().length > 0) {
            extensions.add(SupportedCurvesExtension.EMPTY);
        }
        extensions.add(renegotiationExtension());
        int[] ids = new int[offered.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = offered.get(i).id;
        }
        RandomBytes hello = new RandomBytes(random);
        clientRandom = hello.bytes;
        // An empty session id asks the server for a new session.
        ByteArrayWrapper sessionId = cachedSession != null
                ? cachedSession.getSessionIdWrapper() : new ByteArrayWrapper(new byte[0]);
        new HandshakeComponent.Hello(true, helloVersion, hello, sessionId, ids, extensions).send(output);
        output.flush();
        // Set after the hello is flushed, so a HelloRequest that arrives later does not start a
        // second handshake.
        started = true;
    }

    @Override
    void processMessage(int type, int offset) throws IOException {
        switch (type) {
            case HandshakeComponent.HELLO_REQUEST:
                // the server asks for a new handshake; one under way goes on
                if (!started) {
                    kickstart();
                }
                break;
            case HandshakeComponent.SERVER_HELLO:
                // Accepted only while the state is -1 or that of a HelloRequest.
                if (state != -1 && state != HandshakeComponent.HELLO_REQUEST) {
                    throw unexpected(type);
                }
                serverHello(new HandshakeComponent.Hello(false, input));
                break;
            case HandshakeComponent.CERTIFICATE:
                // A resumed session has no server certificate, so one is unexpected then.
                if (state != HandshakeComponent.SERVER_HELLO || resuming) {
                    throw unexpected(type);
                }
                serverKey = receivePeerCertificates(new HandshakeComponent.CertificateMsg(input).chain);
                if (serverKey == null) {
                    throw new SSLHandshakeException("Server sent no certificate");
                }
                break;
            case HandshakeComponent.SERVER_KEY_EXCHANGE:
                if (state != HandshakeComponent.CERTIFICATE) {
                    throw unexpected(type);
                }
                // The flag passed is false only for DHE_RSA suites.
                serverKeyExchange(new HandshakeComponent.ServerKeyExchange(input,
                        suite.keyExchange != CipherSuites.KeyExchange.DHE_RSA, protocolVersion));
                break;
            case HandshakeComponent.CERTIFICATE_REQUEST:
                if (state != HandshakeComponent.CERTIFICATE && state != HandshakeComponent.SERVER_KEY_EXCHANGE) {
                    throw unexpected(type);
                }
                certificateRequest = new HandshakeComponent.CertificateRequest(input, protocolVersion);
                break;
            case HandshakeComponent.SERVER_HELLO_DONE:
                // Accepted only where the state lies between the ServerHello and
                // CertificateRequest type values, and never during resumption.
                if (state < HandshakeComponent.SERVER_HELLO || state > HandshakeComponent.CERTIFICATE_REQUEST
                        || resuming) {
                    throw unexpected(type);
                }
                serverHelloDone();
                break;
            case HandshakeComponent.FINISHED:
                receiveFinished(offset);
                break;
            default:
                throw unexpected(type);
        }
    }

    private void serverHello(HandshakeComponent.Hello hello) throws IOException {
        // The server may not pick a disabled version or one above the offered version; for
        // example, offering TLS 1.1 and receiving TLS 1.2 fails.
        if (!enabledProtocols.contains(hello.version) || hello.version.value > helloVersion.value) {
            throw new SSLHandshakeException("Server chose " + hello.version
                    + ", but that protocol version is not enabled or not supported by the client.");
        }
        // The first entry of the server's suite list is taken as its choice. An id not in the
        // table gives null and fails the check below.
        CipherSuites.CipherSuiteInfo chosen = CipherSuites.valueOf(hello.suiteIds[0]);
        if (chosen == null || !offered.contains(chosen)
                || (chosen.tls12Only && hello.version.value < ProtocolVersion.TLS12.value)) {
            throw new SSLHandshakeException("Server selected improper ciphersuite " + hello.suiteIds[0]);
        }
        // Only the null compression method, 0, is accepted.
        if (hello.compressions[0] != 0) {
            throw new SSLHandshakeException("Server selected a compression method");
        }
        checkRenegotiationInfo((RenegotiationInfoExtension) HelloExtension.find(hello.extensions,
                ExtensionType.RENEGOTIATION_INFO));
        suite = chosen;
        setVersion(hello.version);
        serverRandom = hello.random.bytes;
        // Resumption is recognised when the server echoes the cached session id. The resumed
        // session must keep its suite and version, and a mismatch fails the handshake.
        if (cachedSession != null && cachedSession.getSessionIdWrapper().equals(hello.sessionId)) {
            if (cachedSession.getSuite() != suite || cachedSession.getProtocolVersion() != hello.version) {
                throw new SSLHandshakeException("Server resumed a session with another suite or version");
            }
            resuming = true;
            setHandshakeSession(cachedSession);
            // Keys come from the cached session, and the return skips new-session setup. The
            // Certificate and ServerHelloDone checks then refuse those messages.
            deriveKeys();
            return;
        }
        if (!enableSessionCreation) {
            throw new SSLHandshakeException("New session creation is disabled");
        }
        // The new session records the server's session id along with this side's supported
        // signature algorithms.
        setHandshakeSession(new SessionImpl(hello.version, suite, hello.sessionId, null, peerHost(), peerPort()));
        session.setSignatureAlgorithms(SignatureScheme.getSupported(), null);
    }

    private void serverKeyExchange(HandshakeComponent.ServerKeyExchange exchange) throws IOException {
        // RSA and KRB5 exchanges carry no ServerKeyExchange, so one is unexpected.
        if (suite.keyExchange == CipherSuites.KeyExchange.RSA || suite.keyExchange == CipherSuites.KeyExchange.KRB5) {
            throw unexpected(HandshakeComponent.SERVER_KEY_EXCHANGE);
        }
        try {
            // The signature is checked with the key from the server's certificate over both hello
            // randoms. A false result becomes an SSLHandshakeException, and so does a
            // GeneralSecurityException, which is kept as the cause.
            if (!exchange.verify(serverKey, protocolVersion, clientRandom, serverRandom)) {
                throw new SSLHandshakeException("Invalid signature on the server key exchange");
            }
        } catch (GeneralSecurityException e) {
            throw (SSLHandshakeException) new SSLHandshakeException("Cannot verify the server key exchange")
                    .initCause(e);
        }
        serverKeyExchange = exchange;
    }

    /** Answers the server's flight: certificate, key exchange, verify, ChangeCipherSpec and Finished. */
    private void serverHelloDone() throws IOException {
        // Every exchange but KRB5 needs the server's certificate, and every one but RSA and KRB5
        // also needs its signed key exchange.
        if (suite.keyExchange != CipherSuites.KeyExchange.KRB5 && serverKey == null) {
            throw new SSLHandshakeException("Server sent no certificate");
        }
        if (suite.keyExchange != CipherSuites.KeyExchange.RSA && suite.keyExchange != CipherSuites.KeyExchange.KRB5
                && serverKeyExchange == null) {
            throw new SSLHandshakeException("Server sent no key exchange for " + suite.name);
        }
        // Only when the server asked for one: an alias is chosen for the requested key types and
        // authorities, and its certificate is sent before the key exchange.
        if (certificateRequest != null) {
            useKey(chooseClientAlias(keyTypes(certificateRequest.types), certificateRequest.getAuthorities()));
            sendCertificate();
        }
        byte[] premaster = clientKeyExchange();
        // calculateKeys works from the premaster that the key exchange just produced, ahead of the
        // CertificateVerify and Finished that follow.
        calculateKeys(premaster);
        if (localKey != null) {
            output.flush();
            SignatureScheme scheme = signatureScheme(certificateRequest.schemes);
            try {
                // Signs the handshake messages held by the hash, up to its current size, with the
                // scheme chosen from the request's schemes.
                new HandshakeComponent.CertificateVerify(protocolVersion, scheme, localKey,
                        handshakeHash.getMessages(handshakeHash.size()), random).send(output);
            } catch (GeneralSecurityException e) {
                throw (SSLHandshakeException) new SSLHandshakeException("Cannot sign the certificate verify")
                        .initCause(e);
            }
        }
        sendChangeCipherSpecAndFinished();
    }

    private static String[] keyTypes(byte[] certificateTypes) {
        List<String> types = new ArrayList<>();
        for (byte type : certificateTypes) {
            // Certificate types other than these three are dropped. For example, RSA_SIGN and
            // ECDSA_SIGN give {"RSA", "EC"}, and no known type gives an empty array.
            if (type == HandshakeComponent.CertificateRequest.RSA_SIGN) {
                types.add("RSA");
            } else if (type == HandshakeComponent.CertificateRequest.DSS_SIGN) {
                types.add("DSA");
            } else if (type == HandshakeComponent.CertificateRequest.ECDSA_SIGN) {
                types.add("EC");
            }
        }
        return types.toArray(new String[0]);
    }

    /** Sends the ClientKeyExchange of the suite and returns the premaster secret. */
    private byte[] clientKeyExchange() throws IOException {
        switch (suite.keyExchange) {
            case RSA: {
                try {
                    HandshakeComponent.RsaClientKeyExchange exchange =
                            new HandshakeComponent.RsaClientKeyExchange(helloVersion, serverKey, random);
                    exchange.send(output);
                    return exchange.premaster;
                } catch (GeneralSecurityException e) {
                    throw keyExchangeFailure("RSA", e);
                }
            }
            case DHE_RSA: {
                byte[][] values = serverKeyExchange.values;
                try {
                    // The server's values are read as unsigned big-endian integers. The first two
                    // set up the key pair, and the third is what the secret is computed from.
                    DhKeyPair dh = new DhKeyPair(new BigInteger(1, values[0]), new BigInteger(1, values[1]), random);
                    new DHClientKeyExchange(dh.getPublicValue()).send(output);
                    return dh.computeSecret(new BigInteger(1, values[2]), false).getEncoded();
                } catch (RuntimeException | LinkageError e) {
                    throw keyExchangeFailure("DHE", e);
                }
            }
            case ECDHE_RSA:
            case ECDHE_ECDSA: {
                // The curve id is kept in contextId; an id the client has no name for fails before
                // any key is made.
                contextId = serverKeyExchange.curveId;
                String curve = SupportedCurvesExtension.getCurveName(contextId);
                if (curve == null) {
                    throw new SSLHandshakeException("Server chose an unsupported curve " + contextId);
                }
                try {
                    EcdhKeyPair ecdh = new EcdhKeyPair(curve, random);
                    new ECDHClientKeyExchange(ecdh.getPublicKey()).send(output);
                    // The secret is computed from the first value of the server's key exchange.
                    return ecdh.computeSecretFromBytes(serverKeyExchange.values[0]).getEncoded();
                } catch (RuntimeException e) {
                    throw keyExchangeFailure("ECDHE", e);
                }
            }
            default: {
                // Any other exchange, KRB5 in the table, goes through JsseSSLContext. It sends its
                // own message, its principals are set on the session, and its session id serves as
                // the premaster.
                JsseSSLContext kerberos = new JsseSSLContext(peerHost(), false, getAccessControlContext(),
                        helloVersion, random);
                kerberos.send(output);
                session.setPrincipals(kerberos.getPeerPrincipal(), kerberos.getLocalPrincipal());
                return kerberos.getSessionId();
            }
        }
    }
}
