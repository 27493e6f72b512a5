package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * The handshake messages of a connection as sent and received, in order,
 * hashed as the Finished and CertificateVerify messages need them.
 */
final class HandshakeHash {
    private final ByteArrayOutputStream messages = new ByteArrayOutputStream();

    synchronized void update(byte[] data, int offset, int length) {
        messages.write(data, offset, length);
    }

    synchronized void reset() {
        messages.reset();
    }

    /** The number of bytes hashed so far. */
    synchronized int size() {
        return messages.size();
    }

    /** The first length bytes of the messages. */
    synchronized byte[] getMessages(int length) {
        return Arrays.copyOf(messages.toByteArray(), length);
    }

    /**
     * The hash of the first length bytes as the Finished message of the
     * version needs it: the PRF hash in TLS 1.2, else MD5 and SHA-1 one
     * after the other.
     */
    byte[] finishedHash(ProtocolVersion version, String prfHash, int length) {
        byte[] data = getMessages(length);
        try {
            if (version.value >= ProtocolVersion.TLS12.value) {
                return MessageDigest.getInstance(prfHash).digest(data);
            }
            return HandshakeComponent.concat(CryptoFactory.getMD5().digest(data), CryptoFactory.getSHA1().digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
