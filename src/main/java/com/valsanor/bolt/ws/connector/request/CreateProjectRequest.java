/*
 * Holds a product token and project name for a createProject call, with the operation name and
 * user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class CreateProjectRequest extends BaseWsRequest {

    private static final String CREATE_PROJECT = "createProject";

    private String productToken;

    private String projectName;

    public CreateProjectRequest(final String userKey, final String productToken, final String projectName) {
        // Unlike product creation, which is scoped by organization, the project is scoped by the
        // token of its product.
        super(CREATE_PROJECT, userKey);
        this.productToken = productToken;
        this.projectName = projectName;
    }

    public String getProductToken() {
        return this.productToken;
    }

    public void setProductToken(final String productToken) {
        this.productToken = productToken;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public void setProjectName(final String projectName) {
        this.projectName = projectName;
    }
}
