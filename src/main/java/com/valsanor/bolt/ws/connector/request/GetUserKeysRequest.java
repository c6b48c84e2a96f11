/*
 * Request body for listing a user's keys. The constructor sets the request type and access token
 * and stores the user id and the description to match on, both read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "getUserKeys". Reads the user's keys that carry this description.
 */
public class GetUserKeysRequest extends WsAccessTokenRequest {

    private static final String GET_USER_KEYS = "getUserKeys";

    private String userId;
    private String description;

    public GetUserKeysRequest(String accessToken, String userId, String description) {
        super(GET_USER_KEYS, accessToken);
        this.userId = userId;
        this.description = description;
    }

    public String getUserId() {
        return userId;
    }

    public String getDescription() {
        return description;
    }
}
