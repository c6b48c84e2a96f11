/*
 * Credentials for HTTP Basic authentication; the Authorization header value is computed once and
 * returned unchanged on every call.
 */
package com.valsanor.bolt.bb.connector.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BbBasicCredentials implements BbCredentials {

    private final String authorizationHeaderValue;

    /**
     * The header value is built once from "userName:password" in Base64.
     */
    public BbBasicCredentials(String userName, String password) {
        // A null name or password is joined in as the text null.
        String userPass = userName + ":" + password;
        this.authorizationHeaderValue = "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getAuthorizationHeaderValue() {
        return this.authorizationHeaderValue;
    }
}
