/*
 * Turns the activation key and a remotely fetched agent configuration into entries in the shared
 * ConfigurationMgr that other components read. The constructor decodes the activation key, taken
 * from its property or from the named environment variable, and stores the decoded fields. init
 * must run after construction: it reads those values back, requests the agent configuration for
 * the current SCM type, and stores the SCM and webhook settings plus the disabled flag. init ends
 * by storing the supported file extensions, taken from the API with a local-file fallback;
 * runModule and stop do nothing.
 */
package com.valsanor.bolt.module.configuration;

import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.licenseKey.LicenseKeyUtils;
import com.valsanor.common.licenseKey.LicenseParameters;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

/**
 * Module to read needed configuration from: - activation key - scm - lorlerix
 */
public class ConfigurationModule extends BaseModule {
    /**
     * Origin identifiers passed to the agent configuration request; init picks one according to
     * the SCM type.
     */
    private static final String BB_REQUEST_ORIGIN = "bolt-4-op-bitbucket-scanner";
    private static final String GH_REQUEST_ORIGIN = "bolt-4-op-github-scanner";
    private static final String GLS_REQUEST_ORIGIN = "bolt-4-op-gitlab-scanner";
    /**
     * Keys under which decoded activation key values are stored in the ConfigurationMgr; init and
     * getSupportedExtensions read them back.
     */
    private static final String WSS_API_URL = "wss.api.url";
    private static final String WSS_ORG_TOKEN = "wss.org.token";

    // Activation key details
    private static final String BOLT_OP_ACTIVATION_KEY = "bolt.op.activation.key";
    /**
     * Environment variable name handed to config.getString as the other source of the activation
     * key.
     */
    private static final String BOLT_OP_ACTIVATION_ENV_VAR_NAME = "WS_ACTIVATION_KEY";
    private static final String WSS_ORG_ADMIN_EMAIL = "wss.org.admin.email";
    private static final String WSS_INTEGRATOR_EMAIL = "wss.integrator.email";
    private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    private static final String BOLT_OP_SECRET_KEY = "bolt.op.secret.Key";
    private static final String BOLT_OP_CONFIGURATION_VER = "bolt.op.conf.Ver";
    private static final String BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";
    private static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";

    // SCM Server details read from the agent configuration
    private static final String SCM_ACCESS_TOKEN = "scm.access.token";
    /**
     * Keys for values taken from the agent configuration map in init.
     */
    private static final String SCM_USER_NAME = "scm.user.name";
    private static final String GH_APPLICATION_ID = "gh.application.id";
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
    private static final String GITHUB_WEBHOOK_URL = "github.webhook.url";
    private static final String SCM_SERVER_URL = "scm.server.url";
    private static final String GITHUB_API_URL_KEY = "github.api.url";
    /**
     * Written as a Boolean by init and read back by isDisabled.
     */
    private static final String ACTIVATION_KEY_DISABLED = "activation.key.disabled";
    public static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";

    private ConfigurationMgr config;
    private AgentService wsAgentService;
    private ScmService scmService;
    private ArtifactService wsArtifactService;
    private Logger logger;

