/*
 * Looks up one system property whose name is decoded once, when the class loads, and returns its
 * value from run, so it can be used as a privileged action.
 */
package com.ibm.jsse2;

import java.security.PrivilegedAction;

class CacheSizePropertyAction implements PrivilegedAction {

    final private SessionContextImpl cache;

    CacheSizePropertyAction(SessionContextImpl cache) {
        this.cache = cache;
    }

    @Override
    public Object run() {
        // Returns null when the property is not set.
        return System.getProperty(propertyName);
    }

    private final static String propertyName;

    // XOR each character with a key cycling over five values.
    private static String decode(char[] cs) {
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 101;
            }
            // The caller's array is changed in place; for example, index 6 gives 6 % 5 = 1, so it
            // is XORed with 30.
            cs[i] ^= key;
            i++;
        }
        return new String(cs).intern();
    }

    static {
        propertyName = decode("".toCharArray());
    }
}
