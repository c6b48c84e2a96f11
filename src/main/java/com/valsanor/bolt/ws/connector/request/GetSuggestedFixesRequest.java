/*
 * Request body asking for a project's suggested fixes, keyed by project token. It extends
 * BaseWsRequest directly, so the key it is given is carried only as userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getSuggestedFixes". Reads the project's suggested fixes.
 */
public class GetSuggestedFixesRequest extends BaseWsRequest {

    private static final String GET_SUGGESTED_FIXES = "getSuggestedFixes";

    private String projectToken;

    public GetSuggestedFixesRequest(String userKey, String projectToken) {
        super(GET_SUGGESTED_FIXES, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
