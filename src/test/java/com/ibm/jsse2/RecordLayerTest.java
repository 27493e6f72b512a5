/*
 * Round-trips records through the CBC record layer. write() takes each plaintext through an
 * OutputRecord, adding the MAC, encrypting and flushing it to a byte stream, with one CipherState
 * and one cipher for all records. The tests read the stream back through AppRecord and decrypt
 * with matching reader state. They check the plaintext, the length a buffered decrypt returns, and
 * that flipping a byte fails.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordLayerTest {
    /**
     * Writer and reader both build their state from these constants, so each test's two sides
     * agree.
     */
    private static final CipherSuites.CipherSuiteInfo SUITE = CipherSuites.valueOf("TLS_RSA_WITH_AES_128_CBC_SHA");
    private static final SecretKeySpec KEY = new SecretKeySpec(new byte[16], "AES");
    private static final SecretKeySpec MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");
    private static final IvParameterSpec IV = new IvParameterSpec(new byte[16]);

    /** Two records of the given plaintexts, written as the socket writes them. */
    private static byte[] write(ProtocolVersion version, byte[]... plaintexts) throws Exception {
        CipherState state = new CipherState(SUITE, MAC_KEY, version);
        SslCipher cipher = SslCipher.create(version, SUITE, KEY, IV, new SecureRandom(), true);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputRecord record = new OutputRecord((byte) 23);
        record.setRecordVersion(version);
        for (byte[] plaintext : plaintexts) {
            record.write(plaintext);
            record.addMac(state);
            // Encryption follows the MAC, so the MAC is inside the ciphertext.
            record.encryptBody(cipher);
            record.flushTo(wire, false, null);
        }
        return wire.toByteArray();
    }

    private static AppRecord reader(ByteArrayInputStream wire) throws Exception {
        AppRecord record = new AppRecord();
        record.read(wire, null);
        return record;
    }

    @Test
    void encryptedRecordsReadBackInTls12AndTls10() throws Exception {
        byte[] first = "first record".getBytes(StandardCharsets.US_ASCII);
        byte[] second = "a second, longer record of application data".getBytes(StandardCharsets.US_ASCII);
        for (ProtocolVersion version : new ProtocolVersion[] {ProtocolVersion.TLS12, ProtocolVersion.TLS10}) {
            ByteArrayInputStream wire = new ByteArrayInputStream(write(version, first, second));
            CipherState state = new CipherState(SUITE, MAC_KEY, version);
            // TLSv1.2 records carry their own IV, so the reader gets null; under TLSv1.0 the
            // reader must start from the writer's IV.
            SslCipher cipher = SslCipher.create(version, SUITE, KEY,
                    version == ProtocolVersion.TLS10 ? IV : null, new SecureRandom(), false);
            for (byte[] expected : new byte[][] {first, second}) {
                AppRecord record = reader(wire);
                assertEquals(23, record.contentType());
                record.decrypt(state, cipher);
                assertArrayEquals(expected, record.readAllBytes(), version.name);
            }
            // Both records are consumed, so reading a third hits the end of the stream.
            assertThrows(EOFException.class, () -> reader(wire));
        }
    }

    /** A record in a buffer, as the engine writes it, decrypts to its plaintext and length. */
    @Test
    void bufferedRecordDecryptsToItsLength() throws Exception {
        byte[] plaintext = "thirty bytes: data and its MAC".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(128);
        record.put(plaintext).flip();
        // Encrypts in place; the 128-byte buffer leaves room for what the record gains.
        SslCipher.create(ProtocolVersion.TLS12, SUITE, KEY, null, new SecureRandom(), true).encrypt(record, (byte) 23);
        // Flip so the decrypting cipher reads the record just written.
        record.flip();
        SslCipher cipher = SslCipher.create(ProtocolVersion.TLS12, SUITE, KEY, null, new SecureRandom(), false);
        // decrypt returns the plaintext length, 30, and leaves the plaintext at the start of the
        // array.
        assertEquals(plaintext.length, cipher.decrypt(record, 20, (byte) 23));
        assertArrayEquals(plaintext, Arrays.copyOf(record.array(), plaintext.length));
    }

    @Test
    void aChangedByteIsABadRecord() throws Exception {
        byte[] wire = write(ProtocolVersion.TLS12, new byte[100]);
        // One body byte past the five-byte header and the record's last byte are each flipped in
        // turn.
        for (int index : new int[] {5 + 20, wire.length - 1}) {
            byte[] changed = wire.clone();
            changed[index] ^= 1;
            AppRecord record = reader(new ByteArrayInputStream(changed));
            SslCipher cipher = SslCipher.create(ProtocolVersion.TLS12, SUITE, KEY, null, new SecureRandom(), false);
            // Either change must surface as BadPaddingException, the same failure for both.
            assertThrows(BadPaddingException.class,
                    () -> record.decrypt(new CipherState(SUITE, MAC_KEY, ProtocolVersion.TLS12), cipher));
        }
    }
}
