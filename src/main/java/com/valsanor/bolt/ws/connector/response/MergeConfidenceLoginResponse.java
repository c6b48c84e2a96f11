/*
 * Holds the login token, which this class never assigns itself; it is read back only through
 * getToken.
 */
package com.valsanor.bolt.ws.connector.response;

/**
 * Body of the merge-confidence login (GET {mcUrl}/api/mc/login): the token to use there.
 */
public class MergeConfidenceLoginResponse {

    private String token;

    public String getToken() {
        return token;
    }
}
