/*
 * Pairs each usage statistic with a camelCase key, returned by value(), that differs from the
 * constant's name.
 */
package com.valsanor.bolt.model.usage.stats;

public enum UsageStatType {
    ACTIVE_USERS("activeUsers");

    private String value;

    UsageStatType(String type) {
        this.value = type;
    }

    public String value() {
        return value;
    }
}
