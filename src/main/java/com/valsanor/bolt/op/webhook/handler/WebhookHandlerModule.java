/*
 * Consumes queued SCM webhook messages, turns each into a typed payload model and a matching
 * ScmEvent, runs that event, and can pass the raw message on to RemediateManager. A constructor
 * records one or three queue names and caches services, repo names and settings. init() then
 * creates one consumer per name, runModule() starts them and stop() stops them, so init must run
 * before either. For every message the consumers call handleMessage, which branches first on
 * ScmType, then on the event name, then on the payload's runtime class or action. Its
 * HandleMessageResults value goes back to the queue consumer, and a fail reason may be written
 * into the message.
 */
package com.valsanor.bolt.op.webhook.handler;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.ModifyProductInstallPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.ProductRenamePayload;
import com.valsanor.bolt.model.gh.ProjectRenamePayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.ReleasePayload;
import com.valsanor.bolt.model.gh.RepoCreatedPayload;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.gh.RepositoryTransferredPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoInstallationEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoPullRequestEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.azdo.AzdoWorkItemUpdatedEvent;
import com.valsanor.bolt.op.webhook.handler.events.bb.BbConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.bb.BbDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.bb.BbModifiedRepoInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.bb.BbPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcDeleteRepoEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.bbc.BbcRepoCreatedEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhArchivedRepositoryEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCheckRunEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCreateBranchEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCreatedCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCustomPropertiesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhCustomPropertyValuesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhEditedCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhEditedRepositoryEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhInstallationEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhIssueCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhIssuesEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhModifiedRepoInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhPullRequestEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.ghe.GhReleasePublishedEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsConfigRepoPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsDeleteEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsEditedCommentEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsGroupRenameEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsIssuesEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsModifiedGroupInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsModifiedRepoInstallEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsProjectRenameEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsPullRequestEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsPushEvent;
import com.valsanor.bolt.op.webhook.handler.events.gls.GlsRepositoryTransferredEvent;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.AzdoEventTypes;
import com.valsanor.bolt.webhook.BbWebHookEventTypes;
import com.valsanor.bolt.webhook.BbcWebHookEventTypes;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.bolt.webhook.GlsWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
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
import com.valsanor.common.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Each consumer created in init gets this instance as its handler, so every queue calls back into
 * the same handleMessage. That method keeps all per-message state in local variables and only
 * reads the instance fields, which are set in a constructor or in init.
 */
@SuppressWarnings("checkstyle:ClassWidthCheck")
public class WebhookHandlerModule extends BaseModule implements QueueMessageHandler<WebHookMsg> {

    /**
     * Lowercase action names that the GITHUB branch of handleMessage compares with a payload's
     * getAction(). Calls are written as ActionTypes.X.value().equals(action), so a null action
     * never matches and never throws; it leaves the event unset.
     */
    public enum ActionTypes {
        CREATED("created"), EDITED("edited"), RENAMED("renamed"), DELETED("deleted"),
        REREQUESTED("rerequested"), ARCHIVED("archived"), UNARCHIVED("unarchived"),
        UPDATED("updated"), RELEASED("released"), PUBLISHED("published");

