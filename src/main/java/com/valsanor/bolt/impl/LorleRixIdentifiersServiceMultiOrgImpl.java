/*
 * Builds identifiers from deployment-wide configuration plus an organization found, or optionally
 * created, for the requesting SCM account. Configuration is loaded lazily, and
 * initializeIdentifiers runs again on each request until all six required keys are non-blank. The
 * public method decides whether creation is allowed. The private overload picks the multi-org mode
 * from the business unit mapping provider, asks getWsOrgAndShadowOrgForScmAccount for the org and
 * shadow org, then fills the shared fields. It forces ERROR when no org token resulted and
 * attaches the SAST entitlement. logger, config, wsOrgService and defaultBusinessUnitName are
 * inherited from OrganizationManager.
 */
package com.valsanor.bolt.impl;

import com.valsanor.bolt.manager.OrganizationManager;
import com.valsanor.bolt.model.settings.BusinessUnitMapping;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.BusinessUnitMappingProvider;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

public class LorleRixIdentifiersServiceMultiOrgImpl extends OrganizationManager
		implements LorleRixIdentifiersService {

	private static final String WSS_API_URL = "wss.api.url";
	private static final String WSS_ORG_TOKEN = "wss.org.token";
	private static final String WSS_ORG_ADMIN_EMAIL = "wss.org.admin.email";
	private static final String WSS_INTEGRATOR_EMAIL = "wss.integrator.email";
	private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
	private static final String BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";
	private static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";
	private static final String GH_APPLICATION_ID = "gh.application.id";
	private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";

	private String wssUrl;
	private String setupOrgToken;
	private String wssAccessToken;
	private String wsAdminEmail;
	private String integratorEmail;
	private String shadowOrgToken;
	private String shadowOrgUserKey;
	private String ghAppId;
	private String secretName;
	/**
	 * Becomes true only once wssUrl, setupOrgToken, wsAdminEmail, wssAccessToken, shadowOrgToken
	 * and shadowOrgUserKey are all non-blank. integratorEmail, ghAppId and secretName do not count
	 * toward it.
	 */
	private boolean initialized;
	private BusinessUnitMappingProvider businessUnitMappingProvider;

	public LorleRixIdentifiersServiceMultiOrgImpl(IocContainer ioc) {
		super(ioc);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		logger = loggerFactory.getLogger(LorleRixIdentifiersServiceMultiOrgImpl.class);
		businessUnitMappingProvider = ioc.get(BusinessUnitMappingProvider.class);
		initialized = false;
		// An early attempt. If configuration is incomplete here, every request retries the load.
		initializeIdentifiers();
	}

	@Override
	public LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, LorleRixIdentifiersParameters parameters) {
		initializeIdentifiers();
		String accountId = parameters.getAccountId();
		String accountName = parameters.getAccountName();
		String installationId = parameters.getInstallationId();
		String orgToken = parameters.getOrgToken();
		boolean basicMode = parameters.isBasicMode();
		// Creation is allowed only when no org token was passed and account id, account name and
		// installation id all pass isNotBlanks. For example, a null token with id "1", name "a"
		// and installation "9" gives true. A blank, non-null token gives false.
		boolean createIfNotExists = orgToken == null && (StringUtils.isNotBlanks(accountId, accountName, installationId));

		return getLorleRixIdentifiers(logContext, orgToken, accountName, accountId, installationId, createIfNotExists, basicMode);
	}

	private LorleRixIdentifiers getLorleRixIdentifiers(LogContext logContext, String orgToken, String accountName,
			String accountId, String installationId, boolean createIfNotExists, boolean basicMode) {

		LorleRixIdentifiers lorleRixIdentifiers;
		MultiOrgMode multiOrgMode;

		// No provider gives ONE_TO_ONE. A provider that is empty or reports an initialization
		// error gives ERROR. Any other provider gives MANY_TO_ONE.
		if (businessUnitMappingProvider == null) {
			multiOrgMode = MultiOrgMode.ONE_TO_ONE;
		} else if (businessUnitMappingProvider.isEmpty() || businessUnitMappingProvider.getInitializationError() != null) {
			multiOrgMode = MultiOrgMode.ERROR;
		} else {
			multiOrgMode = MultiOrgMode.MANY_TO_ONE;
		}

		// Basic mode skips the org lookup entirely. The blank org token it leaves is exempt from
		// the ERROR downgrade below.
		if (basicMode) {
			lorleRixIdentifiers = new LorleRixIdentifiers();
		} else if (multiOrgMode == MultiOrgMode.MANY_TO_ONE || multiOrgMode == MultiOrgMode.ONE_TO_ONE) {
			lorleRixIdentifiers = getWsOrgAndShadowOrgForScmAccount(logContext, accountName, accountId, installationId, orgToken, createIfNotExists);
		} else {
			lorleRixIdentifiers = new LorleRixIdentifiers();
		}

		// These four values are set on every path, including basic and ERROR results.
		lorleRixIdentifiers.setSetupOrgToken(setupOrgToken);
		lorleRixIdentifiers.setServiceUserKey(wssAccessToken);
		lorleRixIdentifiers.setWssUrl(wssUrl);
		lorleRixIdentifiers.setAdminEmail(wsAdminEmail);

		// A non-basic result without an org token is downgraded. For example, a ONE_TO_ONE lookup
		// that found no org is reported as ERROR.
		if (!basicMode && StringUtils.isBlankOrWhitespace(lorleRixIdentifiers.getOrgToken())) {
			multiOrgMode = MultiOrgMode.ERROR;
		}

		lorleRixIdentifiers.setMultiOrgMode(multiOrgMode);
		lorleRixIdentifiers.setScmAppId(ghAppId);
		lorleRixIdentifiers.setScmSecretName(secretName);

		// The entitlement query runs on every path, with whatever org token the result holds,
		// blank included.
		final OrganizationEntitlement entitlement = wsOrgService.getOrganizationEntitlement(logContext, wssUrl, wssAccessToken, "", lorleRixIdentifiers.getOrgToken());
		lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());

		return lorleRixIdentifiers;
	}

	private LorleRixIdentifiers getWsOrgAndShadowOrgForScmAccount(LogContext logContext, String accountName, String accountId, String installationId, String orgToken, boolean createIfNotExists) {
		LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers();

		Organization wsOrg;
		String businessUnitName = null;

		// An explicit org token is used for a direct fetch. No business unit mapping and no
		// creation happen on that path.
		if (StringUtils.isNotBlankOrWhitespace(orgToken)) {
			wsOrg = wsOrgService.getOrgByToken(logContext, wssUrl, wssAccessToken, orgToken);
		} else {
			// A business unit name is computed only when a provider exists. Without one
			// (ONE_TO_ONE), null is passed on.
			if (businessUnitMappingProvider != null) {
				BusinessUnitMapping businessUnitMapping = businessUnitMappingProvider.get(logContext, accountName);
				if (businessUnitMapping == null || businessUnitMapping.getBusinessUnitName() == null) {
					// Fallback name when the account has no mapping or the mapping has no name:
					// setupOrgToken + "_" + defaultBusinessUnitName.
					businessUnitName = setupOrgToken + "_" + defaultBusinessUnitName;
				} else {
					businessUnitName = businessUnitMapping.getBusinessUnitName();
				}
			}

			wsOrg = getWsOrgForScmAccount(logContext, wssUrl, wssAccessToken, accountName, accountId,
					integratorEmail, installationId, businessUnitName, setupOrgToken, createIfNotExists);
		}

		// A null org leaves the result empty, which the caller turns into ERROR unless in basic
		// mode.
		if (wsOrg != null) {
			// The org's service user key and email are both resolved for integratorEmail.
			String userKey = getOrgServiceUserKey(logContext, wssUrl, wssAccessToken, integratorEmail, wsOrg.getToken(), wsOrg.getId());

			lorleRixIdentifiers.setOrgToken(wsOrg.getToken());
			lorleRixIdentifiers.setUserKey(userKey);

			String userEmail = getOrgServiceUserEmail(logContext, wssUrl, wssAccessToken, integratorEmail, wsOrg.getToken(), wsOrg.getId());
			lorleRixIdentifiers.setServiceUserEmail(userEmail);

			// The shadow org is derived from the setup org and this org's token and name. It may
			// be created only when createIfNotExists is set, and its user key is resolved for
			// wsAdminEmail rather than integratorEmail.
			Organization shadowOrg = getWsShadowOrg(logContext, wssUrl, wssAccessToken, setupOrgToken, wsOrg.getToken(), wsOrg.getName(), wsAdminEmail, createIfNotExists);

			if (shadowOrg != null) {
				String shadowUserKey = getOrgServiceUserKey(logContext, wssUrl, wssAccessToken, wsAdminEmail, shadowOrg.getToken(), shadowOrg.getId());
				lorleRixIdentifiers.setShadowOrgToken(shadowOrg.getToken());
				lorleRixIdentifiers.setShadowUserKey(shadowUserKey);
			}
		}

		return lorleRixIdentifiers;
	}

	private void initializeIdentifiers() {
		if (!this.initialized) {
			this.wssUrl = this.config.getString(WSS_API_URL);
			this.setupOrgToken = this.config.getString(WSS_ORG_TOKEN);
			this.wsAdminEmail = this.config.getString(WSS_ORG_ADMIN_EMAIL);
			this.integratorEmail = this.config.getString(WSS_INTEGRATOR_EMAIL);
			this.wssAccessToken = this.config.getString(WSS_ORG_ADMIN_KEY);
			this.shadowOrgToken = this.config.getString(BOLT_OP_SHADOW_ORG_TOKEN);
			this.shadowOrgUserKey = this.config.getString(BOLT_OP_SHADOW_USER);
			this.ghAppId = this.config.getString(GH_APPLICATION_ID);
			this.secretName = this.config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);

			this.initialized = StringUtils.isNotBlanks(wssUrl, setupOrgToken, wsAdminEmail, wssAccessToken, shadowOrgToken, shadowOrgUserKey);
		}
	}
}
