package com.valsanor.bolt.service;

/**
 * The outcome of an OAuth token exchange.
 */
public enum OauthOutcome {
    /**
     * Reordering the constants changes ordinal() and the order of values().
     */
    ACCEPTED,
    FAILED,
    SCOPE_MISMATCH
}
