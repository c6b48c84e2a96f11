/*
 * Holds one ref update as three strings: the ref name and its old and new object ids.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A ref move from oldObjectId to newObjectId; an all-zero id marks a created or deleted ref.
 */
public class AzdoRefUpdateDto {
    private String name;
    private String oldObjectId;
    /**
     * No method here classifies the update; any test on the old and new ids reads them as strings,
     * each null until set.
     */
    private String newObjectId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOldObjectId() {
        return oldObjectId;
    }

    public void setOldObjectId(String oldObjectId) {
        this.oldObjectId = oldObjectId;
    }

    public String getNewObjectId() {
        return newObjectId;
    }

    public void setNewObjectId(String newObjectId) {
        this.newObjectId = newObjectId;
    }
}
