/*
 * Read-only base request: each subclass passes its operation name up through this constructor and
 * adds its own getter-only fields.
 */
package com.valsanor.bolt.bb.connector.dto.request;

import lombok.Getter;

/**
 * Base of the plugin servlet requests: the body names the operation in "requestType".
 */
@Getter
public class BbRequestType {

    private String requestType;

    public BbRequestType(String requestType) {
        this.requestType = requestType;
    }
}
