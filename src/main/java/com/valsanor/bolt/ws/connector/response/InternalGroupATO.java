/*
 * Holds a group name that nothing in this class assigns; its only member is the getter.
 */
package com.valsanor.bolt.ws.connector.response;

/**
 * A group as the internal group calls carry it.
 */
public class InternalGroupATO {

    private String name;

    public String getName() {
        return name;
    }
}
