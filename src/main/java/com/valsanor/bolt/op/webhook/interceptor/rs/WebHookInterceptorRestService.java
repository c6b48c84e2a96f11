/*
 * Receives SCM webhook POSTs under /payload and passes each accepted payload to a message queue. A
 * request first has its event type checked against an ignore list, then its authentication, then
 * an optional GitHub-only WebhookEventFilter. If it passes all three, it is wrapped in a
 * WebHookMsg and sent to a large, low-priority or normal queue producer. The three producers are
 * static and shared by every instance; they are created by whichever constructor runs first. The
 * GET endpoints are read-only: they ask AgentService for scan-request counts or queue statistics
 * and return the answer as JSON.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.scan.results.queue.ScanType;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.bolt.webhook.BbWebHookEventTypes;
import com.valsanor.bolt.webhook.GhWebHookEventTypes;
import com.valsanor.bolt.webhook.GlsWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JAX-RS resource rooted at /payload. All per-instance settings (ignore list, low-priority types,
 * size threshold, filter) are read once in the constructor and never change afterwards.
 */
@Path("/payload")
public class WebHookInterceptorRestService {

    /**
     * Each queue-name key is paired with the default name used when the key is unset.
     */
    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";
    private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.low.priority.webhook.queue.name";
    private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-low-priority";
    private static final String LARGE_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.large.webhook.queue.name";
    private static final String LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-large";
    private static final String LARGE_WEBHOOK_MIN_SIZE_KEY = "bolt.large.webhook.min.size";
    /**
     * 3145728 is 3 × 1024 × 1024. It is compared with payload.length(), which counts UTF-16 chars,
     * not bytes.
     */
    private static final int LARGE_WEBHOOK_MIN_SIZE_DEFAULT_VALUE = 3145728; // 3 MB
    private static final String WSS_API_URL = "wss.api.url";
    private static final String WSS_ORG_TOKEN = "wss.org.token";
    private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
    private static final String WEBHOOK_IGNORE_LIST = "bolt4gh.webhook.ignore.list";
    private static final String LOW_PRIORITY_WEBHOOK_TYPES = "bolt4gh.low.priority.webhook.types";
    /**
     * GitHub App id, used to resolve the App's bot login ({@code <slug>[bot]})
     * for the self-triggered-events filter.
     */
    private static final String GH_APPLICATION_ID = "gh.application.id";
    /** Config key of the GitHub App private key. */
    private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
    /** Enable switch for the webhook event filter; only honored for GitHub. */
    private static final String WEBHOOK_FILTER_ENABLED = "bolt4gh.webhook.filter.enabled";
    /**
     * Name of the environment variable passed with the config key when the filter switch is read;
     * the switch is off by default.
     */
    private static final String WEBHOOK_FILTER_ENABLED_ENV_VAR_NAME = "MEND_WEBHOOK_FILTER_ENABLED";
    private static final boolean WEBHOOK_FILTER_ENABLED_DEFAULT = false;
    private static final String WEBHOOK_FILTER_HANDLED_ACTIONS = "bolt4gh.webhook.filter.handled.actions";
    private static final String WEBHOOK_FILTER_SELF_TRIGGERED_EVENTS = "bolt4gh.webhook.filter.self.triggered.events";
    /**
     * Engine query value on the by-engine endpoint that selects both the SCA and the SAST
     * identifier.
     */
    private static final String ALL = "all";
    private Logger logger;

    private ScmWebhookService scmWebhookService;

    /**
     * Static producers are written only by the constructor and read by handlePayload in every
     * instance.
     */
    private static QueueProducer webHookQueue = null;

    private static QueueProducer lowPriorityWebHookQueue = null;

    private static QueueProducer largeWebHookQueue = null;

    private AgentService agentService;

    private ConfigurationMgr config;

    private JsonSerializer jsonSerializer;

    private Set<String> webhookIgnoreList;

    private Set<String> lowPriorityWebhookTypes;

    private int largeWebhookMinSize;

    /**
     * Prepended to the org token to form the environment identifier for SAST scan requests; plain
     * org tokens identify SCA.
     */
    private String sastScanPrefix;

