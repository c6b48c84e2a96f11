/*
 * Resolves source-control credentials for a scan request and hands them to a GitConnector to clone
 * the repository or push a file to a branch. getScmCredentials picks a credential source from the
 * request's origin: Azure Key Vault secrets, a GitHub App JWT exchanged for an installation token,
 * agent configuration fetched through the WsConnector, or a Bitbucket token embedded into the
 * clone URL. getFilesToScan and pushFileToBranch resolve credentials first and then call the
 * connector, so any request changes made during resolution reach the connector. Failures are
 * logged and turned into a null or false result rather than thrown.
 */
package com.valsanor.github.scanner.manager.impl;

import com.azure.core.exception.ResourceNotFoundException;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.GitConnector;
import com.valsanor.github.scanner.connector.PushMethod;
import com.valsanor.github.scanner.connector.azdo.AzdoEntraTokenMinter;
import com.valsanor.github.scanner.connector.github.service.impl.gitConnectorImpl.GitConnectorImpl;
import com.valsanor.github.scanner.connector.keyvault.KeyVault;
import com.valsanor.github.scanner.connector.keyvault.impl.AzureKeyVaultImpl;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.manager.ConnectorManager;
import com.valsanor.github.scanner.model.ScmCredentials;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.SupportedAgents;
import com.valsanor.github.scanner.model.configuration.Bolt4BBConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitHubConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitLabConfigurationImpl;
import com.valsanor.github.scanner.model.queue.PublishResultsMsg;
import com.valsanor.github.scanner.model.queue.ScmPhase;
import com.valsanor.github.scanner.utils.AzdoAuth;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.TimeUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.cryptography.bbjwt.BbJwtHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.lorlerix.agent.api.model.AgentProjectInfo;

public class GitConnectorManagerImpl implements ConnectorManager {
	private static final Logger logger = LoggerFactory.getLogger(GitConnectorManagerImpl.class);
	private static final String GITHUB_API_URL_DEFAULT = "https://api.github.com";
	// Entra-flagged AZDO config stores the refresh token in `<secretName>-oauth`.
	private static final String AZDO_OAUTH_ACCESS_TOKEN_SECRET_SUFFIX = "-oauth-access";
	private static final String AZDO_OAUTH_REFRESH_TOKEN_SECRET_SUFFIX = "-oauth";
	/**
	 * Strict threshold in megabytes: a 150 MB file is pushed with Git LFS, while a file of exactly
	 * 100.0 MB is not.
	 */
	public static final int GIT_FILE_SIZE_MB_UPLOAD_LIMIT = 100;

	private GitConnector gitConnector;
	private WsConnector wsConnector;
	private KeyVault keyVault;
	private String githubApiUrl;
	private final AzdoEntraTokenMinter entraTokenMinter;
	/**
	 * Failures in getFilesToScan record a CLONING phase status on this object.
	 */
	private PublishResultsMsg publishResultsMsg = PublishResultsMsg.getInstance();

	public GitConnectorManagerImpl(WsConnector wssConnector) {
		// Registers the provider for the whole JVM; Security.addProvider returns -1 and adds
		// nothing when a provider of that name is already installed, so building several managers
		// does not stack duplicates.
		Security.addProvider(new BouncyCastleProvider());
		this.gitConnector = new GitConnectorImpl();
		this.wsConnector = wssConnector;
		this.keyVault = new AzureKeyVaultImpl();
		githubApiUrl = ConfigurationMgr.getString("github.api.url", GITHUB_API_URL_DEFAULT);
		// Built once per manager and used only by the Azure Repos branch of getScmCredentials,
		// through the minting function passed to getAzdoAccessToken.
		entraTokenMinter = AzdoEntraTokenMinter.fromConfig();
	}

	@Override
	public File getFilesToScan(LogContext logContext, SourceControlScanRequest scanRequest, AgentProjectInfo projectInfo) {
		long startTime = System.currentTimeMillis();
		try {
			// Credentials are resolved before the connector call because resolution may set the
			// installation id or rewrite the clone URL on scanRequest.
			ScmCredentials scmCredentials = getScmCredentials(logContext,scanRequest);

			String userName = scmCredentials.getUserName();
			String accessToken = scmCredentials.getAccessToken();

			return gitConnector.getFilesToScan(logContext, userName, accessToken, scanRequest, projectInfo);
		} catch (Throwable e) {
			long endTime = System.currentTimeMillis();
			String timeInSeconds = TimeUtils.getTimeDescription(startTime,endTime);
			publishResultsMsg.addPhaseStatus(e.getMessage(),timeInSeconds,1,ScmPhase.CLONING);
			logger.error(LogScannerUtils.getExceptionErrorMessage(logContext,(Exception) e,"Failed to get file from GitHub... "));
		}
		return null;
	}

