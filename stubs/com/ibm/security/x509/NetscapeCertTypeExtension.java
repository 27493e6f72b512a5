/*
 * Stand-in for the outside Netscape certificate type extension: its bits
 * read by name.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {
    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier("2.16.840.1.113730.1.1");

    private static final List<String> NAMES = Arrays.asList("ssl_client", "ssl_server",
            "s_mime", "object_signing", "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca");

    private final byte[] bits;

    public NetscapeCertTypeExtension(byte[] bits) {
        this.bits = bits.clone();
    }

    /** Whether the named bit is set; an unknown name is an IOException. */
    public Object get(String name) throws IOException {
        int index = NAMES.indexOf(name);
        if (index < 0) {
            throw new IOException("Unknown Netscape certificate type: " + name);
        }
        return bits.length > 0 && (bits[0] & (0x80 >> index)) != 0;
    }
}
