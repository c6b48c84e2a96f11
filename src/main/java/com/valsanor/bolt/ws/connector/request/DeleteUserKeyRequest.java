/*
 * Request body for removing a user key. The access token authorizes the call through
 * WsAccessTokenRequest, and the constructor stores the target key, which is read-only afterwards.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteUserKey". Deletes one user key. The key to delete is its own field, apart from the caller's userKey.
 */
public class DeleteUserKeyRequest extends WsAccessTokenRequest {

    private static final String DELETE_USER_KEY = "deleteUserKey";

    private String userKeyToDelete;

    public DeleteUserKeyRequest(String accessToken, String userKeyToDelete) {
        super(DELETE_USER_KEY, accessToken);
        this.userKeyToDelete = userKeyToDelete;
    }

    public String getUserKeyToDelete() {
        return userKeyToDelete;
    }
}
