/*
 * Builds a createUser request naming the new user by email and name and the inviter by email,
 * within an organization, authenticated with an access token.
 */
package com.valsanor.bolt.ws.connector.request;

import com.valsanor.bolt.ws.connector.response.UserATO;

public class CreateUserRequest extends WsAccessTokenRequest {

    private static final String CREATE_USER = "createUser";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private UserATO inviter;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private UserATO addedUser;
    //CHECKSTYLE:ON

    public CreateUserRequest(final String accessToken, final String orgToken, final String email, final String name, final String inviterEmail) {
        super(CREATE_USER, accessToken);
        this.orgToken = orgToken;
        // UserATO takes email second and name third here, the same order the service-user request
        // uses for its name.
        addedUser = new UserATO(null, email, name);
        // The inviter gets only an email; its name slot stays null.
        inviter = new UserATO(null, inviterEmail, null);
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public UserATO getInviter() {
        return this.inviter;
    }

    public UserATO getAddedUser() {
        return this.addedUser;
    }
}
