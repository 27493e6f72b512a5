/*
 * Stand-in for the outside ASN.1 object identifier class: an OID kept in
 * its dotted form.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {
    private final String dotted;

    public ObjectIdentifier(String dotted) {
        this.dotted = dotted;
    }

    @Override
    public String toString() {
        return dotted;
    }
}
