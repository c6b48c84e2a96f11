/*
 * Consumes reachability scan messages from a queue and, for each message, prepares and sends a
 * scan request to the agent service. The handler first resolves identifiers and an installation
 * access token, then checks the rate limit and loads integration settings. It then locks the repo
 * branch and runs the scan steps: fetch the repository and last commit, create a project, open an
 * in-progress check run, build the scan request params and send them. init must run before
 * runModule, because init creates the consumer that runModule starts and stop stops. A rate-limit
 * hit returns RETRY with a delay, a locked branch returns SUCCESS without scanning, and any failed
 * scan step returns FAILED_UPDATE_MESSAGE with the reason set on the message.
 */
package com.valsanor.bolt.module.reachability;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.ReachabilityManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.reachability.ReachabilityScanMessage;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;

/**
 * Acts both as a lifecycle module and as the handler the queue consumer calls for each
 * ReachabilityScanMessage.
 */
public class ReachabilityModule extends BaseModule implements QueueMessageHandler<ReachabilityScanMessage> {

    /**
     * Name of the queue this module reads from, passed to the queue factory in init.
     */
    public static final String REACHABILITY_SCAN_QUEUE = "reachability-scan-queue";
    /**
     * Stays null until init runs, and also if the factory returns null; runModule and stop check
     * for null, so they then skip consuming.
     */
    private QueueConsumer queueConsumer;
    private final Logger logger;
    private final QueueFactory queueFactory;
    private final ScmService scmService;
    private final AgentService wsAgentService;
    private final ReachabilityManager reachabilityManager;
    private final RateLimitManager rateLimitManager;
    private final LorleRixIdentifiersService wsIdentifiersService;
    private final RepoConfigurationManager configMgr;

