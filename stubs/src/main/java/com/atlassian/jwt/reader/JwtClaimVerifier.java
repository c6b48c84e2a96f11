// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.reader;

/**
 * Checks the value of one required claim; throws when it does not hold.
 */
public interface JwtClaimVerifier {

    void verify(Object claim) throws Exception;
}
