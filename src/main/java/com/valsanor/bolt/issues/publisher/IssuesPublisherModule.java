package com.valsanor.bolt.issues.publisher;

import com.google.gson.Gson;
import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.CheckRunManager;
import com.valsanor.bolt.manager.IssueManager;
import com.valsanor.bolt.manager.ReachabilityManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.UserManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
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
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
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
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.bolt.utils.ScaResultsBuilderUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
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

public class IssuesPublisherModule extends BaseModule implements QueueMessageHandler<B4GScanInitiatedMsg> {
    /**
     * Shared parser for the SCA and pre-step-builder result JSON that the message carries as
     * strings in its extra properties; used by updateScanErrorTag and by the check-run part of
     * publishAlertsIssue.
     */
    private static final Gson GSON = new Gson();

    private static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("YYYY-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Configuration key for the queue this module consumes when built through the two-argument
     * constructor; the four-argument constructor takes the queue name directly instead.
     */
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY = "bolt4gh.queue.publish.alerts.name";
    private static final String BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT = "b4gpublishresults";

    private static final String FAILED_MESSAGE_IN_QUEUE_LIMIT = "failed.message.in.queue.limit";
    /**
     * Milliseconds a message may sit in the queue before a FAILED scan state is treated as final
     * rather than retried; 10 * 60 * 1000 = 600000 ms. Read into failedMessageInQueueLimit and
     * checked by isMessageTooLongInQueue.
     */
    public static final int FAILED_MESSAGE_IN_QUEUE_LIMIT_DEFAULT = 10 * 60 * 1000; //10 min;

    /**
     * Application id compared with the installation's app id in publishAlertsIssue to choose the
     * ScmApplicationType reported in issues and check runs.
     */
    public static final String GITHUB_FREE_APPLICATION_ID_KEY = "github.free.application.id";
    public static final String GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE = "16809";


    /**
     * When true, publishAlertsIssue computes a remediation feed on base branches even if no issues
     * were published; Azure DevOps turns this on regardless of the flag, see
     * isIssuelessRemediationActive.
     */
    private static final String BOLT_ISSUELESS_REMEDIATION_KEY = "bolt.issueless.remediation";
    private static final boolean BOLT_ISSUELESS_REMEDIATION_DEFAULT = true;

    /**
     * Controls whether a base-branch message must name the same project that its repository id and
     * branch resolve to before anything is published; read with an environment-variable override
     * name.
     */
    private static final String MEND_VALIDATE_BASE_BRANCH_PROJECTS_ENV_VAR_NAME = "MEND_VALIDATE_BASE_BRANCH_PROJECTS";
    private static final String MEND_VALIDATE_BASE_BRANCH_PROJECTS_KEY = "bolt.validate.base.branch.projects";
    private static final boolean MEND_VALIDATE_BASE_BRANCH_PROJECTS_DEFAULT = true;

    /**
     * Only adds an info log when the license check run is skipped because license violations are
     * disabled in the scan settings.
     */
    private static final String MEND_EXTRA_LICENSE_CHECK_LOGS_ENV_VAR_NAME = "MEND_EXTRA_LICENSE_CHECK_LOGS";
    private static final String MEND_EXTRA_LICENSE_CHECK_LOGS_KEY = "mend.extra.license.check.logs";
    private static final boolean MEND_EXTRA_LICENSE_CHECK_LOGS_DEFAULT = false;


    /**
     * Created in init and may stay null if the factory returns none, which is why runModule and
     * stop check it before use.
     */
    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private IssueManager issueManager;
    private CheckRunManager checkRunManager;
    private ScmService scmService;
    private AlertService alertService;
    private BoltDataService boltDataService;
    private AgentService scanAgentService;
    private ProjectService projectService;
    private UserManager userManager;
    private RepoConfigurationManager configManager;
    /**
     * Copy of the configured limit in milliseconds, passed to isMessageTooLongInQueue when a scan
     * state is FAILED.
     */
    private int failedMessageInQueueLimit;

    /**
     * Compared with GitHubAppInstallationProperties.getGitHubAppId to pick between the two
     * ScmApplicationType values.
     */
    protected String freeGitAppId;
    private boolean issuelessRemediationEnabled;
    private RemediateManager remediateManager;

    private ReachabilityManager reachabilityManager;
    /**
     * Passed to the queue consumer in init; 0 unless supplied through the four-argument
     * constructor.
     */
    private int sleepAfterEmptyMessageInSeconds;
    private boolean validateBaseBranchProjects;
    private boolean extraLicenseCheckLogs;

    /**
     * Builds the module for the configured queue; initializeMembers must run first because it sets
     * config, which the queue-name lookup below reads.
     */
    public IssuesPublisherModule(ModuleHandler moduleHandler, IocContainer ioc) {
        super(moduleHandler);
        initializeMembers(ioc);

        queueName = config.getString(BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_KEY, BOLT4GH_QUEUE_PUBLISH_ALERTS_NAME_DEFAULT);

        sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Binds the module to an explicit queue and pause after empty polls, bypassing the configured
     * queue name.
     */
    public IssuesPublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName, int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    /**
     * Creates the managers from the container, fetches the shared services and reads every
     * configuration-backed flag; both constructors call it before anything else.
     */
    private void initializeMembers(IocContainer ioc) {
        userManager = new UserManager(ioc);
        issueManager = new IssueManager(ioc);
        checkRunManager = new CheckRunManager(ioc);
        configManager = new RepoConfigurationManager(ioc);
        remediateManager = new RemediateManager(ioc);
        reachabilityManager = new ReachabilityManager(ioc);

        queueFactory = ioc.get(QueueFactory.class);
        scmService = ioc.get(ScmService.class);
        boltDataService = ioc.get(BoltDataService.class);
        alertService = ioc.get(AlertService.class);
        scanAgentService = ioc.get(AgentService.class);
        projectService = ioc.get(ProjectService.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(IssuesPublisherModule.class);

        config = ioc.get(ConfigurationMgr.class);

        failedMessageInQueueLimit = config.getInt(FAILED_MESSAGE_IN_QUEUE_LIMIT, FAILED_MESSAGE_IN_QUEUE_LIMIT_DEFAULT);

        freeGitAppId = config.getString(GITHUB_FREE_APPLICATION_ID_KEY, GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE);
        issuelessRemediationEnabled = config.getBoolean(BOLT_ISSUELESS_REMEDIATION_KEY, BOLT_ISSUELESS_REMEDIATION_DEFAULT);
        validateBaseBranchProjects = config.getBoolean(MEND_VALIDATE_BASE_BRANCH_PROJECTS_KEY, MEND_VALIDATE_BASE_BRANCH_PROJECTS_DEFAULT, MEND_VALIDATE_BASE_BRANCH_PROJECTS_ENV_VAR_NAME);
        extraLicenseCheckLogs = config.getBoolean(MEND_EXTRA_LICENSE_CHECK_LOGS_KEY, MEND_EXTRA_LICENSE_CHECK_LOGS_DEFAULT, MEND_EXTRA_LICENSE_CHECK_LOGS_ENV_VAR_NAME);

        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void init() {
        // This instance is registered as the handler, so the consumer calls handleMessage for each
        // message; the sleep value controls the pause after an empty poll.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    /**
     * Reports the module as running before the consumer starts pulling messages; stop reverses the
     * order, stopping the consumer before reporting the module stopped.
     */
    @Override
    protected void runModule() {
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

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
     * Entry point called by the queue consumer for each message. Failures are reported by
     * returning FAILED_UPDATE_MESSAGE with a reason stored in the message, and any unexpected
     * exception is caught and turned into the same result with its stack trace appended, so no
     * exception escapes to the consumer.
     */
    @Override
    public HandleMessageResults handleMessage(B4GScanInitiatedMsg msg) {
        long startTime = System.currentTimeMillis();
        ScmLogContext logContext = new ScmLogContext();
        HandleMessageResults results;
        try {
            // A log context carried in the message is restored first so these log lines join the
            // earlier processing; org, owner, repo, event and action are then layered on.
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }
            logContext.setOrg(msg.getOrgName());
            logContext.setOwner(msg.getExtraProperties().getOwner());
            logContext.setRepo(msg.getExtraProperties().getRepository());
            logContext.setEvent("publishScaScanResults");
            logContext.setAction(msg.getType() == null ? "" : msg.getType().name());

            logger.info(logContext, "Start handling B4G msg");

            // The user org token, org token, product token and project name are all required;
            // without them nothing can be resolved, so the message fails before any lookups.
            if (!StringUtils.isNotBlanks(msg.getUserOrgToken(), msg.getOrgToken(),
                    msg.getProductToken(), msg.getProjectName())) {
                logger.error(logContext, "Failed to handle publish issues request");
                updateMessageFailReason(msg, "Failed to handle publish issues request");
                results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            } else {
                // Environment URL and access token come from the first stored installation whose
                // wsOrgToken matches the user org token.
                WssEnvProperties envProp = getWsEnvProp(logContext, msg.getUserOrgToken());
                if (envProp == null) {
                    logger.error(logContext, "getWsEnvProp returned null. orgToken: " + msg.getUserOrgToken());
                    updateMessageFailReason(msg, "getWsEnvProp returned null. orgToken: " + msg.getUserOrgToken());
                    return HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
                String wssAccessToken = envProp.getWssAccessToken();
                String wssUrl = envProp.getEnvironmentUrl();
                String orgToken = msg.getOrgToken();
                // True when the message's org token differs from its user org token;
                // publishAlertsIssue treats the opposite case as a base-branch scan.
                Boolean isDefaultOrg = findIfDefaultOrg(msg);
                String scmInstallationId = msg.getExtraProperties().getScmInstallationId();
                // The shadow user email, or null when no installation record matches, is passed on
                // to the user key lookup.
                String shadowEmail = getShadowEmail(msg.getUserOrgToken());

                String userKey = userManager.getUserKey(logContext, wssUrl,
                        wssAccessToken, scmInstallationId, shadowEmail, isDefaultOrg);

                if (msg.getType() == PublishIssuesMsgType.SCAN_INITIATE) {
                    // For scan-initiated messages the user org token is what publishScanAlerts
                    // receives as orgToken and later uses to find installation properties;
                    // alerts-updated messages pass the message's own org token instead.
                    results = publishScanAlerts(logContext, wssUrl, userKey, msg, msg.getUserOrgToken(),
                            isDefaultOrg, envProp);
                } else if (msg.getType() == PublishIssuesMsgType.ALERTS_UPDATED) {
                    // Returns immediately, so a failed alerts-updated message does not reach the
                    // check-run failure step below.
                    HandleMessageResults result = publishAlertsIssue(logContext, wssUrl, userKey,
                            msg, orgToken, isDefaultOrg, false, envProp);
                    return result;
                } else {
                    logger.error(logContext, "Not supported publish issues request type");
                    updateMessageFailReason(msg, "Not supported publish issues request type");
                    results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
            }

            // Marks the commit's check run as FAILED for failures that reach this point, including
            // invalid or unsupported messages; RETRY results leave the check run untouched so a
            // later attempt can still complete it.
            if (results == HandleMessageResults.FAILED || results == HandleMessageResults.FAILED_UPDATE_MESSAGE) {
                updateCheckRunToFail(logContext, msg, null);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle publish issues request due to an unexpected exception.", ex);
            // The full stack trace is stored in the fail reason so the failed message itself
            // records where processing broke.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string

            pw.close();

            updateMessageFailReason(msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Timing is logged in its own try so a logging error cannot change the result already
        // computed.
        try {
            long eventProcessTime = System.currentTimeMillis() - startTime;
            logger.info(logContext, "Finished handling issue sync queue message [PROCESSING_TIME=" + eventProcessTime + ";HANDLE_MESSAGE_RESULT=" + results + "]");
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to calculate event processing time", ex);
        }
        return results;
    }


    /**
     * Sets or clears the SCAN_ERROR tag on the project with a comma-separated list of package
     * managers that failed or warned. Only runs when isDefaultOrg is false and a project token is
     * present. With strict mode NONE the list stays empty, so the tag is deleted.
     */
    void updateScanErrorTag(B4GScanInitiatedMsg msg, ScmLogContext logContext, String wssUrl,
                            Boolean isDefaultOrg, String userKey, CheckRunStrictMode strictMode) {
        if (!isDefaultOrg && StringUtils.isNotBlankOrWhitespace(msg.getProjectToken())) {

            String scaResultsString = msg.getExtraProperties().getScaResults();
            String partialScanError = msg.getExtraProperties().getPartialScanError();
            String pacakageManagersWithScanErrors = "";

            if (!CheckRunStrictMode.NONE.equals(strictMode)) {
                // When SCA results are present, error and warning managers are merged through a
                // set, so "npm,maven" plus "maven,pip" yields npm, maven and pip once each, joined
                // in set iteration order.
                if (scaResultsString != null) {
                    ScaRepoResults scaScanResult = GSON.fromJson(scaResultsString, ScaRepoResults.class);
                    pacakageManagersWithScanErrors = ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, scaScanResult);
                    // Add also package managers with warnings
                    String pmsWithWarnings = ScaResultsBuilderUtils.getWarnDepsManagers(scaScanResult);
                    HashSet<String> joinedSet = new HashSet<>();
                    // add all packages without duplications
                    if (StringUtils.isNotBlankOrWhitespace(pacakageManagersWithScanErrors)) {
                        joinedSet.addAll(Arrays.asList(pacakageManagersWithScanErrors.split(",")));
                    }
                    if (StringUtils.isNotBlankOrWhitespace(pmsWithWarnings)) {
                        joinedSet.addAll(Arrays.asList(pmsWithWarnings.split(",")));
                    }
                    pacakageManagersWithScanErrors = String.join(",", joinedSet);
                } else {
                    // Without SCA results the pre-step-builder results are used instead, and only
                    // their error managers count; warnings are not added on this path.
                    String psbResultsString = msg.getExtraProperties().getPsbResults();
                    PreStepBuilderResult psbResult = GSON.fromJson(psbResultsString, PreStepBuilderResult.class);
                    pacakageManagersWithScanErrors = ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, psbResult);
                }
            }
            // An empty list removes any earlier tag, so a rescan without errors clears a previous
            // error value.
            if (StringUtils.isBlankOrWhitespace(pacakageManagersWithScanErrors)) {
                projectService.deleteProjectTag(logContext, wssUrl, userKey, msg.getProjectToken(), EntityTagKey.SCAN_ERROR);
            } else {
                projectService.setProjectTag(logContext, wssUrl, userKey, msg.getProjectToken(),
                        EntityTagKey.SCAN_ERROR, pacakageManagersWithScanErrors);
                logger.info("Successfully updated projectTag scanError for project: " + msg.getProjectToken() + " with value: " + pacakageManagersWithScanErrors);
            }
        }
    }

    /**
     * The reason travels with the message in its extra properties; messages without extra
     * properties are left unchanged.
     */
    private void updateMessageFailReason(B4GScanInitiatedMsg msg, String failReason) {
        if (msg.getExtraProperties() != null) {
            msg.getExtraProperties().setFailReason(failReason);
        }
    }

    /**
     * Compares the time since insertion with the limit in milliseconds. With the default 600000, a
     * message inserted 11 minutes ago has waited 660000 ms and returns true, while one inserted 5
     * minutes ago returns false. A missing insertion date returns false, so the caller retries.
     */
    private boolean isMessageTooLongInQueue(LogContext logContext, Date insertionDate, int timeLimitInMs) {
        if (insertionDate != null) {
            long msgWaitingTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - insertionDate.getTime());
            logger.info(logContext, "Message is waiting " + msgWaitingTime + " seconds in queue");
            Date now = new Date();
            return now.getTime() - insertionDate.getTime() > timeLimitInMs;
        } else {
            return false;
        }
    }

    /**
     * Polls the scan request state for a scan-initiated message. FINISHED publishes results with
     * check-run updates enabled; FAILED is retried until the message has been queued longer than
     * failedMessageInQueueLimit and then fails; any other state retries; a null or blank state
     * fails at once.
     */
    private HandleMessageResults publishScanAlerts(ScmLogContext logContext, String wssUrl,
                                                   String wsUserKey, B4GScanInitiatedMsg msg,
                                                   String orgToken, boolean isDefaultOrg, WssEnvProperties envProp) {
        RequestState requestState = scanAgentService.getRequestStateHandleSkipped(logContext, wssUrl, wsUserKey,
                msg.getOrgToken(), msg.getProjectToken(), msg.getRequestToken());
        if (requestState != null && StringUtils.isNotBlank(requestState.getState())) {
            if (requestState.getState().equals("FINISHED")) {
                logger.info(logContext, "B4G scan request state is finished");
                HandleMessageResults result =  publishAlertsIssue(logContext, wssUrl, wsUserKey, msg, orgToken,
                        isDefaultOrg, true, envProp);
                return result;
            } else if (requestState.getState().equals("FAILED")) {
                if (isMessageTooLongInQueue(logContext, msg.getInsertionDate(), failedMessageInQueueLimit)) {
                    logger.info(logContext, "B4G scan request state is FAILED");
                    updateMessageFailReason(msg, "B4G scan request state is FAILED");
                    return HandleMessageResults.FAILED_UPDATE_MESSAGE;
                } else {
                    logger.info(logContext, "B4G scan request state is failed - retrying. state: " + requestState.getState());
                    return HandleMessageResults.RETRY;
                }
            } else {
                logger.info(logContext, "B4G scan request state is not finished - retrying. state: " + requestState.getState());
                return HandleMessageResults.RETRY;
            }
        } else {
            updateMessageFailReason(msg, "Request State is Blank");
            logger.warn(logContext, "Request State is Blank");
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
    }

    /**
     * Publishes one project's results in a fixed order: token and repository lookups, validation,
     * settings, early exits, issue publishing, issueless remediation and finally check runs.
     * updateCheckRun starts as the caller requests and is switched off when the check run id or
     * commit id is missing or the repository disables vulnerability check runs. Archived
     * repositories, GitHub repositories with SCA disabled and branches not configured for projects
     * end with SUCCESS so the message is not retried.
     */
    HandleMessageResults publishAlertsIssue(ScmLogContext logContext, String wssUrl,
                                            String wsUserKey, B4GScanInitiatedMsg msg,
                                            String orgToken, boolean isDefaultOrg, boolean updateCheckRun,
                                            WssEnvProperties envProp) {
        GitHubAppInstallationProperties properties = getInstallationProp(orgToken);
        if (properties == null) {
            String error = "Unable to get installation properties via org token";
            logger.error(logContext, error);
            updateMessageFailReason(msg, error);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        // The access token is fetched before the repository refresh below, which needs it to query
        // the SCM.
        String ghAccessToken = scmService.getInstallationAccessToken(logContext, properties.getGhInstallationId(),
                properties.getGitHubAppId(), properties.getSecretName());
        if (StringUtils.isBlank(ghAccessToken)) {
            String failReason =  "GH Access token is not valid - skipping issue creation";
            logger.warn(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Base branch here means the message's org token equals its user org token, the reverse of
        // findIfDefaultOrg.
        boolean isBaseBranch = !isDefaultOrg;

        // Refresh repository name, owner name and visibility in the message from the SCM
        getRepoNameAndOwnerByRepoId(logContext, msg, ghAccessToken);

        // For base-branch projects the branch name is reread from the project's stored
        // repository-id-and-branch attribute and overwrites the message value.
        if (isBaseBranch) {
            getRepoIdAndBranchName(logContext, msg, wssUrl, wsUserKey);
        }

        // All message fields are read only after both refresh calls above, so they reflect the SCM
        // and project data rather than the values the message arrived with.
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

        boolean isRepoPublic = msg.getExtraProperties().isRepoPublic();
        boolean isExistingUser = properties.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;

        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner, repoName);
        // A second repository lookup, now with the refreshed owner and name, supplies the id,
        // archive flag, default branch and account used below.
        Repository repo = scmService.getRepository(logContext, ghAccessToken, scmRepoIdentifiers);
        if (repo == null) {
            String failReason =  "Could not find repository for owner: " + owner + ", repoName: " + repoName;
            logger.error(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        String repoId = repo.getId();
        boolean isArchived = repo.isArchived();

        if (isArchived) {
            logger.warn(logContext, "Issue synchronization skipped for archived repository.");
            return HandleMessageResults.SUCCESS;
        }

        if (StringUtils.isBlank(orgToken)) {
            String error = "Org token not valid - skipping publishing issues";
            logger.error(logContext, error);
            updateMessageFailReason(msg, error);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }
        if (!StringUtils.isNotBlanks(owner, repoName)) {
            String failReason =  "Owner name or repository name are not valid - skipping publishing issues";
            logger.error(logContext, failReason);
            updateMessageFailReason(msg, failReason);
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // The project found by repository id and branch must exist and carry the same token as the
        // message; otherwise the message fails before anything is published to a project it does
        // not match.
        if (isBaseBranch && validateBaseBranchProjects) {
            String uniqueRepoId = repo.getId();
            Project mendProject = projectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, wsUserKey, uniqueRepoId, branchName);
            String failReason = null;
            if (mendProject == null || mendProject.getToken() == null) {
                failReason = "Could not find Mend base branch project for repo id: " + uniqueRepoId + ", branchName: " + branchName;
            } else  if (!projectToken.equals(mendProject.getToken())) {
                failReason = "Mend base branch project's token does not march the queue message. Found project: " + mendProject.getToken() + ", expected project: " + projectToken;
            }

            if (failReason != null) {
                logger.error(logContext, failReason);
                updateMessageFailReason(msg, failReason);
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
        }

        // Missing ids only turn off the check-run part; issues can still be published.
        if (updateCheckRun && StringUtils.isBlank(checkRunId)) {
            logger.warn(logContext, "Check run id is null, unable to update check run");
            updateCheckRun = false;
        }
        if (updateCheckRun && StringUtils.isBlank(commitId)) {
            logger.warn(logContext, "Commit id is null, unable to update check run");
            updateCheckRun = false;
        }

        // The commit id is given to the settings lookup only when a check run is going to be
        // updated; it is reused below to decide whether a config error should fail the check run.
        String checkRunCommitId = updateCheckRun ? commitId : null;
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers,
                checkRunCommitId);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        if (scmService.getScmType() == ScmType.GITHUB && !repoSettings.getScanSettings().isEnableSCA()) {
            logger.info(logContext, "SCA scan is disabled for this repository, skipping issue publishing");
            return HandleMessageResults.SUCCESS;
        }

        Boolean isSuggestedFixReady = false;
        // Only base-branch scan-initiated messages with least-vulnerable-package fixes enabled and
        // dependency issues wait for suggested fixes; all others keep isSuggestedFixReady false.
        if (msg.getType() == PublishIssuesMsgType.SCAN_INITIATE
                && repoSettings.getLeastVulnerablePackageSettings().isEnabled()
                && IssueType.DEPENDENCY.equals(repoSettings.getIssueSettings().getIssueType())
                && isBaseBranch) {
            isSuggestedFixReady = alertService.isSuggestedFixReady(logContext, wssUrl, wsUserKey, projectToken);
            if (!isSuggestedFixReady) {
                logger.warn(logContext, "Retry message due to project suggested fixes not being ready.");
                // The consumer is asked to retry with a growing pause until the project's
                // suggested fixes are ready.
                return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
            }
        }

        // This runs after checkRunCommitId was set, so a repository with the vulnerability check
        // run disabled can still have its check run failed by a config error below.
        if (updateCheckRun) {
            if (repoSettings.isVulnerabilityCheckRunDisabled()) {
                updateCheckRun = false;
            }
        }

        // Java binds && tighter than ||, so the tag is updated when a check run will be updated,
        // or when the branch is a release branch and the message is not alerts-updated.
        // updateScanErrorTag itself still does nothing for default-org messages.
        if (updateCheckRun || repoSettings.getScanSettings().isReleaseBranch(branchName)
                && !PublishIssuesMsgType.ALERTS_UPDATED.equals(msg.getType())) {
            // If this is a release branch or creating a base branch check run
            // Creating/updating the scan error project tag
            updateScanErrorTag(msg, logContext, wssUrl, isDefaultOrg, wsUserKey, repoSettings.getStrictMode());
        }

        String branchRealName = branchName;
        // The placeholder is replaced with the repository's actual default branch for the lookups
        // that follow; branchName keeps the placeholder for the settings checks.
        if (IssueUtils.DEFAULT_BRANCH_PLACEHOLDER.equals(branchRealName)) {
            branchRealName = repo.getDefaultBranch();
        }

        String environmentId = envProp.getEnvironmentId();
        String accountId = repo.getAccount().getId();

        // Zero-day handling runs only for base-branch alerts-updated messages, and before the
        // base-branch configuration check below can end the flow.
        if (isBaseBranch && PublishIssuesMsgType.ALERTS_UPDATED.equals(msg.getType())) {
           reachabilityManager.handleZeroDayScan(logContext, wssUrl, wsUserKey, msg, orgToken, properties, ghAccessToken,
                   projectToken, isExistingUser, scmRepoIdentifiers, repo, repoSettings, branchRealName,
                   environmentId, accountId);
        }

        // When this base branch is not one the settings create projects for, the project's
        // attributes are deleted and the message succeeds without publishing anything.
        if (isBaseBranch && !repoSettings.getScanSettings().shouldCreateWsProjectForBranch(repo.getDefaultBranch(),
                branchRealName)) {
            logger.warn(logContext, "This branch " + branchRealName + " doesn\u2019t defined as a base branch");

            Project project = projectService.getProjectByToken(logContext, wssUrl, wsUserKey, orgToken, projectToken);

            projectService.deleteProjectAttributes(logContext, wssUrl, wsUserKey, project);

            return HandleMessageResults.SUCCESS;
        }

        // A repository configuration error stops the flow; the check run is failed only when a
        // commit id was given to the settings lookup.
        if (integrationSettings.shouldStopWorkFlow()) {
            updateMessageFailReason(msg, "Repo config error");
            if (checkRunCommitId != null) {
                updateCheckRunToFail(logContext, msg, repoSettings);
            }
            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        CheckRun latestBaseBranchVulnerabilityCheckRun = null;

        String baseBranchWsProjectToken = null;
        String baseOrgWssUserKey = null;
        CheckRunDisplayMode displayMode = repoSettings.getCheckRunDisplayMode();

        // DIFF display mode compares a non-base-branch scan with its base branch, so the base
        // branch project token and latest check run are looked up with a separate user key
        // resolved without a shadow email and with isDefaultOrg false.
        if (updateCheckRun && !isBaseBranch && displayMode == CheckRunDisplayMode.DIFF) {
            String ghInstallationId = msg.getExtraProperties().getScmInstallationId();

            String wssAccessToken = envProp.getWssAccessToken();
            baseOrgWssUserKey = userManager.getUserKey(logContext, wssUrl, wssAccessToken, ghInstallationId, null, false);

            Pair<String, CheckRun> baseBranchDetails = getBaseBranchDetails(logContext, ghAccessToken, scmRepoIdentifiers,
                    commitId, wssUrl, baseOrgWssUserKey, repo.getId(), repo.getDefaultBranch(), repoSettings);

            baseBranchWsProjectToken = baseBranchDetails.getKey();
            latestBaseBranchVulnerabilityCheckRun = baseBranchDetails.getValue();
        }

        // Each flag is computed separately: vulnerability and license issues are published only on
        // base branches, while the license check run depends only on the license-violation scan
        // setting.
        boolean shouldPublishVulnerabilityIssues = shouldPublishIssues(logContext, repoSettings, branchName, isBaseBranch);
        boolean shouldPublishLicenseIssues = shouldPublishLicenseIssues(logContext, repoSettings, branchName, isBaseBranch);
        boolean shouldCreateLicenseCheckRun = repoSettings.getScanSettings().isEnableLicenseViolations();
        boolean isIssuelessRemediationActive = isIssuelessRemediationActive(logContext, isBaseBranch);

        // License alerts are requested when either license issues or a license check run will need
        // them; the result feeds issue publishing, remediation and the check runs below.
        LorleRixScanResults lorleRixScanResults = issueManager.makeApiRequests(logContext, globalSettings, wssUrl,
                wsUserKey, orgToken, productToken, projectToken, true,
                shouldPublishLicenseIssues || shouldCreateLicenseCheckRun, isBaseBranch,
                null, branchName, globalSettings.isEnableCascadingPolicies(),
                isSuggestedFixReady, repoSettings.getScanSettings().isEnableReachability(), branchRealName);

        String ghAppId = properties.getGitHubAppId();
        // An installation app id equal to the configured free application id selects
        // LORLERIX_BOLT_FOR_GITHUB; any other id selects LORLERIX_FOR_GITHUB_COM.
        ScmApplicationType scmApplicationType = freeGitAppId.equals(ghAppId) ? ScmApplicationType.LORLERIX_BOLT_FOR_GITHUB : ScmApplicationType.LORLERIX_FOR_GITHUB_COM;

        // Stays null when no issues are published; the remediation block below then builds it from
        // the scan results.
        Map<String, VulnerabilityIssue> vulIssues = null;
        if (shouldPublishVulnerabilityIssues || shouldPublishLicenseIssues) {
            vulIssues = issueManager.publishIssues(logContext, ghAccessToken, scmRepoIdentifiers,
                    wssUrl, wsUserKey, lorleRixScanResults, commitUrl,
                    properties.getRegistrationUserEmail(), isBaseBranch, isExistingUser,
                    scmApplicationType, projectToken, productToken, orgToken, shouldPublishVulnerabilityIssues,
                    shouldPublishLicenseIssues, integrationSettings, repoId, null);
        }

        CvssDisplayMode cvssDisplayMode = globalSettings.getCvssDisplayMode();

        // Issueless remediation needs the vulnerability map even when no issues were published, so
        // it is built here from the same scan results.
        if (isIssuelessRemediationActive) {
            if (vulIssues == null) {
                String defaultBranch = repo.getDefaultBranch();
                vulIssues = issueManager.getVulnerabilityIssues(logContext, wssUrl, wsUserKey, lorleRixScanResults,
                        repoId, projectToken, productToken, orgToken, repoName, defaultBranch, cvssDisplayMode, null,
                        repoSettings, remediateManager, null, integrationSettings);

            }
            projectService.updateProjectPublishDate(logContext, wssUrl, wsUserKey, projectToken);
            List<Issue> scmIssues = new ArrayList<>();
            // Existing vulnerability issues are read from the repository only when no separate
            // issue repository is configured; otherwise an empty list goes to the feed
            // calculation.
            if (StringUtils.isBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
                scmIssues = scmService.getVulnerabilityIssues(logContext, ghAccessToken, scmRepoIdentifiers);
            }

            remediateManager.calculateRemediateFeed(logContext, repoId, repoSettings, vulIssues.values(), scmIssues);
            // When the installation id equals the app id, null is used as the installation id for
            // the account lookup and webhook forward; otherwise the real installation id is
            // passed.
            String ghInstallationId = properties.getGhInstallationId().equals(properties.getGitHubAppId()) ? null : properties.getGhInstallationId();
            ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(ghInstallationId, owner);
            scmOwnerIdentifiers.setCollectionName(ghInstallationId);
            Account acct = scmService.getAccount(logContext, ghAccessToken, scmOwnerIdentifiers);
            String ownerId = acct != null ? acct.getId() : null;

            remediateManager.forwardWsScanRepoWebhook(logContext, ownerId, owner, repoId, repoName, ghInstallationId,
                    ghInstallationId, null, null, false);

        }

        // Starts as SUCCESS and is downgraded only by a failing check-run step; issues and
        // remediation already done are not undone.
        HandleMessageResults handleMessageResult = HandleMessageResults.SUCCESS;
        if (updateCheckRun) {
            CheckRunExtraData data = new CheckRunExtraData(lorleRixScanResults, repoName);
            data.setMendOrgName(msg.getOrgName());
            data.setMendProjectName(msg.getProjectName());
            data.setExistingUser(isExistingUser);
            // Check-run details come from the SCA results when present, otherwise from the
            // pre-step-builder results, matching the choice made in updateScanErrorTag.
            if (scaResults != null) {
                ScaRepoResults repoResults = GSON.fromJson(scaResults, ScaRepoResults.class);
                data.setScaRepoResults(repoResults);
                data.setPartialErrorsFailedDepManagers(ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, repoResults));
                data.setPartialWarningDepManagers(ScaResultsBuilderUtils.getWarnDepsManagers(repoResults));
            } else {
                PreStepBuilderResult psbResult = GSON.fromJson(psbResults, PreStepBuilderResult.class);
                data.setPsbResult(psbResult);
                data.setPartialErrorsFailedDepManagers(ScaResultsBuilderUtils.getErrorDepsManagers(partialScanError, psbResult));
            }

            boolean releaseBranch = repoSettings.getScanSettings().isReleaseBranch(branchName);
            // Strict mode is chosen by release-branch status, so a release branch can use a
            // different strictness than other branches.
            data.setStrictMode(repoSettings.getStrictMode(releaseBranch));
            data.setStrictModeCustomMessage(repoSettings.getStrictModeCustomMessage());
            data.setBaseBranch(isBaseBranch);
            data.setScmApplicationType(scmApplicationType);
            data.setRepoPublic(isRepoPublic);
            data.setProjectToken(projectToken);
            data.setCvssDisplayMode(cvssDisplayMode);
            data.setIssueType(repoSettings.getIssueSettings().getIssueType());
            data.setBranchName(branchName);
            data.setBranchRealName(branchRealName);
            data.setPrId(msg.getExtraProperties().getPrId());

            List<Alert> baseBranchVulAlerts = null;
            List<Alert> wsIgnoredAlerts = new ArrayList<>();
            // Base branch alerts and ignored alerts are fetched only when the DIFF lookup found a
            // base branch project; otherwise the vulnerability check run gets null base alerts and
            // an empty ignored list.
            if (baseBranchWsProjectToken != null) {
                logger.info(logContext, "getting base branch alerts from project with token: " + baseBranchWsProjectToken);
                baseBranchVulAlerts = alertService.getVulnerabilityAlerts(logContext, wssUrl, baseOrgWssUserKey,
                        baseBranchWsProjectToken, globalSettings.getIgnoredCves().getCvesSet());
                wsIgnoredAlerts = alertService.getProjectIgnoredAlerts(logContext, wssUrl, baseOrgWssUserKey,
                        baseBranchWsProjectToken);

            }
            // Each check run is updated in its own try, so an exception from the vulnerability
            // check run still lets the license check run be attempted; either failure turns the
            // result into FAILED_UPDATE_MESSAGE.
            try {
                checkRunManager.updateVulnerabilityCheckRunAfterPublishResults(logContext, ghAccessToken, scmRepoIdentifiers,
                        commitId, baseBranchVulAlerts, wsIgnoredAlerts, checkRunId, data, lorleRixScanResults.getVulAlerts(),
                        latestBaseBranchVulnerabilityCheckRun, integrationSettings, repo, wssUrl, wsUserKey, orgToken);
            } catch (Exception ex) {
                String failReason = "Failed to create vulnerability check run - unexpected exception";
                logger.error(logContext, failReason, ex);
                updateMessageFailReason(msg, failReason);
                handleMessageResult = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
            if (shouldCreateLicenseCheckRun) {
                try {
                    CheckRun latestBaseBranchLicenseCheckRun = null;
                    // The base branch license check run is looked up on the same head commit as
                    // the base branch vulnerability check run, under the check name selected by
                    // the repository setting.
                    if (latestBaseBranchVulnerabilityCheckRun != null) {
                        latestBaseBranchLicenseCheckRun = scmService.getCheckRunByName(logContext, ghAccessToken, scmRepoIdentifiers,
                                repoSettings, latestBaseBranchVulnerabilityCheckRun.getHeadSha(),
                                (repoSettings.isUseLorleRixCheckNames()
                                        ? "LorleRix License Check"
                                        : "Mend License Check"));
                    }

                    List<Alert> baseBranchLicenceAlerts = null;
                    if (baseBranchWsProjectToken != null) {
                        baseBranchLicenceAlerts = issueManager.getLicenseViolationAlerts(logContext, wssUrl, baseOrgWssUserKey,
                                baseBranchWsProjectToken, null, true, globalSettings.isEnableCascadingPolicies());
                    }

                    CheckRun checkRun = checkRunManager.updateLicenseCheckRunAfterPublishResults(logContext, ghAccessToken, scmRepoIdentifiers,
                            commitId, baseBranchLicenceAlerts, wsIgnoredAlerts, null, data, lorleRixScanResults.getLicenseAlerts(),
                            latestBaseBranchLicenseCheckRun, integrationSettings, repo, wssUrl, wsUserKey, orgToken);

                    // A null check run only logs a warning and leaves the result unchanged, unlike
                    // an exception.
                    if (checkRun == null) {
                        logger.warn(logContext, "Failed to create license check run - API call to SCM failed");
                    }
                } catch (Exception ex) {
                    String failReason = "Failed to create license check run - unexpected exception";
                    logger.error(logContext, failReason, ex);
                    updateMessageFailReason(msg, failReason);
                    handleMessageResult = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
            } else if (extraLicenseCheckLogs) {
                logger.info(logContext, "License check run will not be created because 'scanSettings.enableLicenseViolations' is false");
            }
        }
        return handleMessageResult;
    }

    /**
     * Finds which configured base branch shares a common commit with the given commit, then that
     * branch's project and latest vulnerability check run. Returns a pair of project token and
     * check run; both are null when no common base branch is found, and the check run can be null
     * while the token is set.
     */
    private Pair<String, CheckRun> getBaseBranchDetails(LogContext logContext, String scmAccessToken,
                                                        ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                                        String wssUrl, String wssUserKey, String repoId,
                                                        String defaultBranchName, RepositorySettings repoSettings) {
        CheckRun latestBaseBranchVulnerabilityCheckRun = null;
        String baseBranchWsProjectToken = null;

        String baseBranchName = (String) scmService.getCommonCommitWithBaseBranch(logContext, scmAccessToken, scmRepoIdentifiers, commitId, repoSettings.getScanSettings().getBaseBranches()).getKey();
        if (baseBranchName == null) {
            logger.error(logContext, "Could not find common commit with bae branch!");
        } else {
            // The default branch's project is requested with a null branch name, compared
            // case-insensitively; other base branches pass their own name.
            Project baseBranchWsProject = projectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, wssUserKey, repoId, baseBranchName.equalsIgnoreCase(defaultBranchName) ? null : baseBranchName);
            if (baseBranchWsProject != null && baseBranchWsProject.getToken() != null) {
                baseBranchWsProjectToken = baseBranchWsProject.getToken();
                String baseBranchCommitId = null;
                List<EntityAttribute> entityAttributes = projectService.getProjectEntityAttributes(logContext, wssUrl,
                        wssUserKey, baseBranchWsProject);

                // If several attributes carry the commit-id key, the last one in the list wins.
                String commitIdEntityAttributeKey = EntityAttributeType.COMMIT_ID.getScmType(scmService.getScmType()).getValue();
                if (entityAttributes != null) {
                    for (EntityAttribute entityAttribute : entityAttributes) {
                        String key = entityAttribute.getAttributeKey();
                        if (commitIdEntityAttributeKey.equals(key)) {
                            baseBranchCommitId = entityAttribute.getAttributeValue();
                        }
                    }
                }

                // Without a stored commit id the latest check run on the base branch is found by
                // walking the commit tree; with one, the check run on that exact commit is
                // fetched.
                if (baseBranchCommitId == null) {
                    logger.warn(logContext, "Could not find base branch latest commit id by entity attribute");
                    // Fall back to walking the commit tree for the last check run
                    latestBaseBranchVulnerabilityCheckRun = scmService.getLastCheckRun(logContext, scmAccessToken,
                            scmRepoIdentifiers, repoSettings, baseBranchName, false);
                    if (latestBaseBranchVulnerabilityCheckRun == null) {
                        logger.warn(logContext, "Could not find base branch latest commit id by iterating through the commit tree");
                    } else {
                        logger.info(logContext, "Found base branch latest commit id by iterating through the commit tree");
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
            } else {
                logger.error(logContext, "Could not find base branch Mend project!");
            }
        }
        return new Pair<String, CheckRun>(baseBranchWsProjectToken, latestBaseBranchVulnerabilityCheckRun);
    }

    /**
     * Vulnerability issues are published only when the minimum severity is not NONE, the message
     * is for a base branch, and the branch is not a release branch unless it is also a base
     * branch. A branch listed in both release and base branches therefore still gets issues.
     */
    private boolean shouldPublishIssues(LogContext logContext, RepositorySettings repoSettings,
                                        String branchName, boolean isBaseBranch) {
        IssueSettings issueSettings = repoSettings.getIssueSettings();
        String minimalIssueSeverityLevel = issueSettings.getMinSeverityLevel();
        if (minimalIssueSeverityLevel.equals("NONE")) {
            logger.info(logContext, "minSeverityLevel = \"NONE\" - no issues will be created.");
            return false;
        }
        if (!isBaseBranch) {
            logger.info(logContext, "scanSettings.baseBranches does not include current branch. Issues will not be created");
            return false;
        }

        if (repoSettings.getScanSettings().isReleaseBranch(branchName) && !repoSettings.getScanSettings().isBaseBranch(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER, branchName)) {
            logger.info(logContext, "scanSettings.releaseBranches includes current branch. Vulnerability issues will not be created");
            return false;
        }
        return true;
    }

    /**
     * License issues need both the license-violation scan setting and the issue display setting,
     * then the same base-branch and release-branch rules as shouldPublishIssues; the minimum
     * severity is not checked here.
     */
    private boolean shouldPublishLicenseIssues(LogContext logContext, RepositorySettings repoSettings,
                                               String branchName, boolean isBaseBranch) {
        if (!(repoSettings.getScanSettings().isEnableLicenseViolations()
                && repoSettings.getIssueSettings().isDisplayLicenseViolations())) {
            return false;
        }
        if (!isBaseBranch) {
            return false;
        }

        if (repoSettings.getScanSettings().isReleaseBranch(branchName) && !repoSettings.getScanSettings().isBaseBranch(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER, branchName)) {
            logger.info(logContext, "scanSettings.releaseBranches includes current branch. License issues will not be created");
            return false;
        }

        logger.info(logContext, "issueSettings.enableLicenseViolations = true: will create license issues");
        return true;
    }

    /**
     * Looks the repository up by the owner and name already in the message and overwrites them
     * with the SCM's values plus visibility. When the repository, its account or either name is
     * missing, the names stay as they were and the repository is marked public.
     */
    private void getRepoNameAndOwnerByRepoId(LogContext logContext, B4GScanInitiatedMsg msg, String ghToken) {
        String owner = msg.getExtraProperties().getOwner();
        String repoName = msg.getExtraProperties().getRepository();
        Repository repository = scmService.getRepository(logContext, ghToken, new ScmRepoIdentifiers(owner, repoName));
        if (repository == null || repository.getAccount()==null ||
                !StringUtils.isNotBlanks(repository.getName(), repository.getAccount().getName())) {
            msg.getExtraProperties().setRepoPublic(true);
            logger.warn(logContext, "Could not find repo by owner: " + owner  + ", repoName: " + repoName);
        } else {
            msg.getExtraProperties().setRepository(repository.getName());
            msg.getExtraProperties().setOwner(repository.getAccount().getName());
            msg.getExtraProperties().setRepoPublic(!repository.isPrivate());
            logger.info(logContext, "Found repoName and ownerName by owner: " + owner  + ", repoName: " + repoName);
        }
    }

    /**
     * Derives the branch name from the project's entity attributes by removing the repository id
     * and underscore from the combined attribute. For repository id 123 and combined value
     * 123_release, the message branch becomes release. Nothing changes if either attribute is
     * missing or the combined value does not start with the repository id.
     */
    private void getRepoIdAndBranchName(LogContext logContext, B4GScanInitiatedMsg msg,
                                        String wssUrl, String wssUserKey) {
        String projectToken = msg.getProjectToken();
        List<EntityAttribute> projectEntityAttributes = projectService.getProjectEntityAttributes(logContext, wssUrl, wssUserKey, projectToken);

        String repoId = null;
        String repoIdAndBranchName = null;

        String repoIdEntityAttributeKey = EntityAttributeType.REPOSITORY_ID.getScmType(scmService.getScmType()).getValue();
        String repoIdAndBranchNameEntityAttributeKey = EntityAttributeType.REPOSITORY_ID_AND_BRANCH.getScmType(scmService.getScmType()).getValue();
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

        if (StringUtils.isNotBlankOrWhitespace(repoId) && StringUtils.isNotBlankOrWhitespace(repoIdAndBranchName) && repoIdAndBranchName.startsWith(repoId)) {
            String branchName = repoIdAndBranchName.replace(repoId + "_", "");
            msg.getExtraProperties().setBranchName(branchName);
        }
    }

    /**
     * Active only on base branches, and there either when the configuration flag is set or when
     * the SCM is Azure DevOps; with the flag false, an Azure DevOps base branch is still active.
     */
    private boolean isIssuelessRemediationActive(LogContext logContext, boolean isBaseBranch) {
        return isBaseBranch && (issuelessRemediationEnabled ||
                        scmService.getScmType() == ScmType.AZURE_DEVOPS);
    }

    /**
     * Returns false when the message's org token equals the user org token and true otherwise;
     * callers rely on handleMessage having checked that the org token is present.
     */
    private Boolean findIfDefaultOrg(B4GScanInitiatedMsg msg){
        Boolean isDefaultOrg = null;
        if(msg.getOrgToken().equals(msg.getUserOrgToken()))
            isDefaultOrg = false;
        else isDefaultOrg = true;
        return isDefaultOrg;
    }

    /**
     * Returns null when no installation record matches the token.
     */
    private String getShadowEmail(String orgToken){
        String shadowUserEmail = null;
        GitHubAppInstallationProperties installationProp = getInstallationProp(orgToken);
        if(installationProp != null) {
            shadowUserEmail = installationProp.getShadowUser();
        }
        return shadowUserEmail;
    }


    /**
     * Uses the first installation record matching the org token; when none exists the error is
     * logged and null is returned, which handleMessage turns into a failed message.
     */
    private WssEnvProperties getWsEnvProp(LogContext logContext, String wsOrgToken) {
        WssEnvProperties envProperties = null;

        List<GitHubAppInstallationProperties> instProperties =
                boltDataService.getEntitiesByField("wsOrgToken", boltDataService.valueAsString(wsOrgToken),
                        GitHubAppInstallationProperties.class);

        if (instProperties != null && !instProperties.isEmpty()) {
            String wsEnvId = instProperties.get(0).getWsEnvPropertiesId();
            envProperties = boltDataService.getById(wsEnvId, WssEnvProperties.class);
        } else {
            logger.error(logContext, "No installation found in DB (has user removed the Mend Application?)");
        }

        return envProperties;
    }

    /**
     * Same query as getWsEnvProp, returning the first matching installation or null.
     */
    private GitHubAppInstallationProperties getInstallationProp(String wsOrgToken) {
        List<GitHubAppInstallationProperties> instProperties =
                boltDataService.getEntitiesByField("wsOrgToken", boltDataService.valueAsString(wsOrgToken),
                        GitHubAppInstallationProperties.class);

        if (instProperties != null && !instProperties.isEmpty()) {
            return instProperties.get(0);
        } else {
            return null;
        }
    }

    /**
     * Sets the message's check run to FAILED using the installation found by the user org token.
     * When repoSettings is null the settings are loaded without a commit id. If no installation
     * matches, nothing is updated and only an error is logged.
     */
    private void updateCheckRunToFail(LogContext logContext, B4GScanInitiatedMsg msg, RepositorySettings repoSettings) {
        String owner = msg.getExtraProperties().getOwner();
        String repoName = msg.getExtraProperties().getRepository();
        String checkRunId = msg.getExtraProperties().getCheckRunId();
        String commitId = msg.getExtraProperties().getCommitId();

        GitHubAppInstallationProperties properties = getInstallationProp(msg.getUserOrgToken());
        if (properties != null) {
            ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner, repoName);
            String ghToken = scmService.getInstallationAccessToken(logContext, properties.getGhInstallationId(),
                    properties.getGitHubAppId(), properties.getSecretName());
            if (repoSettings == null){
                IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghToken, scmRepoIdentifiers, null);
                repoSettings = integrationSettings.getRepositorySettings();
            }
            boolean isExistingUser = properties.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
            CheckRunExtraData checkRunExtraData = new CheckRunExtraData();
            checkRunExtraData.setExistingUser(isExistingUser);
            scmService.updateCheckRun(logContext, ghToken, scmRepoIdentifiers, repoSettings, commitId,
                    checkRunId, VulnerabilityCheckRunType.FAILED, checkRunExtraData);
        } else {
            logger.error(logContext, "Unable to get installation properties to update failed check run");
        }
    }
}
