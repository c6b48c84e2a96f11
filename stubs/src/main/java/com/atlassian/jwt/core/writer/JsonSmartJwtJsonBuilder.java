// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.core.writer;

import net.minidev.json.JSONObject;

/**
 * Builds the JSON claims set of a JWT (json-smart).
 */
public class JsonSmartJwtJsonBuilder {

    private final JSONObject json = new JSONObject();

    public JsonSmartJwtJsonBuilder issuedAt(long issuedAt) {
        json.put("iat", issuedAt);
        return this;
    }

    public JsonSmartJwtJsonBuilder expirationTime(long expirationTime) {
        json.put("exp", expirationTime);
        return this;
    }

    public JsonSmartJwtJsonBuilder issuer(String issuer) {
        json.put("iss", issuer);
        return this;
    }

    public JsonSmartJwtJsonBuilder subject(String subject) {
        json.put("sub", subject);
        return this;
    }

    public String build() {
        return json.toJSONString();
    }
}
