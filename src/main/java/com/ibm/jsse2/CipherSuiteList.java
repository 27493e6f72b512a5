/*
 * Holds an ordered list of cipher suites and lazily caches two shared instances: every suite the
 * JDK can run, and those of them on by default. Both cached lists keep the order of
 * CipherSuites.ALL. The caches are built under the class lock and dropped by clearAvailableCache,
 * so the next call rebuilds them.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A list of cipher suites, in order of preference.
 */
final class CipherSuiteList {
    private static CipherSuiteList supported;
    private static CipherSuiteList defaults;

    private final List<CipherSuites.CipherSuiteInfo> suites;

    CipherSuiteList(Collection<CipherSuites.CipherSuiteInfo> suites) {
        this.suites = new ArrayList<>(suites);
    }

    /** The named suites; a null list or an unknown name is an IllegalArgumentException. */
    CipherSuiteList(String[] names) {
        if (names == null) {
            throw new IllegalArgumentException("CipherSuites may not be null");
        }
        suites = new ArrayList<>(names.length);
        for (String name : names) {
            CipherSuites.CipherSuiteInfo suite = CipherSuites.valueOf(name);
            // A name that is in the table but whose bulk cipher the JDK cannot run is refused as
            // well.
            if (!suite.enabled) {
                throw new IllegalArgumentException("Cannot support " + name + " with the installed providers");
            }
            // Repeated names keep their first position; for example {B, A, B} gives [B, A].
            if (!suites.contains(suite)) {
                suites.add(suite);
            }
        }
    }

    static synchronized CipherSuiteList getDefault() {
        if (defaults == null) {
            defaults = new CipherSuiteList(CipherSuites.enabledOnes(true));
        }
        return defaults;
    }

    static synchronized CipherSuiteList getSupported() {
        if (supported == null) {
            supported = new CipherSuiteList(CipherSuites.enabledOnes(false));
        }
        return supported;
    }

    static synchronized void clearAvailableCache() {
        supported = null;
        defaults = null;
    }

    boolean contains(CipherSuites.CipherSuiteInfo suite) {
        return suites.contains(suite);
    }

    /**
     * A read-only view, so callers cannot change the list through it.
     */
    List<CipherSuites.CipherSuiteInfo> getSuites() {
        return Collections.unmodifiableList(suites);
    }

    String[] toStringArray() {
        String[] names = new String[suites.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suites.get(i).name;
        }
        return names;
    }
}
