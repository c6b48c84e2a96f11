/*
 * Environment kinds, each with a string value, plus a lenient lookup that turns text into a
 * constant.
 */
package com.valsanor.bolt.model.ws;

import java.util.HashMap;
import java.util.Map;

public enum EnvironmentType {

    /**
     * Fallback type, shares the cloud/saas value.
     */
    OTHER("saas"),

    /**
     * Cloud/saas.
     */
    SAAS("saas"),

    /**
     * On-premise.
     */
    ON_PREMISE("onPremise");

    /**
     * Keyed by constant name, so getType matches names regardless of case by uppercasing its input
     * first.
     */
    private static final Map<String, EnvironmentType> CONSTANTS = new HashMap<>();
    private static final Map<String, EnvironmentType> CONSTANTS_VALUES = new HashMap<>();

    static {
        for (EnvironmentType c : values()) {
            CONSTANTS.put(c.toString(), c);
        }
        for (EnvironmentType c : values()) {
            // OTHER and SAAS share a value and SAAS is put later, so it overwrites OTHER: looking
            // up "saas" yields SAAS.
            CONSTANTS_VALUES.put(c.getValue().toLowerCase(), c);
        }
    }

    private final String value;

    EnvironmentType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Tries the constant name first, so "on_premise" gives ON_PREMISE, then the value, so
     * "OnPremise" gives ON_PREMISE. Null, empty or unmatched input falls back to OTHER.
     */
    public static EnvironmentType getType(String value) {
        if (!(value == null || value.isEmpty())) {
            EnvironmentType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        if (!(value == null || value.isEmpty())) {
            EnvironmentType constant = CONSTANTS_VALUES.get(value.toLowerCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }

}
