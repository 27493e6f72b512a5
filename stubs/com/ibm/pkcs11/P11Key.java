/*
 * Stand-in for the outside PKCS#11 key class (a key held in a hardware
 * token). No token is present here, so no instance is ever made; the
 * provider only tests for it and asks it to release its native object.
 */
package com.ibm.pkcs11;

import java.security.Key;

public abstract class P11Key implements Key {
    private static final long serialVersionUID = 1L;

    /** Releases the token's object; a key without a token holds none. */
    public void rm() {
    }
}
