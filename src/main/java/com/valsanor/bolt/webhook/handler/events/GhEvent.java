/*
 * Base class for the handlers of GitHub webhook events, with the shared lookups and helpers that
 * subclasses use after deciding, through shouldHandleEvent, whether a payload is theirs. The
 * constructor pulls every service from the IoC container, builds its own manager instances and
 * reads prefixes, app ids, queue settings and feature flags from configuration, so one instance
 * carries all state needed per handler. The helpers turn a payload into scan inputs by matching
 * its concrete type (push, pull request, check run, branch creation, release), then hand the work
 * to ScanManager or ProjectManager. Check runs are created or updated through ScmService and then
 * passed, with two configured delays, to ProjectManager. Other helpers resolve installation and
 * environment records, user identities with defaults, repository ignore rules, the settings-file
 * pull request and a custom product name.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.OrganizationManager;
import com.valsanor.bolt.manager.ProjectManager;
import com.valsanor.bolt.manager.PullRequestManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.ScanManager;
import com.valsanor.bolt.manager.UserManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.th.rules.RuleContext;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.EmailProducerService;
import com.valsanor.bolt.service.KpiService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.StringUtils;

import java.util.List;
import java.util.Optional;

/**
 * Subclasses supply handleEvent and shouldHandleEvent; every other member is a helper that reads
 * the fields set once in the constructor.
 */
public abstract class GhEvent {

    /**
     * Action values for installation events, shared with subclasses as protected constants.
     */
    protected static final String CREATED_INSTALLATION = "created";
    protected static final String DELETED_INSTALLATION = "deleted";
    protected static final String MODIFIED_INSTALLATION = "modified";
    /**
     * Configuration key for the ghPrefix value; when the key is absent the prefix falls back to
     * the default on the "_DEFAULT" constant below.
     */
    private static final String WS_PREFIX_NAME_GH_ENTITIES_KEY = "ws.prefix.name.scm.entities";
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";
    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";
    /**
     * Delay in seconds handed to createCheckRunCreatedMsg with every check run created or updated
     * here; the default of 900 is fifteen minutes.
     */
    public static final String MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.queue.message.visibility.delay.in.seconds";
    public static final int MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 900;
    /**
     * Second delay handed alongside the first; its default of 60 seconds is one minute.
     */
    public static final String PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.prev.checkrun.queue.message.visibility.delay.in.seconds";
    public static final int PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 60;
    /**
     * Key for the app id that getScmApplicationType compares against to pick the application type.
     */
    private static final String GITHUB_FREE_APPLICATION_ID_KEY = "github.free.application.id";
    private static final String GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE = "YOUR_GITHUB_APP_ID";
    private static final String WS_PREFIX_NAME_GH_ENTITIES_DEFAULT = "BB_";

    /**
     * Key for the fallback email returned by getShadowUser and getServiceUser whenever no specific
     * user is set.
     */
    protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL = "bolt4gh.default.ws.admin.user";
    protected static final String BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT = "default.admin@mail.example";
    /**
     * Feature flag for the new SCA scan logic, read from this key and this environment variable
     * name, default true.
     */
    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_KEY = "mend.new.sca.scan.logic.enabled";
    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME = "MEND_NEW_SCA_SCAN_LOGIC_ENABLED";
    public static final boolean NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE = true;

    /**
     * Name prefix loaded from configuration in the constructor; "BB_" when not configured.
     */
    protected String ghPrefix;

    /**
     * Compared with an incoming app id in getScmApplicationType; set from configuration in the
     * constructor.
     */
    protected String freeGitAppId;
    
    /**
     * Obtained from ScmService once at construction, so a change made later in ScmService is not
     * reflected here.
     */
    protected String configurationRepoName;
    protected Logger logger;

    protected OrganizationService wsOrgService;
    protected ProductService wsProductService;
    protected ProjectService wsProjectService;
    protected OrganizationManager orgManager;
    protected UserManager userManager;
    protected UserService wsUserService;
    protected AgentService wsAgentService;
    protected ScmService scmService;
    protected ConfigurationMgr config;
    protected EmailProducerService emailService;
    protected BoltDataService boltDataService;
    protected ArtifactService wsArtifactService;
    protected KpiService kpiService;
    protected ScanManager scanManager;
    protected ProjectManager projectManager;
    protected PullRequestManager pullRequestManager;
    protected RepoConfigurationManager configManager;
    protected ApiV2Connector apiV2Connector;
    /**
     * Producer for the queue whose name comes from configuration, default "checkruntimeout"; it is
     * private, so subclasses cannot reach it.
     */
    private QueueProducer checkRunTimeoutQueue;
    /**
     * Both delays are read once in the constructor and passed unchanged to
     * createCheckRunCreatedMsg by createCheckRun and updateCheckRun.
     */
    protected int messageVisibilityDelayInSeconds;
    protected int prevCheckrunMessageVisibilityDelayInSeconds;

