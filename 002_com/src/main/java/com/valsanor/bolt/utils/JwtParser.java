/*
 * Splits a dot-separated token into three Base64url segments, decodes the header and signature to
 * text, and maps the payload JSON onto JwtPayload while keeping its expiry in seconds. isExpired
 * compares the current epoch second with that expiry, and shouldRefresh compares it with the
 * midpoint between issue time and expiry.
 */
package com.valsanor.bolt.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Base64;

public class JwtParser {

    private final String token;
    private final String header;
    private JwtPayload payLoad;
    private final String signature;
    private long exp;

    private final int HEADER = 0;
    private final int PAYLOAD = 1;
    private final int SIGNATURE = 2;

    /**
     * Expects at least three dot-separated segments; fewer make the index lookups throw
     * ArrayIndexOutOfBoundsException. If the payload JSON cannot be mapped, payLoad stays null and
     * exp is set one second in the past, so isExpired is true at once.
     */
    public JwtParser(String token) {
        this.token = token;
        Base64.Decoder decoder = Base64.getUrlDecoder();
        String[] p = token.split("\\.");
        header = new String(decoder.decode(p[HEADER]));
        signature = new String(decoder.decode(p[SIGNATURE]));
        String payloadTemp = new String(decoder.decode(p[PAYLOAD]));
        try {
            payLoad = new ObjectMapper().readValue(payloadTemp, JwtPayload.class);
            exp = payLoad.getExp();
        } catch (JsonProcessingException e) {
            exp = Instant.now().minusSeconds(1).getEpochSecond();
        }
    }

    public String getToken() {
        return token;
    }

    public String getHeader() {
        return header;
    }

    public JwtPayload getPayLoad() {
        return payLoad;
    }

    public String getSignature() {
        return signature;
    }

    public boolean isExpired() {
        long now = Instant.now().getEpochSecond();
        return now >= exp;
    }

    public boolean shouldRefresh() {
        long now = Instant.now().getEpochSecond();
        return (now > halfTimeToLive());
    }

    /**
     * Returns iat plus half the lifetime and reloads exp from the payload. For example, iat 1000
     * and exp 4600 give 1000 + 1800 = 2800. With no payload it returns one second ago, so
     * shouldRefresh is true.
     */
    private long halfTimeToLive() {
        if (payLoad == null) {
            return Instant.now().minusSeconds(1).getEpochSecond();
        } else {
            long iat = payLoad.getIssuedAt();
            exp = payLoad.getExp();
            long ttl = (exp - iat) / 2;
            return iat + ttl;
        }
    }

}
