/*
 * Models TLS handshake messages. Each nested message class is either built from local values to be
 * sent, or parsed from a HandshakeInput when received. send frames a message as a one-byte type
 * from messageType, a 24-bit length from messageLength, then the body from write, so each
 * subclass's messageLength must equal exactly the bytes its write emits. The static helpers choose
 * a signature algorithm from the protocol version, sign and verify through CompositeSignature, and
 * join or length-prefix byte arrays. ServerKeyExchange and CertificateVerify use them to produce
 * and check signatures, and these carry a hash/signature pair only from TLS 1.2 on.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * A handshake message; the messages of the handshake are nested here.
 */
abstract class HandshakeComponent {
    /**
     * TLS handshake type codes; send writes the chosen one as the first byte of each message.
     */
    static final byte HELLO_REQUEST = 0;
    static final byte CLIENT_HELLO = 1;
    static final byte SERVER_HELLO = 2;
    static final byte CERTIFICATE = 11;
    static final byte SERVER_KEY_EXCHANGE = 12;
    static final byte CERTIFICATE_REQUEST = 13;
    static final byte SERVER_HELLO_DONE = 14;
    static final byte CERTIFICATE_VERIFY = 15;
    static final byte CLIENT_KEY_EXCHANGE = 16;
    static final byte FINISHED = 20;

    /**
     * May be null; send tests for null before asking Debug.isOn, so no trace is attempted without
     * a debug instance.
     */
    static final Debug debug = Debug.getInstance("ssl");

    /**
     * The type code that send writes in front of the 24-bit length.
     */
    abstract int messageType();

    /** The length of the message body. */
    abstract int messageLength();

    /** Writes the message body. */
    abstract void write(HandshakeOutput out) throws IOException;

    /**
     * send calls this to print a readable trace of the message to standard output.
     */
    abstract void print(PrintStream s) throws IOException;

    /** Writes the message with its header, printing it where handshake debugging is on. */
    void send(HandshakeOutput out) throws IOException {
        // The trace is printed before any bytes are written, so it still appears if writing then
        // fails.
        if (debug != null && Debug.isOn("handshake")) {
            print(System.out);
        }
        // The header is the type byte, then the body length in 24 bits; if messageLength disagrees
        // with write, the peer will frame every following message wrongly.
        out.putInt8(messageType());
        out.putInt24(messageLength());
        write(out);
    }

    /** The JCA name of the signature of a key exchange or certificate verify. */
    static String signatureName(ProtocolVersion version, SignatureScheme scheme, String keyAlgorithm) {
        // From TLS 1.2 on, the negotiated scheme names the algorithm; earlier versions ignore the
        // scheme, which may then be null, and go by the key algorithm alone.
        if (version.value >= ProtocolVersion.TLS12.value) {
            return scheme.getName();
        }
        // Pre-1.2 choice: RSA keys give NONEwithRSA, EC keys SHA1withECDSA, and any other
        // algorithm name, such as DSA, falls through to SHA1withDSA.
        return keyAlgorithm.equals("RSA") ? "NONEwithRSA"
                : keyAlgorithm.equals("EC") ? "SHA1withECDSA" : "SHA1withDSA";
    }

    /** Signs the data with the key, as the version and, in TLS 1.2, the scheme sign. */
    static byte[] sign(ProtocolVersion version, SignatureScheme scheme, PrivateKey key, byte[] data,
            SecureRandom random) throws GeneralSecurityException {
        // The key's own algorithm feeds the pre-1.2 choice, and the version also goes to
        // CompositeSignature.
        CompositeSignature sig = new CompositeSignature(signatureName(version, scheme, key.getAlgorithm()), version);
        // Signing draws on the caller's SecureRandom rather than a default source.
        sig.initSignWithRandom(key, random);
        sig.update(data);
        return sig.sign();
    }

    /**
     * Both ends derive the algorithm through signatureName, so the check only passes when the peer
     * signed with the same version and scheme over the same bytes.
     */
    static boolean verify(ProtocolVersion version, SignatureScheme scheme, PublicKey key, byte[] data,
            byte[] signature) throws GeneralSecurityException {
        CompositeSignature sig = new CompositeSignature(signatureName(version, scheme, key.getAlgorithm()), version);
        sig.initVerify(key);
        sig.update(data);
        return sig.verify(signature);
    }

