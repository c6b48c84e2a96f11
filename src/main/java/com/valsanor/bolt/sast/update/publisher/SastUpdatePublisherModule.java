/*
 * Consumes SAST update messages from a queue and publishes each one to an SCM issue as a comment.
 * The constructors wire dependencies and the queue name, init creates the queue consumer with this
 * object as its handler, runModule starts it and stop halts it, so init must run before runModule
 * or nothing is consumed. For each message, handleMessage resolves the org identifiers, an
 * installation token and the repository settings, then posts a comment whose markdown type depends
 * on the message type; plain comments may also trigger a refresh of the issue from the current
 * finding. Outcomes go back to the consumer as HandleMessageResults values, with rate limits
 * turned into a delayed retry.
 */
package com.valsanor.bolt.sast.update.publisher;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.MendCommentCommandHelper;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.scan.results.queue.PublishSastUpdateMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.utils.IssueUtils;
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

import java.util.Optional;

public class SastUpdatePublisherModule extends BaseModule implements QueueMessageHandler<PublishSastUpdateMsg> {

    /**
     * Configuration key and fallback used by the two-argument constructor to pick the queue to
     * listen on.
     */
    private static final String SAST_UPDATE_QUEUE_NAME_KEY = "bolt4gh.publish.sast.update.queue.name";
    private static final String SAST_UPDATE_QUEUE_NAME_DEFAULT = "sastpublishupdate";

    /**
     * Message type values compared against msg.getType(); any other value is acknowledged as
     * success without posting anything.
     */
    protected static final String MSG_TYPE_COMMENT = "comment";
    protected static final String MSG_TYPE_SUPPRESSION = "suppression";
    protected static final String MSG_TYPE_SUPPRESSION_REJECTED = "suppression_rejected";

    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private ScmService scmService;

    private RateLimitManager rateLimitManager;
    private LorleRixIdentifiersService wsIdentifiersService;
    private RepoConfigurationManager configMgr;
    private SastManager sastManager;
    private MendCommentCommandHelper mendCommentHelper;

    protected ApiV2Connector apiV2Connector;
    /**
     * Passed to the queue consumer; the default constructor sets it to zero.
     */
    private int sleepAfterEmptyMessageInSeconds;

    public SastUpdatePublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        // Must run before the next line because it assigns config.
        initializeMembers(ioc);
        this.queueName = config.getString(SAST_UPDATE_QUEUE_NAME_KEY, SAST_UPDATE_QUEUE_NAME_DEFAULT);
        this.sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Lets the caller choose the queue name and the sleep after an empty message instead of
     * reading the configuration.
     */
    public SastUpdatePublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName,
        int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    private void initializeMembers(IocContainer ioc) {
        scmService = ioc.get(ScmService.class);
        rateLimitManager = new RateLimitManager(ioc);
        wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        configMgr = new RepoConfigurationManager(ioc);
        sastManager = new SastManager(ioc);
        mendCommentHelper = new MendCommentCommandHelper(ioc);
        // On-premise installs take the QueueFactory bound in the container; other environments
        // build a multi-environment factory.
        if (scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            queueFactory = ioc.get(QueueFactory.class);
        } else {
            queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SastUpdatePublisherModule.class);
        config = ioc.get(ConfigurationMgr.class);
        apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // Passes this module as the handler, so each consumed message reaches handleMessage; a
        // null consumer makes the queue steps in runModule and stop no-ops.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);
        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        // Reports the running state to the handler before consuming starts.
        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // Consumption is stopped before the handler is told the module stopped.
        if (queueConsumer != null) {
            queueConsumer.stop();
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    @Override
    public HandleMessageResults handleMessage(PublishSastUpdateMsg msg) {
        long startTime = System.currentTimeMillis();
        ScmLogContext logContext = new ScmLogContext();
        // Stays SUCCESS unless an exception replaces it below; the early returns inside the try
        // bypass the final timing log.
        HandleMessageResults results = HandleMessageResults.SUCCESS;

        try {
            // Reuses the message's log context when it has one, so log lines carry the context the
            // message arrived with.
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }

            String ownerName = msg.getOwnerName();
            String repoName = msg.getRepoName();
            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);
            logger.info(logContext, "Start handling SAST update msg");

            String scmInstallationId = msg.getScmInstallationId();
            ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);

            LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(
                    logContext,
                    LorleRixIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));
            // A non-blank environment id from the identifiers overwrites the one on the message.
            if (StringUtils.isNotBlankOrWhitespace(wsIdentifiers.getWssEnvId())) {
                logger.info(logContext, "EnvId: " + wsIdentifiers.getWssEnvId());
                msg.setEnvId(wsIdentifiers.getWssEnvId());
            }