    /**
     * Loaded once from configuration or the named environment variable; subclasses read it to
     * choose a scan path.
     */
    protected boolean newScaScanLogicEnabled;

    /**
     * Fallback user email; kept private so subclasses go through the getShadowUser and
     * getServiceUser overloads.
     */
    private String defaultWsAdminEmail;

    /**
     * Used by createScanRequestParams to look up identifiers by installation id.
     */
    protected LorleRixIdentifiersService wsIdentifiersService;

    /**
     * Each event object builds its own managers from the same container, so nothing here is shared
     * between handler instances except what the container returns. The container services must be
     * fetched first: config is needed by every config read below and scmService by the
     * configuration repo name.
     */
    public GhEvent(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(GhEvent.class);
        wsOrgService = ioc.get(OrganizationService.class);
        wsProductService = ioc.get(ProductService.class);
        wsProjectService = ioc.get(ProjectService.class);
        wsUserService = ioc.get(UserService.class);
        wsAgentService = ioc.get(AgentService.class);
        scmService = ioc.get(ScmService.class);
        config = ioc.get(ConfigurationMgr.class);
        emailService = ioc.get(EmailProducerService.class);
        boltDataService = ioc.get(BoltDataService.class);
        wsArtifactService = ioc.get(ArtifactService.class);
        kpiService = ioc.get(KpiService.class);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);

        userManager = new UserManager(ioc);
        orgManager = new OrganizationManager(ioc);
        scanManager = new ScanManager(ioc);
        projectManager = new ProjectManager(ioc);
        pullRequestManager = new PullRequestManager(ioc);
        configManager = new RepoConfigurationManager(ioc);
        apiV2Connector = new ApiV2ConnectorImpl(ioc);

        // Each config read returns its given default when the key is missing.
        ghPrefix = config.getString(WS_PREFIX_NAME_GH_ENTITIES_KEY, WS_PREFIX_NAME_GH_ENTITIES_DEFAULT);
        freeGitAppId = config.getString(GITHUB_FREE_APPLICATION_ID_KEY, GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE);
        configurationRepoName = scmService.getConfigurationRepoName();
        defaultWsAdminEmail = config.getString(BOLT_DEFAULT_WS_ADMIN_EMAIL, BOLT_DEFAULT_WS_ADMIN_EMAIL_DEFAULT);
        // The queue name is resolved from configuration before the producer is requested from the
        // factory.
        String checkRunTimeoutQueueName =
                config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY, CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        checkRunTimeoutQueue = queueFactory.getQueueProducer(checkRunTimeoutQueueName);
        // With nothing configured this is 900 and the next one is 60.
        messageVisibilityDelayInSeconds =
                config.getInt(MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY,
                        MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);
        prevCheckrunMessageVisibilityDelayInSeconds =
                config.getInt(PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY,
                        PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);

