/*
 * Holds a fixed header value, "Bearer " plus the token, built once at construction.
 */
package com.valsanor.bolt.bb.connector.authentication;

public class BbTokenCredentials implements BbCredentials {

    private final String authorizationHeaderValue;

    public BbTokenCredentials(String token){
        this.authorizationHeaderValue = "Bearer " + token;
    }

    @Override
    public String getAuthorizationHeaderValue() {
        return this.authorizationHeaderValue;
    }
}
