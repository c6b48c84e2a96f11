/*
 * Implements the Atlassian JWT library's shared-secret lookup by fetching an issuer's secret from
 * the KeyVault, under a name derived from the issuer's client id.
 */
package com.valsanor.bolt.bbc.connector;

import com.atlassian.jwt.core.reader.JwtIssuerSharedSecretService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.ChecksumCalculator;

/**
 * Retrieves the shared secret of a JWT issuer from the KeyVault.
 */
public class JwtIssuerSharedSecretServiceImpl implements JwtIssuerSharedSecretService {
    private final KeyVault keyVault;
    private final Logger logger;

    public JwtIssuerSharedSecretServiceImpl(IocContainer ioc) {
        this.keyVault = ioc.get(KeyVault.class);
        this.logger = ioc.get(LoggerFactory.class).getLogger(JwtIssuerSharedSecretServiceImpl.class);
    }

    @Override
    public String getSharedSecret(String clientId) {
        String sharedSecret = null;
        try {
            // The secret name is "BB-" followed by the SHA-1 checksum of clientId computed by
            // ChecksumCalculator.
            final String secretName = "BB-" + ChecksumCalculator.calculateSha1(clientId);
            sharedSecret = keyVault.getSecret(secretName);
        } catch (Exception ex) {
            logger.error("Failed to retrieve secret from KeyVault. Issuer: " + clientId);
        }

        return sharedSecret;
    }
}
