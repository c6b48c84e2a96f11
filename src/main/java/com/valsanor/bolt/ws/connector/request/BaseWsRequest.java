/*
 * Base of the request bodies: a subclass constructor sets requestType and userKey once, and only
 * requestType can be changed afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * Common body fields of every requestType call: the request is sent as JSON, and requestType names
 * the operation. userKey is also sent as the ws-userkey header when not blank.
 */
public abstract class BaseWsRequest {

    private String requestType;
    private String userKey;

    /**
     * Leaves both fields null. requestType can then be set through its setter, but userKey has no
     * setter and stays null.
     */
    protected BaseWsRequest() {
    }

    protected BaseWsRequest(String requestType, String userKey) {
        this.requestType = requestType;
        this.userKey = userKey;
    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getUserKey() {
        return userKey;
    }
}
