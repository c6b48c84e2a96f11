/*
 * Fetches the agent configuration using the URL, org token, admin key and configuration version
 * that ActivationKeyParsingCheck left in configuration, then copies the SCM access details and the
 * optional GitHub, SAST and user settings from it into configuration. It also stores the list of
 * supported file extensions, taken from the API or, when that list is empty, from a local file.
 * The check fails when no configuration comes back or when the configuration marks the key as
 * disabled, and it declares the parsing and API connectivity checks as prerequisites.
 */
package com.valsanor.bolt.module.system.diagnostics.checks;

import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ActivationKeyValidationCheck extends BaseCheck {
    public static final String CHECK_NAME = "Activation Key Validation";

    /**
     * Request origin sent as the agent type; performCheck picks one of these three by SCM type.
     */
    private static final String BB_REQUEST_ORIGIN = "bolt-4-op-bitbucket-scanner";
    private static final String GH_REQUEST_ORIGIN = "bolt-4-op-github-scanner";
    private static final String GLS_REQUEST_ORIGIN = "bolt-4-op-gitlab-scanner";


    private static final String WSS_API_URL = "wss.api.url";
    private static final String WSS_ORG_TOKEN = "wss.org.token";
    private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    private static final String BOLT_OP_CONFIGURATION_VER = "bolt.op.conf.Ver";

    private static final String SCM_ACCESS_TOKEN = "scm.access.token";
    private static final String SCM_USER_NAME = "scm.user.name";
    private static final String GH_APPLICATION_ID = "gh.application.id";
    private static final String GITHUB_WEBHOOK_SECRET = "github.webhook.secret";
    private static final String GITHUB_WEBHOOK_URL = "github.webhook.url";
    private static final String SCM_SERVER_URL = "scm.server.url";
    private static final String GITHUB_API_URL_KEY = "github.api.url";
    /**
     * Public keys under which the extension list and the SAST token are stored.
     */
    public static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";
    public static final String SAST_TOKEN = "sastToken";

    private AgentService wsAgentService;
    private ScmService scmService;
    private ArtifactService wsArtifactService;

    public ActivationKeyValidationCheck(IocContainer ioc) {
        super(ioc, CHECK_NAME, ActivationKeyValidationCheck.class);
        this.wsAgentService = ioc.get(AgentService.class);
        this.scmService = ioc.get(ScmService.class);
        this.wsArtifactService = ioc.get(ArtifactService.class);
    }

    @Override
    protected CheckResult performCheck(LogContext logContext) {
        String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        String wssUrl = config.getString(WSS_API_URL);
        String wsAdminKey = config.getString(WSS_ORG_ADMIN_KEY);
        String configVer = config.getString(BOLT_OP_CONFIGURATION_VER);
        ScmType scmType = scmService.getScmType();
        // Stays null for any SCM type other than Bitbucket, GitHub or GitLab Server, and null is
        // then passed on as the agent type.
        String agentType = null;

        if (scmType == ScmType.BITBUCKET) {
            agentType = BB_REQUEST_ORIGIN;
        } else if (scmType == ScmType.GITHUB) {
            agentType = GH_REQUEST_ORIGIN;
        } else if (scmType == ScmType.GITLAB_SERVER) {
            agentType = GLS_REQUEST_ORIGIN;
        }

        AgentConfiguration agentConf = wsAgentService.getAgentConfiguration(logContext, wssUrl, wsAdminKey, wsOrgToken, agentType, "18.12.1", configVer);
        // A null response, a null map or an empty map all count as failure; with the defaults
        // BaseCheck retries three more times, 10 seconds apart.
        if (agentConf == null || agentConf.getConfiguration() == null || agentConf.getConfiguration().isEmpty()) {
            return new CheckResult("Unable to load the agent configuration");
        }

        // Each value is cast to String, so a non-string value throws ClassCastException; that
        // escapes performCheck, and BaseCheck.run turns it into a FAILED result without further
        // retries.
        String personalAccessToken = (String) agentConf.getConfiguration().get("accessToken");
        String scmUrl = (String) agentConf.getConfiguration().get("scmUrl");
        String applicationId = (String) agentConf.getConfiguration().get("applicationId");
        String scmApiUrl = (String) agentConf.getConfiguration().get("scmApiUrl");
        String webhookSecret = (String) agentConf.getConfiguration().get("webhookSecret");
        String webhookUrl = (String) agentConf.getConfiguration().get("webhookUrl");
        String user = (String) agentConf.getConfiguration().get("user");
        String disabled = (String) agentConf.getConfiguration().get("disabled");
        String sastToken = (String) agentConf.getConfiguration().get(SAST_TOKEN);

        // The access token and server URL are written even when null or blank; the optional values
        // below are written only when non-blank, leaving any earlier value in place otherwise.
        config.setProperty(SCM_ACCESS_TOKEN, personalAccessToken);
        config.setProperty(SCM_SERVER_URL, scmUrl);

        if (StringUtils.isNotBlank(sastToken)) {
            config.setProperty(SAST_TOKEN, sastToken);
        }

        if (StringUtils.isNotBlank(applicationId)) {
            config.setProperty(GH_APPLICATION_ID, applicationId);
        }

        if (StringUtils.isNotBlank(webhookSecret)) {
            config.setProperty(GITHUB_WEBHOOK_SECRET, webhookSecret);
        }

        if (StringUtils.isNotBlank(webhookUrl)) {
            config.setProperty(GITHUB_WEBHOOK_URL, webhookUrl);
        }

        if (StringUtils.isNotBlank(scmApiUrl)) {
            config.setProperty(GITHUB_API_URL_KEY, scmApiUrl);
        }

        if (StringUtils.isNotBlank(user)) {
            config.setProperty(SCM_USER_NAME, user);
        }


        // Extensions are stored before the disabled test, so a disabled key still updates the
        // list.
        List<String> supportedFileExtensions = getSupportedExtensions(logContext);
        config.setProperty(SUPPORTED_FILE_EXTENSIONS_KEY, supportedFileExtensions);

        // Exact, case-sensitive match: only the string "true" marks the key disabled, so "TRUE" or
        // a missing value passes.
        if ("true".equals(disabled)) {
            return new CheckResult("Activation key marked as disabled.");
        }

        return new CheckResult();
    }

    @Override
    public Set<String> getDependsOn() {
        // Names are matched as strings: the first comes from ActivationKeyParsingCheck.CHECK_NAME,
        // the second is a literal that must equal the connectivity check's name.
        return new HashSet<String>() {
            {
              add(ActivationKeyParsingCheck.CHECK_NAME);
              add("Mend API Connectivity");
            }
        };
    }

    @Override
    protected int getDefaultRetryCount() {
        // Three retries after the first attempt, so up to four calls to the agent configuration
        // service per run.
        return 3;
    }

    @Override
    protected int getDefaultSleepBetweenRetriesInSeconds() {
        return 10;
    }

    @Override
    public boolean shouldPreventControllerFromStartingDefault() {
        return true;
    }

    /**
     * Uses the same URL and admin key as the agent configuration call; a null or empty list from
     * the API triggers the file fallback, whose result is returned as is, even if it is also
     * empty.
     */
    private List<String> getSupportedExtensions(LogContext logContext) {
        String wssUrl = config.getString(WSS_API_URL);
        String wssUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        List<String> supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromApi(logContext, wssUrl, wssUserKey);
        if (supportedFileExtensions == null || supportedFileExtensions.isEmpty()) {
            logger.warn(logContext, "wsArtifactService.getSupportedFileExtensionsFromApi returned empty set, reading from local file instead.");
            supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromFile(logContext);
        }

        return supportedFileExtensions;
    }
}
