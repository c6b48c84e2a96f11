/*
 * Request body for reading one user. The constructor sets the request type and access token and
 * stores the email, which is read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getUser". Reads the user with this email.
 */
public class GetUserRequest extends WsAccessTokenRequest {

    private static final String GET_USER = "getUser";

    private String email;

    public GetUserRequest(String accessToken, String email) {
        super(GET_USER, accessToken);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
