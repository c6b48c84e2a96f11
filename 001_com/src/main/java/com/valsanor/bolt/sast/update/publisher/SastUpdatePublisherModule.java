/*
 * Runs a queue consumer for SAST update messages. For each message it resolves the org identifiers
 * and SCM token for the installation, checks the rate limit and repository settings, and posts the
 * message text as a comment on an SCM issue. The constructors wire dependencies and pick the queue
 * name and idle sleep. init creates the consumer, runModule starts it, and stop halts it and
 * notifies the module handler. handleMessage returns RETRY on rate limits and OTHER when the repo
 * is not set to one issue per finding. It returns FAILED_UPDATE_MESSAGE on identifier errors or
 * any other exception.
 */
package com.valsanor.bolt.sast.update.publisher;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.markdown.comment.CommentMarkdownType;
import com.valsanor.bolt.model.markdown.comment.ExternalCommentPublishModel;
import com.valsanor.bolt.model.scan.results.queue.PublishSastUpdateMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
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

/**
 * Consumes {@link PublishSastUpdateMsg} queue messages and publishes them as SAST issue comments.
 */
public class SastUpdatePublisherModule extends BaseModule implements QueueMessageHandler<PublishSastUpdateMsg> {
    /**
     * Configuration key for the queue name. The constant below is passed as the fallback when the
     * key is not set.
     */
    private static final String SAST_UPDATE_QUEUE_NAME_KEY = "bolt4gh.publish.sast.update.queue.name";
    private static final String SAST_UPDATE_QUEUE_NAME_DEFAULT = "sastpublishupdate";

    private QueueConsumer queueConsumer;
    private Logger logger;
    private String queueName;
    private QueueFactory queueFactory;
    private ConfigurationMgr config;
    private ScmService scmService;
    private RateLimitManager rateLimitManager;
    private LorleRixIdentifiersService wsIdentifiersService;
    private RepoConfigurationManager configMgr;
    protected ApiV2Connector apiV2Connector;
    /**
     * Handed to the queue consumer as its pause after an empty read. The main constructor fixes it
     * at 0.
     */
    private int sleepAfterEmptyMessageInSeconds;

