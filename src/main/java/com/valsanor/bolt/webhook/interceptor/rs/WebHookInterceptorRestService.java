/*
 * Accepts webhook POSTs at /payload, checks the signature header against a configured secret, and
 * forwards accepted events as WebHookMsg objects to one of two queues. Each message carries the
 * event name, the query parameters and the first value of every request header. Installation
 * events are routed by their action, events on the ignore list are logged and dropped, and other
 * known event types go to the main webhook queue. Payloads over the size limit are saved through
 * the data service, and only their id is queued. The two queue producers are static: the first
 * instance constructed creates them and later instances reuse them.
 */
package com.valsanor.bolt.webhook.interceptor.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.bolt.webhook.filter.metadata.PayloadMetadata;
import com.valsanor.bolt.webhook.filter.rules.PayloadAuthenticationRule;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Webhook interceptor rest service,
 *
 */
@Path("/payload")
public class WebHookInterceptorRestService {

    /**
     * Only the first value of this header is used as the event name; if it is absent,
     * handlePayload returns 200 without authenticating or queueing anything.
     */
    private static final String GITHUB_EVENT_HEADER           = "X-GitHub-Event";
    /**
     * Read by isPayloadAuthenticated; a missing or blank value makes the request fail with 401.
     */
    private static final String GITHUB_SIGNATURE_HEADER       = "X-Hub-Signature";

    /**
     * When this key is blank or absent, payloadSecret stays null and every payload with an event
     * header is rejected with 401.
     */
    private static final String GITHUB_WEBHOOK_SECRET         = "github.webhook.secret";

    /**
     * Comma-separated event names, split without trimming, so "a, b" stores " b", which does not
     * match the event "b".
     */
    private static final String WEBHOOK_IGNORE_LIST           = "bolt4gh.webhook.ignore.list";
    /**
     * The constant WEBHOOK_QUEUE_NAME_KEY.
     */
    public static final String WEBHOOK_QUEUE_NAME_KEY                   = "bolt4gh.webhook.queue.name";
    /**
     * The constant WEBHOOK_QUEUE_NAME_DEFAULT_VALUE
     */
    public static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE         = "webhook";
    /**
     * The constant INSTALLATION_WEBHOOK_QUEUE_NAME_KEY.
     */
    public static final String INSTALLATION_WEBHOOK_QUEUE_NAME_KEY                   = "bolt4gh.installation.webhook.queue.name";
    /**
     * The constant INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE
     */
    public static final String INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE         = "instwebhook";

    /**
     * Compared with payload.length(), which counts UTF-16 chars; 32,000 chars stay inline, while
     * 32,001 are stored and referenced by id.
     */
    public static final int AZURE_STORAGE_QUEUE_MAX_MESSAGE_SIZE = 32_000;

    private static final Set<String> supportWebHook = new HashSet<>();

    private IocContainer    ioc;
    private Logger          logger;
    private ScmWebhookService scmWebhookService;
    protected BoltDataService boltDataService;
    private String payloadSecret;
    /**
     * Static and filled only when null, so every instance shares the producer created by the first
     * constructor call.
     */
    private static QueueProducer webHookQueue           = null;
    private static QueueProducer installationWebHookQueue           = null;
    /**
     * Built once per instance in the constructor and then only read by handlePayload.
     */
    private Set<String> webhookIgnoreList;

    static {
        supportWebHook.add(GhWebHookEventTypes.PUSH.value());
        supportWebHook.add(GhWebHookEventTypes.INSTALLATION_REPOSITORIES.value());
    }

