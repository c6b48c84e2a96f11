/*
 * Maps either a work item type or one of its fields with the same three properties; name and
 * referenceName are kept as received.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A work item type of a process, or a field of a work item type (then alwaysRequired tells
 * whether a new work item must set it).
 */
public class AzdoWorkItemTypeDto {
    private String name;
    private String referenceName;
    private Boolean alwaysRequired;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public void setReferenceName(String referenceName) {
        this.referenceName = referenceName;
    }

    /**
     * Returns the Boolean itself, which is null unless set, so unboxing the result without a check
     * throws.
     */
    public Boolean isAlwaysRequired() {
        return alwaysRequired;
    }

    public void setAlwaysRequired(Boolean alwaysRequired) {
        this.alwaysRequired = alwaysRequired;
    }
}
