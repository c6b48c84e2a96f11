/*
 * Holds the organization token for a getAllGroups call, with the user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetAllGroupsRequest extends BaseWsRequest {
    private static final String GET_ALL_GROUPS = "getAllGroups";
    private String orgToken;

    public GetAllGroupsRequest(final String userKey, final String orgToken) {
        super(GET_ALL_GROUPS, userKey);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
