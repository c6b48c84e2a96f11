/*
 * Turns repository scan requests into scan requests for the scanning agent service. It handles
 * single on-demand scans and batch manual scans listed in a scan.json file kept in a configuration
 * repository. triggerManualScans runs the batch on a background thread: it validates each listed
 * repository and resolves its installation token, then creates projects and check runs and sends
 * SCA or SAST requests. Batch progress is reported through one check run on the configuration
 * repository, and scan.json is deleted at the end. triggerSingleManualScanForOnPrem runs the same
 * validation and trigger steps synchronously for one repository. Settings and collaborators are
 * resolved once in the constructor and only read afterwards.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.manual.scan.ManualScanResponse;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.manual.scan.ManualScanStatus;
import com.valsanor.bolt.model.markdown.checkrun.ManualScanCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.scan.results.queue.ScanType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.manual.scan.ManualScanSettings;
import com.valsanor.bolt.model.settings.manual.scan.RepositoryToScan;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SASTSettings;
import com.valsanor.bolt.model.settings.repo.SastScanConfig;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanFileParams;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no per-request state. Every collaborator and configuration value is copied into a field in
 * the constructor and never reread, so one instance can serve many requests. The one exception is
 * that triggerManualScans hands its work to a separate thread.
 */
public class ScanManager {

    /**
     * Delay, in seconds, applied when a check-run-created message is put on the timeout queue. The
     * default of 900 is fifteen minutes.
     */
    public static final String MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.queue.message.visibility.delay.in.seconds";
    public static final int MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 900;
    protected static final String DEFAULT_SCANNER_CONFIG_KEY = "bolt4gh.default.scanner.config";
    protected static final String DEFAULT_SCANNER_CONFIG_DEFAULT = "lorlerix.config";
    private static final String BB_REQUEST_ORIGIN = "bolt-4-op-bitbucket-scanner";
    private static final String GHE_REQUEST_ORIGIN = "bolt-4-op-github-scanner";
    private static final String GLS_REQUEST_ORIGIN = "bolt-4-op-gitlab-scanner";
    private static final String GHC_REQUEST_ORIGIN = "bolt-4-github-scanner";
    private static final String BBC_REQUEST_ORIGIN = "bolt-4-bitbucket-scanner";
    private static final String AZDO_REQUEST_ORIGIN = "bolt-4-azure-repos-scanner";
    private static final String BRANCH_GIT_HOOK_TYPE = "BRANCH";
    /**
     * Value is passed straight to Thread.sleep, so it is in milliseconds. The default of 600
     * inserts a 0.6 s pause after each SCM write made during a manual scan batch.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    private static final int API_CALL_PAUSE_DEFAULT_VALUE = 600;
    /**
     * Upper bound on the number of entries in one scan.json. With the default of 10, a file
     * listing 11 repositories is rejected before any repository is validated.
     */
    private static final String MANUAL_SCAN_MAX_REPOS_KEY = "bolt.manual.scan.max.repos";
    private static final int MANUAL_SCAN_MAX_REPOS_DEFAULT_VALUE = 10;
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";
    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";
    private static final String BOLT_ENABLE_MULTI_ORG_KEY = "bolt.enable.multi.org";
    private static final boolean BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE = false;
    public static final String SAST_SCAN_PREFIX_ENV_VAR_NAME = "WS_SAST_SCAN_PREFIX";
    public static final String SAST_SCAN_PREFIX_KEY = "bolt.sast.scan.prefix";
    public static final String SAST_SCAN_PREFIX_DEFAULT = "";
    public static final String SAST_SCAN_DEFAULT_ROUTING_KEY = "1";
    public static final String BB_APP_KEY = "bb.app.key";
    /**
     * Compared with the request's preferred engine in createScanRequest. When the feature flags
     * have already chosen this engine, the organization-level engine lookup is skipped.
     */
    private static final String MEND_CLI_ENGINE_KEY = "Cli";
    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_KEY = "mend.new.sca.scan.logic.enabled";
    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME = "MEND_NEW_SCA_SCAN_LOGIC_ENABLED";
    public static final boolean NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE = true;
    public static final String GLOBAL_CUSTOMIZATION_REPO_KEY = "mend.global.customization.repo";
    public static final String GLOBAL_CUSTOMIZATION_REPO_ENV_VAR_NAME = "MEND_GLOBAL_CUSTOMIZATION_REPO";
    protected Logger logger;
    protected OrganizationService wsOrgService;
    protected ConfigurationMgr config;
    protected AgentService wsAgentService;
    protected LorleRixIdentifiersService wsIdentifiersService;
    protected SastManager sastManager;
    private ProjectManager projectManager;
    private RepoConfigurationManager configManager;
    private OrganizationManager orgManager;
    private String defaultScannerConfig;
    private int pauseBetweenApiCalls;
    private int manualScanMaxRepos;
    private ScmService scmService;
    /**
     * Producer for the check-run timeout queue. It is only written to by
     * createVulnerabilityScanCheckRun, once per check run that comes back with an id.
     */
    private QueueProducer checkRunTimeoutQueue;
    protected ApiV2Connector apiV2Connector;
    /**
     * Loaded from MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY and handed to sendMessage as the delay
     * for each timeout message.
     */
    private int messageVisibilityDelayInSeconds;
    private boolean isMultiOrgEnabled;
    private String logsRepoName;
    private String configurationAccountName;
    private String configurationRepoName;
    /**
     * Prepended to the setup org token to form the environment identifier of SAST requests in
     * createSastScan.
     */
    private String sastScanPrefix;
    /**
     * Chooses how triggerManualScaScan builds its request. When true, the validating createScaScan
     * path is used; when false, the deprecated createScanRequest path is used and completed field
     * by field.
     */
    protected boolean newScaScanLogicEnabled;
    /**
     * Expected as "owner/repo". It is only used for GITHUB on-premise SCA requests, where it adds
     * the customization repository's clone URL, branch and installation to the request. It stays
     * null when neither the key nor the environment variable is set.
     */
    private String globalCustomizationRepo;

