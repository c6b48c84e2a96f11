// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

/**
 * Gives the shared secret with which the given issuer signs its JWTs.
 */
public interface JwtIssuerSharedSecretService {

    String getSharedSecret(String issuer);
}
