/*
 * Maps stored text to a repository configuration mode through a table keyed by each constant's
 * upper-cased value, which is filled once when the enum loads.
 */
package com.valsanor.bolt.model.settings.global;

import java.util.HashMap;
import java.util.Map;

public enum RepoConfigMode {

    OTHER("other"),
    CREATE_PR("createOnboardingPR"),
    CREATE_MR("createOnboardingMR"),
    PUSH_LORLERIX_FILE("pushLorlerixFile"),
    NO_LORLERIX_FILE("noLorlerixFile");

    private static final Map<String, RepoConfigMode> CONSTANTS = new HashMap<>();
    private final String value;

    static {
        for (RepoConfigMode c : values()) {
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Case is ignored, so "createonboardingpr" gives CREATE_PR. Null, empty or unmatched text
     * returns OTHER rather than null.
     */
    public static RepoConfigMode getType(String value) {
        if (value != null && !value.isEmpty()) {
            RepoConfigMode constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }

    private RepoConfigMode(String value) {
        this.value = value;
    }
}
