/*
 * Counts active users for a single GitHub App installation named in the request and saves the
 * result. calculate looks up the installation record by its GitHub installation id, then the
 * environment record that record points to, then a user key for the installation's admin email.
 * Only when all three are found does it run the inherited counting and the two save steps. Each
 * failed lookup returns a message string, and null means the counts were saved.
 */
package com.valsanor.bolt.module.usage.stats.handlers.gh;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.usage.stats.params.CountActiveUsersParams;
import com.valsanor.bolt.model.usage.stats.result.CountActiveUsersResult;
import com.valsanor.bolt.module.usage.stats.handlers.ActiveUserCalculator;
import com.valsanor.bolt.service.UserService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class GhcActiveUsersCalculator extends ActiveUserCalculator {

	private BoltDataService boltDataService;
	private UserService userService;

	public GhcActiveUsersCalculator(IocContainer ioc) {
		super(ioc);

		this.boltDataService = ioc.get(BoltDataService.class);
		this.userService = ioc.get(UserService.class);

		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(GhcActiveUsersCalculator.class);
	}

	@Override
	public <T extends Model> String calculate(ScmLogContext logContext, T model) {

		CountActiveUsersParams requestParams = (CountActiveUsersParams) model;
		String ghInstallationId = requestParams.getGhInstallationId();
		// The installation id goes on the log context before the blank check, so even the early
		// exit logs with whatever id arrived.
		logContext.setInstallationId(ghInstallationId);
		if (StringUtils.isBlankOrWhitespace(ghInstallationId)) {
			return "Missing installation id!";
		}

		// get github installation details
		GitHubAppInstallationProperties instProp = this.getAppInstProp(ghInstallationId);
		if (instProp == null) {
			return "GH installation not found in DB";
		}
		String orgToken = instProp.getWsOrgToken();

		// get the WSS environment data
		WssEnvProperties envProp = this.getWsEnvProp(instProp.getWsEnvPropertiesId());
		if (envProp == null) {
			return "Env prop not found in DB. envId: " + instProp.getWsEnvPropertiesId();
		}

		// get the user key
		String wssUrl = envProp.getEnvironmentUrl();

		// A blank key stops the run here, because the count and both saves need the key to call
		// the environment.
		String wsUserKey = this.userService.getUserKeys(logContext, wssUrl, envProp.getWssAccessToken(), instProp.getWsAdminEmail());
		if (StringUtils.isBlankOrWhitespace(wsUserKey)) {
			return "Failed to get user key for admin email: " + instProp.getWsAdminEmail();
		}

		CountActiveUsersResult result = this.countInstallationActiveUsers(logContext, requestParams, instProp.getGitHubAppId(), ghInstallationId,
				instProp.getSecretName(), wssUrl, wsUserKey, orgToken, null);
		// The error check comes before saving, so a failed count writes nothing to the store.
		if (StringUtils.isNotBlankOrWhitespace(result.getError())) {
			return result.getError();
		}

		// save to DB
		this.saveDomainActiveUserStats(logContext, requestParams, result, wssUrl, wsUserKey, orgToken);
		this.saveTopDomainsList(logContext, requestParams, result, wssUrl, wsUserKey, orgToken);

		return null;
	}

	/**
	 * Returns the first record whose ghInstallationId matches and ignores any others. A null or
	 * empty lookup result gives null.
	 */
	protected GitHubAppInstallationProperties getAppInstProp(String ghInstallId) {
		List<GitHubAppInstallationProperties> instProperties = this.boltDataService.getEntitiesByField(
				"ghInstallationId", this.boltDataService.valueAsString(ghInstallId), GitHubAppInstallationProperties.class);

		if ((instProperties != null) && (!instProperties.isEmpty())) {
			return instProperties.get(0);
		}

		return null;
	}

	/**
	 * A blank environment id returns null without a store lookup, and calculate reports that as a
	 * missing environment.
	 */
	protected WssEnvProperties getWsEnvProp(String wsEnvId) {
		if (StringUtils.isNotBlank(wsEnvId)) {
			return this.boltDataService.getById(wsEnvId, WssEnvProperties.class);
		}

		return null;
	}

}
