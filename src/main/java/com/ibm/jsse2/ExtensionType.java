package com.ibm.jsse2;

/**
 * The type of a hello extension: its id and name.
 */
final class ExtensionType {
    static final ExtensionType SUPPORTED_CURVES = new ExtensionType(10, "elliptic_curves");
    static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(13, "signature_algorithms");
    static final ExtensionType RENEGOTIATION_INFO = new ExtensionType(0xff01, "renegotiation_info");

    private static final ExtensionType[] known =
            {SUPPORTED_CURVES, SIGNATURE_ALGORITHMS, RENEGOTIATION_INFO};

    final int id;
    final String name;

    private ExtensionType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The type of the given id; an unknown one gets a type of its own. */
    static ExtensionType get(int id) {
        for (ExtensionType type : known) {
            if (type.id == id) {
                return type;
            }
        }
        return new ExtensionType(id, "type_" + id);
    }

    @Override
    public String toString() {
        return name;
    }
}
