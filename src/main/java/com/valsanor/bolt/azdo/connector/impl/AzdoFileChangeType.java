/*
 * Lists file change kinds, each mapped by getValue to a lowercase string, such as EDIT to edit.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoFileChangeType {
    ADD("add"),
    EDIT("edit"),
    DELETE("delete");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoFileChangeType(String value) {
        this.value = value;
    }
}