        // The environment variable name is passed along with the key; with neither set the flag is
        // true.
        newScaScanLogicEnabled = config.getBoolean(NEW_SCA_SCAN_LOGIC_ENABLED_KEY, NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE,
                NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME);
    }

    /**
     * Processes a payload of any Model subtype; each subclass decides what it accepts.
     */
    public abstract <T extends Model> void handleEvent(ScmLogContext logContext, T payload);

    /**
     * Lets a subclass tell from the payload whether it handles this event.
     */
    public abstract <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload);

    /**
     * Two-step lookup: the installation record by GitHub installation id, then the environment
     * record by the id stored on it. Returns null when there is no installation record or when its
     * environment id is blank.
     */
    protected WssEnvProperties getWsEnvProp(String ghInstallId) {
        GitHubAppInstallationProperties instProp = getAppInstProp(ghInstallId);
        if (instProp == null) {
            return null;
        }
        String wsEnvId = instProp.getWsEnvPropertiesId();
        if (StringUtils.isNotBlank(wsEnvId)) {
            return boltDataService.getById(wsEnvId, WssEnvProperties.class);
        }
        return null;
    }

    /**
     * Queries by the ghInstallationId field with the id passed as a string value; when several
     * records match, the first in the returned list wins, and null or empty results give null.
     */
    protected GitHubAppInstallationProperties getAppInstProp(String ghInstallId) {
        List<GitHubAppInstallationProperties> instProperties =
                boltDataService.getEntitiesByField("ghInstallationId", boltDataService.valueAsString(ghInstallId),
                        GitHubAppInstallationProperties.class);
        if (instProperties == null || instProperties.isEmpty()) {
            return null;
        }
        return instProperties.get(0);
    }

    /**
     * Removes only the PushLimit rules tied to this installation; other RuleContext types with the
     * same installation id are left in place. The id is queried as a number here, unlike
     * getAppInstProp, which queries its field with a string value.
     */
    protected void deletePushLimits(ScmLogContext logContext, String installationId) {
        List<RuleContext> pushLimits =
                boltDataService.getEntitiesByField("ghAppInstPropertiesId",
                        boltDataService.valueAsNum(installationId), RuleContext.class);
        for (RuleContext ruleContext : pushLimits) {
            if (ruleContext instanceof PushLimit) {
                boltDataService.delete(ruleContext.getId(), RuleContext.class);
            }
        }
    }

    /**
     * Updates an existing check run through ScmService, then returns whatever
     * createCheckRunCreatedMsg returns for it, passing both configured visibility delays.
     * ScmService takes repoSettings before commitId, the reverse of this method's own parameter
     * order.
     */
    protected CheckRun updateCheckRun(LogContext logContext, String ghToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                      String checkRunId, String ghAppId, String ghInstallId, String secretName,
                                      boolean isExistingUser, CheckRunExtraData data,
                                      RepositorySettings repoSettings, CheckRunMarkdownType markdownType) {
        CheckRun checkRun = scmService.updateCheckRun(logContext, ghToken, scmRepoIdentifiers, repoSettings, commitId,
                                                      checkRunId, markdownType, data);
        return projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId, ghInstallId,
                                                       secretName, isExistingUser, data,
                                                       markdownType,
                                                       messageVisibilityDelayInSeconds,prevCheckrunMessageVisibilityDelayInSeconds);
    }

    /**
     * Same two steps as updateCheckRun, but ScmService creates a new check run on the commit
     * instead of updating one by id.
     */
    protected CheckRun createCheckRun(LogContext logContext, String ghToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                      String ghAppId, String ghInstallId, String secretName, boolean isExistingUser,
                                      CheckRunExtraData data, RepositorySettings repoSettings, CheckRunMarkdownType markdownType) {
        CheckRun checkRun = scmService.createCheckRun(logContext, ghToken, scmRepoIdentifiers, repoSettings, commitId, markdownType, data);
        return projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId, ghInstallId,
                                                       secretName, isExistingUser, data, markdownType,
                                                       messageVisibilityDelayInSeconds,prevCheckrunMessageVisibilityDelayInSeconds);
    }

    /**
     * Builds scan request parameters from a payload and either the identifiers or the installation
     * and environment records. When lorleRixIdentifiers is null, installProp and envProp are
     * both dereferenced.
     */
    @Deprecated
    protected ConnectorSourceControlScanRequestParams createScanRequestParams(ScmLogContext logContext, Model payload,
                                                                              String projectToken,
                                                                              boolean isExistingUser,
                                                                              String shadowOrgToken,
                                                                              String shadowUserKey,
                                                                              boolean baseBranch,
                                                                              String checkRunId,
                                                                              RepositorySettings repoWsConf,
                                                                              WssEnvProperties envProp,
                                                                              GitHubAppInstallationProperties installProp,
                                                                              LorleRixIdentifiers lorleRixIdentifiers) {
        // The first block fills the credentials and user values from either source; the second
        // fills the repository values from the payload.
        String cloneUrl;
        String accountId;
        // These start as null because some payload types never set them: commitUrl is set only for
        // pushes and prId only for pull requests.
        String branch = null;
        String repoId = null;
        String repoExternalUrl;
        String commitId;
        String commitUrl = null;
        String repoName;
        String ghInstallId;
        String owner;
        String prId = null;

        String secretName;
        String ghAppId;
        String wssUrl;
        String wssToken;
        String wsAdminEmail;
        String orgToken;
        String sysAdminUserKey;
        if(lorleRixIdentifiers != null) {
            secretName = lorleRixIdentifiers.getScmSecretName();
            ghAppId = lorleRixIdentifiers.getScmAppId();
            wssUrl = lorleRixIdentifiers.getWssUrl();
            wssToken = lorleRixIdentifiers.getUserKey();
            // A base-branch scan runs as the service user, any other as the shadow user; each
            // falls back to the default email when unset.
            wsAdminEmail = baseBranch ? getServiceUser(lorleRixIdentifiers) : getShadowUser(lorleRixIdentifiers);
            orgToken = lorleRixIdentifiers.getOrgToken();
            sysAdminUserKey = lorleRixIdentifiers.getSysAdminUserKey();
        } else {
            secretName = installProp.getSecretName();
            ghAppId = installProp.getGitHubAppId();
            wssUrl = envProp.getEnvironmentUrl();
            wssToken = envProp.getWssAccessToken();
            wsAdminEmail = baseBranch ? getServiceUser(installProp) : getShadowUser(installProp);
            orgToken = installProp.getWsOrgToken();
            // Without identifiers there is no separate sysadmin key, so the environment access
            // token serves for both.
            sysAdminUserKey = wssToken;
        }

        // The payload's concrete type picks where each value comes from. Any other type,
        // ReleasePayload included, makes the method return null before any service is called.
        if (payload instanceof PushPayload pushEvent) {
            cloneUrl = pushEvent.getCloneUrl();
            accountId = pushEvent.getRepository().getAccount().getId();
            branch = pushEvent.getBranch();
            repoId = pushEvent.getRepository().getId();
            repoExternalUrl = pushEvent.getRepository().getExternalUrl();
            commitUrl = pushEvent.getHeadCommit().getUrl();
            commitId = pushEvent.getHeadCommit().getId();
            repoName = pushEvent.getRepository().getName();
            ghInstallId = pushEvent.getInstallation().getId();
            owner = pushEvent.getRepository().getAccount().getName();
        } else if (payload instanceof PullRequestPayload pullRequestPayload) {
            cloneUrl = pullRequestPayload.getRepository().getCloneUrl();
            accountId = pullRequestPayload.getRepository().getAccount().getId();
            repoId = pullRequestPayload.getRepository().getId();
            repoExternalUrl = pullRequestPayload.getRepository().getExternalUrl();
            // For a pull request the branch is the repository's default branch, not the pull
            // request's own branch, and the commit is the pull request head.
            branch = pullRequestPayload.getRepository().getDefaultBranch();
            commitId = pullRequestPayload.getPullRequest().getHeadSha();
            repoName = pullRequestPayload.getRepository().getName();
            ghInstallId = pullRequestPayload.getInstallation().getId();
            owner = pullRequestPayload.getRepository().getAccount().getName();
            prId = pullRequestPayload.getPullRequest().getNumber();
        } else if (payload instanceof CheckRunPayload checkRunPayload) {
            cloneUrl = checkRunPayload.getCloneUrl();
            accountId = checkRunPayload.getRepository().getAccount().getId();
            branch = checkRunPayload.getBranch();
            repoId = checkRunPayload.getRepository().getId();
            repoExternalUrl = checkRunPayload.getRepository().getExternalUrl();
            commitId = checkRunPayload.getCheckRun().getHeadSha();
            repoName = checkRunPayload.getRepository().getName();
            ghInstallId = checkRunPayload.getInstallationId();
            owner = checkRunPayload.getRepository().getAccount().getName();
        } else if (payload instanceof CreateBranchPayload createBranchPayload) {
            cloneUrl = createBranchPayload.getRepository().getCloneUrl();
            accountId = createBranchPayload.getRepository().getAccount().getId();
            repoId = createBranchPayload.getRepository().getId();
            repoExternalUrl = createBranchPayload.getRepository().getExternalUrl();
            branch = createBranchPayload.getRef(); // in this case th ref is in fact the branch name
            // A branch-creation event carries no commit, so the scan request gets a null commit
            // id.
            commitId = null;
            repoName = createBranchPayload.getRepository().getName();
            ghInstallId = createBranchPayload.getInstallation().getId();
            owner = createBranchPayload.getRepository().getAccount().getName();
        } else {
            return null;
        }

        // repoWsConf and its scan settings must be non-null; both are dereferenced with no check.
        ScannerSettings scannerSettings = repoWsConf.getScanSettings();
        boolean enableReachability = scannerSettings.isEnableReachability();

        // Resolved before the capabilities call because that call needs it; with identifiers
        // present this is simply their user key.
        String userKey = getUserKey(logContext, lorleRixIdentifiers, envProp, ghInstallId, wssUrl);
        OrganizationCapabilities organizationCapabilities =
                wsOrgService.getOrganizationCapabilities(logContext, wssUrl, orgToken, userKey);

        // These identifiers are looked up by installation id on their own, separately from the
        // lorleRixIdentifiers argument. Their user key and admin email are passed in addition
        // to wssToken and wsAdminEmail.
        LorleRixIdentifiersParameters wsIdParams = LorleRixIdentifiersParameters.allIntegrationsBasic(ghInstallId);
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, wsIdParams);

        // The branch flag is inverted here: baseBranch true is sent as false. The identifiers
        // looked up above must be non-null, since their user key and admin email are read
        // directly.
        ConnectorSourceControlScanRequestParams request =
                projectManager.createScanRequest(
                        logContext, wssUrl, wssToken, shadowUserKey, wsAdminEmail,
                        ghAppId, accountId, branch, !baseBranch, repoId, projectToken, cloneUrl,
                        ghInstallId, commitId, checkRunId, secretName, shadowOrgToken, enableReachability,
                        organizationCapabilities, sysAdminUserKey,
                        wsIdentifiers.getUserKey(), wsIdentifiers.getAdminEmail(),
                        repoExternalUrl);
        // A null request from ProjectManager is returned as is, with none of the fields below set.
        if (request != null) {
            request.setInstallationId(ghInstallId);
            request.setCommitUrl(commitUrl);
            request.setCommitId(commitId);
            request.setOwner(owner);
            request.setPrId(prId);
            request.setRepository(repoName);
            request.setCloneSubmodules(scannerSettings.isCloneSubmodules());

            // Scanner settings from the repository configuration are applied only for existing
            // users; new users get the request as ProjectManager built it.
            if (isExistingUser) {
                scanManager.setScannerSettings(logContext, request, repoWsConf);
            }

            // Set after setScannerSettings, so the request returned carries the checkRunId passed
            // in.
            request.setCheckRunId(checkRunId);
        }
        return request;
    }

    /**
     * Shorthand for the full overload with no commit id and no pull request id.
     */
    protected boolean createScaScan(ScmLogContext logContext, Model payload, LorleRixIdentifiers mendIdentifiers,
                                    RepositorySettings repoWsConf, boolean isMainOrgScan, Project mendProject, String checkRunId) {
        return createScaScan(logContext, payload, mendIdentifiers, repoWsConf, isMainOrgScan, mendProject, checkRunId,
                null, null);
    }

    /**
     * Starts an SCA scan from a payload and returns ScanManager's result, or false for an
     * unsupported payload type. The commitId and prId arguments are only fallbacks: push, pull
     * request and check-run payloads replace the commit hash, and a pull request payload replaces
     * prId with its number.
     */
    protected boolean createScaScan(ScmLogContext logContext, Model payload, LorleRixIdentifiers mendIdentifiers,
                                    RepositorySettings repoWsConf, boolean isMainOrgScan, Project mendProject, String checkRunId,
                                    String commitId, String prId) {
        String branchName;
        // Branch-creation and release payloads keep this caller-supplied hash, since they set none
        // of their own.
        String commitHash = commitId;
        String commitUrl = null;
        String repoExternalUrl;
        String repoName;
        String ghInstallId;
        String ownerName;
        String cloneUrl;

        // commitUrl is filled only for push events and stays null for every other type.
        if (payload instanceof PushPayload pushEvent) {
            cloneUrl = pushEvent.getCloneUrl();
            branchName = pushEvent.getBranch();
            repoExternalUrl = pushEvent.getRepository().getExternalUrl();
            commitUrl = pushEvent.getHeadCommit().getUrl();
            commitHash = pushEvent.getHeadCommit().getId();
            repoName = pushEvent.getRepository().getName();
            ghInstallId = pushEvent.getInstallation().getId();
            ownerName = pushEvent.getRepository().getAccount().getName();
        } else if (payload instanceof PullRequestPayload pullRequestPayload) {
            cloneUrl = pullRequestPayload.getRepository().getCloneUrl();
            repoExternalUrl = pullRequestPayload.getRepository().getExternalUrl();
            // As in createScanRequestParams, a pull request is scanned on the repository's default
            // branch at the pull request head commit.
            branchName = pullRequestPayload.getRepository().getDefaultBranch();
            commitHash = pullRequestPayload.getPullRequest().getHeadSha();
            repoName = pullRequestPayload.getRepository().getName();
            ghInstallId = pullRequestPayload.getInstallation().getId();
            ownerName = pullRequestPayload.getRepository().getAccount().getName();
            prId = pullRequestPayload.getPullRequest().getNumber();
        } else if (payload instanceof CreateBranchPayload createBranchPayload) {
            cloneUrl = createBranchPayload.getRepository().getCloneUrl();
            repoExternalUrl = createBranchPayload.getRepository().getExternalUrl();
            branchName = createBranchPayload.getRef(); // in this case th ref is in fact the branch name
            repoName = createBranchPayload.getRepository().getName();
            ghInstallId = createBranchPayload.getInstallation().getId();
            ownerName = createBranchPayload.getRepository().getAccount().getName();
        }  else if (payload instanceof CheckRunPayload checkRunPayload) {
            cloneUrl = checkRunPayload.getCloneUrl();
            branchName = checkRunPayload.getBranch();
            repoExternalUrl = checkRunPayload.getRepository().getExternalUrl();
            commitHash = checkRunPayload.getCheckRun().getHeadSha();
            repoName = checkRunPayload.getRepository().getName();
            ghInstallId = checkRunPayload.getInstallationId();
            ownerName = checkRunPayload.getRepository().getAccount().getName();
        }  else if (payload instanceof ReleasePayload releasePayload) {
            cloneUrl = releasePayload.getRepository().getCloneUrl();
            repoExternalUrl = releasePayload.getRepository().getExternalUrl();
            branchName = releasePayload.getRelease().getTagName();
            repoName = releasePayload.getRepository().getName();
            ghInstallId = releasePayload.getInstallation().getId();
            ownerName = releasePayload.getRepository().getAccount().getName();

        } else {
            return false;
        }

        // mendIdentifiers must be non-null; its app id goes into the mandatory scan parameters.
        String ghAppId = mendIdentifiers.getScmAppId();

        // The scan is split into mandatory values, built positionally, and an optional part
        // carrying only the check run id and the pull request id, either of which may be null.
        return scanManager.createScaScan(logContext, mendIdentifiers, repoWsConf,
                new MandatoryScanParams(Boolean.valueOf(isMainOrgScan), mendProject, repoName, ownerName, branchName, repoExternalUrl,
                        cloneUrl, commitHash, commitUrl, ghAppId, ghInstallId),
                OptionalScanParams.builder().checkRunId(checkRunId).prId(prId).build());
    }

    /**
     * Runs the first scan of a newly onboarded repository on its default branch. The order is:
     * settings, SCA and branch gates, last commit, product name, project creation, optional check
     * run, scan, then a check run update that reflects whether the scan was created. Each gate
     * that fails logs and returns without scanning.
     */
    protected void performRepositoryOnboardingScan(ScmLogContext logContext, LorleRixIdentifiers mendIdentifiers, Account account, Repository ghRepository, String ghToken, String ghInstallId,
                                                 String ghAppId, String secretName, boolean isExistingUser, int numberOfRepositories) {
        // get default branch from the SCM
        String defaultBranch = scmService.getDefaultBranch(logContext, ghToken, ghRepository.getFullName());
        String repoName = ghRepository.getName();
        String cloneUrl;
        // The clone URL comes from the account URL when one is set, else from the repository; an
        // account URL U and repository "tools" give U/tools.git.
        if (StringUtils.isBlankOrWhitespace(account.getHtmlUrl())) {
            cloneUrl = ghRepository.getCloneUrl();
        } else {
            cloneUrl = account.getHtmlUrl() + "/" + repoName + ".git";
        }

        String wssUrl = mendIdentifiers.getWssUrl();
        String accountName = account.getName();

        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = new ScmRepoBranchIdentifiers(accountName, repoName, defaultBranch);
        // The integration settings are read from the default branch; only the repository part is
        // null-checked below, so settings itself must be non-null.
        IntegrationSettings settings = configManager.getIntegrationSettings(logContext, ghToken, scmRepoBranchIdentifiers);
        RepositorySettings repoWsConf = settings.getRepositorySettings();

        if (repoWsConf == null) {
            logger.error(logContext, "Unable to get repository settings");
            return;
        }
        ScannerSettings scannerSettings = repoWsConf.getScanSettings();
        if (!scannerSettings.isEnableSCA()) {
            logger.info(logContext, "SCA is disabled in the configuration for this repository - Skipping scanning this repo");
            return;
        }

        // Passing the default branch as both arguments asks whether a project would be created for
        // the base branch itself.
        boolean shouldCreateWsProjectForBranch = scannerSettings.shouldCreateWsProjectForBranch(defaultBranch, defaultBranch);

        if (!shouldCreateWsProjectForBranch) {
            logger.info(logContext, "Skipping project creation for non-base branch: " + defaultBranch);
            return;
        }

        String commitId = null;
        String commitUrl = null;

        // With no last commit the commit id and URL stay null, which below also means no check run
        // is created.
        Commit lastCommit = scmService.getLastCommit(logContext, ghToken, scmRepoBranchIdentifiers);

        if(lastCommit != null) {
            commitId = lastCommit.getId();
            commitUrl = lastCommit.getUrl();
        }
        String userEmail = mendIdentifiers.getServiceUserEmail();
        String userKey = mendIdentifiers.getUserKey();
        String orgToken = mendIdentifiers.getOrgToken();
        // get custom product name
        GlobalSettings globalSettings = settings.getGlobalSettings();
        String customProductName =
                getCustomProductName(logContext, scmRepoBranchIdentifiers, ghRepository, globalSettings, ghToken);

        // A null project stops onboarding before any check run is created, so no check run is left
        // unfinished.
        Project wsProject =
                projectManager.createWsProject(logContext, wssUrl, userEmail, userKey, ghRepository, ghInstallId,
                        orgToken, null, account.getId(), null, null, defaultBranch, false,
                        commitId, customProductName, repoWsConf);
        if(wsProject == null) {
            logger.error(logContext, "Unable to create Mend project, did not trigger initial scan");
            return;
        }

        String checkRunId = null;
        // A check run needs a commit; if creation returns null, checkRunId stays null and the
        // later updates are skipped.
        if(commitId != null) {
            CheckRun checkRun =
                    projectManager.createCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser, repoWsConf);
            checkRunId = checkRun != null ? checkRun.getId() : null;
        }
        ScmLogContext tmpLogContext;
        // When onboarding several repositories, each scan gets a copy of the log context with the
        // repository name and the repository count appended; context "abc" with 5 repositories
        // becomes "abc_5". A single repository reuses the caller's context unchanged.
        if(numberOfRepositories > 1) {
            ScmLogContext lg = new ScmLogContext(logContext);
            lg.setRepo(repoName);
            lg.setLogContext(logContext.getLogContext() + "_" + numberOfRepositories);
            tmpLogContext = lg;
        }
        else{
            tmpLogContext = logContext;
        }
        // Onboarding scans always count as main-organization scans, and no pull request id is
        // passed.
        boolean success = scanManager.createScaScan(tmpLogContext, mendIdentifiers, repoWsConf,
                new MandatoryScanParams(Boolean.valueOf(true), wsProject, repoName, accountName, defaultBranch,
                        ghRepository.getExternalUrl(), cloneUrl, commitId, commitUrl, ghAppId, ghInstallId),
                OptionalScanParams.builder().checkRunId(checkRunId).build());
        // On success the check run moves to IN_PROGRESS with data naming the project token; on
        // failure it is set to NEUTRAL with no data. Both updates use the caller's log context
        // rather than the per-repository one.
        if(success){
            if(checkRunId != null) {
                CheckRunExtraData data = new CheckRunExtraData();
                data.setExistingUser(isExistingUser);
                data.setBaseBranch(true);
                data.setRepoPublic(!ghRepository.isPrivate());
                data.setProjectToken(wsProject.getToken());
                scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers,
                        repoWsConf, commitId, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, data);
            }
        }
        else{
            if(checkRunId != null) {
                scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers,
                        repoWsConf, commitId, checkRunId, VulnerabilityCheckRunType.NEUTRAL, null);
            }
            logger.error(logContext, "Unable to create scan request, event is ignored");
        }
    }

    /**
     * Prefers the installation's shadow org token; otherwise the environment's default token, so
     * envProp must be non-null whenever installProp is null or its token blank.
     */
    protected String getShadowOrgToken(GitHubAppInstallationProperties installProp, WssEnvProperties envProp) {
        if (installProp != null && StringUtils.isNotBlank(installProp.getShadowOrgToken())) {
            return installProp.getShadowOrgToken();
        } else {
            return envProp.getDefaultOrgToken();
        }
    }

    /**
     * Both overloads fall back to the default admin email, so the result is non-null as long as
     * that configured value is.
     */
    protected String getShadowUser(GitHubAppInstallationProperties installProp) {
        if (installProp != null && StringUtils.isNotBlank(installProp.getShadowUser())) {
            return installProp.getShadowUser();
        } else {
            return defaultWsAdminEmail;
        }
    }

    /**
     * The service user is the installation's admin email when set, otherwise the default email.
     */
    protected String getServiceUser(GitHubAppInstallationProperties installProp) {
        if (installProp != null && StringUtils.isNotBlank(installProp.getWsAdminEmail())) {
            return installProp.getWsAdminEmail();
        } else {
            return defaultWsAdminEmail;
        }
    }

    /**
     * Same fallback as the installation overload, but reads the shadow user email from the
     * identifiers.
     */
    protected String getShadowUser(LorleRixIdentifiers lorleRixIdentifiers) {
        if (lorleRixIdentifiers != null && StringUtils.isNotBlank(lorleRixIdentifiers.getShadowUserEmail())) {
            return lorleRixIdentifiers.getShadowUserEmail();
        } else {
            return defaultWsAdminEmail;
        }
    }

    /**
     * Reads the admin email from the identifiers, with the same default.
     */
    protected String getServiceUser(LorleRixIdentifiers lorleRixIdentifiers) {
        if (lorleRixIdentifiers != null && StringUtils.isNotBlank(lorleRixIdentifiers.getAdminEmail())) {
            return lorleRixIdentifiers.getAdminEmail();
        } else {
            return defaultWsAdminEmail;
        }
    }

    /**
     * Resolves the shadow user (with its default) first, then asks the user service for that
     * user's keys with the given token and URL.
     */
    protected String getShadowUserKey(ScmLogContext logContext,
                                      String wssToken, String wssUrl, GitHubAppInstallationProperties installProp) {
        String shadowUser =  getShadowUser(installProp);
        return wsUserService.getUserKeys(logContext, wssUrl, wssToken, shadowUser);
    }

    /**
     * The owner is taken from the repository's account before applying the rules.
     */
    protected boolean shouldIgnoreRepository(LogContext logContext, Repository repository, GlobalSettings globalSettings) {
        String owner = repository.getAccount().getName();
        return shouldIgnoreRepository(logContext, owner, repository, globalSettings);
    }

    /**
     * The ignore list is checked first, then the included-owner list; null settings or a null list
     * skip that check, so with no global settings nothing is ignored. A repository on the ignore
     * list is dropped even if its owner is included.
     */
    protected boolean shouldIgnoreRepository(LogContext logContext, String owner, Repository repository, GlobalSettings globalSettings) {
        if (globalSettings != null && globalSettings.getIgnoredRepos() != null &&
                globalSettings.getIgnoredRepos().shouldIgnoreRepo(repository)) {
            logger.info(logContext, "Repository in ignore list - event ignored");
            return true;
        }
        if (globalSettings != null && globalSettings.getIncludedOwners() != null &&
                !globalSettings.getIncludedOwners().shouldIncludeOwner(owner)) {
            logger.info(logContext, "Owner is not in include list - event ignored");
            return true;
        }
        return false;
    }

    /**
     * Returns whether the repository may be scanned now; when the settings file exists in the
     * repository it is always true. Otherwise the answer comes from opening a settings-file pull
     * request against the default branch. In the two modes named below that pull request is always
     * attempted.
     */
    protected boolean validateMissingLorlerixFile(LogContext logContext, String ghAccessToken,
                                                     ScmRepoIdentifiers scmRepoIdentifiers, GlobalSettings globalSettings,
                                                     RepositorySettings repoWsConf, ScmApplicationType scmApplicationType,
                                                     String defaultBranch, String ghInstallId, boolean isExistingUser,
                                                     OrganizationEntitlement entitlement) {
        boolean shouldScanRepo = true;
        if (!repoWsConf.isFileExistsInRepository()) {
            shouldScanRepo = false;
            RepoConfigMode repoConfigMode = globalSettings.getRepoConfigMode();
            if (repoConfigMode == RepoConfigMode.NO_LORLERIX_FILE ||
                    repoConfigMode ==  RepoConfigMode.PUSH_LORLERIX_FILE) {
                return pullRequestManager.
                        createPullRequestForSettingsFile(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(defaultBranch),
                                                         scmApplicationType, ghInstallId, globalSettings, isExistingUser,
                                                         entitlement);
            } else {
                // In other modes a new pull request is opened only when none exists or the latest
                // one is already merged; any other status leaves the result false.
                PullRequestStatus pullRequestStatus =
                        scmService.getLatestConfigurationFilePullRequestStatus(logContext,
                                ghAccessToken, scmRepoIdentifiers);
                if (pullRequestStatus == PullRequestStatus.NOT_EXISTS ||
                        pullRequestStatus == PullRequestStatus.MERGED) {
                    shouldScanRepo = pullRequestManager.
                            createPullRequestForSettingsFile(logContext, ghAccessToken,
                                                             scmRepoIdentifiers.withBranch(defaultBranch),
                                                             scmApplicationType, ghInstallId, globalSettings,
                                                             isExistingUser, entitlement);
                }
            }
        }
        return shouldScanRepo;
    }

    /**
     * A configured custom-property mapping takes precedence over the enable flag, and the flag is
     * consulted only when no mapping is set. The result is null when neither applies or the
     * property is missing, and an empty string when the property or mapped name exists but has a
     * null value.
     */
    protected String getCustomProductName(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers,
                                        Repository repository, GlobalSettings globalSettings,
                                        String ghAccessToken) {
        String customProductName = null;
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        if (StringUtils.isNotBlankOrWhitespace(customPropertyProductMapping)) {
            CustomProperty customProperty =
                    scmService.getRepoCustomProperty(logContext, ghAccessToken, scmRepoIdentifiers,
                            customPropertyProductMapping);
            if (customProperty != null) {
                customProductName = Optional.ofNullable(customProperty.getValue()).orElse("");
            }
        } else if (globalSettings.isEnableCustomProductMapping()) {
            customProductName =
                    Optional.ofNullable(scmService
                            .getRepoCustomMappedProductName(logContext, ghAccessToken, scmRepoIdentifiers,
                                    repository)).orElse("");
        }
        return customProductName;
    }

    /**
     * With identifiers present their user key is used directly; otherwise the key is fetched
     * through UserManager with the environment access token, so envProp must then be non-null.
     */
    private String getUserKey(ScmLogContext logContext, LorleRixIdentifiers lorleRixIdentifiers,
                              WssEnvProperties envProp, String ghInstallId, String wssUrl) {
        if(lorleRixIdentifiers != null) {
            return lorleRixIdentifiers.getUserKey();
        }
        else {
            return userManager.getUserKey(logContext, wssUrl, envProp.getWssAccessToken(),
                    ghInstallId, null, false);
        }
    }
    
    /**
     * Only an id equal to the configured free app id maps to LORLERIX_BOLT_FOR_GITHUB; every other
     * value gives LORLERIX_FOR_GITHUB_COM.
     */
    protected ScmApplicationType getScmApplicationType(String ghAppId) {
        // freeGitAppId is the receiver, so a null ghAppId yields LORLERIX_FOR_GITHUB_COM rather
        // than throwing.
        return (freeGitAppId.equals(ghAppId)) ? ScmApplicationType.LORLERIX_BOLT_FOR_GITHUB:
                ScmApplicationType.LORLERIX_FOR_GITHUB_COM;
    }

}
