/*
 * Maps stored text to a migration change type by looking up its upper-cased value in a table
 * filled once when the enum loads.
 */
package com.valsanor.bolt.model.settings.migration;

import java.util.HashMap;
import java.util.Map;

public enum MigrationChangeType {

    OTHER("other"),
    INHERITANCE("inheritance"),
    FIX_INHERITANCE("fixInheritance"),
    DELETION("deletion");

    private static final Map<String, MigrationChangeType> CONSTANTS = new HashMap<>();
    private final String value;

    static {
        for (MigrationChangeType c : values()) {
            CONSTANTS.put(c.getValue().toUpperCase(), c);
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Lookup ignores case, so "FIXINHERITANCE" gives FIX_INHERITANCE. Null, empty or unknown text
     * yields OTHER, so callers never get null.
     */
    public static MigrationChangeType getType(String value) {
        if (value != null && !value.isEmpty()) {
            MigrationChangeType constant = CONSTANTS.get(value.toUpperCase());
            if (constant != null) {
                return constant;
            }
        }
        return OTHER;
    }

    private MigrationChangeType(String value) {
        this.value = value;
    }
}
