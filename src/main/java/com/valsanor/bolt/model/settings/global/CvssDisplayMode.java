/*
 * Maps stored text to a CVSS display mode through a table keyed by each constant's upper-cased
 * value, which is filled once when the enum loads.
 */
package com.valsanor.bolt.model.settings.global;

import java.util.HashMap;
import java.util.Map;

public enum CvssDisplayMode {

    OTHER("other"),
    VER_2_0("2.0"),
    VER_3_0("3.0");

    private static final Map<String, CvssDisplayMode> CONSTANTS = new HashMap<>();
    private final String value;

    static {
        for (CvssDisplayMode c : values()) {
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "3.0" gives VER_3_0. Null, empty or unknown text falls back to
     * OTHER rather than failing.
     */
    public static CvssDisplayMode getType(String value) {
        if (value != null && !value.isEmpty()) {
            CvssDisplayMode constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }

    private CvssDisplayMode(String value) {
        this.value = value;
    }

}
