/*
 * Models the supported-curves hello extension as an array of 16-bit curve ids, built from a given
 * array or parsed from handshake input, and encodes it back as type, extension length, list length
 * and the ids. Static tables built at class load map ids to curve names and names back to ids, and
 * EMPTY holds the default id list that isSupported checks against. Further static checks filter
 * single ids and id pairs by ProviderSettings.curveLevel and curveMode, printing the reason to the
 * debug channel when it is enabled.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.spec.ECParameterSpec;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLProtocolException;

final class SupportedCurvesExtension extends HelloExtension {
    final static SupportedCurvesExtension    EMPTY;

    final static Debug                    debug;

    /**
     * The array constructor stores the caller's array as is, and getCurves returns it, so both
     * sides see the same array.
     */
    final private int[] curves;

    /**
     * These two ids have no entry in curveNames, so toString prints fixed labels for them instead
     * of a name.
     */
    private static final int EXPLICIT_CHAR2_ID = 0xff01;
    private static final int EXPLICIT_PRIME_ID = 0xff02;

    // Indexed by curve id; index 0 is unused
    private static final String[] curveNames;

    /**
     * Reverse of curveNames, filled in the static block from index 1 upward.
     */
    private static final Map<String,Integer> curveIds;

    /**
     * Fixed once at class load from ProviderSettings; it decides which list EMPTY is built from.
     */
    private static final boolean ecAvailable;

    SupportedCurvesExtension(int[] curves) {
        super(ExtensionType.SUPPORTED_CURVES);
        this.curves = curves;
    }

    SupportedCurvesExtension(HandshakeInput input, int len) throws IOException {
        super(ExtensionType.SUPPORTED_CURVES);
        int listLen = input.getInt16();
        // len must be even and equal listLen + 2; for example 3 curves give listLen 6 and require
        // len 8, which also forces listLen to be even.
        if (((len & 1) != 0) || (listLen + 2) != len) {
            throw new SSLProtocolException(strings[12]
                                                                             + extensionType
                                                                             + strings[13]);
        }

        // Each id takes two bytes, so listLen 6 yields 3 ids.
        curves = new int[listLen >> 1];
        for (int i = 0; i < curves.length; i++) {
            curves[i] = input.getInt16();
        }
    }

    boolean contains(int curveId) {
        for (int type : curves) {
            if (curveId == type) {
                return true;
            }
        }

        return false;
    }

    int[] getCurves() {
        return curves;
    }

    @Override
	int encodedLength() {
        // Two bytes per id plus six for type and lengths, so 3 curves encode as 12 bytes.
        return (curves.length << 1) + 6;
    }

    @Override
	void encode(HandshakeOutput output) throws IOException {
        output.putInt16(extensionType.id);

        int dataLen = curves.length << 1;
        output.putInt16(dataLen + 2); // the length of the extension data
        output.putInt16(dataLen); // the data length

        for (int namedCurve : curves) {
            output.putInt16(namedCurve);
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(strings[8]
                                        + extensionType
                                        + strings[11]);
        boolean first = true;
        for (int curveId : curves) {
            if (first) {
                first = false;
            } else {
                builder.append(strings[10]);
            }
            // A known id is shown as the first space-separated token of its ECParameterSpec text
            // when CurveUtil has a spec, otherwise as the table name; an unknown id gets one of
            // the explicit labels or strings[6] followed by the number.
            String curveName = getCurveName(curveId);
            if (curveName != null) {
                ECParameterSpec ecSpec = CurveUtil.getECParameterSpec(curveName);
                if (ecSpec != null) {
                    builder.append(ecSpec.toString().split(" ")[0]);
                } else {
                    builder.append(curveName);
                }
            } else {
                if (curveId == EXPLICIT_CHAR2_ID) {
                    builder.append(strings[7]);
                } else if (curveId == EXPLICIT_PRIME_ID) {
                    builder.append(strings[9]);
                } else {
                    builder.append(strings[6]
                                                    + curveId);
                }
            }
        }
        builder.append("");
        return builder.toString();
    }

    static boolean isSupported(int id) {
        // The id must lie inside the name table, with 0 excluded, and also appear in EMPTY's list.
        return id > 0 && id < curveNames.length && EMPTY.contains(id);
    }

    /**
     * Returns the curve id of the specified named curve from the named curve
     * spec or -1 if the curve id is unsupported/not defined.
     */
    static int getCurveId(ECParameterSpec curve) {
        String name = CurveUtil.getCurveName(curve);
        if (name == null) {
            return -1;
        }

        // Names found by CurveUtil but absent from the map also yield -1.
        Integer index = curveIds.get(name);

        return index == null ? -1 : index.intValue();
    }

    static String getCurveName(int id) {
        return id > 0 && id < curveNames.length ? curveNames[id] : null;
    }

    static boolean isAllowedByTlsVersion(int id) {
        boolean allowed = true;
        // Level 1 admits only ids 23 and 24, level 2 only id 24, and any other level admits every
        // id; for example id 25 fails under level 1.
        if (ProviderSettings.curveLevel == 1) {
            allowed = (id == 23 || id == 24);
            if (!allowed) {
                if (debug != null && Debug.isOn(strings[2])) {
                    debug.println(strings[14]);
                    debug.println(strings[4]);
                }
            }
        } else if (ProviderSettings.curveLevel == 2) {
            allowed = (id == 24);
            if (!allowed) {
                if (debug != null && Debug.isOn(strings[2])) {
                    debug.println(strings[14]);
                    debug.println(strings[5]);
                }
            }
        }
        return allowed;
    }

    static boolean isPairAllowed(int id1, int id2) {
        boolean allowed = true;
        // id2 sets a floor for id1: with id2 23, id1 must be 23 or 24; with id2 24, id1 must be
        // 24; any other id2 allows every id1, so isPairAllowed(23, 24) is false while
        // isPairAllowed(24, 23) is true.
        if (id2 == 23) {
            allowed = (id1 == 23 || id1 == 24);
            if (!allowed) {
                if (debug != null && Debug.isOn(strings[2])) {
                    debug.println(strings[3]);
                    debug.println(strings[4]);
                }
            }
        } else if (id2 == 24) {
            allowed = (id1 == 24);
            if (!allowed) {
                if (debug != null && Debug.isOn(strings[2])) {
                    debug.println(strings[3]);
                    debug.println(strings[5]);
                }
            }
        }
        return allowed;
    }

    static boolean isAllowedByMode(int id) {
        // Only modes 1 and 2 restrict ids, and then to the inclusive range 15 to 25; for example
        // id 14 is rejected and id 25 accepted.
        if (ProviderSettings.curveMode != 1 && ProviderSettings.curveMode != 2) {
            return true;
        } else if (id >= 15 && id <= 25) {
            return true;
        } else {
            if (debug != null && Debug.isOn(strings[2])) {
                debug.println(strings[1]);
                debug.println(strings[0]);
            }
            return false;
        }
    }

    private static final String[] strings;
    static {
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        ecAvailable = ProviderSettings.isEcAvailable();
        int[] x;
        // The list chosen here becomes EMPTY, the reference set isSupported checks.
        if (!ecAvailable) {
            x = new int[]{};
        } else {
            x = new int[]{};
        }
        EMPTY = new SupportedCurvesExtension(x);
        debug = Debug.getInstance(decode(""));
        curveNames = new String[] {
            null,
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
        curveIds = new HashMap<String,Integer>();
        // Index 0 is skipped so ids start at 1, matching the id > 0 checks in getCurveName and
        // isSupported.
        for (int i = 1; i < curveNames.length; i++) {
            curveIds.put(curveNames[i], i);
        }
    }

    // Removes the XOR mask from a stored string
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        // A one-character input gets an extra XOR with 0x16 on its only character before the
        // positional loop below.
        if (cs.length == 1) {
            cs[0] ^= 0x16;
        }
        for (int n = 0; n < cs.length; n++) {
            switch (n % 5) {
                case 0: cs[n] ^= 78; break;
                case 1: cs[n] ^= 18; break;
                case 2: cs[n] ^= 92; break;
                case 3: cs[n] ^= 85; break;
                default: cs[n] ^= 22;
            }
        }
        return new String(cs).intern();
    }
}