	@Override
	public boolean pushFileToBranch(LogContext logContext, SourceControlScanRequest scanRequest, String clonedRepoDir,
									boolean createBranch, String branchName, String filePath, String commitMessage, PushMethod pushMethod) {
		try {
			ScmCredentials scmCredentials = getScmCredentials(logContext,scanRequest);
			String userName = scmCredentials.getUserName();
			String accessToken = scmCredentials.getAccessToken();
			String apiUrl = scmCredentials.getApiUrl();
			// Converts bytes to binary megabytes; for example 157286400 bytes gives 150.0, which
			// is above the limit, so useGitLfs is true. Files.size throws for a missing file,
			// which the catch turns into false.
			double logFileSizeMb = Files.size(Paths.get(filePath)) / (1024.0 * 1024.0);
			boolean useGitLfs = logFileSizeMb > GIT_FILE_SIZE_MB_UPLOAD_LIMIT;
			logger.info(LogScannerUtils.formatLogMessage(
					logContext,
					"pushing logfile {} to branch {} using {}, logfile size: {} MB"),
					filePath,
					branchName,
					pushMethod,
					String.format("%.2f", logFileSizeMb)
			);
			// The clone URL is read after getScmCredentials, so a Bitbucket clone URL already
			// carries the token inserted there.
			return gitConnector.pushFileToBranch(logContext, scanRequest, apiUrl, userName, accessToken, clonedRepoDir,
					createBranch, branchName, filePath, commitMessage, pushMethod, scanRequest.getCloneUrl(), useGitLfs);
		} catch (Throwable e) {
			// Unlike getFilesToScan, a failed push records no phase status; it only logs and
			// returns false.
			logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to push file to branch..."), e);
			return false;
		}

	}

	@Override
	public int getMaxDequeueTimes(LogContext logger) {
		// Falls back to 3 when the configuration key is unset. The parameter named logger is a
		// LogContext and hides the static logger field inside this method.
		return ConfigurationMgr.getInt("scm.scanner.dequeue.times", 3,true,logger ,"maximum dequeue time");
	}

	/**
	 * Resolves the AZDO access token for Entra-flagged configurations: prefer minting from the stored refresh
	 * token, then a Thunder-published access token, then the stored secret as a last resort.
	 */
	static String getAzdoAccessToken(LogContext logContext, SourceControlScanRequest scanRequest, KeyVault keyVault,
			String keyVaultUrl, Function<String, String> mintFromRefreshToken) {
		String secretName = scanRequest.getSecretName();
		String accessToken;

		// Without Entra the PAT is read directly rather than through readSecret, so a missing
		// secret or lookup error propagates to the caller.
		if (!AzdoAuth.usesEntra(scanRequest)) {
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Get AZDO PAT"));
			return keyVault.getSecret(keyVaultUrl, secretName);
		}

		// Starts from null so the empty checks below also cover the case where no refresh token
		// exists.
		accessToken = null;
		// For secretName "repo-x" the lookups go in order to "repo-x-oauth", then
		// "repo-x-oauth-access", then "repo-x", and each later step runs only if the earlier ones
		// produced an empty token.
		String refreshToken = readSecret(logContext, keyVault, keyVaultUrl, secretName + AZDO_OAUTH_REFRESH_TOKEN_SECRET_SUFFIX);
		if (StringUtils.isNotEmpty(refreshToken)) {
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Mint AZDO Entra access token"));
			// Minting goes through the injected function, so the chain can run with any minting
			// implementation; an empty result falls through to the stored access token.
			accessToken = mintFromRefreshToken.apply(refreshToken);
		}
		if (StringUtils.isEmpty(accessToken)) {
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Get AZDO Entra access token published by Thunder"));
			accessToken = readSecret(logContext, keyVault, keyVaultUrl, secretName + AZDO_OAUTH_ACCESS_TOKEN_SECRET_SUFFIX);
		}
		if (StringUtils.isEmpty(accessToken)) {
			logger.warn(LogScannerUtils.formatLogMessage(logContext, "No Entra access token available, falling back to the PAT if one is still present"));
			accessToken = readSecret(logContext, keyVault, keyVaultUrl, secretName);
		}
		// May still be null or empty when every source fails; getScmCredentials checks this and
		// returns null.
		return accessToken;
	}

