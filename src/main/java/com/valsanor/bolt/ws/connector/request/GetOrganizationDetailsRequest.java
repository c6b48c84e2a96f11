/*
 * Holds the organization token for a getOrganizationDetails call, authenticated with an access
 * token passed to WsAccessTokenRequest rather than a user key.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetOrganizationDetailsRequest extends WsAccessTokenRequest {

    private static final String GET_ORGANIZATION_DETAILS = "getOrganizationDetails";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    public GetOrganizationDetailsRequest(final String accessToken, final String orgToken) {
        // The token is stored unchecked and can be changed later through setOrgToken.
        super(GET_ORGANIZATION_DETAILS, accessToken);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
