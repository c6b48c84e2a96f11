/*
 * Mutable response holding an authorize URL and an error. The one-argument constructor sets only
 * the error and leaves the URL null, while the no-argument constructor with setters allows
 * bean-style population.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public class OauthStartResponseDto {
    private String authorizeUrl;
    private String error;

    public OauthStartResponseDto() {}

    public OauthStartResponseDto(String error) {
        this.error = error;
    }

    public OauthStartResponseDto(String authorizeUrl, String error) {
        this.authorizeUrl = authorizeUrl;
        this.error = error;
    }

    public String getAuthorizeUrl() {
        return authorizeUrl;
    }

    public void setAuthorizeUrl(String authorizeUrl) {
        this.authorizeUrl = authorizeUrl;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
