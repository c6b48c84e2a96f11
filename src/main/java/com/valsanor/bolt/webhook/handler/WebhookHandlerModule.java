/*
 * Consumes GitHub webhook messages from one or more queues, turns each into a typed payload plus a
 * matching event handler, and hands qualifying messages to RemediateManager for forwarding. The
 * lifecycle runs in order: a constructor collects services and settings, init fills missing config
 * defaults and builds one consumer per queue name, runModule starts the consumers, and stop stops
 * them. For each message, handleMessage resolves the payload text, inline or from a stored record,
 * and picks a handler from the event name and action. It then decides on forwarding from the
 * stored installation's registration and runs the handler if it accepts the payload. Failures are
 * written to the message's extra properties under "failReason" and reported as
 * FAILED_UPDATE_MESSAGE.
 */
package com.valsanor.bolt.webhook.handler;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.gh.CheckRunPayload;
import com.valsanor.bolt.model.gh.CommentPayload;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.IssueCommentPayload;
import com.valsanor.bolt.model.gh.IssuesPayload;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.gh.WebHookPayload;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.bolt.webhook.handler.events.CheckRunEvent;
import com.valsanor.bolt.webhook.handler.events.ConfigRepoPushEvent;
import com.valsanor.bolt.webhook.handler.events.CreateBranchEvent;
import com.valsanor.bolt.webhook.handler.events.CreatedCommentEvent;
import com.valsanor.bolt.webhook.handler.events.CustomPropertiesEvent;
import com.valsanor.bolt.webhook.handler.events.CustomPropertyValuesEvent;
import com.valsanor.bolt.webhook.handler.events.DeleteEvent;
import com.valsanor.bolt.webhook.handler.events.EditedCommentEvent;
import com.valsanor.bolt.webhook.handler.events.EditedRepositoryEvent;
import com.valsanor.bolt.webhook.handler.events.GhArchivedRepositoryEvent;
import com.valsanor.bolt.webhook.handler.events.GhEvent;
import com.valsanor.bolt.webhook.handler.events.InstallationEvent;
import com.valsanor.bolt.webhook.handler.events.IssueCommentEvent;
import com.valsanor.bolt.webhook.handler.events.IssuesEvent;
import com.valsanor.bolt.webhook.handler.events.ModifiedRepoInstallEvent;
import com.valsanor.bolt.webhook.handler.events.PullRequestEvent;
import com.valsanor.bolt.webhook.handler.events.PushEvent;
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
import com.valsanor.common.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Acts both as a module with a start/stop lifecycle and as the message handler that its own queue
 * consumers call back into, since init passes this to the queue factory.
 */
public class WebhookHandlerModule extends BaseModule implements QueueMessageHandler<WebHookMsg> {
    /**
     * Config key for the general webhook queue; its default name is used when the key is absent.
     */
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";

    /**
     * Config key for the installation webhook queue, which the first constructor adds ahead of the
     * general queue.
     */
    private static final String INSTALLATION_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.installation.webhook.queue.name";
    private static final String INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "instwebhook";
    /**
     * Config key for the supported file extension list, which init fills when it is empty.
     */
    private static final String SUPPORTED_FILE_EXTENSIONS_KEY = "supportedFileExtensions";
    /**
     * Config key for the compiled repository name patterns, which init fills from a rules file
     * when empty.
     */
    private static final String REPOSITORY_NAME_PATTERNS_TO_EXCLUDE = "repositoryNamePatternsToExclude";
    private static final String WS_COMPONENT_HEADER = "ws-component";
    private static final String WS_LOG_CONTEXT_HEADER = "ws-log-context";

    /**
     * The first constructor resolves the remediation URL from this key, with an environment
     * variable name as a further lookup source and a fixed default.
     */
    private static final String WEBHOOK_REMEDIATE_URL_KEY = "bolt4scm.webhook.remediate.url";
    private static final String WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME = "WS_REMEDIATE_WEBHOOK_URL";
    private static final String WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE = "http://remediate-server:8080/webhook";

    /**
     * Forwarding switch read by checkIfToForwardWebhook; the true default means forwarding stays
     * on unless configuration turns it off.
     */
    private static final String WEBHOOK_REMEDIATE_KEY = "bolt4scm.webhook.remediate";
    private static final boolean WEBHOOK_REMEDIATE_DEFAULT_KEY = true;

