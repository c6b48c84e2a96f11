/*
 * Consumes B4GScanInitiatedMsg queue messages and turns finished scan results into SCM issues,
 * remediation input and vulnerability/license check runs. Construction reads configuration and
 * builds the managers, init creates the queue consumer, runModule starts it and stop stops it. For
 * each message, handleMessage resolves org identifiers and then either polls the scan request
 * state (SCAN_INITIATE) or publishes at once (ALERTS_UPDATED); both paths end in
 * publishAlertsIssue. The message's extra properties act as shared state: steps rewrite owner,
 * repository, ids and branch name that later steps read, and failures record a fail reason there.
 * The returned HandleMessageResults tells the consumer whether to succeed, retry or fail the
 * message.
 */
package com.valsanor.bolt.op.issues.publisher;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.valsanor.bolt.logs.ApplicationLogContext;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.CheckRunManager;
import com.valsanor.bolt.manager.IssueManager;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.ReachabilityManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.SecurityDashboardManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.queue.B4GScanInitiatedMsg;
import com.valsanor.bolt.model.scan.results.queue.PublishIssuesMsgType;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.AlertService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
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
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/***
 * <p>
 * This module receives events of type {@link PublishIssuesMsgType} from a queue and creates issues and remediate PR.
 * </p>
 * <p>
 * The issues can be created after a WS scan was initiated or alerts where updated in WS, the event messages are
 * similar except the type name. After a scan initiated event the event type will be {@link
 * PublishIssuesMsgType#SCAN_INITIATE} and it will be handled differently than alerts updated event {@link
 * PublishIssuesMsgType#ALERTS_UPDATED}.
 * </p>
 */
public class IssuesPublisherModule extends BaseModule implements QueueMessageHandler<B4GScanInitiatedMsg> {
    /**
     * Default limit in milliseconds (10 * 60 * 1000 = 600,000) used by isMessageTooLongInQueue: a
     * scan request reported as FAILED is retried until the message is older than this, and only
     * then fails for good.
     */
    public static final int FAILED_MESSAGE_IN_QUEUE_LIMIT_DEFAULT = 10 * 60 * 1000; // 10 Minutes
    /**
     * Default retry count handed to the queue consumer in init, so it bounds how often a RETRY
     * result can bring the same message back.
     */
    public static final int MESSAGE_IN_QUEUE_MAX_RETRIES_DEFAULT = 500; // 500 retries at most
    /**
     * Configuration key for the consumed queue name; the first constructor falls back to the
     * default on the next line, while the second constructor takes the name directly.
     */
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY = "bolt4gh.queue.publish.alerts.name";
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT = "b4gpublishresults";
    /**
     * Master switch for issue creation, read from this key, its default or the environment
     * variable on the next lines; when false, shouldPublishVulnerabilityIssues returns false and
     * issueless remediation turns on for base branches.
     */
    private static final String BOLT_CREATE_ISSUES_KEY = "bolt.create.issues";
    private static final String BOLT_CREATE_ISSUES_ENV_VAR_NAME = "WS_CREATE_ISSUES";
    private static final boolean BOLT_CREATE_ISSUES_DEFAULT = true;
    /**
     * Application id used by getInstallationProp only when the message carries no SCM application
     * id.
     */
    private static final String GH_APPLICATION_ID = "gh.application.id";
    /**
     * Configured secret name for access-token requests; when absent, getInstallationProp uses the
     * message's user org token instead.
     */
    private static final String GH_PRIVATE_KEY = "github.private.key";
    private static final String FAILED_MESSAGE_IN_QUEUE_LIMIT = "failed.message.in.queue.limit";
    private static final String MESSAGE_IN_QUEUE_MAX_RETRIES = "message.in.queue.max.retries";
    /**
     * Issueless remediation flag; initializeMembers forces it true for ScmType.AZURE_DEVOPS
     * whatever the configured value.
     */
    private static final String BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME = "WS_ISSUELESS_REMEDIATION";
    private static final String BOLT_ISSUELESS_REMEDIATION_KEY = "bolt.issueless.remediation";
    private static final boolean BOLT_ISSUELESS_REMEDIATION_DEFAULT = true;
    /**
     * When enabled, base-branch publishing first checks that the project found by unique
     * repository id and branch has the same token as the message, and fails the message otherwise.
     */
    private static final String MEND_VALIDATE_BASE_BRANCH_PROJECTS_ENV_VAR_NAME = "MEND_VALIDATE_BASE_BRANCH_PROJECTS";
    private static final String MEND_VALIDATE_BASE_BRANCH_PROJECTS_KEY = "bolt.validate.base.branch.projects";
    private static final boolean MEND_VALIDATE_BASE_BRANCH_PROJECTS_DEFAULT = true;
    /**
     * Turns on extra log lines about why a license check run was or was not created; it never
     * changes the result.
     */
    private static final String MEND_EXTRA_LICENSE_CHECK_LOGS_ENV_VAR_NAME = "MEND_EXTRA_LICENSE_CHECK_LOGS";
    private static final String MEND_EXTRA_LICENSE_CHECK_LOGS_KEY = "mend.extra.license.check.logs";
    private static final boolean MEND_EXTRA_LICENSE_CHECK_LOGS_DEFAULT = false;
    /**
     * Configuration key whose value is stored in appKey and passed unchanged to
     * remediateManager.forwardWsScanRepoWebhook.
     */
    private static final String BB_APP_KEY = "bb.app.key";
    /**
     * Shared Gson instance used to parse the SCA and pre-step-builder result JSON carried in the
     * message.
     */
    public static final Gson GSON = new Gson();
    /**
     * Static formatter shared by all instances; initializeMembers sets its time zone to UTC on
     * each construction.
     */
    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("YYYY-MM-dd'T'HH:mm:ss'Z'");
    /**
     * Stays null until init; runModule and stop check for null, so calling them before init does
     * nothing to the queue.
     */
    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private ScmService scmService;
    private AgentService wsAgentService;
    private ProjectService projectService;
    private LorleRixIdentifiersService wsIdentifiersService;
    private IssueManager issueManager;
    private RemediateManager remediateManager;
    private CheckRunManager checkRunManager;
    private SecurityDashboardManager securityDashboardManager;
    private RepoConfigurationManager configManager;
    private ReachabilityManager reachabilityManager;
    private RateLimitManager rateLimitManager;
    private AlertService alertService;
    /**
     * Milliseconds, compared against the message's age in publishScanAlerts through
     * isMessageTooLongInQueue.
     */
    private int failedMessageInQueueLimit;
    private int messageInQueueMaxRetries;
    private boolean createIssues;
    /**
     * Passed to the queue consumer; zero when built through the configuration-driven constructor.
     */
    private int sleepAfterEmptyMessageInSeconds;
    /**
     * True when configured or when the SCM type is ScmType.AZURE_DEVOPS; read by
     * isIssuelessRemediationActive together with createIssues.
     */
    private boolean issuelessRemediationEnabled;
    private String appKey;
    private boolean validateBaseBranchProjects;
    private boolean extraLicenseCheckLogs;