    public ConfigurationModule(ModuleHandler moduleHandler, IocContainer ioc) {
        super(moduleHandler);
        // read from activation key wss url I need for the agent configuration GET
        this.wsAgentService = ioc.get(AgentService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.scmService = ioc.get(ScmService.class);
        this.wsArtifactService = ioc.get(ArtifactService.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(Logger.class);
        LicenseKeyUtils licenseKeyUtils = ioc.get(LicenseKeyUtils.class);

        // With a null default, parserLicenseKey can receive null when neither source holds a key;
        // whatever it throws is caught below.
        String activationKey = config.getString(BOLT_OP_ACTIVATION_KEY, null, BOLT_OP_ACTIVATION_ENV_VAR_NAME);
        String wssUrl = "", wsOrgToken, wsAdminKey = "", wsAdminEmail, integratorEmail, secretKey, confVer, shadowOrgToken, shadowUser;
        try {
            LicenseParameters parameters = licenseKeyUtils.parserLicenseKey(activationKey);
            wssUrl = parameters.getWsEnvIdentifier();
            wsAdminEmail = parameters.getIssuerEmail();
            integratorEmail = parameters.getIntegratorEmail();
            wsOrgToken = parameters.getOrgToken();
            wsAdminKey = parameters.getUserKey();
            secretKey = parameters.getSecretKey();
            confVer = parameters.getConfVer();
            shadowOrgToken = parameters.getShadowOrgToken();
            shadowUser = parameters.getShadowUser();

            // Set Lorlerix URL parameter
            config.setProperty(WSS_API_URL, wssUrl);

            config.setProperty(WSS_ORG_TOKEN, wsOrgToken);
            config.setProperty(WSS_ORG_ADMIN_EMAIL, wsAdminEmail);
            // The integrator email is optional: a blank value is not stored, whereas every other
            // decoded value is stored even when null.
            if (StringUtils.isNotBlankOrWhitespace(integratorEmail)) {
                config.setProperty(WSS_INTEGRATOR_EMAIL, integratorEmail);
            }
            config.setProperty(WSS_ORG_ADMIN_KEY, wsAdminKey);        // WS authentication
            config.setProperty(BOLT_OP_SECRET_KEY, secretKey);
            config.setProperty(BOLT_OP_CONFIGURATION_VER, confVer);
            config.setProperty(BOLT_OP_SHADOW_ORG_TOKEN, shadowOrgToken);
            config.setProperty(BOLT_OP_SHADOW_USER, shadowUser);
        }
        catch (Exception ex) {
            // A failure is only logged, so construction still succeeds, and init then reads
            // whatever those keys already hold in the ConfigurationMgr.
            logger.error("failed to open activation key", ex);
        }
    }

    @Override
    public void init() {
        // read SCM configuration if needed
        String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        String wssUrl = config.getString(WSS_API_URL);
        String wsAdminKey = config.getString(WSS_ORG_ADMIN_KEY);
        String configVer = config.getString(BOLT_OP_CONFIGURATION_VER);

        ScmType scmType = scmService.getScmType();
        // Stays null for any other SCM type, and null is then passed as the agent type.
        String agentType = null;
        if (scmType == ScmType.BITBUCKET) {
            agentType = BB_REQUEST_ORIGIN;
        }
        else if (scmType == ScmType.GITHUB) {
            agentType = GH_REQUEST_ORIGIN;
        }
        else if (scmType == ScmType.GITLAB_SERVER) {
            agentType = GLS_REQUEST_ORIGIN;
        }

        // A fresh LogContext is used because no incoming request exists here; a null result is
        // handled in the else branch below.
        AgentConfiguration agentConf = wsAgentService.getAgentConfiguration(new LogContext(), wssUrl, wsAdminKey,
                wsOrgToken, agentType, "18.12.1", configVer);

        if (agentConf != null) {
            // Each entry is cast to String, so a non-string value under one of these keys throws
            // ClassCastException and ends init.
            String personalAccessToken = (String) agentConf.getConfiguration().get("accessToken");
            String scmUrl = (String) agentConf.getConfiguration().get("scmUrl");
            String applicationId = (String) agentConf.getConfiguration().get("applicationId");
            String scmApiUrl = (String) agentConf.getConfiguration().get("scmApiUrl");
            String webhookSecret = (String) agentConf.getConfiguration().get("webhookSecret");
            String webhookUrl = (String) agentConf.getConfiguration().get("webhookUrl");
            String user = (String) agentConf.getConfiguration().get("user");
            String disabled = (String) agentConf.getConfiguration().get("disabled");

            // Set SCM parameters
            config.setProperty(SCM_ACCESS_TOKEN, personalAccessToken);
            config.setProperty(SCM_SERVER_URL, scmUrl);
            // Set GH related configuration
            if (StringUtils.isNotBlank(applicationId)){
                config.setProperty(GH_APPLICATION_ID, applicationId);
            }
            if (StringUtils.isNotBlank(webhookSecret)){
                config.setProperty(GITHUB_WEBHOOK_SECRET, webhookSecret);
            }
            if (StringUtils.isNotBlank(webhookUrl)){
                config.setProperty(GITHUB_WEBHOOK_URL, webhookUrl);
            }
            if (StringUtils.isNotBlank(scmApiUrl)){
                config.setProperty(GITHUB_API_URL_KEY, scmApiUrl);
            }
            if (StringUtils.isNotBlank(user)){
                config.setProperty(SCM_USER_NAME, user);
            }

            // Only the exact string "true" disables; null, "TRUE" or any other value stores false.
            config.setProperty(ACTIVATION_KEY_DISABLED, Boolean.valueOf("true".equals(disabled)));
        }
        else {
            // Without an agent configuration no SCM properties and no disabled flag are set, but
            // the supported extensions are still loaded below.
            logger.error("Unable to load the agent configuration, normal flow will be disrupted");
        }

        List<String> supportedFileExtensions = getSupportedExtensions();
        config.setProperty(SUPPORTED_FILE_EXTENSIONS_KEY, supportedFileExtensions);
    }

    @Override
    protected void runModule() {
    }

    @Override
    public void stop() {
    }

    /**
     * Returns the flag stored by init, so its result before init, or after the agent configuration
     * failed to load, depends on how getBoolean treats a missing key.
     */
    public boolean isDisabled() {
        return config.getBoolean(ACTIVATION_KEY_DISABLED);
    }

    /**
     * Queries the API with the URL and admin key taken from the activation key; a null or empty
     * answer falls back to the local file, whose list is returned as is.
     */
    private List<String> getSupportedExtensions() {
        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        final LogContext logContext = new LogContext();
        List<String> supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromApi(logContext, wssUrl, wssUserKey);
        if (supportedFileExtensions == null || supportedFileExtensions.isEmpty()) {
            logger.warn(logContext,"wsArtifactService.getSupportedFileExtensionsFromApi returned empty set, reading from local file instead.");
            supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromFile(logContext);
        }
        return supportedFileExtensions;
    }
}
