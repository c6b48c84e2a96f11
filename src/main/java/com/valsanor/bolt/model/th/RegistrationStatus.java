/*
 * Lists registration outcomes and maps text to them case-insensitively, falling back to OTHER.
 */
package com.valsanor.bolt.model.th;

import java.util.HashMap;
import java.util.Map;

public enum RegistrationStatus {

    OTHER,
    REGISTRATION,
    MULTIPLE_GH_ACCOUNT,
    VERIFICATION_NEEDED,
    SUCCESS,
    MULTIPLE_APPLICATION_ON_GH_ACCOUNT;

    private final static Map<String, RegistrationStatus> CONSTANTS = new HashMap<>();

    static {
        for (RegistrationStatus c : values()) {
            CONSTANTS.put(c.toString(), c);
        }
    }

    /**
     * Upper-cases the input before the lookup, so "success" yields SUCCESS. Null, empty or unknown
     * text such as "done" yields OTHER rather than null.
     */
    public static RegistrationStatus getType(String value) {
        if (value != null && !value.isEmpty()) {
            RegistrationStatus constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }
}
