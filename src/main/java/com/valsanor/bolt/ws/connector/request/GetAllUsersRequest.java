/*
 * Holds the organization token for a getAllUsers call, authenticated with a user key passed to
 * BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetAllUsersRequest extends BaseWsRequest {

    private static final String GET_ALL_USERS = "getAllUsers";

    //CHECKSTYLE:OFF
    private String orgToken;

    //CHECKSTYLE:ON
    public GetAllUsersRequest(final String userKey, final String orgToken) {
        super(GET_ALL_USERS, userKey);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
