/*
 * Names the kinds of rule context and converts text to them, returning OTHER when nothing fits.
 */
package com.valsanor.bolt.model.th.rules;

import java.util.HashMap;
import java.util.Map;

public enum RuleContextType {
    OTHER,
    PUSH_LIMIT;

    private final static Map<String, RuleContextType> CONSTANTS = new HashMap<>();

    static {
        for (RuleContextType c : values()) {
            CONSTANTS.put(c.toString(), c);
        }
    }

    /**
     * Ignores case by upper-casing first, so "push_limit" gives PUSH_LIMIT, while null or "" gives
     * OTHER.
     */
    public static RuleContextType getType(String value) {
        if (value != null && !value.isEmpty()) {
            RuleContextType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }
}
