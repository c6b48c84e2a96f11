/*
 * Provides the shared base for source-control webhook event handlers: the constructor pulls a
 * logger, configuration, managers and services from the IoC container and caches configuration
 * values in protected fields that subclasses read. handleEventWithStatus runs handleEvent and
 * reports SUCCESS whenever it returns without throwing. Helper methods scan commit lists for
 * touched paths by suffix, build scoped ids by prefixing an org token, and create or update check
 * runs, handing each result to projectManager with the configured delays. Other helpers turn five
 * payload types into scan requests, and performGhRepositoryOnboardingScan chains settings lookup,
 * project creation, check run, scan and a final check-run status update.
 */
package com.valsanor.bolt.op.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.OrganizationManager;
import com.valsanor.bolt.manager.ProjectManager;
import com.valsanor.bolt.manager.PullRequestManager;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.ReachabilityManager;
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
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsFile;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.EmailProducerService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Abstract; concrete handlers inherit every collaborator below as a protected field, so they share
 * one wiring path through the constructor instead of looking services up themselves.
 */
public abstract class ScmEventImpl implements ScmEvent {

    protected static final String WSS_API_URL = "wss.api.url";

    public static final String WSS_ORG_TOKEN = "wss.org.token";

    protected static final String WSS_ORG_ADMIN_EMAIL = "wss.org.admin.email";

    private static final String WSS_INTEGRATOR_EMAIL = "wss.integrator.email";

    protected static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";

    protected static final String GH_APPLICATION_ID = "gh.application.id";

    protected static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";

    /**
     * Key for the shadow org token; a non-blank value read from it switches
     * createScanRequestParams into shadow mode.
     */
    protected static final String

            BOLT_OP_SHADOW_ORG_TOKEN = "bolt.op.shadow.org.token";

    protected static final String BOLT_OP_SHADOW_USER = "bolt.op.shadow.user";

    public static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";

    /**
     * Configuration key naming the check-run timeout queue; the constructor falls back to the
     * default below when it is absent.
     */
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";

    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";

    /**
     * Delay in seconds forwarded to projectManager with every created or updated check run; the
     * default of 900 is fifteen minutes.
     */
    public static final String MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.queue.message.visibility.delay.in.seconds";

    public static final int MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 900;

    /**
     * Second delay forwarded alongside the first; its default of 60 seconds is a fifteenth of the
     * main default.
     */
    public static final String PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.prev.checkrun.queue.message.visibility.delay.in.seconds";

    public static final int PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 60;

    public static final String BLAST_ENABLED_KEY = "sarif.handler.enabled";

    public static final boolean BLAST_ENABLED_DEFAULT_VALUE = false;

    /**
     * Read in the constructor through the three-argument getBoolean, together with the environment
     * variable name below and a default of true.
     */
    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_KEY = "mend.new.sca.scan.logic.enabled";

    public static final String NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME = "MEND_NEW_SCA_SCAN_LOGIC_ENABLED";

    public static final boolean NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE = true;

    public static final String IAC_SCAN_RESULTS_BRANCH_KEY = "bolt.iac.scan.results.branch";

    public static final String IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE = "ws-iac-scan-results";

    /**
     * Stamped as the request origin on every request built by createScanRequestParams.
     */
    protected static final String GITHUB_OP_REQUEST_ORIGIN = "bolt-4-op-github-scanner";

    protected static final String CREATED_INSTALLATION = "created";

    protected static final String DELETED_INSTALLATION = "deleted";

    protected static final String MODIFIED_INSTALLATION = "modified";

    /**
     * Container the constructor resolves every service and configuration object from; kept so
     * subclasses can resolve more.
     */
    protected IocContainer ioc;

    protected Logger logger;

    protected ConfigurationMgr config;

    /**
     * The managers from here to rateLimitManager are built fresh per handler instance around the
     * container, whereas the services that follow are fetched from it.
     */
    protected OrganizationManager orgManager;

    protected ProjectManager projectManager;

    protected PullRequestManager pullRequestManager;

    protected ScanManager scanManager;

    protected UserManager userManager;

    protected RepoConfigurationManager configManager;

    protected ReachabilityManager reachabilityManager;

    protected RateLimitManager rateLimitManager;

    protected ScmService scmService;

    protected OrganizationService wsOrgService;

    protected ProductService wsProductService;

    protected ProjectService wsProjectService;

    protected AgentService wsAgentService;

    protected UserService wsUserService;

    protected ArtifactService wsArtifactService;

    protected EmailProducerService emailService;

    protected LorleRixIdentifiersService wsIdentifiersService;
    protected String wssUrl;

    /**
     * Prefix for the ids built by generateUniqueUserId, generateUniqueAccountId and
     * createScanRequestParams; changing it changes every scoped id those methods produce.
     */
    protected String wsOrgToken;

    protected String wsAdminEmail;

    protected String integratorEmail;

    protected String ghApplicationId;

    protected String secretName;

    protected String wsUserKey;

    protected String shadowOrgToken;

    protected String shadowUserKey;

    /**
     * Both configuration names come from scmService at construction, not from configuration keys.
     */
    protected String configurationRepoName;

