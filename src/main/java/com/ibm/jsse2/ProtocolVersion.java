package com.ibm.jsse2;

/**
 * A protocol version: its number (major << 8 | minor) and name.
 * The number is read as value, version and versionNumber alike.
 */
final class ProtocolVersion implements Comparable<ProtocolVersion> {
    static final ProtocolVersion NONE = new ProtocolVersion(-1, "NONE");
    static final ProtocolVersion HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
    static final ProtocolVersion SSL20_HELLO = HELLO;
    static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
    static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
    static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");
    static final ProtocolVersion TLS12 = new ProtocolVersion(0x0303, "TLSv1.2");
    static final ProtocolVersion DEFAULT = TLS12;
    static final ProtocolVersion DEFAULT_HELLO = TLS10;

    /** Protocol lists for the context: the default, the alternate and the restricted one. */
    static final String[] defaultProtocols = {TLS10.name, TLS11.name, TLS12.name};
    static final String[] alternateProtocols = {SSL30.name, TLS10.name, TLS11.name, TLS12.name};
    static final String[] restrictedProtocols = {TLS12.name};

    final int value;
    final int version;
    final int versionNumber;
    final byte major;
    final byte minor;
    final String name;

    private ProtocolVersion(int number, String name) {
        this.value = number;
        this.version = number;
        this.versionNumber = number;
        this.major = (byte) (number >>> 8);
        this.minor = (byte) number;
        this.name = name;
    }

    /** The version of the given name; an unknown name is an IllegalArgumentException. */
    static ProtocolVersion valueOf(String name) {
        for (ProtocolVersion v : new ProtocolVersion[] {SSL30, TLS10, TLS11, TLS12, HELLO}) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        if (NONE.name.equals(name)) {
            return NONE;
        }
        throw new IllegalArgumentException("Unsupported protocol: " + name);
    }

    static ProtocolVersion forName(String name) {
        return valueOf(name);
    }

    static ProtocolVersion fromName(String name) {
        return valueOf(name);
    }

    /** The version of the given wire bytes; an unknown one keeps its number. */
    static ProtocolVersion valueOf(int major, int minor) {
        int number = ((major & 0xff) << 8) | (minor & 0xff);
        for (ProtocolVersion v : new ProtocolVersion[] {SSL30, TLS10, TLS11, TLS12}) {
            if (v.value == number) {
                return v;
            }
        }
        return new ProtocolVersion(number, "Unknown-" + (major & 0xff) + "." + (minor & 0xff));
    }

    @Override
    public int compareTo(ProtocolVersion other) {
        return Integer.compare(value, other.value);
    }

    @Override
    public String toString() {
        return name;
    }
}
