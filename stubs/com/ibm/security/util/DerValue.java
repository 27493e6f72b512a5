/*
 * Stand-in for the outside DER value class: one tag-length-value element.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.Arrays;

public class DerValue {
    static final byte TAG_BIT_STRING = 0x03;
    static final byte TAG_OCTET_STRING = 0x04;

    private final byte tag;
    private final byte[] content;

    public DerValue(byte[] encoded) throws IOException {
        this(encoded, 0);
    }

    DerValue(byte[] encoded, int offset) throws IOException {
        if (encoded.length - offset < 2) {
            throw new IOException("DER value too short");
        }
        tag = encoded[offset];
        int length = encoded[offset + 1] & 0xff;
        int pos = offset + 2;
        if (length > 0x80) {
            int count = length & 0x7f;
            if (count > 3 || pos + count > encoded.length) {
                throw new IOException("Bad DER length");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                length = (length << 8) | (encoded[pos++] & 0xff);
            }
        } else if (length == 0x80) {
            throw new IOException("Indefinite DER length");
        }
        if (pos + length > encoded.length) {
            throw new IOException("DER value longer than its data");
        }
        content = Arrays.copyOfRange(encoded, pos, pos + length);
    }

    byte[] contentOf(byte expectedTag) throws IOException {
        if (tag != expectedTag) {
            throw new IOException("DER tag " + tag + " where " + expectedTag + " was expected");
        }
        return content.clone();
    }

    /** The bits of a BIT STRING, the unused bits of its last byte cleared. */
    public BitArray getUnalignedBitString() throws IOException {
        byte[] bits = contentOf(TAG_BIT_STRING);
        if (bits.length == 0 || (bits[0] & 0xff) > 7) {
            throw new IOException("Bad BIT STRING");
        }
        byte[] value = Arrays.copyOfRange(bits, 1, bits.length);
        if (value.length > 0) {
            value[value.length - 1] &= (byte) (0xff << bits[0]);
        }
        return new BitArray(value);
    }
}
