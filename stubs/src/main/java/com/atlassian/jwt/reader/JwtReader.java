// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.reader;

import com.atlassian.jwt.Jwt;

import java.util.Map;

/**
 * Reads a JWT, checks its signature, expiry and the required claims, and returns it.
 */
public interface JwtReader {

    Jwt readAndVerify(String jwt, Map<String, ? extends JwtClaimVerifier> requiredClaims) throws Exception;
}
