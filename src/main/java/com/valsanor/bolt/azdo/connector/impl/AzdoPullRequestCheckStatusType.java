/*
 * Lists pull request check statuses with the same constants and strings as AzdoCommitStateType,
 * kept as a separate type.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoPullRequestCheckStatusType {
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

    AzdoPullRequestCheckStatusType(String value) {
        this.value = value;
    }
}
