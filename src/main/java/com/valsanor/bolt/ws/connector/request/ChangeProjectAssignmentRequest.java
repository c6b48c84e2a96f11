/*
 * Holds the organization, project and new product tokens for a changeProjectAssignment call,
 * together with the operation name and user key given to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class ChangeProjectAssignmentRequest extends BaseWsRequest {

    private static final String CHANGE_PROJECT_ASSIGNMENT = "changeProjectAssignment";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String projectToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String newProductToken;
    //CHECKSTYLE:ON

    public ChangeProjectAssignmentRequest(final String userKey, final String orgToken, final String projectToken, final String newProductToken) {
        // All three tokens are Strings taken in the order orgToken, projectToken, newProductToken;
        // a caller that swaps two of them still compiles, so the argument order is the only
        // safeguard.
        super(CHANGE_PROJECT_ASSIGNMENT,userKey);
        this.orgToken = orgToken;
        this.projectToken = projectToken;
        this.newProductToken = newProductToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }

    public String getProjectToken() {
        return this.projectToken;
    }

    public void setProjectToken(final String projectToken) {
        this.projectToken = projectToken;
    }

    public String getNewProductToken() {
        return this.newProductToken;
    }

    public void setNewProductToken(final String newProductToken) {
        this.newProductToken = newProductToken;
    }
}
