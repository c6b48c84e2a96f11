/*
 * Drives AppTokenVerifier with jjwt-built tokens and a clock frozen at one instant.
 * rejectionReason returns null for an accepted token and a short reason otherwise. The tests pin
 * the reasons expired, bad-signature and malformed, and the cut-over rule for the previous
 * certificate.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import io.jsonwebtoken.Jwts;

import org.junit.jupiter.api.Test;

import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The check-run endpoint trusts the extension's app token only when it is signed (HS256) with the
 * extension certificate, or with the previous certificate until its cut-over instant, and has not
 * expired.
 */
class AppTokenVerifierTest {

    /**
     * Both certificate strings must stay at least 32 bytes long, since jjwt refuses HS256 keys
     * shorter than 256 bits.
     */
    private static final String CERT = "current-extension-certificate-0123456789abcdef";
    private static final String PREVIOUS = "previous-extension-certificate-0123456789abcd";
    private static final Instant NOW = Instant.parse("2025-01-01T12:00:00Z");

    private static String token(String cert, Instant expires) {
        // Uses the certificate's UTF-8 bytes as the HMAC key, so the verifier has to derive its
        // key the same way for these tokens to pass.
        return Jwts.builder().subject("user").expiration(Date.from(expires))
                .signWith(new SecretKeySpec(cert.getBytes(StandardCharsets.UTF_8), "HmacSHA256"), Jwts.SIG.HS256)
                .compact();
    }

    private static AppTokenVerifier verifier(Instant previousUntil) {
        // The fixed clock makes expiry exact: a token expiring at NOW plus 60 seconds is live, and
        // one expiring at NOW minus 60 seconds is expired.
        return new AppTokenVerifier(CERT, PREVIOUS, previousUntil, null, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    @Test
    void tokenMustBeSignedWithTheCertificateAndUnexpired() {
        AppTokenVerifier verifier = verifier(null);
        assertNull(verifier.rejectionReason(token(CERT, NOW.plusSeconds(60))));
        assertEquals("expired", verifier.rejectionReason(token(CERT, NOW.minusSeconds(60))));
        assertEquals("bad-signature", verifier.rejectionReason(token("some-other-certificate-0123456789abcdefgh", NOW.plusSeconds(60))));
        assertEquals("malformed", verifier.rejectionReason("not.a.token"));
    }

    @Test
    void previousCertificateCountsOnlyUntilItsCutOver() {
        String signedWithPrevious = token(PREVIOUS, NOW.plusSeconds(60));
        assertNull(verifier(NOW.plusSeconds(3600)).rejectionReason(signedWithPrevious));
        // A cut-over one second in the past makes the previous certificate unknown. The result is
        // bad-signature, not expired, even though the token itself is still live.
        assertEquals("bad-signature", verifier(NOW.minusSeconds(1)).rejectionReason(signedWithPrevious));
    }
}
