/*
 * Request body that asks for a new user key. The constructor sets the request type and access
 * token and stores the target email and the key description, both read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "createUserKey". Creates a user key with this description for the user with this email.
 */
public class CreateUserKeyRequest extends WsAccessTokenRequest {

    private static final String CREATE_USER_KEY = "createUserKey";

    private String email;
    private String description;

    public CreateUserKeyRequest(String accessToken, String email, String description) {
        super(CREATE_USER_KEY, accessToken);
        this.email = email;
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public String getDescription() {
        return description;
    }
}
