// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

/**
 * Decides whether a JWT issuer is accepted.
 */
public interface JwtIssuerValidator {

    boolean isValid(String issuer);
}