    public SastUpdatePublisherModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);

        // Must run after initializeMembers, which is where config is assigned.
        queueName = this.config.getString(SAST_UPDATE_QUEUE_NAME_KEY, SAST_UPDATE_QUEUE_NAME_DEFAULT);
        sleepAfterEmptyMessageInSeconds = 0;
    }

    /**
     * Constructor that accept queue name and sleep interval.
     *
     * @param moduleHandler                   module handler
     * @param ioc                             Ioc container
     * @param queueName                       queue to read from
     * @param sleepAfterEmptyMessageInSeconds sleep interval
     * @throws Exception
     */
    public SastUpdatePublisherModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName,
                                     int sleepAfterEmptyMessageInSeconds) throws Exception {
        super(moduleHandler);
        initializeMembers(ioc);
        // Unlike the main constructor, the queue name comes from the caller and configuration is
        // not read.
        this.queueName = queueName;
        this.sleepAfterEmptyMessageInSeconds = sleepAfterEmptyMessageInSeconds;
    }

    private void initializeMembers(IocContainer ioc) {
        this.scmService = ioc.get(ScmService.class);
        this.rateLimitManager = new RateLimitManager(ioc);
        this.wsIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.configMgr = new RepoConfigurationManager(ioc);

        // On-premise deployments use the container's QueueFactory. Every other environment type
        // gets a multi-environment factory built from the same container.
        if (this.scmService.getEnvironmentType() == EnvironmentType.ON_PREMISE) {
            this.queueFactory = ioc.get(QueueFactory.class);
        } else { // multi-env
            this.queueFactory = new WssMultiEnvQueueFactoryImpl(ioc);
        }

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SastUpdatePublisherModule.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    @Override
    public void init() {
        // The consumer is created here, not in the constructor, with this module as its message
        // handler. A null consumer is tolerated, because init, runModule and stop all skip it.
        queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, 0, sleepAfterEmptyMessageInSeconds);

        if (queueConsumer != null) {
            queueConsumer.init();
        }
    }

    @Override
    protected void runModule() {
        if (moduleHandler != null) {
            // The handler is told the module is running before the consumer is started.
            moduleHandler.moduleRunning(this);
        }

        if (queueConsumer != null) {
            queueConsumer.start();
        }
    }

    @Override
    public void stop() {
        // Consumption stops first and the stop is reported afterwards, the reverse of the order in
        // runModule.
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
        // Starts as SUCCESS and is changed only by the catch blocks. The early returns inside the
        // try leave without writing the timing log at the end.
        HandleMessageResults results = HandleMessageResults.SUCCESS;

        try {
            // When the message carries a log context, this handler's log lines continue it.
            if (StringUtils.isNotBlank(msg.getLogCtx())) {
                logContext.setLogContext(msg.getLogCtx());
            }

            String ownerName = msg.getOwnerName();
            String repoName = msg.getRepoName();
            logContext.setOwner(ownerName);
            logContext.setRepo(repoName);

            logger.info(logContext, "Start handling SAST update msg");

            // Get relevant WS identifiers
            String scmInstallationId = msg.getScmInstallationId();
            ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(scmInstallationId, ownerName, repoName);
            LorleRixIdentifiers wsIdentifiers = this.wsIdentifiersService
                    .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byOrgAndInstallation(msg.getOrgToken(), scmInstallationId));

            // A non-blank env id is written back into the message before the ERROR check below. It
            // is therefore set even when the lookup then reports ERROR.
            if (StringUtils.isNotBlankOrWhitespace(wsIdentifiers.getWssEnvId())) {
                logger.info(logContext, "EnvId: " + wsIdentifiers.getWssEnvId());
                msg.setEnvId(wsIdentifiers.getWssEnvId());
            }

            // ERROR mode means the identifiers could not be resolved. The message is failed, and
            // no token, settings or comment call is made.
            if (wsIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                logger.error(logContext, "Failed to retrieve WS identifiers");
                return HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }

            // The token is fetched with the app id and secret name from the resolved identifiers.
            // The same token then serves the rate-limit check, the settings lookup and the
            // comment.
            String scmToken = scmService.getInstallationAccessToken(logContext,
                    scmInstallationId,
                    wsIdentifiers.getScmAppId(),
                    wsIdentifiers.getScmSecretName());

            // throws RateLimitException if no quota
            this.rateLimitManager.validateRateLimit(logContext,
                    scmToken,
                    scmInstallationId);

            // fetch configuration per repo
            IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
            RepositorySettings repoSettings = settings.getRepositorySettings();

            // Only repos set to one SAST issue per finding get comments. All others end with
            // OTHER.
            if (!repoSettings.getIssueSettingsSAST().isIssuePerFinding()) {
                logger.warn(logContext, "Repo not configured to SAST issue per finding");
                return HandleMessageResults.OTHER;
            }

            // The comment model is built with the SAST external comment markdown type and this
            // handler's log context string.
            ExternalCommentPublishModel commentModel = new ExternalCommentPublishModel(CommentMarkdownType.SAST_EXTERNAL_COMMENT, logContext.getLogContext());
            commentModel.setComment(msg.getComment());
            commentModel.setAuthor(msg.getAuthor());
            scmService.createIssueComment(logContext, scmToken, scmRepoIdentifiers, msg.getIssueId(), commentModel);
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            results = HandleMessageResults.RETRY;
        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle SAST issue update message due to an unexpected exception", ex);
            results = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Logs total handling time and the result, but only on paths that reach this point.
        logger.info(logContext, "Finished handling SAST update queue message [PROCESSING_TIME=" + (System.currentTimeMillis()
                - startTime) + ";HANDLE_MESSAGE_RESULT=" + results + "]");
        return results;
    }
}
