/*
 * Stand-in for the outside DER input stream: reads the first element of a
 * DER encoding.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream {
    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    public byte[] getOctetString() throws IOException {
        return new DerValue(data, 0).contentOf(DerValue.TAG_OCTET_STRING);
    }
}