        /**
         * Holds the exact string compared with the payload action, so its case and spelling must
         * match the incoming JSON value.
         */
        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return action;
        }
    }

    /**
     * Each *_KEY constant is looked up through ConfigurationMgr, and its *_DEFAULT_VALUE partner
     * is used when the key is absent. The three queue names are read only by the first
     * constructor.
     */
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";
    private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.low.priority.webhook.queue.name";
    private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-low-priority";
    private static final String LARGE_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.large.webhook.queue.name";
    private static final String LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-large";
    /**
     * The retry limit is passed to every queue consumer created in init. The default of 500
     * applies only through the first constructor, because the second never reads this key.
     */
    private static final String MESSAGE_IN_QUEUE_MAX_RETRIES = "message.in.queue.max.retries";
    private static final int MESSAGE_IN_QUEUE_MAX_RETRIES_DEFAULT = 500;
    private static final String BB_APP_KEY = "bb.app.key";
    private static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";
    /**
     * The Azure pull-request pause can come from this config key, from the named environment
     * variable, or from the 120-second default. It is read only by the first constructor.
     */
    private static final String AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_KEY = "azdo.pull.request.retry.initial.pause.in.seconds";
    private static final String AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_ENV_VAR_NAME = "MEND_AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_IN_SECONDS";
    private static final int AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_DEFAULT = 120;
    /**
     * Filled by init in the same order as queuesNames. It may hold null entries when the factory
     * returns no consumer, so every loop over it checks for null.
     */
    private List<QueueConsumer> queuesConsumer;
    private QueueFactory queueFactory;
    private IocContainer ioc;
    private Logger logger;
    private ScmWebhookService scmWebhookService;
    /**
     * One entry through the queue-name constructor and three through the config-driven one. init
     * walks this list to create the consumers.
     */
    private List<String> queuesNames;
    private ScmService scmService;
    private RemediateManager remediateManager;
    private LorleRixIdentifiersService lorleRixIdentifiersService;
    /**
     * Both repo names are cached once at construction. Push events in every SCM branch compare the
     * pushed repository name with them, so a configuration-repo push gets its own event and a
     * logs-repo push is acknowledged without handling.
     */
    private String configurationRepoName;
    private String logsRepoName;
    /**
     * Also the third argument to every getQueueConsumer call. A message's own retry count, read in
     * handleMessage, decides whether it is forwarded.
     */
    private int messageInQueueMaxRetries;
    /**
     * Copied into bbcAppKey for every BITBUCKET_CLOUD message and passed on to
     * RemediateManager.forwardAnyWebhook.
     */
    private String appKey;
    private ConfigurationMgr config;
    /**
     * Both services are fetched only in init and only for SAAS environments.
     * getSupportedExtensions uses them, so it must not run before they are assigned.
     */
    private ArtifactService wsArtifactService;
    private BoltDataService boltDataService;
    /**
     * Copied onto a message as its manual visibility timeout only when it is above 30. At the
     * default of 120, an Azure pull-request retry gets a 120-second timeout.
     */
    private int azdoPullRequestRetryInitialPause;

    /**
     * Listens on three queues, the normal one, the low-priority one and the one of large payloads,
     * each named from config with a fallback default. All share the same handler, retry limit and
     * dispatch logic.
     */
    public WebhookHandlerModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);
        this.ioc = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WebhookHandlerModule.class);
        this.scmWebhookService = ioc.get(ScmWebhookService.class);
        this.scmService = ioc.get(ScmService.class);
        this.queueFactory = ioc.get(QueueFactory.class);
        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        // Everything below is looked up from config or the IoC container before init runs. A
        // missing required service therefore fails construction instead of failing the first
        // message.
        String webHookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY
                , WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        String lowPriorityWebhookQueueName = config.getString(LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY,
                LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        // Uses the config getInt overload with a fallback. The pause below uses the overload that
        // also takes an environment variable name.
        this.messageInQueueMaxRetries = config.getInt(MESSAGE_IN_QUEUE_MAX_RETRIES, MESSAGE_IN_QUEUE_MAX_RETRIES_DEFAULT);
        this.azdoPullRequestRetryInitialPause = config.getInt(AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_KEY,
                AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_DEFAULT, AZDO_PULL_REQUEST_RETRY_INITIAL_PAUSE_ENV_VAR_NAME);
        this.queuesConsumer = new ArrayList<>();
        this.queuesNames = new ArrayList<>();
        // The list order is normal, then low-priority, then large, and init creates consumers in
        // that same order.
        queuesNames.add(webHookQueueName);
        queuesNames.add(lowPriorityWebhookQueueName);
        queuesNames.add(config.getString(LARGE_WEBHOOK_QUEUE_NAME_KEY, LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE));
        // RemediateManager is built directly from the container instead of being fetched from it,
        // so each module instance gets its own.
        this.remediateManager = new RemediateManager(ioc);
        this.configurationRepoName = scmService.getConfigurationRepoName();
        this.logsRepoName = scmService.getLogsRepoName();
        // No default is given, so the app key is whatever getString returns for a missing key.
        // Only BITBUCKET_CLOUD messages use it.
        this.appKey = config.getString(BB_APP_KEY);
    }

    /**
     * Binds the module to a single given queue. Retry limit, Azure DevOps pause and app key are
     * not read here, so those fields keep their Java defaults (0 or null).
     */
    public WebhookHandlerModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName) throws Exception {
        super(moduleHandler);
        this.ioc = ioc;
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WebhookHandlerModule.class);
        this.scmWebhookService = ioc.get(ScmWebhookService.class);
        this.scmService = ioc.get(ScmService.class);
        this.remediateManager = new RemediateManager(ioc);
        this.queueFactory = ioc.get(QueueFactory.class);
        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.queuesConsumer = new ArrayList<>();
        this.queuesNames = new ArrayList<>();
        // Only the given name is consumed here. The other two configured queue names are ignored.
        queuesNames.add(queueName);
        this.configurationRepoName = scmService.getConfigurationRepoName();
        this.logsRepoName = scmService.getLogsRepoName();
    }

    @Override
    public void init() {
        // Artifact lookup and extension discovery only happen in SAAS environments. Other
        // environment types skip straight to creating consumers.
        if (scmService.getEnvironmentType() == EnvironmentType.SAAS)
        {
            wsArtifactService = ioc.get(ArtifactService.class);
            boltDataService = ioc.get(BoltDataService.class);

            // An extension list already present in config is kept. Discovery runs only when the
            // list is null or empty.
            List<String> supportedFileExtensions = config.getList(SUPPORTED_FILE_EXTENSIONS_KEY, String.class);
            if (supportedFileExtensions == null || supportedFileExtensions.isEmpty())
            {
                // The discovered list is written back into config, so later readers of
                // supportedFileExtensions get it without repeating the API or file lookups.
                supportedFileExtensions = getSupportedExtensions();
                config.setProperty(SUPPORTED_FILE_EXTENSIONS_KEY, supportedFileExtensions);
            }
        }
        for (String queueName : queuesNames) {
            // The factory receives this module as the message handler, plus the retry limit read
            // by the constructor. A consumer is initialised here, but runModule starts it later.
            QueueConsumer queueConsumer = queueFactory.getQueueConsumer(this, queueName, 0, this.messageInQueueMaxRetries);
            if (queueConsumer != null) {
                queueConsumer.init();
            }
            // The consumer is added even when it is null, keeping queuesConsumer aligned with
            // queuesNames. runModule and stop skip the null entries.
            this.queuesConsumer.add(queueConsumer);
        }
    }

    @Override
    protected void runModule() {

        // Starts consumers in list order and only then tells the module handler the module is
        // running. Calling this before init finds an empty list and starts nothing.
        for (QueueConsumer queueConsumer : queuesConsumer) {
            if (queueConsumer != null) {
                queueConsumer.start();
            }
        }

        // moduleHandler may be null, for example when a caller builds the module without a
        // handler, so both notifications are guarded.
        if (this.moduleHandler != null) {
            this.moduleHandler.moduleRunning(this);
        }
    }

    @Override
    public void stop() {
        // Stops every consumer before reporting the module stopped, mirroring the order used in
        // runModule.
        for (QueueConsumer queueConsumer : queuesConsumer) {
            if (queueConsumer != null) {
                queueConsumer.stop();
            }
        }

        if (this.moduleHandler != null) {
            this.moduleHandler.moduleStopped(this);
        }
    }

    /**
     * Returns SUCCESS unless an event handler reports otherwise, the org-token hash fails, the
     * message is unusable, or an exception is caught. Pushes to the logs repo return SUCCESS right
     * away, skipping handling, forwarding and the timing log.
     */
    @Override
    public HandleMessageResults handleMessage(WebHookMsg msg) {

        ScmLogContext logContext = new ScmLogContext();
        // SUCCESS is also the result when no event matches or shouldHandleEvent declines, so
        // unsupported events are not retried.
        HandleMessageResults handleMessageResults = HandleMessageResults.SUCCESS;
        // Both stay null except in the AZURE_DEVOPS path for ordinary events. They are forwarded
        // as null in every other case.
        String secretName = null;
        String scmUserId = null;
        long startTime = System.currentTimeMillis();
        try {
            // A null message or an empty event name both go to the else branch, which marks the
            // message as unauthenticated.
            if (msg != null && msg.getWebHookEvent().isEmpty() == false) {
                // Only the first delivery is forwarded. A message with retry count 1 is forwarded,
                // while the same message redelivered with count 2 is not, so remediation is not
                // sent duplicates on retries.
                boolean forwardToRemediate = msg.getRetryCount() == 1;
                String webHookEvent = msg.getWebHookEvent();
                String payload = msg.getPayload();
                // The message's own log context is applied before the event name, so log lines
                // from every later call carry both.
                logContext.setLogContext(msg.getLogCtx());

                logContext.setEvent(msg.getWebHookEvent());
                logger.info(logContext, "Intercepted SCM event payload");

                // event and baseModel must both be non-null for handling to run. Any branch that
                // leaves either unset ends in the debug log further down.
                ScmEvent event = null;
                Model baseModel = null;
                String bbcInstallationId = null;
                String bbcAppKey = null;
                // getScmType() is re-read for each comparison. An ScmType with no branch here
                // leaves event null, so the message is at most forwarded.
                if (scmService.getScmType() == ScmType.BITBUCKET) {

                    if (BbWebHookEventTypes.REPO_PUSH.value().equals(webHookEvent)) {

                        // The payload is deserialized before the repo checks. The checks guard
                        // against a null model and a null repository, so those cases reach
                        // BbPushEvent with a possibly null model and are then skipped as empty.
                        baseModel = scmWebhookService.getPayload(logContext, payload, PushPayload.class);
                        // A blank clone URL only produces a warning; the push is still dispatched.
                        if (baseModel != null && ((PushPayload) baseModel).getRepository() != null && StringUtils.isBlankOrWhitespace(((PushPayload) baseModel).getRepository().getCloneUrl())) {
                            logger.warn(logContext, "Clone URL missing from BB push event payload: " + payload);
                        }

                        // The configuration repo is checked before the logs repo. A payload with
                        // no repository falls through to the plain push event. A push without
                        // changes maps to no payload, which is not handled, only forwarded.
                        if (baseModel != null && ((PushPayload) baseModel).getRepository() != null && configurationRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            event = new BbConfigRepoPushEvent(ioc);
                        }
                        else if (baseModel != null && ((PushPayload) baseModel).getRepository() != null && logsRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                            return HandleMessageResults.SUCCESS;
                        }
                        else {
                            event = new BbPushEvent(ioc);
                        }
                    } else if (BbWebHookEventTypes.UNINSTALL_PLUGIN.value().equals(webHookEvent)) {
                        // Uninstall and repository-installation changes share the
                        // ModifyRepoInstallPayload model but map to different events.
                        baseModel = scmWebhookService.getPayload(logContext, payload, ModifyRepoInstallPayload.class);
                        event = new BbDeleteEvent(ioc);
                    } else if (BbWebHookEventTypes.INSTALLATION_REPOSITORIES.value().equals(webHookEvent)) {
                        baseModel = scmWebhookService.getPayload(logContext, payload, ModifyRepoInstallPayload.class);
                        event = new BbModifiedRepoInstallEvent(ioc);
                    }
                } else if (scmService.getScmType() == ScmType.GITLAB_SERVER) {
                    // GITLAB_SERVER accepts only these hook names. Any other name leaves both
                    // event and model null, and the message is only forwarded.
                    if (GlsWebHookEventTypes.SYSTEM_HOOKS.value().equals(webHookEvent) || GlsWebHookEventTypes.ISSUE_HOOK.value().equals(webHookEvent)
                            || GlsWebHookEventTypes.MEMBER_HOOK.value().equals(webHookEvent) || GlsWebHookEventTypes.PROJECT_HOOK.value().equals(webHookEvent)
                            || GlsWebHookEventTypes.MERGE_REQUEST_HOOK.value().equals(webHookEvent)|| GlsWebHookEventTypes.PUSH_HOOK.value().equals(webHookEvent)
                            || GlsWebHookEventTypes.COMMENT_HOOK.value().equals(webHookEvent) || GlsWebHookEventTypes.CONFIDENTIAL_ISSUE_HOOK.value().equals(webHookEvent)) {
                        // The model is requested as the generic WebHookPayload, and the event is
                        // picked by the runtime subclass returned. A null model or an unlisted
                        // subclass matches no instanceof check and leaves event null.
                        baseModel = scmWebhookService.getPayload(logContext, payload, WebHookPayload.class);

                        // instanceof is false for null, so this chain needs no separate null check
                        // on baseModel.
                        if (baseModel instanceof PushPayload) {
                            if (((PushPayload) baseModel).getRepository() != null && configurationRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                                event = new GlsConfigRepoPushEvent(ioc);
                            } else if (((PushPayload) baseModel).getRepository() != null && logsRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                                logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                                return HandleMessageResults.SUCCESS;
                            }
                            else {
                                event = new GlsPushEvent(ioc);
                            }
                        } else if (baseModel instanceof ModifyRepoInstallPayload) {
                            // A model that matches none of these classes, and a plain
                            // WebHookPayload, leaves the event unset.
                            event = new GlsModifiedRepoInstallEvent(ioc);
                        } else if (baseModel instanceof InstallationPayload) {
                            event = new GlsDeleteEvent(ioc);
                        } else if (baseModel instanceof PullRequestPayload) {
                            event = new GlsPullRequestEvent(ioc);
                        } else if (baseModel instanceof ModifyProductInstallPayload) {
                            event = new GlsModifiedGroupInstallEvent(ioc);
                        } else if (baseModel instanceof RepositoryTransferredPayload) {
                            event = new GlsRepositoryTransferredEvent(ioc);
                        } else if (baseModel instanceof ProjectRenamePayload) {
                            event = new GlsProjectRenameEvent(ioc);
                        } else if (baseModel instanceof ProductRenamePayload) {
                            event = new GlsGroupRenameEvent(ioc);
                        } else if (baseModel instanceof IssuesPayload) {
                            event = new GlsIssuesEvent(ioc);
                        } else if (baseModel instanceof CommentPayload) {
                            event = new GlsEditedCommentEvent(ioc);
                        }
                    }

                } else if (scmService.getScmType() == ScmType.GITHUB) {
                    if (GhWebHookEventTypes.INSTALLATION.value().equals(webHookEvent)) {
                        // The first deserialization is used only to test for null and read the
                        // action. A null result is logged as an error and, because no model is
                        // set, is skipped as empty.
                        InstallationPayload installationPayload = (InstallationPayload) scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);

                        if (installationPayload != null) {
                            // baseModel comes from a second getPayload call on the same payload.
                            // It is set only when the first one succeeded.
                            baseModel = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                            // Only created and deleted installation actions map to events. Any
                            // other action leaves event null, so the model is not handled.
                            if (ActionTypes.CREATED.value().equals(installationPayload.getAction())) {
                                event = new GhInstallationEvent(ioc);
                            } else if (ActionTypes.DELETED.value().equals(installationPayload.getAction())) {
                                event = new GhDeleteEvent(ioc);
                            }
                        } else {
                            logger.error(logContext, "Error deserializing gh payload");
                        }
                    } else if (GhWebHookEventTypes.PUSH.value().equals(webHookEvent)) {
                        // Unlike the installation branch, this push branch and the later GITHUB
                        // branches check no null model before reading it. An exception thrown here
                        // ends in the generic catch and yields FAILED_UPDATE_MESSAGE.
                        baseModel = scmWebhookService.getPayload(logContext, payload, PushPayload.class);
                        if (((PushPayload) baseModel).getRepository() != null && configurationRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            event = new GhConfigRepoPushEvent(ioc);
                        } else if (((PushPayload) baseModel).getRepository() != null && logsRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                            return HandleMessageResults.SUCCESS;
                        }
                        else {
                            event = new GhPushEvent(ioc);
                        }

                    } else if (GhWebHookEventTypes.INSTALLATION_REPOSITORIES.value().equals(webHookEvent)) {
                        // Installation-repository and pull-request events are dispatched without
                        // looking at the payload action.
                        baseModel = scmWebhookService.getPayload(logContext, payload, ModifyRepoInstallPayload.class);
                        event = new GhModifiedRepoInstallEvent(ioc);
                    } else if (GhWebHookEventTypes.PULL_REQUEST.value().equals(webHookEvent)) {
                        baseModel = scmWebhookService.getPayload(logContext, payload, PullRequestPayload.class);
                        event = new GhPullRequestEvent(ioc);
                    } else if (GhWebHookEventTypes.ISSUES.value().equals(webHookEvent)) {
                        baseModel = scmWebhookService.getPayload(logContext, payload, IssuesPayload.class);
                        event = new GhIssuesEvent(ioc);
                    } else if (GhWebHookEventTypes.REPOSITORY.value().equals(webHookEvent)) {
                        // Edited and renamed share one event, as do archived and unarchived. Other
                        // repository actions leave event null, so only the model is set.
                        RepositoryPayload repositoryPayload = (RepositoryPayload) scmWebhookService.getPayload(logContext, payload, RepositoryPayload.class);
                        baseModel = repositoryPayload;
                        if (ActionTypes.EDITED.value().equals(repositoryPayload.getAction()) || ActionTypes.RENAMED.value().equals(repositoryPayload.getAction())) {
                            event = new GhEditedRepositoryEvent(ioc);
                        } else if (ActionTypes.ARCHIVED.value().equals(repositoryPayload.getAction()) || ActionTypes.UNARCHIVED.value().equals(repositoryPayload.getAction())) {
                            event = new GhArchivedRepositoryEvent(ioc);
                        }
                    } else if (GhWebHookEventTypes.CHECK_RUN.value().equals(webHookEvent)) {
                        CheckRunPayload checkRunPayload = (CheckRunPayload) scmWebhookService.getPayload(logContext, payload, CheckRunPayload.class);
                        baseModel = checkRunPayload;
                        // Only a rerequested check run is handled. A check run with action
                        // "created" is parsed, not handled, and may still be forwarded.
                        if (ActionTypes.REREQUESTED.value().equals(checkRunPayload.getAction())) {
                            event = new GhCheckRunEvent(ioc);
                        }
                    } else if (GhWebHookEventTypes.PULL_REQUEST_REVIEW_COMMENT.value().equals(webHookEvent)) {
                        // Edited and created review comments get separate events. Other actions
                        // leave event null.
                        CommentPayload commentPayload = (CommentPayload) scmWebhookService.getPayload(logContext, payload, CommentPayload.class);
                        baseModel = commentPayload;
                        if (ActionTypes.EDITED.value().equals(commentPayload.getAction())) {
                            event = new GhEditedCommentEvent(ioc);
                        } else if (ActionTypes.CREATED.value().equals(commentPayload.getAction())) {
                            event = new GhCreatedCommentEvent(ioc);
                        }
                    } else if (GhWebHookEventTypes.ISSUE_COMMENT.value().equals(webHookEvent)) {
                        // Only newly created issue comments are handled.
                        IssueCommentPayload issueCommentPayload = (IssueCommentPayload) scmWebhookService.getPayload(logContext, payload, IssueCommentPayload.class);
                        baseModel = issueCommentPayload;
                        if (ActionTypes.CREATED.value().equals(issueCommentPayload.getAction())) {
                            event = new GhIssueCommentEvent(ioc);
                        }
                    } else if (GhWebHookEventTypes.CREATE.value().equals(webHookEvent)) {
                        // Branch creation events are dispatched for every action.
                        CreateBranchPayload branchPayload = (CreateBranchPayload) scmWebhookService.getPayload(logContext, payload, CreateBranchPayload.class);
                        baseModel = branchPayload;
                        event = new GhCreateBranchEvent(ioc);
                    } else if (GhWebHookEventTypes.CUSTOM_PROPERTY_VALUES.value().equals(webHookEvent)) {
                        CustomPropertyValuesPayload customPropertyValuesPayload = (CustomPropertyValuesPayload) scmWebhookService.getPayload(logContext, payload, CustomPropertyValuesPayload.class);
                        // baseModel is set only for updated property values. Other actions leave
                        // both fields null and reach the empty-payload debug log.
                        if (ActionTypes.UPDATED.value().equals(customPropertyValuesPayload.getAction())) {
                            baseModel = customPropertyValuesPayload;
                            event = new GhCustomPropertyValuesEvent(ioc);
                        }
                    } else if (GhWebHookEventTypes.CUSTOM_PROPERTY.value().equals(webHookEvent)) {
                        // Custom property definition events are dispatched without an action
                        // check.
                        CustomPropertiesPayload customPropertiesPayload = (CustomPropertiesPayload) scmWebhookService.getPayload(logContext, payload, CustomPropertiesPayload.class);
                        baseModel = customPropertiesPayload;
                        event = new GhCustomPropertiesEvent(ioc);
                    } else if (GhWebHookEventTypes.RELEASE.value().equals(webHookEvent)) {
                        ReleasePayload releasePayload = (ReleasePayload) scmWebhookService.getPayload(logContext, payload, ReleasePayload.class);
                        // Published and released actions share one event. Any other action is
                        // logged here and, with baseModel still null, also reaches the
                        // empty-payload debug log.
                        if (ActionTypes.PUBLISHED.value().equals(releasePayload.getAction()) || ActionTypes.RELEASED.value().equals(releasePayload.getAction()))
                        {
                            baseModel = releasePayload;
                            event = new GhReleasePublishedEvent(ioc);
                        }
                        else
                        {
                            logger.info(logContext, "Ignoring release event with action: " + releasePayload.getAction());
                        }

                    }
                } else if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                    if (AzdoEventTypes.INSTALLATION.value().equals(webHookEvent)) {
                        // Installation and delete messages are never forwarded, whatever their
                        // retry count, and they skip the org-token lookup below.
                        forwardToRemediate = false;
                        baseModel = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                        event = new AzdoInstallationEvent(ioc);
                    } else if (AzdoEventTypes.DELETE.value().equals(webHookEvent)) {
                        forwardToRemediate = false;
                        baseModel = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                        event = new AzdoDeleteEvent(ioc);
                    } else {
                        // Every other AZURE_DEVOPS event is parsed generically, then dispatched on
                        // its runtime subclass once the identifiers are resolved.
                        baseModel = scmWebhookService.getPayload(logContext, payload, WebHookPayload.class);
                        // The payload's installation id acts as the collection id for the
                        // identifier lookup. getInstallationId is called on the cast model, so a
                        // null model throws here and ends in the generic catch.
                        String collectionId = ((WebHookPayload) baseModel).getInstallationId();
                        LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService
                                .getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
                        // The user id and the org-token hash found here are later passed to
                        // RemediateManager.forwardAnyWebhook.
                        scmUserId = lorleRixIdentifiers.getScmUserId();
                        try {
                            // The forwarded secret name is the SHA-1 checksum of the org token. A
                            // failed hash returns FAILED_UPDATE_MESSAGE with a fail reason, before
                            // any event runs and without forwarding.
                            secretName = ChecksumCalculator.calculateSha1(lorleRixIdentifiers.getOrgToken());
                        } catch (Exception ex) {
                            logger.error(logContext, "Failed to calculate hash for org token", ex);
                            updateMessageFailReason(msg, "Failed to calculate hash for org token");
                            return HandleMessageResults.FAILED_UPDATE_MESSAGE;
                        }

                        // Push routing works as in the other SCM branches: the configuration repo
                        // gets its own event and the logs repo is acknowledged and dropped.
                        if (baseModel instanceof PushPayload) {
                            if (((PushPayload) baseModel).getRepository() != null && configurationRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                                event = new AzdoConfigRepoPushEvent(ioc);
                            } else if (((PushPayload) baseModel).getRepository() != null && logsRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                                logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                                return HandleMessageResults.SUCCESS;
                            }
                            else {
                                event = new AzdoPushEvent(ioc);
                            }
                        } else if (baseModel instanceof PullRequestPayload) {
                            // The pull-request model receives the message's insertion date before
                            // the event sees it.
                            event = new AzdoPullRequestEvent(ioc);
                            ((PullRequestPayload)baseModel).setInsertionDate(msg.getInsertionDate());
                        } else if (baseModel instanceof IssuesPayload) {
                            // Handles Azure DevOps work item updates
                            event = new AzdoWorkItemUpdatedEvent(ioc);
                        } else {
                            // An unknown subclass is neither handled nor forwarded. The identifier
                            // lookup and hash above still ran.
                            logger.warn(logContext, "Unsupported AZDO event type: " + webHookEvent);
                            forwardToRemediate = false; // don't forward events we don't know
                        }
                    }
                }else if (scmService.getScmType() == ScmType.BITBUCKET_CLOUD){
                    // BITBUCKET_CLOUD push payloads also receive the message's installation id
                    // after routing, except logs-repo pushes, which return first.
                    if(BbcWebHookEventTypes.REPO_PUSH.value().equals(webHookEvent)){
                        baseModel = scmWebhookService.getPayload(logContext, payload, PushPayload.class);
                        if (((PushPayload) baseModel).getRepository() != null && configurationRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            event = new BbcConfigRepoPushEvent(ioc);
                        } else if (((PushPayload) baseModel).getRepository() != null && logsRepoName.equals(((PushPayload) baseModel).getRepository().getName())) {
                            logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                            return HandleMessageResults.SUCCESS;
                        }
                        else {
                            event = new BbcPushEvent(ioc);
                        }
                        ((PushPayload) baseModel).setInstallation(msg.getInstallationId());
                    }
                    else if (BbcWebHookEventTypes.REPO_CREATED.value().equals(webHookEvent)){
                        // Repo-created payloads are stamped with the message's installation id as
                        // well.
                        RepoCreatedPayload repoCreatedPayload  = (RepoCreatedPayload) scmWebhookService.getPayload(logContext, payload, RepoCreatedPayload.class);
                        baseModel = repoCreatedPayload;
                        event = new BbcRepoCreatedEvent(ioc);
                        repoCreatedPayload.setInstallation(msg.getInstallationId());
                    }
                    else if (BbcWebHookEventTypes.INSTALL.value().equals(webHookEvent)){
                        // Install and uninstall share the InstallationPayload model.
                        baseModel = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                        event = new BbcInstallEvent(ioc);

                    }
                    else if (BbcWebHookEventTypes.UNINSTALL.value().equals(webHookEvent)){
                        baseModel = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                        event = new BbcDeleteEvent(ioc);
                    }
                    else if (BbcWebHookEventTypes.REPO_DELETED.value().equals(webHookEvent)){
                        // Repository deletion reuses the RepoCreatedPayload model and is not
                        // stamped with an installation id.
                        baseModel = scmWebhookService.getPayload(logContext, payload, RepoCreatedPayload.class);
                        event = new BbcDeleteRepoEvent(ioc);
                    }

                    // Set for every BITBUCKET_CLOUD message, even an unmatched event name, so the
                    // forwarded call always carries the installation id and app key.
                    bbcInstallationId =  msg.getInstallationId();
                    bbcAppKey = appKey;
                }


                // The debug message reads "payload is empty" whenever either value is null,
                // including unmatched event names and ignored actions, not only payloads that
                // failed to parse.
                if (event != null && baseModel != null ) {
                    // The event decides whether to handle the model. When it declines, the result
                    // stays SUCCESS.
                    if (event.shouldHandleEvent(logContext, baseModel)) {
                        // The event's own status becomes the message result, including retry
                        // statuses.
                        handleMessageResults = event.handleEventWithStatus(logContext, baseModel);

                        // Increase timeout for Azure DevOps pull requests which fail after initial handling
                        if (handleMessageResults == HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE
                                && scmService.getScmType() == ScmType.AZURE_DEVOPS
                                && event instanceof AzdoPullRequestEvent && azdoPullRequestRetryInitialPause > 30) {
                            logger.debug(logContext, "Increasing initial visibility timeout for PR retry to: " + azdoPullRequestRetryInitialPause);
                            // At the default pause of 120, a failing Azure pull request gets a
                            // 120-second visibility timeout. Settings of 30 or less set no manual
                            // timeout here.
                            msg.setManualRetryVisibilityTimeoutInSeconds(azdoPullRequestRetryInitialPause);
                        }
                    }
                } else {
                    // Reaching here is not a failure; the result stays as initialised.
                    logger.debug(logContext, webHookEvent + " event payload is empty ");
                }

                // Forwarding happens after handling, whatever the handling result was. An
                // exception thrown earlier in the try skips it.
                if (forwardToRemediate) {
                    // The raw payload and HTTP headers are passed, not the parsed model. The last
                    // four arguments are null for SCM types that did not set them.
                    remediateManager.forwardAnyWebhook(logContext, msg.getHttpHeaders(), payload, secretName, scmUserId, bbcInstallationId, bbcAppKey);
                }

            } else {
                logger.warn(logContext, "Payload is not authenticated, skipping payload");
                updateMessageFailReason(msg, "Payload is not authenticated, skipping payload");
                // FAILED_UPDATE_MESSAGE is paired with a fail reason written into the message's
                // extra properties.
                handleMessageResults = HandleMessageResults.FAILED_UPDATE_MESSAGE;
            }
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            // The delay from the exception becomes the message's visibility timeout, and the
            // result becomes RETRY.
            msg.setManualRetryVisibilityTimeoutInSeconds(ex.getDelayInSeconds());
            handleMessageResults = HandleMessageResults.RETRY;

        } catch (Exception ex) {
            logger.error(logContext, "Failed to handle webhook due to an unexpected exception.", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The full stack trace is rendered to a string so it can be stored in the message's
            // fail reason along with the exception message.
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString();
            pw.close();
            updateMessageFailReason(msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
            handleMessageResults = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        // Timing and logging sit in their own try, so a failure there cannot change the result
        // already chosen.
        try {
            // The elapsed milliseconds cover parsing, handling and forwarding. Failed and
            // rate-limited messages are timed too.
            long eventProcessTime = System.currentTimeMillis() - startTime;
            logger.info(logContext, "Finished handling webhook [PROCESSING_TIME="
                    + eventProcessTime
                    + ";HANDLE_MESSAGE_RESULT="
                    + handleMessageResults
                    + "]");
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to calculate event processing time", ex);
        }


        // Returned to the queue consumer that delivered the message.
        return handleMessageResults;
    }

    /**
     * Each call replaces any earlier failReason entry. The reason is dropped when the message or
     * its extra-properties map is null.
     */
    private void updateMessageFailReason(WebHookMsg msg, String failReason) {
        if (msg != null && msg.getExtraProperties() != null)
        {
            msg.getExtraProperties().put("failReason", failReason);
        }
    }

    /**
     * The API is tried before the local file. The result may still be null or empty if the file
     * lookup yields nothing.
     */
    private List<String> getSupportedExtensions()
    {
        // A fresh LogContext is used because no message context exists during init.
        LogContext logContext = new LogContext();
        // Reads every stored environment. With none, the loop is skipped and the file fallback is
        // used.
        List<WssEnvProperties> wssEnvsProperties = boltDataService.getAll(WssEnvProperties.class);
        List<String> supportedFileExtensions = null;
        if (wssEnvsProperties != null && !wssEnvsProperties.isEmpty())
        {
            for (WssEnvProperties wssEnv : wssEnvsProperties)
            {
                // Each environment is queried with its own URL and access token, in list order.
                supportedFileExtensions =
                        wsArtifactService.getSupportedFileExtensionsFromApi(logContext, wssEnv.getEnvironmentUrl(), wssEnv.getWssAccessToken());
                // The first non-empty answer wins. With three environments where the first returns
                // an empty list and the second a filled one, the loop stops at the second and
                // never queries the third.
                if (supportedFileExtensions != null && !supportedFileExtensions.isEmpty())
                {
                    break;
                }
            }
        }

        // Covers no environments, null answers and empty answers alike.
        if (supportedFileExtensions == null || supportedFileExtensions.isEmpty())
        {
            logger.warn(logContext, "wsArtifactService.getSupportedFileExtensionsFromApi returned empty set, reading from local file instead.");
            supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromFile(logContext);
        }

        // init stores this value in config without checking whether it is empty.
        return supportedFileExtensions;
    }
}