    /**
     * Null when the filter is disabled or the SCM is not GitHub; handlePayload then skips
     * filtering.
     */
    private WebhookEventFilter webhookEventFilter;

    public WebHookInterceptorRestService(final IocContainer ioc) {
        final LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WebHookInterceptorRestService.class);

        this.scmWebhookService = ioc.get(ScmWebhookService.class);
        this.agentService = ioc.get(AgentService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        // The third argument names an environment variable consulted along with the config key.
        this.sastScanPrefix = config.getString("bolt.sast.scan.prefix", "", "WS_SAST_SCAN_PREFIX");

        this.webhookIgnoreList = new HashSet<>();
        final String ignoreListStr = config.getString(WEBHOOK_IGNORE_LIST);
        // Three cases: if the key is unset, only check_suite is ignored. If it is blank, nothing
        // is ignored. Otherwise the value is split on commas without trimming, so "a, b" yields
        // "a" and " b".
        if (ignoreListStr == null) {
            webhookIgnoreList.add(GhWebHookEventTypes.CHECK_SUITE.value());
        } else if (StringUtils.isNotBlankOrWhitespace(ignoreListStr))
            Collections.addAll(webhookIgnoreList, ignoreListStr.split(","));

        this.lowPriorityWebhookTypes = new HashSet<>();
        final String lowPriorityWebhookTypesStr = config.getString(LOW_PRIORITY_WEBHOOK_TYPES);
        // The same unset/blank/list rules as the ignore list apply here. The defaults are the
        // issue event types of GitHub, GitLab and Bitbucket.
        if (lowPriorityWebhookTypesStr == null) {
            lowPriorityWebhookTypes.add(GhWebHookEventTypes.ISSUES.value());
            lowPriorityWebhookTypes.add(GlsWebHookEventTypes.ISSUE_HOOK.value());
            lowPriorityWebhookTypes.add(GlsWebHookEventTypes.CONFIDENTIAL_ISSUE_HOOK.value());
            lowPriorityWebhookTypes.add(BbWebHookEventTypes.ISSUE_CREATED.value());
        } else if (StringUtils.isNotBlankOrWhitespace(lowPriorityWebhookTypesStr))
            Collections.addAll(lowPriorityWebhookTypes, lowPriorityWebhookTypesStr.split(","));

        this.largeWebhookMinSize = config.getInt(LARGE_WEBHOOK_MIN_SIZE_KEY, LARGE_WEBHOOK_MIN_SIZE_DEFAULT_VALUE);

        // Must run after config and logger are assigned, since the filter builder reads both.
        this.webhookEventFilter = createWebhookEventFilter(ioc);

        // Only the normal and low-priority producers are tested; when either is missing, all three
        // producers are replaced.
        if (webHookQueue == null || lowPriorityWebHookQueue == null) {
            final String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            final QueueFactory queueFactory = ioc.get(QueueFactory.class);
            WebHookInterceptorRestService.webHookQueue = queueFactory.getQueueProducer(webhookQueueName);
            final String lowPriorityWebhookQueueName = config.getString(LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY, LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            WebHookInterceptorRestService.lowPriorityWebHookQueue = queueFactory.getQueueProducer(lowPriorityWebhookQueueName);
            final String largeWebhookQueueName = config.getString(LARGE_WEBHOOK_QUEUE_NAME_KEY, LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            WebHookInterceptorRestService.largeWebHookQueue = queueFactory.getQueueProducer(largeWebhookQueueName);
        }
    }

    /**
     * Builds the per-payload filter from config. Combines the
     * self-triggered-events filter (using the resolved App bot login) and the
     * handled-actions filter. Returns {@code null} (filter inactive, all
     * payloads forwarded) when disabled via the env/config flag or when the
     * intercepted SCM is not GitHub.
     */
    private WebhookEventFilter createWebhookEventFilter(final IocContainer ioc) {
        // Disabled unless the config key or its environment variable turns it on.
        final boolean enabled = config.getBoolean(WEBHOOK_FILTER_ENABLED, WEBHOOK_FILTER_ENABLED_DEFAULT, WEBHOOK_FILTER_ENABLED_ENV_VAR_NAME);
        if (!enabled) {
            logger.info("Webhook event filter is disabled");
            return null;
        }
        final ScmService scmService = ioc.get(ScmService.class);
        // The filter parses GitHub payload fields, so for any other SCM type the filter stays
        // null.
        if (scmService.getScmType() != ScmType.GITHUB) {
            logger.info("Webhook event filter applies to GitHub only; not active for " + scmService.getScmType());
            return null;
        }
        final String handledActions = config.getString(WEBHOOK_FILTER_HANDLED_ACTIONS, WebhookEventFilter.DEFAULT_HANDLED_ACTIONS);
        final String selfTriggeredEvents = config.getString(WEBHOOK_FILTER_SELF_TRIGGERED_EVENTS, WebhookEventFilter.DEFAULT_SELF_TRIGGERED_EVENTS);
        // May be null; the filter then applies only the handled-actions rule.
        final String ownBotLogin = resolveOwnBotLogin(scmService);
        logger.info("Webhook event filter is enabled [HANDLED_ACTIONS=" + handledActions + ";SELF_TRIGGERED_EVENTS=" + selfTriggeredEvents + ";OWN_BOT_LOGIN=" + ownBotLogin + "]");
        return new WebhookEventFilter(handledActions, selfTriggeredEvents, ownBotLogin);
    }

    /**
     * Resolves the GitHub App's bot login ({@code <slug>[bot]}) from the App
     * slug. Returns {@code null} when the app id is unconfigured or the slug
     * cannot be read; the filter then works with handled actions only.
     */
    private String resolveOwnBotLogin(final ScmService scmService) {
        // Without an app id the bot login cannot be built, so the self-triggered rule is left
        // inactive.
        final String appId = config.getString(GH_APPLICATION_ID);
        if (StringUtils.isBlankOrWhitespace(appId)) {
            logger.warn("GitHub App id is not configured; self-triggered webhook events are not filtered");
            return null;
        }
        try {
            // Reads the App slug once per construction; a failure here is not retried until the
            // service is built again.
            final String slug = scmService.getAppSlug(new LogContext(), appId, config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY));
            if (StringUtils.isBlankOrWhitespace(slug)) {
                logger.warn("Could not resolve the slug of GitHub App " + appId + "; self-triggered webhook events are not filtered until restart");
                return null;
            }
            // For example, a slug of " my-app " becomes "my-app[bot]", the login GitHub reports as
            // sender for the App's own actions.
            return slug.trim() + "[bot]";
        } catch (final RuntimeException ex) {
            // The handled-actions filter still works without the bot login.
            logger.warn("Failed to read GitHub App " + appId + "; self-triggered webhook events are not filtered until restart", ex);
            return null;
        }
    }

    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    public Response handlePayload(@Context final HttpHeaders headers, @QueryParam("wsOrgToken") @DefaultValue("") final String wsOrgToken, @QueryParam("accessToken") @DefaultValue("") final String accessToken, final String payload) {
        // Created before the try block so that the catch block can log with the event already
        // attached.
        final ScmLogContext logContext = new ScmLogContext();
        try {
            final MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
            // The event name comes from the headers and/or payload as the SCM webhook service
            // decides; only the first list element is used.
            final List<String> eventHeader = scmWebhookService.getScmPayloadEvent(requestHeaders, payload);
            // A null payload or a missing event skips all processing, and the request still gets a
            // 200 without queueing.
            if (payload != null && eventHeader != null && !eventHeader.isEmpty()) {
                final String webHookEvent = eventHeader.get(0);
                logContext.setEvent(webHookEvent);
                logger.info(logContext, "Intercepted event payload. Size: " + payload.length());
                // The ignore list is checked before authentication, so an ignored event is
                // acknowledged even if it would fail authentication.
                if (webhookIgnoreList.contains(webHookEvent)) {
                    logger.info(logContext, "Ignored " + webHookEvent + " event");
                    return Response.status(200).build();
                }
                // The key says whether the payload is authenticated. The value is reused below as
                // the installation id and as the lookup key for the environment id.
                final Pair<Boolean, String> payloadAuthResult = scmWebhookService.isPayloadAuthenticated(logContext, payload, requestHeaders);
                final boolean isPayloadAuthenticated = payloadAuthResult.getKey();
                final String payloadAuthVal = payloadAuthResult.getValue();
                if (!isPayloadAuthenticated) {
                    logger.warn(logContext, "Payload is not authenticated, skipping payload");
                    // A 401 tells the sender the payload was rejected; nothing is queued.
                    return Response.status(401).build();
                }
                // Only consulted once the payload is authenticated. Ignored
                // payloads are acknowledged with 200 and never queued.
                final String ignoreReason = webhookEventFilter == null ? null : webhookEventFilter.ignoreReason(webHookEvent, payload);
                if (ignoreReason != null) {
                    logger.info(logContext, "Ignored " + webHookEvent + " event: " + ignoreReason);
                    return Response.status(200).build();
                }
                // Only the first value of each header is kept for the queued message.
                final Map<String, String> headersMap = convertMultiToRegularMap(requestHeaders);
                final WebHookMsg msg = new WebHookMsg();
                msg.setHttpHeaders(headersMap);
                msg.setLogCtx(logContext.getLogContext());
                //remove emojis from the payload
                msg.setPayload(StringUtils.removeEmoji(payload));
                msg.setWebHookEvent(webHookEvent);
                msg.setWsOrgToken(wsOrgToken);

                // The environment id is resolved from the auth value when there is one, otherwise
                // from the raw payload.
                final String wsEnvId = scmWebhookService.getWsEnvIdByPayload(logContext, payloadAuthVal == null ? payload : payloadAuthVal);
                msg.setInstallationId(payloadAuthVal);
                msg.setEnvId(wsEnvId);

                // Size is checked before priority. A 4,000,000-char issues payload exceeds
                // 3,145,728, so it goes to the large queue even though its type is low priority.
                if (payload.length() > largeWebhookMinSize) {
                    logger.warn(logContext, "Large webhook payload detected: " + payload.length());
                    largeWebHookQueue.sendMessage(msg);
                } else if (lowPriorityWebhookTypes.contains(webHookEvent) && (lowPriorityWebHookQueue != null)) {
                    lowPriorityWebHookQueue.sendMessage(msg);
                } else if (webHookQueue != null) {
                    webHookQueue.sendMessage(msg);
                }
            }
            return Response.status(200).build();
        } catch (final Exception ex) {
            logger.error(logContext, "Failed to handle webhook interception", ex);
            return Response.status(500).build();
        }
    }

    /**
     * Liveness probe: it touches no services and always answers 200.
     */
    @GET
    @Path("/healthcheck")
    @Consumes({MediaType.APPLICATION_JSON})
    public Response handlePayloadRequest() {
        return Response.status(200).build();
    }

    /**
     * Counts scan requests in the given state (default "pending") for the org token alone, i.e.
     * the SCA identifier.
     */
    @GET
    @Path("/scanner/request")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public String getScannerRequestsCountByStateRequest(@QueryParam("state") @DefaultValue("pending") final String requestState) {
        final LogContext logContext = new LogContext();
        final String wssUrl = config.getString(WSS_API_URL);
        final String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        final String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        final ScmScannerStateCount countByState = agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, wsOrgToken, requestState);
        return jsonSerializer.serialize(countByState);
    }

