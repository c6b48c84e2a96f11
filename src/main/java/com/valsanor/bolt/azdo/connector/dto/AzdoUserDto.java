/*
 * Lets one class take both user shapes, so which fields are filled depends on where the object was
 * read; every member is a plain get/set pair.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * An identity (id, displayName, uniqueName, url) or, for a commit author or committer, a git user (name, email, date).
 */
public class AzdoUserDto {
    private String id;
    private String displayName;
    private String uniqueName;
    private String url;
    /**
     * Filled for a git author or committer; for an identity, read displayName or uniqueName
     * instead and expect this to be null.
     */
    private String name;
    private String email;
    /**
     * Kept as the text received, not parsed into a time type, so ordering or comparing dates needs
     * parsing first.
     */
    private String date;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
