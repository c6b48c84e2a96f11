/*
 * Request body asking for one project's vitals, keyed by project token. It extends BaseWsRequest
 * directly, so the key it is given is carried only as userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getProjectVitals". Reads the vitals (name, token, dates) of one project.
 */
public class GetProjectVitalsRequest extends BaseWsRequest {

    private static final String GET_PROJECT_VITALS = "getProjectVitals";

    private String projectToken;

    public GetProjectVitalsRequest(String userKey, String projectToken) {
        super(GET_PROJECT_VITALS, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
