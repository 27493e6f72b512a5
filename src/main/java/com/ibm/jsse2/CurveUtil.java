package com.ibm.jsse2;

import java.security.AlgorithmParameters;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Named elliptic curves and their parameters, through the JDK's EC
 * AlgorithmParameters.
 */
final class CurveUtil {
    private CurveUtil() {
    }

    /** The parameters of the named curve, or null where it is unknown. */
    static ECParameterSpec getECParameterSpec(String name) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec(name));
            return params.getParameterSpec(ECParameterSpec.class);
        } catch (Exception e) {
            return null;
        }
    }

    /** The name (or OID) of the named curve of the parameters, or null. */
    static String getCurveName(ECParameterSpec spec) {
        try {
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(spec);
            return params.getParameterSpec(ECGenParameterSpec.class).getName();
        } catch (Exception e) {
            return null;
        }
    }
}
