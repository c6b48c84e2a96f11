/*
 * Builds and reads license keys: generateLicenseKey puts the parameters into an HS256-signed JWT
 * and scrambles the token with caesarCipherEncrypt, while parserLicenseKey undoes the scrambling,
 * checks the HMAC and copies the claims back into a LicenseParameters. Both directions use the
 * same literal HMAC key, so only keys made with it pass the check. Parsing reports problems
 * through the returned status rather than by throwing.
 */
package com.valsanor.common.imp.licenseKey;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.licenseKey.LicenseKeyUtils;
import com.valsanor.common.licenseKey.LicenseParameters;
import com.valsanor.common.licenseKey.LicenseResultType;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LicenseKeyUtilsImpl implements LicenseKeyUtils {
    @Override
    public String generateLicenseKey(LicenseParameters params) throws Exception {
        long currentTimeMillis = System.currentTimeMillis();
        Date issuedAt = new Date(currentTimeMillis);
        // The subject is a fixed string, and the issue time is taken from the clock at generation.
        String jwt = Jwts.builder()
                .setSubject("whiteSource/TzMUocMF4p")
                .setIssuer(params.getIssuerEmail())
                .setIssuedAt(issuedAt)
                .setExpiration(params.getExpireAt())
                .claim("wsEnvIdentifier", params.getWsEnvIdentifier())
                .claim("orgToken", params.getOrgToken())
                .claim("userKey", params.getUserKey())
                .claim("secretKey", params.getSecretKey())
                .claim("shadowOrgToken", params.getShadowOrgToken())
                .claim("shadowUser", params.getShadowUser())
                .claim("confVer", params.getConfVer())
                .signWith(Keys.hmacShaKeyFor("<license-secret>".getBytes(StandardCharsets.UTF_8)), SignatureAlgorithm.HS256)
                .compact();
        return caesarCipherEncrypt(jwt);
    }

    @Override
    public LicenseParameters parserLicenseKey(String licenseKey) throws Exception {
        LicenseParameters params = new LicenseParameters();
        try {
            // Must undo the scrambling first, since the stored key is not a readable JWT until
            // then.
            licenseKey = caesarCipherDecrypte(licenseKey);
            Map<String, Object> claims = parseJwtClaims(licenseKey);

            if (claims.containsKey("iss")) {
                params.setIssuerEmail((String) claims.get("iss"));
            }
            if (claims.containsKey("integratorEmail")) {
                params.setIntegratorEmail((String) claims.get("integratorEmail"));
            }
            if (claims.containsKey("wsEnvIdentifier")) {
                params.setWsEnvIdentifier((String) claims.get("wsEnvIdentifier"));
            }
            if (claims.containsKey("orgToken")) {
                params.setOrgToken((String) claims.get("orgToken"));
            }
            if (claims.containsKey("userKey")) {
                params.setUserKey((String) claims.get("userKey"));
            }
            // Values below 10^12 are taken as seconds and scaled to milliseconds, e.g. 1000
            // becomes 1 000 000; larger values are used as milliseconds already.
            if (claims.containsKey("iat")) {
                Object v = claims.get("iat");
                if (v instanceof Number) {
                    long timestamp = ((Number) v).longValue();
                    if (timestamp < 1000000000000L) {
                        timestamp *= 1000L;
                    }
                    params.setIssuedAt(new Date(timestamp));
                }
            }
            if (claims.containsKey("exp")) {
                Object v = claims.get("exp");
                if (v instanceof Number) {
                    long timestamp = ((Number) v).longValue();
                    if (timestamp < 1000000000000L) {
                        timestamp *= 1000L;
                    }
                    Date exp = new Date(timestamp);
                    params.setExpireAt(exp);
                    // An expired key returns at once, so the shadow, secretKey and confVer fields
                    // stay unset in that result.
                    if (exp.before(new Date())) {
                        params.setStatus(LicenseResultType.INSTALLATION_TIMEOUT);
                        return params;
                    }
                }
            }
            if (claims.containsKey("shadowOrgToken")) {
                params.setShadowOrgToken((String) claims.get("shadowOrgToken"));
            }
            if (claims.containsKey("shadowUser")) {
                params.setShadowUser((String) claims.get("shadowUser"));
            }
            if (claims.containsKey("secretKey")) {
                params.setSecretKey((String) claims.get("secretKey"));
            }
            if (claims.containsKey("confVer")) {
                params.setConfVer((String) claims.get("confVer"));
            }

            params.setStatus(LicenseResultType.SUCCESS);
            return params;
        } catch (Exception ex) {
            // Any failure, such as bad Base64, a wrong part count, a failed signature check or a
            // non-string claim, is reported with the same status as expiry.
            params.setStatus(LicenseResultType.INSTALLATION_TIMEOUT);
            return params;
        }
    }

    /**
     * Base64-encodes the text, reverses it, and shifts each character up by 4, e.g. "QUJD"
     * reverses to "DJUQ" and shifts to "HNYU".
     */
    private static String caesarCipherEncrypt(String plain) {
        // getBytes here uses the platform default charset, as does the decoding side in
        // caesarCipherDecrypte.
        String b64encoded = Base64.getEncoder().encodeToString(plain.getBytes());
        String reverse = new StringBuffer(b64encoded).reverse().toString();
        StringBuilder tmp = new StringBuilder();
        final int OFFSET = 4;
        for (int i = 0; i < reverse.length(); i++) {
            tmp.append((char) (reverse.charAt(i) + OFFSET));
        }
        return tmp.toString();
    }

    /**
     * Exact inverse of caesarCipherEncrypt: shift down by 4, reverse, then Base64-decode, so
     * "HNYU" returns to the bytes of "QUJD".
     */
    private static String caesarCipherDecrypte(String secret) {
        StringBuilder tmp = new StringBuilder();
        final int OFFSET = 4;
        for (int i = 0; i < secret.length(); i++) {
            tmp.append((char) (secret.charAt(i) - OFFSET));
        }
        String reversed = new StringBuffer(tmp.toString()).reverse().toString();
        return new String(Base64.getDecoder().decode(reversed));
    }

    private static Map<String, Object> parseJwtClaims(String jwt) throws Exception {
        // A compact JWT is header, payload and signature joined by dots, so anything other than
        // three parts is rejected.
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid JWT format");
        }
        String headerAndPayload = parts[0] + "." + parts[1];
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("<license-secret>".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // Recomputes the HMAC-SHA256 over "header.payload" and compares it with the URL-safe
        // Base64 signature before the payload is trusted.
        byte[] expected = mac.doFinal(headerAndPayload.getBytes(StandardCharsets.UTF_8));
        byte[] actual = Base64.getUrlDecoder().decode(parts[2]);
        if (!MessageDigest.isEqual(expected, actual)) {
            throw new Exception("JWT signature validation failed");
        }
        // Claims are read as a plain map, so numeric claims such as iat and exp arrive as Number
        // subclasses.
        String payloadJson = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(payloadJson, new TypeReference<Map<String, Object>>() {});
    }
}
