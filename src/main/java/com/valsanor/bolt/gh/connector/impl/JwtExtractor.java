/*
 * Builds the signed app token. generateJwtToken fetches the PEM text from the key vault,
 * readPrivateKey turns it into an RSA key, and the jjwt builder sets the issuer and the times and
 * then signs. No state is shared between calls, so each call reads the key again.
 */
package com.valsanor.bolt.gh.connector.impl;

import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;
import io.jsonwebtoken.Jwts;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

/**
 * Makes the GitHub App JWT that authenticates the "Bearer" calls on /app endpoints. The token is
 * signed RS256 with the app's PEM private key, read from the key vault under the given secret
 * name, and carries the app id as issuer. GitHub accepts at most ten minutes of validity, so the
 * token is issued a minute in the past (for clock drift) and expires nine minutes from now.
 */
public class JwtExtractor {
    /**
     * From iat to exp is 60,000 + 540,000 = 600,000 ms, exactly ten minutes, so raising either
     * constant pushes the token past GitHub's limit.
     */
    private static final long ISSUED_AT_DRIFT_MILLIS = 60_000L;
    private static final long EXPIRATION_MILLIS = 9 * 60_000L;
    private static final String PKCS1_PEM_TYPE = "RSA PRIVATE KEY";

    private final KeyVault keyVault;
    private final Logger logger;

    /**
     * Takes both collaborators from the container once, so the container must already hold a
     * KeyVault and a LoggerFactory.
     */
    public JwtExtractor(IocContainer ioc) {
        this.keyVault = ioc.get(KeyVault.class);
        this.logger = ioc.get(LoggerFactory.class).getLogger(JwtExtractor.class);
    }

    /**
     * Returns null when the key vault holds no key under secretName; a key that cannot be read
     * throws.
     */
    public String generateJwtToken(LogContext logContext, String ghAppId, String secretName) throws Exception {
        String pem = keyVault.getSecret(secretName);
        if (StringUtils.isBlank(pem)) {
            logger.error(logContext, "GitHub App private key not found in key vault: " + secretName);
            return null;
        }
        PrivateKey privateKey = readPrivateKey(pem);
        // With now = T, iat is T − 60 s and exp is T + 540 s; JWTs carry these times in whole
        // seconds.
        long now = System.currentTimeMillis();
        return Jwts.builder()
                .issuer(ghAppId)
                .issuedAt(new Date(now - ISSUED_AT_DRIFT_MILLIS))
                .expiration(new Date(now + EXPIRATION_MILLIS))
                .signWith(privateKey, Jwts.SIG.RS256)
                .compact();
    }

    /**
     * GitHub hands out app keys as PKCS#1 ("BEGIN RSA PRIVATE KEY"); a PKCS#8 key ("BEGIN PRIVATE
     * KEY") is read as well.
     */
    static PrivateKey readPrivateKey(String pem) throws Exception {
        PemObject pemObject;
        // try-with-resources closes the reader even when parsing throws.
        try (PemReader reader = new PemReader(new StringReader(pem))) {
            pemObject = reader.readPemObject();
        }
        // readPemObject gives null when the text contains no PEM block at all.
        if (pemObject == null) {
            throw new IllegalArgumentException("The GitHub App private key is not PEM");
        }
        byte[] pkcs8 = pemObject.getContent();
        // PKCS8EncodedKeySpec accepts only PKCS#8, so a PKCS#1 body is wrapped in a PrivateKeyInfo
        // with the rsaEncryption id and NULL parameters. Any other PEM type is passed on unchanged
        // and taken as PKCS#8.
        if (PKCS1_PEM_TYPE.equals(pemObject.getType())) {
            pkcs8 = new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    RSAPrivateKey.getInstance(pemObject.getContent())).getEncoded();
        }
        // A non-RSA or damaged key fails here with an InvalidKeySpecException.
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }
}