    /**
     * Shared services come from the container, but the reachability, rate-limit and configuration
     * managers are new instances built for this module.
     */
    public ReachabilityModule(ModuleHandler moduleHandler, IocContainer ioc) {
        super(moduleHandler);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ReachabilityModule.class);
        this.wsAgentService = ioc.get(AgentService.class);
        this.scmService = ioc.get(ScmService.class);
        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.queueFactory = ioc.get(QueueFactory.class);
        this.reachabilityManager = new ReachabilityManager(ioc);
        this.rateLimitManager = new RateLimitManager(ioc);
        this.configMgr = new RepoConfigurationManager(ioc);
    }

    @Override
    public void init() {
        // Passes this module as the handler, so the consumer delivers each message to
        // handleMessage.
        this.queueConsumer = queueFactory.getQueueConsumer(this, REACHABILITY_SCAN_QUEUE);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // Reports the module as running before the consumer starts delivering messages.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // Stops consumption before reporting the module as stopped.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(ReachabilityScanMessage message) {
        logger.info(String.format("Handling reachability scan message %s", message));
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(message.getLogCtx());
        String installationId = message.getInstallationId();
        LorleRixIdentifiersParameters wsIdParams = LorleRixIdentifiersParameters.allIntegrationsBasic(installationId);
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, wsIdParams);
        String accessToken = getAccessToken(logContext, installationId, wsIdentifiers);
        try {
            rateLimitManager.validateRateLimit(logContext, accessToken, installationId);
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The delay from the exception becomes the message's visibility timeout, so the
            // message comes back after that many seconds instead of counting as failed.
            message.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            return HandleMessageResults.RETRY;
        }
        IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, accessToken, message.getScmRepoBranchIdentifiers());
        RepositorySettings repoSettings = settings.getRepositorySettings();
        GlobalSettings globalSettings = settings.getGlobalSettings();
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        Float scanDelayHours = scanSettings.getReachabilityScanDelayHours();
        // The lock key is built by the manager from owner, repo, branch and the configured scan
        // delay in hours.
        String repoBranchKey = getRepoBranchKey(message, scanDelayHours);
        // A locked branch counts as SUCCESS, so the message is removed rather than retried while
        // another scan holds the lock.
        if (reachabilityManager.isRepoBranchLocked(logContext, repoBranchKey)) {
            logger.info(String.format("Skipping locked repo branch %s", repoBranchKey));
            return HandleMessageResults.SUCCESS;
        }
        boolean enforceMinScanDelay = message.isEnforceMinScanDelay();
        // The lock is set before scanMessage runs, so it covers the whole scan attempt whatever
        // its result; enforceMinScanDelay from the message is passed along with the delay.
        reachabilityManager.lockRepoBranch(logContext, repoBranchKey, scanDelayHours, enforceMinScanDelay);
        return scanMessage(logContext, message, wsIdentifiers, repoSettings, accessToken, globalSettings);
    }

    private String getRepoBranchKey(ReachabilityScanMessage message, Float scanDelayHours) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        String ownerName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        return reachabilityManager.getRepoBranchKey(ownerName, repoName, branchName, scanDelayHours);
    }

    /**
     * Runs the scan steps in a fixed order, where each step feeds the next; the first null or
     * disabled result stops the chain through handleFailure, and later steps do not run.
     */
    private HandleMessageResults scanMessage(ScmLogContext logContext,
                                             ReachabilityScanMessage reachabilityScanMessage,
                                             LorleRixIdentifiers wsIdentifiers,
                                             RepositorySettings repoSettings,
                                             String accessToken,
                                             GlobalSettings globalSettings) {
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        Float scanDelayHours = scanSettings.getReachabilityScanDelayHours();
        // The key is derived again from the same settings, only for use in log and error messages.
        String repoBranchKey = getRepoBranchKey(reachabilityScanMessage, scanDelayHours);
        boolean enableReachability = scanSettings.isEnableReachability();
        // Disabled reachability is reported as a failure, not a skip, even though the branch lock
        // has already been taken.
        if (!enableReachability) {
            String logMessage = String.format("Reachability not enabled for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        Repository repository = getRepository(logContext, reachabilityScanMessage, accessToken);
        if (repository == null) {
            String logMessage = String.format("Failed to get repo for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        Commit commit = getLastCommit(logContext, reachabilityScanMessage, accessToken);
        if (commit == null) {
            String logMessage = String.format("Failed to get last commit for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String commitId = commit.getId();
        // The project token returned here is used twice: in the check run extra data and in the
        // scan request params.
        Project project = reachabilityManager.createProject(logContext, reachabilityScanMessage, wsIdentifiers, repository,
                commitId, repoSettings, accessToken, globalSettings);
        if (project == null) {
            String logMessage = String.format("Failed to create project for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String projectToken = project.getToken();
        boolean baseBranch = reachabilityScanMessage.isBaseBranch();
        boolean existingUser = reachabilityScanMessage.isExistingUser();
        CheckRunExtraData extraData = reachabilityManager.getCheckRunExtraData(baseBranch, projectToken, existingUser, repository);
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = reachabilityScanMessage.getScmRepoBranchIdentifiers();
        // The check run is opened as IN_PROGRESS on the last commit before the scan request is
        // sent, and its id is carried into the request params.
        CheckRun checkRun = scmService.createCheckRun(logContext, accessToken, scmRepoBranchIdentifiers, repoSettings, commitId,
                VulnerabilityCheckRunType.IN_PROGRESS, extraData);
        if (checkRun == null) {
            String logMessage = String.format("Failed to create check run for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String checkRunId = checkRun.getId();
        ConnectorSourceControlScanRequestParams requestParams = reachabilityManager.createScanRequestParams(
                logContext, reachabilityScanMessage, wsIdentifiers, repoSettings, repository, commit, checkRunId, projectToken);
        if (requestParams == null) {
            String logMessage = String.format("Failed to get source control scan request params for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String wssUrl = wsIdentifiers.getWssUrl();
        // The manager picks which user key to send, based on the base-branch flag.
        String tmpUserKey = reachabilityManager.tmpUserKey(baseBranch, wsIdentifiers);
        String environmentId = reachabilityScanMessage.getEnvId();
        // SUCCESS is returned as soon as the request is sent, because this method does not wait
        // for the scan to finish.
        wsAgentService.scanRequest(logContext, wssUrl, tmpUserKey, environmentId, requestParams);
        return HandleMessageResults.SUCCESS;
    }

    /**
     * Logs the reason, records it as the message's error and returns FAILED_UPDATE_MESSAGE, so the
     * queue handles the message as a failure that carries that reason.
     */
    private HandleMessageResults handleFailure(ScmLogContext logContext,
                                               ReachabilityScanMessage reachabilityScanMessage,
                                               String logMessage) {
        logger.warn(logContext, logMessage);
        reachabilityScanMessage.setError(logMessage);
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
    }

    /**
     * Looks up the repository named by the message's owner, repo and branch identifiers using the
     * installation token.
     */
    private Repository getRepository(LogContext logContext, ReachabilityScanMessage message, String accessToken) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        return scmService.getRepository(logContext, accessToken, scmRepoBranchIdentifiers);
    }

    /**
     * Gets the last commit of the message's branch; its id is used for the project, the check run
     * and the scan request.
     */
    private Commit getLastCommit(LogContext logContext, ReachabilityScanMessage message, String accessToken) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        return scmService.getLastCommit(logContext, accessToken, scmRepoBranchIdentifiers);
    }

    /**
     * Builds the installation access token from the SCM app id and secret name in the identifiers;
     * every later SCM and settings call uses this token.
     */
    private String getAccessToken(LogContext logContext, String installationId, LorleRixIdentifiers wsIdentifiers) {
        String appId = wsIdentifiers.getScmAppId();
        String secretName = wsIdentifiers.getScmSecretName();
        return scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
    }
}
