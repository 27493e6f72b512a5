package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * The input record: reads one record, decrypts it, checks and strips its
 * MAC and hands handshake data to the handshake hash. What is read of it
 * afterwards is the record's plaintext.
 */
final class AppRecord extends ByteArrayInputStream {
    static final int HEADER_SIZE = 5;
    static final int MAX_PLAINTEXT = 16384;
    // a ciphertext may grow by 2048 bytes over its plaintext
    static final int MAX_LENGTH = MAX_PLAINTEXT + 2048;

    private HandshakeHash handshakeHash;
    // the hash that got this record's data, if one did
    private HandshakeHash hashedInto;
    private ProtocolVersion helloVersion = ProtocolVersion.DEFAULT_HELLO;
    private boolean formatChecks;
    private boolean appDataValid;
    private byte contentType;

    AppRecord() {
        super(new byte[HEADER_SIZE + MAX_LENGTH]);
        pos = count = HEADER_SIZE;
    }

    void setHandshakeHash(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    HandshakeHash getHandshakeHash() {
        return handshakeHash;
    }

    /** Whether the record's handshake data went to the given hash. */
    boolean wasHashedInto(HandshakeHash hash) {
        return hashedInto == hash;
    }

    void setHelloVersion(ProtocolVersion helloVersion) {
        this.helloVersion = helloVersion;
    }

    ProtocolVersion getHelloVersion() {
        return helloVersion;
    }

    /** Checks that the records look like TLS: a known content type and version 3.x. */
    void enableFormatChecks() {
        formatChecks = true;
    }

    void setAppDataValid(boolean appDataValid) {
        this.appDataValid = appDataValid;
    }

    /** Whether the record holds application data to be read. */
    boolean isReady() {
        return appDataValid;
    }

    byte contentType() {
        return contentType;
    }

    /**
     * Reads one record: an EOFException where the stream ends before it
     * begins or within it, an SSLException where it is not a TLS record.
     */
    void read(InputStream in, OutputStream out) throws IOException {
        readFully(in, 0, HEADER_SIZE);
        contentType = buf[0];
        int length = ((buf[3] & 0xff) << 8) | (buf[4] & 0xff);
        if (formatChecks && (contentType < 20 || contentType > 23 || buf[1] != 3)) {
            if ((buf[0] & 0x80) != 0 && buf[2] == 1) {
                throw new SSLException("SSLv2 hello messages are not supported");
            }
            throw new SSLException("Unrecognized SSL message, plaintext connection?");
        }
        if (length > MAX_LENGTH) {
            throw new SSLProtocolException("Record length " + length + " is too large");
        }
        readFully(in, HEADER_SIZE, length);
        pos = HEADER_SIZE;
        count = HEADER_SIZE + length;
    }

    private void readFully(InputStream in, int offset, int length) throws IOException {
        while (length > 0) {
            int n = in.read(buf, offset, length);
            if (n < 0) {
                throw new EOFException("SSL peer shut down incorrectly");
            }
            offset += n;
            length -= n;
        }
    }

    /**
     * Decrypts the record and checks and strips its MAC; a bad padding or
     * MAC is a BadPaddingException.
     */
    void decrypt(CipherState state, SslCipher cipher) throws BadPaddingException {
        int length = count - HEADER_SIZE;
        int macLength = state.macLength();
        if (!cipher.isNullCipher()) {
            if (!cipher.canDecrypt(macLength, length)) {
                throw new BadPaddingException("Invalid record length " + length);
            }
            length = cipher.decrypt(buf, HEADER_SIZE, length, macLength, contentType);
        }
        if (macLength > 0) {
            if (length < macLength) {
                throw new BadPaddingException("Record too short for its MAC");
            }
            length -= macLength;
            byte[] expected = state.computeMac(contentType, buf, HEADER_SIZE, length, false);
            int macOffset = HEADER_SIZE + length;
            if (!MessageDigest.isEqual(expected, Arrays.copyOfRange(buf, macOffset, macOffset + macLength))) {
                throw new BadPaddingException("Bad record MAC");
            }
        }
        count = HEADER_SIZE + length;
        hashedInto = null;
        if (contentType == 22 && handshakeHash != null) {
            int start = skipHelloRequests(buf, HEADER_SIZE, count);
            handshakeHash.update(buf, start, count - start);
            hashedInto = handshakeHash;
        }
    }

    /** Where the hello requests at the start of the data end: they are not hashed. */
    static int skipHelloRequests(byte[] buf, int start, int count) {
        while (count - start >= 4 && buf[start] == 0 && buf[start + 1] == 0
                && buf[start + 2] == 0 && buf[start + 3] == 0) {
            start += 4;
        }
        return start;
    }

    /** Drops what is left of the record. */
    @Override
    public void close() {
        pos = count;
        appDataValid = false;
    }

    static String contentName(byte contentType) {
        switch (contentType) {
            case 20:
                return "Change Cipher Spec";
            case 21:
                return "Alert";
            case 22:
                return "Handshake";
            case 23:
                return "Application Data";
            default:
                return "contentType = " + contentType;
        }
    }
}
