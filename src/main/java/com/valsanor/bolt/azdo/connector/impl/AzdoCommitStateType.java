/*
 * Lists commit states, each mapped by getValue to a camel-case string such as NOT_APPLICABLE to
 * notApplicable.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoCommitStateType {
    ERROR("error"),
    FAILED("failed"),
    NOT_APPLICABLE("notApplicable"),
    NOTSET("notSet"),
    PENDING("pending"),
    SUCCEEDED("succeeded");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoCommitStateType(String value) {
        this.value = value;
    }
}
