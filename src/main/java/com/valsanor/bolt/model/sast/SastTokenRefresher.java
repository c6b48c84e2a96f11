/*
 * A functional interface, so a lambda or method reference can supply the refresh; the given
 * connection is changed in place rather than a new one being returned.
 */
package com.valsanor.bolt.model.sast;

/**
 * Renews the session token of a SAST connection in place. Returns true when the connection now
 * carries a new token, so the failed call can be retried.
 */
@FunctionalInterface
public interface SastTokenRefresher {
    boolean refresh(SastConnectionData connectionData);
}