    /**
     * Instantiates a new Web hook interceptor rest service.
     *
     * @param ioc the ioc
     */
    public WebHookInterceptorRestService(IocContainer ioc) {
        this.ioc = ioc;
        LoggerFactory loggerFactory         = ioc.get(LoggerFactory.class);
        logger                              = loggerFactory.getLogger(WebHookInterceptorRestService.class);
        scmWebhookService                   = ioc.get(ScmWebhookService.class);
        boltDataService                     = ioc.get(BoltDataService.class);

        ConfigurationMgr config     = ioc.get(ConfigurationMgr.class);
        String gitHubWebHookSecret  = config.getString(GITHUB_WEBHOOK_SECRET);

        if (StringUtils.isNotBlank(gitHubWebHookSecret)) {
            payloadSecret = gitHubWebHookSecret;
        } else {
            logger.warn("No payload secret can retrieved");
        }

        //populate webhook ignore list
         webhookIgnoreList = new HashSet<>();

        String ignoreListStr  = config.getString(WEBHOOK_IGNORE_LIST);
        // An absent key (null) ignores check_suite by default, while a present but blank value
        // leaves the set empty, so no event is ignored.
        if (ignoreListStr == null){
            webhookIgnoreList.add(GhWebHookEventTypes.CHECK_SUITE.value());
        }
        else if (StringUtils.isNotBlankOrWhitespace(ignoreListStr)){
            Collections.addAll(webhookIgnoreList, ignoreListStr.split(","));
        }


        // Later instances skip this block, so a changed queue name in configuration has no effect
        // once a producer exists.
        if (webHookQueue == null){
            String webhookQueueName     = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            QueueFactory queueFactory   = ioc.get(QueueFactory.class);
            webHookQueue                = queueFactory.getQueueProducer(webhookQueueName);
        }
        if (installationWebHookQueue == null){
            String instwebHookQueueName     = config.getString(INSTALLATION_WEBHOOK_QUEUE_NAME_KEY, INSTALLATION_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            QueueFactory queueFactory   = ioc.get(QueueFactory.class);
            installationWebHookQueue                = queueFactory.getQueueProducer(instwebHookQueueName);
        }

    }

    /**
     * Hand off webhook payload
     *
     * @param headers Http request header
     * @param wsOrgToken Mend organization token to work with
     * @param ghAppWsId GitHub application id
     * @param payload Webhook payload
     * @return Rest service response
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    public Response handlePayload(@Context HttpHeaders headers,
                                  @QueryParam("wsOrgToken") @DefaultValue("") String wsOrgToken,
                                  @QueryParam("application_id") @DefaultValue("") String ghAppWsId,
                                  String payload) {

        ScmLogContext logContext = new ScmLogContext();

        List<String> eventHeader    = headers.getRequestHeaders().get(GITHUB_EVENT_HEADER);

        // An empty body or a missing event header is acknowledged with 200 before authentication,
        // and nothing is queued.
        if (payload == null || eventHeader == null || eventHeader.isEmpty()){
            // empty payload, no need to act
            return Response.status(200).build();
        }

        String webHookEvent         = eventHeader.get(0);

        logContext.setEvent(webHookEvent);

        logger.info(logContext, "Intercepted GH event payload. Size: " + payload.length());

        // Authentication runs before any parsing or queueing, so an unsigned or wrongly signed
        // payload never reaches either queue.
        boolean isPayloadAuthenticated = isPayloadAuthenticated(logContext, payload, headers);

        if (!isPayloadAuthenticated) {
            logger.warn(logContext, "Payload is not authenticated, skipping payload");
            return Response.status(401).build();
        }

        // Only the first value of each header survives, because convertMultiToRegularMap keeps
        // getFirst for every key.
        Map<String, String> headersMap   = convertMultiToRegularMap(headers.getRequestHeaders());
        WebHookMsg msg                      = new WebHookMsg();
        msg.setLogCtx(logContext.getLogContext());
        msg.setWebHookEvent(webHookEvent);
        msg.setGhAppWsId(ghAppWsId);
        msg.setWsOrgToken(wsOrgToken);
        msg.setHttpHeaders(headersMap);

        // Installation is tested before the ignore list, so listing it there does not suppress it.
        // A created action goes to the installation queue, deleted goes to the main queue, and any
        // other action is answered 200 without queueing.
        if (GhWebHookEventTypes.INSTALLATION.value().equals(webHookEvent)){

            // Runs before the action is parsed, so an oversized installation payload is saved to
            // the data service even when no message is then sent.
            setPayload(logContext, msg, payload);
            InstallationPayload installationPayload = scmWebhookService.getPayload(logContext, payload, InstallationPayload.class);
            if (installationPayload != null){
                if (ActionTypes.CREATED.value().equals(installationPayload.getAction())) {
                    installationWebHookQueue.sendMessage(msg);
                }
                else if (ActionTypes.DELETED.value().equals(installationPayload.getAction())){
                    webHookQueue.sendMessage(msg);
                }
            } else{
                // A payload that cannot be parsed is still answered with 200, and nothing is
                // queued.
                logger.error(logContext, "Error serialize gh payload");
            }

        } else if (webhookIgnoreList.contains(webHookEvent)) {
            logger.info(logContext, "Ignored " + webHookEvent + " event");

        } else if (GhWebHookEventTypes.isExist(webHookEvent)) {
            setPayload(logContext, msg, payload);
            webHookQueue.sendMessage(msg);
        }

        return Response.status(200).build();
    }

    /**
     * Rest service to handle healthcheck requests
     *
     * @return Rest service response
     */
    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response handlePayloadRequest() {

        return Response.status(200).build();
    }

    /**
     * Flattens a multi-valued map by keeping the first value per key; for example, a header sent
     * twice as "x" and "y" maps to "x".
     */
    private Map<String, String> convertMultiToRegularMap(MultivaluedMap<String, String> queryParameters) {

        Map<String, String> parameters = new HashMap<>();

        for (String key : queryParameters.keySet()){
            parameters.put(key, queryParameters.getFirst(key));
        }
        return parameters;
    }

    /**
     * Returns true only when a secret is configured, the first signature header value is
     * non-blank, and PayloadAuthenticationRule accepts the payload against that secret. A new rule
     * is built on each call from the current payloadSecret.
     */
    private boolean isPayloadAuthenticated(LogContext logContext, String payload, HttpHeaders headers) {

        boolean isPayloadAuthenticated = false;

        if (StringUtils.isNotBlank(payloadSecret)) {

            List<String> signatureHeader    = headers.getRequestHeaders().get(GITHUB_SIGNATURE_HEADER);

            if (signatureHeader != null && !signatureHeader.isEmpty() && StringUtils.isNotBlank(signatureHeader.get(0))) {
                String signature                    = signatureHeader.get(0);
                PayloadMetadata payloadMetadata     = new PayloadMetadata(payload, signature);
                payloadMetadata.setLogContext(logContext);
                PayloadAuthenticationRule authenticationRule = new PayloadAuthenticationRule(1, payloadSecret, logger);

                isPayloadAuthenticated              = authenticationRule.applyRule(payloadMetadata);

            } else {
                logger.error(logContext, "Unable to extract the signature header");
            }

        } else {
            logger.warn(logContext, "No payload secret was retrieved from the configuration, payload skipped");
        }

        return isPayloadAuthenticated;
    }

    private void setPayload(LogContext logContext, WebHookMsg msg, String payload) {

        // The check is strictly greater than, so a payload of exactly 32,000 chars goes inline in
        // the message unchanged.
        if (payload.length() > AZURE_STORAGE_QUEUE_MAX_MESSAGE_SIZE) {
            logger.info(logContext, "Payload size is more then " + AZURE_STORAGE_QUEUE_MAX_MESSAGE_SIZE);

            // oversized payloads are stored and referenced by id in the queue message
            GitHubPayload instPayload = new GitHubPayload();
            instPayload.setCreatedDate(DateTimeUtils.getUtcDateTime());
            // Emoji are removed only from the stored copy; inline payloads are sent as received.
            instPayload.setGhInstallationPayload(StringUtils.removeEmoji(payload));

            // The returned entity is expected to carry the generated id; a blank id throws
            // InternalServerErrorException, which JAX-RS turns into a 500 response, and no message
            // is queued.
            instPayload = boltDataService.add(instPayload);
            if(StringUtils.isBlank(instPayload.getId())){
                logger.error(logContext, "Unable to save payload");
                throw new InternalServerErrorException("Unable to save payload");
            }

            msg.setPayloadId(instPayload.getId());
            // The payload body is cleared, so consumers must load the text from the data service
            // by payloadId.
            msg.setPayload(null);
        } else {
            msg.setPayload(payload);
        }
    }

    /**
     * The possible GitHub App Installation hook actions
     */
    public enum ActionTypes {
        /**
         * Installation created action type.
         */
        CREATED("created"),

        /**
         * Installation deleted action type.
         */
        DELETED("deleted"),
        ;

        /**
         * Matched with a case-sensitive equals against InstallationPayload.getAction(), so
         * "Created" would match neither constant.
         */
        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        /**
         * Value string.
         *
         * @return the string
         */
        public String value(){
            return action;
        }

    }

}
