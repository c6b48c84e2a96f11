/*
 * Request body for tagging a project. It is built once through the constructor, which sets the
 * request type and access token, and is then read back through getters only.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "addProjectTag". Adds a key/value tag to a project.
 */
public class AddProjectTagRequest extends WsAccessTokenRequest {

    private static final String ADD_PROJECT_TAG = "addProjectTag";

    private String projectToken;
    private String tagKey;
    private String tagValue;

    /**
     * Null arguments are stored as given; nothing here checks them.
     */
    public AddProjectTagRequest(String accessToken, String projectToken, String tagKey, String tagValue) {
        super(ADD_PROJECT_TAG, accessToken);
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
