/*
 * Request body asking for a project's dependency tree, keyed by project token. It extends
 * BaseWsRequest directly, so the key it is given is carried only as userKey.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getProjectHierarchy". Reads the project's libraries as a dependency tree.
 */
public class GetProjectHierarchyRequest extends BaseWsRequest {

    private static final String GET_PROJECT_HIERARCHY = "getProjectHierarchy";

    private String projectToken;

    public GetProjectHierarchyRequest(String userKey, String projectToken) {
        super(GET_PROJECT_HIERARCHY, userKey);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
