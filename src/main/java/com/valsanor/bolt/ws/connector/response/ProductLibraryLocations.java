/*
 * Serializable value object whose fields are set only through its constructor and have no getters
 * or setters. keyId is a boxed Integer, so it can be null.
 */
package com.valsanor.bolt.ws.connector.response;

import java.io.Serializable;

/**
 * Where a library (named by name, key id and key uuid) was found.
 */
public class ProductLibraryLocations implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Integer keyId;
    private String keyUuid;

    public ProductLibraryLocations(String name, Integer keyId, String keyUuid) {
        this.name = name;
        this.keyId = keyId;
        this.keyUuid = keyUuid;
    }
}
