/*
 * Request body for reading a project's tags. The constructor sets the request type and access
 * token and stores the project token, which is read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getProjectTags". Reads a project's tags.
 */
public class GetProjectTagsRequest extends WsAccessTokenRequest {

    private static final String GET_PROJECT_TAGS = "getProjectTags";

    private String projectToken;

    public GetProjectTagsRequest(String accessToken, String projectToken) {
        super(GET_PROJECT_TAGS, accessToken);
        this.projectToken = projectToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
