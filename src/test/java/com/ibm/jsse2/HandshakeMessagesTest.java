/*
 * Round-trips each handshake message through its writer and reader. send() writes a message
 * through a HandshakeOutput whose callback keeps the record's bytes past the five-byte record
 * header, leaving the four-byte handshake header and body. receive() checks that exactly one
 * message came out and returns an input positioned at its body. Each test builds the message back
 * from that input, compares fields and calls endMessage to confirm the body was read to its end.
 * The last test feeds truncated or half-read input and expects refusal.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.Test;

class HandshakeMessagesTest {
    private static final SecureRandom random = new SecureRandom();

    /** The bytes of the message as sent, header included. */
    private static byte[] send(HandshakeComponent message) throws IOException {
        OutputRecord record = new OutputRecord((byte) 22);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        HandshakeOutput out = new HandshakeOutput(record, () -> {
            // Each callback copies what the record holds past its header and then resets it, so
            // several calls append without repeating bytes.
            sent.write(record.toByteArray(), 5, record.size() - 5);
            record.reset();
        });
        message.send(out);
        out.flush();
        return sent.toByteArray();
    }

    /** An input positioned at the body of the one message sent. */
    private static HandshakeInput receive(HandshakeComponent message) throws IOException {
        byte[] bytes = send(message);
        // Four header bytes plus the declared length means a single message whose length field is
        // right.
        assertEquals(4 + message.messageLength(), bytes.length);
        HandshakeInput in = new HandshakeInput();
        in.append(bytes, 0, bytes.length);
        // beginMessage returns the message type once the whole message is buffered, and -1 before
        // that.
        assertEquals(message.messageType(), in.beginMessage());
        return in;
    }

    @Test
    void hellosWithTheirExtensionsReadBack() throws Exception {
        List<HelloExtension> extensions = new ArrayList<>();
        extensions.add(new SignatureAlgorithmsExtension(SignatureScheme.getSupported()));
        extensions.add(new SupportedCurvesExtension(new int[] {23, 24}));
        extensions.add(new RenegotiationInfoExtension(new byte[] {1, 2, 3}));
        // An extension under type 0x1234 must come back as an Unknown holding its raw bytes, in
        // fourth place.
        extensions.add(new HelloExtension.Unknown(ExtensionType.get(0x1234), new byte[] {9, 8}));
        HandshakeComponent.Hello hello = new HandshakeComponent.Hello(true, ProtocolVersion.TLS12,
                new RandomBytes(random), new ByteArrayWrapper(true, random), new int[] {0x002F, 0x0035}, extensions);

        HandshakeInput in = receive(hello);
        HandshakeComponent.Hello read = new HandshakeComponent.Hello(true, in);
        in.endMessage();
        assertEquals(ProtocolVersion.TLS12, read.version);
        assertArrayEquals(hello.random.bytes, read.random.bytes);
        assertEquals(hello.sessionId, read.sessionId);
        assertArrayEquals(hello.suiteIds, read.suiteIds);
        // Order is kept: each of the four is checked at the index it was added.
        assertEquals(4, read.extensions.size());
        SignatureAlgorithmsExtension sigs = (SignatureAlgorithmsExtension) read.extensions.get(0);
        assertEquals(SignatureScheme.getSupported().toString(), sigs.getSignatureSchemes().toString());
        assertArrayEquals(new int[] {23, 24}, ((SupportedCurvesExtension) read.extensions.get(1)).getCurves());
        assertArrayEquals(new byte[] {1, 2, 3}, ((RenegotiationInfoExtension) read.extensions.get(2)).body);
        assertArrayEquals(new byte[] {9, 8}, ((HelloExtension.Unknown) read.extensions.get(3)).data);

        List<HelloExtension> renegotiation = new ArrayList<>(List.of(RenegotiationInfoExtension.EMPTY));
        // A server hello at TLSv1.0 with an empty session id, one suite id and only the empty
        // renegotiation extension.
        HandshakeComponent.Hello server = new HandshakeComponent.Hello(false, ProtocolVersion.TLS10,
                new RandomBytes(random), new ByteArrayWrapper(new byte[0]), new int[] {0x002F}, renegotiation);
        in = receive(server);
        read = new HandshakeComponent.Hello(false, in);
        in.endMessage();
        assertArrayEquals(new int[] {0x002F}, read.suiteIds);
        // find picks the extension by type; the empty one reads back with length 0.
        assertEquals(0, ((RenegotiationInfoExtension) HelloExtension.find(read.extensions, ExtensionType.RENEGOTIATION_INFO)).length);
    }

    @Test
    void certificateAndKeyExchangeMessagesReadBack() throws Exception {
        KeyStore ks = TestKeys.load("server");
        X509Certificate[] chain = TestKeys.chain("server");
        // The private key of the "server" entry signs; the leaf certificate's public key verifies.
        PrivateKey key = (PrivateKey) ks.getKey("server", TestKeys.PASSWORD);
        byte[] cr = new RandomBytes(random).bytes;
        byte[] sr = new RandomBytes(random).bytes;

        HandshakeInput in = receive(new HandshakeComponent.CertificateMsg(chain));
        assertArrayEquals(chain, new HandshakeComponent.CertificateMsg(in).chain);
        in.endMessage();

        SignatureScheme sha256Rsa = SignatureScheme.valueOf(4, 1, 1);
        // Three length-prefixed values make the DH parameters; the EC ones are given as raw bytes.
        byte[] dhParams = HandshakeComponent.concat(HandshakeComponent.lengthPrefixed(2, new byte[] {23}),
                HandshakeComponent.lengthPrefixed(2, new byte[] {5}), HandshakeComponent.lengthPrefixed(2, new byte[] {8}));
        byte[] ecParams = {3, 0, 23, 2, 4, 1};
        for (byte[] params : new byte[][] {dhParams, ecParams}) {
            // Reference equality sets the EC flag for the second array only.
            boolean ecdh = params == ecParams;
            in = receive(new HandshakeComponent.ServerKeyExchange(params, ecdh, ProtocolVersion.TLS12, sha256Rsa,
                    key, cr, sr, random));
            HandshakeComponent.ServerKeyExchange ske =
                    new HandshakeComponent.ServerKeyExchange(in, ecdh, ProtocolVersion.TLS12);
            in.endMessage();
            assertArrayEquals(params, ske.params);
            // The signature covers cr then sr; swapping them must fail to verify, so their order
            // is part of what is signed.
            assertTrue(ske.verify(chain[0].getPublicKey(), ProtocolVersion.TLS12, cr, sr));
            assertFalse(ske.verify(chain[0].getPublicKey(), ProtocolVersion.TLS12, sr, cr));
        }

        in = receive(new HandshakeComponent.CertificateVerify(ProtocolVersion.TLS12, sha256Rsa, key, cr, random));
        HandshakeComponent.CertificateVerify verify = new HandshakeComponent.CertificateVerify(in, ProtocolVersion.TLS12);
        assertTrue(verify.verify(ProtocolVersion.TLS12, chain[0].getPublicKey(), cr));

        HandshakeComponent.RsaClientKeyExchange cke =
                new HandshakeComponent.RsaClientKeyExchange(ProtocolVersion.TLS12, chain[0].getPublicKey(), random);
        in = receive(cke);
        // The premaster encrypted under the leaf's public key decrypts with the private key to the
        // same bytes.
        assertArrayEquals(cke.premaster,
                new HandshakeComponent.RsaClientKeyExchange(in, ProtocolVersion.TLS12, key, random).premaster);
        // a premaster naming another version is replaced
        in = receive(cke);
        assertFalse(Arrays.equals(cke.premaster,
                new HandshakeComponent.RsaClientKeyExchange(in, ProtocolVersion.TLS11, key, random).premaster));

        in = receive(new DHClientKeyExchange(BigInteger.valueOf(0x1234)));
        // A DH public value survives the round trip as the same BigInteger.
        assertEquals(BigInteger.valueOf(0x1234), new DHClientKeyExchange(in).toBigInteger());
        // an empty value is sent with its two-byte length, as its message length counts it
        HandshakeInput empty = new HandshakeInput();
        // Type byte 16, a three-byte length of 2, then a two-byte zero length: an empty value.
        empty.append(new byte[] {16, 0, 0, 2, 0, 0}, 0, 6);
        empty.beginMessage();
        // Resending it makes receive assert that the six bytes sent equal 4 plus the stated length
        // 2.
        receive(new DHClientKeyExchange(empty));
        ECDHClientKeyExchange point = new ECDHClientKeyExchange(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic());
        in = receive(point);
        assertArrayEquals(point.getEncodedPoint(), new ECDHClientKeyExchange(in).getEncodedPoint());
        in.endMessage();
    }

    @Test
    void requestDoneAndFinishedReadBack() throws Exception {
        X509Certificate ca = TestKeys.chain("server")[1];
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS12, ProtocolVersion.TLS10}) {
            HandshakeInput in = receive(new HandshakeComponent.CertificateRequest(new X509Certificate[] {ca}, version));
            HandshakeComponent.CertificateRequest request = new HandshakeComponent.CertificateRequest(in, version);
            in.endMessage();
            assertArrayEquals(new Object[] {ca.getSubjectX500Principal()}, request.getAuthorities());
            // Signature schemes are read only under TLSv1.2; under TLSv1.0 the field stays null.
            assertEquals(version == ProtocolVersion.TLS12, request.schemes != null);
        }
        HandshakeInput in = receive(new HandshakeComponent.Empty(HandshakeComponent.SERVER_HELLO_DONE));
        // Server hello done carries no body, so nothing is left to read after its header.
        assertEquals(0, in.available());
        in.endMessage();
        byte[] verifyData = new RandomBytes(random).bytes;
        in = receive(new HandshakeComponent.Finished(Arrays.copyOf(verifyData, 12)));
        // The verify data is the first 12 bytes of a longer random value and must read back
        // unchanged.
        assertArrayEquals(Arrays.copyOf(verifyData, 12), new HandshakeComponent.Finished(in).verifyData);
    }

    @Test
    void cutShortMessagesAreRefused() throws Exception {
        HandshakeComponent.Hello hello = new HandshakeComponent.Hello(true, ProtocolVersion.TLS12,
                new RandomBytes(random), new ByteArrayWrapper(true, random), new int[] {0x002F}, new ArrayList<>());
        byte[] bytes = send(hello);
        HandshakeInput partial = new HandshakeInput();
        // All but the last byte are buffered, so the message is incomplete and beginMessage
        // reports -1.
        partial.append(bytes, 0, bytes.length - 1);
        assertEquals(-1, partial.beginMessage());

        // a body shorter than its session id says
        byte[] cut = Arrays.copyOf(bytes, 4 + 40);
        // cut[3] is the low byte of the three-byte length; 40 makes the header match the 40 body
        // bytes kept, so the message begins and the failure comes from parsing past its end.
        cut[3] = 40;
        HandshakeInput in = new HandshakeInput();
        in.append(cut, 0, cut.length);
        in.beginMessage();
        // SSLException extends IOException; the inner check requires that exact subclass, not just
        // any I/O failure.
        assertInstanceOf(SSLException.class,
                assertThrows(IOException.class, () -> new HandshakeComponent.Hello(true, in)));

        // a message not read to its end
        HandshakeInput extra = receive(new HandshakeComponent.Finished(new byte[12]));
        // One byte of the twelve is read, leaving eleven, so endMessage must refuse.
        extra.getInt8();
        assertThrows(SSLException.class, extra::endMessage);
    }
}
