/*
 * Consumes reachability scan messages from a queue and starts one scan per message. The handler
 * resolves identifiers and an installation access token, checks the rate limit, loads integration
 * settings and locks the repo branch. Then, on the same commit, it creates a project, an
 * in-progress check run and a scan request sent through the agent service. init must run first
 * because it creates the consumer that runModule starts and stop stops. Every failed step in the
 * scan path records an error on the message and returns FAILED_UPDATE_MESSAGE, a rate-limit
 * rejection returns RETRY with a delay, and an already locked branch counts as SUCCESS.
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
 * Combines the module lifecycle (init, runModule, stop) with the queue callback, and registers
 * itself as the handler for its own consumer.
 */
public class ReachabilityModule extends BaseModule implements QueueMessageHandler<ReachabilityScanMessage> {
    /**
     * Queue name passed to the factory in init, tying this module to the messages on that queue.
     */
    public static final String REACHABILITY_SCAN_QUEUE = "reachability-scan-queue";
    /**
     * Stays null until init. The factory may also return null, so every use checks it first.
     */
    private QueueConsumer queueConsumer;
    private final Logger logger;
    private final QueueFactory queueFactory;
    private final ScmService scmService;
    private final AgentService wsAgentService;
    /**
     * Builds branch lock keys, takes locks and builds the project, check-run extra data, scan
     * request parameters and user key for a scan.
     */
    private final ReachabilityManager reachabilityManager;
    private final RateLimitManager rateLimitManager;
    private final LorleRixIdentifiersService wsIdentifiersService;
    private final RepoConfigurationManager configMgr;


