/*
 * Adds a code verifier and a grant string to the inherited registration parameters, all set
 * bean-style through plain setters.
 */
package com.valsanor.bolt.azdo.operation.api.resources;

public class PendingAuthorization extends RegistrationParamsDto {

    private String codeVerifier;
    private String grant;

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public void setCodeVerifier(String codeVerifier) {
        this.codeVerifier = codeVerifier;
    }

    public String getGrant() {
        return grant;
    }

    public void setGrant(String grant) {
        this.grant = grant;
    }
}
