/*
 * Accepts SCM webhook POSTs under /payload and passes each one on to a message queue. Ignored
 * event types are acknowledged at once. Other payloads are authenticated through
 * ScmWebhookService, wrapped in a WebHookMsg, and sent to the large, low-priority or regular queue
 * producer, chosen first by payload size and then by event type. The GET endpoints answer health
 * checks and report scan-request counts by state (single, summed per engine, or grouped) and
 * webhook queue statistics through AgentService, serialized as JSON. The three queue producers are
 * static, so every instance shares them; the filter sets and size threshold are rebuilt from
 * configuration by each instance.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.scan.results.queue.ScanType;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.service.AgentService;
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
 * This REST service is used to intercept the SCM webhook events and pass them on to the webhook queues
 */
@Path("/payload")
public class WebHookInterceptorRestService {
  private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
  private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook";
  private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.low.priority.webhook.queue.name";
  private static final String LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-low-priority";
  private static final String LARGE_WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.large.webhook.queue.name";
  private static final String LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhook-large";
  private static final String LARGE_WEBHOOK_MIN_SIZE_KEY = "bolt.large.webhook.min.size";
  /**
   * Compared against payload.length(), which counts UTF-16 chars rather than bytes; 3145728 is 3 *
   * 1024 * 1024.
   */
  private static final int LARGE_WEBHOOK_MIN_SIZE_DEFAULT_VALUE = 3145728; // 3MB
  private static final String WSS_API_URL = "wss.api.url";
  private static final String WSS_ORG_TOKEN = "wss.org.token";
  private static final String WSS_ORG_ADMIN_KEY = "wss.org.admin.key";
  /**
   * Holds comma-separated event names. When the key is absent, only the check-suite event is
   * ignored; when it is present but blank, nothing is ignored.
   */
  private static final String WEBHOOK_IGNORE_LIST = "bolt4gh.webhook.ignore.list";
  /**
   * Follows the same null-versus-blank rules as the ignore list, with the issue events of the
   * three SCM flavours as the default set.
   */
  private static final String LOW_PRIORITY_WEBHOOK_TYPES = "bolt4gh.low.priority.webhook.types";
  private static final String ALL = "all";

  private Logger logger;
  private ScmWebhookService scmWebhookService;
  /**
   * These producers are static, so a later instance reuses the ones created by an earlier one
   * instead of asking the QueueFactory again.
   */
  private static QueueProducer webHookQueue = null;
  private static QueueProducer lowPriorityWebHookQueue = null;
  private static QueueProducer largeWebHookQueue = null;
  private AgentService agentService;
  private ConfigurationMgr config;
  private JsonSerializer jsonSerializer;
  /**
   * Entries are kept exactly as split on commas, so any surrounding spaces stay part of the name;
   * they match only the exact first event header value.
   */
  private Set<String> webhookIgnoreList;
  private Set<String> lowPriorityWebhookTypes;
  private int largeWebhookMinSize;
  /**
   * Prepended to the org token to form the environment identifier queried for SAST counts; it
   * defaults to an empty string, which makes the SAST identifier equal the SCA one.
   */
  private String sastScanPrefix;