    /** Writes a signature, after its scheme where there is one (TLS 1.2). */
    static void writeSignature(HandshakeOutput out, SignatureScheme scheme, byte[] signature) throws IOException {
        // A null scheme marks a pre-1.2 message: no hash and signature bytes precede the
        // signature, which matches the 2 bytes that messageLength adds only for a non-null scheme.
        if (scheme != null) {
            out.putInt8(scheme.getHashValue());
            out.putInt8(scheme.getSignatureValue());
        }
        out.putBytes16(signature);
    }

    /** The magnitude of a non-negative value, without a leading zero byte. */
    static byte[] toUnsignedBytes(BigInteger value) {
        // toByteArray is two's complement and adds a zero byte when the top bit is set; for 255 it
        // gives 00 FF, trimmed here to FF. The length check keeps zero as the single byte 00.
        byte[] b = value.toByteArray();
        return b.length > 1 && b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /**
     * Joins the arrays in argument order; key exchange signing uses it for client random, then
     * server random, then parameters.
     */
    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Puts the data length before the data as a big-endian integer of lengthBytes bytes; for
     * lengthBytes 2 and 300 bytes of data the prefix is 01 2C. Length bits beyond lengthBytes
     * bytes are dropped by the byte cast.
     */
    static byte[] lengthPrefixed(int lengthBytes, byte[] data) {
        byte[] out = new byte[lengthBytes + data.length];
        for (int i = 0; i < lengthBytes; i++) {
            out[i] = (byte) (data.length >>> (8 * (lengthBytes - 1 - i)));
        }
        System.arraycopy(data, 0, out, lengthBytes, data.length);
        return out;
    }

    /** A message with an empty body: HelloRequest or ServerHelloDone. */
    static final class Empty extends HandshakeComponent {
        /**
         * One class serves both empty-body messages; print treats every type other than
         * HELLO_REQUEST as ServerHelloDone.
         */
        private final byte type;

        Empty(byte type) {
            this.type = type;
        }

        @Override
        int messageType() {
            return type;
        }

        @Override
        int messageLength() {
            // With an empty body, send writes only the four header bytes.
            return 0;
        }

        @Override
        void write(HandshakeOutput out) {
        }

        @Override
        void print(PrintStream s) {
            s.println(type == HELLO_REQUEST ? "*** HelloRequest (empty)" : "*** ServerHelloDone");
        }
    }

    /** ClientHello and ServerHello: version, random, session id, suites and extensions. */
    static final class Hello extends HandshakeComponent {
        /**
         * Selects the wire layout: a client carries a length-prefixed suite list and compression
         * list, a server a single suite and a single compression byte.
         */
        final boolean client;
        final ProtocolVersion version;
        final RandomBytes random;
        final ByteArrayWrapper sessionId;
        /** The client's suite ids, or the one the server chose. */
        final int[] suiteIds;
        final byte[] compressions;
        final List<HelloExtension> extensions;

        Hello(boolean client, ProtocolVersion version, RandomBytes random, ByteArrayWrapper sessionId,
                int[] suiteIds, List<HelloExtension> extensions) {
            this.client = client;
            this.version = version;
            this.random = random;
            this.sessionId = sessionId;
            this.suiteIds = suiteIds;
            // A single zero entry, the TLS null compression method, which is also the one byte a
            // server hello writes.
            this.compressions = new byte[1];
            this.extensions = extensions;
        }

        Hello(boolean client, HandshakeInput in) throws IOException {
            this.client = client;
            // The version arrives as two bytes, major then minor.
            version = ProtocolVersion.valueOf(in.getInt8(), in.getInt8());
            random = new RandomBytes(in);
            sessionId = new ByteArrayWrapper(in.readBytes8());
            if (client) {
                byte[] suites = in.getBytes16();
                // Each suite id takes two bytes, so an odd byte count cannot be split into ids.
                if ((suites.length & 1) != 0) {
                    throw new SSLProtocolException("Odd cipher suites length " + suites.length);
                }
                suiteIds = new int[suites.length / 2];
                for (int i = 0; i < suiteIds.length; i++) {
                    // Big-endian assembly: bytes 00 2F give 0x002F, which is 47.
                    suiteIds[i] = ((suites[2 * i] & 0xff) << 8) | (suites[2 * i + 1] & 0xff);
                }
                compressions = in.readBytes8();
            } else {
                // A server hello has exactly one suite and one compression byte, neither with a
                // length prefix.
                suiteIds = new int[] {in.getInt16()};
                compressions = new byte[] {(byte) in.getInt8()};
            }
            // Extensions come last, and HelloExtension.readList consumes them.
            extensions = HelloExtension.readList(in);
        }

        @Override
        int messageType() {
            return client ? CLIENT_HELLO : SERVER_HELLO;
        }

        @Override
        int messageLength() {
            // Counts 2 version bytes, 32 random bytes, a session id length byte and the id; a
            // client adds a 2-byte suite list length and a compression length byte. A client with
            // an empty id, 3 suites and one compression method gives 2+32+1+0+(2+6+1)+1 = 45, plus
            // listLength.
            return 2 + 32 + 1 + sessionId.size() + (client ? 2 + 2 * suiteIds.length + 1 : 2)
                    + compressions.length + HelloExtension.listLength(extensions);
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            out.putInt8(version.major);
            out.putInt8(version.minor);
            random.write(out);
            out.writeBytes8(sessionId.copyBytes());
            if (client) {
                // Only the client's suite list is prefixed, and by its size in bytes, twice the
                // count.
                out.putInt16(2 * suiteIds.length);
            }
            // For a server, suiteIds holds the one chosen suite, so this writes exactly one id.
            for (int id : suiteIds) {
                out.putInt16(id);
            }
            if (client) {
                out.writeBytes8(compressions);
            } else {
                // A server writes only the first compression byte, whatever the array holds.
                out.putInt8(compressions[0]);
            }
            HelloExtension.writeList(out, extensions);
        }

        @Override
        void print(PrintStream s) {
            s.println(client ? "*** ClientHello, " + version : "*** ServerHello, " + version);
            s.println("Session ID:  " + sessionId);
            StringBuilder suites = new StringBuilder("Cipher Suites: [");
            for (int id : suiteIds) {
                CipherSuites.CipherSuiteInfo suite = CipherSuites.valueOf(id);
                // An id CipherSuites does not know is printed in hex, so 47 shows as 0x2f.
                suites.append(suite != null ? suite.name : "0x" + Integer.toHexString(id)).append(' ');
            }
            s.println(suites.append(']'));
            for (HelloExtension ext : extensions) {
                s.println("Extension " + ext);
            }
        }
    }

    /** Certificate: a certificate chain, end entity first. */
    static final class CertificateMsg extends HandshakeComponent {
        final X509Certificate[] chain;
        /**
         * The DER encodings are computed once and kept beside the chain, so messageLength and
         * write agree on the exact bytes.
         */
        private final byte[][] encoded;

        CertificateMsg(X509Certificate[] chain) throws CertificateException {
            this.chain = chain;
            encoded = new byte[chain.length][];
            for (int i = 0; i < chain.length; i++) {
                // getEncoded can throw CertificateEncodingException, a CertificateException, which
                // this constructor passes to its caller.
                encoded[i] = chain[i].getEncoded();
            }
        }

        CertificateMsg(HandshakeInput in) throws IOException {
            // The outer 24-bit length covers every entry, each with its own 3-byte length; the
            // loop subtracts 3 plus the entry size until nothing is left. Certificates of 1000 and
            // 800 bytes give an outer length of 1806.
            int remaining = in.getInt24();
            List<byte[]> list = new ArrayList<>();
            while (remaining > 0) {
                byte[] cert = in.getBytes24();
                list.add(cert);
                remaining -= 3 + cert.length;
            }
            encoded = list.toArray(new byte[0][]);
            chain = new X509Certificate[encoded.length];
            try {
                // Parsing starts only after all entries are read; a failure becomes an
                // SSLProtocolException that keeps the original as its cause.
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                for (int i = 0; i < encoded.length; i++) {
                    chain[i] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(encoded[i]));
                }
            } catch (CertificateException e) {
                throw (SSLProtocolException) new SSLProtocolException("Unreadable certificate").initCause(e);
            }
        }

        @Override
        int messageType() {
            return CERTIFICATE;
        }

        @Override
        int messageLength() {
            // Starts at 3 for the outer length field; the two certificates above give 3+1003+803 =
            // 1809.
            int length = 3;
            for (byte[] cert : encoded) {
                length += 3 + cert.length;
            }
            return length;
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            // The outer length leaves out its own 3 bytes, so the example writes 1806.
            out.putInt24(messageLength() - 3);
            for (byte[] cert : encoded) {
                out.putBytes24(cert);
            }
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Certificate chain");
            for (int i = 0; i < chain.length; i++) {
                s.println("chain [" + i + "] = " + chain[i].getSubjectX500Principal());
            }
        }
    }

