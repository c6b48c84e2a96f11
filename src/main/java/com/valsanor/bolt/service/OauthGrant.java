package com.valsanor.bolt.service;

/**
 * The result of an OAuth token exchange: the {@link OauthOutcome} and the resulting tokens, if any.
 */
public record OauthGrant(OauthOutcome outcome, String tokens) {

    /** A failed grant without tokens. */
    public static final OauthGrant FAILED = new OauthGrant(OauthOutcome.FAILED, null);
}
