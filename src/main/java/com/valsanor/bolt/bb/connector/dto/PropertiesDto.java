/*
 * Holds a single git change type string with a plain getter and setter.
 */
package com.valsanor.bolt.bb.connector.dto;

public class PropertiesDto {

    private String gitChangeType;

    public String getGitChangeType() {
        return gitChangeType;
    }

    public void setGitChangeType(String gitChangeType) {
        this.gitChangeType = gitChangeType;
    }
}
