package com.valsanor.bolt.ws.connector.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlerix.jsdk.api.model.API2.request.approvals.BranchType;
import com.lorlerix.jsdk.api.model.API2.request.approvals.Engine;
import com.lorlerix.jsdk.api.model.API2.request.approvals.MendCreateProjectApprovalRequest;
import com.lorlerix.jsdk.api.model.API2.request.login.MendLoginRequest;
import com.lorlerix.jsdk.api.model.API2.request.orgs.MendGetSelfInfo;
import com.lorlerix.jsdk.api.model.API2.request.orgs.MendGetUserOrgPermissions;
import com.lorlerix.jsdk.api.model.API2.request.products.MendRenameProductRequest;
import com.lorlerix.jsdk.api.model.API2.request.projects.MendRenameProjectRequest;
import com.lorlerix.jsdk.api.model.API2.request.reports.MendCreateSastFindingsReportRequest;
import com.lorlerix.jsdk.api.model.API2.request.reports.MendGetReportDownloadUrlRequest;
import com.lorlerix.jsdk.api.model.API2.request.reports.MendGetReportStatusRequest;
import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;
import com.lorlerix.jsdk.api.model.API2.response.products.MendProductDto;
import com.lorlerix.jsdk.api.model.API2.response.projects.MendProjectDto;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportDownloadUrlDto;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportExportProcessDto;
import com.lorlerix.jsdk.api.model.API2.response.reports.MendReportProcessStatus;
import com.lorlerix.jsdk.api.model.API2.response.user.MendEnrichedUserInfoDto;
import com.lorlerix.jsdk.api.model.API2.response.user.MendGroupRoleDto;
import com.lorlerix.jsdk.api.model.API2.response.user.MendUserPermissionsDto;
import com.lorlerix.jsdk.api.utils.WsProxy;
import com.lorlerix.jsdk.api2.MendApi2;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.kpi.PullRequestData;
import com.valsanor.bolt.model.ws.AgentConfiguration;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.ApiResponse;
import com.valsanor.bolt.model.ws.AppVersion;
import com.valsanor.bolt.model.ws.Assignment;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanFileParams;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.DomainSettings;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityAttributes;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.ErrorResponse;
import com.valsanor.bolt.model.ws.Group;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationDetails;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.QueueStatistic;
import com.valsanor.bolt.model.ws.RequestState;
import com.valsanor.bolt.model.ws.RoutingRule;
import com.valsanor.bolt.model.ws.ScmScannerStateCount;
import com.valsanor.bolt.model.ws.SourceFile;
import com.valsanor.bolt.model.ws.SupportedFileExtensions;
import com.valsanor.bolt.model.ws.TagsInfo;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.ws.connector.WsConnector;
import com.valsanor.bolt.ws.connector.mapper.WsEntityAttributesMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;
import com.valsanor.bolt.ws.connector.request.AddEntityAttributesRequest;
import com.valsanor.bolt.ws.connector.request.AddOrganizationPolicyRequest;
import com.valsanor.bolt.ws.connector.request.AddProjectPolicyRequest;
import com.valsanor.bolt.ws.connector.request.AddProjectTagRequest;
import com.valsanor.bolt.ws.connector.request.AddUserToGroupRequest;
import com.valsanor.bolt.ws.connector.request.AssignGlobalOrgRequest;
import com.valsanor.bolt.ws.connector.request.BaseWsRequest;
import com.valsanor.bolt.ws.connector.request.ChangeProjectAssignmentRequest;
import com.valsanor.bolt.ws.connector.request.CollectMetricRequest;
import com.valsanor.bolt.ws.connector.request.CountScmScannerRequestByEnvAndStateRequest;
import com.valsanor.bolt.ws.connector.request.CreateGroupRequest;
import com.valsanor.bolt.ws.connector.request.CreateOrganizationRequest;
import com.valsanor.bolt.ws.connector.request.CreateProductRequest;
import com.valsanor.bolt.ws.connector.request.CreateProjectRequest;
import com.valsanor.bolt.ws.connector.request.CreateServiceUserRequest;
import com.valsanor.bolt.ws.connector.request.CreateUserKeyRequest;
import com.valsanor.bolt.ws.connector.request.CreateUserRequest;
import com.valsanor.bolt.ws.connector.request.CreateUserWithoutOrgRequest;
import com.valsanor.bolt.ws.connector.request.DeleteEntityAttributeKeyRequest;
import com.valsanor.bolt.ws.connector.request.DeleteEntityAttributeKeyValueRequest;
import com.valsanor.bolt.ws.connector.request.DeleteEntityAttributesRequest;
import com.valsanor.bolt.ws.connector.request.DeleteOrganizationRequest;
import com.valsanor.bolt.ws.connector.request.DeleteProductRequest;
import com.valsanor.bolt.ws.connector.request.DeleteProjectRequest;
import com.valsanor.bolt.ws.connector.request.DeleteUserKeyRequest;
import com.valsanor.bolt.ws.connector.request.DeleteUserRequest;
import com.valsanor.bolt.ws.connector.request.FetchProjectPolicyIssuesRequest;
import com.valsanor.bolt.ws.connector.request.GetAgentConfigurationRequest;
import com.valsanor.bolt.ws.connector.request.GetAllGroupsRequest;
import com.valsanor.bolt.ws.connector.request.GetAllProductsRequest;
import com.valsanor.bolt.ws.connector.request.GetAllProjectsRequest;
import com.valsanor.bolt.ws.connector.request.GetAllUsersRequest;
import com.valsanor.bolt.ws.connector.request.GetAttributesByEntityRequest;
import com.valsanor.bolt.ws.connector.request.GetDirectDependencyVersionRequest;
import com.valsanor.bolt.ws.connector.request.GetEntitiesByAttributeRequest;
import com.valsanor.bolt.ws.connector.request.GetIntegrationWorkflowRulesRequest;
import com.valsanor.bolt.ws.connector.request.GetLibrarySourceFilesRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationCapabilitiesRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationDetailsRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationEntitlementsRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationGeneralSettings;
import com.valsanor.bolt.ws.connector.request.GetOrganizationPoliciesRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationProjectsByNameRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationRequest;
import com.valsanor.bolt.ws.connector.request.GetOrganizationsByLicenseKey;
import com.valsanor.bolt.ws.connector.request.GetProductAssignmentsRequest;
import com.valsanor.bolt.ws.connector.request.GetProductByNameRequest;
import com.valsanor.bolt.ws.connector.request.GetProductPoliciesRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectAlertsByTypeRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectHierarchyRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectIgnoredAlertsRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectInventoryRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectLibrariesInfoRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectLibraryLocationsRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectPoliciesRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectTagsRequest;
import com.valsanor.bolt.ws.connector.request.GetProjectVitalsRequest;
import com.valsanor.bolt.ws.connector.request.GetRequestStateRequest;
import com.valsanor.bolt.ws.connector.request.GetRoutingRulesRequest;
import com.valsanor.bolt.ws.connector.request.GetSuggestedFixesRequest;
import com.valsanor.bolt.ws.connector.request.GetSupportedFileExtensionsRequest;
import com.valsanor.bolt.ws.connector.request.GetUserKeysRequest;
import com.valsanor.bolt.ws.connector.request.GetUserRequest;
import com.valsanor.bolt.ws.connector.request.InviteUserRequest;
import com.valsanor.bolt.ws.connector.request.IsSuggestedFixReadyRequest;
import com.valsanor.bolt.ws.connector.request.QueueStatisticRequest;
import com.valsanor.bolt.ws.connector.request.RegenerateUserKeyRequest;
import com.valsanor.bolt.ws.connector.request.RemoveOrganizationPoliciesRequest;
import com.valsanor.bolt.ws.connector.request.RemoveProjectTagRequest;
import com.valsanor.bolt.ws.connector.request.RerunPluginAuditRequest;
import com.valsanor.bolt.ws.connector.request.SearchOrganizationByNameRequest;
import com.valsanor.bolt.ws.connector.request.SetProductAssignmentsRequest;
import com.valsanor.bolt.ws.connector.request.SourceControlScanFile;
import com.valsanor.bolt.ws.connector.request.SourceControlScanParams;
import com.valsanor.bolt.ws.connector.request.SourceControlScanRequest;
import com.valsanor.bolt.ws.connector.request.UpdateOrganizationGeneralSettings;
import com.valsanor.bolt.ws.connector.request.UpdateOrganizationLicenseRequest;
import com.valsanor.bolt.ws.connector.request.UpdateOrganizationPolicyRequest;
import com.valsanor.bolt.ws.connector.request.UpdatePullRequestKpiRequest;
import com.valsanor.bolt.ws.connector.request.params.GetProjectAlertsByTypeRequestParams;
import com.valsanor.bolt.ws.connector.request.params.GetRequestStateRequestParams;
import com.valsanor.bolt.ws.connector.response.IsSuggestedFixReadyResponse;
import com.valsanor.bolt.ws.connector.response.MergeConfidenceLoginResponse;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.WsApiException;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 * Implementation for connecting to Core API.
 */
public class WsConnectorImpl implements WsConnector {

    /**
     * Collector type that collectMetric sends when the caller passes a blank collectorType; a
     * non-blank caller value is sent as it is instead.
     */
    public static final String METRIC_COLLECTOR_TYPE = "LOG_COLLECTOR";
    /**
     * Default version for getProjectAlertsByType and regenerateUserKey; it becomes "/api/v1.4" in
     * the url.
     */
    public static final String API_VERSION = "1.4";
    /**
     * Configuration key for the HTTP response size limit in megabytes. The constructor reads it
     * through config.getInt together with the environment variable name below, and applies the
     * result only when it is positive.
     */
    public static final String MAX_API_RESPONSE_SIZE_KEY = "mend.api.max.response.size.mb";
    /**
     * Environment variable name passed to config.getInt alongside MAX_API_RESPONSE_SIZE_KEY; which
     * of the two sources wins is decided inside ConfigurationMgr, not here.
     */
    public static final String MAX_API_RESPONSE_SIZE_ENV_VAR_NAME = "MEND_MAX_API_RESPONSE_SIZE";
    /**
     * 0 means no limit is applied to the HttpClient.
     */
    public static final int MAX_API_RESPONSE_SIZE_DEFAULT_VALUE = 0;
    /**
     * Integration type written into every pull request KPI update that updatePullRequestKpi sends;
     * callers cannot choose another value.
     */
    public static final String GITHUB_INTEGRATION = "githubIntegration";

    /**
     * Proxy keys. Only proxy.host decides whether a proxy is configured at all; port, user and
     * password are read with a null default and handed on unchanged.
     */
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";

    /**
     * Keys and defaults for the public, internal and versioned internal base paths. The
     * constructor adds a leading slash when a configured value lacks one, and the url helpers both
     * append these paths and test for them as suffixes.
     */
    private static final String APP_API_PATH = "app.api.path";
    private static final String APP_API_PATH_DEFAULT = "/api/v1.1";
    /**
     * Prefix for explicitly versioned public paths; setApiUrlWithVersion appends the version
     * string, so "1.3" becomes "/api/v1.3" whatever apiPath is configured.
     */
    private static final String APP_API_PATH_CUSTOM_VER = "/api/v";
    private static final String APP_INTERNAL_API_PATH = "app.internal.api.path";
    private static final String APP_INTERNAL_API_PATH_DEFAULT = "/internal";
    /**
     * Path used only through setInternalApiUrlWithVersion, which is called by
     * getOrganizationsByLicenseKey, rerunPluginAuditRequest and updatePullRequestKpi.
     */
    private static final String APP_INTERNAL_API_PATH_WITH_VERSION = "app.internal.api.path.with.version";
    private static final String APP_INTERNAL_API_PATH_WITH_VERSION_DEFAULT = "/internal/v1.0";

    /**
     * Upper bound on concurrent v1 requests from one instance. The constructor turns a value above
     * 1 into a semaphore with that many permits, and anything else into use of the shared static
     * lock.
     */
    private static final String APP_API_MAX_CONCURRENT_THREADS = "app.api.max.concurrent.threads";
    private static final int APP_API_MAX_CONCURRENT_THREADS_DEFAULT = 10;

    /**
     * Key for the number of retries after the first attempt. Most methods use the configured
     * value; regenerateUserKey passes its own count of 0 instead.
     */
    private static final String APP_API_MAX_RETRIES_KEY = "app.api.max.retries";
    /**
     * Counts retries after the first call, so 1 means at most two calls.
     */
    private static final int APP_API_MAX_RETRIES_DEFAULT = 1;

    /**
     * Key for the pause before each retry, in seconds; the constructor multiplies it by 1000 and
     * stores milliseconds in sleepBetweenRetries.
     */
    private static final String APP_API_SLEEP_BETWEEN_RETRIES_KEY = "app.api.sleep.between.retries.in.seconds";
    private static final int APP_API_SLEEP_BETWEEN_RETRIES_DEFAULT = 2;  //in seconds
    private static final String SECURITY_VULNERABILITY = "SECURITY_VULNERABILITY";
    /**
     * 300000 ms; used by every POST and GET this class sends.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 5 * 60 * 1000; // default 5 mins
    /**
     * Connect timeout of 5000 ms, passed together with the read timeout on every HTTP call this
     * class makes; neither timeout is read from configuration.
     */
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 5 * 1000; // default 5 secs

    /**
     * Key for the seconds slept before each SARIF report status poll; the constructor converts it
     * to milliseconds in sarifReportPollIntervalMillis.
     */
    private static final String SARIF_REPORT_POLL_INTERVAL_SECONDS_KEY = "bolt.ghas.report.poll.interval.seconds";
    /**
     * With the 600 s default timeout, this allows about 120 status polls per report.
     */
    private static final int SARIF_REPORT_POLL_INTERVAL_SECONDS_DEFAULT = 5;
    /**
     * Key for how long waitForSarifReportCompletion keeps starting new polls, in seconds; the
     * constructor converts it to milliseconds in sarifReportTimeoutMillis.
     */
    private static final String SARIF_REPORT_TIMEOUT_SECONDS_KEY = "bolt.ghas.report.timeout.seconds";
    private static final int SARIF_REPORT_TIMEOUT_SECONDS_DEFAULT = 600;
    /**
     * Fixed attributes of every SAST findings report requested by createSastSarifReport; none of
     * the name, format, type, scan detail type or level can be set from configuration or by a
     * caller.
     */
    private static final String SARIF_REPORT_NAME = "Code Findings Report";
    private static final String SARIF_REPORT_FORMAT = "sarif";
    private static final String SARIF_REPORT_TYPE = "Findings";
    private static final String SARIF_REPORT_SCAN_DETAILS_TYPE = "Default";
    private static final String SARIF_REPORT_LEVEL = "short";

    /**
     * Marker tokens that stand in for &, %, < and > in entity attribute values.
     * encodeEntityAttribute and decodeEntityAttribute repeat these literals, so any change here
     * must be made there as well.
     */
    private static final String ENTITY_ATTRIBUTE_AMP_ENCODING = "!;*~amp~*;!";
    private static final String ENTITY_ATTRIBUTE_PERCENT_ENCODING = "!;*~percent~*;!";
    private static final String ENTITY_ATTRIBUTE_LESSTHAN_ENCODING = "!;*~lessthan~*;!";
    private static final String ENTITY_ATTRIBUTE_GREATERTHAN_ENCODING = "!;*~greaterthan~*;!";

    /**
     * Header name and scheme prefix used only by loginMergeConfidence, which concatenates them to
     * send the API v2 JWT as "Bearer <token>".
     */
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer ";