    /**
     * Reports statistics only for the normal webhook queue name; the low-priority and large queues
     * are not included.
     */
    @GET
    @Path("/webhook/statistic")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public String getWebhookStatistic() {
        final LogContext logContext = new LogContext();
        final String wssUrl = config.getString(WSS_API_URL);
        final String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        final String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
        final String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
        final QueueStatistic webhookStatistic = agentService.getQueueStatistic(logContext, wssUrl, wsUserKey, wsOrgToken, webhookQueueName);
        return jsonSerializer.serialize(webhookStatistic);
    }

    //get scan request count by state for a specific engine
    @GET
    @Path("/scanner/request/by-engine")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public String getScannerRequestsCountByStateAndEngine(@QueryParam("state") @DefaultValue("pending") final String requestState,
                                                          @QueryParam("engine") @DefaultValue("sca") final String engine) {
        final LogContext logContext = new LogContext();
        final String wssUrl = config.getString(WSS_API_URL);
        final String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        final String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);

        List<String> envIdentifiers = new LinkedList<>();
        // Engine names are matched without regard to case. SAST uses the prefixed token, SCA the
        // bare token, and "all" queries both.
        if (ScanType.SAST.name().equalsIgnoreCase(engine)) {
            envIdentifiers.add(sastScanPrefix + wsOrgToken);
        } else if (ScanType.SCA.name().equalsIgnoreCase(engine)) {
            envIdentifiers.add(wsOrgToken);
        } else if (ALL.equalsIgnoreCase(engine)) {
            envIdentifiers.add(wsOrgToken);
            envIdentifiers.add(sastScanPrefix + wsOrgToken);
        } else {
            logger.error(logContext, "Invalid engine: " + engine);
            // An unknown engine yields a serialized empty count object rather than an error
            // status.
            return jsonSerializer.serialize(new ScmScannerStateCount()); // return empty if engine is invalid
        }

