/*
 * Stand-in for the outside bit array class: the bits of a DER BIT STRING,
 * most significant bit of the first byte first.
 */
package com.ibm.security.util;

public final class BitArray {
    private final byte[] bits;

    BitArray(byte[] bits) {
        this.bits = bits;
    }

    public byte[] toByteArray() {
        return bits.clone();
    }
}