    /**
     * Configuration-driven constructor: the queue name comes from configuration with a default,
     * and the consumer gets no sleep after an empty message.
     */
    public IssuesPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) {
        super(moduleHandler);
        initializeMembers(ioc);
        queueName = config.getString(BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY, BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT);
        sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Constructor with an explicit queue name and sleep time, so the configuration lookup for the
     * queue name is skipped; all other members are set up the same way.
     */
    public IssuesPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName,
            int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * Pulls services from the container and builds one of each manager per module instance;
     * scmService must be fetched before the issueless remediation flag is computed, because that
     * line asks it for the SCM type.
     */
    private void initializeMembers(IocContainer ioc) {
        queueFactory = ioc.get(QueueFactory.class);
        scmService = ioc.get(ScmService.class);
        wsAgentService = ioc.get(AgentService.class);
        alertService = ioc.get(AlertService.class);
        projectService = ioc.get(ProjectService.class);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        issueManager = new IssueManager(ioc);
        remediateManager = new RemediateManager(ioc);
        securityDashboardManager = new SecurityDashboardManager(ioc);
        checkRunManager = new CheckRunManager(ioc);
        configManager = new RepoConfigurationManager(ioc);
        reachabilityManager = new ReachabilityManager(ioc);
        rateLimitManager = new RateLimitManager(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(IssuesPublisherModule.class);
        config = ioc.get(ConfigurationMgr.class);
        // Both limits fall back to the defaults above when the keys are absent.
        failedMessageInQueueLimit = config.getInt(FAILED_MESSAGE_IN_QUEUE_LIMIT, FAILED_MESSAGE_IN_QUEUE_LIMIT_DEFAULT);
        messageInQueueMaxRetries = config.getInt(MESSAGE_IN_QUEUE_MAX_RETRIES, MESSAGE_IN_QUEUE_MAX_RETRIES_DEFAULT);
        createIssues = config.getBoolean(BOLT_CREATE_ISSUES_KEY, BOLT_CREATE_ISSUES_DEFAULT,
                BOLT_CREATE_ISSUES_ENV_VAR_NAME);
        // Example: with the configured value false and ScmType.AZURE_DEVOPS, the OR makes the flag
        // true, so remediation webhooks are still forwarded for base branches.
        issuelessRemediationEnabled = config.getBoolean(BOLT_ISSUELESS_REMEDIATION_KEY,
                BOLT_ISSUELESS_REMEDIATION_DEFAULT, BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME) ||
                scmService.getScmType() == ScmType.AZURE_DEVOPS;
        // Read without a default; the value is only forwarded to the remediation webhook.
        appKey = config.getString(BB_APP_KEY);
        validateBaseBranchProjects = config.getBoolean(MEND_VALIDATE_BASE_BRANCH_PROJECTS_KEY,
                MEND_VALIDATE_BASE_BRANCH_PROJECTS_DEFAULT, MEND_VALIDATE_BASE_BRANCH_PROJECTS_ENV_VAR_NAME);
        extraLicenseCheckLogs = config.getBoolean(MEND_EXTRA_LICENSE_CHECK_LOGS_KEY,
                MEND_EXTRA_LICENSE_CHECK_LOGS_DEFAULT, MEND_EXTRA_LICENSE_CHECK_LOGS_ENV_VAR_NAME);

        // The formatter is static, so this sets the time zone on the one instance that all modules
        // share.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void init() {
        // Builds the consumer with this module as its handler, so each received message reaches
        // handleMessage; retry limit and post-empty sleep come from the fields set by the
        // constructors.
        queueConsumer = queueFactory
                .getQueueConsumer(this, queueName, 0, messageInQueueMaxRetries, sleepAfterEmptyMessageInSeconds);
        // When the factory returns no consumer, the module stays idle and the null checks in
        // runModule and stop keep them from failing.
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // The handler is told the module is running before consumption begins.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    /**
     * Stops consumption first and only then reports the module as stopped to the handler.
     */
    @Override
    public void stop() {
        if (queueConsumer != null) {
            queueConsumer.stop();
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    /**
     * Entry point for each queue message. Non-blank org token, product token and project name are
     * required; identifiers are resolved by installation id for ScmType.BITBUCKET_CLOUD or by user
     * org token and collection id otherwise. Then the message type chooses the path.
     * RateLimitException becomes RETRY with a delay, and any other exception becomes
     * FAILED_UPDATE_MESSAGE with the stack trace stored as the fail reason.
     */
    @Override
    public HandleMessageResults handleMessage(B4GScanInitiatedMsg msg) {
        //Marking the current time for checking the exact time of processing an event.
        long startTime = System.currentTimeMillis();
        HandleMessageResults results;
        // Built before the try block so both catch blocks and the timing log can use it; building
        // it reads the extra properties, so a message without them fails before the try.
        ApplicationLogContext logContext = populateApplicationLogContext(msg);
        try {
            logger.info(logContext, "Start handling B4G msg");
            LorleRixIdentifiers lorleRixIdentifiers;

            // Any blank value here fails the message without contacting the identifiers service.
            if (StringUtils.isNotBlanks(msg.getOrgToken(), msg.getProductToken(), msg.getProjectName())) {
                // Collection id is the second underscore-separated part of the installation id, or
                // null when there is no underscore; see getCollectionId.
                String collectionId = getCollectionId(msg);
                LorleRixIdentifiersParameters lorleRixIdentifiersParameters;
                if (scmService.getScmType() == ScmType.BITBUCKET_CLOUD) {
                    String installationId = msg.getExtraProperties().getScmInstallationId();
                    lorleRixIdentifiersParameters = LorleRixIdentifiersParameters
                            .byInstallationId(installationId);
                } else {
                    lorleRixIdentifiersParameters = LorleRixIdentifiersParameters.byOrgAndCollection(msg
                            .getUserOrgToken(), collectionId);
                }

                lorleRixIdentifiers = wsIdentifiersService
                        .getLorleRixIdentifiers(logContext, lorleRixIdentifiersParameters);
                // An identifiers result in ERROR mode or without an org token fails at once; this
                // return skips both the failed check-run update below and the processing-time log.
                if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR ||
                        StringUtils.isBlankOrWhitespace(lorleRixIdentifiers.getOrgToken())) {
                    logger.error(logContext, "Failed to get Mend identifiers");
                    updateMessageFailReason(msg, "Failed to get Mend identifiers");
                    return HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }

                // The environment id found for the org is written back into the message.
                if (StringUtils.isNotBlankOrWhitespace(lorleRixIdentifiers.getWssEnvId())) {
                    logger.info(logContext, "EnvId: " + lorleRixIdentifiers.getWssEnvId());
                    msg.setEnvId(lorleRixIdentifiers.getWssEnvId());
                }

                // A message whose org token differs from the user org token is a shadow org: it
                // uses the shadow user key and is treated as a non-base branch in
                // publishAlertsIssue.
                boolean isShadowOrg = findIfShadowOrg(logContext, msg);

                if (msg.getType() == PublishIssuesMsgType.SCAN_INITIATE) {
                    results = publishScanAlerts(logContext, lorleRixIdentifiers, msg, isShadowOrg);
                } else if (msg.getType() == PublishIssuesMsgType.ALERTS_UPDATED) {
                    // Only ALERTS_UPDATED messages have the setup org token prefix stripped from
                    // installation and repository ids; example: setup token "s1" turns "s1_42"
                    // into "42". Check runs are not updated on this path.
                    removeOrgTokenFromMessageValues(msg, lorleRixIdentifiers.getSetupOrgToken());
                    results = publishAlertsIssue(logContext, lorleRixIdentifiers, msg, isShadowOrg, false);
                } else {
                    logger.error(logContext, "Not support publish issues request type");
                    updateMessageFailReason(msg, "Not supported publish issues request type");
                    results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
            } else {
                logger.error(logContext, "Failed to handle publish issues request");
                updateMessageFailReason(msg, "Failed to handle publish issues request");
                results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // Failures mark the check run FAILED except for ALERTS_UPDATED; RETRY and SUCCESS
            // leave it alone. This call is inside the try, so if it throws, the generic catch
            // replaces the result with FAILED_UPDATE_MESSAGE.
            if ((results == HandleMessageResults.FAILED || results == HandleMessageResults.FAILED_UPDATE_MESSAGE) &&
                    msg.getType() != PublishIssuesMsgType.ALERTS_UPDATED
            ) {
                updateCheckRunToFail(logContext, msg, null);
            }
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The consumer is asked to hide the message for the delay the rate limiter reported
            // before it is delivered again.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle publish issues request due to an unexpected exception.", ex);

            // The full stack trace is rendered to a string so it can be stored in the message's
            // fail reason along with the exception message.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();

            updateMessageFailReason(msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        // Kept in its own try so a failure while logging the processing time can never change the
        // result already chosen.
        try {
            long eventProcessTime = System.currentTimeMillis() - startTime;
            logger.info(logContext, "Finished handling issue sync queue message " +
                    "[PROCESSING_TIME=" + eventProcessTime + ";HANDLE_MESSAGE_RESULT=" + results + "]");
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to calculate event processing time", ex);
        }
        return results;
    }

    /**
     * update failReason of the message in queue
     */
    private void updateMessageFailReason(B4GScanInitiatedMsg msg, String failReason) {
        // Does nothing when the message has no extra properties, so callers need not check.
        if (msg.getExtraProperties() != null) {
            msg.getExtraProperties().setFailReason(failReason);
        }
    }

    /**
     * Uses String.replace, so every occurrence of "<orgToken>_" is removed, not only a leading
     * one; example: "tok_99" with orgToken "tok" becomes "99". Requires non-null extra properties.
     */
    private void removeOrgTokenFromMessageValues(B4GScanInitiatedMsg msg, String orgToken) {
        // remove the org token prefix from installationId and repositoryId
        String scmInstallationId = msg.getExtraProperties().getScmInstallationId();
        if (StringUtils.isNotBlank(scmInstallationId)) {
            scmInstallationId = scmInstallationId.replace(orgToken + "_", "");
            msg.getExtraProperties().setScmInstallationId(scmInstallationId);
        }

        String repoId = msg.getExtraProperties().getRepositoryId();
        if (StringUtils.isNotBlank(repoId)) {
            repoId = repoId.replace(orgToken + "_", "");
            msg.getExtraProperties().setRepositoryId(repoId);
        }
    }

    /**
     * Polls the scan request state. FINISHED publishes with check-run updates and then triggers
     * the security dashboard job; FAILED retries until the message is older than
     * failedMessageInQueueLimit; any other non-blank state retries; a null or blank state fails
     * the message. The user key follows the shadow-org choice.
     */
    private HandleMessageResults publishScanAlerts(ApplicationLogContext logContext,
                                                   LorleRixIdentifiers lorleRixIdentifiers,
                                                   B4GScanInitiatedMsg msg, boolean isShadowOrg)
            throws RateLimitException {
        HandleMessageResults result;
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wssUserKey =
                isShadowOrg ? lorleRixIdentifiers.getShadowUserKey() : lorleRixIdentifiers.getUserKey();
        RequestState requestState =
                wsAgentService.getRequestStateHandleSkipped(logContext, wssUrl, wssUserKey, msg.getOrgToken(),
                        msg.getProjectToken(), msg.getRequestToken());
        if (requestState != null && StringUtils.isNotBlank(requestState.getState())) {
            if (requestState.getState().equals("FINISHED")) {
                logger.info(logContext, "B4G scan request state is finished");
                // The dashboard job on the next call is triggered after publishing whatever result
                // publishing returned.
                result = publishAlertsIssue(logContext, lorleRixIdentifiers, msg, isShadowOrg, true);
                //Update the security dashboard with alerts
                publishAlertsToSecurityDashboard(logContext, msg);
            } else if (requestState.getState().equals("FAILED")) {
                // Example with the 600,000 ms default: a message inserted 11 minutes ago (660,000
                // ms) exceeds the limit and fails for good, while one 5 minutes old returns RETRY.
                if (isMessageTooLongInQueue(logContext, msg.getInsertionDate(), failedMessageInQueueLimit)) {
                    logger.info(logContext, "B4G scan request state is FAILED");
                    updateMessageFailReason(msg, "B4G scan request state is FAILED");
                    return HandleMessageResults.FAILED_UPDATE_MESSAGE;
                } else {
                    logger.info(logContext,
                            "B4G scan request state is failed - retrying. state: " + requestState.getState());
                    return HandleMessageResults.RETRY;
                }
            } else {
                logger.info(logContext,
                        "B4G scan request state is not finished - retrying. state: " + requestState.getState());
                return HandleMessageResults.RETRY;
            }
        } else {
            logger.warn(logContext, "Request State is Blank");
            updateMessageFailReason(msg, "Request State is Blank");
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        return result;
    }

    /**
     * Core publishing flow: gets an SCM access token and checks the rate limit, fixes up owner,
     * repository and branch in the message, loads the repository and integration settings, then
     * fetches alert data once and uses it for issues, issueless remediation and check runs. Early
     * returns are SUCCESS for archived repositories or branches that need no project,
     * RETRY_AFTER_INCREASING_PAUSE while suggested fixes are not ready, and FAILED_UPDATE_MESSAGE
     * with a fail reason for lookup or validation failures.
     */
    @VisibleForTesting
    protected HandleMessageResults publishAlertsIssue(
            ApplicationLogContext logContext,
            LorleRixIdentifiers lorleRixIdentifiers,
            B4GScanInitiatedMsg msg,
            boolean isShadowOrg,
            boolean updateCheckRun
    ) throws RateLimitException {
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wssUserKey =
                isShadowOrg ? lorleRixIdentifiers.getShadowUserKey() : lorleRixIdentifiers.getUserKey();
        String orgToken = msg.getOrgToken();

        // Installation id, application id and secret name come from the message with configuration
        // fallbacks; see getInstallationProp.
        GitHubAppInstallationProperties properties = getInstallationProp(msg);
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, properties.getGhInstallationId(),
                properties.getGitHubAppId(), properties.getSecretName());

        // Runs before the blank-token check; a RateLimitException here propagates to handleMessage
        // and becomes RETRY.
        rateLimitManager.validateRateLimit(logContext, scmAccessToken, properties.getGhInstallationId());

        if (StringUtils.isBlank(scmAccessToken)) {
            String failReason = "SCM Access token is not valid - skipping issue creation";
            logger.warn(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Base-branch handling follows only from the org: a non-shadow org means base branch.
        boolean isBaseBranch = !isShadowOrg;

        // May overwrite owner and repository in the message for ScmType.AZURE_DEVOPS and
        // ScmType.GITLAB_SERVER, so it must run before those values are read below.
        getRepoNameAndOwnerByRepoId(logContext, msg, scmAccessToken);

        if (isBaseBranch) {
            // May replace the message's branch name with the one derived from the project's entity
            // attributes.
            getRepoIdAndBranchName(logContext, msg, wssUrl, wssUserKey);
        }

        // Read only after the two rewrites above, so these are the corrected values.
        String owner = msg.getExtraProperties().getOwner();
        String repoName = msg.getExtraProperties().getRepository();
        String checkRunId = msg.getExtraProperties().getCheckRunId();
        String commitId = msg.getExtraProperties().getCommitId();
        String commitUrl = msg.getExtraProperties().getCommitUrl();
        String branchName = msg.getExtraProperties().getBranchName();
        String partialScanError = msg.getExtraProperties().getPartialScanError();
        String psbResults = msg.getExtraProperties().getPsbResults();
        String scaResults = msg.getExtraProperties().getScaResults();
        String projectToken = msg.getProjectToken();
        String productToken = msg.getProductToken();

        String collectionId = getCollectionId(msg);

        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(collectionId, owner, repoName);
        // Identifiers built here get the account id added below and are reused for settings,
        // issues and check runs.
        Repository repo = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);

        if (repo == null) {
            String failReason = "Could not find repository for owner: " + owner + ", repoName: " + repoName;
            logger.error(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // The repository's account id is required here and is later combined with the org token
        // into uniqueAccountId.
        String accountId = repo.getAccount().getId();
        scmRepoIdentifiers.setOwnerId(accountId);

        // Archived repositories end with SUCCESS, so the message is consumed without publishing
        // anything.
        boolean isArchived = repo.isArchived();
        if (isArchived) {
            logger.warn(logContext, "Issue synchronization skipped for archived repository.");
            return HandleMessageResults.SUCCESS;
        }

        if (!StringUtils.isNotBlanks(owner, repoName)) {
            String failReason = "Owner name or repository name are not valid - skipping publishing issues";
            logger.error(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        String repoId = repo.getId();
        String uniqueRepoId;
        // Example: for ScmType.GITHUB with setup org token "s1" and repository id "99",
        // uniqueRepoId is "s1_99"; for ScmType.AZURE_DEVOPS and ScmType.BITBUCKET_CLOUD the org
        // token is used as the prefix instead.
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS || scmService.getScmType() == ScmType.BITBUCKET_CLOUD) {
            uniqueRepoId = lorleRixIdentifiers.getOrgToken() + "_" + repoId;
        } else {
            uniqueRepoId = lorleRixIdentifiers.getSetupOrgToken() + "_" + repoId;
        }

        // Both a missing project and a token mismatch produce a fail reason, and either one ends
        // the message with FAILED_UPDATE_MESSAGE.
        if (isBaseBranch && validateBaseBranchProjects) {
            Project mendProject =
                    projectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, wssUserKey, uniqueRepoId,
                            branchName);
            String failReason = null;
            if (mendProject == null || mendProject.getToken() == null) {
                failReason = "Could not find Mend base branch project for repo id: " + uniqueRepoId + ", branchName: " +
                        branchName;
            } else if (!projectToken.equals(mendProject.getToken())) {
                failReason =
                        "Mend base branch project's token does not march the queue message. " + "Found project: " +
                                mendProject.getToken() + ", expected project: " + projectToken;
            }
            if (failReason != null) {
                logger.error(logContext, failReason);
                updateMessageFailReason(msg, failReason);
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
        }

        // Updating a check run needs both a check run id and a commit id; if either is blank the
        // update is turned off and processing continues.
        if (updateCheckRun && StringUtils.isBlank(checkRunId)) {
            logger.warn(logContext, "Check run id is null, unable to update check run");
            updateCheckRun = false;
        }
        if (updateCheckRun && StringUtils.isBlank(commitId)) {
            logger.warn(logContext, "Commit id is null, unable to update check run");
            updateCheckRun = false;
        }

        // The commit id is passed to the settings lookup only when the check run will be updated;
        // otherwise null is passed.
        String checkRunCommitId = updateCheckRun ? commitId : null;

        IntegrationSettings integrationSettings =
                configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, checkRunCommitId);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();

        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // On a configuration error the check run is marked failed with the settings already
        // loaded, but only when a commit is known.
        if (integrationSettings.shouldStopWorkFlow()) {
            updateMessageFailReason(msg, "Repo config error");
            if (checkRunCommitId != null) {
                updateCheckRunToFail(logContext, msg, repoSettings);
            }
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // The scan-error tag is refreshed when a check run is updated, or for a release branch on
        // any message type other than ALERTS_UPDATED.
        if (updateCheckRun ||
                (repoSettings.getScanSettings().isReleaseBranch(branchName) && !PublishIssuesMsgType.ALERTS_UPDATED.equals(msg.getType()))) {
            updateScanErrorTag(msg, logContext, wssUrl, isShadowOrg, wssUserKey, repoSettings.getStrictMode());
        }

        // The default-branch placeholder is replaced by the repository's real default branch for
        // branch checks and check-run data; the raw branchName is still used for issue and
        // release-branch decisions.
        String branchRealName = branchName;
        if (IssueUtils.DEFAULT_BRANCH_PLACEHOLDER.equals(branchRealName)) {
            branchRealName = repo.getDefaultBranch();
        }

        // calculate unique account id which consists of orgToken and accountId
        String uniqueAccountId = orgToken + "_" + accountId;

        // Base-org credentials are taken here; uniqueAccountId above joins org token and account
        // id, e.g. "o1" and "77" give "o1_77".
        String baseUserKey = lorleRixIdentifiers.getUserKey();
        String baseOrgToken = lorleRixIdentifiers.getOrgToken();

        // Zero-day handling runs only for base branches on ALERTS_UPDATED messages.
        if (isBaseBranch && PublishIssuesMsgType.ALERTS_UPDATED.equals(msg.getType())) {
            reachabilityManager.handleZeroDayScan(logContext, wssUrl, baseUserKey, msg, baseOrgToken, properties,
                    scmAccessToken, projectToken, true,
                    scmRepoIdentifiers, repo, repoSettings, branchRealName, orgToken, uniqueAccountId);
        }

        ScannerSettings scanSettings = repoSettings.getScanSettings();

        // A base branch that is not set to get its own project has its project attributes deleted
        // and ends with SUCCESS before any alerts are fetched.
        if (isBaseBranch && !scanSettings.shouldCreateWsProjectForBranch(repo.getDefaultBranch(), branchRealName)) {
            logger.warn(
                    logContext, "This branch " + branchRealName + " doesn\u2019t defined as a base branch");
            Project project = projectService.getProjectByToken(logContext, wssUrl, wssUserKey, orgToken, projectToken);
            projectService.deleteProjectAttributes(logContext, wssUrl, wssUserKey, project);
            return HandleMessageResults.SUCCESS;
        }

        // Readiness is checked only for SCAN_INITIATE on ScmType.GITHUB with
        // least-vulnerable-package settings enabled, DEPENDENCY issue type and a base branch; in
        // every other case it stays false and is passed on as such.
        Boolean isSuggestedFixReady = false;
        if (msg.getType() == PublishIssuesMsgType.SCAN_INITIATE &&
                scmService.getScmType() == ScmType.GITHUB &&
                repoSettings.getLeastVulnerablePackageSettings().isEnabled() &&
                IssueType.DEPENDENCY.equals(repoSettings.getIssueSettings().getIssueType()) &&
                isBaseBranch) {
            isSuggestedFixReady = alertService.isSuggestedFixReady(logContext, wssUrl, wssUserKey, projectToken);
            if (!isSuggestedFixReady) {
                logger.warn(logContext, "Retry message due to project suggested fixes not being ready.");
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }
        }

        // Disabling the vulnerability check run also skips the license check run and the code
        // insight report, since all three sit under updateCheckRun below.
        if (updateCheckRun && repoSettings.isVulnerabilityCheckRunDisabled()) {
            updateCheckRun = false;
        }

        CheckRun latestBaseBranchVulnerabilityCheckRun = null;
        String baseBranchWsProjectToken = null;
        String baseOrgWssUserKey = lorleRixIdentifiers.getUserKey();
        CheckRunDisplayMode displayMode = repoSettings.getCheckRunDisplayMode();
        // Only DIFF display mode on a non-base branch with a check-run update looks up the base
        // branch project token and its last check run for comparison.
        if (updateCheckRun && !isBaseBranch && displayMode == CheckRunDisplayMode.DIFF) {
            Pair<String, CheckRun> baseBranchDetails =
                    getBaseBranchDetails(logContext, scmAccessToken, scmRepoIdentifiers, commitId, wssUrl,
                            baseOrgWssUserKey, uniqueRepoId, repo.getDefaultBranch(), repoSettings);
            baseBranchWsProjectToken = baseBranchDetails.getKey();
            latestBaseBranchVulnerabilityCheckRun = baseBranchDetails.getValue();
        }

        boolean shouldPublishVulnerabilityIssues =
                shouldPublishVulnerabilityIssues(logContext, repoSettings, branchName, isBaseBranch);
        boolean shouldPublishLicenseIssues = shouldPublishLicenseIssues(logContext, repoSettings, branchName,
                isBaseBranch);
        // The license check run depends only on the scan setting, independent of whether license
        // issues are published.
        boolean shouldCreateLicenseCheckRun = scanSettings.isEnableLicenseViolations();

        boolean isIssuelessRemediationActive = isIssuelessRemediationActive(logContext, isBaseBranch);

        boolean enableReachability = scanSettings.isEnableReachability();
        // Alert data is fetched once for all later steps; license alerts are requested when
        // license issues or a license check run are needed.
        LorleRixScanResults lorleRixScanResults = issueManager.makeApiRequests(logContext, globalSettings,
                wssUrl, wssUserKey, orgToken, productToken,
                projectToken, true, shouldPublishLicenseIssues || shouldCreateLicenseCheckRun, isBaseBranch,
                lorleRixIdentifiers, branchName, globalSettings.isEnableCascadingPolicies(),
                isSuggestedFixReady, enableReachability, branchRealName);

        // Stays null unless publishIssues runs, which tells issueless remediation below whether it
        // must compute the issues itself.
        Map<String, VulnerabilityIssue> vulIssues = null;

        if (shouldPublishVulnerabilityIssues || shouldPublishLicenseIssues) {
            vulIssues = issueManager.publishIssues(
                    logContext,
                    scmAccessToken,
                    scmRepoIdentifiers,
                    wssUrl,
                    wssUserKey, lorleRixScanResults,
                    commitUrl,
                    null,
                    isBaseBranch,
                    true,
                    ScmApplicationType.fromScmType(scmService.getScmType()),
                    projectToken,
                    productToken,
                    orgToken,
                    shouldPublishVulnerabilityIssues,
                    shouldPublishLicenseIssues, integrationSettings,
                    uniqueRepoId, lorleRixIdentifiers);
        }

        CvssDisplayMode cvssDisplayMode = globalSettings.getCvssDisplayMode();


        // Issueless remediation for base branches: computes vulnerability issues if they were not
        // published, updates the project publish date, gathers the repository's SCM vulnerability
        // issues only when no separate issue repository is configured, calculates the remediation
        // feed and forwards the webhook.
        if (isIssuelessRemediationActive) {
            if (vulIssues == null) {
                String defaultBranch = repo.getDefaultBranch();
                vulIssues = issueManager
                        .getVulnerabilityIssues(logContext, wssUrl, wssUserKey, lorleRixScanResults, uniqueRepoId,
                                projectToken, productToken, orgToken, repoName, defaultBranch, cvssDisplayMode,
                                lorleRixIdentifiers, repoSettings, remediateManager, null, integrationSettings);
            }

            projectService.updateProjectPublishDate(logContext, wssUrl, wssUserKey, projectToken);

            List<Issue> scmIssues = new ArrayList<>();
            if (StringUtils.isBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
                //get the list of repositories vulnerability issues
                scmIssues = scmService.getVulnerabilityIssues(logContext, scmAccessToken, scmRepoIdentifiers);
            }

            remediateManager.calculateRemediateFeed(logContext, uniqueRepoId, repoSettings, vulIssues.values(),
                    scmIssues);

            // When the installation id equals the application id, no installation id is forwarded.
            String ghInstallationId = properties.getGhInstallationId().equals(properties.getGitHubAppId()) ? null :
                    properties.getGhInstallationId();
            String secretName = null;
            // For ScmType.AZURE_DEVOPS the secret name is sent as its SHA-1 hash, left null if
            // hashing fails, and the installation id is replaced by the installation's name.
            if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                try {
                    //forward the sha1 hash of the secret name instead of the secret name itself
                    secretName = ChecksumCalculator.calculateSha1(properties.getSecretName());
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to calculate Mend org hash");
                }
                Installation installation =
                        scmService.getInstallation(logContext, scmAccessToken, collectionId);
                ghInstallationId = installation.getName();
            }
            ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(collectionId, owner);
            scmOwnerIdentifiers.setCollectionName(ghInstallationId);
            Account acct = scmService.getAccount(logContext, scmAccessToken, scmOwnerIdentifiers);

            // A missing account leads to a null owner id in the forwarded webhook, not a failure.
            String ownerId = (acct != null) ? acct.getId() : null;

            remediateManager
                    .forwardWsScanRepoWebhook(logContext, ownerId, owner, repoId, repoName, collectionId, ghInstallationId,
                            secretName, lorleRixIdentifiers.getScmUserId(), false, appKey);
        }

        // Starts as SUCCESS; a failing check-run update below changes it to FAILED_UPDATE_MESSAGE,
        // but the remaining check-run steps still run.
        HandleMessageResults handleMessageResult = HandleMessageResults.SUCCESS;
        if (updateCheckRun) {
            CheckRunExtraData data = new CheckRunExtraData(lorleRixScanResults, repoName);
            data.setMendOrgName(msg.getOrgName());
            data.setMendProjectName(msg.getProjectName());
            data.setExistingUser(true);
            // SCA results JSON takes precedence and also gives warning package managers; otherwise
            // the pre-step-builder JSON is parsed and only error package managers are derived.
            if (scaResults != null) {
                ScaRepoResults repoResults = GSON.fromJson(scaResults, ScaRepoResults.class);
                data.setScaRepoResults(repoResults);
                data.setPartialErrorsFailedDepManagers(
                        ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, repoResults));
                data.setPartialWarningDepManagers(
                        ScaResultsBuilderUtils.getWarnDepsManagers(repoResults));
            } else {
                PreStepBuilderResult psbResult = GSON.fromJson(psbResults, PreStepBuilderResult.class);
                data.setPsbResult(psbResult);
                data.setPartialErrorsFailedDepManagers(
                        ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, psbResult));
            }

            data.setBranchName(branchName);
            data.setBranchRealName(branchRealName);
            // Strict mode is chosen by whether the raw branch name is a release branch.
            boolean releaseBranch = repoSettings.getScanSettings().isReleaseBranch(branchName);
            data.setStrictMode(repoSettings.getStrictMode(releaseBranch));
            data.setBaseBranch(isBaseBranch);
            data.setProjectToken(projectToken);
            data.setStrictModeCustomMessage(repoSettings.getStrictModeCustomMessage());
            data.setCvssDisplayMode(cvssDisplayMode);
            data.setIssueType(repoSettings.getIssueSettings().getIssueType());
            List<Alert> baseBranchVulAlerts = null;
            List<Alert> wsIgnoredAlerts = new ArrayList<>();
            // Base branch vulnerability and ignored alerts are loaded only when
            // getBaseBranchDetails found a project; otherwise base alerts stay null and ignored
            // alerts an empty list.
            if (baseBranchWsProjectToken != null) {
                logger.info(logContext, "getting base branch alerts from project with token: "
                        + baseBranchWsProjectToken);
                baseBranchVulAlerts = alertService.getVulnerabilityAlerts(logContext, wssUrl, baseOrgWssUserKey,
                        baseBranchWsProjectToken, globalSettings.getIgnoredCves().getCvesSet());
                wsIgnoredAlerts = alertService.getProjectIgnoredAlerts(
                        logContext, wssUrl, baseOrgWssUserKey, baseBranchWsProjectToken);
            }

            // Exceptions are caught so the license check run and code insight report are still
            // attempted.
            try {
                checkRunManager.updateVulnerabilityCheckRunAfterPublishResults(logContext, scmAccessToken,
                        scmRepoIdentifiers, commitId, baseBranchVulAlerts,
                        wsIgnoredAlerts, checkRunId, data, lorleRixScanResults.getVulAlerts(),
                        latestBaseBranchVulnerabilityCheckRun, integrationSettings, repo, wssUrl, wssUserKey,
                        orgToken);
            } catch (Exception ex) {
                String failReason = "Failed to create vulnerability check run - unexpected exception";
                logger.error(logContext, failReason, ex);
                updateMessageFailReason(msg, failReason);
                handleMessageResult = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            if (shouldCreateLicenseCheckRun) {
                try {
                    CheckRun latestBaseBranchLicenseCheckRun = null;
                    // The base license check run is looked up on the same head commit as the base
                    // vulnerability check run; its name depends on the check-name setting.
                    if (latestBaseBranchVulnerabilityCheckRun != null) {
                        latestBaseBranchLicenseCheckRun = scmService.getCheckRunByName(logContext, scmAccessToken,
                                scmRepoIdentifiers, repoSettings, latestBaseBranchVulnerabilityCheckRun.getHeadSha(),
                                repoSettings.isUseLorleRixCheckNames() ? "LorleRix License Check" :
                                        "Mend License Check");
                    }
                    List<Alert> baseBranchLicenceAlerts = null;
                    if (baseBranchWsProjectToken != null) {
                        baseBranchLicenceAlerts = issueManager.getLicenseViolationAlerts(logContext, wssUrl,
                            baseOrgWssUserKey, baseBranchWsProjectToken, null, true,
                            globalSettings.isEnableCascadingPolicies());
                    }

                    CheckRun checkRun = checkRunManager.updateLicenseCheckRunAfterPublishResults(logContext,
                            scmAccessToken, scmRepoIdentifiers, commitId, baseBranchLicenceAlerts,
                            wsIgnoredAlerts, null, data, lorleRixScanResults.getLicenseAlerts(),
                            latestBaseBranchLicenseCheckRun, integrationSettings, repo, wssUrl, wssUserKey,
                            orgToken);

                    // A null check run is only logged, and only when extra license logs are on;
                    // the result is not changed.
                    if (checkRun == null && extraLicenseCheckLogs) {
                        logger.warn(logContext, "Failed to create license check run - API call to SCM failed");
                    }
                } catch (Exception ex) {
                    String failReason = "Failed to create license check run - unexpected exception";
                    logger.error(logContext, failReason, ex);
                    updateMessageFailReason(msg, failReason);
                    handleMessageResult = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
            } else if (extraLicenseCheckLogs) {
                logger.info(logContext, "License check run is not created because " +
                    "'scanSettings.enableLicenseViolations' is false");
            }

            // Created even if the check-run updates failed; it is outside any try, so an exception
            // here reaches handleMessage.
            scmService.createCodeInsightReport(logContext, scmAccessToken, scmRepoIdentifiers, commitId,
                    lorleRixScanResults);
        }

        return handleMessageResult;
    }

    /**
     * Only for non-shadow orgs with a project token. With strict mode NONE the list stays empty
     * and the tag is deleted. Otherwise SCA results give the union of error and warning package
     * managers, deduplicated through a HashSet; e.g. errors "npm,maven" and warnings "maven,pip"
     * give the three names joined by commas in set order. Pre-step-builder results give error
     * package managers only. A non-empty list sets the SCAN_ERROR tag.
     */
    void updateScanErrorTag(B4GScanInitiatedMsg msg, ScmLogContext logContext, String wssUrl, Boolean isShadowOrg,
                            String userKey, CheckRunStrictMode strictMode) {
        if (!isShadowOrg && StringUtils.isNotBlankOrWhitespace(msg.getProjectToken())) {
            // add scan error tag
            String scaResultsString = msg.getExtraProperties().getScaResults();
            String partialScanError = msg.getExtraProperties().getPartialScanError();
            String pacakageManagersWithScanErrors = "";
            if (!CheckRunStrictMode.NONE.equals(strictMode)) {
                if (scaResultsString != null) {
                    ScaRepoResults scaScanResult = GSON.fromJson(scaResultsString, ScaRepoResults.class);
                    pacakageManagersWithScanErrors =
                            ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, scaScanResult);
                    String pmsWithWarnings =
                            ScaResultsBuilderUtils.getWarnDepsManagers(scaScanResult);
                    HashSet<String> joinedSet = new HashSet<>();
                    if (StringUtils.isNotBlankOrWhitespace(pacakageManagersWithScanErrors)) {
                        joinedSet.addAll(Arrays.asList(pacakageManagersWithScanErrors.split(",")));
                    }
                    if (StringUtils.isNotBlankOrWhitespace(pmsWithWarnings)) {
                        joinedSet.addAll(Arrays.asList(pmsWithWarnings.split(",")));
                    }
                    pacakageManagersWithScanErrors = String.join(",", joinedSet);
                } else {
                    String psbResultsString = msg.getExtraProperties().getPsbResults();
                    PreStepBuilderResult psbResult = GSON.fromJson(psbResultsString, PreStepBuilderResult.class);
                    pacakageManagersWithScanErrors =
                            ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, psbResult);
                }
            }
            if (StringUtils.isBlankOrWhitespace(pacakageManagersWithScanErrors)) {
                projectService.deleteProjectTag(logContext, wssUrl, userKey, msg.getProjectToken(),
                        EntityTagKey.SCAN_ERROR);
            } else {
                projectService.setProjectTag(logContext, wssUrl, userKey, msg.getProjectToken(),
                        EntityTagKey.SCAN_ERROR, pacakageManagersWithScanErrors);
                logger.info(
                        "Successfully updated projectTag scanError for project: "
                                + msg.getProjectToken() + " with value: " + pacakageManagersWithScanErrors);
            }
        }
    }

    /**
     * Finds the base branch sharing a common commit with commitId, its project (a null branch
     * means the default branch, compared case-insensitively), and that branch's latest
     * vulnerability check run. The commit comes from the project's commit-id attribute, or else
     * from the branch's last check run. Returns (project token, check run); either may be null,
     * which the caller handles as "no base data".
     */
    private Pair<String, CheckRun> getBaseBranchDetails(
            LogContext logContext,
            String scmAccessToken,
            ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId,
            String wssUrl,
            String wssUserKey,
            String repoId,
            String defaultBranchName,
            RepositorySettings repoSettings
    ) {
        CheckRun latestBaseBranchVulnerabilityCheckRun = null;
        String baseBranchWsProjectToken = null;

        String baseBranchName = scmService.getCommonCommitWithBaseBranch(logContext, scmAccessToken,
                scmRepoIdentifiers, commitId, repoSettings.getScanSettings().getBaseBranches()).getKey();
        if (baseBranchName == null) {
            logger.error(logContext, "Could not find common commit with base branch!");
        } else {
            Project baseBranchWsProject = projectService.getProjectByRepositoryIdAndBranch(
                    logContext, wssUrl, wssUserKey, repoId,
                    baseBranchName.equalsIgnoreCase(defaultBranchName) ? null : baseBranchName
            );
            if (baseBranchWsProject == null || baseBranchWsProject.getToken() == null) {
                logger.error(logContext, "Could not find base branch Mend project!");
            } else {
                baseBranchWsProjectToken = baseBranchWsProject.getToken();
                String baseBranchCommitId = null;
                List<EntityAttribute> entityAttributes = projectService
                        .getProjectEntityAttributes(logContext, wssUrl, wssUserKey, baseBranchWsProject);
                // The attribute key depends on the SCM type; the first matching attribute wins.
                String commitIdEntityAttributeKey = EntityAttributeType.COMMIT_ID
                        .getScmType(scmService.getScmType()).getValue();
                if (entityAttributes != null) {
                    for (EntityAttribute entityAttribute : entityAttributes) {
                        String key = entityAttribute.getAttributeKey();
                        if (commitIdEntityAttributeKey.equals(key)) {
                            baseBranchCommitId = entityAttribute.getAttributeValue();
                            break;
                        }
                    }
                }

                // Without a stored commit id, the last check run on the base branch is used; with
                // one, the check run on that exact commit is fetched.
                if (baseBranchCommitId == null) {
                    logger.warn(logContext, "Could not find base branch latest commit id by entity attribute");
                    latestBaseBranchVulnerabilityCheckRun = scmService.getLastCheckRun(logContext, scmAccessToken,
                            scmRepoIdentifiers, repoSettings, baseBranchName, false);
                    if (latestBaseBranchVulnerabilityCheckRun == null) {
                        logger.warn(logContext, "Could not find base branch latest commit id by iterating through " +
                                "the commit tree");
                    } else {
                        logger.info(logContext, "Found base branch latest commit id by iterating through " +
                                "the commit tree");
                    }
                } else {
                    logger.info(logContext, "Found base branch latest commit id by entity attribute");
                    latestBaseBranchVulnerabilityCheckRun = scmService.getCheckRun(logContext, scmAccessToken,
                            scmRepoIdentifiers, repoSettings, baseBranchCommitId, null);
                    if (latestBaseBranchVulnerabilityCheckRun == null) {
                        logger.warn(logContext, "Could not find base branch check run");
                    } else {
                        logger.info(logContext, "Found base branch check run");
                    }
                }
            }
        }
        return new Pair<>(baseBranchWsProjectToken, latestBaseBranchVulnerabilityCheckRun);
    }

    /**
     * This method checks if the repo settings, minimal issue severity level, base/release branches and
     * other information allow the publish of vulnerability issues.
     */
    private boolean shouldPublishVulnerabilityIssues(LogContext logContext, RepositorySettings repoSettings,
                                                     String branchName, boolean isBaseBranch) {
        // Checks in this order: minimum severity "NONE" (exact match), the createIssues flag, base
        // branch, then release branch. Example: a branch listed as a release branch but not also
        // matched as a base branch returns false even with issues enabled.
        IssueSettings issueSettings = repoSettings.getIssueSettings();
        String minimalIssueSeverityLevel = issueSettings.getMinSeverityLevel();
        if (minimalIssueSeverityLevel.equals("NONE")) {
            logger.info(logContext, "minSeverityLevel = \"NONE\" - no issues will be created.");
            return false;
        }

        if (!createIssues) {
            logger.info(logContext, "bolt.create.issues = false - no issues will be created.");
            return false;
        }

        if (!isBaseBranch) {
            logger
                    .info(logContext,
                            "scanSettings.baseBranches does not include current branch. Issues will not be created");
            return false;
        }

        if (repoSettings.getScanSettings().isReleaseBranch(branchName) &&
                !repoSettings.getScanSettings().isBaseBranch(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER, branchName)) {
            logger
                    .info(logContext, "scanSettings.releaseBranches includes current branch. " +
                            "Vulnerability issues will not be created");
            return false;
        }

        return true;
    }

    /**
     * This method checks if the repo settings, base/release branches and
     * other information allow the publish of license issues.
     */
    private boolean shouldPublishLicenseIssues(LogContext logContext, RepositorySettings repoSettings,
                                               String branchName, boolean isBaseBranch) {
        // License issues need the scan and issue settings for license violations and a base
        // branch; a release branch that is not also matched as a base branch returns false.
        if (repoSettings.getScanSettings().isEnableLicenseViolations() &&
                repoSettings.getIssueSettings().isDisplayLicenseViolations() &&
                isBaseBranch) {
            if (repoSettings.getScanSettings().isReleaseBranch(branchName) &&
                    !repoSettings.getScanSettings().isBaseBranch(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER, branchName)) {
                logger
                        .info(
                                logContext,
                                "scanSettings.releaseBranches includes current branch. License issues will not be created");
                return false;
            }

            logger
                    .info(logContext, "issueSettings.enableLicenseViolations = true: will create license issues");
            return true;
        }

        return false;
    }

    /**
     * For Azure DevOps and GitLab Server, fetches the owner and repo names by the repository id from the queue
     * message and updates the msg object.
     */
    private void getRepoNameAndOwnerByRepoId(LogContext logContext, B4GScanInitiatedMsg msg, String scmAccessToken) {
        // A repository id containing "_" keeps only its second part, e.g. "tok_123" gives "123";
        // only ScmType.AZURE_DEVOPS (which also needs an owner id) and ScmType.GITLAB_SERVER look
        // the repository up, and the message is updated only when both names are non-blank.
        String repoId = msg.getExtraProperties().getRepositoryId();

        if (repoId != null && repoId.contains("_")) {
            repoId = repoId.split("_")[1];
        }

        if (StringUtils.isBlanks(repoId, scmAccessToken)) {
            return;
        }

        Repository repository;
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            String ownerId = msg.getExtraProperties().getOwnerId();
            if (StringUtils.isBlankOrWhitespace(ownerId)) {
                logger.warn(logContext, "OwnerId missing from queue message");
                return;
            }
            repository = scmService.getRepository(logContext, scmAccessToken,
                    new ScmRepoIdentifiers(getCollectionId(msg), ownerId, repoId));
        } else if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
            repository = scmService.getRepository(logContext, scmAccessToken, repoId);
        } else {
            return;
        }

        if (repository != null && repository.getAccount() != null &&
                StringUtils.isNotBlanks(repository.getName(), repository.getAccount().getName())) {
            msg.getExtraProperties().setRepository(repository.getName());
            msg.getExtraProperties().setOwner(repository.getAccount().getName());
            logger.info(logContext, "Found repoName and ownerName by repoId: " + repoId);
        } else {
            logger.warn(logContext, "Could not find repoName and ownerName by repoId: " + repoId);
        }
    }

    /**
     * Helper method to get the Mend project entity attributes for the repository id and the repository id with branch.
     * The branch name is derived from the repository id with branch attribute.
     */
    private void getRepoIdAndBranchName(LogContext logContext, B4GScanInitiatedMsg msg, String wssUrl,
                                        String wssUserKey) {
        // The loop has no break, so if a key appears more than once the last value wins. Example:
        // repository id "r1" and attribute "r1_feature/x" give branch "feature/x"; the branch name
        // changes only when the second value starts with the first.
        String projectToken = msg.getProjectToken();

        List<EntityAttribute> projectEntityAttributes =
                projectService.getProjectEntityAttributes(logContext, wssUrl, wssUserKey, projectToken);

        String repoId = null;
        String repoIdAndBranchName = null;
        String repoIdEntityAttributeKey =
                EntityAttributeType.REPOSITORY_ID.getScmType(scmService.getScmType()).getValue();
        String repoIdAndBranchNameEntityAttributeKey =
                EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmService.getScmType()).getValue();
        if (projectEntityAttributes != null) {
            for (EntityAttribute entityAttribute : projectEntityAttributes) {
                String key = entityAttribute.getAttributeKey();
                if (repoIdEntityAttributeKey.equals(key)) {
                    repoId = entityAttribute.getAttributeValue();
                } else if (repoIdAndBranchNameEntityAttributeKey.equals(key)) {
                    repoIdAndBranchName = entityAttribute.getAttributeValue();
                }
            }
        }

        if (StringUtils.isNotBlankOrWhitespace(repoId) && StringUtils
                .isNotBlankOrWhitespace(repoIdAndBranchName) && repoIdAndBranchName.startsWith(repoId)) {
            String branchName = repoIdAndBranchName.replace(repoId + "_", "");
            msg.getExtraProperties().setBranchName(branchName);
        }
    }

    /**
     * True only for base branches when issue creation is off, issueless remediation is enabled, or
     * the SCM type is ScmType.AZURE_DEVOPS.
     */
    private boolean isIssuelessRemediationActive(LogContext logContext, boolean isBaseBranch) {
        return isBaseBranch && (!createIssues || issuelessRemediationEnabled ||
                scmService.getScmType() == ScmType.AZURE_DEVOPS);
    }

    /**
     * Requests its own access token and builds identifiers from owner and repository only, with no
     * collection id.
     */
    private void publishAlertsToSecurityDashboard(LogContext logContext, B4GScanInitiatedMsg msg) {
        GitHubAppInstallationProperties properties = getInstallationProp(msg);
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, properties.getGhInstallationId(),
                properties.getGitHubAppId(), properties.getSecretName());
        String owner = msg.getExtraProperties().getOwner();
        String repoName = msg.getExtraProperties().getRepository();
        String commitId = msg.getExtraProperties().getCommitId();

        securityDashboardManager
                .triggerJob(logContext, scmAccessToken, new ScmRepoIdentifiers(owner, repoName), commitId, null);
    }

    /**
     * The installation id is copied from the message; the application id comes from the message or
     * the configured key; the secret name comes from configuration or else the user org token.
     */
    private GitHubAppInstallationProperties getInstallationProp(final B4GScanInitiatedMsg msg) {
        GitHubAppInstallationProperties instProperties = new GitHubAppInstallationProperties();

        instProperties.setGhInstallationId(msg.getExtraProperties().getScmInstallationId());
        if (StringUtils.isNotBlanks(msg.getExtraProperties().getScmApplicationId())) {
            instProperties.setGitHubAppId(msg.getExtraProperties().getScmApplicationId());
        } else {
            // fall back to the configured application id
            String appId = config.getString(GH_APPLICATION_ID);
            instProperties.setGitHubAppId(appId);
        }

        String secretName = config.getString(GH_PRIVATE_KEY);
        if (secretName == null) {
            secretName = msg.getUserOrgToken();
        }

        instProperties.setSecretName(secretName);

        return instProperties;
    }

    /**
     * Requires a non-null org token, which handleMessage checks before calling this.
     */
    private boolean findIfShadowOrg(LogContext logContext, B4GScanInitiatedMsg msg) {
        return !msg.getOrgToken().equals(msg.getUserOrgToken());
    }

    /**
     * Marks the message's check run FAILED; when no settings are given, it loads them without a
     * commit id. It gets its own access token from the message's installation properties.
     */
    private void updateCheckRunToFail(LogContext logContext, B4GScanInitiatedMsg msg, RepositorySettings repoSettings) {
        String collectionId = getCollectionId(msg);
        String owner = msg.getExtraProperties().getOwner();
        String repoName = msg.getExtraProperties().getRepository();
        String checkRunId = msg.getExtraProperties().getCheckRunId();
        String commitId = msg.getExtraProperties().getCommitId();
        GitHubAppInstallationProperties properties = getInstallationProp(msg);

        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(collectionId, owner, repoName);

        if (properties != null) {
            String ghToken = scmService.getInstallationAccessToken(logContext, properties.getGhInstallationId(),
                    properties.getGitHubAppId(), properties.getSecretName());

            if (repoSettings == null) {
                IntegrationSettings integrationSettings =
                        configManager.getIntegrationSettings(logContext, ghToken, scmRepoIdentifiers, null);

                repoSettings = integrationSettings.getRepositorySettings();
            }

            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setExistingUser(true);
            scmService.updateCheckRun(logContext, ghToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId,
                    VulnerabilityCheckRunType.FAILED, checkRunExtraData);
        } else {
            logger.error(logContext, "Unable to get installation properties to update failed check run");
        }
    }

    // returns whether the message has been waiting in the queue longer than the limit.
    private boolean isMessageTooLongInQueue(LogContext logContext, Date insertionDate, int timeLimitInMs) {
        // A null insertion date counts as not too long, so a FAILED scan request keeps being
        // retried. The comparison is strict: an age exactly equal to the limit still retries.
        if (insertionDate != null) {
            long msgWaitingTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - insertionDate.getTime());
            logger.info(logContext, "Message is waiting " + msgWaitingTime + " seconds in queue");
            Date now = new Date();
            return now.getTime() - insertionDate.getTime() > timeLimitInMs;
        }

        return false;
    }

    /**
     * Copies org, product, project, owner and repository into the log context; the action is the
     * message type name or empty when the type is null.
     */
    private ApplicationLogContext populateApplicationLogContext(B4GScanInitiatedMsg msg) {
        ApplicationLogContext logContext = new ApplicationLogContext();
        if (StringUtils.isNotBlank(msg.getLogCtx())) {
            logContext.setLogContext(msg.getLogCtx());
        }
        logContext.setOrg(msg.getOrgName());
        logContext.setOrgToken(msg.getOrgToken());
        logContext.setProductName(msg.getProductName());
        logContext.setProductToken(msg.getProductToken());
        logContext.setProjectName(msg.getProjectName());
        logContext.setProjectToken(msg.getProjectToken());
        logContext.setOwner(msg.getExtraProperties().getOwner());
        logContext.setRepo(msg.getExtraProperties().getRepository());
        logContext.setEvent("publishScaScanResults");
        logContext.setAction((msg.getType() == null) ? "" : msg.getType().name());

        return logContext;
    }

    /**
     * Requires a non-null installation id. Example: "org_coll" gives "coll" and "a_b_c" gives "b";
     * an id without "_" gives null.
     */
    private String getCollectionId(B4GScanInitiatedMsg msg) {
        String collectionId = null;
        String uniqueInstallationId = msg.getExtraProperties().getScmInstallationId();
        if (uniqueInstallationId.contains("_")) {
            collectionId = uniqueInstallationId.split("_")[1];
        }
        return collectionId;
    }
}
