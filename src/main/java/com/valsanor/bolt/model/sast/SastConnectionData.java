/*
 * Holds the SAST endpoint, its tokens and a refresher, and builds the auth headers for each
 * request from the current token and the platform flag.
 */
package com.valsanor.bolt.model.sast;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Where and how to call the SAST API. On the unified platform the token is an API 2.0 session
 * (JWT) sent as a bearer token and renewable through the refresher; otherwise it is the SAST
 * token sent in X-Auth-Token.
 */
@Getter
@Setter
public class SastConnectionData {
    private String url;
    private String token;
    private String refreshToken;
    private boolean unifiedPlatform;
    private SastTokenRefresher tokenRefresher;

    /**
     * A new map on each call, so callers may add headers to it.
     */
    public Map<String, String> getAuthHeaders() {
        // The token is read on every call, so a token changed through setToken appears in maps
        // built later, but not in ones already returned.
        Map<String, String> headers = new HashMap<>();
        if (unifiedPlatform) {
            headers.put("Authorization", "Bearer " + token);
        } else {
            headers.put("X-Auth-Token", token);
        }
        return headers;
    }
}
