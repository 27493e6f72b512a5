package com.ibm.jsse2;

/**
 * Record-layer switches read from system or security properties.
 */
interface RecordSettings {
    /**
     * Whether application data in TLS 1.0 CBC records is split 1/n-1
     * against chosen-plaintext attacks (jsse.enableCBCProtection, default true).
     */
    boolean enableCbcProtection = IBMJSSEProvider2.flag("jsse.enableCBCProtection", "true");
}
