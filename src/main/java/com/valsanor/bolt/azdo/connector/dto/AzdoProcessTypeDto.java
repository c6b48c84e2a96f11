/*
 * Holds a process's type id, name and parent type id as plain strings.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * A work item process. parentProcessTypeId names the system process an inherited one is based on.
 */
public class AzdoProcessTypeDto {
    private String typeId;
    private String name;
    /**
     * Stays null when the answer leaves it out; no other field here marks whether a process is
     * inherited.
     */
    private String parentProcessTypeId;

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getParentProcessTypeId() {
        return parentProcessTypeId;
    }

    public void setParentProcessTypeId(String parentProcessTypeId) {
        this.parentProcessTypeId = parentProcessTypeId;
    }
}
