/*
 * Holds a single id string; any other JSON members have no field here.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoIdDto {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