    private static final String HTTP_READ_TIMEOUT_KEY = "remediate.http.read.timeout";
    /**
     * Both timeouts are read as ints in milliseconds, with 5000 as the read default and 3000 as
     * the connect default.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5000;//  timeout in milliseconds
    private static final String HTTP_CONNECT_TIMEOUT_KEY = "remediate.http.connect.timeout";
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 3000;//  timeout in milliseconds

    /**
     * Filled by init in the same order as queuesNames; entries can be null when the factory
     * returns no consumer, so every loop over it checks for null.
     */
    private List<QueueConsumer> queuesConsumer;
    private QueueFactory queueFactory;
    private IocContainer ioc;
    private Logger logger;
    private ScmWebhookService scmWebhookService;
    private ScmService scmService;
    /**
     * Holds two names in the first constructor (installation queue first, then general queue) and
     * exactly one in the queue-specific constructor.
     */
    private List<String> queuesNames;
    private BoltDataService boltDataService;
    private ArtifactService wsArtifactService;

    private String remediateUrl;
    private int httpConnectTimeout;
    private int httpReadTimeout;
 	/**
 	 * When false, checkIfToForwardWebhook returns false for every event, so nothing is forwarded.
 	 */
 	private boolean isWebhookToRemediate;

    private ConfigurationMgr config;
    /**
     * Repository names fetched once at construction; push events are routed by an exact,
     * case-sensitive comparison with them.
     */
    private String configurationRepoName;
    private String logsRepoName;

    private RemediateManager remediateManager;

    /**
     * Builds a module that listens on both the installation queue and the general queue, with
     * names taken from config or the defaults.
     */
    public WebhookHandlerModule(ModuleHandler moduleHandler, IocContainer ioc) throws Exception {
        super(moduleHandler);

        this.ioc = ioc;
        config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(WebhookHandlerModule.class);
        scmWebhookService = ioc.get(ScmWebhookService.class);
        scmService = ioc.get(ScmService.class);
        queueFactory = ioc.get(QueueFactory.class);
        String instWebHookQueueName =  config.getString(INSTALLATION_WEBHOOK_QUEUE_NAME_KEY, INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        String webHookQueueName =  config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        queuesConsumer = new ArrayList<>();
        queuesNames = new ArrayList<>();
        queuesNames.add(instWebHookQueueName);
        queuesNames.add(webHookQueueName);
        boltDataService = ioc.get(BoltDataService.class);
        wsArtifactService = ioc.get(ArtifactService.class);

        remediateUrl =  config.getString(WEBHOOK_REMEDIATE_URL_KEY, WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE, WEBHOOK_REMEDIATE_URL_ENV_VAR_NAME);

        isWebhookToRemediate =  config.getBoolean(WEBHOOK_REMEDIATE_KEY, WEBHOOK_REMEDIATE_DEFAULT_KEY);

        httpConnectTimeout = config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);

        httpReadTimeout = config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);

        // These calls happen at construction, so later changes to the configuration or logs
        // repository names are not seen until a new module is built.
        configurationRepoName = scmService.getConfigurationRepoName();
        logsRepoName = scmService.getLogsRepoName();
        
