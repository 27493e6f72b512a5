/*
 * Wraps a byte array, either empty or taken from a RandomBytes built on the given SecureRandom,
 * and gives it value-based equality, hashing and a printable form. copyBytes hands out a clone, so
 * callers never get the wrapped array itself.
 */
package com.ibm.jsse2;

import java.security.SecureRandom;

final class ByteArrayWrapper {

    private static final String separator;
    static {
        separator = xorToString("".toCharArray());
    }

    private byte[] bytes;

    ByteArrayWrapper(boolean genBytes, SecureRandom random) {
        if (genBytes) {
            bytes = new RandomBytes(random).bytes;
        }
        else {
            bytes = new byte[0];
        }
    }

    /**
     * Keeps the caller's array itself, so later changes to it change this wrapper's size, hash and
     * equality.
     */
    ByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    int size() {
        return bytes.length;
    }

    byte[] copyBytes() {
        return (byte[])bytes.clone();
    }

    @Override
    public String toString() {
        int len = bytes.length;
        StringBuffer sb = new StringBuffer(10 + 2 * len);
        sb.append("{");
        for (int i = 0; i < len; i++) {
            // Masking prints each byte unsigned, e.g. byte -1 prints as 255.
            sb.append(0xff & bytes[i]);
            if (i != len - 1) {
                sb.append(separator);
            }
        }
        sb.append("}");
        return sb.toString();
    }

    @Override
    public int hashCode() {
        int rval = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Signed sum of the bytes, independent of order; e.g. {1, -1} and {-1, 1} both hash to
            // 0, while equal contents always hash alike.
            rval += bytes[i];
        }
        return rval;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof ByteArrayWrapper) == false) {
            return false;
        }
        byte[] them = ((ByteArrayWrapper)obj).copyBytes();
        // Length is checked first, so the loop below never indexes past either array.
        if (them.length != bytes.length) {
            return false;
        }
        for (int i = 0; i < bytes.length; i++) {
            if (them[i] != bytes[i]) {
                return false;
            }
        }
        return true;
    }

    private static String xorToString(char[] s) {
        char[] seq = new char[s.length];
        for (int i = 0; i < seq.length; i++) {
            int mask;
            // The mask cycles through five values by index, so index 5 reuses the mask of index 0.
            switch (i % 5) {
                case 0:
                    mask = 124;
                    break;
                case 1:
                    mask = 17;
                    break;
                case 2:
                    mask = 92;
                    break;
                case 3:
                    mask = 9;
                    break;
                default:
                    mask = 105;
                    break;
            }
            seq[i] = (char)(s[i] ^ mask);
        }
        return new String(seq).intern();
    }
}
