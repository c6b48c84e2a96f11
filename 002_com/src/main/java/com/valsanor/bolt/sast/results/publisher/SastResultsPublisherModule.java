/*
 * Consumes queued requests to publish a finished SAST scan's results back to a source-control
 * repository. The constructor wires the services, init builds the queue consumer, runModule starts
 * it and stop halts it. For each message, handleMessage resolves identifiers, gets an installation
 * token and checks rate limits. It then loads the repository settings, waits until the scan is
 * finalized, fetches the results and pushes remediation previews, issues, pull request comments
 * and scan metadata. It ends by creating or updating a check run. handleError records a failure
 * reason on the message and marks the check run FAILED only once enough context has been gathered.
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
import com.valsanor.bolt.model.ws.ScmType;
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

public class SastResultsPublisherModule extends BaseModule implements QueueMessageHandler<PublishSastResultsMsg> {

    /**
     * Configuration key for the queue name; the first constructor falls back to
     * SAST_RESULTS_QUEUE_NAME_DEFAULT when the key has no value.
     */
    private static final String SAST_RESULTS_QUEUE_NAME_KEY = "bolt4gh.publish.sast.results.queue.name";
    private static final String SAST_RESULTS_QUEUE_NAME_DEFAULT = "sastpublishresults";

    /**
     * Stays null until init runs, and stays null if the factory returns none; runModule and stop
     * check for null so the module can start and stop without consuming anything.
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
    private RepoConfigurationManager configMgr;
    protected ApiV2Connector apiV2Connector;
    /**
     * Passed to the queue consumer as its last argument; the configuration-driven constructor
     * always sets it to 0.
     */
    private int sleepAfterEmptyMessageInSeconds;

    /**
     * initializeMembers must run before the queue name is read, because it is what assigns config.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        queueName = config.getString(SAST_RESULTS_QUEUE_NAME_KEY, SAST_RESULTS_QUEUE_NAME_DEFAULT);
        sleepAfterEmptyMessageInSeconds = 0;
    }
    
    /**
     * Variant that takes the queue name and empty-message sleep directly instead of reading them
     * from configuration, while still initializing the same services.
     */
    public SastResultsPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName, int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * scmService is fetched before the queue factory is chosen because its environment type
     * decides the factory. ON_PREMISE uses the container's QueueFactory; any other environment
     * builds a WssMultiEnvQueueFactoryImpl.
     */
    private void initializeMembers(IocContainer ioc) {
        sastManager = new SastManager(ioc);
        scmService = ioc.get(ScmService.class);
        rateLimitManager = new RateLimitManager(ioc);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        configMgr = new RepoConfigurationManager(ioc);
        if(scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            queueFactory = ioc.get(QueueFactory.class);
        }else {
            queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SastResultsPublisherModule.class);
        config = ioc.get(ConfigurationMgr.class);
        apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // Registers this module as the message handler, so each dequeued PublishSastResultsMsg
        // arrives at handleMessage.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // The handler is told the module is running before the consumer starts delivering
        // messages.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // The consumer is stopped first, so no new message is handled after the handler hears the
        // module stopped.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(PublishSastResultsMsg msg) {
        long startTime = System.currentTimeMillis();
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
            // An installation id containing an underscore is cut to its second segment: "abc_123"
            // becomes "123", and "a_b_c" becomes "b". An id without an underscore is used
            // unchanged.
            if(scmInstallationId.contains("_")) {
                scmInstallationId = scmInstallationId.split("_")[1];
            }
            commitId = msg.getCommitId();

            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);

            logger.info(logContext,"Start handling SAST results msg");
            scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);
            LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));
            // The environment id is written onto the message because the same message object is
            // later handed to updateScanRepoMetadata.
            if(StringUtils.isNotBlankOrWhitespace(lorleRixIdentifiers.getWssEnvId())) {
                logger.info(logContext, "EnvId: " + lorleRixIdentifiers.getWssEnvId());
                msg.setEnvId(lorleRixIdentifiers.getWssEnvId());
            }
            // Passes null token and settings to handleError, so this failure only records a fail
            // reason and never touches a check run.
            if(lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                handleError(msg, logContext, commitId, null, scmRepoIdentifiers, null, "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            scmToken = scmService.getInstallationAccessToken(logContext, scmInstallationId, lorleRixIdentifiers.getScmAppId(), lorleRixIdentifiers.getScmSecretName());

            // A RateLimitException thrown here or later is caught below and turned into a RETRY
            // with the exception's delay.
            rateLimitManager.validateRateLimit(logContext, scmToken, scmInstallationId);
            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
            repoSettings = settings.getRepositorySettings();

            // From this point the token and repository settings are known, so each handleError
            // call can also mark the check run FAILED.
            SastConnectionData connectionData = sastManager.getConnectionData(logContext, lorleRixIdentifiers);
            if (connectionData == null) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Failed to get SAST API connection data");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            String scanId = msg.getSastScanId();
            if (StringUtils.isBlank(scanId)) {
                handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "SAST scan id is empty");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // An unfinalized scan is not an error: no fail reason is recorded, no check run is
            // changed, and the queue is told to retry after an increasing pause.
            if (!sastManager.isScanFinalized(logContext, connectionData, scanId)) {
                logger.warn(logContext, String.format("SAST scan with id: %s is not processed yet, retrying later", scanId));
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }

            String branchName = msg.getBranchName();
            String baseBranch = msg.getBaseBranch();
            // A null branch name throws here, which the generic catch turns into
            // FAILED_UPDATE_MESSAGE.
            boolean isBaseBranch = branchName.equals(baseBranch);
            boolean enableRemediation = repoSettings.getSASTSettings().isEnableRemediation();
            // The suppression setting is matched case-insensitively: "disabled" turns off both
            // modes, "requireApproval" turns on only suppression requests, and any other value,
            // null included, turns on direct suppression.
            boolean disableSuppressions = "disabled".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            boolean approveSuppressions = "requireApproval".equalsIgnoreCase(repoSettings.getSASTSettings().getFindingSuppressions());
            String issueType = repoSettings.getIssueSettingsSAST().getIssueType();

            SastScanResults sastResults = sastManager.getScanResults(logContext, connectionData, scmToken, scmRepoIdentifiers.withBranch(branchName),
                    scanId, isBaseBranch, enableRemediation, issueType);

            sastResults.setResultsUrl(msg.getSastResultsUrl());
            sastResults.setUnifiedPlatform(lorleRixIdentifiers.isSastEntitlement());
            sastResults.setSuppressionEnabled(!disableSuppressions && !approveSuppressions);
            sastResults.setSuppressionRequestEnabled(approveSuppressions);
            // Remediation previews are skipped entirely for the GITLAB_SERVER SCM type.
            if (sastResults.hasRemediations() && scmService.getScmType() != ScmType.GITLAB_SERVER) {
                List<SastFinding> findingsWithRemediation;
                // On the base branch with issue type "repo", both existing and new findings are
                // candidates; otherwise only new findings are. A null list counts as empty, so
                // with no findings an empty list is still passed on.
                if (isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    findingsWithRemediation =
                            Stream.concat(Optional.ofNullable(sastResults.getFindings()).orElse(List.of()).stream(),
                                            Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).stream()).
                                    filter(SastFinding::hasRemediation).toList();
                } else {
                    findingsWithRemediation = Optional.ofNullable(sastResults.getNewFindings()).orElse(List.of()).
                            stream().filter(SastFinding::hasRemediation).toList();
                }
                sastManager.updateRemediationPreviews(logContext, findingsWithRemediation, scmToken, scmRepoIdentifiers, commitId);
            }
               
            // The commit URL is reused by issue publishing, pull request comments and the check
            // run's extra data.
            Commit commit = scmService.getCommit(logContext, scmToken, scmRepoIdentifiers, commitId);
            String commitUrl = commit.getUrl();
            
            // Issues are published only for the base branch; other branches only log the skip.
            if(isBaseBranch) {
            	sastManager.publishIssues(logContext, sastResults, branchName, scmToken, scmRepoIdentifiers,
                      lorleRixIdentifiers.getWssUrl(), lorleRixIdentifiers.getUserKey(), repoSettings, commitUrl);
            } else {
                logger.info(logContext, String.format("Skipping publishing of SAST issue for non-base branch: %s", branchName));
            }

            // Comments go only to non-base branches, and only when remediations exist or either
            // suppression mode is on. For example, a feature branch with direct suppression
            // enabled gets comments even with no remediations.
            boolean pullRequestCommentsActive = (sastResults.hasRemediations() || sastResults.isSuppressionEnabled() ||
                    sastResults.isSuppressionRequestEnabled());
            if (!isBaseBranch && pullRequestCommentsActive) {
                sastManager.updateComments(logContext, sastResults, scmToken, scmRepoIdentifiers.withBranch(branchName), baseBranch, commitId, commitUrl);
            }

            // A failed metadata update is logged but leaves the message result as SUCCESS.
            boolean result = sastManager.updateScanRepoMetadata(logContext, connectionData, lorleRixIdentifiers, scanId, msg);
            if(!result) {
                logger.warn(logContext, "Failed to update SAST Scan Repo metadata for scan id: " + scanId);
            }

            // An initial scan takes precedence over the vulnerability count and always marks the
            // extra data as base branch. A non-initial scan with more than zero vulnerabilities
            // uses the real branch flag. Otherwise the result is NO_VULNERABILITIES, carrying only
            // the branch names.
            SastCheckRunType sastCheckRunType  = SastCheckRunType.NO_VULNERABILITIES;
            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setBranchName(branchName);
            checkRunExtraData.setBaseBranchName(baseBranch);
            if(sastResults.isInitialScan()){
                sastCheckRunType = SastCheckRunType.INITIAL_SCAN;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(true);
                checkRunExtraData.setSastScanResults(sastResults);
            }else if(sastResults.getTotalVulnerabilities() > 0) {
                sastCheckRunType = SastCheckRunType.FOUND_VULNERABILITIES;
                checkRunExtraData.setCommitUrl(commitUrl);
                checkRunExtraData.setBaseBranch(isBaseBranch);
                checkRunExtraData.setSastScanResults(sastResults);

            }
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, sastCheckRunType, checkRunExtraData);
        } catch (RateLimitException ex) {
            // Rate-limit failures are retried after the exception's delay without recording a fail
            // reason or marking the check run FAILED.
            logger.warn(logContext, ex.getMessage());
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            // The exception is logged here, so handleError is called with addErrorLog false to
            // avoid logging it twice; the full stack trace goes into the fail reason.
            logger.error(logContext,"Failed to handle publish issues request due to an unexpected exception.", ex);

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();

            handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, "Exception: " + ex.getMessage() 
                + ", StackTrace: " + sStackTrace, false);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        // Reached only by paths that do not return early, that is, by success, rate-limit retry
        // and unexpected exceptions.
        logger.info(logContext,"Finished handling SAST results queue message [PROCESSING_TIME="
                + (System.currentTimeMillis() - startTime) + ";" + "HANDLE_MESSAGE_RESULT=" + results + "]");
        return results;
    }

    /**
     * Convenience overload that always logs the error message before recording it.
     */
    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId,
                             String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                             RepositorySettings repoSettings, String errorMessage) {

        handleError(msg, logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, errorMessage, true);
    }

    private void handleError(PublishSastResultsMsg msg, ScmLogContext logContext, String commitId,
                             String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                             RepositorySettings repoSettings, String errorMessage, boolean addErrorLog) {
        if (addErrorLog) {
            logger.error(logContext, errorMessage);
        }
        // Stored under the key "failReason", replacing any earlier value on the same message.
        msg.getExtraProperties().put("failReason", errorMessage);

        // All four values must be known to address a check run. A failure before the token is
        // obtained, for example, only records the reason.
        if (scmToken != null && scmRepoIdentifiers != null  && commitId != null && repoSettings != null) {
            updateCheckRun(logContext, commitId, scmToken, scmRepoIdentifiers, repoSettings, SastCheckRunType.FAILED,
                    new CheckRunExtraData());
        }
    }

    /**
     * Looks up a check run by name on the commit and updates it when it has a non-blank id;
     * otherwise it creates one. Repeated messages for the same commit therefore update one check
     * run instead of adding duplicates.
     */
    private void updateCheckRun(ScmLogContext logContext,
                                String commitId,
                                String scmToken,
                                ScmRepoIdentifiers scmRepoIdentifiers,
                                RepositorySettings repoSettings,
                                SastCheckRunType sastCheckRunType,
                                CheckRunExtraData checkRunExtraData) {

        // The repository setting selects one of two fixed check run names. Both lookup and
        // creation use the selected name, so changing the setting makes later runs create a new
        // check instead of updating the old one.
        String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Code Security Check" : "Mend Code Security Check";

        // Search for an existing CheckRun, with same name
        CheckRun checkRun = scmService.getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunName);
        if (checkRun != null && !StringUtils.isBlankOrWhitespace(checkRun.getId())) {
            scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRun.getId(),sastCheckRunType, checkRunExtraData);
        } else {
            scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, sastCheckRunType, checkRunExtraData);
        }

    }


}
