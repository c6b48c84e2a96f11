/*
 * Lists commit check kinds, each with a display label from getValue, for example MANUAL_SCAN
 * giving Manual scan.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoCommitCheckType {
    SECURITY("Security"),
    LICENSE("License"),
    IAC("IaC"),
    CONFIGURATION("Configuration"),
    MANUAL_SCAN("Manual scan");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoCommitCheckType(String value) {
        this.value = value;
    }
}
