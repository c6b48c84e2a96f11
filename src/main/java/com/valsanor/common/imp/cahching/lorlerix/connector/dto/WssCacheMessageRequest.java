/*
 * Request body whose four values are all fixed in the constructor. A subclass supplies its type
 * constant as requestType, together with the org token, user key and cache key.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

/**
 * Common fields of every cache request. Each subclass passes its own request type constant.
 */
public abstract class WssCacheMessageRequest {

    private String requestType;
    private String orgToken;
    private String userKey;
    private String cacheKey;

    public WssCacheMessageRequest(String requestType, String orgToken, String userKey, String cacheKey) {
        this.requestType = requestType;
        this.orgToken = orgToken;
        this.userKey = userKey;
        this.cacheKey = cacheKey;
    }
}
