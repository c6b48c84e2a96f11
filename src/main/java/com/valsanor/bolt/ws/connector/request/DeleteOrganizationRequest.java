/*
 * Holds the organization token for a deleteOrganization call, authenticated with an access token
 * passed to WsAccessTokenRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class DeleteOrganizationRequest extends WsAccessTokenRequest {

    private static final String DELETE_ORGANIZATION = "deleteOrganization";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    public DeleteOrganizationRequest(final String accessToken, final String orgToken) {
        // The token is stored as given; no check is made here that it is non-null.
        super(DELETE_ORGANIZATION, accessToken);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