    /**
     * Public API path, "/api/v1.1" by default and always starting with "/". setApiUrl appends or
     * swaps it in, and setApiUrlWithVersion then replaces it with a versioned path.
     */
    private String apiPath;
    /**
     * Internal path, "/internal" by default. setInternalApiUrl appends it, setApiUrl swaps it out
     * for apiPath, and getAppServerUrl strips it to reach the server root.
     */
    private String internalApiPath;
    /**
     * Versioned internal path, "/internal/v1.0" by default, used only by
     * setInternalApiUrlWithVersion.
     */
    private String internalApiPathWithVersion;
    /**
     * One HTTP client shared by every call of this instance. It carries the proxy and response
     * size limit set in the constructor, while timeouts and headers are passed on each send.
     */
    private HttpClient httpClient;
    /**
     * Jackson's ObjectMapper can be shared across threads once configured, so one instance serves
     * all requests.
     */
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * Logger for every method; each call passes the caller's LogContext so log lines carry the
     * caller's context identifier.
     */
    private Logger logger;
    /**
     * This lock is static. When the semaphore is disabled, all WsConnectorImpl instances in the
     * JVM share this one lock and send one request at a time between them.
     */
    private static Object singleThreadLock = new Object(); //prevent multiple threads from sending API request at the same time
    /**
     * Per-instance semaphore when more than one concurrent thread is configured, otherwise null.
     * sendWSRequestInner checks this field on every request to choose between the semaphore and
     * the static monitor.
     */
    private Semaphore multiThreadedLock;
    /**
     * Retries after the first attempt, used by the sendWSRequest overloads that do not take their
     * own count; 0 or a negative value means a single attempt.
     */
    private int maxRetries;
	/**
	 * Pause before each retry in milliseconds, already converted from the configured seconds; the
	 * default 2 seconds is stored as 2000.
	 */
	private int sleepBetweenRetries;
	/**
	 * Used only to deserialize the merge confidence login response; v1 responses are mapped
	 * through WsMapperFactory instead.
	 */
	private JsonSerializer jsonSerializer;
	/**
	 * Proxy handed to every API v2 client builder through setProxy. It is null when no proxy host
	 * is configured, so those builders then receive null.
	 */
	private WsProxy wsProxy;
	private boolean logScanResults;
	/**
	 * Milliseconds slept before each SARIF status poll, 5000 with the default configuration.
	 */
	private long sarifReportPollIntervalMillis;
	/**
	 * Milliseconds from the start of waitForSarifReportCompletion after which no new poll is
	 * started, 600000 with the default configuration.
	 */
	private long sarifReportTimeoutMillis;

    /**
     * Reads paths, proxy, response size limit, concurrency, retry and SARIF polling settings once.
     * The fields are set only here, so this instance keeps the values read at construction.
     */
    public WsConnectorImpl(IocContainer ioc) {
        // The client is constructed here rather than taken from the container, so the proxy and
        // response size limit set below apply to this instance's client only.
        httpClient = new HttpClient();
        // The constructor reads JsonSerializer, ConfigurationMgr and LoggerFactory from the
        // container; ConfigurationMgr and LoggerFactory are used at once, so the container must
        // already hold them.
        jsonSerializer = ioc.get(JsonSerializer.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(WsConnectorImpl.class);
        apiPath = config.getString(APP_API_PATH, APP_API_PATH_DEFAULT);
        // Each path must start with "/" because the url helpers append it and match it as a
        // suffix. For example, "api/v1.1" is stored as "/api/v1.1".
        if (!apiPath.startsWith("/")) {
            apiPath = "/" + apiPath; // it must start at a relative path
        }

        // Same leading-slash rule as apiPath; a configured "internal" is stored as "/internal",
        // and the default "/internal" is kept as it is.
        internalApiPath = config.getString(APP_INTERNAL_API_PATH, APP_INTERNAL_API_PATH_DEFAULT);
        if (!internalApiPath.startsWith("/")) {
            internalApiPath = "/" + internalApiPath; // it must start at a relative path
        }

        // Versioned internal path read the same way; for example "internal/v1.0" is stored as
        // "/internal/v1.0".
        internalApiPathWithVersion = config.getString(APP_INTERNAL_API_PATH_WITH_VERSION,
                APP_INTERNAL_API_PATH_WITH_VERSION_DEFAULT);
        if (!internalApiPathWithVersion.startsWith("/")) {
            internalApiPathWithVersion = "/" + internalApiPathWithVersion; // it must start at a relative path
        }

        // All four proxy values default to null, so with no proxy configured they stay null and
        // the host check below skips proxy setup entirely.
        String user = config.getString(PROXY_USER, null);
        String password = config.getString(PROXY_PASSWORD, null);
        String hostname = config.getString(PROXY_HOST, null);
        String port = config.getString(PROXY_PORT, null);

        // The proxy is set only when a host is configured. The port must then be a numeric string,
        // because Integer.parseInt throws NumberFormatException otherwise and construction fails.
        // httpClient carries the proxy for the v1 calls and wsProxy for the API v2 clients.
        // Without a host, wsProxy stays null.
        if (StringUtils.isNotBlanks(hostname)) {
            httpClient.setProxy(hostname, port, user, password);
            wsProxy = new WsProxy(hostname, Integer.parseInt(port), user, password);
        }

        // The limit can come from a configuration key or an environment variable name, and falls
        // back to 0 when neither is set.
        int maxApiResponseSize = config.getInt(MAX_API_RESPONSE_SIZE_KEY, MAX_API_RESPONSE_SIZE_DEFAULT_VALUE,
                MAX_API_RESPONSE_SIZE_ENV_VAR_NAME);
        // Only a positive value is applied. The default 0, or a negative value, leaves the
        // HttpClient limit as it is.
        if(maxApiResponseSize> 0) {
            httpClient.setMaxResponseSizeMegabytes(maxApiResponseSize);
        }


        // if the number of concurrent threads is 0 or 1, then we have no need to use a semaphore
        int maxConcurrentThreads = config.getInt(APP_API_MAX_CONCURRENT_THREADS, APP_API_MAX_CONCURRENT_THREADS_DEFAULT);
        // A value of 1 or less, negatives included, falls back to the static singleThreadLock. A
        // larger value gives this instance its own semaphore with that many permits, 10 by
        // default.
        if (maxConcurrentThreads <= 1) {
            multiThreadedLock = null;
        }
        else {
            multiThreadedLock = new Semaphore(maxConcurrentThreads);
        }

        // maxRetries is not range-checked. A negative value behaves like 0: after the first call
        // apiCalls is 1, and the loop condition apiCalls <= maxRetries is false.
        maxRetries = config.getInt(APP_API_MAX_RETRIES_KEY, APP_API_MAX_RETRIES_DEFAULT);
        // Seconds from configuration become milliseconds; the default 2 gives 2000 ms.
        sleepBetweenRetries = 1000 * config.getInt(APP_API_SLEEP_BETWEEN_RETRIES_KEY, APP_API_SLEEP_BETWEEN_RETRIES_DEFAULT);
        // The 1000L factor keeps these products in long arithmetic. The defaults give a 5000 ms
        // poll interval and a 600000 ms timeout.
        sarifReportPollIntervalMillis = 1000L * config.getInt(SARIF_REPORT_POLL_INTERVAL_SECONDS_KEY, SARIF_REPORT_POLL_INTERVAL_SECONDS_DEFAULT);
        // Both SARIF values are fixed at construction. Because the polling loop checks the
        // deadline before it sleeps, a poll interval longer than the timeout still allows one
        // poll.
        sarifReportTimeoutMillis = 1000L * config.getInt(SARIF_REPORT_TIMEOUT_SECONDS_KEY, SARIF_REPORT_TIMEOUT_SECONDS_DEFAULT);
    }


    /* User */

    @Override
    public User createUserWithoutOrg(LogContext logContext, String url, String accessToken, String email, String name, boolean isBlocked, boolean isEmailValidation, boolean serviceUser) {
        // Any non-null body is handed to the mapper, so an error body is not screened out here;
        // what comes back for such a body depends on WsMapperFactory.
        User user = null;
        // User creation without an organization goes to the internal path and sends no ws-orgid
        // header.
        url = setInternalApiUrl(url);
        CreateUserWithoutOrgRequest request = new CreateUserWithoutOrgRequest(accessToken, email, name, isBlocked, isEmailValidation, serviceUser);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public boolean createServiceUser(LogContext logContext, String url, String accessToken, String orgToken, String name) {
        // Uses the public path without a ws-orgid header; orgToken reaches the server only inside
        // the serialized request body.
        url = setApiUrl(url);
        CreateServiceUserRequest request = new CreateServiceUserRequest(accessToken, orgToken, name);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Success is judged only by the presence of a "userToken" key in the body; the token
        // itself is not returned.
        return httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("\"userToken\":");
    }

    @Override
    public User createUser(LogContext logContext, String url, String accessToken, String orgToken, String email, String name, String inviterEmail) {
        User user = null;
        url = setApiUrl(url);
        // The inviter email is part of the request body; no org header is sent even though
        // orgToken is known.
        CreateUserRequest request = new CreateUserRequest(accessToken, orgToken, email, name, inviterEmail);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Success is detected by matching the server's message text. If that wording differs, a
        // created user is reported as null.
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Successfully created user")) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public boolean inviteUser(LogContext logContext, String url, String accessToken, String orgToken, String email, String inviterEmail) {
        // success starts true and is cleared when the response, the body or the expected
        // invitation text is missing; the response code itself is not checked.
        boolean success = true;
        url = setApiUrl(url);
        InviteUserRequest request = new InviteUserRequest(accessToken, orgToken, email, inviterEmail);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Success depends on matching the server's message text, as in the other assignment and
        // delete calls.
        if (httpResponse == null || httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().contains("Successfully sent invitation to")) {
            success = false;
        }
        return success;
    }

    @Override
    public Group createGroup(LogContext logContext, String url, String accessToken, String orgToken, String groupName, String groupDescription) {
        Group group = null;
        // Group creation uses the public path with no org header; orgToken is carried only in the
        // request body.
        url = setApiUrl(url);

        CreateGroupRequest request = new CreateGroupRequest(accessToken, orgToken, groupName, groupDescription);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Unlike createUser, a failure here is logged together with the raw body before null is
        // returned.
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Successfully created group")) {
            group = WsMapperFactory.getModel(httpResponse.getResponseBody(), Group.class);
        } else {
            logger.error(logContext, "failed to create group. API response: " + (httpResponse != null ? httpResponse.getResponseBody() : null));
        }

        return group;
    }

    @Override
    public boolean setProductAssignments(LogContext logContext, String url, String accessToken, String productToken, String usersGroupName, String adminsGroupName) {
        boolean success = true;
        // Both group names go into one request, and the outcome is judged for the pair as a whole
        // rather than per group.
        url = setApiUrl(url);

        SetProductAssignmentsRequest request = new SetProductAssignmentsRequest(accessToken, productToken, usersGroupName, adminsGroupName);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // A failure is logged with both group names and the raw body, and false is returned.
        if (httpResponse == null || httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().contains("The following product assignments have been set")) {
            success = false;
            logger.error(logContext, "Failed to set product assignments for the following groups: " + usersGroupName + ", " + adminsGroupName +
                    ". Response: " + (httpResponse != null ? httpResponse.getResponseBody() : null));
        }

        return success;
    }

    @Override
    public Assignment getProductAssignments(LogContext logContext, String url, String accessToken, String productToken) {
        Assignment assignment = null;
        // No org header is sent; the product token alone identifies what is read.
        url = setApiUrl(url);

        GetProductAssignmentsRequest request = new GetProductAssignmentsRequest(accessToken, productToken);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // Any non-null body is mapped, so an error body reaches the mapper; only a missing
            // response or body is logged as a failure.
            assignment = WsMapperFactory.getModel(httpResponse.getResponseBody(), Assignment.class);
        }
        else {
            logger.error(logContext, "Failed to get product assignments.");
        }
        return assignment;
    }

    @Override
    public boolean addUserToGroup(LogContext logContext, String url, String accessToken, String orgToken, String userEmail, String groupName) {
        // Success is decided by the substring "Successfully assigned" alone; neither the response
        // code nor the group named in the reply is checked.
        boolean success = true;
        url = setApiUrl(url);
        AddUserToGroupRequest request = new AddUserToGroupRequest(accessToken, orgToken, userEmail, groupName);

        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse == null || httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().contains("Successfully assigned")) {
            success = false;
        }

