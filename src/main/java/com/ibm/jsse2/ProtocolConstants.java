package com.ibm.jsse2;

/**
 * The type of a hello extension: its id and name.
 */
final class ProtocolConstants {
    static final ProtocolConstants SUPPORTED_CURVES = new ProtocolConstants(10, "elliptic_curves");
    static final ProtocolConstants SIGNATURE_ALGORITHMS = new ProtocolConstants(13, "signature_algorithms");
    static final ProtocolConstants RENEGOTIATION_INFO = new ProtocolConstants(0xff01, "renegotiation_info");

    private static final ProtocolConstants[] known =
            {SUPPORTED_CURVES, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO};

    final int id;
    final String name;

    private ProtocolConstants(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The type of the given id; an unknown one gets a type of its own. */
    static ProtocolConstants get(int id) {
        for (ProtocolConstants type : known) {
            if (type.id == id) {
                return type;
            }
        }
        return new ProtocolConstants(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
