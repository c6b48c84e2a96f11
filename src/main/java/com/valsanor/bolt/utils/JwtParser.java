/*
 * Splits a dot-separated JWT, Base64url-decodes its header, payload and signature into UTF-8 text,
 * and maps the payload to JwtPayload with Jackson to read exp. isExpired compares the current
 * epoch second against exp, and shouldRefresh compares it against the midpoint between issued-at
 * and exp.
 */
package com.valsanor.bolt.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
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

    public JwtParser(String token){
        this.token = token;
        final Base64.Decoder decoder = Base64.getUrlDecoder();
        // The token needs at least three segments; with fewer, the index access throws, and
        // invalid Base64url makes the decoder throw IllegalArgumentException.
        String[] p = token.split("\\.");
        this.header = new String(decoder.decode(p[HEADER]), StandardCharsets.UTF_8);
        this.signature = new String(decoder.decode(p[SIGNATURE]), StandardCharsets.UTF_8);
        String payloadTemp = new String(decoder.decode(p[PAYLOAD]), StandardCharsets.UTF_8);
        //convert to JwtPayload
        try {
            this.payLoad = new ObjectMapper().readValue(payloadTemp,  JwtPayload.class);
            this.exp = payLoad.getExp();
        } catch (JsonProcessingException e) {
            // An unparseable payload leaves payLoad null and sets exp one second in the past, so
            // isExpired reports true.
            exp = Instant.now().minusSeconds(1).getEpochSecond();
        }
    }

    public String getToken() {
        return this.token;
    }

    public String getHeader() {
        return this.header;
    }

    public JwtPayload getPayLoad() {
        return this.payLoad;
    }

    public String getSignature() {
        return this.signature;
    }

    public boolean isExpired(){
        long now = Instant.now().getEpochSecond();
        return now >= this.exp;
    }

    public boolean shouldRefresh(){
        long now = Instant.now().getEpochSecond();
        return now > halfTimeToLive();
    }

    // The epoch second at which half this token's lifetime has elapsed.
    private long halfTimeToLive(){
        if(this.payLoad == null) {
            return Instant.now().minusSeconds(1).getEpochSecond();
        }
        long iat = this.payLoad.getIssuedAt();
        this.exp = this.payLoad.getExp();
        // Example: issued-at 1000 and exp 1600 give ttl 300 and a midpoint of 1300, so
        // shouldRefresh is true from second 1301. This method also reloads exp from the payload.
        long ttl = (this.exp - iat)/2;
        return iat + ttl;
    }
}
