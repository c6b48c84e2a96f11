// Code stand-in for the Atlassian JWT library (com.atlassian.jwt, not served by a public registry):
// only the members that the Bitbucket Cloud connector calls. Signing and verification are
// done by com.nimbusds:nimbus-jose-jwt.
package com.atlassian.jwt.core.reader;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.reader.JwtClaimVerifier;
import com.atlassian.jwt.reader.JwtReader;
import com.nimbusds.jose.crypto.MACVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * Makes readers for HMAC-signed JWTs: the issuer must pass the validator, the signature must
 * verify with the issuer's shared secret, the token must not be expired (30 s leeway) and each
 * required claim must pass its verifier.
 */
public class NimbusJwtReaderFactory {

    private static final long LEEWAY_MILLIS = 30_000L;

    private final JwtIssuerValidator issuerValidator;
    private final JwtIssuerSharedSecretService issuerSharedSecretService;

    public NimbusJwtReaderFactory(JwtIssuerValidator issuerValidator, JwtIssuerSharedSecretService issuerSharedSecretService) {
        this.issuerValidator = issuerValidator;
        this.issuerSharedSecretService = issuerSharedSecretService;
    }

    public JwtReader getReader(String jwt) throws Exception {
        String issuer = SignedJWT.parse(jwt).getJWTClaimsSet().getIssuer();
        // The library reports these cases with its own exceptions, such as
        // JwtUnknownIssuerException and JwtIssuerLacksSharedSecretException; this stub throws
        // IllegalArgumentException.
        if (issuer == null || !issuerValidator.isValid(issuer)) {
            throw new IllegalArgumentException("JWT issuer is not accepted: " + issuer);
        }
        String sharedSecret = issuerSharedSecretService.getSharedSecret(issuer);
        if (sharedSecret == null) {
            throw new IllegalArgumentException("No shared secret for JWT issuer: " + issuer);
        }
        return (token, requiredClaims) -> read(token, sharedSecret, requiredClaims);
    }

    private static Jwt read(String token, String sharedSecret, Map<String, ? extends JwtClaimVerifier> requiredClaims)
            throws Exception {
        SignedJWT signedJwt = SignedJWT.parse(token);
        if (!signedJwt.verify(new MACVerifier(sharedSecret.getBytes(StandardCharsets.UTF_8)))) {
            throw new SecurityException("JWT signature does not verify");
        }
        JWTClaimsSet claims = signedJwt.getJWTClaimsSet();
        Date expiration = claims.getExpirationTime();
        if (expiration != null && expiration.getTime() + LEEWAY_MILLIS < System.currentTimeMillis()) {
            throw new SecurityException("JWT expired at " + expiration);
        }
        for (Map.Entry<String, ? extends JwtClaimVerifier> required : requiredClaims.entrySet()) {
            required.getValue().verify(claims.getClaim(required.getKey()));
        }
        String issuer = claims.getIssuer();
        return () -> issuer;
    }
}
