/*
 * Offers entries of a remotely fetched agent configuration as read-only secrets behind the
 * KeyVault interface. Each lookup reads the API URL, org token and admin key from
 * ConfigurationMgr. It then asks WssApiConnector for the whole configuration map, already
 * decrypted, and returns the one entry named by the secret. The write and delete methods do
 * nothing, and the four-argument lookup always returns null.
 */
package com.valsanor.common.imp.keyvault.lorlerix;

import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.imp.keyvault.lorlerix.connector.WssApiConnector;
import com.valsanor.common.imp.keyvault.lorlerix.connector.dto.AgentConfigurationResponseDto;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.keyvault.KeyVault;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

public class WsAgentPropertiesKeyVaultIml implements KeyVault {
    private static final String WSS_API_URL = "wss.api.url";
    private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    private static final String WSS_ORG_TOKEN = "wss.org.token";
    private static final String GH_REQUEST_ORIGIN = "bolt-4-op-github-scanner";

    private Logger logger;
    private WssApiConnector wssApiConnector;
    private ConfigurationMgr config;

    public WsAgentPropertiesKeyVaultIml(IocContainer ioc) {
        config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(WssApiConnector.class);
        wssApiConnector = new WssApiConnector(ioc);
    }

    @Override
    public String getSecret(String secretName) {
        // Passes a null vault URL, which the two-argument form never reads.
        return getSecret(null,secretName);
    }

    @Override
    public String getSecret(String vaultBaseUrl, String secretName) {
        String wssUrl = config.getString(WSS_API_URL);
        String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        String wsAdminKey = config.getString(WSS_ORG_ADMIN_KEY);
        // Nothing is cached, so every lookup makes one full request and decrypts the whole map:
        // reading three secrets costs three round trips. The connector returns null after any HTTP
        // failure, error reply or parse failure, and the null log context means its log lines
        // carry no context.
        AgentConfigurationResponseDto agentConf =  wssApiConnector.getAgentConfiguration(null, wssUrl, wsAdminKey, wsOrgToken, GH_REQUEST_ORIGIN,
                "18.12.1");
        if (agentConf != null) {
            // Returns null when the map has no entry with this name.
            return agentConf.getConfiguration().get(secretName);
        }

        return null;
    }

    @Override
    public String getSecret(String vaultBaseUrl, String secretName, String applicationId, String appPassword) {
        return null;
    }

    @Override
    public void removeSecret(String vaultBaseUrl, String secretName) {

    }

    @Override
    public boolean createSecret(String secretName, String value) {
        return false;
    }
}
