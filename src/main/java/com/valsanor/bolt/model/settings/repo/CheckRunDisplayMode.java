/*
 * Maps the settings text to a constant. The static block indexes every constant by its upper-cased
 * value once, when the class loads, and getType upper-cases its input before the lookup. Any text
 * without a match falls back to DIFF, so getType never returns null.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.HashMap;
import java.util.Map;

/**
 * How check runs show their findings, as written in the settings files.
 */
public enum CheckRunDisplayMode {

    DIFF("diff");

    /**
     * Filled only by the static block and read only by getType, so it does not change after the
     * class loads.
     */
    private static final Map<String, CheckRunDisplayMode> CONSTANTS = new HashMap<>();
    private final String value;

    static {
        for (CheckRunDisplayMode c : values()) {
            // Upper-casing both here and in getType makes the lookup case-insensitive: "Diff" and
            // "DIFF" both find DIFF.
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    CheckRunDisplayMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive lookup of the settings value; null, empty or unknown text gives DIFF.
     */
    public static CheckRunDisplayMode getType(String value) {
        if (value != null && !value.isEmpty()) {
            CheckRunDisplayMode constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return DIFF;
    }
}
