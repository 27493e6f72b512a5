package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * A hello extension; static methods read and write the list of them that
 * a hello message carries.
 */
abstract class HelloExtension {
    final ExtensionType extensionType;

    HelloExtension(ExtensionType extensionType) {
        this.extensionType = extensionType;
    }

    /** The length of the encoding, with the four bytes of type and length. */
    abstract int encodedLength();

    abstract void encode(HandshakeOutput out) throws IOException;

    /** An extension this provider does not read, kept as raw bytes. */
    static final class Unknown extends HelloExtension {
        final byte[] data;

        Unknown(ExtensionType type, byte[] data) {
            super(type);
            this.data = data;
        }

        @Override
        int encodedLength() {
            return 4 + data.length;
        }

        @Override
        void encode(HandshakeOutput out) throws IOException {
            out.putInt16(extensionType.id);
            out.putBytes16(data);
        }

        @Override
        public String toString() {
            return "Unsupported extension " + extensionType + ", data: " + new ByteArrayWrapper(data);
        }
    }

    /** Reads the extension list that ends a hello message, if it has one. */
    static List<HelloExtension> readList(HandshakeInput in) throws IOException {
        List<HelloExtension> list = new ArrayList<>();
        if (in.available() == 0) {
            return list;
        }
        int remaining = in.getInt16();
        if (remaining != in.available()) {
            throw new SSLProtocolException("Bad hello extensions length " + remaining);
        }
        while (remaining > 0) {
            ExtensionType type = ExtensionType.get(in.getInt16());
            int length = in.getInt16();
            if (length > in.available()) {
                throw new SSLProtocolException("Hello extension " + type + " is longer than its message");
            }
            HelloExtension ext;
            if (type == ExtensionType.SUPPORTED_CURVES) {
                ext = new SupportedCurvesExtension(in, length);
            } else if (type == ExtensionType.SIGNATURE_ALGORITHMS) {
                ext = new SignatureAlgorithmsExtension(in, length);
            } else if (type == ExtensionType.RENEGOTIATION_INFO) {
                ext = new RenegotiationInfoExtension(in, length);
            } else {
                byte[] data = new byte[length];
                in.read(data, 0, length);
                ext = new Unknown(type, data);
            }
            list.add(ext);
            remaining -= length + 4;
        }
        return list;
    }

    /** The length of the list's encoding: none for an empty list. */
    static int listLength(List<HelloExtension> list) {
        int length = 0;
        for (HelloExtension ext : list) {
            length += ext.encodedLength();
        }
        return list.isEmpty() ? 0 : length + 2;
    }

    static void writeList(HandshakeOutput out, List<HelloExtension> list) throws IOException {
        if (!list.isEmpty()) {
            out.putInt16(listLength(list) - 2);
            for (HelloExtension ext : list) {
                ext.encode(out);
            }
        }
    }

    /** The extension of the given type in the list, or null. */
    static HelloExtension find(List<HelloExtension> list, ExtensionType type) {
        for (HelloExtension ext : list) {
            if (ext.extensionType == type) {
                return ext;
            }
        }
        return null;
    }
}