    /**
     * ServerKeyExchange: the DH or ECDH parameters of the server, signed
     * with its key over both randoms.
     */
    static final class ServerKeyExchange extends HandshakeComponent {
        /** DH p, g and Ys each with a 16-bit length, or ECDH curve type, id and point. */
        final byte[] params;
        /** As received: DH p, g and Ys, or the ECDH point; and the ECDH curve. */
        byte[][] values;
        /**
         * Set only when an ECDH message is parsed; it stays 0 otherwise, and values stays null in
         * the sending constructor.
         */
        int curveId;
        final boolean ecdh;
        final SignatureScheme scheme;
        final byte[] signature;

        ServerKeyExchange(byte[] params, boolean ecdh, ProtocolVersion version, SignatureScheme scheme,
                PrivateKey key, byte[] clientRandom, byte[] serverRandom, SecureRandom random)
                throws GeneralSecurityException {
            this.params = params;
            this.ecdh = ecdh;
            // The scheme is kept only from TLS 1.2 on, which drops the pair from write and
            // messageLength. sign still receives the given scheme, which signatureName ignores
            // below 1.2.
            this.scheme = version.value >= ProtocolVersion.TLS12.value ? scheme : null;
            // The signed bytes are client random, server random, then params, the same order
            // verify rebuilds.
            signature = sign(version, scheme, key, concat(clientRandom, serverRandom, params), random);
        }