        logger.info(logContext, "Getting scan request count by state for engine: " + engine + " and state: " + requestState);

        // Counts are summed across the identifiers, and the state is taken from the last one. For
        // example, engine "all" with counts "3" and "5" returns "8".
        int total = 0;
        String requestedScanState = null;
        for (String envIdentifier : envIdentifiers) {
            final ScmScannerStateCount countByStateForEngine = agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, envIdentifier, requestState);
            // If any lookup is incomplete, the partial sum is discarded and an empty count object
            // is returned.
            if (countByStateForEngine == null || countByStateForEngine.getRequestsCount() == null || countByStateForEngine.getRequestedScanState() == null) {
                return jsonSerializer.serialize(new ScmScannerStateCount()); // return empty if any request is null
            }
            requestedScanState = countByStateForEngine.getRequestedScanState();
            // A count that is not an integer throws NumberFormatException out of this method.
            total += Integer.parseInt(countByStateForEngine.getRequestsCount());
        }

        final ScmScannerStateCount countByState = new ScmScannerStateCount();
        countByState.setRequestedScanState(requestedScanState);
        countByState.setRequestsCount(String.valueOf(total));
        return jsonSerializer.serialize(countByState);
    }

    //get scan request count by state for both engines grouped by engine
    @GET
    @Path("/scanner/request/all-engines")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public String getScannerRequestsCountByStateGroupedByEngineRequest(@QueryParam("state") @DefaultValue("pending") final String requestState) {
        final LogContext logContext = new LogContext();
        final String wssUrl = config.getString(WSS_API_URL);
        final String wsOrgToken = config.getString(WSS_ORG_TOKEN);
        final String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);

        // The SCA and SAST results are neither null-checked nor summed; each is serialized as
        // returned, under the keys "sca" and "sast".
        final ScmScannerStateCount countByStateSca = agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, wsOrgToken, requestState);

        final ScmScannerStateCount countByStateSast = agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, sastScanPrefix + wsOrgToken, requestState);

        final Map<String, ScmScannerStateCount> retVal = new HashMap<>();
        retVal.put("sca", countByStateSca);
        retVal.put("sast", countByStateSast);

        return jsonSerializer.serialize(retVal);
    }

    /**
     * Despite the parameter name, this receives request headers. It flattens them by keeping the
     * first value for each key.
     */
    private Map<String, String> convertMultiToRegularMap(final MultivaluedMap<String, String> queryParameters) {
        final Map<String, String> parameters = new HashMap<>();
        for (final String str : queryParameters.keySet()) {
            parameters.put(str, queryParameters.getFirst(str));
        }
        return parameters;
    }
}
