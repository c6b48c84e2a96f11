/*
 * Consumes queued check-run-created messages and, on each delivery, decides whether the check run
 * named in the message has finished, has run too long, or needs more waiting. The constructor
 * reads the queue name and time limits from configuration. init builds the queue consumer,
 * runModule starts it and stop stops it, so init must run before runModule. handleMessage resolves
 * an installation token, checks the rate limit, loads repository settings and fetches the check
 * run. It then returns SUCCESS, RETRY, RETRY_AFTER_INCREASING_PAUSE or FAILED_UPDATE_MESSAGE to
 * the consumer. A run queued past its type's limit is marked failed, and a run that names a
 * previous check run is given that run's outcome through handlePrevCheckRun.
 */
package com.valsanor.bolt.module.checkrun.timeout;

import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunOutput;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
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
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

public class CheckRunTimeoutModule extends BaseModule implements QueueMessageHandler<CheckRunCreatedMsg> {

    /**
     * Configuration key for the queue to consume, falling back to the default on the next line.
     */
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";
    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";

    private static final String VULNERABILITY_CHECK_RUN_TIMEOUT_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.in.seconds";
    /**
     * 6 * 60 * 60 = 21600 seconds, or six hours. It is compared against how long the message has
     * been queued since insertion, not against the check run's own timestamps.
     */
    public static final int VULNERABILITY_CHECK_RUN_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 6 * 60 * 60;

    /**
     * Despite its name, this key supplies the SAST check-run time limit that
     * isMessageTooLongInQueue uses when the message type is sastScanCheckRun.
     */
    public static final String SAST_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "bolt4gh.sast.checkrun.timeout.in.seconds";
    public static final int SAST_CHECK_RUN_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 6 * 60 * 60;

    public static final String MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.queue.message.visibility.timeout.in.seconds";
    /**
     * 30 * 60 = 1800 seconds. init passes this visibility timeout to the queue consumer.
     */
    public static final int MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 30 * 60;

    public static final String PREV_CHECKRUN_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.prev.checkrun.queue.message.visibility.timeout.in.seconds";
    /**
     * Delay of 60 seconds set as the manual retry visibility when a previous check run is still
     * running.
     */
    public static final int PREV_CHECKRUN_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE = 60;

    /**
     * Stays null until init, and stays null if the factory returns none; each lifecycle method
     * checks for null first.
     */
    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ScmService scmService;
    private RepoConfigurationManager configMgr;
    private RateLimitManager rateLimitManager;
    /**
     * The four limits below are read once in the constructor and then never change.
     */
    private int vulnerabilityCheckRunTimeoutInSeconds;
    private int sastCheckRunTimeoutInSeconds;
    private int messageVisibilityTimeoutInSeconds;
    private int prevCheckRunMessageVisibilityTimeoutInSeconds;