    /**
     * Resolves every dependency from the container and reads all settings. It must run before any
     * other method because all of them rely on these fields. The three-argument config reads also
     * consult the named environment variable.
     */
    public ScanManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(ScanManager.class);
        wsOrgService = ioc.get(OrganizationService.class);
        wsAgentService = ioc.get(AgentService.class);
        scmService = ioc.get(ScmService.class);
        projectManager = new ProjectManager(ioc);
        configManager = new RepoConfigurationManager(ioc);
        orgManager = new OrganizationManager(ioc);
        sastManager = new SastManager(ioc);
        apiV2Connector = new ApiV2ConnectorImpl(ioc);
        config = ioc.get(ConfigurationMgr.class);
        sastScanPrefix = config.getString(SAST_SCAN_PREFIX_KEY, SAST_SCAN_PREFIX_DEFAULT, SAST_SCAN_PREFIX_ENV_VAR_NAME);
        defaultScannerConfig = config.getString(DEFAULT_SCANNER_CONFIG_KEY, DEFAULT_SCANNER_CONFIG_DEFAULT);
        pauseBetweenApiCalls = config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT_VALUE);
        manualScanMaxRepos = config.getInt(MANUAL_SCAN_MAX_REPOS_KEY, MANUAL_SCAN_MAX_REPOS_DEFAULT_VALUE);
        messageVisibilityDelayInSeconds = config.getInt(MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY, MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);
        isMultiOrgEnabled = config.getBoolean(BOLT_ENABLE_MULTI_ORG_KEY, BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE);
        // The logs repository name and the configuration account name are later combined as
        // account/repo, both in error messages and in getLogRepo's fallback lookup.
        logsRepoName = scmService.getLogsRepoName();
        configurationAccountName = scmService.getConfigurationAccountName();
        configurationRepoName = scmService.getConfigurationRepoName();
        String checkRunTimeoutQueueName = config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY, CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        // The queue producer is obtained by name, so the configured queue name decides where
        // timeout messages go.
        checkRunTimeoutQueue = queueFactory.getQueueProducer(checkRunTimeoutQueueName);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        newScaScanLogicEnabled = config.getBoolean(NEW_SCA_SCAN_LOGIC_ENABLED_KEY, NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE, NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME);
        globalCustomizationRepo = config.getString(GLOBAL_CUSTOMIZATION_REPO_KEY, null, GLOBAL_CUSTOMIZATION_REPO_ENV_VAR_NAME);
    }

    /**
     * Synchronous single-repository manual scan. It returns a response built from a
     * ManualScanResult whose status is SKIPPED, FAILED, or the outcome of the trigger step. Unlike
     * the batch flow, it creates no configuration-repo check run and no scan.json file.
     */
    public ManualScanResponse triggerSingleManualScanForOnPrem(ScmLogContext logContext, RepositoryToScan repositoryToScan) {
        // Rejected when the environment type is SAAS, before any SCM or identifier lookups are
        // made.
        if (scmService.getEnvironmentType() == EnvironmentType.SAAS) {
            logger.warn(logContext, "Manual scan is not supported in hosted environments");
            return ManualScanResponse.fromManualScanResult(logContext, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan, "Manual scan is not supported in hosted environments"));
        }

        // The null and blank-name check must come before validation, because
        // validateRepositoryAndGetScmToken splits the full name without a null guard.
        if (repositoryToScan == null || StringUtils.isBlankOrWhitespace(repositoryToScan.getFullName())) {
            logger.warn(logContext, "Invalid request object - incorrect JSON format or missing fullName");
            return ManualScanResponse.fromManualScanResult(logContext, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan, "Invalid request object - incorrect JSON format or missing fullName"));
        }

        // Identifiers are fetched with basic, non account-specific parameters. When multi-org is
        // enabled, validation replaces them with per-account identifiers.
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        String appId = lorleRixIdentifiers.getScmAppId();
        String secretName = lorleRixIdentifiers.getScmSecretName();
        String scmToken = null;

        // Validating the scanned repository and getting the installationId
        ManualScanResult manualScanResult;
        try {
            // No token or installation id is known here. Validation resolves the account
            // installation for the repository owner and mints a token for it; if no installation
            // is found, the token stays null.
            Pair<String, ManualScanResult> pair = validateRepositoryAndGetScmToken(logContext, null, repositoryToScan,
                    null, appId, secretName, lorleRixIdentifiers);
            manualScanResult = pair.getValue();
            scmToken = pair.getKey();
            manualScanResult.setScanType(repositoryToScan.getScanType());
        } catch (Exception ex) {
            logger.error(logContext, "Unexpected exception manually scanning repo: " + repositoryToScan.getFullName(), ex);
            manualScanResult = new ManualScanResult(ManualScanStatus.FAILED, repositoryToScan, "Unexpected error: " + ex.getMessage());
        }
        // Only a PENDING result continues. Every early return in validation produces SKIPPED, and
        // the catch block produces FAILED.
        if (manualScanResult.getStatus() != ManualScanStatus.PENDING) {
            return ManualScanResponse.fromManualScanResult(logContext, manualScanResult);
        }

        ScmRepoIdentifiers repoIdentifiers = ScmRepoIdentifiers.fromRepo(manualScanResult.getRepository());
        // Settings are loaded with the token from validation. When shouldStopWorkFlow is set, the
        // repository is reported as skipped and nothing is sent.
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmToken, repoIdentifiers);
        if (integrationSettings.shouldStopWorkFlow()) {
            manualScanResult.setErrorMessage("Failed to retrieve global/repo settings");
            manualScanResult.setStatus(ManualScanStatus.SKIPPED);
            return ManualScanResponse.fromManualScanResult(logContext, manualScanResult);
        }
        integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // Getting the log repo and installation id
        Pair<String, Repository> logRepoAndInstallationId = getLogRepo(logContext, scmToken, repoIdentifiers,
                manualScanResult.getInstallationId(), appId, secretName);
        String accountInstallationId = logRepoAndInstallationId.getKey();
        Repository logRepo = logRepoAndInstallationId.getValue();

        // If the log repo does not exist, and it is set to be uploaded - skip the scan
        if (repositoryToScan.shouldUploadScannerLogs() && logRepo == null) {
            String error = "uploadScannerLogs set to true, but the " + configurationAccountName + "/" + logsRepoName +
                    " repository does not exist, or is not a part of the integration.";
            logger.warn(logContext, error);
            manualScanResult.setErrorMessage(error);
            manualScanResult.setStatus(ManualScanStatus.SKIPPED);
            return ManualScanResponse.fromManualScanResult(logContext, manualScanResult);
        }

        // Trigger scan request
        try {
            if (ScanType.SAST.value().equalsIgnoreCase(manualScanResult.getScanType())) {
                ManualScanStatus sastStatus = triggerManualSastScan(logContext, manualScanResult, appId, secretName,
                        accountInstallationId, globalSettings);
                manualScanResult.setStatus(sastStatus);
            } else {
                manualScanResult.setScanType(ScanType.SCA.value());
                String scanError = triggerManualScaScan(logContext, manualScanResult, appId,
                        secretName, logRepo, accountInstallationId, globalSettings);
                // triggerManualScaScan signals success with a blank or null return. Any text is an
                // error message and marks the scan FAILED.
                if (StringUtils.isBlankOrWhitespace(scanError)) {
                    manualScanResult.setStatus(ManualScanStatus.TRIGGERED);
                } else {
                    manualScanResult.setStatus(ManualScanStatus.FAILED);
                    manualScanResult.setErrorMessage(scanError);
                }
            }
        } catch (Exception ex) {
            logger.error(logContext, "Unexpected exception scanning repo: " + manualScanResult.getRepository().getFullName(), ex);
            manualScanResult.setStatus(ManualScanStatus.FAILED);
            manualScanResult.setErrorMessage("Unexpected error: " + ex.getMessage());
        }
        return ManualScanResponse.fromManualScanResult(logContext, manualScanResult);
    }

    /**
     * Starts a new unmanaged thread and returns at once. The caller gets no result or handle;
     * outcomes are reported only through the check run on the configuration repository and through
     * logs.
     */
    public void triggerManualScans(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                   String commitId, LorleRixIdentifiers lorleRixIdentifiers, RepositorySettings repoSettings,
                                   GlobalSettings globalSettings, String installationId, String appId, String secretName) {
        new Thread(() -> triggerManualScansInner(logContext, scmToken, configRepo, commitId, lorleRixIdentifiers,
                repoSettings, globalSettings, installationId, appId, secretName))
                .start();
    }

    /**
     * Legacy overload that disables reachability and sends no main-org user key or email.
     */
    @Deprecated
    public ConnectorSourceControlScanRequestParams createScanRequest(ScmLogContext logContext, String wssUrl, String wsUserKey,
                                                                     String defaultUserKey, String scmAccountId, String branchName, String scmRepoId, String cloneUrl,
                                                                     boolean shadowOrg, String shadowOrgToken, String sysAdminUserKey, String repoExternalUrl) {
        return createScanRequest(logContext, wssUrl, wsUserKey, defaultUserKey, scmAccountId,
                branchName, scmRepoId, cloneUrl, shadowOrg, shadowOrgToken, false, sysAdminUserKey, null, null, repoExternalUrl);
    }

    /**
     * Builds a branch-type source-control scan request, or returns null when the SCM account id or
     * repo id is blank. The org token comes from looking up an organization by SCM account id.
     * When shadowOrg is set, the access token and org token are replaced by the default user key
     * and the shadow org token.
     */
    @Deprecated
    public ConnectorSourceControlScanRequestParams createScanRequest(ScmLogContext logContext, String wssUrl, String wsUserKey,
                                                                     String defaultUserKey, String scmAccountId, String branchName, String scmRepoId, String cloneUrl,
                                                                     boolean shadowOrg, String shadowOrgToken, boolean enableReachability, String sysAdminUserKey,
                                                                     String mainOrgUserKey, String mainOrgUserEmail, String repoExternalUrl) {
        logger.info(logContext, "Start creating scan request");
        ConnectorSourceControlScanRequestParams request = null;

        if (StringUtils.isNotBlanks(scmAccountId, scmRepoId)) {
            request = new ConnectorSourceControlScanRequestParams();
            request.setAccessToken(wsUserKey);
            request.setBranchName(branchName);
            request.setGitHookType(BRANCH_GIT_HOOK_TYPE);

            // Adds a SOURCE_URL scan tag holding only the host and path of the external URL. When
            // there is no external URL, no tag map is set.
            if (StringUtils.isNotBlankOrWhitespace(repoExternalUrl)) {
                Map<String, String> scanTags = new HashMap<>();
                scanTags.put(EntityTagKey.SOURCE_URL.getValue(), StringUtils.extractHostAndPathFromUrl(repoExternalUrl));
                request.setScanTags(scanTags);
            }

            // A failed lookup is only logged. The request is still built, and in the non-shadow
            // case its org token stays unset.
            Organization userOrgs = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wsUserKey, scmAccountId);
            if (userOrgs != null) {
                String orgToken = userOrgs.getToken();
                logContext.setOrg(userOrgs.getName());
                if (orgToken != null) {
                    request.setUserOrgToken(orgToken);

                    OrganizationCapabilities organizationCapabilities = wsOrgService.getOrganizationCapabilities(logContext, wssUrl,
                            orgToken, sysAdminUserKey != null ? sysAdminUserKey : defaultUserKey);
                    wsOrgService.setFeatureFlags(request, enableReachability, organizationCapabilities);

                    try {
                        // Only in SAAS, with a sys-admin key, and when the feature flags have not
                        // already picked MEND_CLI_ENGINE_KEY, is the organization's own preferred
                        // engine applied. A failure here is logged and does not stop the request.
                        if (scmService.getEnvironmentType() == EnvironmentType.SAAS && sysAdminUserKey != null && !MEND_CLI_ENGINE_KEY.equals(request.getPreferredScanEngine())) {
                            request.setPreferredScanEngine(orgManager.getOrgPreferredScanEngineType(logContext, wssUrl, sysAdminUserKey, userOrgs));
                        }
                    } catch (Exception e) {
                        logger.error(logContext, "Error occurred while setting PreferredScanEngine: " + e.getMessage());
                    }

                }
            } else {
                logger.error(logContext, "Failed to find Mend org by SCM account id: " + scmAccountId + ". Scan will fail. cloneUrl: " + cloneUrl);
            }

            // In the non-shadow case, the org token mirrors the user org token found above. A
            // shadow request keeps the looked-up user org token but runs under the shadow org.
            if (!shadowOrg) {
                request.setOrgToken(request.getUserOrgToken());
            } else {
                request.setAccessToken(defaultUserKey);
                logContext.setOrg(shadowOrgToken);
                request.setOrgToken(shadowOrgToken);
            }

            // The clone URL is the single source file, of type "SOURCE", that the scanner fetches.
            ConnectorSourceControlScanFileParams file = new ConnectorSourceControlScanFileParams(cloneUrl, "SOURCE");
            request.getFiles().add(file);
            request.setMainOrgUserKey(mainOrgUserKey);
            request.setMainOrgUserEmail(mainOrgUserEmail);
        }
        logger.debug(logContext, "Finished creating scan request");
        return request;
    }

    /**
     * Convenience overload with no check run, pull request or logs-repository data.
     */
    public boolean createScaScan(ScmLogContext logContext, LorleRixIdentifiers mendIdentifiers,
                                 RepositorySettings repoWsConf, MandatoryScanParams mandatoryScanParams) {
        return createScaScan(logContext, mendIdentifiers, repoWsConf, mandatoryScanParams, null);
    }

    /**
     * Validates its inputs, builds a full SCA scan request and sends it through the agent service.
     * It returns true once the request has been handed off, and false when any required value is
     * missing or a secret name cannot be produced. Either the main org or the shadow org is
     * targeted, depending on isMainOrgScan.
     */
    public boolean createScaScan(ScmLogContext logContext, LorleRixIdentifiers mendIdentifiers,
                                 RepositorySettings repoWsConf, MandatoryScanParams mandatoryScanParams,
                                 OptionalScanParams optionalScanParams) {
        logger.info(logContext, "Start creating scan request...");

        // All listed fields must be present and non-blank. The SCM app id is required for every
        // SCM type except AZURE_DEVOPS.
        if (mandatoryScanParams == null || mandatoryScanParams.getIsMainOrgScan() == null ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getRepoName()) ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getOwnerName()) ||
                mandatoryScanParams.getMendProject() == null ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getMendProject().getToken()) ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getBranchName()) ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getCommitId()) ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getCloneUrl()) ||
                StringUtils.isBlankOrWhitespace(mandatoryScanParams.getScmInstallId()) ||
                ((scmService.getScmType() != ScmType.AZURE_DEVOPS) && StringUtils.isBlankOrWhitespace(mandatoryScanParams.getScmAppId()))) {
            logger.error(logContext, "Failed to create scan request. Mandatory scan params are missing.");
            return false;

        }

        if (repoWsConf == null) {
            logger.error(logContext, "Failed to create scan request. Repository settings are missing.");
            return false;
        }

        if (mendIdentifiers == null) {
            logger.error(logContext, "Failed to create scan request. Mend identifiers are missing.");
            return false;
        }

        ConnectorSourceControlScanRequestParams request = new ConnectorSourceControlScanRequestParams();
        String mainOrgKey = mendIdentifiers.getOrgToken();
        String mainUserKey = mendIdentifiers.getUserKey();
        String userKey;
        request.setUserOrgToken(mainOrgKey);

        // A main-org scan runs under the main org token and user key. Otherwise the shadow org
        // token and shadow user key are used. In both cases the main user key and service email
        // are recorded, and the user org token stays the main org's.
        if (mandatoryScanParams.getIsMainOrgScan()) {
            userKey = mainUserKey;
            request.setOrgToken(mainOrgKey);
            request.setAccessToken(mainUserKey);
            request.setMainOrgUserEmail(mendIdentifiers.getServiceUserEmail());
            request.setMainOrgUserKey(mainUserKey);
        } else {
            userKey = mendIdentifiers.getShadowUserKey();
            request.setOrgToken(mendIdentifiers.getShadowOrgToken());
            request.setAccessToken(mendIdentifiers.getShadowUserKey());
            request.setMainOrgUserEmail(mendIdentifiers.getServiceUserEmail());
            request.setMainOrgUserKey(mainUserKey);
        }
        Project mendProject = mandatoryScanParams.getMendProject();
        request.setProjectToken(mendProject.getToken());
        // A project without a product leaves the application name null instead of failing.
        request.setApplicationName(mendProject.getProduct() != null ? mendProject.getProduct().getName() : null);
        request.setProjectName(mendProject.getName());

        request.setUserEmail(mendIdentifiers.getAdminEmail());
        request.setRequesterEmail(mendIdentifiers.getAdminEmail());
        // The setup org token is attached whenever the mode is not OFF, which also covers a null
        // mode.
        MultiOrgMode multiOrgMode = mendIdentifiers.getMultiOrgMode();
        if (multiOrgMode != MultiOrgMode.OFF) {
            request.setSetupOrgToken(mendIdentifiers.getSetupOrgToken());
        }
        String wssUrl = mendIdentifiers.getWssUrl();

        // A null capabilities result is only logged; setFeatureFlags still receives it, and the
        // request continues.
        OrganizationCapabilities organizationCapabilities = wsOrgService.getOrganizationCapabilities(logContext, wssUrl,
                mainOrgKey, mainUserKey);
        if (organizationCapabilities == null) {
            logger.error(logContext, "Failed to get organization capabilities for org: " + mendIdentifiers.getOrgToken());
        }

        // The order matters here. Feature flags and scanner settings are applied first, then the
        // clone URL, branch and hook type are added.
        wsOrgService.setFeatureFlags(request, repoWsConf.getScanSettings().isEnableReachability(), organizationCapabilities);
        setScannerSettings(logContext, request, repoWsConf);
        request.getFiles().add(new ConnectorSourceControlScanFileParams(mandatoryScanParams.getCloneUrl(), "SOURCE"));
        request.setBranchName(mandatoryScanParams.getBranchName());
        request.setGitHookType(BRANCH_GIT_HOOK_TYPE);

        if (StringUtils.isNotBlankOrWhitespace(mandatoryScanParams.getRepoExternalUrl())) {
            Map<String, String> scanTags = new HashMap<>();
            scanTags.put(EntityTagKey.SOURCE_URL.getValue(), StringUtils.extractHostAndPathFromUrl(mandatoryScanParams.getRepoExternalUrl()));
            request.setScanTags(scanTags);
        }

        setScanOrigin(logContext, request, scmService.getScmType());
        request.setCommitUrl(mandatoryScanParams.getCommitUrl());
        request.setCommitId(mandatoryScanParams.getCommitId());
        request.setRepository(mandatoryScanParams.getRepoName());
        request.setInstallationId(mandatoryScanParams.getScmInstallId());

        request.setScmApplicationId(mandatoryScanParams.getScmAppId());
        request.setOwner(mandatoryScanParams.getOwnerName());

        // For GITHUB in SAAS, the secret name is copied first and then checked. A blank name
        // abandons the request before anything is sent.
        if ((scmService.getScmType() == ScmType.GITHUB) && (scmService.getEnvironmentType() == EnvironmentType.SAAS)) {
            request.setSecretName(mendIdentifiers.getScmSecretName());
            if (StringUtils.isBlankOrWhitespace(mendIdentifiers.getScmSecretName())) {
                logger.error(logContext, "GH secret name is empty. Cannot create scan request.");
                return false;
            }
        } else if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            // The installation id may carry a prefix joined with "_". Only the second segment is
            // used for the collection lookup: "T_123" gives "123", and "123" stays "123".
            String azdoInstallationId = mandatoryScanParams.getScmInstallId();
            String[] parts = azdoInstallationId.split("_");
            if (parts.length > 1) {
                azdoInstallationId = parts[1];
            }
            request.setCollectionName(scmService.getCollection(logContext, mainOrgKey, azdoInstallationId));
            try {
                // The secret name is the SHA-1 of the org token. If hashing throws, the request is
                // abandoned and false is returned.
                request.setSecretName(ChecksumCalculator.calculateSha1(mendIdentifiers.getOrgToken()));
            } catch (Exception ex) {
                logger.error(logContext, "Failed to calculate Mend org hash");
                return false;
            }
        }
        // Optional values are copied as given, so a null check run id or logs repository simply
        // leaves those fields unset.
        if (optionalScanParams != null) {
            request.setCheckRunId(optionalScanParams.getCheckRunId());
            request.setPrId(optionalScanParams.getPrId());
            request.setLogRepoCloneUrl(optionalScanParams.getLogRepoCloneUrl());
            request.setLogRepoBranchName(optionalScanParams.getLogRepoBranchName());
            request.setLogRepoInstallationId(optionalScanParams.getLogRepoInstallationId());
        }

        // The customization repository is added only for GITHUB on-premise when one is configured.
        // If it cannot be resolved, the request goes out without it.
        if (scmService.getScmType() == ScmType.GITHUB && scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE
                && StringUtils.isNotBlankOrWhitespace(globalCustomizationRepo)) {
            Pair<String, Repository> globalCustomizationRepoAndInstallationId = getGlobalCustomizationRepo(logContext,
                    globalCustomizationRepo, mandatoryScanParams.getScmInstallId(),
                    mandatoryScanParams.getScmAppId(), mendIdentifiers.getScmSecretName());
            String customizationRepoAccountInstallationId = globalCustomizationRepoAndInstallationId.getKey();
            Repository customizationRepo = globalCustomizationRepoAndInstallationId.getValue();
            if (customizationRepo != null) {
                logger.info(logContext, "Setting customization repo details to scan request: " + customizationRepo.getCloneUrl());
                request.setCustomizationRepoInstallationId(customizationRepoAccountInstallationId);
                request.setCustomizationRepoUrl(customizationRepo.getCloneUrl());
                request.setCustomizationRepoBranchName(customizationRepo.getDefaultBranch());
            }
        }
        logger.debug(logContext, "Finished creating scan request.");

        logger.debug(logContext, "Sending scan request to mend...");
        // Sent with the main or shadow user key chosen above, and with the setup org token as the
        // environment identifier.
        wsAgentService.scanRequest(logContext, wssUrl, userKey, mendIdentifiers.getSetupOrgToken(), request);
        logger.debug(logContext, "Finished sending scan request to mend");
        return true;
    }

    /**
     * Thin pass-through so callers can send a prepared request without reaching the agent service
     * directly.
     */
    public void scanRequest(LogContext logContext, String wssUrl, String wsUserKey, String envIdentifier, ConnectorSourceControlScanRequestParams requestParams) {
        wsAgentService.scanRequest(logContext, wssUrl, wsUserKey, envIdentifier, requestParams);
    }

    public void setScanOrigin(LogContext logContext, ConnectorSourceControlScanRequestParams request, ScmType scmType) {
        setScanOrigin(logContext, request, scmType, false);
    }

    /**
     * Maps the SCM type to a fixed request-origin string. isGHC overrides the type. GITHUB is
     * further split by environment: SAAS gets the same origin as isGHC, otherwise on-premise.
     * Types not listed leave the origin null.
     */
    public void setScanOrigin(LogContext logContext, ConnectorSourceControlScanRequestParams request, ScmType scmType, boolean isGHC) {
        String agentType = null;
        if (isGHC) {
            agentType = GHC_REQUEST_ORIGIN;
        } else if (scmType == ScmType.BITBUCKET) {
            agentType = BB_REQUEST_ORIGIN;
        } else if (scmType == ScmType.BITBUCKET_CLOUD) {
            agentType = BBC_REQUEST_ORIGIN;
        } else if (scmType == ScmType.GITHUB) {
            if (scmService.getEnvironmentType() == EnvironmentType.SAAS) {
                agentType = GHC_REQUEST_ORIGIN;
            } else {
                agentType = GHE_REQUEST_ORIGIN;
            }
        } else if (scmType == ScmType.GITLAB_SERVER) {
            agentType = GLS_REQUEST_ORIGIN;
        } else if (scmType == ScmType.AZURE_DEVOPS) {
            agentType = AZDO_REQUEST_ORIGIN;
        }
        request.setRequestOrigin(agentType);
    }

    /**
     * Copies repository scanner settings onto the request; a null settings object leaves the
     * request untouched. Dependency-manager files are fetched through a cache key. When the key
     * exists but no settings are cached, the files are omitted and a warning is logged.
     */
    public void setScannerSettings(LogContext logContext, ConnectorSourceControlScanRequestParams request, RepositorySettings repoWsConf) {
        if (repoWsConf != null) {
            ScannerSettings scannerSettings = repoWsConf.getScanSettings();
            request.setConfigMode(scannerSettings.getConfigMode().toString());
            request.setConfigProperties(repoWsConf.getScanSettings().getUaConfig());
            request.setHostRules(repoWsConf.getHostRules());
            request.setSkipScanningStage(scannerSettings.getSkipScanningStage());
            request.setVersioning(scannerSettings.getVersioning());
            request.setEnableIaC(scannerSettings.isEnableIaC());
            request.setJavaVersion(scannerSettings.getJavaVersion());
            request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
            request.setStrictMode(repoWsConf.getStrictMode().getValue());

            String dependencyManagerSettingsCacheKey = repoWsConf.getDependencyManagerSettingsCacheKey();
            if (dependencyManagerSettingsCacheKey != null) {
                DependencyManagerSettings dependencyManagerSettings = scmService.getDependencyManagerSettings(logContext, dependencyManagerSettingsCacheKey);
                if (dependencyManagerSettings != null) {
                    request.setDependencyManagerFiles(dependencyManagerSettings.getFiles());
                } else {
                    logger.warn(logContext, "Failed to retrieve dependency manager settings for cache key: " + dependencyManagerSettingsCacheKey);
                }
            }

        }
    }

    /**
     * Builds a SAST request from the legacy createScanRequest, adds commit, project, branch and
     * SAST options, and sends it through scanSastRequest. Account and installation ids are
     * namespaced per SCM type so ids from different environments do not collide.
     */
    public void createSastScan(ScmLogContext logContext, Repository repo, String ghAppId, String secretName,
                               String commitId, String commitUrl, String branchName, String baseBranch,
                               String ghInstallId, LorleRixIdentifiers wsIdentifiers,
                               Project wsProject, String projectToken, SastScanConfig sastScanConfig,
                               SASTSettings sastSettings, String prId, Set<String> activeFeatures) {
        String accountId = repo.getAccount().getId();
        String uniqueIdentifier = null;
        String uniqueAccountId = accountId;
        String uniqueGhInstallId = ghInstallId;

        // AZURE_DEVOPS prefixes both ids with the org token. GITLAB_SERVER uses the setup org
        // token as the whole account id. Other on-premise types prefix the account id, for example
        // "envA" and "77" give "envA_77". SAAS GITHUB keeps the raw ids.
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            uniqueIdentifier = wsIdentifiers.getOrgToken();
            uniqueAccountId = uniqueIdentifier + "_" + accountId;
            uniqueGhInstallId = uniqueIdentifier + "_" + ghInstallId;
        } else if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
            String envToken = wsIdentifiers.getSetupOrgToken();
            uniqueIdentifier = envToken;
            uniqueAccountId = envToken;
        } else if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            String envToken = wsIdentifiers.getSetupOrgToken();
            uniqueIdentifier = envToken;
            uniqueAccountId = envToken + "_" + accountId;
        }
        // Called with the service user key as access token, the user key as the default key, and
        // no shadow org. The request's org token therefore comes from the org lookup by the
        // namespaced account id.
        ConnectorSourceControlScanRequestParams request = this.createScanRequest(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getServiceUserKey(), wsIdentifiers.getUserKey(),
                uniqueAccountId, branchName, repo.getId(), repo.getCloneUrl(), false, null, null, repo.getExternalUrl());

        request.setCommitUrl(commitUrl);
        request.setCommitId(commitId);
        request.setPrId(prId);
        request.setProjectToken(projectToken);
        request.setRepository(repo.getName());
        request.setUserEmail(wsIdentifiers.getServiceUserEmail());
        request.setRequesterEmail(wsIdentifiers.getAdminEmail());
        // The raw installation id is set here. For AZURE_DEVOPS it is replaced below by the
        // prefixed one.
        request.setInstallationId(ghInstallId);
        request.setScmApplicationId(ghAppId);
        request.setOwner(repo.getAccount().getName());
        request.setSetupOrgToken(uniqueIdentifier);
        request.setSastScan(true);
        request.setIncrementalScan(sastSettings.isIncrementalScan());
        request.setEnableSecretsScan(sastSettings.isEnableSecretsScan());
        request.setEarlyAccessEngines(sastSettings.getEarlyAccessEngines());
        request.setBranchName(branchName);
        request.setBaseBranch(baseBranch);
        request.setDefaultBranch(repo.getDefaultBranch());
        request.setDomainUuid(wsIdentifiers.getDomainUuid());
        if (wsProject.getProduct() != null) {
            request.setApplicationName(wsProject.getProduct().getName());
        }
        request.setProjectName(wsProject.getName());
        // The routing key is derived per project UUID by sastManager. This fixes how the SAST
        // request is dispatched.
        String routingKey = sastManager.getRoutingKey(logContext, wsIdentifiers, wsProject.getUuid());
        request.setRoutingKey(routingKey);
        // A missing scan config becomes a default SastScanConfig instead of null, and a missing
        // snippet size becomes 10.
        request.setScans(sastScanConfig != null ? sastScanConfig : new SastScanConfig());
        request.setSnippetSize(sastSettings.getSnippetSize() != null ? sastSettings.getSnippetSize() : 10);
        if (CollectionUtils.isNotEmpty(activeFeatures)) {
            request.setSastFeatureFlags(activeFeatures.stream().toList());
        }

        // AZURE_DEVOPS uses the SHA-1 of the org token as the secret name; here a hashing failure
        // is only logged. SAAS uses the given secret name. On-premise non-Azure requests get no
        // secret name.
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            request.setInstallationId(uniqueGhInstallId);
            try {
                request.setSecretName(ChecksumCalculator.calculateSha1(wsIdentifiers.getOrgToken()));
            } catch (Exception ex) {
                logger.error(logContext, "Failed to calculate Mend org hash");
            }
        } else if (scmService.getEnvironmentType() == EnvironmentType.SAAS) {
            request.setSecretName(secretName);
        }

        // A persisted clone is requested only when both the feature flag set on the request and
        // the repository setting allow it.
        if (request.getEnableGHCPersistedClone() && sastSettings.isPersistClonedRepo()) {
            request.setUseGHCPersistedClone(true);
        }

        setScanOrigin(logContext, request, scmService.getScmType());

        logger.info(logContext, "Creating SAST scan request for repo: " + repo.getFullName());
        // The environment identifier is the configured SAST prefix joined to the setup org token.
        wsAgentService.scanSastRequest(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getUserKey(), sastScanPrefix + wsIdentifiers.getSetupOrgToken(), request);
    }

    /**
     * Picks the main user key for base-branch scans and the shadow user key otherwise.
     */
    public String tmpUserKey(String userKey, String shadowUserKey, boolean isBaseBranch) {
        return isBaseBranch ? userKey : shadowUserKey;
    }

    /**
     * Batch body run on the background thread. The order is: announce the check run, read
     * scan.json, locate the logs repository, validate the request, validate each repository,
     * trigger each pending one, then delete scan.json and finish the check run. scmToken is
     * reassigned after each progress update because an update may mint a fresh token after expiry.
     */
    private void triggerManualScansInner(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                         String commitId, LorleRixIdentifiers lorleRixIdentifiers, RepositorySettings repoSettings,
                                         GlobalSettings globalSettings, String installationId, String appId, String secretName) {
        logger.info(logContext, "Starting manual scans process...");
        List<ManualScanResult> manualScanResults = new ArrayList<>();
        String checkRunId = null;
        // Any exception escaping the steps below is caught at the end. It still leads to deleting
        // scan.json and marking the check run FAILED.
        try {
            // Update the run with started message
            checkRunId = createCheckRun(logContext, scmToken, configRepo, repoSettings, commitId);

            // Getting settings from scan.json
            ManualScanSettings manualScanSettings = scmService.getManualScanSettings(logContext, scmToken, configRepo);

            // Resolved before validation because isManualScanRequestValid needs the logs
            // repository. Its installation id is passed to every trigger as the logs or account
            // installation.
            Pair<String, Repository> logRepoAndInstallationId = getLogRepo(logContext, scmToken, configRepo,
                    installationId, appId, secretName);
            String accountInstallationId = logRepoAndInstallationId.getKey();
            Repository logRepo = logRepoAndInstallationId.getValue();
            // Validating manual scan request
            boolean isScanRequestValid = isManualScanRequestValid(logContext, scmToken, configRepo,
                    repoSettings, manualScanSettings, commitId, checkRunId, logRepo);
            // On failure, isManualScanRequestValid has already deleted scan.json and updated the
            // check run, so the method only stops here.
            if (!isScanRequestValid) {
                return;
            }

            // Validating the scanned repositories
            for (RepositoryToScan repositoryToScan : manualScanSettings.getRepositories()) {
                // Each repository is validated independently. An exception is turned into a FAILED
                // entry so the remaining repositories are still processed.
                try {
                    ManualScanResult manualScanResult = validateRepository(logContext, scmToken, repositoryToScan,
                            installationId, appId, secretName, lorleRixIdentifiers);
                    manualScanResult.setScanType(repositoryToScan.getScanType());
                    manualScanResults.add(manualScanResult);
                } catch (Exception ex) {
                    logger.error(logContext, "Unexpected exception manually scanning repo: " + repositoryToScan.getFullName(), ex);
                    manualScanResults.add(new ManualScanResult(ManualScanStatus.FAILED, repositoryToScan, "Unexpected error: " + ex.getMessage()));
                }
            }

            // Update the run about progress
            scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, manualScanResults,
                    checkRunId, installationId, appId, secretName);

            // Scanning all the validated repositories
            for (ManualScanResult repositoryToScan : manualScanResults) {
                // Only PENDING entries are scanned. Each is moved to IN_PROGRESS and published
                // before its trigger, so the check run shows which repository is currently
                // running.
                if (repositoryToScan.getStatus() != ManualScanStatus.PENDING) continue;
                repositoryToScan.setStatus(ManualScanStatus.IN_PROGRESS);
                // Update the run about progress
                scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, manualScanResults,
                        checkRunId, installationId, appId, secretName);
                // The scan-type choice mirrors the single-scan flow: SAST on a case-insensitive
                // match, otherwise SCA, where a non-blank return is the error text.
                try {
                    if (ScanType.SAST.value().equalsIgnoreCase(repositoryToScan.getScanType())) {
                        ManualScanStatus sastStatus = triggerManualSastScan(logContext, repositoryToScan, appId, secretName,
                                accountInstallationId, globalSettings);
                        repositoryToScan.setStatus(sastStatus);
                    } else {
                        String scanError = triggerManualScaScan(logContext, repositoryToScan, appId,
                                secretName, logRepo, accountInstallationId, globalSettings);
                        if (StringUtils.isBlankOrWhitespace(scanError)) {
                            repositoryToScan.setStatus(ManualScanStatus.TRIGGERED);
                        } else {
                            repositoryToScan.setStatus(ManualScanStatus.FAILED);
                            repositoryToScan.setErrorMessage(scanError);
                        }
                    }

                } catch (Exception ex) {
                    logger.error(logContext, "Unexpected exception scanning repo: " +
                            repositoryToScan.getRepository().getFullName(), ex);
                    repositoryToScan.setStatus(ManualScanStatus.FAILED);
                    repositoryToScan.setErrorMessage("Unexpected error: " + ex.getMessage());
                }
            }

            // Deleting manual scan file and updating completion status
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, manualScanResults,
                    checkRunId);

        } catch (Exception ex) {
            // The failure message replaces the per-repository results, so the final check run
            // shows only the error text.
            logger.error(logContext, "Manual scans process failed.", ex);
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId,
                    "Manual scan process failed due to an unexpected exception: " + ex.getMessage(), checkRunId);
        }
        logger.info(logContext, "Manual scans process finished.");
    }

    /**
     * Creates a SAST project and request for one validated repository. It returns TRIGGERED,
     * SKIPPED when a non-base branch has no open pull request with a base ref, or FAILED when the
     * connection data or the project is missing. Ids are namespaced with the setup org token
     * unless the identifiers are isGHC.
     */
    private ManualScanStatus triggerManualSastScan(ScmLogContext logContext, ManualScanResult manualScanResult,
                                                   String ghAppId, String secretName, String scmInstallationId,
                                                   GlobalSettings globalSettings) {
        logger.info(logContext, "Triggering manual SAST scan");
        LorleRixIdentifiers wsIdentifiers = manualScanResult.getLorleRixIdentifiers();
        String wssUrl = wsIdentifiers.getWssUrl();
        String userKey = wsIdentifiers.getUserKey();
        String userEmail = wsIdentifiers.getServiceUserEmail();
        String orgToken = wsIdentifiers.getOrgToken();
        String envToken = wsIdentifiers.getSetupOrgToken();
        Repository repo = manualScanResult.getRepository();
        String accountId = repo.getAccount().getId();
        String productName = null;
        String ghInstallId = manualScanResult.getInstallationId();
        String uniqueGhInstallId = ghInstallId;
        String uniqueIdentifier = null;
        String uniqueAccountId = accountId;
        // For non-isGHC identifiers, the product name is the account name, except in ONE_TO_ONE
        // multi-org mode where it is left null.
        if (!wsIdentifiers.isGHC()) {
            uniqueGhInstallId = envToken + "_" + ghInstallId;
            uniqueIdentifier = envToken;
            uniqueAccountId = envToken + "_" + accountId;
            MultiOrgMode multiOrgMode = wsIdentifiers.getMultiOrgMode();
            productName = (multiOrgMode == MultiOrgMode.ONE_TO_ONE) ? null : repo.getAccount().getName();
        }

        // Getting SAST API connection data
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        // Connection data is required before any SCM calls, so a missing connection fails fast and
        // creates no check run.
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return ManualScanStatus.FAILED;
        }

        RepositoryToScan repoToScan = manualScanResult.getRepositoryToScan();
        String commitId = repoToScan.getCommitId();
        String branchName = repoToScan.getBranchName();
        // The branch identifiers use the installation id passed in as scmInstallationId, while the
        // access token is minted from the repository's own installation.
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = ScmRepoIdentifiers.fromRepo(scmInstallationId, repo).withBranch(branchName);
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        AtomicReference<String> baseBranch = new AtomicReference<>(branchName);
        AtomicReference<String> prId = new AtomicReference<>();

        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoBranchIdentifiers);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        String defaultBranch = repo.getDefaultBranch();
        // For a non-base branch, the first open pull request with a non-blank base ref supplies
        // both the base branch and the PR id. The atomic references are only used so the lambda
        // can set them.
        boolean isBaseBranch = repoSettings.getSASTSettings().isBaseBranch(defaultBranch, branchName);
        if (!isBaseBranch) {
            // get base branch from active PR
            List<PullRequest> openPullRequests = scmService.getAllOpenPullRequests(logContext, scmAccessToken, scmRepoBranchIdentifiers);
            if (openPullRequests != null) {
                openPullRequests.stream()
                        .filter(pullRequest -> StringUtils.isNotBlank(pullRequest.getBaseRef()))
                        .findFirst()
                        .ifPresent(pullRequest -> {
                            baseBranch.set(pullRequest.getBaseRef());
                            prId.set(pullRequest.getNumber());
                        });
            }
            // If there was no open PRs, we wouldn't want to create a scan request with the branch as the base branch.
            if (baseBranch.get().equals(branchName)) {
                // The base branch still equals the scanned branch, so no pull request supplied
                // one, and the scan is skipped.
                return ManualScanStatus.SKIPPED;
            }
        }

        // Creating a check run
        CheckRun checkRun = scmService.createCheckRun(logContext, scmAccessToken, scmRepoBranchIdentifiers,
                repoSettings, commitId, SastCheckRunType.IN_PROGRESS, null);
        // The SAST check run is created as IN_PROGRESS before the project exists. Its details URL
        // is recorded on the result for the summary check run.
        manualScanResult.setCheckRunUrl(checkRun.getDetailsUrl());

        // Creating a corresponding SAST project
        String customProductName = getCustomProductName(logContext, scmRepoBranchIdentifiers, repo, globalSettings, scmAccessToken);

        // The branch name given to the project comes from the scan settings and may differ from
        // the scanned branch.
        String branchNameForProject = repoSettings.getScanSettings().getBranchNameForWsProject(defaultBranch, branchName);
        Project wsProject = projectManager.createWsProject(logContext, wssUrl, userEmail, userKey, repo,
                uniqueGhInstallId, orgToken, uniqueIdentifier, uniqueAccountId, productName, branchNameForProject,
                defaultBranch, isMultiOrgEnabled, commitId, customProductName, repoSettings);
        if (wsProject == null) {
            logger.warn(logContext, "wsProject is null. Cannot trigger SAST scan.");
            return ManualScanStatus.FAILED;
        }

        // Triggering SAST scan request to mend
        Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);
        this.createSastScan(logContext, repo, ghAppId, secretName, repoToScan.getCommitId(),
                repoToScan.getCommitUrl(), branchName, baseBranch.get(), ghInstallId, wsIdentifiers,
                wsProject, wsProject.getToken(), repoSettings.getSastScanConfig(),
                repoSettings.getSASTSettings(), prId.get(), activeFeatures);

        return ManualScanStatus.TRIGGERED;
    }

    /**
     * Finds the logs repository. It first looks under the owner of the given repository. When it
     * is absent there and that owner is not the configuration account, it retries under the
     * configuration account with that account's installation and a fresh token. It returns the
     * installation id that was used, falling back to the given one, and the repository, or null
     * when no lookup found it.
     */
    private Pair<String, Repository> getLogRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers configRepo,
                                                String installationId, String appId, String secretName) {
        String accountScmToken = scmToken;
        String accountInstallationId = installationId;
        Repository logRepo = scmService.getRepository(logContext, accountScmToken, configRepo.withRepoName(logsRepoName));
        String configAccountName = configRepo.getOwnerName();
        if (logRepo == null && !configurationAccountName.equals(configAccountName)) {
            accountInstallationId = scmService.getAccountInstallationId(logContext,
                    configRepo.toNewOwner(configurationAccountName));
            if (accountInstallationId != null) {
                accountScmToken = scmService.getInstallationAccessToken(logContext, accountInstallationId, appId, secretName);
                logRepo = scmService.getRepository(logContext, accountScmToken,
                        configRepo.toNewOwner(configurationAccountName).withRepoName(logsRepoName));
            } else {
                // No installation exists for the configuration account, so the original id is
                // returned together with a null repository.
                accountInstallationId = installationId;
            }
        }
        return new Pair<>(accountInstallationId, logRepo);
    }

    /**
     * Triggers an SCA scan for one validated repository. It returns null on success, or an error
     * message such as the SCA-disabled text or a failed-request note. Along the way it may open a
     * vulnerability check run, creates a branch or commit project, and sends the request by either
     * the new or the legacy path.
     */
    private String triggerManualScaScan(ScmLogContext logContext, ManualScanResult repositoryToScan,
                                        String ghAppId, String secretName, Repository logRepo,
                                        String logRepoInstallationId, GlobalSettings globalSettings) {
        // A fresh log context is created for the scan, and its value is logged under the batch
        // context so the two can be correlated.
        ScmLogContext scanCtx = new ScmLogContext();
        logger.info(logContext, "Created new log context for scan: " + scanCtx);

        Repository repository = repositoryToScan.getRepository();
        ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(logRepoInstallationId, repository);
        String owner = repository.getAccount().getName();
        String accountId = repository.getAccount().getId();
        String accountType = repository.getAccount().getType();
        String repoName = repository.getName();
        String repoId = repository.getId();
        String repoExternalUrl = repository.getExternalUrl();
        String defaultBranch = repository.getDefaultBranch();
        String cloneUrl = repository.getCloneUrl();
        String commitId = repositoryToScan.getRepositoryToScan().getCommitId();
        String commitUrl = repositoryToScan.getRepositoryToScan().getCommitUrl();
        String branchName = repositoryToScan.getRepositoryToScan().getBranchName();
        boolean isLastCommit = repositoryToScan.getRepositoryToScan().isLastCommit();
        String ghInstallId = repositoryToScan.getInstallationId();

        // The token is minted from the repository's own installation. The settings lookup uses the
        // logs or account installation id given by the caller.
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        String checkRunId = null;

        // When SCA is disabled, the method stops before any check run or project is created.
        if (!repoSettings.getScanSettings().isEnableSCA()) {
            logger.warn(logContext, "Stopped manual scan for repo due to “isEnableSCA” property being false");
            return getScaScanDisabledMessage();
        }

        // A check run is created unless vulnerability check runs are disabled. A null or id-less
        // check run is only logged; the scan still proceeds with a null check run id.
        if (!repoSettings.isVulnerabilityCheckRunDisabled()) {
            CheckRun checkRun = createVulnerabilityScanCheckRun(scanCtx, scmAccessToken, scmRepoIdentifiers, commitId,
                    ghAppId, ghInstallId, secretName, repoSettings, branchName);
            if (checkRun == null || checkRun.getId() == null) {
                logger.error(logContext, "Failed to create check run.");
            }
            if (checkRun != null) {
                checkRunId = checkRun.getId();

                repositoryToScan.setCheckRunUrl(checkRun.getDetailsUrl());
            }
        }

        LorleRixIdentifiers lorleRixIdentifiers = repositoryToScan.getLorleRixIdentifiers();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String envToken = lorleRixIdentifiers.getSetupOrgToken();
        String uniqueIdentifier = null;
        String uniqueAccountId = accountId;
        String uniqueGhInstallId = ghInstallId;
        String sysAdminUserKey = lorleRixIdentifiers.getSysAdminUserKey();

        // Id namespacing per SCM type. BITBUCKET uses the org token for all three ids.
        // GITLAB_SERVER uses orgToken_accountType_accountId, for example "T", "group", "9" give
        // "T_group_9". Other non-isGHC types prefix with the setup org token. isGHC keeps the raw
        // ids.
        if ((scmService.getScmType() != ScmType.AZURE_DEVOPS) && (scmService.getScmType() != ScmType.BITBUCKET_CLOUD)) {
            if (scmService.getScmType() == ScmType.BITBUCKET) {
                uniqueIdentifier = lorleRixIdentifiers.getOrgToken();
                uniqueAccountId = uniqueIdentifier;
                uniqueGhInstallId = uniqueIdentifier;
            } else if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
                uniqueIdentifier = lorleRixIdentifiers.getOrgToken();
                uniqueAccountId = uniqueIdentifier + "_" + accountType + "_" + accountId;
                uniqueGhInstallId = uniqueIdentifier;
            } else if (!lorleRixIdentifiers.isGHC()) {
                uniqueIdentifier = envToken;
                uniqueAccountId = envToken + "_" + accountId;
                uniqueGhInstallId = envToken + "_" + ghInstallId;
            }

        } else {
            // AZURE_DEVOPS and BITBUCKET_CLOUD prefix with the org token, for example "T" and "42"
            // give "T_42". BITBUCKET_CLOUD also replaces the app id with the configured BB_APP_KEY
            // value.
            uniqueIdentifier = lorleRixIdentifiers.getOrgToken();
            uniqueAccountId = uniqueIdentifier + "_" + accountId;
            uniqueGhInstallId = uniqueIdentifier + "_" + ghInstallId;
            if (scmService.getScmType() == ScmType.BITBUCKET_CLOUD) {
                ghAppId = config.getString(BB_APP_KEY);
            }
        }
        // Only the legacy request uses this id for the org lookup. For GITLAB_SERVER it is the
        // bare org token, not the three-part account id.
        String uniqueOrgAccountId = uniqueAccountId;
        if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
            uniqueOrgAccountId = uniqueIdentifier;
        }
        String orgToken = lorleRixIdentifiers.getOrgToken();
        String userKey = lorleRixIdentifiers.getUserKey();
        String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
        String shadowUserKey = lorleRixIdentifiers.getShadowUserKey();
        String serviceUserKey = lorleRixIdentifiers.getServiceUserKey();
        String adminEmail = lorleRixIdentifiers.getAdminEmail();

        String tempUserKey = userKey;
        String shadowOrg = null;
        // Check if manual scan should create a project for the branch
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        // A project is created for the branch only when the scan settings allow it for this branch
        // and the commit is the branch's last commit. Otherwise a commit project is made in the
        // shadow org under the shadow user key.
        boolean isBaseBranch = scanSettings.shouldCreateWsProjectForBranch(defaultBranch, branchName);

        // Creating a project
        Project wsProject;
        if (isBaseBranch && isLastCommit) {
            String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, scmAccessToken);
            String branchNameForProject = scanSettings.getBranchNameForWsProject(defaultBranch, branchName);
            wsProject = projectManager.createWsProject(scanCtx, wssUrl, adminEmail, tempUserKey, repository,
                    uniqueGhInstallId, orgToken, uniqueIdentifier, uniqueAccountId, owner, branchNameForProject,
                    branchName, isMultiOrgEnabled, commitId, customProductName, repoSettings);
        } else {
            tempUserKey = shadowUserKey;
            shadowOrg = shadowOrgToken;
            wsProject = projectManager.createWsCommitProject(logContext, wssUrl, tempUserKey, repoName,
                    commitId, ghInstallId, null, owner, shadowOrgToken, orgToken, userKey, scmAccessToken,
                    uniqueIdentifier, repository, isBaseBranch, scanSettings.isEnableLicenseViolations(), repoSettings, globalSettings);
        }
        // Creating a scan request
        if (newScaScanLogicEnabled) {
            // The isMainOrgScan flag uses the same condition as the project choice, so a commit
            // project is always scanned under the shadow org. The installation id is prefixed only
            // for AZURE_DEVOPS.
            boolean scanCreated = this.createScaScan(scanCtx, lorleRixIdentifiers, repoSettings, new MandatoryScanParams(isBaseBranch && isLastCommit, wsProject, repoName, owner, branchName,
                            repoExternalUrl, cloneUrl, commitId, commitUrl, ghAppId, scmService.getScmType() == ScmType.AZURE_DEVOPS ? uniqueGhInstallId : ghInstallId),
                    OptionalScanParams.builder().checkRunId(checkRunId).withLogRepo(repositoryToScan.getRepositoryToScan().shouldUploadScannerLogs(), logRepo, logRepoInstallationId)
                            .build());
            if (!scanCreated) {
                return "Failed to create scan request";
            }
        } else {
            // Legacy path: a shadow scan is signalled by a non-blank shadow org, then the request
            // is completed field by field.
            boolean enableReachability = scanSettings.isEnableReachability();
            ConnectorSourceControlScanRequestParams request = this.createScanRequest(logContext, wssUrl, serviceUserKey, tempUserKey,
                    uniqueOrgAccountId, branchName, repoId, cloneUrl, StringUtils.isNotBlankOrWhitespace(shadowOrg),
                    shadowOrg, enableReachability, sysAdminUserKey, lorleRixIdentifiers.getUserKey(),
                    lorleRixIdentifiers.getAdminEmail(), repoExternalUrl);

            request.setCommitUrl(commitUrl);
            request.setCommitId(commitId);
            request.setProjectToken(wsProject.getToken());
            request.setRepository(repoName);
            request.setUserEmail(adminEmail);
            request.setInstallationId(ghInstallId);
            request.setScmApplicationId(ghAppId);
            request.setCheckRunId(checkRunId);
            request.setRequesterEmail(adminEmail);
            request.setOwner(owner);
            request.setSetupOrgToken(uniqueIdentifier);
            request.setCloneSubmodules(scanSettings.isCloneSubmodules());
            request.setSkipScanningStage(scanSettings.getSkipScanningStage());
            request.setVersioning(scanSettings.getVersioning());
            request.setJavaVersion(scanSettings.getJavaVersion());
            // The collection name is looked up with the raw installation id here, unlike
            // createScaScan, which strips the prefix.
            request.setCollectionName(scmService.getCollection(logContext, orgToken, ghInstallId));

            // isGHC requests take the given secret name. AZURE_DEVOPS takes the org-token SHA-1,
            // and a hashing failure is only logged.
            if (lorleRixIdentifiers.isGHC()) {
                request.setSecretName(secretName);
            } else if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                request.setInstallationId(uniqueGhInstallId);
                try {
                    request.setSecretName(ChecksumCalculator.calculateSha1(lorleRixIdentifiers.getOrgToken()));
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to calculate Mend org hash");
                }
            }
            // Logs-repository details are attached only when logs were asked for and the
            // repository was found.
            if (repositoryToScan.getRepositoryToScan().shouldUploadScannerLogs() && logRepo != null) {
                request.setLogRepoCloneUrl(logRepo.getCloneUrl());
                request.setLogRepoBranchName(logRepo.getDefaultBranch());
                request.setLogRepoInstallationId(logRepoInstallationId);
            }
            this.setScannerSettings(logContext, request, repoSettings);
            setScanOrigin(logContext, request, scmService.getScmType(), lorleRixIdentifiers.isGHC());

            logger.info(logContext, "Creating manual scan request for repo: " + repository.getFullName() + ". Scan log context: " + scanCtx.getLogContext());
            wsAgentService.scanRequest(scanCtx, wssUrl, tempUserKey, envToken, request);
        }
        // Runs after either path. The check run is moved to IN_PROGRESS even if creating it failed
        // above, in which case checkRunId is null.
        scmService.updateCheckRun(scanCtx, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId,
                VulnerabilityCheckRunType.IN_PROGRESS, null);

        // No error message means the scan was triggered
        return null;
    }

    /**
     * Creates the vulnerability check run. When it has an id, it also enqueues a
     * CheckRunCreatedMsg carrying everything needed to find it again, delayed by
     * messageVisibilityDelayInSeconds. The check run, possibly null or id-less, is returned either
     * way.
     */
    private CheckRun createVulnerabilityScanCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                     String commitId, String ghAppId, String ghInstallId, String secretName,
                                                     RepositorySettings repoSettings, String branchName) {
        CheckRun checkRun = scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId);
        if (checkRun != null && checkRun.getId() != null) {
            CheckRunCreatedMsg checkRunCreatedMsg = new CheckRunCreatedMsg();
            checkRunCreatedMsg.setAppId(ghAppId);
            checkRunCreatedMsg.setInstallationId(ghInstallId);
            checkRunCreatedMsg.setSecretName(secretName);
            checkRunCreatedMsg.setCheckRunId(checkRun.getId());
            checkRunCreatedMsg.setCommitId(commitId);
            checkRunCreatedMsg.setLogCtx(logContext.getLogContext());
            checkRunCreatedMsg.setOwner(scmRepoIdentifiers.getOwnerName());
            checkRunCreatedMsg.setRepoName(scmRepoIdentifiers.getRepoName());
            checkRunCreatedMsg.setExistingUser(true);
            checkRunCreatedMsg.setBranchName(branchName);
            checkRunTimeoutQueue.sendMessage(checkRunCreatedMsg, messageVisibilityDelayInSeconds);
        }
        return checkRun;
    }

    /**
     * Same validation without the token, for the batch flow, which keeps its own token.
     */
    private ManualScanResult validateRepository(ScmLogContext logContext, String scmToken,
                                                RepositoryToScan repositoryToScan, String installationId, String appId,
                                                String secretName, LorleRixIdentifiers lorleRixIdentifiers) {
        return validateRepositoryAndGetScmToken(logContext, scmToken, repositoryToScan, installationId, appId,
                secretName, lorleRixIdentifiers).getValue();
    }

    /**
     * Resolves and checks one requested repository, fixing its branch, commit and commit URL. It
     * returns the token used for the owner account, with a ManualScanResult that is SKIPPED on any
     * problem. On success, the result carries the repository, installation and identifiers, which
     * may be per-account when multi-org is enabled. It mutates repositoryToScan in place.
     */
    private Pair<String, ManualScanResult> validateRepositoryAndGetScmToken(ScmLogContext logContext, String scmToken,
                                                RepositoryToScan repositoryToScan, String installationId, String appId,
                                                String secretName, LorleRixIdentifiers lorleRixIdentifiers) {
        String fullName = repositoryToScan.getFullName();
        // At least one "/" is required. For example "acme" is skipped with a format message.
        String[] fullNameParts = fullName.split("/");
        if (fullNameParts.length < 2) {
            logger.error(logContext, "Full repository name was in an unsupported format: " + fullName);
            return new Pair<>(null, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                    "Full repository name was in an unsupported format. Needs to be {ownerName}/{repoName}"));
        }

        // GITLAB_SERVER splits at the last "/", so "group/sub/app" gives owner "group/sub" and
        // repo "app". Other types take the first two segments, so "a/b/c" gives owner "a" and repo
        // "b".
        String ownerName = ScmType.GITLAB_SERVER.equals(scmService.getScmType()) ? fullName.substring(0, fullName.lastIndexOf("/")) : fullNameParts[0];
        String repoName = ScmType.GITLAB_SERVER.equals(scmService.getScmType()) ? fullName.substring(fullName.lastIndexOf("/") + 1) : fullNameParts[1];
        ScmRepoIdentifiers scmRepoBranchIdentifiers = new ScmRepoIdentifiers(installationId, ownerName, repoName);
        // Prefers the owner account's own installation and mints a token for it. When none is
        // found, the caller's installation id and token are used as given, which may be null.
        String accountInstallationId = scmService.getAccountInstallationId(logContext, scmRepoBranchIdentifiers);
        String accountScmToken;
        if (accountInstallationId == null) {
            accountInstallationId = installationId;
            accountScmToken = scmToken;
        } else {
            accountScmToken = scmService.getInstallationAccessToken(logContext, accountInstallationId, appId, secretName);
        }

        // The cached repository entry is cleared so the lookup reflects current access, for
        // example a repository just added to the integration.
        scmService.clearRepoCache(logContext, scmRepoBranchIdentifiers);
        Repository repository = scmService.getRepository(logContext, accountScmToken, scmRepoBranchIdentifiers);
        if (repository == null) {
            logger.error(logContext, "Repository does not exist or is not a part of the integration: " + fullName);
            return new Pair<>(accountScmToken, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                    "Repository does not exist or is not a part of the integration"));
        }

        // SAST scans ignore any requested commit and always scan the branch head.
        if (ScanType.SAST.value().equalsIgnoreCase(repositoryToScan.getScanType())) {
            repositoryToScan.setCommitId(null);
        }

        String branchName = repositoryToScan.getBranchName();
        String commitId = repositoryToScan.getCommitId();
        // Without a commit id, the branch defaults to the repository's default branch, and the
        // head commit of that branch is used and marked as last commit. A missing head means a
        // non-existent or empty branch.
        if (StringUtils.isBlankOrWhitespace(commitId)) {
            if (StringUtils.isBlankOrWhitespace(branchName)) {
                branchName = repository.getDefaultBranch();
                repositoryToScan.setBranchName(branchName);
            }
            Commit commit = scmService.getLastCommit(logContext, accountScmToken, scmRepoBranchIdentifiers.withBranch(branchName));
            if (commit == null) {
                logger.error(logContext, "Failed to get last commit in branch: " + branchName + ", repo: " + fullName);
                return new Pair<>(accountScmToken, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                        "Non-existent/empty branch"));
            }
            repositoryToScan.setCommitId(commit.getId());
            repositoryToScan.setCommitUrl(commit.getUrl());
            repositoryToScan.setLastCommit(true);
        } else {
            // A given commit id needs an explicit branch, must exist, and must be reachable from
            // that branch. Its URL is filled in, but last-commit is not set.
            if (StringUtils.isBlankOrWhitespace(branchName)) {
                logger.error(logContext, "Missing branch name - required when specifying a commitId. Repo: " + fullName);
                return new Pair<>(accountScmToken, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                        "Missing branch name - required when specifying a commitId"));
            }
            Commit commit = scmService.getCommit(logContext, accountScmToken, scmRepoBranchIdentifiers, commitId);
            if (commit == null) {
                logger.error(logContext, "Failed to get commit: " + commitId + ", repo: " + fullName);
                return new Pair<>(accountScmToken, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                        "Non-existent commit"));
            }
            boolean doesCommitExistInBranch = scmService.doesCommitExistInBranch(logContext, accountScmToken, scmRepoBranchIdentifiers, commitId, branchName);
            if (!doesCommitExistInBranch) {
                logger.error(logContext, "Commit does not exist in the specified branch: " + branchName + ", commitId: " + commitId + ", repo: " + fullName);
                return new Pair<>(accountScmToken, new ManualScanResult(ManualScanStatus.SKIPPED, repositoryToScan,
                        "Commit does not exist in the specified branch"));
            }
            repositoryToScan.setCommitUrl(commit.getUrl());
        }

        // With multi-org, identifiers are refetched by owner and by the setup org token joined to
        // the account id, for example "env1" and "42" give "env1_42".
        if (isMultiOrgEnabled) {
            String uniqueAccountId = lorleRixIdentifiers.getSetupOrgToken() + "_" + repository.getAccount().getId();
            lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.multiOrgGetByAccount(ownerName, uniqueAccountId));
        }
        return new Pair<>(accountScmToken, new ManualScanResult(repository, repositoryToScan, accountInstallationId, lorleRixIdentifiers));
    }

    /**
     * Checks scan.json as a whole. Every failure is logged, deletes scan.json, marks the check run
     * FAILED with the reason, and returns false, so the caller only needs to stop.
     */
    private boolean isManualScanRequestValid(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                             RepositorySettings repoSettings, ManualScanSettings manualScanSettings,
                                             String commitId, String checkRunId, Repository logRepo) {
        if (manualScanSettings == null) {
            String error = "scan.json file not found.";
            logger.error(logContext, error);
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
            return false;
        }

        if (manualScanSettings.getRepositories() == null || manualScanSettings.getRepositories().isEmpty()) {
            String error = "Repositories list is null or empty";
            logger.error(logContext, error);
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
            return false;
        }

        // The size check runs after the null and empty check, so an empty list reports emptiness,
        // not size.
        if (manualScanSettings.getRepositories().size() > manualScanMaxRepos) {
            String error = "Repositories list contained too many entries - " + manualScanSettings.getRepositories().size() +
                    ". No more than " + manualScanMaxRepos + " repositories are allowed in a single process.";
            logger.error(logContext, error);
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
            return false;
        }

        // If uploadScannerLogs is true for any scan, but the log repo does not exist, fail the scan
        boolean uploadScannerLogs = manualScanSettings.getRepositories().stream()
                .anyMatch(RepositoryToScan::shouldUploadScannerLogs);
        // One entry asking for log upload is enough to reject the whole batch when the logs
        // repository is missing.
        if (uploadScannerLogs && logRepo == null) {
            String error = "uploadScannerLogs set to true, but the " + configurationAccountName + "/" + logsRepoName +
                    " repository does not exist, or is not a part of the integration.";
            logger.error(logContext, error);
            deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
            return false;

        }
        return true;
    }

    /**
     * Creates the STARTED check run on the configuration repository and returns its id, or null
     * when creation failed. Later updates with a null id fall back to creating a new check run.
     */
    private String createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                  RepositorySettings repoSettings, String commitId) {
        CheckRun checkRun = scmService.createCheckRun(logContext, scmToken, configRepo,
                repoSettings, commitId, ManualScanCheckRunType.STARTED, null);
        if (checkRun == null) {
            logger.error(logContext, "Failed to create check run.");
            return null;
        }
        pauseBetweenApiCalls();
        return checkRun.getId();
    }

    /**
     * Failure variant: reports the error text with no per-repository results and a FAILED type.
     */
    private void deleteManualScanFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                                       RepositorySettings repoSettings, String commitId, String errorMessage,
                                                       String checkRunId) {
        deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId,
                errorMessage, null, ManualScanCheckRunType.FAILED, checkRunId);
    }

    /**
     * Success variant: reports the per-repository results with a FINISHED type.
     */
    private void deleteManualScanFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                                       RepositorySettings repoSettings, String commitId,
                                                       List<ManualScanResult> manualScanResults, String checkRunId) {
        deleteManualScanFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null,
                manualScanResults, ManualScanCheckRunType.FINISHED, checkRunId);
    }

    /**
     * Deletes scan.json from the configuration branch, clears its cached contents, then writes the
     * final check run state. No token refresh is attempted. Any exception is logged and swallowed,
     * so the batch ends normally either way.
     */
    private void deleteManualScanFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
                                                       RepositorySettings repoSettings, String commitId, String errorMessage,
                                                       List<ManualScanResult> manualScanResults, ManualScanCheckRunType checkRunType,
                                                       String checkRunId) {
        try {
            FileRequestParams fileRequestParams = new FileRequestParams(configRepo, "scan.json");
            fileRequestParams.setCommitMsg("Process finished. Delete scan file.");
            scmService.deleteFile(logContext, scmToken, fileRequestParams);

            // The pause separates the delete from the next SCM call, and the cache is cleared so a
            // later read does not return the deleted file.
            pauseBetweenApiCalls();
            scmService.clearFileContentsCache(logContext, configRepo, "scan.json");

            updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId,
                    errorMessage, manualScanResults, checkRunType, checkRunId, null, null, null);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to delete manual scans file and update check run", ex);
        }
    }

    /**
     * Progress update without credentials. An expired token is not refreshed here; a failed update
     * still falls back to creating a check run.
     */
    private String updateInProgressCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                            RepositorySettings repoSettings, String commitId,
                                            List<ManualScanResult> manualScanResults, String checkRunId) {
        return updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null,
                manualScanResults, ManualScanCheckRunType.IN_PROGRESS, checkRunId, null, null, null);
    }

    /**
     * Progress update that can mint a new token when the update fails. Callers must keep the
     * returned token.
     */
    private String updateInProgressCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                            RepositorySettings repoSettings, String commitId,
                                            List<ManualScanResult> manualScanResults, String checkRunId,
                                            String installationId, String appId, String secretName) {
        return updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null,
                manualScanResults, ManualScanCheckRunType.IN_PROGRESS, checkRunId, installationId, appId, secretName);
    }

    /**
     * Writes the check run state and returns the token that ended up being used. If the update
     * returns null and an app id is known, a new installation token is minted and the update
     * retried once. If it still fails, a new check run with the same type and data is created.
     * Each call ends with a pause.
     */
    private String updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers configRepo,
                                  RepositorySettings repoSettings, String commitId, String errorMessage,
                                  List<ManualScanResult> manualScanResults, ManualScanCheckRunType checkRunType,
                                  String checkRunId, String installationId, String appId, String secretName) {
        CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
        checkRunExtraData.setErrorMessage(errorMessage);
        checkRunExtraData.setManualScanResults(manualScanResults);

        CheckRun checkRun = scmService.updateCheckRun(logContext, scmToken, configRepo, repoSettings,
                commitId, checkRunId, checkRunType, checkRunExtraData);

        // A null update result is taken to mean the token expired. The refreshed token is kept for
        // the create fallback and returned to the caller.
        if (checkRun == null && appId != null) {
            logger.info(logContext, "SCM API access token has expired. Generating new one and retrying check run update...");
            scmToken = scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
            checkRun = scmService.updateCheckRun(logContext, scmToken, configRepo, repoSettings,
                    commitId, checkRunId, checkRunType, checkRunExtraData);
        }

        // Creating a new check run leaves the old id stale. Later updates still use the caller's
        // id and may fall back to creating again.
        if (checkRun == null) {
            logger.error(logContext, "Failed to update check run. Trying to create one instead...");
            pauseBetweenApiCalls();
            checkRun = scmService.createCheckRun(logContext, scmToken, configRepo, repoSettings,
                    commitId, checkRunType, checkRunExtraData);
            if (checkRun == null) {
                logger.error(logContext, "Failed to create check run after failed update.");
            } else {
                logger.info(logContext, "Check run created successfully after failed update.");
            }
        }
        pauseBetweenApiCalls();
        return scmToken;
    }

    /**
     * Returned as the error message of a skipped SCA trigger, which the caller shows as the scan's
     * failure text.
     */
    private String getScaScanDisabledMessage() {
        return "Manual triggering of SCA scans is disabled while the “enableSCA” field is set to off in the repository. " +
                "[For more details, refer to the documentation](https://docs.vendor.example/integrations/latest/configure-sca#:~:text=enableSCA)";
    }

    /**
     * Throttles SCM API calls. Any exception, including interruption, is only logged, and
     * execution continues.
     */
    private void pauseBetweenApiCalls() {
        try {
            Thread.sleep(pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }

    /**
     * Picks the product name for a new project. When a custom-property mapping is configured, the
     * repository's property value is used, or null if it is absent or blank. Otherwise, when
     * custom product mapping is enabled, the mapped name is used, with an empty string when
     * nothing is mapped. In all other cases the result is null.
     */
    protected String getCustomProductName(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers,
                                          Repository repository, GlobalSettings globalSettings, String ghAccessToken) {
        String customProductName = null;
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        if (StringUtils.isNotBlankOrWhitespace(customPropertyProductMapping)) {
            CustomProperty customProperty = scmService.getRepoCustomProperty(logContext, ghAccessToken,
                    scmRepoIdentifiers, customPropertyProductMapping);
            if (customProperty != null && StringUtils.isNotBlankOrWhitespace(customProperty.getValue())) {
                return customProperty.getValue();
            }
        } else if (globalSettings.isEnableCustomProductMapping()) {
            customProductName = Optional.ofNullable(scmService.getRepoCustomMappedProductName(
                    logContext, ghAccessToken, scmRepoIdentifiers, repository)).orElse("");
        }

        return customProductName;
    }

    /**
     * Resolves the configured customization repository. It returns the installation id used and
     * the repository, or null for the repository when the name is malformed, the installation
     * cannot be resolved, the token is blank, or the lookup finds nothing. Both values are null on
     * the first two failures.
     */
    private Pair<String, Repository> getGlobalCustomizationRepo(LogContext logContext, String customizationRepoFullName,
                                                                String installationId, String appId, String secretName) {
        // Only the first two segments are used, so "org/repo/extra" resolves to owner "org" and
        // repo "repo".
        String[] parts = customizationRepoFullName.split("/");
        if (parts.length < 2) {
            logger.error(logContext, "Invalid customization repo format. Expected {owner}/{repo}, got: " + customizationRepoFullName);
            return new Pair<>(null, null);
        }

        String ownerName = parts[0];
        String repoName = parts[1];
        String accountInstallationId;

        // A repository in the configuration account needs that account's own installation. Any
        // other owner is assumed reachable through the scanned repository's installation.
        if (configurationAccountName.equals(ownerName)) {
            accountInstallationId = scmService.getAccountInstallationId(logContext,
                    new ScmRepoIdentifiers(null, ownerName, repoName));
            if (accountInstallationId == null) {
                logger.error(logContext, "Could not resolve installation ID for customization repo in configuration account: " + customizationRepoFullName);
                return new Pair<>(null, null);
            }
        } else {
            accountInstallationId = installationId;
        }

        String accountScmToken = scmService.getInstallationAccessToken(logContext,
                accountInstallationId, appId, secretName);
        if (StringUtils.isBlank(accountScmToken)) {
            logger.error(logContext, "Failed to retrieve SCM access token for customization repo : " + customizationRepoFullName);
            return new Pair<>(accountInstallationId, null);
        }

        ScmRepoIdentifiers repoIdentifiers = new ScmRepoIdentifiers(accountInstallationId, ownerName, repoName);
        // A missing repository is only logged. The installation id is still returned, but the
        // caller ignores it because it checks only the repository.
        Repository customizationRepo = scmService.getRepository(logContext, accountScmToken, repoIdentifiers);
        if (customizationRepo == null) {
            logger.error(logContext, "Customization repository not found or inaccessible: " + customizationRepoFullName);
        }

        return new Pair<>(accountInstallationId, customizationRepo);
    }
}
