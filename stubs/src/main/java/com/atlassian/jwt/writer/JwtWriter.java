// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.writer;

/**
 * Signs a JSON claims set and returns the compact JWT.
 */
public interface JwtWriter {

    String jsonToJwt(String json) throws Exception;
}
