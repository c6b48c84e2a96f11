/*
 * Builds real HS256 tokens with the Atlassian JWT writer and verifies them through BbJwtExtractor.
 * Its key vault is a Mockito mock that returns SECRET only for the secret name derived from
 * CLIENT_KEY. The first test covers an accepted token, a wrong signature and an expired token; the
 * last two give null rather than an exception. The second test shows that a secret passed as the
 * third argument is used for an issuer the vault does not know.
 */
package com.valsanor.bolt.bbc.connector;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.valsanor.bolt.webhook.GhTestSupport.MapConfig;
import com.valsanor.bolt.webhook.GhTestSupport.TestIoc;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Bitbucket Cloud signs each webhook and lifecycle call with an HS256 JWT whose issuer is the
 * installation's clientKey; it verifies only with the shared secret stored for that clientKey
 * (key vault secret "BB-" + sha1(clientKey)), and only while it has not expired.
 */
class BbJwtExtractorTest {

    private static final String CLIENT_KEY = "ari:cloud:bitbucket::app/{d7a1}/security";
    private static final String SECRET = "shared-secret-of-the-installation-0123456789";

    /**
     * The token is issued ten seconds in the past, so it is already valid, and expires at
     * expiresAt in epoch seconds; only the issuer, secret and expiry vary between calls.
     */
    private static String token(String issuer, String secret, long expiresAt) throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        String json = new JsonSmartJwtJsonBuilder().issuedAt(now - 10).expirationTime(expiresAt).issuer(issuer).build();
        return new NimbusJwtWriterFactory().macSigningWriter(SigningAlgorithm.HS256, secret).jsonToJwt(json);
    }

    private static BbJwtExtractor extractor() throws Exception {
        KeyVault keyVault = mock(KeyVault.class);
        // Any other secret name gets Mockito's default null from the mock.
        when(keyVault.getSecret("BB-" + ChecksumCalculator.calculateSha1(CLIENT_KEY))).thenReturn(SECRET);
        return new BbJwtExtractor(new TestIoc().with(ConfigurationMgr.class, new MapConfig()).with(KeyVault.class, keyVault));
    }

    @Test
    void tokenVerifiesWithTheSecretStoredForItsIssuer() throws Exception {
        long later = System.currentTimeMillis() / 1000L + 300;
        BbJwtExtractor extractor = extractor();

        Jwt jwt = extractor.readAndVerifyJwt(new LogContext(), token(CLIENT_KEY, SECRET, later), null);
        assertNotNull(jwt);
        assertEquals(CLIENT_KEY, jwt.getIssuer());

        // Replacing every '0' in SECRET gives a different key, so the signature no longer matches.
        assertNull(extractor.readAndVerifyJwt(new LogContext(), token(CLIENT_KEY, SECRET.replace('0', '1'), later), null));
        // later - 3600 is 300 - 3600 = -3300 s from now, about 55 minutes in the past, so the
        // token has expired.
        assertNull(extractor.readAndVerifyJwt(new LogContext(), token(CLIENT_KEY, SECRET, later - 3600), null));
    }

    @Test
    void lifecycleSecretGivenExplicitlyReplacesTheStoredOne() throws Exception {
        String installSecret = "secret-sent-with-the-installed-callback-xyz0";
        String jwt = token("ari:cloud:bitbucket::app/{new}/security", installSecret, System.currentTimeMillis() / 1000L + 300);
        assertNotNull(extractor().readAndVerifyJwt(new LogContext(), jwt, installSecret));
    }
}