        remediateManager = new RemediateManager(ioc);
    }

    /**
     * Builds a module bound to the single queue named by the caller; the rest of the setup matches
     * the first constructor.
     */
    public WebhookHandlerModule(ModuleHandler moduleHandler, IocContainer ioc, String queueName) throws Exception {
        super(moduleHandler);

        this.ioc = ioc;
        config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(WebhookHandlerModule.class);
        scmWebhookService = ioc.get(ScmWebhookService.class);
        scmService = ioc.get(ScmService.class);
        queueFactory = ioc.get(QueueFactory.class);

        queuesConsumer = new ArrayList<>();
        queuesNames = new ArrayList<>();
        queuesNames.add(queueName);
        boltDataService = ioc.get(BoltDataService.class);
        wsArtifactService = ioc.get(ArtifactService.class);

        remediateUrl = config.getString(WEBHOOK_REMEDIATE_URL_KEY, WEBHOOK_REMEDIATE_URL_DEFAULT_VALUE);

        isWebhookToRemediate = config.getBoolean(WEBHOOK_REMEDIATE_KEY, WEBHOOK_REMEDIATE_DEFAULT_KEY);

        httpConnectTimeout = config.getInt(HTTP_CONNECT_TIMEOUT_KEY, HTTP_CONNECT_TIMEOUT_DEFAULT);

        httpReadTimeout = config.getInt(HTTP_READ_TIMEOUT_KEY, HTTP_READ_TIMEOUT_DEFAULT);

        configurationRepoName = scmService.getConfigurationRepoName();
        logsRepoName = scmService.getLogsRepoName();
        remediateManager = new RemediateManager(ioc);
    }

    @Override
    public void init() {
        // Config takes precedence; the extension list is computed from the environments or the
        // local file only when the key is missing or empty.
        List<String> supportedFileExtensions = config.getList(SUPPORTED_FILE_EXTENSIONS_KEY, String.class);
        if(supportedFileExtensions == null || supportedFileExtensions.isEmpty()){
            supportedFileExtensions = getSupportedExtensions();
            // Writes the computed list back under the same key, so the value is available from
            // config afterwards.
            config.setProperty(SUPPORTED_FILE_EXTENSIONS_KEY, supportedFileExtensions);
        }
        
        // Same rule as extensions: an empty or absent entry is filled from the rules file. If that
        // file is missing, an empty list is stored.
        List<Pattern> repoNamePatternsToExclude = config.getList(REPOSITORY_NAME_PATTERNS_TO_EXCLUDE, Pattern.class);
        if(repoNamePatternsToExclude == null || repoNamePatternsToExclude.isEmpty()){
        	repoNamePatternsToExclude = getRepoNamePatternsToExclude();
            config.setProperty(REPOSITORY_NAME_PATTERNS_TO_EXCLUDE, repoNamePatternsToExclude);
        }

        // One consumer per queue name, each bound to this module as handler; a consumer is
        // initialised here but only started by runModule.
        for (String queueName : queuesNames) {
            QueueConsumer queueConsumer = queueFactory.getQueueConsumer(this, queueName);
            if (queueConsumer != null) {
                queueConsumer.init();
            }
            // A null consumer is still appended, so list positions keep matching queuesNames.
            queuesConsumer.add(queueConsumer);
        }
    }

    @Override
    protected void runModule() {
        for(QueueConsumer queueConsumer : queuesConsumer) {
            if (queueConsumer != null) {
                queueConsumer.start();
            }
        }

        if (moduleHandler != null) {
            moduleHandler.moduleRunning(this);
        }
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void stop() {
        for(QueueConsumer queueConsumer : queuesConsumer) {
            if (queueConsumer != null) {
                queueConsumer.stop();
            }
        }

        if (moduleHandler != null) {
            moduleHandler.moduleStopped(this);
        }
    }

    /**
     * Maps GitHub action strings to constants; handleMessage compares value() against the
     * payload's action with equals, so matching is exact and case-sensitive.
     */
    public enum ActionTypes {
        CREATED("created"),
        EDITED("edited"),
        RENAMED("renamed"),
        DELETED("deleted"),
        REREQUESTED("rerequested"),
        ARCHIVED("archived"),
        UNARCHIVED("unarchived"),
        UPDATED("updated")
        ;

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value(){
            return action;
        }
    }

    @Override
    public HandleMessageResults handleMessage(WebHookMsg msg) {
        // Created before the try block so that the catch block and the timing log can both use it,
        // even when parsing fails.
        ScmLogContext logContext = new ScmLogContext();
        long startTime = System.currentTimeMillis();
        HandleMessageResults result = HandleMessageResults.SUCCESS;
        try {
            if(msg != null && !msg.getWebHookEvent().isEmpty()) {
                String webHookEvent = msg.getWebHookEvent();
                // Inline payload text is preferred; a blank payload is replaced by the stored copy
                // looked up through the message's payload id.
                String payload = getPayload(msg);
                String ghAppWsId = msg.getGhAppWsId();
                String wsOrgToken = msg.getWsOrgToken();
                logContext.setLogContext(msg.getLogCtx());
                logContext.setEvent(msg.getWebHookEvent());
                logger.info(logContext, "Intercepted GH event payload");
                GhEvent event = null;
                WebHookPayload baseModel = null;
                // Installation events: created builds an InstallationEvent with the app id, org
                // token and payload id, deleted builds a DeleteEvent, and other actions leave
                // event null, so the payload is only logged.
                if(GhWebHookEventTypes.INSTALLATION.value().equals(msg.getWebHookEvent())) {
                    InstallationPayload installationPayload = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
                    if(installationPayload != null) {
                        if (ActionTypes.CREATED.value().equals(installationPayload.getAction())) {
                            event = new InstallationEvent(ioc, ghAppWsId, payload, wsOrgToken,  msg.getPayloadId());
                        } else if (ActionTypes.DELETED.value().equals(installationPayload.getAction())) {
                            event = new DeleteEvent(ioc);
                        }
                        baseModel = installationPayload;
                    }
                } else if (GhWebHookEventTypes.PUSH.value().equals(webHookEvent)) {
                    PushPayload pushPayload = scmWebhookService.getPayload(logContext, payload, PushPayload.class);
                    baseModel = pushPayload;

                    // A push to the configuration repository gets its own handler; any other push
                    // goes to PushEvent unless it targets the logs repository.
                    if (pushPayload.getRepository() != null &&  configurationRepoName.equals(pushPayload.getRepository().getName())) {
                        event = new ConfigRepoPushEvent(ioc);
                    } else {
                    	if(pushPayload.getRepository() != null && logsRepoName.equals(pushPayload.getRepository().getName())){
                    		logger.info(logContext, "Ignoring push event to logs repo: " + logsRepoName);
                            // Returns before the forwarding check and the timing log, so pushes to
                            // the logs repository are never forwarded and leave no "Finished"
                            // line.
                            return HandleMessageResults.SUCCESS;
                    	} else{
                    		event = new PushEvent(ioc);
                    	}
                        
                    }
                } else if (GhWebHookEventTypes.INSTALLATION_REPOSITORIES.value().equals(webHookEvent)) {
                    baseModel = scmWebhookService.getPayload(logContext, payload, ModifyRepoInstallPayload.class);
                    event = new ModifiedRepoInstallEvent(ioc);
                } else if (GhWebHookEventTypes.PULL_REQUEST.value().equals(webHookEvent)) {
                    baseModel = scmWebhookService.getPayload(logContext, payload, PullRequestPayload.class);
                    event = new PullRequestEvent(ioc);
                } else if (GhWebHookEventTypes.ISSUES.value().equals(webHookEvent)){
                    baseModel = scmWebhookService.getPayload(logContext, payload, IssuesPayload.class);
                    event = new IssuesEvent(ioc);
                } else if (GhWebHookEventTypes.REPOSITORY.value().equals(webHookEvent)){
                    RepositoryPayload repositoryPayload = scmWebhookService.getPayload(logContext, payload, RepositoryPayload.class);
                    baseModel = repositoryPayload;
                    // Repository events: edited or renamed go to EditedRepositoryEvent, archived
                    // or unarchived go to GhArchivedRepositoryEvent, and other actions (for
                    // example deleted) have no handler.
                    if (ActionTypes.EDITED.value().equals(repositoryPayload.getAction()) || ActionTypes.RENAMED.value().equals(repositoryPayload.getAction())){
                        event = new EditedRepositoryEvent(ioc);
                    } else if(ActionTypes.ARCHIVED.value().equals(repositoryPayload.getAction()) || ActionTypes.UNARCHIVED.value().equals(repositoryPayload.getAction())){
                        event = new GhArchivedRepositoryEvent(ioc);
                    }
                } else if (GhWebHookEventTypes.CHECK_RUN.value().equals(webHookEvent)) {
                    CheckRunPayload checkRunPayload = scmWebhookService.getPayload(logContext, payload, CheckRunPayload.class);
                    baseModel = checkRunPayload;
                    // Only a re-requested check run gets a handler; other check run actions are
                    // parsed, possibly forwarded, and then logged.
                    if(ActionTypes.REREQUESTED.value().equals(checkRunPayload.getAction())) {
                        event = new CheckRunEvent(ioc);
                    }
                } else if (GhWebHookEventTypes.PULL_REQUEST_REVIEW_COMMENT.value().equals(webHookEvent)) {
                    CommentPayload commentPayload = scmWebhookService.getPayload(logContext, payload, CommentPayload.class);
                    baseModel = commentPayload;
                    // Review comments are split by action: edited and created each have a handler,
                    // and others are only logged.
                    if(ActionTypes.EDITED.value().equals(commentPayload.getAction())) {
                        event = new EditedCommentEvent(ioc);
                    } else if (ActionTypes.CREATED.value().equals(commentPayload.getAction())) {
                        event = new CreatedCommentEvent(ioc);
                    }
                } else if (GhWebHookEventTypes.ISSUE_COMMENT.value().equals(webHookEvent)) {
                    IssueCommentPayload issueCommentPayload = scmWebhookService.getPayload(logContext, payload, IssueCommentPayload.class);
                    baseModel = issueCommentPayload;
                    // Issue comments are handled only when created.
                    if (ActionTypes.CREATED.value().equals(issueCommentPayload.getAction())) {
                        event = new IssueCommentEvent(ioc);
                    }
                } else if (GhWebHookEventTypes.CREATE.value().equals(webHookEvent)) {
                    CreateBranchPayload branchPayload = scmWebhookService.getPayload(logContext, payload, CreateBranchPayload.class);
                    baseModel = branchPayload;
                    event = new CreateBranchEvent(ioc);
                } else if(GhWebHookEventTypes.CUSTOM_PROPERTY_VALUES.value().equals(webHookEvent)) {
                    CustomPropertyValuesPayload customPropertyValuesPayload = scmWebhookService.getPayload(logContext, payload, CustomPropertyValuesPayload.class);
                    // baseModel is set only for the updated action. Any other action (for example
                    // created) leaves it null, which skips forwarding and ends in the "payload is
                    // empty" failure below.
                    if(ActionTypes.UPDATED.value().equals(customPropertyValuesPayload.getAction())) {
                        baseModel = customPropertyValuesPayload;
                        event = new CustomPropertyValuesEvent(ioc);
                    }
                } else if (GhWebHookEventTypes.CUSTOM_PROPERTY.value().equals(webHookEvent)) {
                    baseModel = scmWebhookService.getPayload(logContext, payload, CustomPropertiesPayload.class);
                    event = new CustomPropertiesEvent(ioc);
                } else if (GhWebHookEventTypes.isExist(webHookEvent)) {
                    baseModel = scmWebhookService.getPayload(logContext, payload, WebHookPayload.class);
                } 

                // Forwarding is decided before local handling and does not depend on whether a
                // handler exists or accepts the payload.
                boolean forwardWebhook = checkIfToForwardWebhook(logContext, webHookEvent, baseModel);
                if(forwardWebhook) {
                    remediateManager.forwardAnyWebhook(logContext, msg.getHttpHeaders(), payload, null, null);
                    
                }

                // A handler runs only when both parts exist and its own shouldHandleEvent check
                // passes; a rejection is silent here.
                if(event != null && baseModel != null) {
                    if (event.shouldHandleEvent(logContext, baseModel)) {
                        event.handleEvent(logContext, baseModel);
                    }
                } else if (baseModel != null) {
                    logger.info(logContext, webHookEvent + " event payload");
                } else {
                    // Reached when no branch produced a payload: an unknown event name, an
                    // installation payload that failed to parse, or a custom property values
                    // action other than updated.
                    logger.error(logContext, webHookEvent + " event payload is empty ");
                    updateMessageFailReason(msg, webHookEvent + " event payload is empty ");
                    result = HandleMessageResults.FAILED_UPDATE_MESSAGE;
                }
            }
        } catch (Exception ex) {
            // Any exception from parsing, forwarding or a handler ends here; the full stack trace
            // is rendered into text and stored as the fail reason.
            logger.error(logContext, "Failed to handle webhook due to an unexpected exception.", ex);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            pw.close();
            updateMessageFailReason(msg, "Exception: " + ex.getMessage() + ", StackTrace: " + sStackTrace);
            result = HandleMessageResults.FAILED_UPDATE_MESSAGE;
        }

        try {
            // Elapsed time in milliseconds since entry, logged together with the final result on
            // every path except the logs-repository early return.
            long eventProcessTime = System.currentTimeMillis() - startTime;
            logger.info(logContext, "Finished handling webhook [PROCESSING_TIME=" + eventProcessTime + ";HANDLE_MESSAGE_RESULT=" + result + "]");
        } catch(Exception ex){
            logger.warn(logContext, "Failed to calculate event processing time", ex);
        }
        return result;
    }

    /**
     * Records why handling failed on the message itself; it does nothing when the message has no
     * extra properties map.
     */
    private void updateMessageFailReason(WebHookMsg msg, String failReason){
        if(msg.getExtraProperties() != null) {
            msg.getExtraProperties().put("failReason", failReason);
        }
    }

    /**
     * Returns true only when forwarding is enabled, the event is not an installation event, the
     * payload names an installation id, and the stored installation registered successfully
     * against an existing org. For example, installation id 42 with status SUCCESS and type
     * EXISTING_WS_ORG is forwarded, while the same id with any other status is logged and skipped.
     */
    private boolean checkIfToForwardWebhook(ScmLogContext logContext, String webHookEvent, WebHookPayload baseModel){
        if(!GhWebHookEventTypes.INSTALLATION.value().equals(webHookEvent) && isWebhookToRemediate) {
            if ((baseModel != null) && (baseModel.getInstallation() != null) && StringUtils.isNotBlank(baseModel.getInstallation().getId())) {
                // Looks up stored installations by ghInstallationId. Only the first match is
                // examined if there are several.
                List<GitHubAppInstallationProperties> installations =
                        boltDataService.getEntitiesByField("ghInstallationId", boltDataService.valueAsString(baseModel.getInstallation().getId()), GitHubAppInstallationProperties.class);
                if (installations != null && !installations.isEmpty()) {
                    GitHubAppInstallationProperties installation = installations.get(0);
                    if (installation.getRegistrationStatus() == RegistrationStatus.SUCCESS && installation.getRegistrationType() == RegistrationType.EXISTING_WS_ORG) {
                        return true;
                    }
                    logger.info(logContext, "Webhook " + webHookEvent + " will not forward RegistrationStatus: " +
                            installation.getRegistrationStatus() + " and RegistrationType " + installation.getRegistrationType());
                } else {
                    logger.info(logContext, "Webhook " + webHookEvent + " will not forward installation not found");
                }
            } else {
                // Covers payloads with no installation block or a blank installation id; the
                // reason is logged and false is returned.
                logger.info(logContext, "There is no Installation " + webHookEvent + " Webhook will not forward");
            }
            return false;
        }
        return false;
    }
    /**
     * Falls back to the database when the queued message carries no payload text, reading the
     * stored GitHubPayload's installation payload field.
     */
    private String getPayload(WebHookMsg msg) {
        String payload = msg.getPayload();
        if(StringUtils.isBlank(payload)){
            GitHubPayload dbPayload = boltDataService.getById(msg.getPayloadId(), GitHubPayload.class);
            payload = dbPayload.getGhInstallationPayload();
        }

        return payload;
    }

    /**
     * Asks each stored environment's API in order and stops at the first non-empty answer. If no
     * environment returns extensions, or none are stored, it reads the list from the artifact
     * service's local file.
     */
    private List<String> getSupportedExtensions(){
        LogContext logContext = new LogContext();
        List<WssEnvProperties> wssEnvsProperties = boltDataService.getAll(WssEnvProperties.class);
        List<String> supportedFileExtensions = null;
        if(wssEnvsProperties != null && !wssEnvsProperties.isEmpty()) {
            for (WssEnvProperties wssEnv : wssEnvsProperties) {
                supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromApi(logContext, wssEnv.getEnvironmentUrl(), wssEnv.getWssAccessToken());
                if (supportedFileExtensions != null && !supportedFileExtensions.isEmpty()) {
                    break;
                }
            }
        }

        if(supportedFileExtensions == null || supportedFileExtensions.isEmpty()){
            logger.warn(logContext, "wsArtifactService.getSupportedFileExtensionsFromApi returned empty set, reading from local file instead.");
            supportedFileExtensions = wsArtifactService.getSupportedFileExtensionsFromFile(logContext);
        }
        return supportedFileExtensions;
    }
    
    private List<Pattern> getRepoNamePatternsToExclude(){
        List<Pattern> patterns = new ArrayList<>();
        // The path is the config home joined with rules/repoNamePatternsToExclude.txt; if the file
        // is absent, the result is an empty list.
        File file = new File(config.getConfigHomePath() + File.separator + "rules" + File.separator + "repoNamePatternsToExclude.txt");
        if(file.exists()){
        	List<String> linesFromFile = getFileLines(file);
            for(String regex : linesFromFile){
            	// Each non-blank line is compiled as a regular expression, so an invalid line
            	// throws PatternSyntaxException out of init.
            	Pattern pattern = Pattern.compile(regex);
            	patterns.add(pattern);
            }
        }
        
        return patterns;
    }

    /**
     * Returns the file's non-blank lines in order. On an IOException the trace is printed, and
     * whatever lines were read before the failure are returned.
     */
    private List<String> getFileLines(File file){
        List<String> fileLines = new ArrayList<>();
        try (FileReader fileReader = new FileReader(file);
             BufferedReader bufferedReader = new BufferedReader(fileReader)
        ) {
            String line;
            while((line = bufferedReader.readLine()) != null) {
                if(StringUtils.isNotBlank(line))
                    fileLines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileLines;
    }
}
