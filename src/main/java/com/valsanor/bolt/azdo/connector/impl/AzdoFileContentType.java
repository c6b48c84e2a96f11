/*
 * Holds the single file content type, whose getValue string is rawtext.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoFileContentType {
    RAW_TEXT("rawtext");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoFileContentType(String value) {
        this.value = value;
    }
}
