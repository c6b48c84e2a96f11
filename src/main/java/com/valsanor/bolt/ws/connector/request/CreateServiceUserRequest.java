/*
 * Builds a createServiceUser request from an organization token and a display name, authenticated
 * with an access token rather than a user key.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.UserATO;

public class CreateServiceUserRequest extends WsAccessTokenRequest {

    private static final String CREATE_SERVICE_USER = "createServiceUser";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private UserATO addedUser;
    //CHECKSTYLE:ON

    public CreateServiceUserRequest(final String accessToken, final String orgToken, final String name) {
        super(CREATE_SERVICE_USER, accessToken);
        this.orgToken = orgToken;
        // Only the third UserATO argument, the name, is set; the first and the email slot stay
        // null, and with no setter the user cannot be replaced afterwards.
        addedUser = new UserATO(null, null , name);
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public UserATO getAddedUser() {
        return this.addedUser;
    }
}
