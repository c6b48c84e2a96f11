/*
 * Carries the outcome of one git ref update: the ref name, the object ids it moved from and to,
 * and whether the move succeeded.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoRefUpdateResultDto {
    private String name;
    private String oldObjectId;
    private String newObjectId;
    /**
     * A Boolean, so it stays null when unset, and unboxing it without a check throws.
     */
    private Boolean success;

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

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }
}
