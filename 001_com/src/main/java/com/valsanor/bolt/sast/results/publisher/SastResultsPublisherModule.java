/*
 * Consumes publish-SAST-results queue messages and turns each finished SAST scan into repository
 * feedback: remediation previews, issues, pull request comments, scan metadata and a code security
 * check run on the commit. The constructor wires collaborators through initializeMembers, init
 * builds the queue consumer with this object as its handler, runModule starts it, and stop halts
 * it. Each message runs through handleMessage, whose HandleMessageResults value tells the consumer
 * to finish, retry or fail the message. Failures go through handleError, which stores the reason
 * on the message and, when enough context is known, marks the check run FAILED.
 */
package com.valsanor.bolt.sast.results.publisher;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.imp.queue.lorlerix.WssMultiEnvQueueFactoryImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.module.BaseModule;
import com.valsanor.common.module.ModuleHandler;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.queue.QueueConsumer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueMessageHandler;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Serves both as a module driven by BaseModule's lifecycle and as the handler that the queue
 * consumer calls for every message.
 */
public class SastResultsPublisherModule extends BaseModule implements QueueMessageHandler<PublishSastResultsMsg> {

    private static final String SAST_RESULTS_QUEUE_NAME_KEY = "bolt4gh.publish.sast.results.queue.name";
    private static final String SAST_RESULTS_QUEUE_NAME_DEFAULT = "sastpublishresults";
    /**
     * Stays null until init runs, and may stay null if the factory returns none, so every
     * lifecycle method checks it before use.
     */
    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private SastManager sastManager;
    private ScmService scmService;
    private RateLimitManager rateLimitManager;
    private LorleRixIdentifiersService wsIdentifiersService;
    private OrganizationService orgService;
    private RepoConfigurationManager configMgr;
    protected ApiV2Connector apiV2Connector;
    /**
     * Handed to the consumer in init; the configuration-driven constructor sets it to 0.
     */
    private int sleepAfterEmptyMessageInSeconds;

