/*
 * Decides whether an app token passes, giving null or a short reason word. The current key is
 * tried first; only a signature mismatch inside the rotation window retries with the previous key.
 * Both keys come from trimmed certificate text in the constructor, and the injected clock drives
 * both the window and the token time checks.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.PrematureJwtException;
import io.jsonwebtoken.security.SignatureException;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.Date;
import java.util.Set;

/**
 * Verifies the app token the Azure DevOps extension sends ({@code getAppToken()}): a JWT signed
 * (HS256) with the extension's certificate, the certificate text being the key. The token must
 * carry an expiry and be within its validity, and when an audience is configured it must be named
 * in the token. While the certificate is being rotated, the previous certificate is still accepted
 * until the given instant (or indefinitely when no instant is given).
 */
class AppTokenVerifier {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private final SecretKey currentKey;
    private final SecretKey previousKey;
    private final Instant previousUntil;
    private final String audience;
    private final Clock clock;

    AppTokenVerifier(String certificate, String previousCertificate, Instant previousUntil, String audience, Clock clock) {
        this.currentKey = key(certificate);
        this.previousKey = key(previousCertificate);
        this.previousUntil = previousUntil;
        // A blank audience turns the audience check off; a set one is compared trimmed.
        this.audience = audience == null || audience.isBlank() ? null : audience.trim();
        this.clock = clock;
    }

    /** Null when the token verifies; otherwise a short reason for the log. */
    String rejectionReason(String token) {
        if (currentKey == null) {
            return "not-configured";
        }
        if (token == null || token.isBlank()) {
            return "missing-token";
        }
        String reason = verify(token.trim(), currentKey);
        // Only a bad signature falls back; an expired or malformed token never tries the previous
        // key. With previousUntil at 12:00 the retry runs at 11:59 but not at 12:00, because
        // isBefore is false for an equal instant.
        if ("bad-signature".equals(reason) && previousKey != null
                && (previousUntil == null || clock.instant().isBefore(previousUntil))) {
            reason = verify(token.trim(), previousKey);
        }
        return reason;
    }

    private String verify(String token, SecretKey key) {
        Claims claims;
        // The three specific exceptions are JwtException subtypes, so they are caught first; any
        // other parse failure counts as malformed.
        try {
            // The parser reads time from the injected clock, the same clock the rotation window
            // uses.
            claims = Jwts.parser()
                    .verifyWith(key)
                    .clock(() -> Date.from(clock.instant()))
                    .build()
                    .parseSignedClaims(token)
                    .getPayload();
        } catch (ExpiredJwtException e) {
            return "expired";
        } catch (PrematureJwtException e) {
            return "not-yet-valid";
        } catch (SignatureException e) {
            return "bad-signature";
        } catch (JwtException | IllegalArgumentException e) {
            return "malformed";
        }
        // The parser accepts a token without exp, so a token lacking one is refused here.
        if (claims.getExpiration() == null) {
            return "no-expiry";
        }
        if (audience != null) {
            Set<String> audiences = claims.getAudience();
            if (audiences == null || !audiences.contains(audience)) {
                return "wrong-audience";
            }
        }
        return null;
    }

    private static SecretKey key(String certificate) {
        // A blank certificate gives no key: as the current one this means not configured, and as
        // the previous one it means no fallback.
        if (certificate == null || certificate.isBlank()) {
            return null;
        }
        return new SecretKeySpec(certificate.trim().getBytes(StandardCharsets.UTF_8), HMAC_SHA256);
    }
}
