/*
 * Holds a project's id, name, description, url and state as plain strings; every member is null
 * until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoProjectDto {
    private String id;
    private String name;
    private String description;
    private String url;
    /**
     * Free text rather than an enum, so any state value the answer gives is kept without error.
     */
    private String state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