	/**
	 * Best-effort key vault read used by Entra token retrieval. Returns null instead of throwing when the secret is
	 * missing or the lookup fails, so callers can fall back to the next source.
	 */
	private static String readSecret(LogContext logContext, KeyVault keyVault, String keyVaultUrl, String secretName) {
		try {
			return keyVault.getSecret(keyVaultUrl, secretName);
		} catch (ResourceNotFoundException e) {
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Key vault secret not found"));
			return null;
		} catch (Exception e) {
			logger.warn(LogScannerUtils.formatLogMessage(logContext, "Failed to read a key vault secret: {}"), e.getMessage());
			return null;
		}
	}

	/**
	 * Chooses credentials by comparing the request origin case-insensitively with each supported
	 * agent value. Returns null when a token cannot be obtained, an agent configuration is missing
	 * or disabled, or the Bitbucket token lookup throws. apiUrl stays null except in the two
	 * GitHub App branches.
	 */
	private ScmCredentials getScmCredentials(LogContext logContext, SourceControlScanRequest scanRequest) {
		String userName;
		String accessToken;
		String apiUrl = null;
		// The key is passed only in the three agent-configuration branches.
		String secretKey =ConfigurationMgr.getString("bolt.op.secret.Key");
		String requestOrigin = scanRequest.getRequestOrigin();
		if (SupportedAgents.BOLT_4_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			String KeyVaultUrl = ConfigurationMgr.getString("github.scanner.key.vault.url");
			String domainId = scanRequest.getDomainId();
			// The value fetched from WsConnector is stored back as the installation id, so later
			// resolutions for the same request skip this call.
			if (StringUtils.isEmpty(scanRequest.getScmInstallationId())) {
				logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Token"));
				String installationId = wsConnector.getGitHubInstallationToken(logContext, domainId);
				scanRequest.setScmInstallationId(installationId);
			}
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Private Key"));
			// The secret named on the request holds the GitHub App private key that signs the JWT.
			String gitHubPrivateKey = keyVault.getSecret(KeyVaultUrl, scanRequest.getSecretName());
			//Create the JWT token with the Application Id and the Application private key
			String jwtToken = JwtAuthentication.generateJwtToken(logContext, gitHubPrivateKey, scanRequest.getScmApplicationId());
			logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Access Token"));
			// Exchanges the JWT for an installation access token against the default API, while
			// the agent-configured GitHub branch passes its own API URL.
			accessToken = gitConnector.getInstallationAccessToken(logContext, scanRequest.getScmInstallationId(), jwtToken);
			userName = scanRequest.getUserName();
			apiUrl = githubApiUrl;
			if (StringUtils.isEmpty(accessToken)) {
				logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to create GitHub installation token... "));
				return null;
			}
			// JVM-wide property set only after the empty check, and overwritten by each later
			// GitHub resolution.
			System.setProperty("GITHUB_COM_TOKEN", accessToken);
		}else if (SupportedAgents.BOLT_4_OP_BITBUCKET_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			logger.info(LogScannerUtils.formatLogMessage(logContext, "SCM scanner get  bitbucket agent configuration "));
			String wsOrgToken;
			// A non-empty setup org token wins over the user org token; an empty string counts as
			// absent.
			if(StringUtils.isNotEmpty(scanRequest.getSetupOrgToken())){
				wsOrgToken = scanRequest.getSetupOrgToken();
			}else {
				wsOrgToken = scanRequest.getUserOrgToken();
			}
			String agentType = SupportedAgents.BOLT_4_OP_BITBUCKET_SCANNER.value();
			String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
			Bolt4BBConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken,agentType,"20.4.1.1",configVersion,secretKey,Bolt4BBConfigurationImpl.class);
			if(agentConfig == null){
				logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner from bitbucket Failed to read org agent configuration "));
				return null;
			}
			// A disabled agent configuration sets the global activation-key flag and yields no
			// credentials.
			if(agentConfig.isDisabled()){
				ConfigurationMgr.setIsActivationKeyDisabled(true);
				return null;
			}else{
				accessToken = agentConfig.getPersonalAccessToken();
				// The Bitbucket agent takes its username from the configuration, while the GitLab
				// branch takes it from the request.
				userName = agentConfig.getUserName();
			}
		}else if (SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			String wsOrgToken;
			if(StringUtils.isNotEmpty(scanRequest.getSetupOrgToken())){
				wsOrgToken = scanRequest.getSetupOrgToken();
			}else {
				wsOrgToken = scanRequest.getUserOrgToken();
			}
			String agentType = SupportedAgents.BOLT_4_OP_GITHUB_SCANNER.value();
			String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
			Bolt4GitHubConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken,agentType,"20.4.1.1",configVersion,secretKey,Bolt4GitHubConfigurationImpl.class);
			if(agentConfig == null){
				logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner for GHE Failed to read agent configuration "));
				return null;
			}
			if(agentConfig.isDisabled()){
				ConfigurationMgr.setIsActivationKeyDisabled(true);
				return null;
			}else{
				//Create the JWT token with the Application Id and the Application private key
				String jwtToken = JwtAuthentication.generateJwtToken(logContext,agentConfig.getPrivateKey(), agentConfig.getApplicationId());
				// A null JWT is only warned about; the token request still runs, and an empty
				// result returns null below.
				if(jwtToken == null){
					logger.warn(LogScannerUtils.formatLogMessage(logContext, "JWT token is null"));
				}
				logger.info(LogScannerUtils.formatLogMessage(logContext, "Get GitHub Installation Access Token"));
				accessToken = gitConnector.getInstallationAccessToken(logContext, agentConfig.getScmApiUrl(),scanRequest.getScmInstallationId(), jwtToken);
				userName = scanRequest.getUserName();
				apiUrl = agentConfig.getScmApiUrl();
				if (StringUtils.isEmpty(accessToken)) {
					logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to create GitHub installation token... "));
					return null;
				}
				System.setProperty("GITHUB_COM_TOKEN", accessToken);
			}
		}else if (SupportedAgents.BOLT_4_OP_GITLAB_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			String wsOrgToken;
			if(StringUtils.isNotEmpty(scanRequest.getSetupOrgToken())){
				wsOrgToken = scanRequest.getSetupOrgToken();
			}else {
				wsOrgToken = scanRequest.getUserOrgToken();
			}
			String agentType = SupportedAgents.BOLT_4_OP_GITLAB_SCANNER.value();
			String configVersion = ConfigurationMgr.getString("bolt.op.conf.Ver");
			Bolt4GitLabConfigurationImpl agentConfig = wsConnector.getAgentConfiguration(logContext, wsOrgToken,agentType,"20.4.1.1",configVersion,secretKey,Bolt4GitLabConfigurationImpl.class);
			if(agentConfig == null){
				logger.error(LogScannerUtils.formatLogMessage(logContext, "SCM scanner from gitlab Failed to read org agent configuration "));
				return null;
			}
			if(agentConfig.isDisabled()){
				ConfigurationMgr.setIsActivationKeyDisabled(true);
				return null;
			}else{
				accessToken = agentConfig.getPersonalAccessToken();
				userName = scanRequest.getUserName();
			}
		}else if (SupportedAgents.BOLT_4_AZURE_REPOS_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			String KeyVaultUrl = ConfigurationMgr.getString("github.scanner.key.vault.url");
			accessToken = getAzdoAccessToken(logContext, scanRequest, keyVault, KeyVaultUrl,
					tenantSuffixedRefreshToken -> entraTokenMinter.mint(logContext, tenantSuffixedRefreshToken));
			userName = scanRequest.getUserName();
			if (StringUtils.isEmpty(accessToken)) {
				// The message depends on whether the Entra chain or the plain PAT lookup was used.
				logger.error(LogScannerUtils.formatLogMessage(logContext, AzdoAuth.usesEntra(scanRequest)
						? "Failed to get AZDO Entra access token or PAT... " : "Failed to get AZDO PAT... "));
				return null;
			}
		}else if (SupportedAgents.BOLT_4_BITBUCKET_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			accessToken = "";
			userName = "";
			try {
				String bbAccessToken = BbJwtHelper.getBBAccessToken(logContext, scanRequest, keyVault);
				if(StringUtils.isNotEmpty(bbAccessToken)) {
					String cloneUrl = String.format("https://x-token-auth:%s@%s", bbAccessToken, scanRequest.getCloneUrl().split("@")[1]);
					scanRequest.setCloneUrl(cloneUrl);
					// Returns empty credentials early, since authentication now lives in the clone
					// URL; the warnings below are skipped.
					return new ScmCredentials("", "", "");
				}
			} catch (Exception e) {
				logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Could not get AccessKey for bitbucket User"));
				return null;
			}
		}else if (SupportedAgents.MARKETING_SCANNER.value().equalsIgnoreCase(requestOrigin)) {
			accessToken = "";
			userName = "";
		} else {
			// Any other origin puts the request's access token into the username slot and leaves
			// the access token empty.
			accessToken = "";
			userName = scanRequest.getAccessToken();
		}
		// Blank values are only logged; the credentials are still returned.
		if(StringUtils.isBlank(userName)){
			logger.warn(LogScannerUtils.formatLogMessage(logContext, "getScmCredentials - userName not found"));
		}
		if(StringUtils.isBlank(accessToken)){
			logger.warn(LogScannerUtils.formatLogMessage(logContext, "getScmCredentials - accessToken not found"));
		}
		return new ScmCredentials( userName,  accessToken, apiUrl);
	}

}
