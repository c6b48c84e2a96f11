/*
 * Base body of service requests, fixed at construction: subclasses pass their type constant and
 * the user key, and only the type can be read back.
 */
package com.valsanor.common.imp.keyvault.lorlerix.connector.dto;

/**
 * Common body fields of a scanning-service request: requestType names the operation.
 */
public abstract class WsBaseRequestDto {

    private String requestType;
    private String userKey;

    protected WsBaseRequestDto(String requestType, String userKey) {
        this.requestType = requestType;
        this.userKey = userKey;
    }

    public String getRequestType() {
        return requestType;
    }
}
