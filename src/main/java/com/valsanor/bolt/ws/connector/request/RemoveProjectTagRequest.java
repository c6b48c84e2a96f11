/*
 * Request body for removing a tag from a project. It mirrors AddProjectTagRequest field for field,
 * with only the request type differing, and the constructor sets that type and the access token.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "removeProjectTag". Removes a key/value tag from a project.
 */
public class RemoveProjectTagRequest extends WsAccessTokenRequest {

    private static final String REMOVE_PROJECT_TAG = "removeProjectTag";

    private String projectToken;
    private String tagKey;
    private String tagValue;

    /**
     * Null arguments are stored as given; nothing here checks them.
     */
    public RemoveProjectTagRequest(String accessToken, String projectToken, String tagKey, String tagValue) {
        super(REMOVE_PROJECT_TAG, accessToken);
        this.projectToken = projectToken;
        this.tagKey = tagKey;
        this.tagValue = tagValue;
    }

    public String getProjectToken() {
        return projectToken;
    }

    public String getTagKey() {
        return tagKey;
    }

    public String getTagValue() {
        return tagValue;
    }
}
