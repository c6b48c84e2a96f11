/*
 * Consumes publish-SAST-results queue messages and turns each finished scan into SCM-side output:
 * issues, pull request comments, remediation previews, a check run and an optional SARIF export.
 * The constructors resolve collaborators from the IoC container. init builds the queue consumer
 * with this object as its handler, runModule starts it and stop halts it, so init must run before
 * runModule. handleMessage resolves identifiers, token and repository settings, waits until the
 * scan is finalized, may skip a superseded feature-branch commit, and then fetches and publishes
 * the results. Failures record a failReason on the message and, when enough context is known, mark
 * the check run FAILED through updateCheckRun.
 */
package com.valsanor.bolt.sast.results.publisher;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.GhasExportManager;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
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
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Acts both as a module whose lifecycle is reported to the ModuleHandler and as the handler the
 * queue consumer calls back for each PublishSastResultsMsg.
 */
public class SastResultsPublisherModule extends BaseModule implements QueueMessageHandler<PublishSastResultsMsg> {
    /**
     * Configuration key read only by the two-argument constructor; the default below applies when
     * the key is absent.
     */
    private static final String SAST_RESULTS_QUEUE_NAME_KEY = "bolt4gh.publish.sast.results.queue.name";
    private static final String SAST_RESULTS_QUEUE_NAME_DEFAULT = "sastpublishresults";

    /**
     * Null until init runs; every lifecycle method checks for null, so calls made before init, or
     * with a factory that returns null, do nothing.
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
    private GhasExportManager ghasExportManager;
    private RepoConfigurationManager configMgr;
    
    protected ApiV2Connector apiV2Connector;
    
    /**
     * Passed as the last argument when the queue consumer is built; the configuration-based
     * constructor always sets it to zero.
     */
    private int sleepAfterEmptyMessageInSeconds;

    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        // Must come after initializeMembers, because config is only assigned there; reading it
        // first would dereference a null field.
        this.queueName = config.getString(SAST_RESULTS_QUEUE_NAME_KEY, SAST_RESULTS_QUEUE_NAME_DEFAULT);
        this.sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Lets the caller fix the queue name and the empty-message sleep instead of reading them from
     * configuration.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName,
                                   int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * Creates the managers per instance and fetches shared services from the container; scmService
     * has to be assigned before the environment check that picks the queue factory.
     */
    private void initializeMembers(IocContainer ioc) {
        sastManager = new SastManager(ioc);
        scmService = ioc.get(ScmService.class);
        rateLimitManager = new RateLimitManager(ioc);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        orgService = ioc.get(OrganizationService.class);
        ghasExportManager = new GhasExportManager(ioc);
        configMgr = new RepoConfigurationManager(ioc);
        if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            // On-premise uses the queue factory from the container
            queueFactory = ioc.get(QueueFactory.class);
        } else
        {
            // Otherwise use the multi-environment queue factory
            queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SastResultsPublisherModule.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // Registers this object as the message handler for the configured queue name and passes
        // the empty-message sleep through.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // Notifies the handler first and only then starts consuming messages.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // Stops the consumer first and only then reports the module as stopped.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    /**
     * Returns FAILED_UPDATE_MESSAGE when identifiers, connection data or the scan id are missing
     * or an unexpected exception occurs. Returns RETRY_AFTER_INCREASING_PAUSE while the scan is
     * unfinished or its results cannot be read, RETRY on a rate limit, and SUCCESS otherwise,
     * including a skipped superseded commit.
     */
    @Override
    public HandleMessageResults handleMessage(PublishSastResultsMsg msg) {
        long startTime = System.currentTimeMillis();

        ScmLogContext logContext = new ScmLogContext();
        // These are declared outside the try so both catch blocks can pass whatever context was
        // gathered to handleError; any value still null at failure time means no check run is
        // touched.
        String commitId = null;
        Supplier<String> scmToken = null;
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
            // Keeps the second underscore-separated part, so "12_345" becomes "345"; an id without
            // an underscore is used unchanged.
            if(scmInstallationId.contains("_")) {
                scmInstallationId = scmInstallationId.split("_")[1];
            }
            commitId = msg.getCommitId();
            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);
            logger.info(logContext, "Start handling SAST results msg");
            scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);

            LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));
            if(StringUtils.isNotBlankOrWhitespace(wsIdentifiers.getWssEnvId())) {
                // store the identified environment on the message
                logger.info(logContext, "EnvId: " + wsIdentifiers.getWssEnvId());
                // The env id written here travels with the message into updateScanRepoMetadata and
                // the SARIF export further down.
                msg.setEnvId(wsIdentifiers.getWssEnvId());
            }
            if(wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                // No token or settings exist yet, so handleError only logs and records the fail
                // reason without updating a check run.
                handleError(msg, logContext, commitId, null, scmRepoIdentifiers, null, "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
            String installationId = scmInstallationId;
            // A supplier rather than a plain string; each later use calls get() on it, and the
            // same supplier is handed to the managers and to updateCheckRun.
            scmToken = scmService.installationAccessTokenSupplier(logContext, installationId, wsIdentifiers.getScmAppId(),
                    wsIdentifiers.getScmSecretName());
            // A RateLimitException raised here is caught at the end of the method and turned into
            // RETRY with the exception's delay.
            rateLimitManager.validateRateLimit(logContext, scmToken.get(), installationId);

            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken.get(), scmRepoIdentifiers);
            repoSettings = settings.getRepositorySettings();
            SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
            if (connectionData == null) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Failed to get SAST API connection data");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            String scanId = msg.getSastScanId();
            if (StringUtils.isBlank(scanId)) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "SAST scan id is empty");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // An unfinished scan is not treated as an error: the message goes back with
            // RETRY_AFTER_INCREASING_PAUSE and the check run is left unchanged.
            if (!sastManager.isScanFinalized(logContext, connectionData, scanId)) {
                logger.warn(logContext,
                        String.format("SAST scan with id: %s is not processed yet, retrying later", scanId));

                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }

            // Skip publishing results for an older commit on a feature branch when a newer commit
            // was scanned and is now the branch head.
            String supersedingCommit = findSupersedingCommit(logContext, msg, scmToken, scmRepoIdentifiers,
                    repoSettings);
            // The superseded commit still receives a SUPERSEDED check run that carries only the
            // branch names, and the message counts as handled.
            if (supersedingCommit != null) {
                logger.info(logContext, String.format("Skipping superseded SAST publish for branch %s commit %s; newer commit %s was scanned",
                        msg.getBranchName(), commitId, supersedingCommit));
                CheckRunExtraData supersededExtraData = new CheckRunExtraData();
                supersededExtraData.setBranchName(msg.getBranchName());
                supersededExtraData.setBaseBranchName(msg.getBaseBranch());
                updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings,
                        SastCheckRunType.SUPERSEDED, supersededExtraData);
                return HandleMessageResults.SUCCESS;
            }

            String branchName = msg.getBranchName();
            String baseBranch = msg.getBaseBranch();
            boolean enableRemediation = repoSettings.getSASTSettings().isEnableRemediation();
            // findingSuppressions drives two flags, matched ignoring case. "disabled" turns both
            // suppression modes off, and "requireApproval" enables only suppression requests. Any
            // other value, null included, enables direct suppression.
            boolean disableSuppressions = "disabled".equalsIgnoreCase(
                    repoSettings.getSASTSettings().getFindingSuppressions());
            boolean approveSuppressions = "requireApproval".equalsIgnoreCase(
                    repoSettings.getSASTSettings().getFindingSuppressions());
            String issueType = repoSettings.getIssueSettingsSAST().getIssueType();
            // The finding-details scope and the remediation flag decide which details are fetched;
            // a null result is treated as transient and retried.
            SastScanResults sastResults = sastManager.getScanResults(logContext, connectionData, scmToken.get(),
                    scmRepoIdentifiers.withBranch(branchName), scanId, enableRemediation,
                    createFindingDetailsScope(repoSettings, branchName, baseBranch));
            if (sastResults == null) {
                logger.warn(logContext,
                        String.format("Failed to retrieve SAST scan results for scan id: %s, retrying later", scanId));

                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }
            sastResults.setResultsUrl(msg.getSastResultsUrl());
            sastResults.setSuppressionReasons(repoSettings.getSASTSettings().getEffectiveSuppressionReasons());
            sastResults.setUnifiedPlatform(wsIdentifiers.isSastEntitlement());
            // Direct suppression and suppression requests are mutually exclusive: at most one of
            // these two flags is true.
            sastResults.setSuppressionEnabled(!disableSuppressions && !approveSuppressions);
            sastResults.setSuppressionRequestEnabled(approveSuppressions);

            // Set the comment features for SAST
            sastResults.setCommentActionsEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentActions"));
            sastResults.setCommentInfoEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentInfo"));
            sastResults.setDiscussionEnabled(sastManager.isFeatureActive(logContext, connectionData, "RepoCommentDiscuss"));
            sastResults.setIssuePerFinding(repoSettings.getIssueSettingsSAST().isIssuePerFinding());

            // a feature branch type never counts as the base branch
            boolean isBaseBranch = branchName.equals(baseBranch) && !"FEATURE".equals(sastResults.getBranchType());

            // Retrieve Organization code training capability and set it on sastResults
            OrganizationCapabilities orgCapabilities = orgService.getOrganizationCapabilities(logContext, wsIdentifiers.getWssUrl(),
                  wsIdentifiers.getOrgToken(), wsIdentifiers.getUserKey());
            // A null capabilities response keeps code training switched on instead of failing the
            // message.
            if (orgCapabilities != null) {
                sastResults.setCodeTrainingEnabled(orgService.isCodeTrainingEnabled(orgCapabilities));
            } else {
                // On failure default to enable this flag
                sastResults.setCodeTrainingEnabled(true);
                logger.warn(logContext, "Failed to retrieve Organization Capabilities");
            }

            // Preview generation is skipped for GitLab server and when the results carry no
            // remediations.
            if (sastResults.hasRemediations() && scmService.getScmType() != ScmType.GITLAB_SERVER) {
                // On the base branch with repo issue type, fetch previews for all findings carrying
                // remediation data; otherwise only for newly introduced findings.
                List<SastFinding> findingsWithRemediation;
                // isBaseBranch is false for a FEATURE branch type even when the names match. For
                // example, branch "main" against base "main" with type FEATURE only gets previews
                // for its new findings.
                if (isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    findingsWithRemediation = Stream.concat(
                                    Optional.ofNullable(sastResults.getFindings()).orElse(List.of()).stream(),
                                    Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream())
                            .filter(SastFinding::hasRemediation)
                            .toList();
                } else {
                    // A null finding list is treated as empty, so the stream never fails on a
                    // missing list.
                    findingsWithRemediation = Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream()
                            .filter(SastFinding::hasRemediation)
                            .toList();
                }
                this.sastManager.updateRemediationPreviews(logContext, findingsWithRemediation, scmToken, scmRepoIdentifiers,
                        commitId);
            }

            // The commit URL fetched here is reused for issues, pull request comments and the
            // check run extra data.
            Commit commit = scmService.getCommit(logContext, scmToken.get(), scmRepoIdentifiers, commitId);
            String commitUrl = commit.getUrl();

            // Issues are published on the base branch, or on any branch when the issue type is
            // findingIncludingPullRequests, with case ignored.
            if (isBaseBranch || "findingIncludingPullRequests".equalsIgnoreCase(issueType)) {
                sastManager.publishIssues(logContext, sastResults, branchName, isBaseBranch, scmToken, scmRepoIdentifiers,
                        wsIdentifiers, repoSettings, commitUrl);
            } else {
                logger.info(logContext, String.format("Skipping publishing of SAST issue for non-base branch: %s", branchName));
            }

            // Update the PR comments when remediations, suppressions or the summary comment apply
            boolean pullRequestCommentsActive = sastResults.hasRemediations()
                    || sastResults.isSuppressionEnabled() || sastResults.isSuppressionRequestEnabled()
                    || repoSettings.isSastPullRequestSummaryCommentEnabled();
            // Pull request comments only go to non-base branches, and only when remediations,
            // either suppression mode or the summary comment setting applies.
            if (!isBaseBranch && pullRequestCommentsActive) {
                String prId = msg.getPrId();
                sastManager.updatePullRequestComments(logContext, sastResults, scmToken.get(), scmRepoIdentifiers.withBranch(branchName),
                        baseBranch, commitId, commitUrl, prId, repoSettings);
            }

            boolean result = sastManager.updateScanRepoMetadata(logContext, connectionData, wsIdentifiers, scanId, msg);
            if (!result) {
                // not critical, only logged
                logger.warn(logContext, "Failed to update SAST Scan Repo metadata for scan id: " + scanId);
            }

            // This is the default when the scan is neither initial nor has vulnerabilities; in
            // that case the extra data carries only the branch names.
            SastCheckRunType sastCheckRunType = SastCheckRunType.NO_VULNERABILITIES;
            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setBranchName(branchName);
            checkRunExtraData.setBaseBranchName(baseBranch);

            // An initial scan always reports as the base branch with the full results, even when
            // the branch differs from the base. Otherwise a positive vulnerability total yields
            // FOUND_VULNERABILITIES with the computed isBaseBranch.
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

            // export SAST scan results to GHAS
            boolean shouldExportToGHAS = sastResults.isInitialScan() ||
                    sastResults.getNewFindingsCount() > 0 || sastResults.getResolvedFindingsCount() > 0;
            // Export needs the base branch, a change worth reporting and the repository's export
            // setting. A change means an initial scan or at least one new or resolved finding. For
            // example, a base-branch rescan with 0 new and 0 resolved findings exports nothing.
            if (isBaseBranch && shouldExportToGHAS && repoSettings.getSASTSettings().isExportToGHAS()) {
                this.ghasExportManager.exportSarifToGhas(logContext, msg, wsIdentifiers,
                        sastResults, scmToken.get(), scmRepoIdentifiers);
            }

        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The exception's delay is copied onto the message as its manual retry visibility
            // timeout before RETRY is returned; no check run is touched on this path.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            // The exception is already logged here, so handleError is called with addErrorLog
            // false to avoid a second log entry; the fail reason holds the exception message plus
            // the full stack trace.
            logger.error(logContext, "Failed to handle publish issues request due to an unexpected exception.", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings,
                    "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace, false);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        // Reached by both catch paths and the normal end; the early returns inside the try skip
        // this timing line.
        logger.info(logContext, "Finished handling SAST results queue message " +
                "[PROCESSING_TIME=" + (System.currentTimeMillis() - startTime) + ";HANDLE_MESSAGE_RESULT=" + results + "]");

        return results;
    }

    /**
     * Builds the scope of the SAST findings to fetch details for: the issue type, the minimum issue
     * severity, the PR summary severity threshold (only when the summary comment is enabled), and
     * whether the branch matches the base branch.
     */
    private SastFindingDetailsScope createFindingDetailsScope(RepositorySettings repoSettings, String branchName, String baseBranch) {
        // The level is lowercased before the enum lookup; a null level is passed to getType as
        // null.
        String minSeverityLevel = repoSettings.getIssueSettingsSAST().getMinSeverityLevel();
        SastFindingSeverity prSummarySeverityThreshold = repoSettings.isSastPullRequestSummaryCommentEnabled()
                ? repoSettings.getSastPullRequestCommentSeverityThreshold()
                : null;
        // branchMatchingBase uses plain name equality, unlike isBaseBranch in handleMessage, which
        // also excludes FEATURE branch types.
        return SastFindingDetailsScope.builder()
                .issueType(repoSettings.getIssueSettingsSAST().getIssueType())
                .minIssueSeverity(SastFindingSeverity.getType(minSeverityLevel == null ? null : minSeverityLevel.toLowerCase()))
                .prSummarySeverityThreshold(prSummarySeverityThreshold)
                .branchMatchingBase(branchName.equals(baseBranch))
                .build();
    }

    /**
     * Returns the id of a newer triggered commit on this feature branch if this message's commit is
     * stale, otherwise null (publish the results for this commit).
     *
     * The commit is stale only when the branch head read from the SCM is a different commit.
     * Any exception while reading the branch head results in publishing as before.
     */
    private String findSupersedingCommit(ScmLogContext logContext, PublishSastResultsMsg msg, Supplier<String> scmToken,
                                         ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
        String commitId = msg.getCommitId();
        String branchName = msg.getBranchName();

        // Any guard that holds means publish. The first four cover the setting being off, an SCM
        // other than GitHub, and a blank commit id or branch name.
        if (!repoSettings.getSASTSettings().isSkipSupersededResults()
                || scmService.getScmType() != ScmType.GITHUB
                || StringUtils.isBlankOrWhitespace(commitId)
                || StringUtils.isBlankOrWhitespace(branchName)
                // messages with a PR id are never skipped
                || StringUtils.isNotBlankOrWhitespace(msg.getPrId())
                // a missing baseBranch is treated as "never skip"
                || StringUtils.isBlankOrWhitespace(msg.getBaseBranch())
                // the base branch is always published
                || branchName.equals(msg.getBaseBranch())) {
            return null;
        }
        // No newer triggered scan known for this branch → publish as before.
        String latestTriggered = sastManager.getLatestTriggeredCommit(logContext,
                        scmRepoIdentifiers.getCollectionId(), scmRepoIdentifiers.getOwnerName(),
                        scmRepoIdentifiers.getRepoName(), branchName)
                .orElse(null);
        // getLatestTriggeredCommit is called outside the try, so its exceptions reach
        // handleMessage's generic catch instead of being tolerated like the branch-head read.
        if (latestTriggered == null || latestTriggered.equals(commitId)) {
            return null;
        }
        // Example: message commit A with latest triggered B returns B when the head is B or C, and
        // null when the head is still A; the returned id is the triggered commit, not the head.
        try {
            Commit branchHead = scmService.getLastCommit(logContext, scmToken.get(),
                    scmRepoIdentifiers.withBranch(branchName));
            // Stale only when another commit is now at the branch head. A missing /
            // blank head or no movement means do not skip.
            if (branchHead != null && !StringUtils.isBlankOrWhitespace(branchHead.getId())
                    && !commitId.equals(branchHead.getId())) {
                return latestTriggered;
            }
        } catch (RuntimeException ex) {
            // Only RuntimeException is caught; the warning keeps the publish going by falling
            // through to null.
            logger.warn(logContext, "Failed to read the branch head, publishing SAST results", ex);
        }
        return null;
    }

    /**
     * Logs the error by default; the eight-argument form lets a caller that has already logged the
     * error skip it.
     */
    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId,
                             Supplier<String> scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                             RepositorySettings repoSettings, String errorMessage) {
        handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, errorMessage, true);
    }

    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId,
                             Supplier<String> scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                             RepositorySettings repoSettings, String errorMessage, boolean addErrorLog) {
        if (addErrorLog) {
            logger.error(logContext, errorMessage);
        }
        // failReason is recorded on every error path, even when no check run can be updated.
        msg.getExtraProperties().put("failReason", errorMessage);
        // All four values are needed to locate and write the check run. Failures before the token
        // or the settings exist only record the reason.
        if (scmToken!=null && scmRepoIdentifiers!=null && commitId!=null && repoSettings!=null) {
            // set the status as failed
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings,
                    SastCheckRunType.FAILED, new CheckRunExtraData());
        }
    }

    /**
     * Looks up an existing check run by name and updates it, or creates one when none is found or
     * its id is blank. A later message for the same commit and naming setting therefore updates
     * the run instead of creating another.
     */
    private void updateCheckRun(ScmLogContext logContext, String commitId, Supplier<String> scmToken,
                                ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings,
                                SastCheckRunType sastCheckRunType, CheckRunExtraData checkRunExtraData) {
        // The check run name depends only on isUseLorleRixCheckNames, so create and update
        // always target the same name for a given setting.
        String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Code Security Check" : "Mend Code Security Check";
        CheckRun checkRun = scmService.getCheckRunByName(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId,
                checkRunName);
        if (checkRun == null || StringUtils.isBlankOrWhitespace(checkRun.getId())) {
            scmService.createCheckRun(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId, sastCheckRunType,
                    checkRunExtraData);
        } else {
            scmService.updateCheckRun(logContext, scmToken.get(), scmRepoIdentifiers, repoSettings, commitId, checkRun.getId(),
                    sastCheckRunType, checkRunExtraData);
        }
    }
}
