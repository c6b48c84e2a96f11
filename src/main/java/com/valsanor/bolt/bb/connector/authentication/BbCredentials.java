/*
 * Supplies a complete value for an Authorization header.
 */
package com.valsanor.bolt.bb.connector.authentication;

public interface BbCredentials {

    public String getAuthorizationHeaderValue();
}
