/*
 * Holds the fields of the token answer; each @SerializedName maps a snake_case JSON name to a
 * camelCase field for Gson, and scope needs none because its two names already match.
 */
package com.valsanor.bolt.azdo.connector.dto;

import com.google.gson.annotations.SerializedName;

/**
 * The answer of the Entra token endpoint (authorization code and refresh token grants).
 */
public class AzdoEntraTokenDto {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    /**
     * A primitive int, so an answer without expires_in reads as 0 rather than null, and 0 cannot
     * be told apart from a missing value.
     */
    @SerializedName("expires_in")
    private int expiresIn;
    private String scope;
    @SerializedName("token_type")
    private String tokenType;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(int expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }
}
