/*
 * Holds a ref's full name and the object id it points at.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A git ref: its full name (refs/heads/...) and the commit it points at.
 */
public class AzdoRefDto {
    private String name;
    /**
     * Kept as text, so comparing the targets of two refs is a plain string comparison.
     */
    private String objectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
