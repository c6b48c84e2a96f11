/*
 * Wraps one source control type string, which the only constructor requires and the setter can
 * replace afterwards; no no-argument constructor is declared.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoVersionControlDto {
    private String sourceControlType;

    public AzdoVersionControlDto(String sourceControlType) {
        this.sourceControlType = sourceControlType;
    }

    public String getSourceControlType() {
        return sourceControlType;
    }

    public void setSourceControlType(String sourceControlType) {
        this.sourceControlType = sourceControlType;
    }
}