    protected String configurationAccountName;

    private QueueProducer checkRunTimeoutQueue;

    /**
     * Both delays are read once in the constructor and passed unchanged to projectManager by
     * createCheckRun and updateCheckRun.
     */
    protected int messageVisibilityDelayInSeconds;

    protected int prevCheckrunMessageVisibilityDelayInSeconds;

    protected boolean newScaScanLogicEnabled;

    /**
     * Order matters here: config must be fetched before any value is read from it, and scmService
     * must be fetched before the configuration repo and account names are taken from it near the
     * end.
     */
    public ScmEventImpl(IocContainer ioc) {
        this.ioc = ioc;

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // The logger is keyed to the ScmEvent interface, so every subclass logs under that one
        // name rather than its own class.
        logger = loggerFactory.getLogger(ScmEvent.class);

        config = ioc.get(ConfigurationMgr.class);
        orgManager = new OrganizationManager(ioc);
        projectManager = new ProjectManager(ioc);
        pullRequestManager = new PullRequestManager(ioc);
        scanManager = new ScanManager(ioc);
        userManager = new UserManager(ioc);
        configManager = new RepoConfigurationManager(ioc);
        reachabilityManager = new ReachabilityManager(ioc);
        rateLimitManager = new RateLimitManager(ioc);

        scmService = ioc.get(ScmService.class);
        wsOrgService = ioc.get(OrganizationService.class);
        wsProductService = ioc.get(ProductService.class);
        wsProjectService = ioc.get(ProjectService.class);
        wsAgentService = ioc.get(AgentService.class);

        wsUserService = ioc.get(UserService.class);
        wsArtifactService = ioc.get(ArtifactService.class);
        emailService = ioc.get(EmailProducerService.class);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);