        ServerKeyExchange(HandshakeInput in, boolean ecdh, ProtocolVersion version) throws IOException {
            this.ecdh = ecdh;
            if (ecdh) {
                int curveType = in.getInt8();
                // Curve type 3 is named_curve in TLS elliptic curve key exchange; any other type,
                // such as explicit curve parameters, is refused.
                if (curveType != 3) {
                    throw new SSLProtocolException("Only named curves are supported, not type " + curveType);
                }
                curveId = in.getInt16();
                values = new byte[][] {in.readBytes8()};
                // params is rebuilt as the exact wire bytes: type 3, the 2-byte curve id, then the
                // point with a 1-byte length. Curve 23 begins 03 00 17, so the signature is
                // checked over the bytes the server sent.
                params = concat(new byte[] {3, (byte) (curveId >> 8), (byte) curveId}, lengthPrefixed(1, values[0]));
            } else {
                // DH p, g and Ys each carry a 16-bit length; re-prefixing each with 2 bytes
                // restores the wire form that the server signed.
                values = new byte[][] {in.getBytes16(), in.getBytes16(), in.getBytes16()};
                params = concat(lengthPrefixed(2, values[0]), lengthPrefixed(2, values[1]),
                        lengthPrefixed(2, values[2]));
            }
            // The scheme pair is read only from TLS 1.2 on, and it comes before the signature.
            scheme = version.value >= ProtocolVersion.TLS12.value
                    ? SignatureScheme.valueOf(in.getInt8(), in.getInt8(), 0) : null;
            signature = in.getBytes16();
        }

        /** Whether the signature is the server's over both randoms and the parameters. */
        boolean verify(PublicKey key, ProtocolVersion version, byte[] clientRandom, byte[] serverRandom)
                throws GeneralSecurityException {
            return HandshakeComponent.verify(version, scheme, key, concat(clientRandom, serverRandom, params),
                    signature);
        }

        @Override
        int messageType() {
            return SERVER_KEY_EXCHANGE;
        }

        @Override
        int messageLength() {
            // A TLS 1.2 message with 100 bytes of params and a 256-byte signature is 100+2+2+256 =
            // 360 bytes.
            return params.length + (scheme != null ? 2 : 0) + 2 + signature.length;
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            // params already contains its own length prefixes, so it is written raw.
            out.write(params, 0, params.length);
            writeSignature(out, scheme, signature);
        }

