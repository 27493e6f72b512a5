package com.ibm.jsse2;

import java.io.PrintStream;
import java.util.Locale;

/**
 * Debug output, switched on by the system property javax.net.debug
 * ("all", or a list of option names); off by default.
 */
public final class Debug {
    private static final String options =
            System.getProperty("javax.net.debug", "").toLowerCase(Locale.ROOT);

    private final String prefix;

    private Debug(String prefix) {
        this.prefix = prefix;
    }

    /** A Debug for the named component, or null when debug output is off. */
    public static Debug getInstance(String name) {
        if (options.isEmpty()) {
            return null;
        }
        return isOn(name) ? new Debug(name) : null;
    }

    /** Whether the named option is switched on. */
    public static boolean isOn(String option) {
        return !options.isEmpty()
                && (options.contains("all") || options.contains(option.toLowerCase(Locale.ROOT)));
    }

    public void println(String message) {
        System.err.println(prefix + ": " + message);
    }

    /** Prints a labelled byte array in hex. */
    static void println(PrintStream out, String label, byte[] data) {
        StringBuilder sb = new StringBuilder(label).append(": {");
        for (int i = 0; data != null && i < data.length; i++) {
            sb.append(i == 0 ? " " : ", ").append(data[i] & 0xff);
        }
        out.println(sb.append(" }"));
    }
}
