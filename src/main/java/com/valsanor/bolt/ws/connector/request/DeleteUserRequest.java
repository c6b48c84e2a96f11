/*
 * Request body for deleting a user. The constructor sets the request type and access token and
 * stores the target email, which is read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteUser". Deletes the user with this email.
 */
public class DeleteUserRequest extends WsAccessTokenRequest {

    private static final String DELETE_USER = "deleteUser";

    private String email;

    public DeleteUserRequest(String accessToken, String email) {
        super(DELETE_USER, accessToken);
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
