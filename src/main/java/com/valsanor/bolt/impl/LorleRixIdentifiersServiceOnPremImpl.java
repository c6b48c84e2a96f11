/*
 * Returns one fixed set of identifiers built entirely from configuration, with MultiOrgMode.OFF.
 * The request parameters are not consulted. Configuration is loaded lazily: initializeIdentifiers
 * runs in the constructor and again on each request until all six required keys are non-blank.
 * Each request makes one remote call, fetching the SAST entitlement of the configured org.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

public class LorleRixIdentifiersServiceOnPremImpl implements LorleRixIdentifiersService {

	private static final String WSS_API_URL = "wss.api.url";
	private static final String WSS_ORG_TOKEN = "wss.org.token";
	private static final String WSS_ORG_ADMIN_EMAIL = "wss.org.admin.email";
	private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
	private static final String BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";
	private static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";
	private static final String GH_APPLICATION_ID = "gh.application.id";
	private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";

	private String wssUrl;
	private String setupOrgToken;
	private String wssAccessToken;
	private String wsAdminEmail;
	private String shadowOrgToken;
	private String shadowOrgUserKey;
	private String ghAppId;
	private String secretName;
	/**
	 * Set only when the six required keys are non-blank. ghAppId and secretName are not required.
	 */
	private boolean initialized;
	private Logger logger;
	private ConfigurationMgr config;
	private OrganizationService wsOrgService;

	public LorleRixIdentifiersServiceOnPremImpl(IocContainer ioc) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(LorleRixIdentifiersServiceOnPremImpl.class);
		this.config = ioc.get(ConfigurationMgr.class);
		this.wsOrgService = ioc.get(OrganizationService.class);
		this.initialized = false;
		initializeIdentifiers();
	}

	@Override
	public LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters parameters) {
		initializeIdentifiers();
		LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers();
		// The configured org token serves as both org and setup org token, and the admin key
		// serves as both user key and service key.
		lorleRixIdentifiers.setOrgToken(setupOrgToken);
		lorleRixIdentifiers.setUserKey(wssAccessToken);
		lorleRixIdentifiers.setShadowOrgToken(shadowOrgToken);
		// Set from the value stored under bolt.op.shadow.user.
		lorleRixIdentifiers.setShadowUserKey(shadowOrgUserKey);

		lorleRixIdentifiers.setSetupOrgToken(setupOrgToken);
		lorleRixIdentifiers.setServiceUserKey(wssAccessToken);
		lorleRixIdentifiers.setServiceUserEmail(wsAdminEmail); // for on prem, admin email = service user email
		lorleRixIdentifiers.setWssUrl(wssUrl);
		lorleRixIdentifiers.setAdminEmail(wsAdminEmail);
		// OFF is set unconditionally, even if configuration is still incomplete and some values
		// above are null.
		lorleRixIdentifiers.setMultiOrgMode(MultiOrgMode.OFF);
		lorleRixIdentifiers.setScmAppId(ghAppId);
		lorleRixIdentifiers.setScmSecretName(secretName);
		// The entitlement is fetched for the configured org token with the admin key, passing an
		// empty string as the fourth argument.
		final OrganizationEntitlement entitlement = wsOrgService.getOrganizationEntitlement(logContext, wssUrl, wssAccessToken, "", setupOrgToken);
		lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());
		return lorleRixIdentifiers;
	}

	private void initializeIdentifiers() {
		if (!this.initialized) {
			this.wssUrl = this.config.getString(WSS_API_URL);
			this.setupOrgToken = this.config.getString(WSS_ORG_TOKEN);
			this.wsAdminEmail = this.config.getString(WSS_ORG_ADMIN_EMAIL);
			this.wssAccessToken = this.config.getString(WSS_ORG_ADMIN_KEY);
			this.shadowOrgToken = this.config.getString(BOLT_OP_SHADOW_ORG_TOKEN);
			this.shadowOrgUserKey = this.config.getString(BOLT_OP_SHADOW_USER);
			this.ghAppId = this.config.getString(GH_APPLICATION_ID);
			this.secretName = this.config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);

			// Until this holds, every call re-reads all eight keys.
			this.initialized = StringUtils.isNotBlanks(wssUrl, setupOrgToken, wsAdminEmail, wssAccessToken, shadowOrgToken, shadowOrgUserKey);
		}
	}
}
