package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;

/**
 * The compliance modes and levels, read once from system properties or,
 * where a system property is not set, from security properties
 * (com.ibm.jsse2.constraints.NAME); each is 0 or off by default.
 */
final class ConstraintSettings {
    private static final int mode = intSetting("mode");
    private static final int level = intSetting("level");
    private static final int parameterMode = intSetting("parameterMode");
    private static final int parameterLevel = intSetting("parameterLevel");
    private static final int sp800131Mode = intSetting("sp800131Mode");
    private static final int suiteBMode = intSetting("suiteBMode");
    private static final int protocolMode = intSetting("protocolMode");
    private static final int tlsV12Level = intSetting("tlsV12Level");
    private static final boolean tlsV1Only = Boolean.parseBoolean(setting("tlsV1Only"));
    private static final boolean alternateSuites = Boolean.parseBoolean(setting("alternateSuites"));
    private static final String cipherSuites = setting("cipherSuites");

    private ConstraintSettings() {
    }

    private static String setting(String name) {
        return property("com.ibm.jsse2.constraints." + name);
    }

    private static int intSetting(String name) {
        return intProperty("com.ibm.jsse2.constraints." + name);
    }

    /** The system property of the key or, where it is not set, the security property. */
    static String property(final String key) {
        return AccessController.doPrivileged((PrivilegedAction<String>) () -> {
            String value = System.getProperty(key);
            return value != null ? value : Security.getProperty(key);
        });
    }

    /** The property of the key as a number, 0 where it is not set or not a number. */
    static int intProperty(String key) {
        String value = property(key);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int getMode() {
        return mode;
    }

    static int getLevel() {
        return level;
    }

    static int getParameterMode() {
        return parameterMode;
    }

    static int getParameterLevel() {
        return parameterLevel;
    }

    static int getSp800131Mode() {
        return sp800131Mode;
    }

    static int getSuiteBMode() {
        return suiteBMode;
    }

    static int protocolMode() {
        return protocolMode;
    }

    static int tlsV12Level() {
        return tlsV12Level;
    }

    static boolean tlsV1Only() {
        return tlsV1Only;
    }

    static boolean useAlternateSuites() {
        return alternateSuites;
    }

    /** The configured list (comma separated), or null where none is set. */
    static String[] getCipherSuites() {
        return cipherSuites == null ? null : cipherSuites.trim().split("\\s*,\\s*");
    }
}
