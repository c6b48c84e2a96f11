/*
 * Maps settings text to a strict mode. The static block indexes each constant by its upper-cased
 * value when the class loads, and getType upper-cases its input, so the match ignores case.
 * Anything unmatched, empty or null gives NONE, so the result is never null.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether a partial scan failure (FAILURE) or also a warning (FAIL_ON_WARNING) fails the check run. The
 * value is what the settings files hold and what the scan request carries.
 */
public enum CheckRunStrictMode {

    NONE("none"),
    FAILURE("failure"),
    /**
     * The value "warning" differs from the constant name, so lookups must go through getType
     * rather than valueOf: getType("warning") gives FAIL_ON_WARNING, while valueOf("warning")
     * throws IllegalArgumentException.
     */
    FAIL_ON_WARNING("warning");

    private static final Map<String, CheckRunStrictMode> CONSTANTS = new HashMap<>();
    private final String value;

    static {
        // Keyed by the upper-cased value, for example "WARNING" for FAIL_ON_WARNING, not by the
        // constant name.
        for (CheckRunStrictMode c : values()) {
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    CheckRunStrictMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive lookup of the settings value; null, empty or unknown text gives NONE.
     */
    public static CheckRunStrictMode getType(String value) {
        if (value != null && !value.isEmpty()) {
            CheckRunStrictMode constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return NONE;
    }
}
