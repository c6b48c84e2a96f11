/*
 * Request body for deleting a project. The constructor sets the request type and access token and
 * stores the product token and the project token, both read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteProject". Deletes a project of the product.
 */
public class DeleteProjectRequest extends WsAccessTokenRequest {

    private static final String DELETE_PROJECT = "deleteProject";

    private String productToken;
    private String projectToken;

    public DeleteProjectRequest(String accessToken, String productToken, String projectToken) {
        super(DELETE_PROJECT, accessToken);
        this.productToken = productToken;
        this.projectToken = projectToken;
    }

    public String getProductToken() {
        return productToken;
    }

    public String getProjectToken() {
        return projectToken;
    }
}
