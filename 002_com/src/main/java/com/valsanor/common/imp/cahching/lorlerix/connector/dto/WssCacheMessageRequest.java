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

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }
}
