/*
 * Request body asking for a project's ignored alerts, keyed by project token. It extends
 * BaseWsRequest directly, so the key it is given is carried only as userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getProjectIgnoredAlerts". Reads the project's ignored alerts.
 */
public class GetProjectIgnoredAlertsRequest extends BaseWsRequest {

    private static final String GET_PROJECT_IGNORED_ALERTS = "getProjectIgnoredAlerts";

    private String projectToken;

    public GetProjectIgnoredAlertsRequest(String userKey, String projectToken) {
        super(GET_PROJECT_IGNORED_ALERTS, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