    /**
     * Looks up shared collaborators in the container but creates its own RateLimitManager and
     * RepoConfigurationManager. Every limit falls back to its default constant when the key is
     * absent.
     */
    public CheckRunTimeoutModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);

        queueFactory = ioc.get(QueueFactory.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(CheckRunTimeoutModule.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        queueName = config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY, CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        scmService = ioc.get(ScmService.class);
        rateLimitManager = new RateLimitManager(ioc);
        configMgr = new RepoConfigurationManager(ioc);
        vulnerabilityCheckRunTimeoutInSeconds = config.getInt(VULNERABILITY_CHECK_RUN_TIMEOUT_IN_SECONDS_KEY, VULNERABILITY_CHECK_RUN_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
        sastCheckRunTimeoutInSeconds = config.getInt(SAST_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY, SAST_CHECK_RUN_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
        messageVisibilityTimeoutInSeconds = config.getInt(MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY, MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
        prevCheckRunMessageVisibilityTimeoutInSeconds = config.getInt(PREV_CHECKRUN_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_KEY, PREV_CHECKRUN_MESSAGE_VISIBILITY_TIMEOUT_IN_SECONDS_DEFAULT_VALUE);
    }

    @Override
    public void init() {
        // Registers this module as the message handler, so each delivered message reaches
        // handleMessage. If no consumer is returned, the module runs without consuming anything.
        this.queueConsumer = queueFactory.getQueueConsumer(this, queueName, messageVisibilityTimeoutInSeconds);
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
        // The consumer is stopped first, so no new message is handled after the handler has been
        // told the module stopped.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }
        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(CheckRunCreatedMsg msg) {
        HandleMessageResults results;
        // Created before the try block so both catch blocks can log with whatever context has been
        // set by then.
        ScmLogContext logContext = new ScmLogContext();
        try {
            // Restores the log context carried in the message, so these log lines join the ones
            // written by the producer.
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }
            String owner = msg.getOwner();
            String repoName = msg.getRepoName();
            String checkRunId = msg.getCheckRunId();
            String commitId = msg.getCommitId();
            String type = msg.getType();
            // Fetched before the blank check below. A failure here lands in the generic catch and
            // ends as FAILED_UPDATE_MESSAGE with a stack trace, not as a retry.
            String token = scmService.getInstallationAccessToken(logContext, msg.getInstallationId(), msg.getAppId(), msg.getSecretName());
            logContext.setOwner(owner);
            logContext.setRepo(repoName);
            logContext.setInstallationId(msg.getInstallationId());
            logger.info(logContext, "Start handling " + type + " CheckRun Created msg");
            // When the identifiers or the token fail the blank check, the message is failed with a
            // reason recorded instead of being retried.
            if (!StringUtils.isNotBlanks(owner, repoName, checkRunId, commitId, token)) {
                logger.error(logContext, "Failed to handle check run timeout");
                updateMessageFailReason(msg, "Failed to handle check run timeout");
                results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            } else {
                // Can throw RateLimitException, which the first catch turns into a retry delayed
                // by the exception's own delay.
                rateLimitManager.validateRateLimit(logContext, token, msg.getInstallationId());
                ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(msg.getInstallationId(), owner, repoName);
                IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, token, scmRepoIdentifiers);
                RepositorySettings repoSettings = settings.getRepositorySettings();
                CheckRun checkRun = scmService.getCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, checkRunId);
                // A check run that cannot be found counts as a failure, not a retry, so the
                // message is not polled again.
                if (checkRun == null) {
                    logger.warn(logContext, "Check run does not exist. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                    updateMessageFailReason(msg, "Check run does not exist. checkRunId: " + checkRunId + ", commitId: " + commitId);
                    results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                } else if (checkRun.getStatus() == CheckRunStatusType.COMPLETED || checkRun.getStatus() == CheckRunStatusType.FAILED) {
                    if (!isInProgressRerunCheckRunSummary(checkRun)) {
                        logger.info(logContext, " Check run completed on its own. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                        results = HandleMessageResults.SUCCESS;
                    } else {
                        // Example: a message inserted seven hours ago has waited 25200 seconds,
                        // which exceeds the default 21600. The run is marked failed and the
                        // message ends with SUCCESS.
                        if (isMessageTooLongInQueue(logContext, msg.getInsertionDate(), type)) {
                            logger.warn(logContext, "Check run took too long. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                                CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
                                checkRunExtraData.setExistingUser(msg.getExistingUser());
                                checkRunExtraData.setBranchName(msg.getBranchName());
                                checkRunExtraData.setPrId(msg.getPrId());
                                // Only the type string sastScanCheckRun, in any case, picks the
                                // SAST failure template. Any other type, including null, uses the
                                // vulnerability template.
                                if ("sastScanCheckRun".equalsIgnoreCase(type)) {
                                    scmService.updateCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, checkRunId, SastCheckRunType.FAILED, checkRunExtraData);
                                } else {
                                    scmService.updateCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, checkRunId, VulnerabilityCheckRunType.FAILED, checkRunExtraData);
                                }
                            results = HandleMessageResults.SUCCESS;
                        } else {
                            // When the message carries a previous check run, the outcome depends
                            // on that run instead of a plain retry.
                            if (msg.getPreviousCheckRun() != null) {
                                results = handlePrevCheckRun(logContext, msg, token, scmRepoIdentifiers, repoSettings);
                            } else {
                                logger.info(logContext, "Check run not completed, but had not timed out yet. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                                // Plain retry: the message becomes visible again after the
                                // consumer's visibility timeout and is checked again.
                                results = HandleMessageResults.RETRY;
                            }
                        }
                    }
                } else {
                    // Any status other than completed or failed, meaning the run is still going,
                    // uses the same timeout logic as the rerun branch above.
                    if (isMessageTooLongInQueue(logContext, msg.getInsertionDate(), type)) {
                        logger.warn(logContext, "Check run took too long. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
                            checkRunExtraData.setExistingUser(msg.getExistingUser());
                            checkRunExtraData.setBranchName(msg.getBranchName());
                            checkRunExtraData.setPrId(msg.getPrId());
                            if ("sastScanCheckRun".equalsIgnoreCase(type)) {
                                scmService.updateCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, checkRunId, SastCheckRunType.FAILED, checkRunExtraData);
                            } else {
                                scmService.updateCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, commitId, checkRunId, VulnerabilityCheckRunType.FAILED, checkRunExtraData);
                            }
                        results = HandleMessageResults.SUCCESS;
                    } else {
                        if (msg.getPreviousCheckRun() != null) {
                            results = handlePrevCheckRun(logContext, msg, token, scmRepoIdentifiers, repoSettings);
                        } else {
                            logger.info(logContext, "Check run not completed, but had not timed out yet. type: " + type + " checkRunId: " + checkRunId + ", commitId: " + commitId);
                            results = HandleMessageResults.RETRY;
                        }
                    }
                }
            }


        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The retry waits for the delay reported by the rate limiter rather than the default
            // visibility timeout.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle handle check run timeout request due to an unexpected exception.", ex);
            // The full stack trace is rendered to a string so it can be stored in the message's
            // failReason along with the exception text.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            updateMessageFailReason(msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        return results;
    }

    /**
     * Looks up the previous check run by its own id and head SHA. It returns FAILED_UPDATE_MESSAGE
     * if that run is missing, RETRY_AFTER_INCREASING_PAUSE while it is unfinished, and SUCCESS
     * once its outcome has been reported on the current run.
     */
    private HandleMessageResults handlePrevCheckRun(LogContext logContext, CheckRunCreatedMsg msg, String token, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
        String checkRunId = msg.getCheckRunId();
        String commitId = msg.getCommitId();
        String type = msg.getType();
        String prevCheckRunId = msg.getPreviousCheckRun().getId();
        String prevCommitId = msg.getPreviousCheckRun().getHeadSha();
        // Uses the previous run's head SHA, not the current commit, since the previous run belongs
        // to an earlier commit.
        CheckRun prevCheckRun = scmService.getCheckRun(logContext, token, scmRepoIdentifiers, repoSettings, prevCommitId, prevCheckRunId);
        if (prevCheckRun == null) {
            logger.warn(logContext, "Prev check run does not exist. type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                    + ", prevCheckRunId: " + prevCheckRunId + ", prevCommitId: " + prevCommitId);
            updateMessageFailReason(msg, "Prev check run does not exist. checkRunId: " + checkRunId + ", commitId: " + commitId
                    + ", prevCheckRunId: " + prevCheckRunId + ", prevCommitId: " + prevCommitId);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Only a finished previous run is reported. If its conclusion is FAILURE or SUCCESS, the
        // current run gets PREV_CHECK_RUN_STATUS with the previous run attached; any other
        // conclusion, including null, gives NEUTRAL.
        if (prevCheckRun.getStatus() == CheckRunStatusType.FAILED || prevCheckRun.getStatus() == CheckRunStatusType.COMPLETED) {
            // get prev license check run when license violations are enabled
            CheckRun previousLicenseCheckRun = null;
            // The license check run is looked up only when license violations are enabled. It is
            // found by name on the previous head SHA, and the name depends on the repository's
            // check-name setting.
            if (repoSettings.getScanSettings().isEnableLicenseViolations()) {
                previousLicenseCheckRun = scmService.getCheckRunByName(logContext,
                        token, scmRepoIdentifiers, repoSettings, prevCheckRun.getHeadSha(),
                        repoSettings.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check");
            }
            // Prev check run ended with a failure or success conclusion
            if (Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS).contains(prevCheckRun.getConclusion())) {
                logger.info(logContext, "Prev check run status: " + prevCheckRun.getConclusion() + ". type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                        + ", prevCheckRunId: " + prevCheckRunId + ", prevCommitId: " + prevCommitId);
                CheckRunExtraData data = new CheckRunExtraData();
                data.setPreviousCheckRun(prevCheckRun);

                // Updates the existing current check run rather than creating one, passing the
                // previous run in the extra data.
                scmService.updateCheckRun(logContext, token, scmRepoIdentifiers,
                        repoSettings, commitId, checkRunId, VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS, data);

            } else {
                logger.info(logContext, "Prev check run completed on. type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                        + ", prevCheckRunId: " + prevCheckRunId + ", prevCommitId: " + prevCommitId);

                // Empty extra data, because no previous outcome is reported for a conclusion other
                // than FAILURE or SUCCESS.
                CheckRunExtraData data = new CheckRunExtraData();
                scmService.updateCheckRun(logContext, token, scmRepoIdentifiers,
                        repoSettings, commitId, checkRunId, VulnerabilityCheckRunType.NEUTRAL, data);
            }

            // For license checks a new check run is created on the current commit, since the
            // message tracks only the vulnerability or SAST run.
            if (previousLicenseCheckRun != null &&
                    Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS).contains(previousLicenseCheckRun.getConclusion())) {
                logger.info(logContext, "Prev license check run status " + previousLicenseCheckRun.getConclusion() + ". type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                        + ", prevCheckRunId: " + previousLicenseCheckRun.getId() + ", prevCommitId: " + prevCommitId);
                CheckRunExtraData data = new CheckRunExtraData();
                data.setPreviousCheckRun(previousLicenseCheckRun);

                scmService.createCheckRun(logContext, token, scmRepoIdentifiers,
                        repoSettings, commitId, LicenseCheckRunType.PREV_CHECK_RUN_STATUS, data);
            } else if (previousLicenseCheckRun != null) {
                // Reached only when a previous license run was found whose conclusion is not
                // FAILURE or SUCCESS. If no license run was found, no license run is created.
                logger.info(logContext, "Prev license check run completed on. type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                        + ", prevCheckRunId: " + previousLicenseCheckRun.getId() + ", prevCommitId: " + prevCommitId);
                scmService.createCheckRun(logContext, token, scmRepoIdentifiers,
                        repoSettings, commitId, LicenseCheckRunType.NEUTRAL, new CheckRunExtraData());
            }

        } else {
            logger.info(logContext, "Check run not completed, but had not timed out yet. type: " + type + ", checkRunId: " + checkRunId + ", commitId: " + commitId
                    + ", prevCheckRunId: " + prevCheckRunId + ", prevCommitId: " + prevCommitId);
            // A short fixed delay of 60 seconds by default is set before the next poll of the
            // still-running previous run.
            msg.setManualRetryVisibilityTimeoutInSeconds(prevCheckRunMessageVisibilityTimeoutInSeconds);
            return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
        }
        // Reached only after a finished previous run has been reported.
        return HandleMessageResults.SUCCESS;
    }

    private void updateMessageFailReason(CheckRunCreatedMsg msg, String failReason) {
        // The reason is stored only when the message has an extra-properties map; otherwise it is
        // dropped without notice.
        if (msg.getExtraProperties() != null) {
            msg.getExtraProperties().put("failReason", failReason);
        }
    }

    private boolean isMessageTooLongInQueue(LogContext logContext, Date insertionDate, String checkrunType) {
        // A message without an insertion date never counts as timed out, so it can keep retrying.
        if (insertionDate == null) {
            logger.info(logContext, "Message has no insertion date!");
            return false;
        }
        // Truncates to whole seconds: 90500 ms of waiting becomes 90 seconds. An insertion date in
        // the future gives a negative wait, which never exceeds a limit.
        long msgWaitingTime = TimeUnit.SECONDS.convert(new Date().getTime() - insertionDate.getTime(), TimeUnit.MILLISECONDS);
        logger.info(logContext, "Message is waiting " + msgWaitingTime + " seconds in queue");
        if ("sastScanCheckRun".equalsIgnoreCase(checkrunType)) {
            // The comparison is strictly greater, so a wait of exactly 21600 seconds has not yet
            // timed out under the default limit.
            return msgWaitingTime > sastCheckRunTimeoutInSeconds;
        }
        return msgWaitingTime > vulnerabilityCheckRunTimeoutInSeconds;
    }

    private boolean isInProgressRerunCheckRunSummary(CheckRun checkRun) {
        // A missing output or summary counts as not a rerun, so such a completed run is treated as
        // finished.
        String summary = Optional.ofNullable(checkRun.getOutput()).map(CheckRunOutput::getSummary).orElse(null);
        return summary != null && summary.contains("IN_PROGRESS_RERUN");
    }

}
