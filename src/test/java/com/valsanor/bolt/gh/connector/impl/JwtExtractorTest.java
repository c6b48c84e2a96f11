package com.valsanor.bolt.gh.connector.impl;

import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The GitHub App JWT is signed RS256 with the PEM key held in the key vault (GitHub hands it out as
 * PKCS#1) and carries the app id as issuer.
 */
class JwtExtractorTest {

    @Test
    void theAppTokenVerifiesWithThePublicKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] pkcs1 = PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded();
        String pem = "-----BEGIN RSA PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(pkcs1)
                + "\n-----END RSA PRIVATE KEY-----\n";
        KeyVault keyVault = mock(KeyVault.class);
        when(keyVault.getSecret("gh-app-key")).thenReturn(pem);

        String token = new JwtExtractor(new TestIoc().with(KeyVault.class, keyVault))
                .generateJwtToken(new LogContext(), "12345", "gh-app-key");

        Claims claims = Jwts.parser().verifyWith(keyPair.getPublic()).build().parseSignedClaims(token).getPayload();
        assertEquals("12345", claims.getIssuer());
        long validFor = claims.getExpiration().getTime() - claims.getIssuedAt().getTime();
        assertTrue(validFor > 0 && validFor <= 10 * 60_000L, "GitHub accepts at most ten minutes");
    }
}
