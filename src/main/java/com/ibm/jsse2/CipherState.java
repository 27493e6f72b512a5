package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC and sequence number of one direction of a connection: the TLS
 * HMAC over the sequence number, content type, version, length and data
 * of each record.
 */
final class CipherState {
    /** The state before keys are agreed: no MAC. */
    static final CipherState NULL_STATE = new CipherState();

    // a sequence number this close to wrapping asks for a new handshake
    private static final long RENEGOTIATION_MARGIN = 0x100;

    private final Mac mac;
    private final ProtocolVersion version;
    private final int macLength;
    private final NonceSequence sequence = new NonceSequence();

    private CipherState() {
        mac = null;
        version = ProtocolVersion.NONE;
        macLength = 0;
    }

    CipherState(CipherSuites.CipherSuiteInfo suite, SecretKey key, ProtocolVersion version)
            throws GeneralSecurityException {
        this.version = version;
        if (suite.macAlgorithm == null) {
            mac = null;
            macLength = 0;
        } else {
            mac = Mac.getInstance(suite.macAlgorithm);
            mac.init(key);
            macLength = mac.getMacLength();
        }
    }

    int macLength() {
        return macLength;
    }

    /**
     * The MAC of a record's data; a simulated one, computed only to take
     * the same time, leaves the sequence number as it is.
     */
    byte[] computeMac(byte contentType, byte[] data, int offset, int length, boolean simulated) {
        if (mac == null) {
            return new byte[0];
        }
        updateHeader(contentType, length);
        mac.update(data, offset, length);
        return finish(simulated);
    }

    /** The MAC of the data between the buffer's position and limit, which ends at the limit. */
    byte[] computeMac(byte contentType, ByteBuffer data, boolean simulated) {
        if (mac == null) {
            return new byte[0];
        }
        updateHeader(contentType, data.remaining());
        mac.update(data);
        return finish(simulated);
    }

    private void updateHeader(byte contentType, int length) {
        mac.update(sequence.next());
        mac.update(contentType);
        mac.update((byte) (version.value >>> 8));
        mac.update((byte) version.value);
        mac.update((byte) (length >>> 8));
        mac.update((byte) length);
    }

    private byte[] finish(boolean simulated) {
        byte[] result = mac.doFinal();
        if (!simulated) {
            sequence.advance();
        }
        return result;
    }

    /** Whether the sequence number has wrapped: no further record may use it. */
    boolean isOverflowing() {
        return mac != null && sequence.value == -1L;
    }

    /** Whether the sequence number is near wrapping, so that new keys are due. */
    boolean needsRenegotiation() {
        return mac != null && Long.compareUnsigned(sequence.value, -RENEGOTIATION_MARGIN) >= 0;
    }

    /** Forgets the MAC key. */
    void dispose() {
        if (mac != null) {
            mac.reset();
        }
    }
}
