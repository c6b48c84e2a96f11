package com.valsanor.bolt.azdo.connector;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A credential used to authenticate REST calls to AZDO.
 * This is either a personal access token (PAT) or an OAuth bearer access
 * token, and it must never be logged.
 */
public record AzdoAuthToken(String value, AuthType type) {

    public enum AuthType {
        /** PAT - sent as HTTP Basic with an empty username. */
        PAT,
        /** OAuth - sent as HTTP Bearer. */
        OAUTH
    }

    /**
     * Only null is rejected, so an empty value is accepted.
     */
    public AzdoAuthToken {
        if (value == null) {
            throw new IllegalArgumentException("AZDO auth token value must not be null");
        }
        if (type == null) {
            throw new IllegalArgumentException("AZDO auth token type must not be null");
        }
    }

    public static AzdoAuthToken pat(String value) {
        return new AzdoAuthToken(value, AuthType.PAT);
    }

    public static AzdoAuthToken oauth(String value) {
        return new AzdoAuthToken(value, AuthType.OAUTH);
    }

    /** The value of the HTTP {@code Authorization} header for this credential. */
    public String authorizationHeaderValue() {
        return switch (type) {
            // Base64 of ":" + value. For example, value "abc" gives "Basic OmFiYw==".
            case PAT -> "Basic "
                    + Base64.getEncoder().encodeToString((":" + value).getBytes(StandardCharsets.UTF_8));
            case OAUTH -> "Bearer " + value;
        };
    }

    /**
     * This overrides the record's generated toString, which would print the value.
     */
    @Override
    public String toString() {
        return "AzdoAuthToken[value=****, type=" + type + "]";
    }
}