            // ERROR mode is treated as a failed identifier lookup, and the message is reported as
            // failed without touching the SCM.
            if (wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                logger.error(logContext, "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            String scmToken = scmService.getInstallationAccessToken(
                    logContext, scmInstallationId, wsIdentifiers.getScmAppId(), wsIdentifiers.getScmSecretName());
            // If this or a later call throws RateLimitException, the catch below turns it into a
            // RETRY.
            rateLimitManager.validateRateLimit(logContext, scmToken, scmInstallationId);

            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
            RepositorySettings repoSettings = settings.getRepositorySettings();
            // Updates are only published when SAST issues are created per finding; otherwise the
            // message ends as OTHER.
            if (!repoSettings.getIssueSettingsSAST().isIssuePerFinding()) {
                logger.warn(logContext, "Repo not configured to SAST issue per finding");
                return HandleMessageResults.OTHER;
            }

            // Only plain comments refresh the issue afterwards; the two suppression branches post
            // their comment and stop.
            if (MSG_TYPE_COMMENT.equals(msg.getType())) {
                ExternalCommentPublishModel commentModel = new ExternalCommentPublishModel(
                        CommentMarkdownType.SAST_EXTERNAL_COMMENT,
                        logContext.getLogContext());
                commentModel.setComment(msg.getComment());
                commentModel.setAuthor(msg.getAuthor());
                scmService.createIssueComment(logContext, scmToken, scmRepoIdentifiers, msg.getIssueId(), commentModel);
                // Runs after the comment is created and swallows its own failures, so a failed
                // refresh still leaves the result SUCCESS.
                refreshIssueOnExternalComment(logContext, scmToken, scmRepoIdentifiers,
                        msg.getIssueId(), repoSettings, wsIdentifiers);
            } else if (MSG_TYPE_SUPPRESSION.equals(msg.getType())) {
                ExternalCommentPublishModel commentModel = new ExternalCommentPublishModel(
                        CommentMarkdownType.SAST_EXTERNAL_SUPPRESSION,
                        logContext.getLogContext());
                commentModel.setComment(msg.getComment());
                commentModel.setAuthor(msg.getAuthor());
                scmService.createIssueComment(logContext, scmToken, scmRepoIdentifiers, msg.getIssueId(), commentModel);
            } else if (MSG_TYPE_SUPPRESSION_REJECTED.equals(msg.getType())) {
                ExternalCommentPublishModel commentModel = new ExternalCommentPublishModel(
                        CommentMarkdownType.SAST_EXTERNAL_SUPPRESSION_REJECTED,
                        logContext.getLogContext());
                commentModel.setComment(msg.getComment());
                commentModel.setAuthor(msg.getAuthor());
                scmService.createIssueComment(logContext, scmToken, scmRepoIdentifiers, msg.getIssueId(), commentModel);
            }
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The exception's delay becomes the message's visibility timeout, so the retry waits
            // out the rate limit. This catch has to stay ahead of the generic Exception catch, or
            // it would be unreachable.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle SAST issue update message due to an unexpected exception", ex);
            // Any other failure, including those from the SCM calls, marks the message as failed.
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // The logged elapsed milliseconds cover identifier lookup, token, settings and publishing;
        // a start at 1000 and an end at 1250 logs PROCESSING_TIME=250.
        logger.info(logContext,
                "Finished handling SAST update queue message [PROCESSING_TIME="
                        + (System.currentTimeMillis() - startTime) + ";HANDLE_MESSAGE_RESULT=" + results + "]");
        return results;
    }

    /**
     * Re-renders the issue for the finding referenced in its body after an external comment. Every
     * missing piece ends the refresh with a warning rather than an error, and any exception is
     * logged and swallowed so the caller's result is unaffected.
     */
    private void refreshIssueOnExternalComment(ScmLogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber, RepositorySettings repoSettings,
            LorleRixIdentifiers wsIdentifiers) {
        // Refresh is opt-in through the SAST issue setting for updates on interaction.
        if (!repoSettings.getIssueSettingsSAST().isUpdateOnInteraction()) {
            return;
        }

        try {
            Issue issue = scmService.getIssue(logContext, scmToken, scmRepoIdentifiers, issueNumber);
            if (issue == null || issue.getBody() == null) {
                logger.warn(logContext,
                        "Could not fetch issue " + issueNumber + " - skipping refresh after external comment");
                return;
            }

            // The finding snapshot id is read from a marker in the issue body and must be a valid
            // UUID to be looked up.
            String snapshotId = IssueUtils.getFindingSnapshotIdFromIssueBody(issue.getBody());
            if (!MendCommentCommandHelper.isValidUuid(snapshotId)) {
                logger.warn(logContext, "Issue " + issueNumber
                        + " has no finding snapshot marker - skipping refresh after external comment");
                return;
            }

            SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
            if (connectionData == null) {
                logger.warn(logContext,
                        "Failed to get SAST API connection data - skipping refresh after external comment");
                return;
            }

            Optional<SastFinding> finding = sastManager.getFinding(logContext, connectionData, snapshotId);
            // Suppressed findings are not refreshed, the same as findings that are no longer
            // returned.
            if (finding.isEmpty() || finding.get().isSuppressed()) {
                logger.warn(logContext, "Finding is unavailable or suppressed - skipping refresh of issue "
                        + issueNumber);
                return;
            }

            // Copies collection, owner and repo from the repository identifiers and leaves the
            // branch null.
            ScmRepoBranchIdentifiers repoBranchIdentifiers = new ScmRepoBranchIdentifiers(
                    scmRepoIdentifiers.getCollectionId(),
                    scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(),
                    null);

            // Hands the fetched issue, connection data and finding to the helper, which performs
            // the refresh with the same token.
            mendCommentHelper.refreshIssueOnInteraction(logContext, sastManager, scmToken, repoBranchIdentifiers,
                    issue, connectionData, finding.get(), repoSettings, wsIdentifiers);
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to refresh issue " + issueNumber + " after external comment", ex);
        }
    }
}
