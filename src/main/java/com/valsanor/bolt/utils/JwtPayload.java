/*
 * Jackson fills the two private fields through their annotations, as there are no setters; a token
 * without iat or exp leaves that field at 0.
 */
package com.valsanor.bolt.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The claims of a JWT payload that JwtParser reads: issued-at and expiry, both in epoch seconds.
 * Other claims are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JwtPayload {

    @JsonProperty("iat")
    private long issuedAt;

    @JsonProperty("exp")
    private long exp;

    public long getIssuedAt() {
        return issuedAt;
    }

    public long getExp() {
        return exp;
    }
}
