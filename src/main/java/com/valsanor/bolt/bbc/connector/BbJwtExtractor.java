/*
 * Issues and checks HS256-signed JWTs using shared secrets looked up per client. generateJwtToken
 * builds claims with issue and expiry times, the app key as issuer and the client id as subject,
 * then signs them with that client's secret. readAndVerifyJwt verifies a token with an explicit
 * secret when one is given and otherwise with the per-client secret service. Both methods log and
 * return null on any exception, so callers must check for null, and both synchronize on the
 * instance so concurrent calls run one at a time.
 */
package com.valsanor.bolt.bbc.connector;

import com.atlassian.jwt.Jwt;
import com.atlassian.jwt.SigningAlgorithm;
import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.core.reader.JwtIssuerValidator;
import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.core.writer.JsonSmartJwtJsonBuilder;
import com.atlassian.jwt.core.writer.NimbusJwtWriterFactory;
import com.atlassian.jwt.reader.JwtClaimVerifier;
import com.atlassian.jwt.writer.JwtWriterFactory;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.security.Security;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BbJwtExtractor {
    private static final String BB_TOKEN_DURATION_KEY = "bb.jwt.token.duration";
    /**
     * Default lifetime in seconds, used when the configuration lacks bb.jwt.token.duration.
     */
    private static final int BB_TOKEN_DURATION_DEFAULT = 9 * 60; // 9 mins

    private final int tokenDuration;
    private final JwtIssuerSharedSecretService jwtIssuerSharedSecretService;
    private final Logger logger;

    public BbJwtExtractor(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // The configured duration is read as seconds, since it is added to a seconds-based issue
        // time.
        this.tokenDuration = config.getInt(BB_TOKEN_DURATION_KEY, BB_TOKEN_DURATION_DEFAULT);
        this.jwtIssuerSharedSecretService = new JwtIssuerSharedSecretServiceImpl(ioc);
        this.logger = ioc.get(LoggerFactory.class).getLogger(BbJwtExtractor.class);

        // Register BouncyCastle as a security provider
        Security.addProvider(new BouncyCastleProvider());
    }

    public synchronized String generateJwtToken(LogContext logContext, String clientId, String appKey) {
        try {
            // JWT times are whole seconds since the epoch; with the default duration, a token
            // issued at 1000 expires at 1540.
            long issuedAt = System.currentTimeMillis() / 1000L;
            long expiresAt = issuedAt + tokenDuration;
            String jwt = new JsonSmartJwtJsonBuilder().issuedAt(issuedAt).expirationTime(expiresAt).issuer(appKey)
                    .subject(clientId).build();
            // The secret is looked up by the same client id that goes into the subject claim.
            String sharedSecret = jwtIssuerSharedSecretService.getSharedSecret(clientId);
            JwtWriterFactory jwtWriterFactory = new NimbusJwtWriterFactory();
            return jwtWriterFactory.macSigningWriter(SigningAlgorithm.HS256, sharedSecret).jsonToJwt(jwt);
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to generate JWT for clientId: " + clientId, ex);
            return null;
        }
    }

    public synchronized Jwt readAndVerifyJwt(LogContext logContext, String jwt, String sharedSecret) {
        try {
            JwtIssuerValidator jwtIssuerValidator = issuer -> true;
            JwtIssuerSharedSecretService jwtIssuerSharedSecretService;

            // A non-blank explicit secret overrides the lookup service for this call only; a blank
            // or null one falls back to the service built in the constructor.
            if (StringUtils.isNotBlankOrWhitespace(sharedSecret)) {
                jwtIssuerSharedSecretService = issuer -> sharedSecret;
            }
            else {
                jwtIssuerSharedSecretService = this.jwtIssuerSharedSecretService;
            }

            NimbusJwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(jwtIssuerValidator,
                    jwtIssuerSharedSecretService);

            // An empty map adds no claim verifiers of its own to the read.
            Map<String, ? extends JwtClaimVerifier> requiredClaims = new HashMap<>();
            return jwtReaderFactory.getReader(jwt).readAndVerify(jwt, requiredClaims);
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to verify JWT", ex);
            return null;
        }
    }

}
