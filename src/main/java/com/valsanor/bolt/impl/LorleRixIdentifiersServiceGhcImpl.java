/*
 * Resolves the identifiers for a request from a stored installation record, looked up by
 * installation id or else by org token, and from the environment record that the installation
 * points to. Fields come from both records, plus a user key, a shadow user key and a SAST
 * entitlement fetched through the user and organization services with the environment's URL and
 * access token. When neither identifier is given, the lookup finds nothing, or the environment is
 * missing, the method logs an error and returns an object built with MultiOrgMode.ERROR. The
 * default admin email is read from configuration once, in the constructor.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class LorleRixIdentifiersServiceGhcImpl implements LorleRixIdentifiersService {

	/**
	 * Configuration key for the admin email given to installations that did not register against
	 * an existing org.
	 */
	protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL = "bolt4gh.default.ws.admin.user";
	/**
	 * Passed as the fallback to config.getString when the key above yields no value.
	 */
	protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT = "admin@mail.example";
	protected UserService wsUserService;
	protected OrganizationService wsOrgService;
	protected ConfigurationMgr config;
	private Logger logger;
	private BoltDataService boltDataService;
	/**
	 * Used as the admin email only when the installation's registration type is not
	 * EXISTING_WS_ORG.
	 */
	private String defaultWsAdminEmail;

	public LorleRixIdentifiersServiceGhcImpl(IocContainer ioc) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(LorleRixIdentifiersServiceGhcImpl.class);
		this.boltDataService = ioc.get(BoltDataService.class);
		this.wsUserService = ioc.get(UserService.class);
		this.wsOrgService = ioc.get(OrganizationService.class);
		this.config = ioc.get(ConfigurationMgr.class);
		this.defaultWsAdminEmail = this.config.getString(BOLT_DEFAULT_WS_ADMIN_EMAIL,
				BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT);
	}

	@Override
	public LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters parameters) {

		String errorMessageSuffix;
		String installationId = parameters.getInstallationId();
		String orgToken = parameters.getOrgToken();

		// The installation id takes precedence over the org token when both are set. The same test
		// is repeated below, so the logged suffix always names the field that was actually
		// searched.
		if (StringUtils.isNotBlankOrWhitespace(installationId)) {
			errorMessageSuffix = "installation id: " + installationId;
		} else if (StringUtils.isNotBlankOrWhitespace(orgToken)) {
			// Only the first five characters of the token go into log messages; the rest is
			// masked.
			errorMessageSuffix = "org token: " + orgToken.substring(0, 5) + "*******";
		} else {
			logger.error(logContext, "Got empty GHC integration identifiers");
			return new LorleRixIdentifiers(MultiOrgMode.ERROR);
		}

		List<GitHubAppInstallationProperties> propsList;

		if (StringUtils.isNotBlankOrWhitespace(installationId)) {
			propsList = boltDataService.getEntitiesByField("ghInstallationId", boltDataService.valueAsString(installationId),
					GitHubAppInstallationProperties.class);
		} else {
			propsList = boltDataService.getEntitiesByField("wsOrgToken", boltDataService.valueAsString(orgToken),
					GitHubAppInstallationProperties.class);
		}

		// A null or empty result counts as not found. With several matches, a warning is logged
		// and the first record is used.
		if (propsList == null || propsList.isEmpty()) {
			logger.error(logContext, "Could not find GHC integration by " + errorMessageSuffix);
			return new LorleRixIdentifiers(MultiOrgMode.ERROR);
		} else if (propsList.size() > 1) {
			logger.warn(logContext, "Found more than one integration for " + errorMessageSuffix);
		}

		GitHubAppInstallationProperties installProps = propsList.get(0);
		String wssEnvId = installProps.getWsEnvPropertiesId();
		// Decides both emails below. For EXISTING_WS_ORG, admin and service user email are both
		// the record's admin email. Otherwise, admin is defaultWsAdminEmail and the service user
		// is the registration user's email.
		boolean isExistingUser = installProps.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
		WssEnvProperties envProperties = boltDataService.getById(wssEnvId, WssEnvProperties.class);

		if (envProperties == null) {
			logger.error(logContext, "Could not find Mend environment by id: " + wssEnvId);
			return new LorleRixIdentifiers(MultiOrgMode.ERROR);
		}

		String wssUrl = envProperties.getEnvironmentUrl();
		String wssAccessToken = envProperties.getWssAccessToken();
		LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers();

		lorleRixIdentifiers.setGHC(true);

		lorleRixIdentifiers.setOrgToken(installProps.getWsOrgToken());
		// The setup org token is taken from the environment id, not from configuration.
		lorleRixIdentifiers.setSetupOrgToken(envProperties.getEnvironmentId());

		// The one environment access token serves as the service key and the sys admin key, and it
		// authenticates the remote calls below.
		lorleRixIdentifiers.setServiceUserKey(wssAccessToken);
		lorleRixIdentifiers.setSysAdminUserKey(wssAccessToken);
		lorleRixIdentifiers.setAdminEmail(isExistingUser ? installProps.getWsAdminEmail() : defaultWsAdminEmail);
		lorleRixIdentifiers.setServiceUserEmail(
				isExistingUser ? installProps.getWsAdminEmail() : installProps.getRegistrationUserEmail());
		lorleRixIdentifiers.setShadowOrgToken(installProps.getShadowOrgToken());
		lorleRixIdentifiers.setShadowUserEmail(installProps.getShadowUser());
		lorleRixIdentifiers.setWssEnvId(wssEnvId);
		lorleRixIdentifiers.setWssUrl(wssUrl);
		lorleRixIdentifiers.setMultiOrgMode(MultiOrgMode.OFF);
		lorleRixIdentifiers.setRegistrationStatus(installProps.getRegistrationStatus());
		lorleRixIdentifiers.setRegistrationType(installProps.getRegistrationType());
		lorleRixIdentifiers.setScmAppId(installProps.getGitHubAppId());
		lorleRixIdentifiers.setScmSecretName(installProps.getSecretName());

		// Uses the installation id stored on the record, which is present even when the request
		// supplied only an org token.
		String userKey = wsUserService.getUserKeysByScmInstallId(logContext, wssUrl, wssAccessToken,
				installProps.getGhInstallationId());

		lorleRixIdentifiers.setUserKey(userKey);
		final String shadowUserKey = wsUserService.getDefaultWsUserKeys(logContext, wssUrl, wssAccessToken,
				installProps.getShadowUser());
		lorleRixIdentifiers.setShadowUserKey(shadowUserKey);
		// The entitlement is checked against the installation's org token, with an empty string as
		// the fourth argument.
		final OrganizationEntitlement entitlement = wsOrgService.getOrganizationEntitlement(logContext, wssUrl,
				wssAccessToken, "", installProps.getWsOrgToken());
		lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());

		return lorleRixIdentifiers;
	}
}