        return success;
    }

    @Override
    public User deleteUser(LogContext logContext, String url, String accessToken, String email) {
        // Deletion goes to the internal path; the returned User is whatever the mapper makes of
        // the body, and null when no body arrives.
        User user = null;
        DeleteUserRequest request = new DeleteUserRequest(accessToken, email);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public User getUser(LogContext logContext, String url, String accessToken, String email) {
        // Looks the user up by email on the internal path without an org header; a missing body
        // gives null.
        User user = null;
        GetUserRequest request = new GetUserRequest(accessToken, email);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public User createUserKey(LogContext logContext, String url, String accessToken, String email, String description) {
        // The created key comes back inside a User model mapped from the body; a missing body
        // gives null.
        User user = null;
        CreateUserKeyRequest request = new CreateUserKeyRequest(accessToken, email, description);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public User getUserKeys(LogContext logContext, String url, String accessToken, String userId, String description) {
        // Keys are looked up by user id rather than by email, unlike getUser and createUserKey.
        User user = null;
        GetUserKeysRequest request = new GetUserKeysRequest(accessToken, userId, description);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public void deleteUserKey(LogContext logContext, String url, String accessToken, String userKey) {
        // The method returns nothing, so callers cannot tell whether the key was removed; the
        // outcome is visible only in the logs.
        DeleteUserKeyRequest request = new DeleteUserKeyRequest(accessToken, userKey);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // Only an exact "200" counts as success; any other code, including other 2xx codes, is
            // logged as a failure. Nothing is logged when there is no response or no body.
            if (!httpResponse.getResponseCode().equals("200")) {
                logger.warn(logContext, "Failed to delete " + userKey + " user key, response code " + httpResponse.getResponseCode());
            } else {
                logger.info(logContext, "Delete user key  response code " + httpResponse.getResponseCode());
            }
        }
    }

    @Override
    public List<User> getAllUsers(LogContext logContext, String url, String userKey, String orgToken) {
        List<User> users = new ArrayList<>();
        url = setApiUrl(url);
        GetAllUsersRequest request = new GetAllUsersRequest(userKey, orgToken);
        // orgToken is also sent as the ws-orgid header. On failure the result is an empty list,
        // never null.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // The mapper may return null for a body it cannot map, which is why its result is
            // copied into the pre-made list only when present.
            List<User> usersModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), User.class);
            if (usersModel != null) {
                users.addAll(usersModel);
            }
        }
        return users;
    }

    /**
     * Returns the new user token, or null when "userToken" is missing or empty. Throws
     * WsApiException for an error body, a missing or non-2xx response, or unparsable JSON, so a
     * failure is never returned as null.
     */
    @Override
    public String regenerateUserKey(LogContext logContext, String url, String callerUserKey, String orgToken, String serviceUserKey) {
        url = setApiUrlWithVersion(url, API_VERSION);

        RegenerateUserKeyRequest request = new RegenerateUserKeyRequest(callerUserKey, orgToken, serviceUserKey);

        // no retries for this request
        int maxRetries = 0;
        // With maxRetries 0 the retry loop runs once, so a 5xx or missing response comes straight
        // back here.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken, false, maxRetries);

        // Both values are read with null checks so the error and status checks below still work
        // when every attempt returned nothing.
        String responseCode = httpResponse == null ? null : httpResponse.getResponseCode();
        String responseBody = httpResponse == null ? null : httpResponse.getResponseBody();

        // Look for the text "errorCode" anywhere in the body (even on a 200),
        // and if found, pull out its top-level error details.
        if (responseBody != null && responseBody.contains("errorCode")) {
            // The error-body check runs before the status check, so even a 200 carrying an error
            // throws with the server's error code. If the body cannot be mapped, the raw body
            // becomes the message.
            ErrorResponse coreError = getWsError(httpResponse);
            String coreErrorCode = coreError != null ? coreError.getErrorCode() : null;
            String coreErrorMessage = coreError != null ? coreError.getErrorMessage() : responseBody;
            logger.error(logContext, "regenerateUserKey returned a CORE error "
                    + "[ORG_TOKEN=" + orgToken
                    + ";ERROR_CODE=" + coreErrorCode
                    + ";ERROR=" + coreErrorMessage
                    + "]");
            throw new WsApiException("regenerateUserKey CORE error: " + coreErrorMessage, responseCode, coreErrorCode);
        }

        // A missing code, a code outside 2xx without "errorCode", or a missing body all throw this
        // generic error, which carries the code for the caller.
        if (responseCode == null || !responseCode.startsWith("2") || responseBody == null) {
            throw new WsApiException("regenerateUserKey did not return a successful response "
                    + "(responseCode=" + responseCode + ")", responseCode);
        }

        String newUserToken;
        try {
            JsonNode responseRoot = mapper.readTree(responseBody);
            // path() returns a missing node rather than null, and asText(null) then yields null. A
            // body without "userToken" therefore ends as null instead of throwing.
            newUserToken = responseRoot.path("userToken").asText(null);
        } catch (Exception ex) {
            throw new WsApiException("Failed to parse regenerateUserKey response: " + ex.getMessage(), responseCode);
        }

        if (newUserToken == null || newUserToken.isEmpty()) {
            newUserToken = null; // an empty token is returned as null
        }

        return newUserToken;
    }

    /**
     * Logs in to API v2 with the user key, then reads the user's own info for orgToken. Returns
     * null on any failure and an empty list when the user has no roles, so callers can tell the
     * two cases apart.
     */
    @Override
    public List<String> getUserRoles(LogContext logContext, String url, String userEmail, String userKey, String orgToken) {
        // roles is filled only after both calls succeed; every earlier failure returns null
        // instead of this list.
        List<String> roles = new ArrayList<>();
        try{
            // API v2 is addressed at the server root, so the v1 path segments are stripped from
            // url before the clients are built.
            String coreV2Url = getAppServerUrl(url);
            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                                            .setLogContext(logContext.getLogContext())
                                            .setBaseUrl(coreV2Url)
                                            .setProxy(wsProxy)
                                            .build();
            // Login uses the user's email and user key, with null in the two middle credential
            // arguments.
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(userEmail, null, null, userKey));
            // A wrapper, a return value and a JWT are all required; if any of them is missing the
            // method ends with null.
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2");
                return null;
            }

            String jwt = loginRes.getRetVal().getJwtToken();
            // The first client has no JWT and only logs in. This second client carries the session
            // JWT for the actual call. The other API v2 methods follow the same two-client
            // pattern.
            MendApi2 apiV2Request = MendApi2.Builder.create()
                                                .setJwt(jwt)
                                                .setLogContext(logContext.getLogContext())
                                                .setBaseUrl(coreV2Url)
                                                .setProxy(wsProxy)
                                                .build();
            Api2ResponseWrapper<MendEnrichedUserInfoDto> userDetails = apiV2Request.call(new MendGetSelfInfo(orgToken));
            // A missing uuid is treated as a failed lookup, not as a user without roles.
            if (userDetails == null || userDetails.getRetVal() == null || userDetails.getRetVal().getUuid() == null){
                logger.error(logContext, "Failed to get user's roles. Response is null");
                return null;
            }

            Collection<MendGroupRoleDto> returnedRoles = userDetails.getRetVal().getRoles();
            if (returnedRoles != null && !returnedRoles.isEmpty()){
                // Role names are copied in server order; duplicates are kept and no sorting is
                // done.
                returnedRoles.forEach(role -> roles.add(role.getRole()));
            }
            return roles;
        }catch (Exception ex){
            // Exceptions from building either client or from either call land here and give null,
            // the same result as a failed login.
            logger.error(logContext, "Failed to get the user's roles", ex);
            return null;
        }
    }

    /**
     * Uses the same login flow as getUserRoles. Returns null on failure and an empty list when the
     * server sends no permissions list. A non-null list from the server is returned as it is.
     */
    @Override
    public List<String> getUserPermissions(LogContext logContext, String url, String userEmail, String userKey, String orgToken) {
        // Despite its name this list stands for permissions; it is returned only when the server's
        // permissions list is null.
        List<String> roles = new ArrayList<>();
        try{
            String coreV2Url = getAppServerUrl(url);
            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                                            .setLogContext(logContext.getLogContext())
                                            .setBaseUrl(coreV2Url)
                                            .setProxy(wsProxy)
                                            .build();
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2");
                return null;
            }

            String jwt = loginRes.getRetVal().getJwtToken();
            MendApi2 apiV2Request = MendApi2.Builder.create()
                                                .setJwt(jwt)
                                                .setLogContext(logContext.getLogContext())
                                                .setBaseUrl(coreV2Url)
                                                .setProxy(wsProxy)
                                                .build();
            // Unlike getUserRoles, no uuid check is made; a non-null return value is enough to
            // read the permissions.
            Api2ResponseWrapper<MendUserPermissionsDto> userDetails = apiV2Request.call(new MendGetUserOrgPermissions(orgToken));
            if (userDetails == null || userDetails.getRetVal() == null ){
                logger.error(logContext, "Failed to get user's roles. Response is null");
                return null;
            }

            List<String> returnedPermissions = userDetails.getRetVal().getPermissions();
            if (returnedPermissions == null){
                return roles;
            }
            return returnedPermissions;
        }catch (Exception ex){
            logger.error(logContext, "Failed to get the user's roles", ex);
            return null;
        }
    }


    /* Organization */

    @Override
    public Organization createOrganization(LogContext logContext, String url, String accessToken, String orgName, String adminEmail, Map<String, String> settings) {
        Organization org = null;
        // The request starts with its own general settings map, and the given settings are merged
        // into it; a key present in both takes the caller's value.
        CreateOrganizationRequest request = new CreateOrganizationRequest(accessToken, orgName, adminEmail);
        // settings must not be null, because Map.putAll throws NullPointerException on a null map.
        request.getGeneralSettings().putAll(settings);
        // No ws-orgid header is sent, since the organization being created has no token before
        // this call.
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    @Override
    public Organization getOrganization(LogContext logContext, String url, String accessToken, String orgToken) {
        Organization org = null;
        GetOrganizationRequest request = new GetOrganizationRequest(accessToken, orgToken);
        url = setApiUrl(url);
        // orgToken goes into the request body and is also sent as the ws-orgid header.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    @Override
    public List<Organization> getOrganizationsByLicenseKey(LogContext logContext, String url, String accessToken, String licenseKey) {
        // Returns null when there is no response body, unlike the list methods that start from an
        // empty list.
        List<Organization> orgs = null;
        GetOrganizationsByLicenseKey request = new GetOrganizationsByLicenseKey(accessToken, licenseKey);
        // Uses the versioned internal path rather than the plain internal one; no org header is
        // sent.
        url = setInternalApiUrlWithVersion(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            orgs = WsMapperFactory.getModels(httpResponse.getResponseBody(), Organization.class);
        }
        return orgs;
    }

    @Override
    public OrganizationDetails getOrganizationDetails(LogContext logContext, String url, String accessToken, String orgToken) {
        OrganizationDetails orgDetails = null;
        GetOrganizationDetailsRequest request = new GetOrganizationDetailsRequest(accessToken, orgToken);
        url = setApiUrl(url);
        // orgToken is sent both in the request body and as the ws-orgid header.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            orgDetails = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationDetails.class);
        }
        return orgDetails;
    }

    @Override
    public Organization searchOrganizationByName(LogContext logContext, String url, String accessToken, String orgName) {
        // The search returns candidate organizations; the exact name check below picks the one
        // that is returned.
        SearchOrganizationByNameRequest request = new SearchOrganizationByNameRequest(accessToken, orgName);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Organization> orgs = WsMapperFactory.getModels(httpResponse.getResponseBody(), Organization.class);
            if (orgs != null) {
                for (Organization org : orgs) {
                    // Uses an exact, case-sensitive name match, and the first match wins. orgName
                    // must be non-null.
                    if (org != null && orgName.equals(org.getName())) {
                        return org;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public Organization deleteOrganization(LogContext logContext, String url, String accessToken, String orgToken) {
        Organization org = null;
        DeleteOrganizationRequest request = new DeleteOrganizationRequest(accessToken, orgToken);
        url = setApiUrl(url);
        // Deletion uses the public path with the org header, unlike createOrganization, which uses
        // the internal path without one.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    /* Product */

    @Override
    public Product createProduct(LogContext logContext, String url, String userKey, String orgToken, String productName) {
        Product product = null;
        CreateProductRequest request = new CreateProductRequest(userKey, orgToken, productName);
        // apiUrl is kept separate from url because the follow-up lookups build their own endpoints
        // from the original url.
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // An occupied name is reported in the body. In that case the existing product is
            // looked up by name instead of failing.
            if (httpResponse.getResponseBody().contains("Product name occupied")) {
                // getProductByName receives the original url and applies its own "/api/v1.3" path.
                product = getProductByName(logContext, url, userKey, orgToken, productName);
            } else {
                product = WsMapperFactory.getModel(httpResponse.getResponseBody(), Product.class);
            }

            // Both paths re-read the product by token from the full product list, so the returned
            // object has the list's fields. If that lookup misses, null is returned even though
            // the product exists.
            if (product != null) {
                product = getProductByToken(logContext, url, userKey, orgToken, product.getToken());
            }
        }

        return product;
    }

    @Override
    public Product getProductByName(LogContext logContext, String url, String userKey, String orgToken, String productName) {
        // Uses API version 1.3, so the request goes to "/api/v1.3" whatever apiPath is configured.
        Product product = null;
        GetProductByNameRequest request = new GetProductByNameRequest(userKey, orgToken, productName);
        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            product = WsMapperFactory.getModel(httpResponse.getResponseBody(), Product.class);
            if (product != null && StringUtils.isBlankOrWhitespace(product.getName())) {
                // fall back to the requested name when the response carries none
                product.setName(productName);
            }
        }
        return product;
    }

    @Override
    public boolean deleteProduct(LogContext logContext, String url, String userKey, String orgToken, String productToken) {
        Product product = null;
        DeleteProductRequest request = new DeleteProductRequest(userKey, orgToken, productToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        // Success is decided only by the "Successfully deleted product" text; any other body,
        // including a 2xx reply without that text, gives false.
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Successfully deleted product")) {
            return true;
        }
        return false;
    }

    @Override
    public List<Product> getAllProducts(LogContext logContext, String url, String userKey, String orgToken) {
        // Returns an empty list on any failure, so an empty result cannot be told apart from an
        // organization with no products.
        List<Product> products = new ArrayList<>();
        GetAllProductsRequest request = new GetAllProductsRequest(userKey, orgToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Product> productsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Product.class);
            if (productsModel != null) {
                products.addAll(productsModel);
            }
        }
        return products;
    }

    @Override
    public Product getProduct(LogContext logContext, String url, String userKey, String orgToken, String productToken) {
        url = setApiUrl(url);
        // setApiUrl leaves its own output unchanged, so applying it again inside getAllProducts
        // has no effect.
        List<Product> products = getAllProducts(logContext, url, userKey, orgToken);
        // Every listed product must carry a token, because equals is called on product.getToken();
        // the first product whose token matches is returned.
        for (Product product : products) {
            if (product.getToken().equals(productToken)) {
                return product;
            }
        }
        return null;
    }

    /* Project */

    @Override
    public Project getProjectByName(LogContext logContext, String url, String wsUserKey, String orgToken, String productToken, String projectName) {
        // Delegates to getProjectsByName, which searches the whole organization when productToken
        // is blank.
        List<Project> projects = getProjectsByName(logContext, url, wsUserKey, orgToken, productToken, projectName);
        if (projects != null && !projects.isEmpty()) {
            // When several projects match, the first one in server order is returned.
            return projects.get(0);
        }
        return null;
    }

    @Override
    public ProjectVitals getProjectVitals(LogContext logContext, String url, String userKey, String projectToken) {
        ProjectVitals projectVitals = null;
        GetProjectVitalsRequest request = new GetProjectVitalsRequest(userKey, projectToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // Vitals arrive as a list; only the first entry is used, and an empty or unmappable
            // list gives null.
            List<ProjectVitals> projectsVitals = WsMapperFactory.getModels(httpResponse.getResponseBody(), ProjectVitals.class);
            if (projectsVitals != null && !projectsVitals.isEmpty()) {
                projectVitals = projectsVitals.get(0);
            }
        }
        return projectVitals;
    }

    @Override
    public Project createProject(LogContext logContext, String url, String userKey, String productToken, String orgToken, String projectName) {
        Project project = null;
        // orgToken is not part of this request and no org header is sent; it is used only by the
        // follow-up lookups below.
        CreateProjectRequest request = new CreateProjectRequest(userKey, productToken, projectName);
        // apiUrl is kept separate so the follow-up lookups receive the original url.
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // an occupied project name is reported in the response body; fetch the existing project instead
            if (orgToken != null && httpResponse.getResponseBody().contains("Project name occupied")) {
                // getProjectByName needs orgToken, which is why the occupied-name case is only
                // taken when orgToken is non-null. It returns the first project of that name in
                // the product.
                project = getProjectByName(logContext, url, userKey, orgToken, productToken, projectName);
            } else {
                project = WsMapperFactory.getModel(httpResponse.getResponseBody(), Project.class);
                // A token in the response is used to fetch the full project. The full project
                // replaces the parsed one only when it carries an id, so a failed lookup still
                // returns the partial project.
                if (project != null && StringUtils.isNotBlank(project.getToken())) {
                    Project fullProject = getProject(logContext, url, userKey, orgToken, project.getToken());
                    if (fullProject != null && fullProject.getId() != null) {
                        project = fullProject;
                    }
                }
            }
        }
        return project;
    }

    /**
     * Failures are only logged, so the caller gets no signal that the rename did not happen. Any
     * exception, including one thrown while building the clients, is caught here.
     */
    @Override
    public void renameProject(LogContext logContext, String url, String orgAdminEmail, String userKey, String projectToken, String projectName) {
        try {
            // The v1 path is stripped so that the API v2 clients target the server root.
            String coreV2Url = getAppServerUrl(url);

            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                                            .setLogContext(logContext.getLogContext())
                                            .setBaseUrl(coreV2Url)
                                            .setProxy(wsProxy)
                                            .build();
            // Login uses the org admin's email together with the user key, with null in the two
            // middle credential arguments.
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(orgAdminEmail, null, null, userKey));
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2");
                return;
            }

            // update project name
            String jwt = loginRes.getRetVal().getJwtToken();
            MendApi2 apiV2Request = MendApi2.Builder.create()
                                                .setJwt(jwt)
                                                .setLogContext(logContext.getLogContext())
                                                .setBaseUrl(coreV2Url)
                                                .setProxy(wsProxy)
                                                .build();
            // Success is judged only by a uuid in the returned project; the new name in the reply
            // is not compared with projectName.
            Api2ResponseWrapper<MendProjectDto> renameProjectResponse = apiV2Request.call(new MendRenameProjectRequest(projectToken, projectName));
            if (renameProjectResponse == null || renameProjectResponse.getRetVal() == null || renameProjectResponse.getRetVal().getUuid() == null){
                logger.error(logContext, "Failed to rename project");
            }
        }catch (Exception ex){
            logger.error(logContext, "Failed to login to Core API 2.0",ex);
        }
    }

    /**
     * Same flow as renameProject, for a product; failures are only logged.
     */
    @Override
    public void renameProduct(LogContext logContext, String url, String orgAdminEmail, String userServiceKey, String productToken, String productName) {
        try {
            String coreV2Url = getAppServerUrl(url);

            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                                            .setLogContext(logContext.getLogContext())
                                            .setBaseUrl(coreV2Url)
                                            .setProxy(wsProxy)
                                            .build();
            // Login uses the org admin's email together with the user service key.
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(orgAdminEmail, null, null, userServiceKey));
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2");
                return;
            }

            // update product name
            String jwt = loginRes.getRetVal().getJwtToken();
            MendApi2 apiV2Request = MendApi2.Builder.create()
                                                .setJwt(jwt)
                                                .setLogContext(logContext.getLogContext())
                                                .setBaseUrl(coreV2Url)
                                                .setProxy(wsProxy)
                                                .build();
            // Success is judged only by a uuid in the returned product; the reply's name is not
            // compared with productName.
            Api2ResponseWrapper<MendProductDto> renameProductResponse = apiV2Request.call(new MendRenameProductRequest(productToken, productName));
            if (renameProductResponse == null || renameProductResponse.getRetVal() == null || renameProductResponse.getRetVal().getUuid() == null){
                logger.error(logContext, "Failed to rename product");
            }
        }catch (Exception ex){
            logger.error(logContext, "Failed to login to Core API 2.0",ex);
        }
    }

    @Override
    public boolean deleteProject(LogContext logContext, String url, String accessToken, String orgToken, String productToken, String projectToken) {
        Product product = null;
        // Both the product token and the project token go into the body; orgToken is used only for
        // the ws-orgid header.
        DeleteProjectRequest request = new DeleteProjectRequest(accessToken, productToken, projectToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Successfully deleted project")) {
            return true;
        }
        return false;
    }

    @Override
    public boolean changeProjectAssignment(LogContext logContext, String url, String accessToken, String orgToken, String projectToken, String newProductToken) {
        ChangeProjectAssignmentRequest request = new ChangeProjectAssignmentRequest(accessToken, orgToken, projectToken, newProductToken);
        // Uses "/api/v1.3"; success is read only from the expected message text, not from the
        // response code.
        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Project assigned successfully to the new product")) {
            return true;
        }
        return false;
    }

    @Override
    public List<Project> getProjectsByName(LogContext logContext, String url, String wsUserKey, String orgToken, String productToken, String projectName) {
        List<Project> result = new ArrayList<>();

        // The request carries the user key and org token; the project name, and a product token
        // when one is given, narrow the search.
        GetOrganizationProjectsByNameRequest request = new GetOrganizationProjectsByNameRequest(wsUserKey, orgToken);
        // Without a product token, the search covers the whole organization.
        if (StringUtils.isNotBlankOrWhitespace(productToken)) {
            request.setProductToken(productToken);
        }
        request.setProjectName(projectName);

        // Uses "/api/v1.4", written here as a literal rather than through API_VERSION, so the two
        // stay independent if one is changed.
        url = setApiUrlWithVersion(url, "1.4");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Project> responseProjects = WsMapperFactory.getModels(httpResponse.getResponseBody(), Project.class);
            if (responseProjects != null) {
                result.addAll(responseProjects);
            }
        }

        return result;
    }

    @Deprecated
    private Project getProjectByNameOld(LogContext logContext, String url, String userKey, String orgToken, String productToken, String projectName) {
        url = setApiUrl(url);
        List<Product> products = getAllProducts(logContext, url, userKey, orgToken);
        for (Product product : products) {
            if (product != null && product.getToken() != null && product.getToken().equals(productToken)) {
                List<Project> projects = getAllProjects(logContext, url, userKey, product.getToken());
                for (Project project : projects) {
                    if (project.getName().equals(projectName)) {
                        project.setProduct(product);
                        return project;
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Fetches the full product list and scans it, so each lookup costs one complete listing call.
     */
    private Product getProductByToken(LogContext logContext, String url, String userKey, String orgToken, String productToken) {
        List<Product> products = getAllProducts(logContext, url, userKey, orgToken);
        if (products != null) {
            for (Product product : products) {
                // productToken must be non-null. A product with a null token is tolerated because
                // equals is called on productToken.
                if (productToken.equals(product.getToken())) {
                    return product;
                }
            }
        }
        return null;
    }

    @Override
    public Project getProject(LogContext logContext, String url, String wsUserKey, String orgToken, String projectToken) {

        // Looks the project up by token through the same request used for name searches. The first
        // result is used when more than one comes back.
        GetOrganizationProjectsByNameRequest request = new GetOrganizationProjectsByNameRequest(wsUserKey, orgToken);
        // Only the project token is set; no name or product filter is sent with this request.
        request.setProjectToken(projectToken);
        url = setApiUrlWithVersion(url, "1.4");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Project> projects = WsMapperFactory.getModels(httpResponse.getResponseBody(), Project.class);
            if (null != projects && !projects.isEmpty()) {
                if (projects.size() > 1) {
                    logger.warn(logContext, "We somehow found more than one project when searching by token!");
                }
                // assume only one
                return projects.get(0);
            }
        }

        return null;
    }

    @Override
    public List<Project> getAllProjects(LogContext logContext, String url, String accessToken, String prodToken) {
        // No ws-orgid header is sent here; the product token in the body selects the projects.
        List<Project> projects = new ArrayList<>();
        GetAllProjectsRequest request = new GetAllProjectsRequest(accessToken, prodToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Project> projectsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Project.class);
            if (projectsModel != null) {
                projects.addAll(projectsModel);
            }
        }
        return projects;
    }

    @Override
    public List<PolicyIssue> fetchProjectPolicyIssues(LogContext logContext, String url, String userKey, String projectToken) {
        List<PolicyIssue> policyIssues = new ArrayList<>();
        FetchProjectPolicyIssuesRequest request = new FetchProjectPolicyIssuesRequest(userKey, projectToken);

        // Policy issues are read from "/api/v1.3" without an org header.
        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // This call throws on a failed call. After it, the response and its body are non-null, so
        // an empty list means the project really has none. The other validated list methods rely
        // on the same guard.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<PolicyIssue> alertsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), PolicyIssue.class);
            if (alertsModel != null) {
                policyIssues.addAll(alertsModel);
            }
        }
        return policyIssues;
    }

    @Override
    public List<Alert> getProjectAlertsByType(LogContext logContext, String url, String userKey, GetProjectAlertsByTypeRequestParams requestParams) {
        // Delegates with API_VERSION, so this overload always uses the "/api/v1.4" path.
        return getProjectAlertsByType(logContext, url, userKey, requestParams, API_VERSION);
    }

    @Override
    public List<Alert> getProjectAlertsByType(LogContext logContext, String url, String userKey, GetProjectAlertsByTypeRequestParams requestParams,
                                              String apiVersion) {
        List<Alert> alerts = new ArrayList<>();
        // requestParams must be non-null, because its getters are called to build the request
        // before anything is sent.
        GetProjectAlertsByTypeRequest request = new GetProjectAlertsByTypeRequest(userKey, requestParams.getAlertType(), requestParams.getProjectToken(),
                requestParams.getReachability(),requestParams.getExtractFixVersionFromExtraData());

        // A blank apiVersion falls back to the configured apiPath instead of a versioned one.
        if(StringUtils.isNotBlankOrWhitespace(apiVersion)) {
            url = setApiUrlWithVersion(url, apiVersion);
        }
        else {
            url = setApiUrl(url);
        }

        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // The project token from requestParams labels the exception message thrown on a failed
        // call.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), requestParams.getProjectToken());
        if (httpResponse.getResponseBody() != null) {
            List<Alert> alertsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Alert.class);
            if (alertsModel != null) {
                alerts.addAll(alertsModel);
            }
        }
        return alerts;
    }

    @Override
    public List<SourceFile> getLibrarySourceFiles(LogContext logContext, String url, String userKey, String projectToken, String libraryUuid) {
        List<SourceFile> sourceFiles = new ArrayList<>();
        GetLibrarySourceFilesRequest request = new GetLibrarySourceFilesRequest(userKey, projectToken, libraryUuid);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // A failed call throws here, so the list returned below is empty only when the server sent
        // no source files.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<SourceFile> sourceFilesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), SourceFile.class);
            if (sourceFilesModel != null) {
                sourceFiles.addAll(sourceFilesModel);
            }
        }
        return sourceFiles;
    }

    @Override
    public List<Library> getProjectHierarchy(LogContext logContext, String url, String userKey, String projectToken) {
        List<Library> libraries = new ArrayList<>();
        GetProjectHierarchyRequest request = new GetProjectHierarchyRequest(userKey, projectToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // A failed call throws before sorting, so the sort below only ever runs on a successfully
        // mapped body.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if (librariesModel != null) {
                // Sorted by keyUuid to give a stable order. A null keyUuid can make
                // Comparator.comparing throw NullPointerException.
                Collections.sort(librariesModel, Comparator.comparing(Library::getKeyUuid));
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    @Override
    public List<Library> getProjectLibrariesInfo(LogContext logContext, String url, String userKey, String projectToken, Collection<String> libraryUuids) {
        List<Library> libraries = new ArrayList<>();
        // libraryUuids is passed to the request unchanged, and the request is sent to "/api/v1.3".
        GetProjectLibrariesInfoRequest request = new GetProjectLibrariesInfoRequest(userKey, projectToken, libraryUuids);

        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if (librariesModel != null) {
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    @Override
    public List<Library> getProjectLibraryLocations(LogContext logContext, String url, String userKey, String projectToken) {
        List<Library> libraries = new ArrayList<>();
        GetProjectLibraryLocationsRequest request = new GetProjectLibraryLocationsRequest(userKey, projectToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // A failed call throws here instead of returning an empty list of locations.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if (librariesModel != null) {
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    @Override
    public List<Policy> getProjectPolicies(LogContext logContext, String url, String userKey, String projectToken, boolean aggregatePolicies) {
        List<Policy> policies = new ArrayList<>();
        GetProjectPoliciesRequest request = new GetProjectPoliciesRequest(userKey, projectToken, aggregatePolicies);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Unlike the validated list methods, a failed call here returns an empty list, which looks
        // the same as having no policies.
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if (librariesModel != null) {
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    @Override
    public List<Policy> getProductPolicies(LogContext logContext, String url, String userKey, String productToken) {
        List<Policy> policies = new ArrayList<>();
        // No org header is sent; as in getProjectPolicies, a failed call gives an empty list.
        GetProductPoliciesRequest request = new GetProductPoliciesRequest(userKey, productToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if (librariesModel != null) {
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    @Override
    public List<Policy> getOrganizationPolicies(LogContext logContext, String url, String userKey, String orgToken) {
        List<Policy> policies = new ArrayList<>();
        // orgToken travels in the request body only; no ws-orgid header is added here, unlike
        // getOrganization.
        GetOrganizationPoliciesRequest request = new GetOrganizationPoliciesRequest(userKey, orgToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if (librariesModel != null) {
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    @Override
    public Policy addProjectPolicy(LogContext logContext, String url, String userKey, String projectToken, Policy policyToAdd) {
        Policy policy = null;
        AddProjectPolicyRequest request = new AddProjectPolicyRequest(userKey, projectToken, policyToAdd);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // The created policy is mapped from the body; a missing body gives null, and an error
            // body is handed to the mapper as it is.
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    @Override
    public Policy addOrganizationPolicy(LogContext logContext, String url, String userKey, String orgToken, Policy policyToAdd) {
        Policy policy = null;
        AddOrganizationPolicyRequest request = new AddOrganizationPolicyRequest(userKey, orgToken, policyToAdd);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // Any non-null body is mapped, error bodies included; null is returned only when no
            // body arrives.
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    @Override
    public Policy updateOrganizationPolicy(LogContext logContext, String url, String userKey, String orgToken, Policy policyToUpdate) {
        Policy policy = null;
        // The policy to update is sent whole, and the server's copy mapped from the reply is
        // returned.
        UpdateOrganizationPolicyRequest request = new UpdateOrganizationPolicyRequest(userKey, orgToken, policyToUpdate);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    @Override
    public void removeOrganizationPolicies(LogContext logContext, String url, String userKey, String orgToken, Collection<Integer> policyIds) {
        // All ids are removed in one request, and there is no result per id.
        RemoveOrganizationPoliciesRequest request = new RemoveOrganizationPoliciesRequest(userKey, orgToken, policyIds);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Failure is only logged. Only an exact "200" with a body counts as success.
        if (httpResponse == null || httpResponse.getResponseBody() == null || !"200".equals(httpResponse.getResponseCode())) {
            logger.error(logContext, "Failed to remove organization policies");
        }
    }

    @Override
    public boolean assignGlobalOrgToOrg(LogContext logContext, String url, String wsUserKey, String orgToken, String globalOrgToken) {
        AssignGlobalOrgRequest request = new AssignGlobalOrgRequest(wsUserKey, orgToken, globalOrgToken);

        // Uses "/api/v1.3" with no ws-orgid header; the org tokens travel only in the body.
        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Requires an exact "200"; the body content is not checked.
        if (httpResponse != null && httpResponse.getResponseBody() != null && "200".equals(httpResponse.getResponseCode())) {
            return true;
        }

        logger.error(logContext, "Failed to assign global organization to organization");
        return false;
    }


    /* Scan Request */

    @Override
    public void scanRequest(LogContext logContext, String url, String userKey, String envIdentifier, ConnectorSourceControlScanRequestParams scanRequestParams) {
        // The wire request is built from the params first, because its org token is needed for the
        // ws-orgid header.
        SourceControlScanRequest request = createSourceControlScanRequest(logContext, userKey, envIdentifier, scanRequestParams);
        url = setApiUrl(url);
        // The org token for the ws-orgid header is taken from the built request.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, request.getOrgToken());
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // The outcome is only logged; nothing is returned or thrown.
            if (!httpResponse.getResponseCode().equals("200")) {
                logger.warn(logContext, "Failed send Scan request, response code " + httpResponse.getResponseCode());
            } else {
                logger.info(logContext, "Scan request response code " + httpResponse.getResponseCode());
            }
        }
    }

    @Override
    public ScmScannerStateCount getScanRequestCountByState(LogContext logContext, String url, String userKey, String envId, String scanRequestState) {
        ScmScannerStateCount response = null;
        // Internal endpoint without an org header; a missing body gives null.
        CountScmScannerRequestByEnvAndStateRequest request = new CountScmScannerRequestByEnvAndStateRequest(userKey, envId, scanRequestState);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), ScmScannerStateCount.class);
        }
        return response;
    }

    @Override
    public QueueStatistic getQueueStatistic(LogContext logContext, String url, String userKey, String envId, String queueName) {
        QueueStatistic response = null;
        QueueStatisticRequest request = new QueueStatisticRequest(userKey, envId, queueName);
        url = setInternalApiUrl(url);
        // Internal endpoint without an org header; the statistic for the named queue is mapped
        // from the body, or null without one.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), QueueStatistic.class);
        }
        return response;
    }

    @Override
    public List<RoutingRule> getScanRequestRoutingRules(LogContext logContext, String url, String userKey) {
        GetRoutingRulesRequest request = new GetRoutingRulesRequest(userKey);
        url = setInternalApiUrl(url);
        // The rules list is built before the send and stays empty on failure, so no rules and a
        // failed call look the same.
        List<RoutingRule> rules = new ArrayList<>();
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<RoutingRule> rulesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), RoutingRule.class);
            if (rulesModel != null) {
                rules.addAll(rulesModel);
            }
        }
        return rules;
    }


    /* Project Tag */
    
    @Override
    public <T extends Model> TagsInfo addProjectTag(LogContext logContext, String url, String accessToken, String projectToken, EntityTagKey name, String value) {
        TagsInfo entityTag = null;
        url = setApiUrl(url);
        // name.getValue() is sent rather than the enum constant itself, so name must be non-null.
        AddProjectTagRequest request = new AddProjectTagRequest(accessToken, projectToken, name.getValue(), value);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Any body containing "errorCode" yields null rather than a partly mapped tag.
        if (httpResponse != null && httpResponse.getResponseBody() != null && !httpResponse.getResponseBody().contains("errorCode")) {
            entityTag = WsMapperFactory.getModel(httpResponse.getResponseBody(), TagsInfo.class);
        }
        return entityTag;
    }

    @Override
    public <T extends Model> boolean deleteProjectTag(LogContext logContext, String url, String accessToken, String projectToken, EntityTagKey name, String value) {
        RemoveProjectTagRequest request = new RemoveProjectTagRequest(accessToken, projectToken, name.getValue(), value);
        url = setApiUrl(url);
        // No ws-orgid header is sent; the project token in the body identifies the project.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Success requires a 2xx code and a body without "errorCode". A 2xx with no body is
        // reported as failure.
        return httpResponse != null &&
                httpResponse.getResponseCode() != null &&
                httpResponse.getResponseCode().startsWith("2") &&
                httpResponse.getResponseBody() != null &&
                !httpResponse.getResponseBody().contains("errorCode");
    }

    @Override
    public <T extends Model> List<TagsInfo> getProjectTags(LogContext logContext, String url, String accessToken, String projectToken) {
        List<TagsInfo> entityTagList = null;
        GetProjectTagsRequest request = new GetProjectTagsRequest(accessToken, projectToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // Returns null, not an empty list, on failure or on an error body.
        if (httpResponse != null && httpResponse.getResponseBody() != null && !httpResponse.getResponseBody().contains("errorCode")) {
            // The tag list is whatever the mapper produces, which may itself be null for a body it
            // cannot map.
            entityTagList = WsMapperFactory.getModels(httpResponse.getResponseBody(), TagsInfo.class);
        }
        return entityTagList;
    }


    /* Entity Attributes */
    
    @Override
    public <T extends Model> EntityAttribute addEntityAttribute(LogContext logContext, String url, String accessToken, Class<T> model, String modelToken, EntityAttributeType attributeKey, String attributeValue) {
        EntityAttribute entityAttribute = null;
        // The model class selects the remote entity type string through WsEntityAttributesMapper.
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        // The key string comes from EntityAttributeType.getAttributeType, the same conversion used
        // by the two delete methods below.
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        // Values are stored in encoded form; getAttributesByEntity decodes them on the way back.
        attributeValue = encodeEntityAttribute(attributeValue);
        AddEntityAttributesRequest request = new AddEntityAttributesRequest(accessToken, entityType, modelToken, attKey, attributeValue);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            entityAttribute = WsMapperFactory.getModel(httpResponse.getResponseBody(), EntityAttribute.class);
        }
        return entityAttribute;
    }

    @Override
    public <T extends Model> void deleteAllEntityAttributes(LogContext logContext, String url, String accessToken, Class<T> model, String modelToken) {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        // Removes every attribute of the entity in one internal call.
        DeleteEntityAttributesRequest request = new DeleteEntityAttributesRequest(accessToken, entityType, modelToken);
        url = setInternalApiUrl(url);
        // The response is not checked.
        sendWSRequest(logContext, url, request);
    }

    @Override
    public <T extends Model> void deleteEntityAttributeKey(LogContext logContext, String url, String accessToken, Class<T> model, String modelToken, EntityAttributeType attributeKey) {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        DeleteEntityAttributeKeyRequest request = new DeleteEntityAttributeKeyRequest(accessToken, entityType, modelToken, attKey);
        url = setInternalApiUrl(url);
        // Nothing is returned or logged here; a failed send shows only in the request log lines
        // from makeSynchronizedRequest.
        sendWSRequest(logContext, url, request);
    }

    @Override
    public <T extends Model> void deleteEntityAttributeByKeyValue(LogContext logContext, String url, String accessToken, Class<T> model, String modelToken, EntityAttributeType attributeKey, String attributeValue) {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        // The value is encoded so it matches the encoded form stored by addEntityAttribute.
        attributeValue = encodeEntityAttribute(attributeValue);
        DeleteEntityAttributeKeyValueRequest request = new DeleteEntityAttributeKeyValueRequest(accessToken, entityType, modelToken, attKey, attributeValue);
        url = setInternalApiUrl(url);
        // The response is discarded, so callers cannot tell whether the key and value pair
        // existed.
        sendWSRequest(logContext, url, request);
    }

    @Override
    public <T extends Model> List<T> getEntitiesByAttribute(LogContext logContext, String url, String accessToken, Class<T> model, EntityAttributeType attributeKey, String attributeValue) {
        // The success indicator is dropped here, so a failed call cannot be told apart from a
        // search with no matches.
        return getEntitiesByAttributeWithSuccessInd(logContext, url, accessToken, model, attributeKey, attributeValue).getValue();
    }

    @Override
    public <T extends Model> Pair<Boolean, List<T>> getEntitiesByAttributeWithSuccessInd(LogContext logContext, String url, String accessToken, Class<T> model, EntityAttributeType attributeKey, String attributeValue) {
        List<T> models = new ArrayList<>();
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        // The key string is taken from attributeKey.getValue() directly, not through
        // getAttributeType.
        String attKey = attributeKey.getValue();
        // The search value is encoded the same way as stored values, so it matches their stored
        // form.
        attributeValue = encodeEntityAttribute(attributeValue);
        GetEntitiesByAttributeRequest request = new GetEntitiesByAttributeRequest(accessToken, entityType, attKey, attributeValue);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        // success becomes false when there is no response, when the body contains "errorCode", or
        // when the code is 5xx. A 4xx without "errorCode" still counts as success. The body is
        // mapped even when it carries an error.
        boolean success = true;
        if (httpResponse != null) {
            if (httpResponse.getResponseBody() != null) {
                if (httpResponse.getResponseBody().contains("errorCode")) {
                    success = false;
                }
                models = WsMapperFactory.getModels(httpResponse.getResponseBody(), model);
            }

            if (httpResponse.getResponseCode() != null && httpResponse.getResponseCode().startsWith("5")) {
                success = false;
            }
        } else {
            success = false;
        }
        return new Pair<>(success, models);
    }

    @Override
    public <T extends Model> EntityAttributes getAttributesByEntity(LogContext logContext, String url, String accessToken, Class<T> model, String modelToken) {
        EntityAttributes entityAttributes = null;
        String entityType = WsEntityAttributesMapper.getRemoteEntity(model);
        // The model token identifies the single entity whose attributes are read.
        GetAttributesByEntityRequest request = new GetAttributesByEntityRequest(accessToken, entityType, modelToken);
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            entityAttributes = WsMapperFactory.getModel(httpResponse.getResponseBody(), EntityAttributes.class);
            // The attribute list may be absent; when present, each value is decoded in place on
            // the mapped objects.
            if (entityAttributes.getAttributes() != null) {
                for (EntityAttribute attribute : entityAttributes.getAttributes()) {
                    // Decoding restores the original &, %, < and > characters before the
                    // attributes reach the caller.
                    attribute.setAttributeValue(decodeEntityAttribute(attribute.getAttributeValue()));
                }
            }
        }
        return entityAttributes;
    }

    @Override
    public RequestState getRequestState(LogContext logContext, String url, String accessToken, GetRequestStateRequestParams requestParams) {
        RequestState requestState = null;
        // requestParams supplies the org token for both the body and the ws-orgid header, and the
        // request token that selects the request.
        GetRequestStateRequest request = new GetRequestStateRequest(accessToken, requestParams.getOrgToken(), requestParams.getRequestToken());
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, requestParams.getOrgToken());
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            requestState = WsMapperFactory.getModel(httpResponse.getResponseBody(), RequestState.class);
        }
        return requestState;
    }

    @Override
    public ApiResponse rerunPluginAuditRequest(LogContext logContext, String url, String accessToken, String orgToken, String requestToken) {
        ApiResponse apiResponse = null;
        RerunPluginAuditRequest request = new RerunPluginAuditRequest(accessToken, orgToken, requestToken);
        // Uses the versioned internal path with the org header; the ApiResponse mapped from the
        // body is returned, or null without a body.
        url = setInternalApiUrlWithVersion(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            apiResponse = WsMapperFactory.getModel(httpResponse.getResponseBody(), ApiResponse.class);
        }
        return apiResponse;
    }

    @Override
    public ApiResponse updatePullRequestKpi(LogContext logContext, String url, String accessToken, String orgToken, PullRequestData pullRequestData) {
        ApiResponse apiResponse = null;
        // Only the access token goes to the constructor; the pull request data and integration
        // type are set afterwards.
        UpdatePullRequestKpiRequest request = new UpdatePullRequestKpiRequest(accessToken);
        request.setPullRequestData(pullRequestData);
        request.setIntegrationType(GITHUB_INTEGRATION);
        url = setInternalApiUrlWithVersion(url);
        // orgToken is sent only as the ws-orgid header; the request object never receives it.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            apiResponse = WsMapperFactory.getModel(httpResponse.getResponseBody(), ApiResponse.class);
        }

        return apiResponse;
    }

    /* BOLT Configuration */
    
    @Override
    public AgentConfiguration getAgentConfiguration(LogContext logContext, String url, String wsUserKey, String orgToken, String agentType, String agentVersion,
                                                    String agentSettingsIdentifier) {
        AgentConfiguration model = null;
        GetAgentConfigurationRequest request = new GetAgentConfigurationRequest(wsUserKey, orgToken, agentType, agentVersion, agentSettingsIdentifier);
        String internalApiUrl = setInternalApiUrl(url);
        // orgToken is sent both in the request body and as the ws-orgid header.
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request, orgToken);
        String responseBody = httpResponse == null ? null : httpResponse.getResponseBody();

        // Look for the text "errorCode" anywhere in the body (even on a 200),
        // and if found, pull out its top-level error details.
        if (responseBody != null && responseBody.contains("errorCode")) {
            // An error body always yields null, even when the code is 200.
            ErrorResponse coreError = getWsError(httpResponse);
            String coreErrorCode = coreError != null ? coreError.getErrorCode() : null;
            String coreErrorMessage = coreError != null ? coreError.getErrorMessage() : null;
            logger.error(logContext, "getAgentConfiguration returned a CORE error "
                    + "[ORG_TOKEN=" + orgToken
                    + ";AGENT_TYPE=" + agentType
                    + ";ERROR_CODE=" + coreErrorCode
                    + ";ERROR=" + coreErrorMessage
                    + "]");
            return null;
        }

        if (responseBody != null) {
            // Only a body without "errorCode" reaches this mapping; the code is not checked, so a
            // non-2xx body without "errorCode" is mapped too.
            model = WsMapperFactory.getModel(responseBody, AgentConfiguration.class);
        }

        // we want to confirm that there is valid agent configuration give back from the server
        if (model == null || model.getConfiguration() == null || model.getConfiguration().isEmpty()) {
            // An empty or missing configuration is only logged. The model is still returned, and
            // it may be null or have an empty configuration.
            String responseCode = httpResponse == null ? null : httpResponse.getResponseCode();
            logger.error(logContext, "getAgentConfiguration returned no usable configuration "
                    + "[ORG_TOKEN=" + orgToken
                    + ";AGENT_TYPE=" + agentType
                    + ";RESPONSE_CODE=" + responseCode
                    + "]");
        }

        return model;
    }

    @Override
    public List<IntegrationWorkflowRule> getIntegrationWorkflowRules(LogContext logContext, String url, String orgToken, String userKey) {
        List<IntegrationWorkflowRule> rules = new ArrayList<>();
        // orgToken comes before userKey in this method's parameters, but the request constructor
        // takes them the other way round.
        GetIntegrationWorkflowRulesRequest request = new GetIntegrationWorkflowRulesRequest(userKey, orgToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        // orgToken fills the projectToken slot here; it only labels the error message.
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), orgToken);
        if (httpResponse.getResponseBody() != null) {
            List<IntegrationWorkflowRule> rulesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), IntegrationWorkflowRule.class);
            if (rulesModel != null) {
                rules.addAll(rulesModel);
            }
        }
        return rules;
    }

    @Override
    public SupportedFileExtensions getSupportedFileExtensions(LogContext logContext, String url, String userKey) {
        SupportedFileExtensions supportedFileExtensions = null;

        try {
            // Any exception is caught and null is returned.
            GetSupportedFileExtensionsRequest request = new GetSupportedFileExtensionsRequest(userKey);
            // The lookup uses the internal path and no org header.
            url = setInternalApiUrl(url);
            HttpResponse httpResponse = sendWSRequest(logContext, url, request);
            if (httpResponse != null && httpResponse.getResponseBody() != null) {
                supportedFileExtensions = WsMapperFactory.getModel(httpResponse.getResponseBody(), SupportedFileExtensions.class);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get supported file extensions from App. Error: " + ex.getMessage());
        }

        return supportedFileExtensions;
    }

    @Override
    public ProjectInventory getProjectInventory(LogContext logContext, String url, String userKey, String projectToken, boolean includeInHouseData) {
        ProjectInventory projectInventory = null;
        GetProjectInventoryRequest request = new GetProjectInventoryRequest(userKey, projectToken,includeInHouseData);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // A missing body gives null; an error body is handed to the mapper as it is.
            projectInventory = WsMapperFactory.getModel(httpResponse.getResponseBody(), ProjectInventory.class);
        }
        return projectInventory;
    }

    /* Metric */

    @Override
    public void collectMetric(LogContext logContext, String url, String userKey, String collectorType, String freeText, String agentType, String agentVersion, String envIdentifier, String extraIdentifiers) {
        // Metrics are best effort: every failure is caught and logged, and nothing is thrown.
        try {
            // A blank collectorType falls back to LOG_COLLECTOR.
            String metricTypeToSend = StringUtils.isNotBlank(collectorType)? collectorType : METRIC_COLLECTOR_TYPE;
            // The log context string is the first constructor argument, so metrics are tied to the
            // caller's context identifier.
            CollectMetricRequest request = new CollectMetricRequest(logContext.getLogContext(), userKey, metricTypeToSend, freeText, envIdentifier, agentType, agentVersion,
                    extraIdentifiers);
            url = setInternalApiUrl(url);
            HttpResponse httpResponse = sendWSRequest(logContext, url, request);
            // A null response code makes startsWith throw; the catch below then logs the failure
            // as an error.
            if ((httpResponse != null) && (httpResponse.getResponseCode().startsWith("2"))) {
                // that's what we want, for http code to be in the 200s.
                logger.debug(logContext, "Successfully send metric to Mend");
            } else {
                logger.debug(logContext, "Failed to send metric to Mend app");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to send metric to Mend app. Error: " + ex.getMessage());
        }
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String url, String userKey) {
        // Uses the same supported-extensions request as getSupportedFileExtensions, but hands back
        // the raw response for the caller to judge.
        GetSupportedFileExtensionsRequest request = new GetSupportedFileExtensionsRequest(userKey);
        url = setInternalApiUrl(url);
        // returnExceptionMessage is true, so a failed send comes back as a response carrying the
        // exception message rather than as null.
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, null, true);
        return httpResponse;
    }

    /* REST Utils */
    
    private HttpResponse sendWSRequest(LogContext logContext, String url, BaseWsRequest request) {
        // These overloads fill in defaults: no org header, no exception message in the response,
        // and the configured maxRetries.
        return sendWSRequest(logContext, url, request, null);
    }

    /**
     * Adds the org header while keeping the default exception handling and the configured retry
     * count.
     */
    private HttpResponse sendWSRequest(LogContext logContext, String url, BaseWsRequest request, String orgToken) {
        return sendWSRequest(logContext, url, request, orgToken, false);
    }

    /**
     * Passes this.maxRetries explicitly, which is the only difference from the six-argument form
     * that regenerateUserKey calls with its own count.
     */
    private HttpResponse sendWSRequest(LogContext logContext, String url, BaseWsRequest request, String orgToken, boolean returnExceptionMessage) {
        return sendWSRequest(logContext, url, request, orgToken, returnExceptionMessage, this.maxRetries);
    }
    
    /**
     * Sends once and then up to maxRetries more times. The default of 1 therefore allows two
     * calls, with a sleepBetweenRetries pause between them (2000 ms by default). Only a missing
     * response, a missing response code or a 5xx is retried. A 4xx, or a 2xx carrying "errorCode",
     * is returned as it is. After the last attempt the final response is returned, and it may be
     * null.
     */
    private HttpResponse sendWSRequest(LogContext logContext, String url, BaseWsRequest request, String orgToken, boolean returnExceptionMessage, int maxRetries) {
        // Starts at zero, so the first pass skips the sleep and later passes always sleep first.
        int apiCalls = 0;

        HttpResponse httpResponse;
        boolean success;
        // apiCalls counts the attempts made. The loop ends once a call succeeds or apiCalls
        // exceeds maxRetries, so with maxRetries 0 the body runs exactly once.
        do {
            if (apiCalls > 0) {
                logger.warn(logContext, "API call failed. Sleeping for " + sleepBetweenRetries + "ms and retrying...");
                // An interrupted sleep is only logged. The next attempt goes ahead without waiting
                // out the full interval.
                try {Thread.sleep(sleepBetweenRetries);} catch (Exception ex) {logger.warn(logContext, "Thread sleep was interrupted");}
            }
            // Worked case with maxRetries 1: the first call returns 503 and apiCalls is 1, so 1 <=
            // 1 and the loop sleeps and retries; a second 503 makes apiCalls 2, the loop ends and
            // that 503 is returned.
            apiCalls++;
            httpResponse = sendWSRequestInner(logContext, url, request, orgToken, returnExceptionMessage);

            // check if API call was successful
            success = httpResponse != null &&
                    httpResponse.getResponseCode() != null &&
                    !httpResponse.getResponseCode().startsWith("5");
        }
        while (!success && (apiCalls <= maxRetries));


        // Only the error log is added here; the last response, or null, is returned unchanged
        // either way.
        if (!success) {logger.error(logContext, "API call failed after retries.");}
        return httpResponse;
    }

    /**
     * Builds the headers, serializes the request and sends it under the concurrency guard. Returns
     * null when sending fails. If returnExceptionMessage is set, it instead returns an
     * HttpResponse built from the exception message.
     */
    private HttpResponse sendWSRequestInner(LogContext logContext, String url, BaseWsRequest request, String orgToken, boolean returnExceptionMessage) {
        // Stays null unless a call returns a response or an exception message is wrapped into one.
        HttpResponse response = null;
        try {
            // The request type labels every log line written for this request, including those in
            // makeSynchronizedRequest.
            String requestType = request.getRequestType();
            logger.debug(logContext, "Sending request " + requestType);
            // A new header map is built per call, so concurrent requests never share or overwrite
            // each other's headers.
            Map<String, String> localHeaders = new HashMap<>();
            localHeaders.put("Content-Type", "application/json");
            // The ctxId header is added only when a log context is given.
            if(logContext!=null) {
                localHeaders.put("ctxId", logContext.getLogContext());
            }
            // ws-userkey and ws-orgid are only sent when non-blank, so a request not bound to an
            // organization passes null for orgToken.
            if (StringUtils.isNotBlankOrWhitespace(request.getUserKey())) {
                localHeaders.put("ws-userkey", request.getUserKey());
            }

            if (StringUtils.isNotBlankOrWhitespace(orgToken)) {
                localHeaders.put("ws-orgid", orgToken);
            }

            // Serialization runs before any lock is taken. A failure here is a
            // JsonProcessingException, which is an IOException, so it reaches the outer handler
            // without a permit being acquired. SYNC_TIME then measures only the wait for the lock.
            String body = mapper.writeValueAsString(request);
            long startSyncTime = System.currentTimeMillis();
            logger.debug(logContext, "Entering synchronized block for Mend request " + requestType);
            // With a semaphore, up to maxConcurrentThreads requests from this instance run at
            // once. Without one, every request in the JVM that takes this branch waits on the
            // single static lock.
            if (this.multiThreadedLock != null) {
                try {
                    // acquire blocks until a permit is free; makeSynchronizedRequest then runs
                    // while the permit is held.
                    this.multiThreadedLock.acquire();
                    // true marks the log lines as sent under the semaphore.
                    response = makeSynchronizedRequest(logContext, url, localHeaders, body, requestType, startSyncTime, true);
                }
                catch (Exception ex) {
                    logger.error(logContext, "Failed to send Mend request " + request.getRequestType(), ex);
                    if (returnExceptionMessage) {
                        response = new HttpResponse("", ex.getMessage());
                    }
                }
                finally {
                    // The permit is released in finally, so a failed call gives it back to the
                    // pool.
                    this.multiThreadedLock.release();
                }
            }
            else {
                // The HTTP call runs inside the monitor, so its full duration, up to the read
                // timeout, blocks every other request waiting on this lock.
                synchronized (singleThreadLock) {
                    try {
                        // false marks the log lines as sent under the static monitor.
                        response = makeSynchronizedRequest(logContext, url, localHeaders, body, requestType, startSyncTime, false);
                    } catch (Exception ex) {
                        logger.error(logContext, "Failed to send Mend request. [REQUEST_TYPE=" + request.getRequestType() + "]"  , ex);
                        if (returnExceptionMessage) {
                            response = new HttpResponse("", ex.getMessage());
                        }
                    }
                }
            }

        } catch (IOException e) {
            // Reached by a serialization failure before either lock was requested.
            logger.error(logContext, "Failed send Mend request", e);
            if (returnExceptionMessage) {
                response = new HttpResponse("", e.getMessage());
            }
        }

        return response;
    }

    /**
     * Sends the POST and logs its outcome; the response is returned unchanged. The log marks
     * success only when no error message was extracted and the code is 2xx or absent. An
     * "errorCode" body that cannot be mapped is logged whole.
     */
    private HttpResponse makeSynchronizedRequest(LogContext logContext, String url, Map<String, String> localHeaders, String body,
                                                 String requestType, long startSyncTime, boolean isMultiThreadedLock) throws Exception{
        // syncTime is the time spent from just before the lock was requested until the lock was
        // held.
        long syncTime = System.currentTimeMillis() - startSyncTime;
        logger.debug(
            logContext,
            "Start Mend request [REQUEST_TYPE="
                + requestType
                + ";SYNC_TIME="
                + syncTime
                + ";IS_MULTI_SYNC="
                + isMultiThreadedLock
                + "]");
        // Times the HTTP call alone, separately from the lock wait measured by syncTime.
        long startApiCall = System.currentTimeMillis();
        // Every POST uses a 5000 ms connect timeout and a 300000 ms read timeout.
        HttpResponse response = this.httpClient.sendPostRequest(url, localHeaders, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT,
                true, body);

        long apiCallTime = System.currentTimeMillis() - startApiCall;
        // if error extract it, for logging errors
        String responseCode = "N/A";
        String responseErrorMesssage = null;
        String responseErrorCode = "N/A";

        // Error details are extracted only from bodies containing "errorCode"; other bodies leave
        // responseErrorMesssage null.
        if(response!=null && response.getResponseBody()!=null && response.getResponseBody().contains("errorCode")) {
            ErrorResponse error = getWsError(response);
            if(error!=null) {
                responseErrorMesssage = error.getErrorMessage();
                responseErrorCode = error.getErrorCode();
            }
            // worst case log the whole error body
            else {
                responseErrorMesssage = response.getResponseBody();
            }

        }

        if(response!=null) {
            // A response may still have a null code, which the success check below treats the same
            // as a 2xx.
            responseCode = response.getResponseCode();
        }

        String logMessage = "End Mend request [REQUEST_TYPE=" + requestType +
                ";RESPONSE_TIME=" + apiCallTime +
                ";RESPONSE_CODE=" + responseCode +
                ";SYNC_TIME=" + syncTime +
                ";IS_MULTI_SYNC=" + isMultiThreadedLock+ "]";

        // success only without an error in the body and with a 2xx (or missing) response code
        if (StringUtils.isBlankOrWhitespace(responseErrorMesssage) && (responseCode==null|| responseCode.startsWith("2"))) {
            logger.info(logContext, logMessage);
        }
        else {
            // The error line adds the extracted code and message; this logging does not alter what
            // is returned.
            logger.error(logContext, logMessage + " Error when calling the Mend API [RESPONSE_ERROR_CODE=" + responseErrorCode + ";RESPONSE_ERROR=" + responseErrorMesssage + "]");
        }

        return response;
    }
    
    /**
     * Copies the connector scan params into the wire request. Nested settings are serialized to
     * JSON strings. A serialization failure is logged and leaves that field unset, and the request
     * is still built.
     */
    private SourceControlScanRequest createSourceControlScanRequest(LogContext logContext, String wsUserKey, String envIdentifier, ConnectorSourceControlScanRequestParams scanRequestParams) {
        // The params' access token seeds the request; wsUserKey is stored separately as the scan
        // key and again inside the nested params.
        SourceControlScanRequest request = new SourceControlScanRequest(scanRequestParams.getAccessToken());
        // requestType from the params is used only when the request's constructor did not set one.
        if (null == request.getRequestType()) {
            request.setRequestType(scanRequestParams.getRequestType());
        }
        // A blank origin keeps the request's own value.
        if (StringUtils.isNotBlank(scanRequestParams.getRequestOrigin())) {
            request.setRequestOrigin(scanRequestParams.getRequestOrigin());
        }
        // wsUserKey is written here and also into scmScanParams as the user service key further
        // down.
        request.setSourceControlScanKey(wsUserKey);
        request.setEnvironmentIdentifier(envIdentifier);
        request.setGitHookType(scanRequestParams.getGitHookType());
        request.setRequesterEmail(scanRequestParams.getRequesterEmail());
        request.setBranch(scanRequestParams.getBranchName());
        request.setUserEmail(scanRequestParams.getUserEmail());
        request.setOrgToken(scanRequestParams.getOrgToken());
        request.setProductToken(scanRequestParams.getProductToken());
        request.setProjectToken(scanRequestParams.getProjectToken());
        request.setPriority(scanRequestParams.getPriority());
        
        // The nested params take the secret name, application id, commit id, check run id, user
        // org token and wsUserKey through the constructor; everything else is set field by field.
        SourceControlScanParams scmScanParams = new SourceControlScanParams(scanRequestParams.getSecretName(), scanRequestParams.getScmApplicationId(),
                scanRequestParams.getCommitId(), scanRequestParams.getCheckRunId(), scanRequestParams.getUserOrgToken(), wsUserKey);
        scmScanParams.setAuthType(scanRequestParams.getAuthType());
        scmScanParams.setScmInstallationId(scanRequestParams.getInstallationId());
        scmScanParams.setCommitUrl(scanRequestParams.getCommitUrl());
        scmScanParams.setOwner(scanRequestParams.getOwner());
        scmScanParams.setRepository(scanRequestParams.getRepository());
        scmScanParams.setConfigMode(scanRequestParams.getConfigMode());
        scmScanParams.setPrId(scanRequestParams.getPrId());
        scmScanParams.setSetupOrgToken(scanRequestParams.getSetupOrgToken());
        scmScanParams.setSarifPath(scanRequestParams.getSarifPath());
        scmScanParams.setCloneSubmodules(scanRequestParams.getCloneSubmodules());
        // llmScan itself is copied even when null, while the extra fields that depend on it are
        // added only when it is TRUE.
        scmScanParams.setLlmScan(scanRequestParams.getLlmScan());

        // main-org user key and email are passed separately
        scmScanParams.setMainOrgUserKey(scanRequestParams.getMainOrgUserKey());
        scmScanParams.setMainOrgUserEmail(scanRequestParams.getMainOrgUserEmail());

        // A null llmScan counts as false.
        if (Boolean.TRUE.equals(scanRequestParams.getLlmScan())) {
            appendLlmScanParams(scanRequestParams, scmScanParams);
        }

        // Serialize SAST scan configuration
        if (scanRequestParams.getScans() != null) {
            try {
                // Structured values are turned into JSON strings before being placed in the nested
                // params, so the nested object carries text rather than objects.
                String sastScanConfig = mapper.writeValueAsString(scanRequestParams.getScans());
                scmScanParams.setSastScanConfig(sastScanConfig);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize sast config request", ex);
            }
        }

        if (scanRequestParams.getSastFeatureFlags() != null) {
            try {
               // Feature flags are serialized the same way; a failure leaves sastFeatureFlags
               // unset and the request is still sent.
               String flagsAsString = mapper.writeValueAsString(scanRequestParams.getSastFeatureFlags());
                scmScanParams.setSastFeatureFlags(flagsAsString);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize SAST feature flags", ex);
            }
        }

        if (scanRequestParams.getHostRules() != null) {
            try {
                // Host rules become a JSON string; a failure leaves hostRules unset.
                String hostRulesJson = mapper.writeValueAsString(scanRequestParams.getHostRules());
                scmScanParams.setHostRules(hostRulesJson);
            } catch (Exception ex){
                logger.error(logContext, "Failed to serialize host rules for scan request", ex);
            }
        }

        if (scanRequestParams.getScanTags() != null) {
            try {
                // Scan tags become a JSON string; a failure leaves scanTags unset.
                String scanTagsJson = mapper.writeValueAsString(scanRequestParams.getScanTags());
                scmScanParams.setScanTags(scanTagsJson);
            } catch (Exception ex){
                logger.error(logContext, "Failed to serialize scan tags for scan request", ex);
            }
        }

        if (scanRequestParams.getSkipScanningStage() != null) {
            try {
                // The skip configuration becomes a JSON string; a failure leaves skipScanningStage
                // unset.
                String skipScanningStageJson = mapper.writeValueAsString(scanRequestParams.getSkipScanningStage());
                scmScanParams.setSkipScanningStage(skipScanningStageJson);
            } catch (Exception ex){
                logger.error(logContext, "Failed to serialize skipScanningStage configuration for scan request", ex);
            }
        }

        if (scanRequestParams.getVersioning() != null) {
            try {
                // Versioning settings become a JSON string; a failure leaves versioning unset.
                String versioningJson = mapper.writeValueAsString(scanRequestParams.getVersioning());
                scmScanParams.setVersioning(versioningJson);
            } catch (Exception ex){
                logger.error(logContext, "Failed to serialize versioning for scan request", ex);
            }
        }

        if (scanRequestParams.getDependencyManagerFiles() != null) {
            try {
                // Dependency manager files become a JSON string; a failure leaves
                // dependencyManagerFiles unset.
                String dependencyManagerFilesJson = mapper.writeValueAsString(scanRequestParams.getDependencyManagerFiles());
                scmScanParams.setDependencyManagerFiles(dependencyManagerFilesJson);
            } catch (Exception ex){
                logger.error(logContext, "Failed to serialize dependency manager files for scan request", ex);
            }
        }

        // configProperties is always set, to "{}" when absent or when serialization fails. The
        // other JSON fields stay unset in those cases.
        if (scanRequestParams.getConfigProperties() != null) {
            try {
                String UAConfigJson = mapper.writeValueAsString(scanRequestParams.getConfigProperties());
                scmScanParams.setConfigProperties(UAConfigJson);
            } catch (Exception ex){
                scmScanParams.setConfigProperties("{}");
                logger.error(logContext, "Failed to serialize host rules for scan request", ex);
            }
        } else {
            scmScanParams.setConfigProperties("{}");
        }

        // The remaining fields are copied as they are, null values included; no defaults are
        // applied to them.
        scmScanParams.setLogRepoCloneUrl(scanRequestParams.getLogRepoCloneUrl());
        scmScanParams.setLogRepoBranchName(scanRequestParams.getLogRepoBranchName());
        scmScanParams.setLogRepoInstallationId(scanRequestParams.getLogRepoInstallationId());
        scmScanParams.setIaCFramework(scanRequestParams.getIaCFramework());
        scmScanParams.setSastScan(scanRequestParams.getSastScan());
        scmScanParams.setRoutingKey(scanRequestParams.getRoutingKey());
        scmScanParams.setJavaVersion(scanRequestParams.getJavaVersion());
        scmScanParams.setJsPackageManager(scanRequestParams.getJsPackageManager());
        scmScanParams.setIncrementalScan(scanRequestParams.getIncrementalScan());
        scmScanParams.setEnableSecretsScan(scanRequestParams.getEnableSecretsScan());
        scmScanParams.setSnippetSize(scanRequestParams.getSnippetSize());
        scmScanParams.setBaseBranch(scanRequestParams.getBaseBranch());
        scmScanParams.setIsBaseBranch(scanRequestParams.getIsBaseBranch());
        scmScanParams.setDefaultBranch(scanRequestParams.getDefaultBranch());
        scmScanParams.setDomainUuid(scanRequestParams.getDomainUuid());
        scmScanParams.setApplicationName(scanRequestParams.getApplicationName());
        scmScanParams.setProjectName(scanRequestParams.getProjectName());
        // The user service email comes from the same userEmail already set on the outer request.
        scmScanParams.setUserServiceEmail(scanRequestParams.getUserEmail());
        // wsUserKey becomes the user service key as well as the scan key and the constructor's key
        // argument.
        scmScanParams.setUserServiceKey(wsUserKey);
        scmScanParams.setEnableReachability(scanRequestParams.getEnableReachability());
        scmScanParams.setPreScanBuilderEnabled(scanRequestParams.getPreScanBuilderEnabled());
        scmScanParams.setSourceFileScanningEnabled(scanRequestParams.getSourceFileScanningEnabled());
        scmScanParams.setPsbIgnoreLockFile(scanRequestParams.getPsbIgnoreLockFile());
        scmScanParams.setPersistVersionPSB(scanRequestParams.getPersistVersionPSB());
        scmScanParams.setReachabilityLanguages(scanRequestParams.getReachabilityLanguages());
        scmScanParams.setPreferredScanEngine(scanRequestParams.getPreferredScanEngine());
        scmScanParams.setUpdateLatestEngines(scanRequestParams.getUpdateLatestEngines());
        scmScanParams.setStrictMode(scanRequestParams.getStrictMode());
        scmScanParams.setReachabilityDryRun(scanRequestParams.getReachabilityDryRun());
        scmScanParams.setDetailedScaResultsInfo(scanRequestParams.getDetailedScaResultsInfo());
        scmScanParams.setLocksVerification(scanRequestParams.getLocksVerification());
        scmScanParams.setCollectionName(scanRequestParams.getCollectionName());
        scmScanParams.setScaWrapperScan(scanRequestParams.getScaWrapperScan());
        scmScanParams.setShouldConfigNugetFeedsWithEnvVars(scanRequestParams.getShouldConfigNugetFeedsWithEnvVars());
        scmScanParams.setUseGHCPersistedClone(scanRequestParams.getUseGHCPersistedClone());
        scmScanParams.setCustomizationRepoUrl(scanRequestParams.getCustomizationRepoUrl());
        scmScanParams.setCustomizationRepoBranchName(scanRequestParams.getCustomizationRepoBranchName());
        scmScanParams.setCustomizationRepoInstallationId(scanRequestParams.getCustomizationRepoInstallationId());
        scmScanParams.setScaStreamLogs(scanRequestParams.getScaStreamLogs());
        scmScanParams.setIncludeDevDependencies(scanRequestParams.getIncludeDevDependencies());
        // projectUuid is set here for every request; when llmScan is TRUE, appendLlmScanParams has
        // already set it from the same getter, so the value is the same.
        scmScanParams.setProjectUuid(scanRequestParams.getProjectUuid());

        // The nested params are attached only after every field is filled in.
        request.setSourceControlScanParams(scmScanParams);

        // create request files
        for (ConnectorSourceControlScanFileParams file : scanRequestParams.getFiles()) {
            // The params' files list must be non-null, since it is iterated directly; each entry
            // keeps its download link, type and file name, and the files are added in params
            // order.
            SourceControlScanFile controlScanFile = new SourceControlScanFile(file.getDownloadLink(), file.getType());
            controlScanFile.setFilename(file.getFilename());
            request.getFiles().add(controlScanFile);
        }
        return request;
    }

    /**
     * Fields sent only when llmScan is TRUE.
     */
    private static void appendLlmScanParams(ConnectorSourceControlScanRequestParams scanRequestParams, SourceControlScanParams scmScanParams) {
        // These four values are copied only for LLM scans; for other scans they stay unset on the
        // nested params.
        scmScanParams.setBeforeCommitId(scanRequestParams.getBeforeCommitId());
        scmScanParams.setProjectUuid(scanRequestParams.getProjectUuid());
        scmScanParams.setBranchName(scanRequestParams.getBranchName());
        scmScanParams.setAdminEmail(scanRequestParams.getAdminEmail());
    }

    // internal utils

    private ErrorResponse getWsError(HttpResponse httpResponse) {
        // The body is mapped to ErrorResponse; the result is null without a body, and otherwise
        // whatever the mapper produces.
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            return WsMapperFactory.getModel(httpResponse.getResponseBody(), ErrorResponse.class);
        }
        return null;
    }

    /**
     * Normalises a base url so it ends with the configured public path, and returns an already
     * normalised url unchanged.
     */
    private String setApiUrl(String url) {
        if (url.endsWith("/api")) {
            url = url.substring(0, url.length() - "/api".length()) + this.apiPath;
        }

        // A url already pointing at the internal path is switched to the public path, instead of
        // having apiPath appended after the internal one.
        String apiUrl = url.replace(this.internalApiPath, this.apiPath);

        if (!apiUrl.endsWith(this.apiPath)) {
            apiUrl +=  this.apiPath;
        }
        return apiUrl;
    }

    /**
     * Strips apiPath, then the internal path, then "/api" from the url path through
     * StringUtils.replaceInUrlPath, leaving the server root used by API v2 and the version
     * endpoint.
     */
    private String getAppServerUrl(String url) {
        String appServerUrl = StringUtils.replaceInUrlPath(url, this.apiPath, "");
        appServerUrl = StringUtils.replaceInUrlPath(appServerUrl, this.internalApiPath, "");
        appServerUrl = StringUtils.replaceInUrlPath(appServerUrl, "/api", "");
        return appServerUrl;
    }

    private String setApiUrlWithVersion(String url, String apiVersion) {
        String customVersionApiPath = APP_API_PATH_CUSTOM_VER + apiVersion;
        String apiUrl = setApiUrl(url);
        apiUrl = apiUrl.replace(this.apiPath, customVersionApiPath);
        return apiUrl;
    }

    /**
     * Replaces "/api" in the url path with the internal path, then appends the internal path when
     * the result does not already end with it.
     */
    private String setInternalApiUrl(String url) {
        String internalApiUrl = StringUtils.replaceInUrlPath(url, "/api", this.internalApiPath);
        if (!internalApiUrl.endsWith(this.internalApiPath)) {
            internalApiUrl +=  this.internalApiPath;
        }

        return internalApiUrl;
    }

    /**
     * Same two steps as setInternalApiUrl, using the versioned internal path, "/internal/v1.0" by
     * default.
     */
    private String setInternalApiUrlWithVersion(String url) {
        String internalApiUrl = StringUtils.replaceInUrlPath(url, "/api", this.internalApiPathWithVersion);
        if (!internalApiUrl.endsWith(this.internalApiPathWithVersion)) {
            internalApiUrl +=  this.internalApiPathWithVersion;
        }

        return internalApiUrl;
    }

    /**
     * Inverse of encodeEntityAttribute, applied to values read back in getAttributesByEntity.
     * Blank or null values pass through unchanged.
     */
    private String decodeEntityAttribute(String attributeValue) {
        if (StringUtils.isBlankOrWhitespace(attributeValue)){
            return attributeValue;
        }
        // For example, "a!;*~amp~*;!b" decodes back to "a&b", and "x!;*~lessthan~*;!y" back to
        // "x<y".
        attributeValue = attributeValue.replace("!;*~amp~*;!", "&");
        attributeValue = attributeValue.replace("!;*~percent~*;!", "%");
        attributeValue = attributeValue.replace("!;*~lessthan~*;!", "<");
        attributeValue = attributeValue.replace("!;*~greaterthan~*;!", ">");
        return attributeValue;
    }

    /**
     * Replaces &, %, < and > with marker tokens before an attribute value is sent. For example,
     * "a&b<c" is sent as "a!;*~amp~*;!b!;*~lessthan~*;!c". The markers contain none of the four
     * characters, so the order of the replacements cannot re-encode a marker added earlier. Blank
     * or null values pass through unchanged.
     */
    private String encodeEntityAttribute(String attributeValue){
        if (StringUtils.isBlankOrWhitespace(attributeValue)){
            return attributeValue;
        }
        attributeValue = attributeValue.replace("&", "!;*~amp~*;!");
        attributeValue = attributeValue.replace("%", "!;*~percent~*;!");
        attributeValue = attributeValue.replace("<", "!;*~lessthan~*;!");
        attributeValue = attributeValue.replace(">", "!;*~greaterthan~*;!");
        return attributeValue;
    }

    @Override
    public AppVersion getAppVersion(LogContext logContext, String url) {
        AppVersion appVersion = null;
        // The version endpoint sits at the server root, so the v1 path segments are stripped
        // first.
        String appUrl = getAppServerUrl(url);
        // /version is resolved against the server root returned by getAppServerUrl.
        String appVersionUrl = appUrl + "/version";
        try {
            logger.info(logContext, "Getting app version from: " + appVersionUrl);

            // Sent through httpClient directly, so it bypasses the concurrency guard and the retry
            // loop.
            HttpResponse httpResponse = this.httpClient.sendGetRequest(appVersionUrl, null, null, HTTP_CONNECT_TIMEOUT_DEFAULT,
                                                                       HTTP_READ_TIMEOUT_DEFAULT, true);
            // A null response code makes startsWith throw; the catch below then logs the failure
            // and null is returned.
            if (httpResponse != null && httpResponse.getResponseCode().startsWith("2")) {
                if (httpResponse.getResponseBody() != null) {
                    appVersion = WsMapperFactory.getModel(httpResponse.getResponseBody(), AppVersion.class);
                }
            }
        }
        catch (Exception ex) {
            logger.error(logContext, "Failed to get app version", ex);
        }

        return appVersion;
    }

    @Override
    public void updateOrganizationGeneralSettings(LogContext logContext, String url, String userKey, String orgToken, Map<String, String> generalSettings) {
        // No org header is sent; orgToken travels only in the request body and in the log text
        // below.
        UpdateOrganizationGeneralSettings request = new UpdateOrganizationGeneralSettings(userKey, orgToken, generalSettings);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null && httpResponse.getResponseBody().contains("Successfully updated general settings")) {
            // Only the first 5 characters of orgToken are logged, so orgToken must be at least 5
            // characters long; substring(0, 5) throws StringIndexOutOfBoundsException otherwise.
            // Failure is only logged.
            logger.info(logContext, "Successfully updated general settings for domain: " + orgToken.substring(0, 5));
        } else {
            logger.info(logContext, "Failed to update general settings for domain: " + orgToken.substring(0, 5) + ", Response: " +
                    (httpResponse != null ? httpResponse.getResponseBody() : null));
        }
    }

    @Override
    public DomainSettings getOrganizationGeneralSettings(LogContext logContext, String url, String userKey, String orgToken) {
        DomainSettings domainSettings = null;
        // No org header is sent; a missing body gives null.
        GetOrganizationGeneralSettings request = new GetOrganizationGeneralSettings(userKey, orgToken);
        url = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            domainSettings = WsMapperFactory.getModel(httpResponse.getResponseBody(), DomainSettings.class);
        }
        return domainSettings;
    }

    @Override
    public boolean updateOrganizationLicense(LogContext logContext, String url, String userKey, String orgToken, String licenseKey) {
        UpdateOrganizationLicenseRequest request = new UpdateOrganizationLicenseRequest(userKey, orgToken, licenseKey);
        // Uses the internal path without an org header.
        url = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);

        // Success requires no "errorCode", a "newLicenseKey" field and the new key echoed back in
        // the body. licenseKey must be non-null for the contains check.
        if (httpResponse != null && httpResponse.getResponseBody() != null &&
                !httpResponse.getResponseBody().contains("errorCode") && httpResponse.getResponseBody().contains("newLicenseKey") &&
                httpResponse.getResponseBody().contains(licenseKey)) {
            logger.info(logContext, "Successfully updated license key for org " + orgToken);
            return true;
        } else {
            logger.info(logContext, "Failed to update license key for org: " + orgToken + ", Response: " +
                    (httpResponse != null ? httpResponse.getResponseBody() : null));
        }
        return false;
    }

    @Override
    public boolean isUserOrgAdmin(LogContext logContext, String url, String userKey, String orgToken) {
        // Admin status is inferred from whether listing all groups succeeds. A 2xx counts as admin
        // if the body lacks "User is not allowed" or if there is no body at all.
        url = setApiUrl(url);
        // The group listing itself is discarded; only the response code and the body text decide
        // the answer.
        GetAllGroupsRequest request = new GetAllGroupsRequest(userKey, orgToken);
        HttpResponse httpResponse = sendWSRequest(logContext, url, request, orgToken);
        return httpResponse != null && httpResponse.getResponseCode() != null && httpResponse.getResponseCode().startsWith("2") &&
                (httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().contains("User is not allowed"));
    }

    @Override
    public List<Library> getDirectDependencyVersion(LogContext logContext, String url, String userKey, String orgToken, String language,
                                                    String directDependency, String directVersion, String transitiveDependency,
                                                    String transitiveVersion, String transitiveMinFixVersion) {
        List<Library> libraries = new ArrayList<>();
        // All dependency coordinates are passed through unchanged; orgToken goes in the body, but
        // no org header is sent.
        GetDirectDependencyVersionRequest request = new GetDirectDependencyVersionRequest(userKey, orgToken, language, directDependency,
                            directVersion, transitiveDependency, transitiveVersion, transitiveMinFixVersion);
        // Uses "/api/v1.3" whatever apiPath is configured.
        url = setApiUrlWithVersion(url,"1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            // null here means the body could not be mapped. When there is no response at all, an
            // empty list is returned instead.
            if(librariesModel == null){
                logger.error(logContext, "Failed to call the getDirectDependencyVersion API");
                return null;
            }
            libraries.addAll(librariesModel);
            logger.info(logContext, "getDirectDependencyVersion API call successful");
        }
        return libraries;
    }
    
    @Override
    public List<Alert> getProjectIgnoredAlerts(LogContext logContext, String url, String wsUserKey, String projectToken) {
    	List<Alert> alerts = new ArrayList<>();
        GetProjectIgnoredAlertsRequest request = new GetProjectIgnoredAlertsRequest(wsUserKey, projectToken);

        // Ignored alerts are read from "/api/v1.3" and the call is validated, so a failure throws
        // instead of returning an empty list.
        url = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, url, request);
        validateWsResponseOrThrow(logContext, httpResponse, request.getRequestType(), projectToken);
        if (httpResponse.getResponseBody() != null) {
            List<Alert> alertsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Alert.class);
            if (alertsModel != null) {
                alerts.addAll(alertsModel);
            }
        }
        return alerts;
    }

    @Override
    public Boolean isSuggestedFixReady(LogContext logContext, String wssUrl, String wssAccessToken, String projectToken) {
        // Uses "/api/v1.4"; the Boolean from the mapped response is returned as it is, so it may
        // be null.
        IsSuggestedFixReadyRequest request = new IsSuggestedFixReadyRequest(wssAccessToken, projectToken);
        wssUrl = setApiUrlWithVersion(wssUrl, "1.4");
        HttpResponse httpResponse = sendWSRequest(logContext, wssUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            IsSuggestedFixReadyResponse suggestedFixReadyResponse = WsMapperFactory.getModel(httpResponse.getResponseBody(), IsSuggestedFixReadyResponse.class);
            return suggestedFixReadyResponse.getSuggestedFixReady();
        }
        // No response is reported as not ready.
        return false;
    }

    @Override
    public List<SuggestedFix> getSuggestedFixes(LogContext logContext, String wssUrl, String wssAccessToken, String projectToken) {
        List<SuggestedFix> suggestedFixes = new LinkedList<>();
        GetSuggestedFixesRequest request = new GetSuggestedFixesRequest(wssAccessToken, projectToken);
        // Uses "/api/v1.4" without an org header.
        wssUrl = setApiUrlWithVersion(wssUrl, "1.4");
        HttpResponse httpResponse = sendWSRequest(logContext, wssUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            // The mapper's result replaces the empty LinkedList, so the returned list is whatever
            // getModels produces.
            suggestedFixes = WsMapperFactory.getModels(httpResponse.getResponseBody(), SuggestedFix.class);
            return suggestedFixes;
        }

        return suggestedFixes;
    }

    @Override
    public OrganizationEntitlement getOrganizationEntitlements(LogContext logContext, String wssUrl, String wssAccessToken, String domainName, String orgToken) {
        OrganizationEntitlement response = null;
        // Internal path with no org header; the domain name and org token travel only in the body.
        GetOrganizationEntitlementsRequest request = new GetOrganizationEntitlementsRequest(wssAccessToken, domainName, orgToken);
        wssUrl = setInternalApiUrl(wssUrl);
        HttpResponse httpResponse = sendWSRequest(logContext, wssUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationEntitlement.class);
        }
        return response;
    }

    @Override
    public OrganizationCapabilities getOrganizationCapabilities(LogContext logContext, String wssUrl, String wssOrgToken, String userKey){
        OrganizationCapabilities response = null;
        // The org token is the first constructor argument here and is also sent as the ws-orgid
        // header.
        GetOrganizationCapabilitiesRequest request = new GetOrganizationCapabilitiesRequest(wssOrgToken, userKey);
        wssUrl = setApiUrl(wssUrl);
        HttpResponse httpResponse = sendWSRequest(logContext, wssUrl, request, wssOrgToken );
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationCapabilities.class);
        }
        return response;
    }

    // <--- Core API 2.0 functions --->

    /**
     * logs in to api v2
     */
    @Override
    public Api2ResponseWrapper<MendSessionDto> loginCoreV2(LogContext logContext, String wssUrl, String orgAdminEmail, String userKey){
        try {
            // The v1 path is stripped so the client targets the server root.
            String coreV2Url = getAppServerUrl(wssUrl);
            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(coreV2Url)
                    .setProxy(wsProxy)
                    .build();
           // The wrapper is returned without checking for a JWT. null is returned only when an
           // exception occurs.
           return apiV2.call(new MendLoginRequest(orgAdminEmail, null, null, userKey));
        }catch (Exception ex){
            logger.error(logContext, "Failed to login to Core API 2.0",ex);
            return null;
        }
    }

    /**
     * logs in to the merge confidence service
     */
    @Override
    public MergeConfidenceLoginResponse loginMergeConfidence(LogContext logContext, String mcUrl, String coreV2JwtToken){
        try {
            Map<String, String> headers = new HashMap<>();
            // The API v2 JWT is sent as a Bearer token in the Authorization header.
            headers.put(AUTHORIZATION_HEADER, BEARER + coreV2JwtToken);
            // This GET goes through httpClient directly, outside the concurrency guard and the
            // retry loop.
            HttpResponse response = this.httpClient.sendGetRequest(mcUrl + "/api/mc/login", null, headers,
                                                                   HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true);
            // A null response is logged and returned as null without any retry.
            if (response == null) {
                logger.error(logContext, "Failed to login to MC - empty response");
                return null;
            }
            // A null response code throws here and is caught below as a login failure.
            if (!response.getResponseCode().startsWith("2")) {
                logger.error(logContext, "Failed to login to MC - bad response code: " + response.getResponseCode() +
                        ", errorBody: " + response.getErrorBody());
                return null;
            }

            // The body is read with jsonSerializer rather than WsMapperFactory; a parse failure
            // throws and is caught below, giving null.
            MergeConfidenceLoginResponse loginResponse = this.jsonSerializer.deserialize(response.getResponseBody(), MergeConfidenceLoginResponse.class);
            return loginResponse;
        }catch (Exception ex){
            logger.error(logContext, "Failed to login to MC", ex);
            return null;
        }
    }

    @Override
    public Api2ResponseWrapper<MendMessageDto> createProjectApprovalRequest(LogContext logContext, String url, String userEmail, String userKey, String projectToken, 
                                                                            String elementUuid, String scanUuid, String senderName, String reason, String engine, 
                                                                            String branchType, String issueId) {
        try {
            // The v1 path is stripped so both API v2 clients target the server root.
            String coreV2Url = getAppServerUrl(url);

            MendApi2 apiV2 = MendApi2.Builder.create()
                                            .setLogContext(logContext.getLogContext())
                                            .setBaseUrl(coreV2Url)
                                            .setProxy(wsProxy)
                                            .build();
            // Login uses the user's email and user key, with null in the two middle credential
            // arguments.
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2");
                return null;
            }

            String jwt = loginRes.getRetVal().getJwtToken();
            MendApi2 apiV2Request = MendApi2.Builder.create()
                                                .setJwt(jwt)
                                                .setLogContext(logContext.getLogContext())
                                                .setBaseUrl(coreV2Url)
                                                .setProxy(wsProxy)
                                                .build();

            // Engine.valueOf and BranchType.valueOf accept only the exact constant names. Any
            // other string throws IllegalArgumentException, which is caught below and yields null.
            MendCreateProjectApprovalRequest request = new MendCreateProjectApprovalRequest(projectToken, elementUuid, 
                                                                                            scanUuid, reason, senderName,
                                                                                            Engine.valueOf(engine), BranchType.valueOf(branchType), issueId);
            // The call goes through the JWT client; a failed login has already returned null
            // before this point.
            Api2ResponseWrapper<MendMessageDto> response = apiV2Request.call(request);

            // Success requires both a message and additionalData in the response.
            if (response == null || response.getRetVal() == null || response.getRetVal().getMessage() == null || response.getAdditionalData() == null){
                logger.error(logContext, "Failed to create project approval request");
                return null;
            }
            return response;
        }catch (Exception ex){
            logger.error(logContext, "Failed to create project approval request", ex);
            return null;
        }
    }

    /**
     * Creates a SARIF findings report for the project, waits for it to finish and then downloads
     * it. Returns the report body, or null when any step fails or throws.
     */
    @Override
    public String downloadSastSarifReport(LogContext logContext, String url, String userEmail, String userKey, String projectUuid) {
        try{
            // The v1 path is stripped so both API v2 clients target the server root.
            String coreV2Url = getAppServerUrl(url);

            // login
            MendApi2 apiV2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(coreV2Url)
                    .setProxy(wsProxy)
                    .build();
            // Login uses the user's email and user key, with null in the two middle credential
            // arguments.
            Api2ResponseWrapper<MendSessionDto> loginRes = apiV2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if(loginRes == null || loginRes.getRetVal() == null || loginRes.getRetVal().getJwtToken() == null){
                logger.error(logContext, "Failed to login to API v2 for SAST SARIF report download");
                return null;
            }

            // The organization uuid from the login session is required by the status and download
            // calls.
            String organizationUuid = loginRes.getRetVal().getOrgUuid();
            String jwt = loginRes.getRetVal().getJwtToken();

            MendApi2 apiV2Request = MendApi2.Builder.create()
                    .setJwt(jwt)
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(coreV2Url)
                    .setProxy(wsProxy)
                    .build();

            // Each step returns null or false on failure, so the chain stops at the first failed
            // step and no later call is made.
            String reportUuid = createSastSarifReport(logContext, apiV2Request, projectUuid);
            if (reportUuid == null) {
                return null;
            }

            if (!waitForSarifReportCompletion(logContext, apiV2Request, organizationUuid, reportUuid)) {
                return null;
            }

            return fetchSarifReportContent(logContext, apiV2Request, organizationUuid, reportUuid);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to download SAST SARIF report for project: " + projectUuid, ex);
            return null;
        }
    }

    private String createSastSarifReport(LogContext logContext, MendApi2 apiV2Request, String projectUuid)
            throws com.lorlerix.jsdk.api.utils.WsApiException {
        // The project uuid selects the project; the other report settings come from the SARIF_
        // constants.
        MendCreateSastFindingsReportRequest request = new MendCreateSastFindingsReportRequest(projectUuid);
        request.setName(SARIF_REPORT_NAME);
        request.setFormat(SARIF_REPORT_FORMAT);
        request.setReportType(SARIF_REPORT_TYPE);
        request.setScanDetailsType(SARIF_REPORT_SCAN_DETAILS_TYPE);
        request.setReportLevel(SARIF_REPORT_LEVEL);

        Api2ResponseWrapper<MendReportExportProcessDto> response = apiV2Request.call(request);
        // A non-zero generalErrorCode marks a failure even when a body is present.
        if (response == null || response.getGeneralErrorCode() != 0 || response.getRetVal() == null) {
            // When a wrapper exists, the error text includes its general message and support
            // token; otherwise "empty response" is logged.
            String errorMsg = response == null
                    ? "empty response"
                    : response.getGeneralErrorMsg() + " (supportToken=" + response.getSupportToken() + ")";
            logger.error(logContext, "Failed to create SAST SARIF report for project: " + projectUuid + ", error: " + errorMsg);
            return null;
        }

        // The report's uuid is what the status polling and the download lookup use.
        return response.getRetVal().getUuid();
    }

    /**
     * Polls the report status until it reaches a terminal state or the deadline passes. Each poll
     * follows a sleep, so the first check comes one interval after the start. The last check can
     * fall up to one interval past the deadline. With the defaults and calls taking no time, that
     * is about 121 polls, the last near 605 s.
     */
    private boolean waitForSarifReportCompletion(LogContext logContext, MendApi2 apiV2Request, String organizationUuid, String reportUuid)
            throws InterruptedException, com.lorlerix.jsdk.api.utils.WsApiException {
        // The deadline is fixed once at the start, so the time spent inside each status call
        // counts toward it.
        long deadlineMs = System.currentTimeMillis() + sarifReportTimeoutMillis;
        while (System.currentTimeMillis() <= deadlineMs) {
            // An interrupt during this sleep propagates out, and downloadSastSarifReport then
            // returns null.
            Thread.sleep(sarifReportPollIntervalMillis);

            // Each poll sends a new status request for the same organization and report.
            Api2ResponseWrapper<MendReportExportProcessDto> statusResponse =
                    apiV2Request.call(new MendGetReportStatusRequest(organizationUuid, reportUuid));

            MendReportProcessStatus status =
                    statusResponse == null || statusResponse.getRetVal() == null
                            ? null
                            : statusResponse.getRetVal().getStatus();

            // A missing response or status counts as still running, not as a failure.
            if (status == null || !status.isTerminal()) {
                continue;
            }

            // A terminal status that is not failed counts as completed.
            if (status.isFailed()) {
                logger.error(logContext, "SAST SARIF report generation failed for report: " + reportUuid + ", status: " + status);
                return false;
            }

            return true;
        }

        // The timeout is reported in seconds; the default 600000 ms is logged as 600.
        logger.error(logContext, "SAST SARIF report: " + reportUuid + " did not complete within "
                + (sarifReportTimeoutMillis / 1000) + " seconds");
        return false;
    }

    private String fetchSarifReportContent(LogContext logContext, MendApi2 apiV2Request, String organizationUuid, String reportUuid)
            throws IOException, com.lorlerix.jsdk.api.utils.WsApiException {
        Api2ResponseWrapper<MendReportDownloadUrlDto> downloadUrlResponse =
                apiV2Request.call(new MendGetReportDownloadUrlRequest(organizationUuid, reportUuid));

        String downloadUrl = downloadUrlResponse == null || downloadUrlResponse.getRetVal() == null
                ? null
                : downloadUrlResponse.getRetVal().getDownloadUrl();

        // A missing or blank download url ends the download with null.
        if (downloadUrl == null || StringUtils.isBlank(downloadUrl)) {
            logger.error(logContext, "Failed to get download URL for SAST SARIF report: " + reportUuid);
            return null;
        }

        // The download url is fetched with an empty header map, so the JWT is not sent with it.
        // The call goes through httpClient directly, outside the concurrency guard and the retry
        // loop.
        HttpResponse httpResponse = this.httpClient.sendGetRequest(
                downloadUrl,
                null,
                new HashMap<>(),
                HTTP_CONNECT_TIMEOUT_DEFAULT,
                HTTP_READ_TIMEOUT_DEFAULT,
                true
        );

        // A missing response, a missing code or a code outside 2xx all give null, and the code is
        // logged when present.
        if (httpResponse == null || httpResponse.getResponseCode() == null || !httpResponse.getResponseCode().startsWith("2")) {
            logger.error(logContext, "Failed to download SAST SARIF report: " + reportUuid + ", response code: "
                    + (httpResponse == null ? null : httpResponse.getResponseCode()));
            return null;
        }

        // The body is returned as the report text; a 2xx reply with no body returns null.
        return httpResponse.getResponseBody();
    }

    /**
     * Throws unless the response has a 2xx code and a body without {@code errorCode}, so that a failed
     * call is not mistaken for an empty result.
     */
    private void validateWsResponseOrThrow(LogContext logContext, HttpResponse httpResponse, String requestType, String projectToken) {
        String responseCode = httpResponse == null ? null : httpResponse.getResponseCode();
        String responseBody = httpResponse == null ? null : httpResponse.getResponseBody();
        // Worked cases: code "204" with a null body throws because the body is missing, code "200"
        // with body "[]" passes, and code "200" with a body containing "errorCode" throws.
        boolean successCode = responseCode != null && responseCode.startsWith("2");
        boolean hasErrorCode = responseBody != null && responseBody.contains("errorCode");
        // A null response throws as well.
        if (successCode && responseBody != null && !hasErrorCode) {
            return;
        }
        String message = "Mend API request '" + requestType + "' did not return a successful response"
                + " (projectToken=" + projectToken
                + ", responseCode=" + responseCode
                + ", errorCodeBody=" + hasErrorCode + ")"
                + "; refusing to treat the result as empty.";
        logger.error(logContext, message);
        // The response code travels with the exception so callers can inspect it; it is null when
        // there was no response.
        throw new WsApiException(message, responseCode);
    }

}