        // These strings are read without defaults, unlike the queue and delay settings further
        // down.
        wssUrl = config.getString(WSS_API_URL);
        wsOrgToken = config.getString(WSS_ORG_TOKEN);
        wsAdminEmail = config.getString(WSS_ORG_ADMIN_EMAIL);
        integratorEmail = config.getString(WSS_INTEGRATOR_EMAIL);
        wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);

        shadowOrgToken = config.getString(BOLT_OP_SHADOW_ORG_TOKEN);
        shadowUserKey = config.getString(BOLT_OP_SHADOW_USER);

        ghApplicationId = config.getString(GH_APPLICATION_ID);

        secretName = config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);

        // The queue name falls back to the default when the key is absent; the producer is then
        // obtained from the container's QueueFactory by that name.
        String checkRunTimeoutQueueName = config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY,
                CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        this.checkRunTimeoutQueue = queueFactory.getQueueProducer(checkRunTimeoutQueueName);
        this.messageVisibilityDelayInSeconds =
                config.getInt(MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY, MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);
        this.prevCheckrunMessageVisibilityDelayInSeconds =
                config.getInt(PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY,
                        PREV_CHECKRUN_MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);
        this.configurationRepoName = scmService.getConfigurationRepoName();
        this.configurationAccountName = scmService.getConfigurationAccountName();
        // Uses the getBoolean overload that also takes an environment variable name; the default
        // is true.
        this.newScaScanLogicEnabled = config.getBoolean(NEW_SCA_SCAN_LOGIC_ENABLED_KEY, NEW_SCA_SCAN_LOGIC_ENABLED_DEFAULT_VALUE,
                NEW_SCA_SCAN_LOGIC_ENABLED_ENV_VAR_NAME);
    }

    /**
     * Reports SUCCESS whenever handleEvent returns normally; a RateLimitException, or any
     * unchecked exception, propagates to the caller instead of producing a result.
     */
    @Override
    public <T extends Model> HandleMessageResults handleEventWithStatus(ScmLogContext logContext, T payload) throws
            RateLimitException {
        handleEvent(logContext, payload);
        return HandleMessageResults.SUCCESS;
    }

    /**
     * Splits on ";" and compiles each piece as a regular expression; for example "test-.*;legacy"
     * gives two patterns. String.split drops trailing empty pieces, so "a;b;" also gives two. A
     * null or blank input gives an empty list, and a malformed piece makes Pattern.compile throw
     * PatternSyntaxException.
     */
    protected List<Pattern> getRepositoryNamePatternsToExclude(String patternsToExcludeStr) {
        List<Pattern> patternsToExclude = new ArrayList<>();
        if (StringUtils.isNotBlankOrWhitespace(patternsToExcludeStr)) {
            for (String regex : patternsToExcludeStr.split(";")) {
                Pattern pattern = Pattern.compile(regex);
                patternsToExclude.add(pattern);
            }
        }
        return patternsToExclude;
    }

    /**
     * Checks every configured dependency-manager file path against the commits; each path that was
     * added, modified or removed has its cached contents cleared for this branch. The loop does
     * not stop at the first match, so every changed file is cleared. A null or empty settings list
     * returns false without touching the cache.
     */
    protected boolean hasUserChangedPackageManagerFiles(LogContext logContext,
                                                        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, List<Commit> commits,
                                                        RepositorySettings repoSettings) {
        List<DependencyManagerSettingsFile> settingFiles = repoSettings.getDependencyManagerSettingsFiles();
        if (settingFiles != null && !settingFiles.isEmpty()) {
            boolean hasChanged = false;
            for (DependencyManagerSettingsFile settingFile : settingFiles) {
                String filePath = settingFile.getPath();
                if (hasUserAddedFile(commits, filePath)
                        || hasUserModifiedFile(commits, filePath)
                        || hasUserDeletedFile(commits, filePath)) {
                    scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, filePath);
                    hasChanged = true;
                }
            }
            return hasChanged;
        }
        return false;
    }

    /**
     * The ".lorlerix" file is always checked in addition to fileName, so a change to either one
     * counts.
     */
    protected boolean hasUserAddedConfFile(List<Commit> commits, String fileName) {
        return hasUserAddedFile(commits, fileName) || hasUserAddedFile(commits, ".lorlerix");
    }

    /**
     * As with the added check, a removal of either fileName or the ".lorlerix" file counts.
     */
    protected boolean hasUserDeletedConfFile(List<Commit> commits, String fileName) {
        return hasUserDeletedFile(commits, fileName) || hasUserDeletedFile(commits, ".lorlerix");
    }

    /**
     * As with the added check, a modification of either fileName or the ".lorlerix" file counts.
     */
    protected boolean hasUserModifiedConfFile(List<Commit> commits, String fileName) {
        return hasUserModifiedFile(commits, fileName) || hasUserModifiedFile(commits, ".lorlerix");
    }

    /**
     * Matches by suffix, so "pom.xml" matches "service/pom.xml" and also any path that merely ends
     * with those characters. It returns true on the first hit; commits with a null added list are
     * skipped. A null commits list throws NullPointerException when iterated.
     */
    protected boolean hasUserAddedFile(List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getAdded() != null) {
                for (String addedFile : commit.getAdded()) {
                    if (addedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same suffix scan as hasUserAddedFile, over each commit's removed list.
     */
    protected boolean hasUserDeletedFile(List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getRemoved() != null) {
                for (String removedFile : commit.getRemoved()) {
                    if (removedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Same suffix scan as hasUserAddedFile, over each commit's modified list.
     */
    protected boolean hasUserModifiedFile(List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getModified() != null) {
                for (String modifiedFile : commit.getModified()) {
                    if (modifiedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Collects the union across all commits of added and modified paths ending in fileSuffix;
     * removed paths are not included. The HashSet drops duplicates, so a file added in one commit
     * and modified in the next appears once, and the result has no defined order.
     */
    protected Set<String> getAddedOrModifiedFiles(List<Commit> commits, String fileSuffix) {
        Set<String> affectedFiles = new HashSet<>();

        for (Commit commit : commits) {
            affectedFiles.addAll(getAddedOrModifiedFiles(commit.getAdded(), fileSuffix));
            affectedFiles.addAll(getAddedOrModifiedFiles(commit.getModified(), fileSuffix));
        }

        return affectedFiles;
    }

    /**
     * A null collection gives an empty set, which lets the caller pass a commit's getAdded or
     * getModified result without a null check.
     */
    protected Set<String> getAddedOrModifiedFiles(Collection<String> files, String fileSuffix) {
        Set<String> affectedFiles = new HashSet<>();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(fileSuffix)) {
                    affectedFiles.add(file);
                }
            }
        }

        return affectedFiles;
    }

    /**
     * Scopes the id by org token: token "T" and user "42" give "T_42".
     */
    protected String generateUniqueUserId(String userId) {
        return wsOrgToken + "_" + userId;
    }

    /**
     * Joins token, account type and account id: token "T", type "User" and id "7" give "T_User_7".
     */
    protected String generateUniqueAccountId(Account account) {
        return wsOrgToken + "_" + account.getType() + "_" + account.getId();
    }

    /**
     * Fetches a token with all scoping arguments null, asks scmService which user that token
     * belongs to, and compares that user's name with the webhook sender's name using
     * case-sensitive equals. Returns false when the connected user, its name or the webhook user
     * is null.
     */
    protected boolean isTokenUser(ScmLogContext logContext, Account webhookUser) {
        String ghToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        User connectedUser = scmService.getConnectedUser(logContext, ghToken);
        return connectedUser != null && connectedUser.getName() != null
                && webhookUser != null && connectedUser.getName().equals(webhookUser.getName());
    }

    /**
     * Checks access to the repository first and only falls back to the owner when that fails,
     * because || stops at the first true result; the owner check therefore costs a second call
     * only on a repository miss.
     */
    protected boolean isUserAuthorised(LogContext logContext, String scmToken,
                                       ScmRepoIdentifiers scmRepoIdentifiers) {
        return scmService.isUserAuthorised(logContext, scmToken, scmRepoIdentifiers)
                || scmService.isUserAuthorised(logContext, scmToken, scmRepoIdentifiers.getScmOwnerIdentifiers());
    }

    /**
     * Creates the user under the token-scoped id, then attaches the app to the organization,
     * passing the org token in three positions. The result reflects only whether attachAppToWsOrg
     * returned an organization; the user-creation result is not examined.
     */
    protected boolean connectBoltToLorleRixApp(ScmLogContext logContext, String userId) {

        String uniqueUserId = generateUniqueUserId(userId);
        wsUserService.createWsUser(logContext, wssUrl, wsUserKey, wsAdminEmail, null, uniqueUserId,
                wsOrgToken);

        Organization org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken,
                wsOrgToken, wsOrgToken, null);

        return org != null;
    }

    /**
     * Overload with no markdown type; it chains to the next overload, which in turn supplies a new
     * empty CheckRunExtraData.
     */
    protected CheckRun createCheckRun(LogContext logContext, String scmToken,
                                      ScmRepoIdentifiers scmRepoIdentifiers,
                                      String commitId,
                                      String ghAppId,
                                      String ghInstallId,
                                      String secretName, RepositorySettings repoSettings) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, commitId, ghAppId,
                ghInstallId, secretName, repoSettings, null);
    }

    protected CheckRun createCheckRun(LogContext logContext, String scmToken,
                                      ScmRepoIdentifiers scmRepoIdentifiers,
                                      String commitId,
                                      String ghAppId,
                                      String ghInstallId,
                                      String secretName, RepositorySettings repoSettings,
                                      CheckRunMarkdownType markdownType) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, commitId, ghAppId, ghInstallId,
                secretName, repoSettings, markdownType, new CheckRunExtraData());
    }

    /**
     * A null markdownType selects the plain scmService.createCheckRun; otherwise the typed variant
     * also receives the markdown type and extra data. In both cases the data object, empty when it
     * came from the shorter overloads, still reaches projectManager.
     */
    protected CheckRun createCheckRun(LogContext logContext, String scmToken,
                                      ScmRepoIdentifiers scmRepoIdentifiers,
                                      String commitId,
                                      String ghAppId,
                                      String ghInstallId,
                                      String secretName, RepositorySettings repoSettings,
                                      CheckRunMarkdownType markdownType,
                                      CheckRunExtraData data) {

        CheckRun checkRun;
        if (markdownType == null) {
            checkRun = scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings,
                    commitId);
        } else {
            checkRun = scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings,
                    commitId, markdownType, data);
        }

        // Every created check run is reported to projectManager together with the app and
        // installation ids, the secret name and both configured delays.
        projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers,
                commitId, ghAppId, ghInstallId, secretName, true,
                data, markdownType,
                messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
        return checkRun;
    }

    /**
     * Mirrors the create path: the check run is updated through scmService, and the result is
     * reported to projectManager with the same delays.
     */
    protected CheckRun updateCheckRun(LogContext logContext, String scmToken,
                                      ScmRepoIdentifiers scmRepoIdentifiers,
                                      String commitId, String checkRunId, String ghAppId, String ghInstallId,
                                      String secretName, RepositorySettings repoSettings,
                                      CheckRunMarkdownType markdownType,
                                      CheckRunExtraData data) {

        CheckRun checkRun =
                scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId,
                        markdownType, data);

        projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers,
                commitId, ghAppId, ghInstallId, secretName, true,
                data, markdownType,
                messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
        return checkRun;
    }

    /**
     * Pulls clone URL, ids, branch, commit and owner from whichever of the five payload types is
     * given and returns null for any other type. Only a push supplies a commit URL and only a pull
     * request supplies a PR id; pull request, create-branch and release payloads use the
     * repository's default branch, and create-branch and release leave the commit hash null.
     */
    @Deprecated
    protected ConnectorSourceControlScanRequestParams createScanRequestParams(ScmLogContext logContext,
                                                                              Model payload,
                                                                              Project project,
                                                                              String tempUserKey,
                                                                              String shadowOrgToken,
                                                                              String checkRunId,
                                                                              RepositorySettings repoWsConf,
                                                                              String setupOrgToken) {

        String cloneUrl = null;
        String accountId = null;
        String branch = null;
        String repoId = null;
        // Left without an initializer; every payload branch assigns it and the fallback branch
        // returns, which satisfies Java's definite-assignment rule.
        String repoExternalUrl;
        String commitUrl = null;
        String commitHash = null;
        String repoName = null;
        String ghInstallId = null;
        String owner = null;
        String prId = null;

        if (payload instanceof PushPayload) {
            PushPayload pushEvent = (PushPayload) payload;

            cloneUrl = pushEvent.getCloneUrl();
            accountId = pushEvent.getRepository().getAccount().getId();
            branch = pushEvent.getBranch();
            repoId = pushEvent.getRepository().getId();
            repoExternalUrl = pushEvent.getRepository().getExternalUrl();
            commitUrl = pushEvent.getHeadCommit().getUrl();
            commitHash = pushEvent.getHeadCommit().getId();
            repoName = pushEvent.getRepository().getName();
            ghInstallId = pushEvent.getInstallation().getId();
            owner = pushEvent.getRepository().getAccount().getName();

        } else if (payload instanceof PullRequestPayload) {
            PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;

            cloneUrl = pullRequestPayload.getRepository().getCloneUrl();
            accountId = pullRequestPayload.getRepository().getAccount().getId();
            repoId = pullRequestPayload.getRepository().getId();
            repoExternalUrl = pullRequestPayload.getRepository().getExternalUrl();
            branch = pullRequestPayload.getRepository().getDefaultBranch();
            commitHash = pullRequestPayload.getPullRequest().getHeadSha();
            repoName = pullRequestPayload.getRepository().getName();
            ghInstallId = pullRequestPayload.getInstallation().getId();
            owner = pullRequestPayload.getRepository().getAccount().getName();
            prId = pullRequestPayload.getPullRequest().getNumber();

        } else if (payload instanceof CreateBranchPayload) {
            CreateBranchPayload createBranchPayload = (CreateBranchPayload) payload;

            cloneUrl = createBranchPayload.getRepository().getCloneUrl();
            accountId = createBranchPayload.getRepository().getAccount().getId();
            repoId = createBranchPayload.getRepository().getId();
            repoExternalUrl = createBranchPayload.getRepository().getExternalUrl();
            branch = createBranchPayload.getRepository().getDefaultBranch();
            commitHash = null;
            repoName = createBranchPayload.getRepository().getName();
            ghInstallId = createBranchPayload.getInstallation().getId();
            owner = createBranchPayload.getRepository().getAccount().getName();

        } else if (payload instanceof CheckRunPayload) {
            CheckRunPayload checkRunPayload = (CheckRunPayload) payload;

            cloneUrl = checkRunPayload.getCloneUrl();
            accountId = checkRunPayload.getRepository().getAccount().getId();
            branch = checkRunPayload.getBranch();
            repoId = checkRunPayload.getRepository().getId();
            repoExternalUrl = checkRunPayload.getRepository().getExternalUrl();
            commitHash = checkRunPayload.getCheckRun().getHeadSha();
            repoName = checkRunPayload.getRepository().getName();
            ghInstallId = checkRunPayload.getInstallation().getId();
            owner = checkRunPayload.getRepository().getAccount().getName();
        } else if (payload instanceof ReleasePayload) {
            ReleasePayload releasePayload = (ReleasePayload) payload;

            cloneUrl = releasePayload.getRepository().getCloneUrl();
            accountId = releasePayload.getRepository().getAccount().getId();
            repoId = releasePayload.getRepository().getId();
            repoExternalUrl = releasePayload.getRepository().getExternalUrl();
            branch = releasePayload.getRepository().getDefaultBranch();
            repoName = releasePayload.getRepository().getName();
            ghInstallId = releasePayload.getInstallation().getId();
            owner = releasePayload.getRepository().getAccount().getName();

        } else {
            return null;
        }

        // repoWsConf and its scan settings must be non-null here; clone-submodule and reachability
        // flags are taken from them.
        ScannerSettings scanSettings = repoWsConf.getScanSettings();
        boolean cloneSubmodules = scanSettings.isCloneSubmodules();
        // Same scoping as generateUniqueAccountId but without the account type: token "T" and
        // account "7" give "T_7".
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String ghAppId = config.getString(GH_APPLICATION_ID);
        boolean enableReachability = scanSettings.isEnableReachability();
        // Shadow mode is switched on exactly when the shadowOrgToken argument is non-blank, and
        // that same token is passed along.
        ConnectorSourceControlScanRequestParams scanRequest = scanManager
                .createScanRequest(logContext, wssUrl, wsUserKey,
                        tempUserKey, uniqueAccountId, branch, repoId, cloneUrl,
                        StringUtils.isNotBlankOrWhitespace(shadowOrgToken),
                        shadowOrgToken, enableReachability, null, null, null, repoExternalUrl);

        scanRequest.setCommitUrl(commitUrl);
        scanRequest.setCommitId(commitHash);

        scanRequest.setProjectToken(project.getToken());
        scanRequest.setRepository(repoName);
        scanRequest.setUserEmail(wsAdminEmail);
        scanRequest.setInstallationId(ghInstallId);
        scanRequest.setScmApplicationId(ghAppId);

        scanRequest.setCheckRunId(checkRunId);
        scanRequest.setRequesterEmail(wsAdminEmail);
        scanRequest.setRequestOrigin(GITHUB_OP_REQUEST_ORIGIN);
        scanRequest.setOwner(owner);
        scanRequest.setSetupOrgToken(setupOrgToken);
        scanRequest.setCloneSubmodules(cloneSubmodules);
        scanRequest.setPrId(prId);

        // The collection name is looked up from the org token and installation id through
        // scmService.
        scanRequest.setCollectionName(scmService.getCollection(logContext, wsOrgToken, ghInstallId));


        // Scanner settings from the repository configuration are applied after every field above
        // has been set on the request.
        scanManager.setScannerSettings(logContext, scanRequest, repoWsConf);
        return scanRequest;
    }

    /**
     * Overload for payloads that carry their own commit; passes a null commitId.
     */
    protected boolean createScaScan(
            ScmLogContext logContext, Model payload,
            LorleRixIdentifiers mendIdentifiers,
            RepositorySettings repoWsConf,
            boolean isMainOrgScan,
            Project mendProject,
            String checkRunId) {
        return createScaScan(logContext, payload, mendIdentifiers, repoWsConf, isMainOrgScan, mendProject, checkRunId, null);
    }

    /**
     * Maps the payload to MandatoryScanParams and returns false for unsupported types. Unlike
     * createScanRequestParams, a create-branch payload uses its ref as the branch and a release
     * uses its tag name, and both take the commit from the commitId argument. For push, pull
     * request and check-run payloads, commitId is ignored.
     */
    protected boolean createScaScan(
            ScmLogContext logContext, Model payload,
            LorleRixIdentifiers mendIdentifiers,
            RepositorySettings repoWsConf,
            boolean isMainOrgScan,
            Project mendProject,
            String checkRunId,
            String commitId) {

        String cloneUrl;
        String repoExternalUrl;
        String branchName;
        String commitUrl = null;
        String commitHash;
        String repoName;
        String ghInstallId;
        String ownerName;
        String prId = null;

        if (payload instanceof PushPayload) {
            PushPayload pushEvent = (PushPayload) payload;

            cloneUrl = pushEvent.getCloneUrl();
            branchName = pushEvent.getBranch();
            repoExternalUrl = pushEvent.getRepository().getExternalUrl();
            commitUrl = pushEvent.getHeadCommit().getUrl();
            commitHash = pushEvent.getHeadCommit().getId();
            repoName = pushEvent.getRepository().getName();
            ghInstallId = pushEvent.getInstallation().getId();
            ownerName = pushEvent.getRepository().getAccount().getName();

        } else if (payload instanceof PullRequestPayload) {
            PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;

            cloneUrl = pullRequestPayload.getRepository().getCloneUrl();
            repoExternalUrl = pullRequestPayload.getRepository().getExternalUrl();
            branchName = pullRequestPayload.getRepository().getDefaultBranch();
            commitHash = pullRequestPayload.getPullRequest().getHeadSha();
            repoName = pullRequestPayload.getRepository().getName();
            ghInstallId = pullRequestPayload.getInstallation().getId();
            ownerName = pullRequestPayload.getRepository().getAccount().getName();
            prId = pullRequestPayload.getPullRequest().getNumber();

        } else if (payload instanceof CreateBranchPayload) {
            CreateBranchPayload createBranchPayload = (CreateBranchPayload) payload;

            cloneUrl = createBranchPayload.getRepository().getCloneUrl();
            repoExternalUrl = createBranchPayload.getRepository().getExternalUrl();
            branchName = createBranchPayload.getRef();
            commitHash = commitId;
            repoName = createBranchPayload.getRepository().getName();
            ghInstallId = createBranchPayload.getInstallation().getId();
            ownerName = createBranchPayload.getRepository().getAccount().getName();

        } else if (payload instanceof CheckRunPayload) {
            CheckRunPayload checkRunPayload = (CheckRunPayload) payload;

            cloneUrl = checkRunPayload.getCloneUrl();
            branchName = checkRunPayload.getBranch();
            repoExternalUrl = checkRunPayload.getRepository().getExternalUrl();
            commitHash = checkRunPayload.getCheckRun().getHeadSha();
            repoName = checkRunPayload.getRepository().getName();
            ghInstallId = checkRunPayload.getInstallation().getId();
            ownerName = checkRunPayload.getRepository().getAccount().getName();

        } else if (payload instanceof ReleasePayload) {
            ReleasePayload releasePayload = (ReleasePayload) payload;

            cloneUrl = releasePayload.getRepository().getCloneUrl();
            repoExternalUrl = releasePayload.getRepository().getExternalUrl();
            branchName = releasePayload.getRelease().getTagName();
            commitHash = commitId;
            repoName = releasePayload.getRepository().getName();
            ghInstallId = releasePayload.getInstallation().getId();
            ownerName = releasePayload.getRepository().getAccount().getName();

        } else {
            return false;
        }
        // The app id is read from configuration again here rather than taken from the cached
        // ghApplicationId field; both come from the same key.
        String ghAppId = config.getString(GH_APPLICATION_ID);
        return scanManager.createScaScan(logContext, mendIdentifiers, repoWsConf,
                new MandatoryScanParams(isMainOrgScan, mendProject, repoName, ownerName, branchName, repoExternalUrl,
                        cloneUrl, commitHash, commitUrl, ghAppId, ghInstallId),
                OptionalScanParams.builder().checkRunId(checkRunId).prId(prId).build());
    }

    /**
     * Runs the first scan for one repository: resolves the default branch and settings, stops
     * early when settings are missing, SCA is off or the branch gets no project, then creates the
     * project, a check run when a commit exists, and the scan, and finally moves the check run to
     * in-progress or neutral.
     */
    protected void performGhRepositoryOnboardingScan(ScmLogContext logContext,
                                                     LorleRixIdentifiers mendIdentifiers, Account account,
                                                     Repository ghRepository, String ghToken,
                                                     String ghInstallId, String ghAppId,
                                                     String secretName,
                                                     int numberOfRepositories) {

        String defaultBranch = scmService.getDefaultBranch(logContext, ghToken, ghRepository.getFullName());
        String repoName = ghRepository.getName();

        String cloneUrl;
        // With a blank account HTML URL the repository's own clone URL is used; otherwise one is
        // built as htmlUrl + "/" + repoName + ".git", so repo "app" under that URL ends in
        // "/app.git".
        if (StringUtils.isBlankOrWhitespace(account.getHtmlUrl())) {
            cloneUrl = ghRepository.getCloneUrl();
        } else {
            cloneUrl = account.getHtmlUrl() + "/" + repoName + ".git";
        }

        String accountName = account.getName();
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = new ScmRepoBranchIdentifiers(accountName,
                repoName, defaultBranch);

        // The returned settings object itself must be non-null; only its repository settings are
        // null-checked below.
        IntegrationSettings settings = configManager.getIntegrationSettings(logContext, ghToken,
                scmRepoBranchIdentifiers);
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

        // Passes the default branch as both arguments, asking whether the base branch itself
        // should get a project.
        boolean shouldCreateWsProjectForBranch = scannerSettings.shouldCreateWsProjectForBranch(defaultBranch, defaultBranch);

        if (!shouldCreateWsProjectForBranch) {
            logger.info(logContext, "Skipping project creation for non-base branch: " + defaultBranch);
            return;
        }
        String commitId = null;
        String commitUrl = null;
        // With no last commit, commitId stays null, so no check run is created and the scan is
        // requested without a commit.
        Commit lastCommit = scmService.getLastCommit(logContext, ghToken, scmRepoBranchIdentifiers);
        if (lastCommit != null) {
            commitId = lastCommit.getId();
            commitUrl = lastCommit.getUrl();
        }
        // These ids are scoped by the identifiers' setup org token, not by the wsOrgToken field
        // used elsewhere in this class.
        String uniqueGhInstallId = mendIdentifiers.getSetupOrgToken() + "_" + ghInstallId;
        String uniqueAccountId = mendIdentifiers.getSetupOrgToken() + "_" + account.getId();
        String userEmail = mendIdentifiers.getServiceUserEmail();
        String userKey = mendIdentifiers.getUserKey();
        String orgToken = mendIdentifiers.getOrgToken();
        String setupOrgToken = mendIdentifiers.getSetupOrgToken();
        MultiOrgMode multiOrgMode = mendIdentifiers.getMultiOrgMode();
        GlobalSettings globalSettings = settings.getGlobalSettings();
        String customProductName = getCustomProductName(logContext, scmRepoBranchIdentifiers, ghRepository, globalSettings, ghToken);
        // In ONE_TO_ONE mode no account name is passed; the MANY_TO_ONE flag is passed as a
        // separate boolean.
        Project wsProject = projectManager.createWsProject(logContext,
                wssUrl, userEmail, userKey, ghRepository, uniqueGhInstallId, orgToken,
                setupOrgToken, uniqueAccountId,
                multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null: accountName, null, defaultBranch,
                multiOrgMode == MultiOrgMode.MANY_TO_ONE, commitId, customProductName, repoWsConf);

        if (wsProject == null) {
            logger.error(logContext, "Unable to create Mend project, did not trigger initial scan");
            return;
        }

        String checkRunId = null;
        // createCheckRun's result is dereferenced directly, so it must not be null whenever a
        // commit id exists.
        if (commitId != null) {
            CheckRun checkRun = createCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, commitId,
                    ghAppId, ghInstallId, secretName, repoWsConf);
            checkRunId = checkRun.getId();
        }

        ScmLogContext tmpLogContext;
        // When onboarding several repositories, the scan gets a copied context tagged with the
        // repo name and a suffixed id: context "abc" with 5 repos becomes "abc_5". Later check-run
        // updates and error logs still use the original context.
        if (numberOfRepositories > 1) {
            ScmLogContext lg = new ScmLogContext(logContext);
            lg.setRepo(repoName);
            lg.setLogContext(logContext.getLogContext() + "_" + numberOfRepositories);
            tmpLogContext = lg;
        } else {
            tmpLogContext = logContext;
        }

        boolean success = scanManager.createScaScan(tmpLogContext, mendIdentifiers, repoWsConf,
                new MandatoryScanParams(true, wsProject, repoName, accountName, defaultBranch,
                        ghRepository.getExternalUrl(), cloneUrl, commitId, commitUrl, ghAppId, ghInstallId),
                OptionalScanParams.builder().checkRunId(checkRunId).build());

        // On success the check run moves to IN_PROGRESS, carrying the project token and flags
        // marking an existing user on the base branch of a public or private repo; on failure it
        // moves to NEUTRAL with no extra data and the error is logged.
        if (success) {
            if (checkRunId != null) {
                CheckRunExtraData data = new CheckRunExtraData();
                data.setExistingUser(true);
                data.setBaseBranch(true);
                data.setRepoPublic(!ghRepository.isPrivate());
                data.setProjectToken(wsProject.getToken());
                scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, repoWsConf, commitId,
                        checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, data);
            }
        } else {
            if (checkRunId != null) {
                scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, repoWsConf, commitId,
                        checkRunId, VulnerabilityCheckRunType.NEUTRAL, null);
            }
            logger.error(logContext, "Unable to create scan request, event is ignored");
        }
    }

    /**
     * This and the next three methods delegate unchanged to configManager; the account form of
     * shouldIgnoreOwner splits the account into its name and type first.
     */
    protected boolean shouldIgnoreRepository(LogContext logContext, Repository repository, GlobalSettings globalSettings) {
        return configManager.shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    protected boolean shouldIgnoreRepository(LogContext logContext, Account account, Repository repository, GlobalSettings globalSettings) {
        return configManager.shouldIgnoreRepository(logContext, account, repository, globalSettings);
    }

    protected boolean shouldIgnoreOwner(LogContext logContext, Account account, GlobalSettings globalSettings) {
        return configManager.shouldIgnoreOwner(logContext, account.getName(), account.getType(), globalSettings);
    }

    protected boolean shouldIgnoreOwner(LogContext logContext, String owner, String type, GlobalSettings globalSettings) {
        return configManager.shouldIgnoreOwner(logContext, owner, type, globalSettings);
    }

    /**
     * Overload with no entitlement; passes null for it.
     */
    protected boolean validateMissingLorlerixFile(LogContext logContext, String ghAccessToken,
                                                     ScmRepoIdentifiers scmRepoIdentifiers,
                                                     GlobalSettings globalSettings, RepositorySettings repoWsConf,
                                                     ScmApplicationType scmApplicationType, String defaultBranch,
                                                     String ghInstallId) {
        return validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                scmApplicationType, defaultBranch, ghInstallId, null);
    }

    /**
     * Returns true only when the settings file already exists in the repository. When it is
     * missing and the mode is NO_LORLERIX_FILE or PUSH_LORLERIX_FILE, the result is whether
     * a settings-file pull request was created. In any other mode, a pull request is created only
     * when none exists or the latest one was merged. An open or otherwise pending pull request
     * yields false, so the repo is not scanned.
     */
    protected boolean validateMissingLorlerixFile(LogContext logContext, String ghAccessToken,
                                                     ScmRepoIdentifiers scmRepoIdentifiers,
                                                     GlobalSettings globalSettings, RepositorySettings repoWsConf,
                                                     ScmApplicationType scmApplicationType, String defaultBranch,
                                                     String ghInstallId, OrganizationEntitlement entitlement) {
        boolean shouldScanRepo = true;
        if (!repoWsConf.isFileExistsInRepository()) {
            shouldScanRepo = false;
            RepoConfigMode repoConfigMode = globalSettings.getRepoConfigMode();
            if (repoConfigMode == RepoConfigMode.NO_LORLERIX_FILE
                    || repoConfigMode == RepoConfigMode.PUSH_LORLERIX_FILE) {
                // The pull request targets the default branch via withBranch, and its outcome is
                // returned directly without looking at any earlier pull request.
                return pullRequestManager
                        .createPullRequestForSettingsFile(logContext, ghAccessToken,
                                scmRepoIdentifiers.withBranch(defaultBranch),
                                scmApplicationType, ghInstallId, globalSettings,
                                entitlement);
            } else {
                PullRequestStatus pullRequestStatus = scmService
                        .getLatestConfigurationFilePullRequestStatus(logContext, ghAccessToken,
                                scmRepoIdentifiers);
                if (pullRequestStatus == PullRequestStatus.NOT_EXISTS
                        || pullRequestStatus == PullRequestStatus.MERGED) {
                    shouldScanRepo = pullRequestManager
                            .createPullRequestForSettingsFile(logContext, ghAccessToken,
                                    scmRepoIdentifiers.withBranch(defaultBranch),
                                    scmApplicationType, ghInstallId, globalSettings,
                                    entitlement);
                }
            }
        }

        return shouldScanRepo;
    }

    /**
     * Delegates to rateLimitManager; a RateLimitException passes through to the caller, and
     * handleEventWithStatus lets it propagate further.
     */
    protected void validateRateLimit(LogContext logContext, String scmToken, String installationId) throws RateLimitException {
        this.rateLimitManager.validateRateLimit(logContext, scmToken, installationId);
    }

    /**
     * When a custom-property name is configured, returns that property's value on the repository
     * if it is non-blank, otherwise null. Only when no property name is set and custom product
     * mapping is enabled is the mapped name used, with null turned into an empty string. When
     * neither setting applies the result is null, so callers see null and "" in different cases.
     */
    protected String getCustomProductName(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository, GlobalSettings globalSettings, String ghAccessToken) {
        String customProductName = null;
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        if (StringUtils.isNotBlankOrWhitespace(customPropertyProductMapping)) {
            CustomProperty customProperty = scmService.getRepoCustomProperty(logContext, ghAccessToken, scmRepoIdentifiers, customPropertyProductMapping);
            if (customProperty != null && StringUtils.isNotBlankOrWhitespace(customProperty.getValue())) {
                return customProperty.getValue();
            }
        } else if (globalSettings.isEnableCustomProductMapping()) {
            customProductName = Optional.ofNullable(scmService.getRepoCustomMappedProductName(logContext, ghAccessToken, scmRepoIdentifiers, repository)).orElse("");
        }
        return customProductName;
    }
}