    /**
     * Services come from the IoC container, while the three managers are built here from that same
     * container.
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
        this.queueConsumer = queueFactory.getQueueConsumer(this, REACHABILITY_SCAN_QUEUE);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // Reports the module as running before the consumer starts delivering messages.
        if (this.moduleHandler != null) {
            this.moduleHandler.moduleRunning(this);
        }
        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // Stops consumption before reporting the module stopped, so no new messages reach
        // handleMessage after moduleStopped.
        if (this.queueConsumer != null) {
            this.queueConsumer.stop();
        }
        if (this.moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }


    @Override
    public HandleMessageResults handleMessage(ReachabilityScanMessage message) {
        logger.info(String.format("Handling reachability scan message %s", message));
        ScmLogContext logContext = new ScmLogContext();
        // Carries the message's log context onto the SCM context, so every later log line and
        // service call is tagged with it.
        logContext.setLogContext(message.getLogCtx());

        String installationId = message.getInstallationId();
        LorleRixIdentifiersParameters wsIdParams = LorleRixIdentifiersParameters.allIntegrationsBasic(installationId);
        LorleRixIdentifiers wsIdentifiers = this.wsIdentifiersService.getLorleRixIdentifiers(logContext, wsIdParams);
        // The token must exist before the rate-limit check, which validates against that token and
        // installation.
        String accessToken = getAccessToken(logContext, installationId, wsIdentifiers);

        try {
            this.rateLimitManager.validateRateLimit(logContext, accessToken, installationId);
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The delay from the exception becomes the message's visibility timeout, so the retry
            // waits that many seconds. No lock has been taken yet, so the retried message is not
            // skipped as locked.
            message.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            return HandleMessageResults.RETRY;
        }

        IntegrationSettings settings = configMgr.getIntegrationSettings(
                logContext, accessToken, message.getScmRepoBranchIdentifiers());

        RepositorySettings repoSettings = settings.getRepositorySettings();
        GlobalSettings globalSettings = settings.getGlobalSettings();
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        // The delay hours feed both the lock key and the lock itself, so a change to this setting
        // produces a different key.
        Float scanDelayHours = scanSettings.getReachabilityScanDelayHours();
        String repoBranchKey = getRepoBranchKey(message, scanDelayHours);
        // A locked branch returns SUCCESS, not RETRY, so the message is consumed and dropped
        // rather than redelivered.
        if (reachabilityManager.isRepoBranchLocked(logContext, repoBranchKey)) {
            logger.info(String.format("Skipping locked repo branch %s", repoBranchKey));
            return HandleMessageResults.SUCCESS;
        }
        boolean enforceMinScanDelay = message.isEnforceMinScanDelay();
        // The lock is taken before any scan step runs. No path in this class releases it, whether
        // scanMessage succeeds or fails.
        reachabilityManager.lockRepoBranch(logContext, repoBranchKey, scanDelayHours, enforceMinScanDelay);
        // scanMessage derives the same repo branch key again from the same settings, for its log
        // messages.
        return scanMessage(logContext, message, wsIdentifiers,
                repoSettings, accessToken, globalSettings);

    }

    /**
     * Builds the key from owner, repo and branch names plus the delay hours, delegating the format
     * to ReachabilityManager.
     */
    private String getRepoBranchKey(ReachabilityScanMessage message, Float scanDelayHours) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        String ownerName = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        return this.reachabilityManager.getRepoBranchKey(ownerName, repoName, branchName, scanDelayHours);
    }

    /**
     * Runs the scan steps in order, each needing the one before. A null result or disabled
     * reachability stops the run through handleFailure, and later steps never run.
     */
    private HandleMessageResults scanMessage(
            ScmLogContext logContext,
            ReachabilityScanMessage reachabilityScanMessage,
            LorleRixIdentifiers wsIdentifiers,
            RepositorySettings repoSettings,
            String accessToken,
            GlobalSettings globalSettings) {
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        Float scanDelayHours = scanSettings.getReachabilityScanDelayHours();
        String repoBranchKey = getRepoBranchKey(reachabilityScanMessage, scanDelayHours);
        boolean enableReachability = scanSettings.isEnableReachability();
        // Reachability switched off in the repo settings is reported as a failure, not a skip.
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
        // This single commit id is used for the project, the check run and the scan request, so
        // all three refer to the same commit.
        String commitId = commit.getId();
        Project project = this.reachabilityManager.createProject(
                logContext, reachabilityScanMessage, wsIdentifiers,
                repository, commitId, repoSettings, accessToken, globalSettings);
        if (project == null) {
            String logMessage = String.format("Failed to create project for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String projectToken = project.getToken();
        // create check run
        boolean baseBranch = reachabilityScanMessage.isBaseBranch();
        boolean existingUser = reachabilityScanMessage.isExistingUser();
        // Extra data depends on whether this is the base branch, the project token, whether the
        // user already exists, and the repository.
        CheckRunExtraData extraData = this.reachabilityManager
                .getCheckRunExtraData(baseBranch, projectToken,
                        existingUser, repository);


        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = reachabilityScanMessage.getScmRepoBranchIdentifiers();
        // The check run is created in the in-progress state before the scan request is sent. Its
        // id goes into the request parameters below.
        CheckRun checkRun = scmService.createCheckRun(
                logContext, accessToken, scmRepoBranchIdentifiers,
                repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS,
                extraData);

        if (checkRun == null) {
            String logMessage = String.format("Failed to create check run for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        String checkRunId = checkRun.getId();
        ConnectorSourceControlScanRequestParams requestParams = this.reachabilityManager
                .createScanRequestParams(logContext, reachabilityScanMessage,
                        wsIdentifiers, repoSettings, repository,
                        commit, checkRunId, projectToken);

        if (requestParams == null) {
            String logMessage = String.format("Failed to get source control scan request params for %s", repoBranchKey);
            return handleFailure(logContext, reachabilityScanMessage, logMessage);
        }
        // The project's uuid is attached here, after the parameters are built, linking the scan
        // request to the project created above.
        requestParams.setProjectUuid(project.getUuid());
        String wssUrl = wsIdentifiers.getWssUrl();
        // The user key is chosen by the manager from the base-branch flag and the identifiers.
        String tmpUserKey = this.reachabilityManager.tmpUserKey(baseBranch, wsIdentifiers);
        String environmentId = reachabilityScanMessage.getEnvId();
        // The scan request's outcome is not checked here. SUCCESS is returned once the request
        // call returns.
        this.wsAgentService.scanRequest(logContext, wssUrl, tmpUserKey, environmentId, requestParams);
        return HandleMessageResults.SUCCESS;

    }

    /**
     * Stores the reason on the message as well as logging it. FAILED_UPDATE_MESSAGE returns the
     * message along with that error.
     */
    private HandleMessageResults handleFailure(ScmLogContext logContext, ReachabilityScanMessage reachabilityScanMessage, String logMessage) {
        logger.warn(logContext, logMessage);
        reachabilityScanMessage.setError(logMessage);
        return HandleMessageResults.FAILED_UPDATE_MESSAGE;
    }

    private Repository getRepository(LogContext logContext, ReachabilityScanMessage message, String accessToken) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        return scmService.getRepository(logContext, accessToken, scmRepoBranchIdentifiers);
    }

    private Commit getLastCommit(LogContext logContext, ReachabilityScanMessage message, String accessToken) {
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = message.getScmRepoBranchIdentifiers();
        return scmService.getLastCommit(logContext, accessToken, scmRepoBranchIdentifiers);
    }

    /**
     * The token is minted for the installation using the SCM app id and secret name from the
     * identifiers.
     */
    private String getAccessToken(LogContext logContext, String installationId, LorleRixIdentifiers wsIdentifiers) {
        String appId = wsIdentifiers.getScmAppId();
        String secretName = wsIdentifiers.getScmSecretName();
        return scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);

    }

}
