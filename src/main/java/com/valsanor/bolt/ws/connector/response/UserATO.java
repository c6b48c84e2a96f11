/*
 * Read-only user value: id, email and name are all set by the constructor and have no setters, so
 * a UserATO cannot change after it is built.
 */
package com.valsanor.bolt.ws.connector.response;

/**
 * A user as the service's user and group calls carry it.
 */
public class UserATO {

    private String id;
    private String email;
    private String name;

    public UserATO(String id, String email, String name) {
        this.id = id;
        this.email = email;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }
}
