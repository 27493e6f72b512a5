package com.ibm.jsse2;

/**
 * The 64-bit record sequence number of an AEAD cipher or a MAC.
 */
final class NonceSequence {
    long value;

    /** The current number, eight bytes big-endian. */
    byte[] next() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    void advance() {
        value++;
    }
}