        @Override
        void print(PrintStream s) {
            s.println(ecdh ? "*** ECDH ServerKeyExchange" : "*** Diffie-Hellman ServerKeyExchange");
        }
    }

    /** CertificateRequest: certificate types, TLS 1.2 signature schemes, acceptable issuers. */
    static final class CertificateRequest extends HandshakeComponent {
        static final byte RSA_SIGN = 1;
        static final byte DSS_SIGN = 2;
        static final byte ECDSA_SIGN = 64;

        final byte[] types;
        final List<SignatureScheme> schemes;
        final List<byte[]> authorities;

        CertificateRequest(X509Certificate[] issuers, ProtocolVersion version) {
            // All three certificate types are requested, whatever issuers are given.
            types = new byte[] {RSA_SIGN, DSS_SIGN, ECDSA_SIGN};
            schemes = version.value >= ProtocolVersion.TLS12.value
                    ? new ArrayList<>(SignatureScheme.getSupported()) : null;
            authorities = new ArrayList<>();
            for (X509Certificate issuer : issuers) {
                // Issuer names are kept as DER encodings, which is also how they are read from the
                // wire.
                authorities.add(issuer.getSubjectX500Principal().getEncoded());
            }
        }

        CertificateRequest(HandshakeInput in, ProtocolVersion version) throws IOException {
            types = in.readBytes8();
            if (version.value >= ProtocolVersion.TLS12.value) {
                schemes = new ArrayList<>();
                byte[] pairs = in.getBytes16();
                // The loop stops when fewer than two bytes remain, so an odd trailing byte is
                // ignored; the third argument receives the pair's 1-based position.
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    schemes.add(SignatureScheme.valueOf(pairs[i] & 0xff, pairs[i + 1] & 0xff, i / 2 + 1));
                }
            } else {
                schemes = null;
            }
            authorities = new ArrayList<>();
            // The same counting loop as for certificates, with 16-bit lengths.
            int remaining = in.getInt16();
            while (remaining > 0) {
                byte[] name = in.getBytes16();
                authorities.add(name);
                remaining -= 2 + name.length;
            }
        }

        /** The issuer names, for the key manager. */
        X500Principal[] getAuthorities() {
            X500Principal[] names = new X500Principal[authorities.size()];
            for (int i = 0; i < names.length; i++) {
                // The X500Principal byte-array constructor throws IllegalArgumentException on
                // bytes that are not a valid DER name.
                names[i] = new X500Principal(authorities.get(i));
            }
            return names;
        }

        @Override
        int messageType() {
            return CERTIFICATE_REQUEST;
        }

        private int authoritiesLength() {
            int length = 0;
            for (byte[] name : authorities) {
                length += 2 + name.length;
            }
            return length;
        }

        @Override
        int messageLength() {
            // Counts a types length byte and the types, 2 plus 2 per scheme, then 2 for the
            // authorities length. TLS 1.2 with 3 types, 5 schemes and no issuers gives 1+3+12+2+0
            // = 18.
            return 1 + types.length + (schemes != null ? 2 + 2 * schemes.size() : 0) + 2 + authoritiesLength();
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            out.writeBytes8(types);
            if (schemes != null) {
                out.putInt16(2 * schemes.size());
                for (SignatureScheme scheme : schemes) {
                    out.putInt8(scheme.getHashValue());
                    out.putInt8(scheme.getSignatureValue());
                }
            }
            out.putInt16(authoritiesLength());
            for (byte[] name : authorities) {
                out.putBytes16(name);
            }
        }

