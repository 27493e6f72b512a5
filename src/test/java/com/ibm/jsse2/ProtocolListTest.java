/*
 * Checks how ProtocolList parses version names into a sorted set with a minimum and maximum, and
 * what its defaults hold.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ProtocolListTest {
    @Test
    void namesAreSortedAndSslv3IsDroppedByDefault() {
        // SSLv3 is given but dropped, and the names come back in version order, not input order.
        ProtocolList list = new ProtocolList(new String[] {"TLSv1.2", "SSLv3", "TLSv1"});
        assertSame(ProtocolVersion.TLS10, list.minimum);
        assertSame(ProtocolVersion.TLS12, list.maximum);
        assertArrayEquals(new String[] {"TLSv1", "TLSv1.2"}, list.getNames());
        assertFalse(list.contains(ProtocolVersion.SSL30));
        // TLSv1.1 is not listed, so the floor falls to the next lower entry, TLSv1.
        assertSame(ProtocolVersion.TLS10, list.floorProtocol(ProtocolVersion.TLS11));
        // A list of SSLv3 alone would be empty after the drop, so it is refused.
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"SSLv3"}));
    }

    @Test
    void unknownOrMissingNamesAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {"TLSv9"}));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList(new String[] {null}));
        assertThrows(IllegalArgumentException.class, () -> new ProtocolList((String[]) null));
        assertThrows(IllegalArgumentException.class, () -> ProtocolVersion.forName("TLSv9"));
    }

    @Test
    void defaultListsHoldTlsVersionsOnly() {
        assertArrayEquals(new String[] {"TLSv1", "TLSv1.1", "TLSv1.2"}, ProtocolList.getDefault().getNames());
        // select(false) holds one name; select(true) returns the default object itself.
        assertEquals(1, ProtocolList.select(false).getNames().length);
        assertSame(ProtocolList.getDefault(), ProtocolList.select(true));
    }
}
