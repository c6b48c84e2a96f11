/*
 * Holds a profile's id, display name, email address and public alias as plain strings, each null
 * until set.
 */
package com.valsanor.bolt.azdo.connector.dto;

/**
 * The profile of the user a token belongs to.
 */
public class AzdoProfileDto {
    /**
     * The id is kept as text, so it compares by exact string, case included.
     */
    private String id;
    private String displayName;
    /**
     * Stored as given; no address format is checked.
     */
    private String emailAddress;
    private String publicAlias;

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

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPublicAlias() {
        return publicAlias;
    }

    public void setPublicAlias(String publicAlias) {
        this.publicAlias = publicAlias;
    }
}
