/*
 * Read-only group value: id, name and description are all set by the constructor and have no
 * setters, so a GroupATO cannot change after it is built.
 */
package com.valsanor.bolt.ws.connector.response;

/**
 * A group as the service's group calls carry it.
 */
public class GroupATO {

    private String id;
    private String name;
    private String description;

    public GroupATO(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
