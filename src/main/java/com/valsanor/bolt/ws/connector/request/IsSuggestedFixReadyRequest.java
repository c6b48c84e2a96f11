/*
 * Request body asking whether a project's suggested fixes are ready, keyed by project token. It
 * extends BaseWsRequest directly, so the key it is given is carried only as userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "isSuggestedFixReady". Asks whether the project's suggested fixes have been computed.
 */
public class IsSuggestedFixReadyRequest extends BaseWsRequest {

    private static final String IS_SUGGESTED_FIX_READY = "isSuggestedFixReady";

    private String projectToken;

    public IsSuggestedFixReadyRequest(String userKey, String projectToken) {
        super(IS_SUGGESTED_FIX_READY, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
