package com.ibm.jsse2;

/**
 * Record-layer switches read from system properties.
 */
interface DebugFlags {
    /**
     * Whether application data in TLS 1.0 CBC records is split 1/n-1
     * against chosen-plaintext attacks (jsse.enableCBCProtection, default true).
     */
    boolean enableCbcProtection = !"false".equalsIgnoreCase(
            System.getProperty("jsse.enableCBCProtection", "true"));
}
