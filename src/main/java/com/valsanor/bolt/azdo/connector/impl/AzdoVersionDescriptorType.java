/*
 * Lists the version descriptor kinds, branch, commit or tag, each with its lowercase string from
 * getValue.
 */
package com.valsanor.bolt.azdo.connector.impl;

public enum AzdoVersionDescriptorType {
    BRANCH("branch"),
    COMMIT("commit"),
    TAG("tag");

    private final String value;

    public String getValue() {
        return value;
    }

    AzdoVersionDescriptorType(String value) {
        this.value = value;
    }
}
