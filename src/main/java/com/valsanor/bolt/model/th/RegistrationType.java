/*
 * Lists the registration kinds and turns text into one of them, with OTHER as the catch-all.
 */
package com.valsanor.bolt.model.th;

import java.util.HashMap;
import java.util.Map;

public enum RegistrationType {

    OTHER,
    EXISTING_WS_ORG,
    UNKNOWN_WS_ORG;

    private final static Map<String, RegistrationType> CONSTANTS = new HashMap<>();

    static {
        for (RegistrationType c : values()) {
            CONSTANTS.put(c.toString(), c);
        }
    }

    /**
     * Null, empty or unmatched input returns OTHER, while "unknown_ws_org" matches UNKNOWN_WS_ORG
     * after upper-casing.
     */
    public static RegistrationType getType(String value) {
        if (value != null && !value.isEmpty()) {
            RegistrationType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }
}