  /**
   * Resolves collaborators from the container, builds the per-instance filter sets, then creates
   * the shared queue producers if needed.
   */
  public WebHookInterceptorRestService(IocContainer ioc) {
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(WebHookInterceptorRestService.class);
    this.scmWebhookService = ioc.get(ScmWebhookService.class);
    this.agentService = ioc.get(AgentService.class);
    this.config = ioc.get(ConfigurationMgr.class);
    this.jsonSerializer = ioc.get(JsonSerializer.class);
    sastScanPrefix = config.getString("bolt.sast.scan.prefix", "", "WS_SAST_SCAN_PREFIX");
    webhookIgnoreList = new HashSet<>();
    String ignoreListStr = config.getString(WEBHOOK_IGNORE_LIST);
    // A null result means the key is unset and selects the default; an empty or whitespace-only
    // value leaves the set empty on purpose.
    if (ignoreListStr == null) {
      webhookIgnoreList.add(GhWebHookEventTypes.CHECK_SUITE.value());
    } else if (StringUtils.isNotBlankOrWhitespace(ignoreListStr)) {
      Collections.addAll(webhookIgnoreList, ignoreListStr.split(","));
    }

    lowPriorityWebhookTypes = new HashSet<>();
    String lowPriorityWebhookTypesStr = config.getString(LOW_PRIORITY_WEBHOOK_TYPES);
    if (lowPriorityWebhookTypesStr == null) {
      lowPriorityWebhookTypes.add(GhWebHookEventTypes.ISSUES.value());
      lowPriorityWebhookTypes.add(GlsWebHookEventTypes.ISSUE_HOOK.value());
      lowPriorityWebhookTypes.add(GlsWebHookEventTypes.CONFIDENTIAL_ISSUE_HOOK.value());
      lowPriorityWebhookTypes.add(BbWebHookEventTypes.ISSUE_CREATED.value());
    } else if (StringUtils.isNotBlankOrWhitespace(lowPriorityWebhookTypesStr)) {
      Collections.addAll(lowPriorityWebhookTypes, lowPriorityWebhookTypesStr.split(","));
    }

    largeWebhookMinSize = config.getInt(LARGE_WEBHOOK_MIN_SIZE_KEY, LARGE_WEBHOOK_MIN_SIZE_DEFAULT_VALUE);
    // Only the regular and low-priority producers are checked. When either is null, all three are
    // recreated and overwrite the shared fields.
    if (webHookQueue == null || lowPriorityWebHookQueue == null) {
      String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
      QueueFactory queueFactory = ioc.get(QueueFactory.class);
      webHookQueue = queueFactory.getQueueProducer(webhookQueueName);

      String lowPriorityWebhookQueueName =
          config.getString(LOW_PRIORITY_WEBHOOK_QUEUE_NAME_KEY, LOW_PRIORITY_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
      lowPriorityWebHookQueue = queueFactory.getQueueProducer(lowPriorityWebhookQueueName);

      String largeWebhookQueueName =
          config.getString(LARGE_WEBHOOK_QUEUE_NAME_KEY, LARGE_WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
      largeWebHookQueue = queueFactory.getQueueProducer(largeWebhookQueueName);
    }
  }


  /**
   * Intercepts a webhook payload, authenticates it and routes it to the large, low-priority or regular webhook queue.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  public Response handlePayload(@Context HttpHeaders headers,
      @QueryParam("wsOrgToken") @DefaultValue("") String wsOrgToken,
      @QueryParam("accessToken") @DefaultValue("") String accessToken, String payload) {
    // This context gets the event name and is copied into the queued message, so downstream logs
    // carry the same context.
    ScmLogContext logContext = new ScmLogContext();
    try {
      MultivaluedMap<String, String> requestHeaders = headers.getRequestHeaders();
      List<String> eventHeader = scmWebhookService.getScmPayloadEvent(requestHeaders, payload);
      // A null payload or a missing event leaves the block skipped, and the request still gets 200
      // with nothing queued.
      if (payload != null && eventHeader != null && !eventHeader.isEmpty()) {
        String webHookEvent = eventHeader.get(0);
        logContext.setEvent(webHookEvent);
        logger.info(logContext, "Intercepted event payload. Size: " + payload.length());
        // Ignored events return 200 before authentication, so they never reach any queue.
        if (webhookIgnoreList.contains(webHookEvent)) {
          logger.info(logContext, "Ignored " + webHookEvent + " event");
          return Response.status(200).build();
        }
        // The pair's value is reused below both as the installation id and as the input for the
        // environment lookup.
        Pair<Boolean, String> payloadAuthResult = scmWebhookService.isPayloadAuthenticated(logContext, payload, requestHeaders);
        boolean isPayloadAuthenticated = payloadAuthResult.getKey();
        String payloadAuthVal = payloadAuthResult.getValue();
        if (!isPayloadAuthenticated) {
          logger.warn(logContext, "Payload is not authenticated, skipping payload");
          return Response.status(401).build();
        }
        // Keeps only the first value of each header (see convertMultiToRegularMap).
        Map<String, String> headersMap = this.convertMultiToRegularMap(requestHeaders);
        WebHookMsg msg = new WebHookMsg();
        msg.setHttpHeaders(headersMap);
        msg.setLogCtx(logContext.getLogContext());
        // Emojis are stripped from the stored payload only; the size check below still uses the
        // original length.
        msg.setPayload(StringUtils.removeEmoji(payload));//remove emojis
        msg.setWebHookEvent(webHookEvent);
        msg.setWsOrgToken(wsOrgToken);
        // The environment id is resolved from the auth value when there is one, otherwise from the
        // whole payload.
        String wsEnvId = scmWebhookService.getWsEnvIdByPayload(logContext,
            payloadAuthVal == null ? payload : payloadAuthVal);
        msg.setInstallationId(payloadAuthVal);
        msg.setEnvId(wsEnvId);
        // Size wins over event type. A 4,000,000-char issues event goes to the large queue, while
        // one of exactly 3145728 chars falls through to type-based routing because the test is
        // strict.
        if (payload.length() > largeWebhookMinSize) {
          logger.warn(logContext, "Large webhook payload detected: " + payload.length());
          largeWebHookQueue.sendMessage(msg);
        } else if (lowPriorityWebhookTypes.contains(webHookEvent) && lowPriorityWebHookQueue != null) {
          lowPriorityWebHookQueue.sendMessage(msg);
        } else if (webHookQueue != null) {
          webHookQueue.sendMessage(msg);
        }
      }
      return Response.status(200).build();
    } catch (Exception ex) {
      // Any exception, including one from a queue send, becomes a 500 with the cause logged.
      logger.error(logContext, "Failed to handle webhook interception", ex);
      return Response.status(500).build();
    }
  }

  @GET
  @Path("/healthcheck")
  @Consumes(MediaType.APPLICATION_JSON)
  public Response handlePayloadRequest() {
    // Returns 200 without checking queues, configuration or the remote service.
    return Response.status(200).build();
  }

  @GET
  @Path("/scanner/request")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String getScannerRequestsCountByStateRequest(
      @QueryParam("state") @DefaultValue("pending") String requestState) {
    LogContext logContext = new LogContext();
    // Connection settings are read from configuration on every request rather than cached in the
    // constructor.
    String wssUrl = config.getString(WSS_API_URL);
    String wsOrgToken = config.getString(WSS_ORG_TOKEN);
    String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
    // Uses the bare org token as the environment identifier, the same one the by-engine endpoint
    // uses for SCA.
    ScmScannerStateCount countByState =
        agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, wsOrgToken, requestState);
    return jsonSerializer.serialize(countByState);
  }

  @GET
  @Path("/webhook/statistic")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String getWebhookStatistic() {
    LogContext logContext = new LogContext();
    String wssUrl = config.getString(WSS_API_URL);
    String wsOrgToken = config.getString(WSS_ORG_TOKEN);
    String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
    // Statistics cover only the regular webhook queue; the low-priority and large queues are not
    // reported.
    String webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
    QueueStatistic webhookStatistic =
        agentService.getQueueStatistic(logContext, wssUrl, wsUserKey, wsOrgToken, webhookQueueName);
    return jsonSerializer.serialize(webhookStatistic);
  }

  /**
   * This function will calculate the total and return the total.
   */
  @GET
  @Path("/scanner/request/by-engine")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String getScannerRequestsCountByStateAndEngine(
      @QueryParam("state") @DefaultValue("pending") String requestState,
      @QueryParam("engine") @DefaultValue("sca") String engine) {
    LogContext logContext = new LogContext();
    String wssUrl = config.getString(WSS_API_URL);
    String wsOrgToken = config.getString(WSS_ORG_TOKEN);
    String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
    List<String> envIdentifiers = new LinkedList<>();
    // Maps the engine to environment identifiers, case-insensitively. With engine "all", prefix
    // "p-" and token "t", it queries "t" and then "p-t".
    if (ScanType.SAST.name().equalsIgnoreCase(engine)) {
      envIdentifiers.add(sastScanPrefix + wsOrgToken);
    } else if (ScanType.SCA.name().equalsIgnoreCase(engine)) {
      envIdentifiers.add(wsOrgToken);
    } else if (ALL.equalsIgnoreCase(engine)) {
      envIdentifiers.add(wsOrgToken);
      envIdentifiers.add(sastScanPrefix + wsOrgToken);
    } else {
      // An unknown engine is answered with a serialized empty count, not an error status.
      logger.error(logContext, "Invalid engine: " + engine);
      return jsonSerializer.serialize(new ScmScannerStateCount());
    }
    logger.info(logContext, "Getting scan request count by state for engine: " + engine + " and state: " + requestState);
    int total = 0;
    String requestedScanState = null;
    for (String envIdentifier : envIdentifiers) {
      ScmScannerStateCount countByStateForEngine =
          agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, envIdentifier, requestState);
      // Any missing response or field returns an empty count, so partial sums from earlier
      // identifiers are discarded.
      if (countByStateForEngine == null || countByStateForEngine.getRequestsCount() == null
          || countByStateForEngine.getRequestedScanState() == null) {
        return jsonSerializer.serialize(new ScmScannerStateCount());
      }
      // With several identifiers, the state reported is the one from the last response.
      requestedScanState = countByStateForEngine.getRequestedScanState();
      // Counts come back as strings and are summed, e.g. "3" and "5" give "8". A non-numeric count
      // throws NumberFormatException, which this method does not catch.
      total += Integer.parseInt(countByStateForEngine.getRequestsCount());
    }
    ScmScannerStateCount countByState = new ScmScannerStateCount();
    countByState.setRequestedScanState(requestedScanState);
    countByState.setRequestsCount(String.valueOf(total));
    return jsonSerializer.serialize(countByState);
  }

  @GET
  @Path("/scanner/request/all-engines")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String getScannerRequestsCountByStateGroupedByEngineRequest(
      @QueryParam("state") @DefaultValue("pending") String requestState) {
    LogContext logContext = new LogContext();
    String wssUrl = config.getString(WSS_API_URL);
    String wsOrgToken = config.getString(WSS_ORG_TOKEN);
    String wsUserKey = config.getString(WSS_ORG_ADMIN_KEY);
    // Always queries both engines, whatever their results. Unlike the by-engine endpoint, a null
    // result is placed in the map as is rather than replaced by an empty count.
    ScmScannerStateCount countByStateSca =
        agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, wsOrgToken, requestState);
    ScmScannerStateCount countByStateSast =
        agentService.getScanRequestCountByState(logContext, wssUrl, wsUserKey, sastScanPrefix + wsOrgToken, requestState);
    Map<String, ScmScannerStateCount> retVal = new HashMap<>();
    retVal.put("sca", countByStateSca);
    retVal.put("sast", countByStateSast);
    return jsonSerializer.serialize(retVal);
  }

  /**
   * Flattens a multi-valued map by keeping each key's first value, e.g. a header sent twice as "a"
   * and "b" becomes "a"; here it is called with request headers.
   */
  private Map<String, String> convertMultiToRegularMap(MultivaluedMap<String, String> queryParameters) {
    Map<String, String> parameters = new HashMap<>();
    for (String str : queryParameters.keySet()) {
      parameters.put(str, queryParameters.getFirst(str));
    }
    return parameters;
  }
}
