/*
 * Lists pull request statuses, each mapped by getValue to a string; besides the states it has
 * NOTSET and ALL.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoPullRequestStatusType {
    ABANDONED("abandoned"),
    ACTIVE("active"),
    COMPLETED("completed"),
    NOTSET("notSet"),
    ALL("all");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoPullRequestStatusType(String value) {
        this.value = value;
    }
}
