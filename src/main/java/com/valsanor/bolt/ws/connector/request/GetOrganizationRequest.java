/*
 * Requests one organization by its org token. It extends WsAccessTokenRequest and passes an access
 * token, together with the fixed type name, to that superclass.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetOrganizationRequest extends WsAccessTokenRequest {

    private static final String GET_ORGANIZATION = "getOrganization";
    private String orgToken;

    public GetOrganizationRequest(String accessToken, String orgToken) {
        super(GET_ORGANIZATION, accessToken);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public void setOrgToken(String orgToken) {
        this.orgToken = orgToken;
    }
}
