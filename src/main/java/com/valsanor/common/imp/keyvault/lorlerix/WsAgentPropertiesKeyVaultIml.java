/*
 * Serves secrets as entries of an agent configuration fetched through WssApiConnector instead of
 * from a vault. Only the two lookup methods do work. Each lookup fetches the whole configuration
 * map and returns one entry, so nothing is cached between calls.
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
	/**
	 * Sent as the agent type in every configuration request.
	 */
	private static final String GH_REQUEST_ORIGIN = "bolt-4-op-github-scanner";

	private Logger logger;
	private WssApiConnector wssApiConnector;
	private ConfigurationMgr config;

	public WsAgentPropertiesKeyVaultIml(IocContainer ioc) {
		this.config = ioc.get(ConfigurationMgr.class);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(WssApiConnector.class);
		this.wssApiConnector = new WssApiConnector(ioc);
	}

	@Override
	public String getSecret(String secretName) {
		// Delegates with a null vault URL, which the two-argument overload ignores.
		return getSecret(null, secretName);
	}

	@Override
	public String getSecret(String vaultBaseUrl, String secretName) {
		// The service URL, org token and admin key are read from configuration on every call, and
		// the vaultBaseUrl argument is not used.
		String wssUrl = this.config.getString(WSS_API_URL);
		String wsOrgToken = this.config.getString(WSS_ORG_TOKEN);
		String wsAdminKey = this.config.getString(WSS_ORG_ADMIN_KEY);

		AgentConfigurationResponseDto agentConf = wssApiConnector.getAgentConfiguration(null, wssUrl, wsAdminKey, wsOrgToken, GH_REQUEST_ORIGIN, "18.12.1");
		// Null results when the connector returns null, when the map is absent, or when the map
		// has no entry for secretName.
		if (agentConf != null && agentConf.getConfiguration() != null) {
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
	public boolean removeSecretIfExists(String vaultBaseUrl, String secretName) {
		return false;
	}

	@Override
	public boolean createSecret(String secretName, String value) {
		return false;
	}
}