    /**
     * Reads the queue name from configuration and falls back to "sastpublishresults" when the key
     * is absent.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        // Must run after initializeMembers, because config is only assigned there.
        queueName = config.getString(SAST_RESULTS_QUEUE_NAME_KEY, SAST_RESULTS_QUEUE_NAME_DEFAULT);
        sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Takes the queue name and the empty-message pause directly and bypasses the configuration
     * lookup.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName,
                                      int sleepAfterEmptyMessageInSeconds) throws Exception
    {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * scmService is fetched before the environment check because that check reads its environment
     * type; config is assigned here and is needed by the first constructor right after.
     */
    private void initializeMembers(IocContainer ioc) {
        sastManager = new SastManager(ioc);
        scmService = ioc.get(ScmService.class);
        rateLimitManager = new RateLimitManager(ioc);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        orgService = ioc.get(OrganizationService.class);
        configMgr = new RepoConfigurationManager(ioc);
        // On-premise installs use the container's queue factory, and every other environment type
        // builds a multi-environment factory.
        if(scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            queueFactory = ioc.get(QueueFactory.class);
        } else {
            queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }
        final LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SastResultsPublisherModule.class);
        config = ioc.get(ConfigurationMgr.class);
        apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // Registers this module as the handler, so each dequeued message reaches handleMessage.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0,
                sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // The handler is told the module is running before the consumer starts pulling messages.
        if(moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if(queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // The consumer is stopped before the handler hears the module stopped, so no message is
        // handled after that notice.
        if(queueConsumer != null) {
            queueConsumer.stop();
        }
        if(moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(PublishSastResultsMsg msg) {
        // The token, identifiers and settings are declared outside the try so the catch blocks can
        // hand them to handleError, and any still null there stop it from touching the check run.
        final long startTime = System.currentTimeMillis();
        ScmLogContext logContext = new ScmLogContext();
        String commitId = null;
        String scmToken = null;
        ScmRepoIdentifiers scmRepoIdentifiers = null;
        RepositorySettings repoSettings = null;
        HandleMessageResults results = HandleMessageResults.SUCCESS;
        try {
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }
            String ownerName = msg.getOwnerName();
            String repoName = msg.getRepoName();
            String scmInstallationId = msg.getScmInstallationId();
            // Keeps only the part after the first underscore, so "abc_123" becomes "123" and
            // "a_b_c" becomes "b".
            if (scmInstallationId.contains("_")) {
                scmInstallationId = scmInstallationId.split("_")[1];
            }
            commitId = msg.getCommitId();
            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);
            logger.info(logContext, "Start handling SAST results msg");

            scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);
            LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));
            // Copies a non-blank environment id onto the message, so later steps and the stored
            // message carry it.
            if(StringUtils.isNotBlankOrWhitespace(wsIdentifiers.getWssEnvId())) {
                logger.info(logContext, "EnvId: " + wsIdentifiers.getWssEnvId());
                msg.setEnvId(wsIdentifiers.getWssEnvId());
            }
            // Fails before a token or settings exist, so handleError only records the reason and
            // leaves the check run alone.
            if(wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                handleError(msg, logContext, commitId, null, scmRepoIdentifiers, null,
                        "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
            scmToken = scmService.getInstallationAccessToken(logContext, scmInstallationId, wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
            // This check may throw RateLimitException, which the first catch turns into a RETRY
            // with the exception's delay.
            rateLimitManager.validateRateLimit(logContext, scmToken, scmInstallationId);
            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
            repoSettings = settings.getRepositorySettings();
            SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
            // From this point the token, identifiers and settings are set, so a failure also marks
            // the check run FAILED.
            if (connectionData == null) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Failed to get SAST API connection data");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            String scanId = msg.getSastScanId();
            if(StringUtils.isBlank(scanId)) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "SAST scan id is empty");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
            // An unfinished scan is not an error: nothing is published, the check run is left
            // alone, and the message comes back after a longer pause.
            if(!sastManager.isScanFinalized(logContext, connectionData, scanId)) {
                logger.warn(logContext, String.format("SAST scan with id: %s is not processed yet, retrying later", scanId));
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }
            String branchName = msg.getBranchName();
            String baseBranch = msg.getBaseBranch();
            boolean enableRemediation = repoSettings.getSASTSettings().isEnableRemediation();
            // A finding-suppression setting of "disabled" turns off both suppression flags,
            // "requireApproval" turns on only suppression requests, and any other value enables
            // direct suppression.
            boolean disableSuppressions = "disabled".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            boolean approveSuppressions = "requireApproval".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            String issueType = repoSettings.getIssueSettingsSAST().getIssueType();
            SastScanResults sastResults = sastManager.getScanResults(logContext, connectionData, scmToken, scmRepoIdentifiers.withBranch(branchName), scanId, enableRemediation, issueType);
            sastResults.setResultsUrl(msg.getSastResultsUrl());
            sastResults.setUnifiedPlatform(wsIdentifiers.isSastEntitlement());
            sastResults.setSuppressionEnabled(!disableSuppressions && !approveSuppressions);
            sastResults.setSuppressionRequestEnabled(approveSuppressions);
            sastResults.setCommentActionsEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentActions"));
            sastResults.setCommentInfoEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentInfo"));
            sastResults.setDiscussionEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentDiscuss"));

            // Matching branch names are not enough: with branch "main", base "main" and branch
            // type "FEATURE", the push is still handled as a non-base branch.
            boolean isBaseBranch = branchName.equals(baseBranch) && !"FEATURE".equals(sastResults.getBranchType());

            OrganizationCapabilities orgCapabilities = orgService.getOrganizationCapabilities(logContext, wsIdentifiers.getWssUrl(), wsIdentifiers.getOrgToken(), wsIdentifiers.getUserKey());
            // When capabilities cannot be fetched, code training defaults to enabled rather than
            // failing the message.
            if (orgCapabilities != null) {
                sastResults.setCodeTrainingEnabled(orgService.isCodeTrainingEnabled(orgCapabilities));
            } else {
                sastResults.setCodeTrainingEnabled(true);
                logger.warn(logContext, "Failed to retrieve Organization Capabilities");
            }

            // Remediation previews are skipped on GitLab server. A base-branch scan with the
            // "repo" issue type previews both existing and new findings, and every other case
            // previews only new findings. Null lists count as empty.
            if(sastResults.hasRemediations() && scmService.getScmType() != ScmType.GITLAB_SERVER) {
                List<SastFinding> findingsWithRemediation;
                if(isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    findingsWithRemediation = Stream.concat(
                            Optional.ofNullable(sastResults.getFindings()).orElse(List.of()).stream(),
                            Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream()
                    ).filter(SastFinding::hasRemediation).toList();
                } else {
                    findingsWithRemediation = Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of())
                            .stream().filter(SastFinding::hasRemediation).toList();
                }
                sastManager.updateRemediationPreviews(logContext, findingsWithRemediation, scmToken, scmRepoIdentifiers, commitId);
            }

            // The commit URL is fetched once and reused for issues, pull request comments and the
            // check run.
            Commit commit = scmService.getCommit(logContext, scmToken, scmRepoIdentifiers, commitId);
            String commitUrl = commit.getUrl();
            // Issues are published for base-branch scans, or for any branch when the issue type is
            // "findingIncludingPullRequests".
            if(isBaseBranch || "findingIncludingPullRequests".equalsIgnoreCase(issueType)) {
                sastManager.publishIssues(logContext, sastResults, branchName, scmToken, scmRepoIdentifiers, wsIdentifiers.getWssUrl(),
                        wsIdentifiers.getUserKey(), repoSettings, commitUrl);
            } else {
                logger.info(logContext, String.format("Skipping publishing of SAST issue for non-base branch: %s", branchName));
            }
            boolean pullRequestCommentsActive = (sastResults.hasRemediations() || sastResults.isSuppressionEnabled() || sastResults.isSuppressionRequestEnabled());
            // Pull request comments apply only off the base branch, and only when remediations or
            // one of the suppression modes would give them something to show.
            if(!isBaseBranch && pullRequestCommentsActive) {
                String prId = msg.getPrId();
                boolean issuePerFindingIncPullRequests = "findingIncludingPullRequests".equalsIgnoreCase(issueType);
                sastManager.updatePullRequestComments(logContext, sastResults, scmToken, scmRepoIdentifiers.withBranch(branchName), baseBranch,
                        commitId, commitUrl, prId, issuePerFindingIncPullRequests);
            }

            // A failed metadata update is only logged and does not change the message result.
            boolean result = sastManager.updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
            if(!result) {
                logger.warn(logContext, "Failed to update SAST Scan Repo metadata for scan id: " + scanId);
            }
            // An initial scan takes precedence and always reports itself as a base-branch run.
            // Otherwise any vulnerability gives FOUND_VULNERABILITIES. A run with zero
            // vulnerabilities stays NO_VULNERABILITIES and carries only the branch names, without
            // results or a commit URL.
            SastCheckRunType sastCheckRunType = SastCheckRunType.NO_VULNERABILITIES;
            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setBranchName(branchName);
            checkRunExtraData.setBaseBranchName(baseBranch);
            if (sastResults.isInitialScan()) {
                sastCheckRunType = SastCheckRunType.INITIAL_SCAN;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(true);
                checkRunExtraData.setSastScanResults(sastResults);
            } else if (sastResults.getTotalVulnerabilities() > 0) {
                sastCheckRunType = SastCheckRunType.FOUND_VULNERABILITIES;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(isBaseBranch);
                checkRunExtraData.setSastScanResults(sastResults);
            }
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, sastCheckRunType, checkRunExtraData);
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle publish issues request due to an unexpected exception.", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            // addErrorLog is false because the logger call above already recorded this exception
            // with its trace.
            handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace, false);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        // Logs elapsed milliseconds and the outcome; a message started at 1000 and finished at
        // 1450 reports PROCESSING_TIME=450.
        logger.info(logContext, "Finished handling SAST results queue message [PROCESSING_TIME=" + (System.currentTimeMillis() - startTime) + ";HANDLE_MESSAGE_RESULT=" + results + "]");
        return results;
    }

    /**
     * Default form of handleError that also writes the reason to the error log.
     */
    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId, String scmToken,
                             ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String errorMessage) {
        handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, errorMessage, true);
    }

    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId, String scmToken,
                             ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String errorMessage,
                             boolean addErrorLog)
    {
        if(addErrorLog) {
            logger.error(logContext, errorMessage);
        }
        // The reason is always stored under "failReason" in the message's extra properties, even
        // when the check run cannot be updated.
        msg.getExtraProperties().put("failReason", errorMessage);
        // The FAILED check run is only written when the commit, token, identifiers and settings
        // are all known; earlier failures pass nulls and skip it.
        if (scmToken != null && scmRepoIdentifiers != null && commitId != null && repoSettings != null) {
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, SastCheckRunType.FAILED,
                    new CheckRunExtraData());
        }
    }

    /**
     * Looks up the check run by a name picked from the repository setting and updates it when
     * found with a non-blank id; otherwise it creates a new one, so the same commit keeps reusing
     * a single named check.
     */
    private void updateCheckRun(ScmLogContext logContext, String commitId, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, SastCheckRunType sastCheckRunType, CheckRunExtraData checkRunExtraData) {
        String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Code Security Check" : "Mend Code Security Check";
        CheckRun checkRun = scmService.getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunName);
        if(checkRun != null && !StringUtils.isBlankOrWhitespace(checkRun.getId())) {
            scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRun.getId(), sastCheckRunType, checkRunExtraData);
        } else {
            scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, sastCheckRunType, checkRunExtraData);
        }

    }

}