        @Override
        void print(PrintStream s) {
            s.println("*** CertificateRequest");
            for (X500Principal name : getAuthorities()) {
                s.println("<" + name + ">");
            }
        }
    }

    /** CertificateVerify: the client's signature over the handshake messages so far. */
    static final class CertificateVerify extends HandshakeComponent {
        final SignatureScheme scheme;
        final byte[] signature;

        CertificateVerify(ProtocolVersion version, SignatureScheme scheme, PrivateKey key, byte[] messages,
                SecureRandom random) throws GeneralSecurityException {
            // As in ServerKeyExchange, the scheme is kept for the wire only from TLS 1.2 on.
            this.scheme = version.value >= ProtocolVersion.TLS12.value ? scheme : null;
            signature = sign(version, scheme, key, messages, random);
        }

        CertificateVerify(HandshakeInput in, ProtocolVersion version) throws IOException {
            // Before 1.2 the body is just the length-prefixed signature.
            scheme = version.value >= ProtocolVersion.TLS12.value
                    ? SignatureScheme.valueOf(in.getInt8(), in.getInt8(), 0) : null;
            signature = in.getBytes16();
        }

        /**
         * messages must be the same handshake bytes the client signed, or the check fails.
         */
        boolean verify(ProtocolVersion version, PublicKey key, byte[] messages) throws GeneralSecurityException {
            return HandshakeComponent.verify(version, scheme, key, messages, signature);
        }

        @Override
        int messageType() {
            return CERTIFICATE_VERIFY;
        }

        @Override
        int messageLength() {
            return (scheme != null ? 2 : 0) + 2 + signature.length;
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            writeSignature(out, scheme, signature);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** CertificateVerify" + (scheme != null ? ", " + scheme : ""));
        }
    }

    /** RSA ClientKeyExchange: the premaster secret encrypted with the server's key. */
    static final class RsaClientKeyExchange extends HandshakeComponent {
        /** The 48-byte premaster secret: the client's hello version, then 46 random bytes. */
        final byte[] premaster;
        private final byte[] encrypted;

        RsaClientKeyExchange(ProtocolVersion helloVersion, PublicKey serverKey, SecureRandom random)
                throws GeneralSecurityException {
            // The 48 bytes are filled at random and the first two are then overwritten with the
            // version, leaving 46 random bytes.
            premaster = new byte[48];
            random.nextBytes(premaster);
            premaster[0] = helloVersion.major;
            premaster[1] = helloVersion.minor;
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The cipher is RSA with PKCS#1 v1.5 padding, using the caller's random source for the
            // padding.
            rsa.init(Cipher.ENCRYPT_MODE, serverKey, random);
            encrypted = rsa.doFinal(premaster);
        }

        /**
         * Reads and decrypts the premaster secret; one that can't be
         * decrypted or names another version is replaced by random bytes,
         * so that the failure shows only in the Finished messages.
         */
        RsaClientKeyExchange(HandshakeInput in, ProtocolVersion helloVersion, PrivateKey key, SecureRandom random)
                throws IOException {
            // The peer's ciphertext carries a 16-bit length prefix.
            encrypted = in.getBytes16();
            byte[] fallback = new byte[48];
            // The fallback is drawn before decryption is attempted, so the same random draw
            // happens on every path.
            random.nextBytes(fallback);
            byte[] decrypted;
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.DECRYPT_MODE, key);
                decrypted = rsa.doFinal(encrypted);
            } catch (GeneralSecurityException e) {
                decrypted = null;
            }
            // A valid result is exactly 48 bytes that begin with the client hello version passed
            // in.
            boolean valid = decrypted != null && decrypted.length == 48
                    && decrypted[0] == helloVersion.major && decrypted[1] == helloVersion.minor;
            premaster = valid ? decrypted : fallback;
        }

        @Override
        int messageType() {
            return CLIENT_KEY_EXCHANGE;
        }

        @Override
        int messageLength() {
            // The body is a 2-byte length plus the ciphertext.
            return 2 + encrypted.length;
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            out.putBytes16(encrypted);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** ClientKeyExchange, RSA PreMasterSecret");
        }
    }

    /** Finished: the verify data over the handshake messages. */
    static final class Finished extends HandshakeComponent {
        final byte[] verifyData;

        Finished(byte[] verifyData) {
            this.verifyData = verifyData;
        }

        Finished(HandshakeInput in) throws IOException {
            // The verify data is every byte that in.available reports, because the body has no
            // length field of its own.
            verifyData = new byte[in.available()];
            in.read(verifyData, 0, verifyData.length);
        }

        @Override
        int messageType() {
            return FINISHED;
        }

        @Override
        int messageLength() {
            // The body is the verify data alone; its size travels only in the message header.
            return verifyData.length;
        }

        @Override
        void write(HandshakeOutput out) throws IOException {
            out.write(verifyData, 0, verifyData.length);
        }

        @Override
        void print(PrintStream s) {
            s.println("*** Finished");
            s.println("verify_data:  " + new ByteArrayWrapper(verifyData));
        }
    }
}
