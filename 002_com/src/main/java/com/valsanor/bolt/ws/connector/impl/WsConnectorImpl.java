/*
 * Implements the WsConnector operations against a remote web-service application by building
 * request objects, posting them as JSON and mapping the response text back into model objects.
 * Each public method derives one of four URL forms from the caller's base URL: the plain API path,
 * a fixed-version API path, the internal path or the versioned internal path. It then goes through
 * the sendWSRequest chain, which retries on missing or 5xx responses and limits concurrency with
 * either a per-instance semaphore or a class-wide lock. Many methods judge the outcome by null
 * checks and substring tests on the response body and return null, false or an empty list on
 * failure instead of throwing. Renames, approval requests and the version-2 login skip that chain
 * and use the API2 client with a session token obtained by logging in first; paths, proxy,
 * concurrency and retry settings are read once in the constructor.
 */
package com.valsanor.bolt.ws.connector.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lorlerix.jsdk.api.model.API2.request.approvals.BranchType;
import com.lorlerix.jsdk.api.model.API2.request.approvals.Engine;
import com.lorlerix.jsdk.api.model.API2.request.approvals.MendCreateProjectApprovalRequest;
import com.lorlerix.jsdk.api.model.API2.request.login.MendLoginRequest;
import com.lorlerix.jsdk.api.model.API2.request.products.MendRenameProductRequest;
import com.lorlerix.jsdk.api.model.API2.request.projects.MendRenameProjectRequest;
import com.lorlerix.jsdk.api.model.API2.response.MendMessageDto;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.login.MendSessionDto;
import com.lorlerix.jsdk.api.model.API2.response.products.MendProductDto;
import com.lorlerix.jsdk.api.model.API2.response.projects.MendProjectDto;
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
 * Instances hold no per-request state beyond the fields set in the constructor, so one instance
 * can serve several threads at once; the semaphore or the static lock bounds how many posts are in
 * flight at the same time.
 */
public class WsConnectorImpl implements WsConnector {

    /**
     * Configuration keys for an outbound proxy; the constructor applies the proxy only when the
     * host value passes StringUtils.isNotBlanks, and then uses the port, user and password
     * alongside it.
     */
    private static final String PROXY_HOST = "proxy.host";
    private static final String PROXY_PORT = "proxy.port";
    private static final String PROXY_USER = "proxy.user";
    private static final String PROXY_PASSWORD = "proxy.password";

    /**
     * Key and default for the public API segment appended to base URLs; setApiUrlWithVersion later
     * swaps this whole segment for APP_API_PATH_CUSTOM_VER plus a version, so with the default,
     * "/api/v1.1" turns into "/api/v1.3" for the 1.3 calls.
     */
    private static final String APP_API_PATH = "app.api.path";
    private static final String APP_API_PATH_DEFAULT = "/api/v1.1";
    /**
     * Prefix joined with a version string to form a versioned API segment: "/api/v" plus "1.4"
     * gives "/api/v1.4".
     */
    private static final String APP_API_PATH_CUSTOM_VER = "/api/v";

    /**
     * Internal segment used by setInternalApiUrl; setApiUrl and getAppServerUrl also look for this
     * same segment in incoming URLs to rewrite or strip it, so its configured value affects those
     * conversions too.
     */
    private static final String APP_INTERNAL_API_PATH = "app.internal.api.path";
    private static final String APP_INTERNAL_API_PATH_DEFAULT = "/internal";

    /**
     * Versioned internal segment used only by setInternalApiUrlWithVersion, which serves the
     * license-key organization lookup, the plugin audit rerun and the pull-request KPI update.
     */
    private static final String APP_INTERNAL_API_PATH_WITH_VERSION = "app.internal.api.path.with.version";
    private static final String APP_INTERNAL_API_PATH_WITH_VERSION_DEFAULT = "/internal/v1.0";

    /**
     * Collector type that collectMetric sends when the caller passes a blank or null type.
     */
    public static final String METRIC_COLLECTOR_TYPE = "LOG_COLLECTOR";

    /**
     * A configured value of one or less disables the semaphore and falls back to the class-wide
     * lock; the default allows ten concurrent posts per instance.
     */
    private static final String APP_API_MAX_CONCURRENT_THREADS = "app.api.max.concurrent.threads";
    private static final int APP_API_MAX_CONCURRENT_THREADS_DEFAULT = 10;

    /**
     * Number of extra attempts after the first one; with the default of 1, one sendWSRequest call
     * makes at most two posts.
     */
    private static final String APP_API_MAX_RETRIES_KEY = "app.api.max.retries";
    private static final int APP_API_MAX_RETRIES_DEFAULT = 1;

    /**
     * Read in seconds and multiplied by 1000 in the constructor, so the default of 2 becomes a
     * 2000 ms pause before each retry.
     */
    private static final String APP_API_SLEEP_BETWEEN_RETRIES_KEY = "app.api.sleep.between.retries.in.seconds"; 
    private static final int APP_API_SLEEP_BETWEEN_RETRIES_DEFAULT = 2;

    private static final String SECURITY_VULNERABILITY = "SECURITY_VULNERABILITY";

    /**
     * Timeouts in milliseconds passed to every HttpClient call in this class: 300000 ms is a
     * five-minute read timeout and 5000 ms a five-second connect timeout.
     */
    private static final int HTTP_READ_TIMEOUT_DEFAULT = 300000;
    private static final int HTTP_CONNECT_TIMEOUT_DEFAULT = 5000;

    /**
     * Integration type stamped by updatePullRequestKpi on every pull-request KPI update it sends.
     */
    public static final String GITHUB_INTEGRATION = "githubIntegration";

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String BEARER = "Bearer ";

    /**
     * Default API version used by getProjectAlertsByType when no version is given and by both
     * suggested-fix calls, producing "/api/v1.4" URLs.
     */
    public static final String API_VERSION = "1.4";

    /**
     * These segments are normalized in the constructor to start with a slash; the URL helpers at
     * the end of the class add, swap or strip them.
     */
    private String apiPath;
    private String internalApiPath;
    private String internalApiPathWithVersion;
    /**
     * Single client used for all posts and for the two direct GET calls; its proxy, if any, is set
     * once in the constructor.
     */
    private HttpClient httpClient;
    /**
     * Serializes outgoing request objects and the nested scan structures to JSON; responses are
     * parsed through WsMapperFactory, not through this mapper.
     */
    private ObjectMapper mapper = new ObjectMapper();
    private Logger logger;
    /**
     * Static, so every instance created without a semaphore shares this one monitor, and posts
     * from all such instances run strictly one at a time.
     */
    private static Object singleThreadLock = new Object();
    /**
     * Null when the configured limit is one or less; otherwise it bounds concurrent posts for this
     * instance only, since each instance creates its own semaphore.
     */
    private Semaphore multiThreadedLock;
    private int maxRetries;
    private int sleepBetweenRetries;
    private JsonSerializer jsonSerializer;
    /**
     * Proxy settings handed to each API2 client builder; the field stays null when no proxy host
     * is configured.
     */
    private WsProxy wsProxy;
    private boolean logScanResults;
    

    /**
     * Reads every setting once and copies it into fields, so later configuration changes have no
     * effect on this instance. The container must supply a JsonSerializer, a ConfigurationMgr and
     * a LoggerFactory.
     */
    public WsConnectorImpl(IocContainer ioc) {
        this.httpClient = new HttpClient();
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(WsConnectorImpl.class);

        // make sure each path starts with a slash
        this.apiPath = 
                config.getString(APP_API_PATH, APP_API_PATH_DEFAULT);
        if (!apiPath.startsWith("/")) {
            apiPath = "/" + apiPath;
        }

        this.internalApiPath = 
                config.getString(APP_INTERNAL_API_PATH, APP_INTERNAL_API_PATH_DEFAULT);
        if (!internalApiPath.startsWith("/")) {
            internalApiPath = "/" + internalApiPath;
        }

        this.internalApiPathWithVersion = 
                config.getString(APP_INTERNAL_API_PATH_WITH_VERSION, APP_INTERNAL_API_PATH_WITH_VERSION_DEFAULT);
        if (!internalApiPathWithVersion.startsWith("/")) {
            internalApiPathWithVersion = "/" + internalApiPathWithVersion;
        }

        String user = config.getString(PROXY_USER, null);
        String password = config.getString(PROXY_PASSWORD, null);
        String hostname = config.getString(PROXY_HOST, null);
        String port = config.getString(PROXY_PORT, null);
        // Once the host passes the check, the port must be numeric because Integer.parseInt runs
        // on it. The same proxy settings go both to the HttpClient used for posts and to the
        // WsProxy used by the API2 client.
        if (StringUtils.isNotBlanks(hostname)) {
            this.httpClient.setProxy(hostname, port, user, password);
            this.wsProxy = new WsProxy(hostname, Integer.valueOf(Integer.parseInt(port)), user, password);
        }
        // one or less: no semaphore, requests are serialized through singleThreadLock
        int maxConcurrentThreads = 
                config.getInt(APP_API_MAX_CONCURRENT_THREADS, APP_API_MAX_CONCURRENT_THREADS_DEFAULT);
        if(maxConcurrentThreads <= 1) {
            multiThreadedLock = null;
        } else {
            // Each permit lets one post run; with the default of 10, an eleventh concurrent caller
            // waits in acquire until one of the running posts releases its permit.
            this.multiThreadedLock = new Semaphore(maxConcurrentThreads);
        }

        // Zero or negative values mean a single attempt: the retry loop is a do-while, so the
        // first post is always made and the loop condition then stops it.
        this.maxRetries = config.getInt(APP_API_MAX_RETRIES_KEY, APP_API_MAX_RETRIES_DEFAULT);

        this.sleepBetweenRetries = 1000 * config.getInt(APP_API_SLEEP_BETWEEN_RETRIES_KEY, APP_API_SLEEP_BETWEEN_RETRIES_DEFAULT);     

    }

    /**
     * Posts to the internal path and maps any non-null body to a User; unlike createUser, no
     * success phrase is checked before mapping.
     */
    @Override
    public User createUserWithoutOrg(LogContext logContext, String url, String accessToken, String email,
            String name, boolean isBlocked, boolean isEmailValidation, boolean serviceUser)
    {
        User user = null;
        String internalApiUrl = setInternalApiUrl(url);
        CreateUserWithoutOrgRequest request = new CreateUserWithoutOrgRequest(
                accessToken, email, name, isBlocked, isEmailValidation, serviceUser);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    @Override
    public boolean createServiceUser(LogContext logContext, String url, String accessToken, String orgToken,
            String name)
    {
        String apiUrl = setApiUrl(url);
        CreateServiceUserRequest request = new CreateServiceUserRequest(accessToken, orgToken, name);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        // Success is inferred purely from the body containing the "userToken" JSON key; the token
        // itself is not returned to the caller.
        return httpResponse != null && httpResponse.getResponseBody() != null && 
                httpResponse.getResponseBody().contains("\"userToken\":");
    }

    /**
     * Returns a User only when the body contains "Successfully created user"; any other body,
     * including an error reply, yields null.
     */
    @Override
    public User createUser(LogContext logContext, String url, String accessToken, String orgToken,
            String email, String name, String inviterEmail)
    {
        User user = null;
        String apiUrl = setApiUrl(url);
        CreateUserRequest request = new CreateUserRequest(accessToken, orgToken, email, name, inviterEmail);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null && 
                httpResponse.getResponseBody().contains("Successfully created user")){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    /**
     * Starts as true and flips to false when the response or its body is missing or lacks the
     * invitation success phrase; nothing is logged on failure.
     */
    @Override
    public boolean inviteUser(LogContext logContext, String url, String accessToken, String orgToken,
            String email, String inviterEmail)
    {
        boolean success = true;
        String apiUrl = setApiUrl(url);
        InviteUserRequest request = new InviteUserRequest(accessToken, orgToken, email, inviterEmail);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse == null || httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().
                contains("Successfully sent invitation to")) {
            success = false;
        }
        return success;
    }

    /**
     * Returns the group parsed from the response only when the body holds the creation success
     * phrase; otherwise it logs the raw body, or null when no response arrived, and returns null.
     */
    @Override
    public Group createGroup(LogContext logContext, String url, String accessToken, String orgToken, 
            String groupName, String groupDescription)
    {
        Group group = null;
        String apiUrl = setApiUrl(url);
        CreateGroupRequest request = new CreateGroupRequest(accessToken, orgToken, groupName, groupDescription);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null &&
                httpResponse.getResponseBody().contains("Successfully created group")){
            group = WsMapperFactory.getModel(httpResponse.getResponseBody(), Group.class);
        } else {
            logger.error(logContext, "failed to create group. API response: "
                    + (httpResponse != null ? httpResponse.getResponseBody() : null));
        }
        return group;
    }

    /**
     * Reports success only when the body contains the assignment confirmation phrase; a failure is
     * logged with both group names and the raw body.
     */
    @Override
    public boolean setProductAssignments(LogContext logContext, String url, String accessToken, String productToken, 
            String usersGroupName, String adminsGroupName)
    {
        boolean success = true;
        String apiUrl = setApiUrl(url);
        SetProductAssignmentsRequest request = 
                new SetProductAssignmentsRequest(accessToken, productToken, usersGroupName, adminsGroupName);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse == null || httpResponse.getResponseBody() == null || 
                !httpResponse.getResponseBody().contains("The following product assignments have been set")){
            success = false;
            logger.error(logContext, "Failed to set product assignments for the following groups: " + usersGroupName
                    + ", " + adminsGroupName + ". Response: " + 
                    (httpResponse != null ? httpResponse.getResponseBody() : null));
        }
        return success;
    }

    /**
     * Any non-null body is handed to the mapper, so an error payload is not rejected here; only a
     * missing response or body is logged as a failure.
     */
    @Override
    public Assignment getProductAssignments(LogContext logContext, String url, String accessToken, String productToken) {
        Assignment assignment = null;
        String apiUrl = setApiUrl(url);
        GetProductAssignmentsRequest request = new GetProductAssignmentsRequest(accessToken, productToken);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            assignment = WsMapperFactory.getModel(httpResponse.getResponseBody(), Assignment.class);
        } else {
            logger.error(logContext, "Failed to get product assignments.");
        }
        return assignment;
    }

    /**
     * True only when the body contains "Successfully assigned"; no failure is logged by this
     * method, though the send chain logs transport and error codes.
     */
    @Override
    public boolean addUserToGroup(LogContext logContext, String url, String accessToken, String orgToken,
            String userEmail, String groupName)
    {
        boolean success = true;
        String apiUrl = setApiUrl(url);
        AddUserToGroupRequest request = new AddUserToGroupRequest(accessToken, orgToken, userEmail, groupName);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse == null || httpResponse.getResponseBody() == null || 
                !httpResponse.getResponseBody().contains("Successfully assigned")) {
            success = false;
        }
        return success;
    }

    /**
     * Deletes by email on the internal path and returns whatever User the mapper builds from the
     * body, or null when there is no response or body.
     */
    @Override
    public User deleteUser(LogContext logContext, String url, String accessToken, String email) {
        User user = null;
        DeleteUserRequest request = new DeleteUserRequest(accessToken, email);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    /**
     * Looks up a user by email on the internal path; the result is null when the post yields no
     * response or body.
     */
    @Override
    public User getUser(LogContext logContext, String url, String accessToken, String email) {
        User user = null;
        GetUserRequest request = new GetUserRequest(accessToken, email);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    /**
     * Creates a key for the user with the given email and description on the internal path,
     * returning the body mapped as a User.
     */
    @Override
    public User createUserKey(LogContext logContext, String url, String accessToken, String email,
            String description)
    {
        User user = null;
        CreateUserKeyRequest request = new CreateUserKeyRequest(accessToken, email, description);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    /**
     * This lookup is keyed by user id rather than email; the body is mapped to a single User, null
     * when nothing comes back.
     */
    @Override
    public User getUserKeys(LogContext logContext, String url, String accessToken, String userId,
            String description)
    {
        User user = null;
        GetUserKeysRequest request = new GetUserKeysRequest(accessToken, userId, description);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            user = WsMapperFactory.getModel(httpResponse.getResponseBody(), User.class);
        }
        return user;
    }

    /**
     * Only logs the outcome: any code other than exactly "200" is warned as a failure, and a
     * missing response or body produces no log line here.
     */
    @Override
    public void deleteUserKey(LogContext logContext, String url, String accessToken, String userKey) {
        DeleteUserKeyRequest request = new DeleteUserKeyRequest(accessToken, userKey);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            if(!httpResponse.getResponseCode().equals("200")) {
                logger.warn(logContext, "Failed to delete user key, response code " +
                        httpResponse.getResponseCode());
            } else {
                logger.info(logContext, "Delete user key  response code " + httpResponse.getResponseCode());
            }
        }
    }
    
    /**
     * Also sends the org token as the ws-orgid header, and returns a non-null list that is empty
     * when the call fails or the mapper returns null.
     */
    @Override
    public List<User> getAllUsers(LogContext logContext, String url, String userKey, String orgToken)
    {
        List<User> users = new ArrayList<>();
        String apiUrl = setApiUrl(url);
        GetAllUsersRequest request = new GetAllUsersRequest(userKey, orgToken);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<User> usersModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), User.class);
            if(usersModel != null) {
                users.addAll(usersModel);
            }
        }
        return users;
    }

    /**
     * Copies the caller's settings into the request's general settings before sending, so settings
     * must be non-null for putAll; the organization is created on the internal path.
     */
    @Override
    public Organization createOrganization(LogContext logContext, String url, String accessToken,
            String orgName, String adminEmail, Map<String, String> settings)
    {
        Organization org = null;
        CreateOrganizationRequest request = new CreateOrganizationRequest(accessToken, orgName, adminEmail);
        request.getGeneralSettings().putAll(settings);
        String internalUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    /**
     * Public-path lookup that also sends the org token as the ws-orgid header; null means no
     * response or body.
     */
    @Override
    public Organization getOrganization(LogContext logContext, String url, String accessToken, String orgToken){
        Organization org = null;
        GetOrganizationRequest request = new GetOrganizationRequest(accessToken, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    /**
     * Uses the versioned internal path; unlike the list methods that start from an empty list, it
     * returns null when nothing comes back.
     */
    @Override
    public List<Organization> getOrganizationsByLicenseKey(LogContext logContext, String url, String accessToken,
            String licenseKey)
    {
        List<Organization> orgs = null;
        GetOrganizationsByLicenseKey request = new GetOrganizationsByLicenseKey(accessToken, licenseKey);
        String apiUrl = setInternalApiUrlWithVersion(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            orgs = WsMapperFactory.getModels(httpResponse.getResponseBody(), Organization.class);
        }
        return orgs;
    }

    /**
     * Same pattern as getOrganization, mapping the body to the more detailed OrganizationDetails
     * model.
     */
    @Override
    public OrganizationDetails getOrganizationDetails(LogContext logContext, String url, String accessToken, String orgToken){
        OrganizationDetails orgDetails = null;
        GetOrganizationDetailsRequest request = new GetOrganizationDetailsRequest(accessToken, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            orgDetails = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationDetails.class);
        }
        return orgDetails;
    }

    /**
     * The server can return several organizations; this picks the first whose name equals orgName
     * exactly and case-sensitively, skipping null entries, and returns null when none match or the
     * call fails.
     */
    @Override
    public Organization searchOrganizationByName(LogContext logContext, String url, String accessToken,
            String orgName)
    {
        SearchOrganizationByNameRequest request = new SearchOrganizationByNameRequest(accessToken, orgName);
        String internalUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Organization> orgs = WsMapperFactory.getModels(httpResponse.getResponseBody(), Organization.class);
            if(orgs != null){
                for (Organization org : orgs) {
                    if(org != null && orgName.equals(org.getName())){
                        return org;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the deleted organization as mapped from the body; null means no response or body
     * arrived.
     */
    @Override
    public Organization deleteOrganization(LogContext logContext, String url, String accessToken,
            String orgToken)
    {
        Organization org = null;
        DeleteOrganizationRequest request = new DeleteOrganizationRequest(accessToken, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            org = WsMapperFactory.getModel(httpResponse.getResponseBody(), Organization.class);
        }
        return org;
    }

    /**
     * Create followed by a lookup: when the name is already taken, the existing product is fetched
     * by name instead of failing, and in either case the product is then re-read from the full
     * product list by its token. For example, creating "App" when it exists calls
     * getProductByName, then getAllProducts, and returns the listed entry with the same token; a
     * token not found in that list gives null.
     */
    @Override
    public Product createProduct(LogContext logContext, String url, String userKey, String orgToken,
            String productName)
    {
        Product product = null;
        CreateProductRequest request = new CreateProductRequest(userKey, orgToken, productName);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            //check if product is already exists
            if(httpResponse.getResponseBody().contains("Product name occupied")){
                product = getProductByName(logContext, url, userKey, orgToken, productName);
            } else {
                product = WsMapperFactory.getModel(httpResponse.getResponseBody(), Product.class);
            }
            if(product != null){
                // This final lookup lists every product of the organization, so each successful
                // create costs at least one extra list call.
                product = getProductByToken(logContext, url, userKey, orgToken, product.getToken());
            }
        }
        return product;
    }

    /**
     * Pinned to API version 1.3 through setApiUrlWithVersion, so under the default path "base"
     * becomes "base/api/v1.3".
     */
    @Override
    public Product getProductByName(LogContext logContext, String url, String userKey, String orgToken,
            String productName)
    {
        Product product = null;
        GetProductByNameRequest request = new GetProductByNameRequest(userKey, orgToken, productName);
        String apiUrl = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            product = WsMapperFactory.getModel(httpResponse.getResponseBody(), Product.class);
        } 
        return product;
    }

    /**
     * True only when the body contains "Successfully deleted product"; the org token is also sent
     * as the ws-orgid header.
     */
    @Override
    public boolean deleteProduct(LogContext logContext, String url, String userKey, String orgToken, String productToken){
        Product product = null;
        DeleteProductRequest request = new DeleteProductRequest(userKey, orgToken, productToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null &&
                httpResponse.getResponseBody().contains("Successfully deleted product")){
            return true;
        }
        return false;
    }

    /**
     * Never returns null; a failed call or unmappable body gives an empty list, which getProduct,
     * getProject and getProductByToken then treat as no match.
     */
    @Override
    public List<Product> getAllProducts(LogContext logContext, String url, String userKey, String orgToken){
        List<Product> products = new ArrayList<>();
        GetAllProductsRequest request = new GetAllProductsRequest(userKey, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Product> productsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Product.class);
            if(productsModel != null) {
                products.addAll(productsModel);
            }
        }
        return products;
    }

    /**
     * Finds a product by listing all products and comparing tokens, costing one list call. The
     * already built API URL is passed on, and setApiUrl leaves a URL that already ends with the
     * API path unchanged, so no segment is doubled.
     */
    @Override
    public Product getProduct(LogContext logContext, String url, String userKey, String orgToken, String productToken) {
        String apiUrl = setApiUrl(url);
        List<Product> products = getAllProducts(logContext, apiUrl, userKey, orgToken);

        for (Product product : products) {
            if (product.getToken().equals(productToken)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Walks every product and lists its projects until a token matches, so a project in the last
     * of N products costs 1 + N list calls; the owning product is attached to the returned
     * project.
     */
    @Override
    public Project getProject(LogContext logContext, String url, String userKey, String orgToken, String projectToken) {
        String apiUrl = setApiUrl(url);
        List<Product> products = getAllProducts(logContext, apiUrl, userKey, orgToken);

        for (Product product : products) {
            List<Project> projects = getAllProjects(logContext, apiUrl, userKey, product.getToken());
            for (Project project : projects) {
                if (project.getToken().equals(projectToken)) {
                    project.setProduct(product);
                    return project;
                }
            }
        }

        return null;
    }
    
    /**
     * Only the product whose token equals productToken is searched. Once its projects have been
     * scanned without a name match, the method returns null at once rather than looking at later
     * products. Names are compared exactly.
     */
    @Override
    public Project getProjectByName(LogContext logContext, String url, String userKey, String orgToken,
                                    String productToken, String projectName) {
        String apiUrl = setApiUrl(url);
        List<Product> products = getAllProducts(logContext, apiUrl, userKey, orgToken);

        for (Product product : products) {
            if(product==null || product.getToken() == null || !product.getToken().equals(productToken))
                continue;

            List<Project> projects = getAllProjects(logContext, apiUrl, userKey, product.getToken());
            for (Project project : projects) {
                if (project.getName().equals(projectName)) {
                    project.setProduct(product);
                    return project;
                }
            }
            return null;
        }

        return null;
    }

    /**
     * The body is parsed as a list and only its first element is kept; an empty list or a null
     * from the mapper gives null.
     */
    @Override
    public ProjectVitals getProjectVitals(LogContext logContext, String url, String userKey, String projectToken) {
        ProjectVitals projectVitals = null;
        GetProjectVitalsRequest request = new GetProjectVitalsRequest(userKey, projectToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<ProjectVitals> projectsVitals = WsMapperFactory.getModels(httpResponse.getResponseBody(), ProjectVitals.class);
            if(projectsVitals != null && !projectsVitals.isEmpty()){
                projectVitals = projectsVitals.get(0);
            }
        }
        return projectVitals;
    }

    /**
     * When the name is taken and an org token is known, the existing project is looked up by name
     * inside the given product. Otherwise the created project is parsed and, if it has a token,
     * re-read through getProject, which scans the whole organization; that copy replaces the
     * parsed one only when it carries an id, so a failed lookup still returns the parsed project.
     */
    @Override
    public Project createProject(LogContext logContext, String url, String userKey, String productToken,
            String orgToken, String projectName)
    {
        Project project = null;
        CreateProjectRequest request = new CreateProjectRequest(userKey, productToken, projectName);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            //check if project is already exists
            if(orgToken != null && httpResponse.getResponseBody().contains("Project name occupied")){
                project = getProjectByName(logContext, url, userKey, orgToken, productToken, projectName);
            } else {
                project = WsMapperFactory.getModel(httpResponse.getResponseBody(), Project.class);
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
     * Two-step call through the API2 client: a login with the user's email and key yields a
     * session token, then a second client built with that token sends the rename. Success is
     * judged by a uuid in the returned project; every failure, including exceptions, is only
     * logged, so the caller cannot tell whether the rename happened.
     */
    @Override
    public void renameProject(LogContext logContext, String url, String userEmail, String userKey, String projectToken, String projectName) {

        try {
            // The API2 client takes the bare server URL, so API and internal segments are stripped
            // from the caller's URL first.
            String baseUrl = getAppServerUrl(url);
            MendApi2 mendApi2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(baseUrl)
                    .setProxy(wsProxy)
                    .build();

            Api2ResponseWrapper<MendSessionDto> loginResponse =
                    mendApi2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if (loginResponse != null && loginResponse.getRetVal() != null && loginResponse.getRetVal().getJwtToken() != null) {
                String jwt = loginResponse.getRetVal().getJwtToken();
                // The authenticated call uses a second client built with the session token; the
                // first client carries no token.
                mendApi2 = MendApi2.Builder.create()
                        .setJwt(jwt)
                        .setLogContext(logContext.getLogContext())
                        .setBaseUrl(baseUrl)
                        .setProxy(wsProxy)
                        .build();

                Api2ResponseWrapper<MendProjectDto> renameProjectResponse =
                        mendApi2.call(new MendRenameProjectRequest(projectToken, projectName));

                if (renameProjectResponse == null || renameProjectResponse.getRetVal() == null ||
                        renameProjectResponse.getRetVal().getUuid() == null) {
                    logger.error(logContext, "Failed to rename project");
                }
            } else {
                logger.error(logContext, "Failed to login to API v2");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to login to Core API 2.0", ex);
        }
    }

    /**
     * Same login-then-call sequence as renameProject, with success judged by a uuid in the
     * returned product and all failures only logged.
     */
    @Override
    public void renameProduct(LogContext logContext, String url, String userEmail, String userKey, String productToken, String productName) {
        
        try {
            String baseUrl = getAppServerUrl(url);
            MendApi2 mendApi2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(baseUrl)
                    .setProxy(wsProxy)
                    .build();

            Api2ResponseWrapper<MendSessionDto> loginResponse =
                    mendApi2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if (loginResponse != null && loginResponse.getRetVal() != null && loginResponse.getRetVal().getJwtToken() != null) {
                String jwt = loginResponse.getRetVal().getJwtToken();
                mendApi2 = MendApi2.Builder.create()
                        .setJwt(jwt)
                        .setLogContext(logContext.getLogContext())
                        .setBaseUrl(baseUrl)
                        .setProxy(wsProxy)
                        .build();

                Api2ResponseWrapper<MendProductDto> renameProductResponse =
                        mendApi2.call(new MendRenameProductRequest(productToken, productName));

                if (renameProductResponse == null || renameProductResponse.getRetVal() == null ||
                        renameProductResponse.getRetVal().getUuid() == null) {
                    logger.error(logContext, "Failed to rename product");
                }
            } else {
                logger.error(logContext, "Failed to login to API v2");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to login to Core API 2.0", ex);
        }
    }

    /**
     * True only when the body contains "Successfully deleted project"; the org token is sent as
     * the ws-orgid header.
     */
    @Override
    public boolean deleteProject(LogContext logContext, String url, String userKey, String orgToken,
            String productToken, String projectToken)
    {
        Product product = null;
        DeleteProjectRequest request = new DeleteProjectRequest(userKey, productToken, projectToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null &&
                httpResponse.getResponseBody().contains("Successfully deleted project")){
            return true;
        }
        return false;
    }

    /**
     * Moves a project to another product using API version 1.3; success is recognized only by the
     * exact confirmation phrase in the body.
     */
    @Override
    public boolean changeProjectAssignment(LogContext logContext, String url, String userKey, String orgToken,
            String projectToken, String newProductToken)
    {
        ChangeProjectAssignmentRequest request =
                new ChangeProjectAssignmentRequest(userKey, orgToken, projectToken, newProductToken);
        String apiUrl = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null &&
                httpResponse.getResponseBody().contains("Project assigned successfully to the new product")){
            return true;
        }
        return false;
    }

    /**
     * Lists the projects of one product without an org header; returns an empty list on any
     * failure, so callers that search it end with no match rather than an exception.
     */
    @Override
    public List<Project> getAllProjects(LogContext logContext, String url, String userKey, String prodToken){
        List<Project> projects = new ArrayList<>();
        GetAllProjectsRequest request = new GetAllProjectsRequest(userKey, prodToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Project> projectsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Project.class);
            if(projectsModel != null) {
                projects.addAll(projectsModel);
            }
        }
        return projects;
    }

    /**
     * Pinned to API version 1.3; returns an empty list when there is no response, no body or no
     * mapped list.
     */
    @Override
    public List<PolicyIssue> fetchProjectPolicyIssues(LogContext logContext, String url, String userKey, String projectToken){
        List<PolicyIssue> policyIssues = new ArrayList<>();
        FetchProjectPolicyIssuesRequest request = new FetchProjectPolicyIssuesRequest(userKey, projectToken);
        String apiUrl = setApiUrlWithVersion(url, "1.3");;
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<PolicyIssue> alertsModel =
                    WsMapperFactory.getModels(httpResponse.getResponseBody(), PolicyIssue.class);
            if(alertsModel != null) {
                policyIssues.addAll(alertsModel);
            }
        }
        return policyIssues;
    }
    
    /**
     * Delegates with API_VERSION, so this overload targets "/api/v1.4".
     */
    @Override
    public List<Alert> getProjectAlertsByType(LogContext logContext, String url, String userKey,
            GetProjectAlertsByTypeRequestParams requestParams)
    {
        return getProjectAlertsByType(logContext, url, userKey, requestParams, API_VERSION);
    }

    /**
     * A blank or whitespace apiVer falls back to the configured API path, "/api/v1.1" by default;
     * any other value is inserted as given, so "1.3" gives "/api/v1.3". Alert type, project token,
     * reachability and the fix-version flag are copied from requestParams into the request.
     */
    @Override
    public List<Alert> getProjectAlertsByType(LogContext logContext, String url, String userKey,
            GetProjectAlertsByTypeRequestParams requestParams, String apiVer)
    {
        List<Alert> alerts = new ArrayList<>();
        GetProjectAlertsByTypeRequest request = new GetProjectAlertsByTypeRequest(userKey,
                requestParams.getAlertType(), requestParams.getProjectToken(), requestParams.getReachability(),
                requestParams.getExtractFixVersionFromExtraData());
        String apiUrl;
        if(StringUtils.isNotBlankOrWhitespace(apiVer)){
            apiUrl = setApiUrlWithVersion(url, apiVer);
        } else {
            apiUrl = setApiUrl(url);
        }
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Alert> alertsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Alert.class);
            if(alertsModel != null) {
                alerts.addAll(alertsModel);
            }
        }
        return alerts;
    }

    /**
     * Lists the source files of one library within a project on the public path; empty on failure.
     */
    @Override
    public List<SourceFile> getLibrarySourceFiles(LogContext logContext, String url, String userKey, String projectToken, String libraryUuid){
        List<SourceFile> sourceFiles = new ArrayList<>();
        GetLibrarySourceFilesRequest request =
                new GetLibrarySourceFilesRequest(userKey, projectToken, libraryUuid);
        String apiUrl = setApiUrl(url);;
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<SourceFile> sourceFilesModel =
                    WsMapperFactory.getModels(httpResponse.getResponseBody(), SourceFile.class);
            if(sourceFilesModel != null) {
                sourceFiles.addAll(sourceFilesModel);
            }
        }
        return sourceFiles;
    }

    @Override
    public List<Library> getProjectHierarchy(LogContext logContext, String url, String userKey, String projectToken){
        List<Library> libraries = new ArrayList<>();
        GetProjectHierarchyRequest request = new GetProjectHierarchyRequest(userKey, projectToken);
        String apiUrl = setApiUrl(url);;
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if(librariesModel != null) {
                // Sorted by key UUID in ascending order, so callers see the same order however the
                // server ordered the libraries.
                Collections.sort(librariesModel, Comparator.comparing(Library::getKeyUuid));
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    /**
     * Asks only for the given library UUIDs, on API version 1.3; empty on failure.
     */
    @Override
    public List<Library> getProjectLibrariesInfo(LogContext logContext, String url, String userKey, String projectToken,
            Collection<String> libraryUuids)
    {
        List<Library> libraries = new ArrayList<>();
        GetProjectLibrariesInfoRequest request =
                new GetProjectLibrariesInfoRequest(userKey, projectToken, libraryUuids);
        String apiUrl = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if(librariesModel != null) {
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    /**
     * Library locations for a project on the public path; empty on failure.
     */
    @Override
    public List<Library> getProjectLibraryLocations(LogContext logContext, String url, String userKey, String projectToken){
        List<Library> libraries = new ArrayList<>();
        GetProjectLibraryLocationsRequest request =
                new GetProjectLibraryLocationsRequest(userKey, projectToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Library> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if(librariesModel != null){
                libraries.addAll(librariesModel);
            }
        }
        return libraries;
    }

    /**
     * The aggregatePolicies flag is passed straight into the request; the body is mapped to a list
     * of Policy objects, empty on failure.
     */
    @Override
    public List<Policy> getProjectPolicies(LogContext logContext, String url, String userKey, String projectToken, boolean aggregatePolicies){
        List<Policy> policies = new ArrayList<>();
        GetProjectPoliciesRequest request =
                new GetProjectPoliciesRequest(userKey, projectToken, aggregatePolicies);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if(librariesModel != null){
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    /**
     * Same pattern as getProjectPolicies at product scope, without the aggregation flag.
     */
    @Override
    public List<Policy> getProductPolicies(LogContext logContext, String url, String userKey, String productToken){
        List<Policy> policies = new ArrayList<>();
        GetProductPoliciesRequest request =
                new GetProductPoliciesRequest(userKey, productToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if(librariesModel != null){
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    /**
     * Organization-scope policy list; unlike several other org calls here, no ws-orgid header is
     * sent.
     */
    @Override
    public List<Policy> getOrganizationPolicies(LogContext logContext, String url, String userKey, String orgToken){
        List<Policy> policies = new ArrayList<>();
        GetOrganizationPoliciesRequest request =
                new GetOrganizationPoliciesRequest(userKey, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<Policy> librariesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Policy.class);
            if(librariesModel != null){
                policies.addAll(librariesModel);
            }
        }
        return policies;
    }

    /**
     * Returns the policy as sent back by the server, mapped from any non-null body; no error text
     * is checked first.
     */
    @Override
    public Policy addProjectPolicy(LogContext logContext, String url, String userKey, String projectToken,
            Policy policyToAdd) {
        Policy policy = null;
        AddProjectPolicyRequest request = new AddProjectPolicyRequest(userKey, projectToken, policyToAdd);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    /**
     * Organization-scope counterpart of addProjectPolicy with the same mapping rules.
     */
    @Override
    public Policy addOrganizationPolicy(LogContext logContext, String url, String userKey, String orgToken, Policy policyToAdd) {
        Policy policy = null;
        AddOrganizationPolicyRequest request = new AddOrganizationPolicyRequest(userKey, orgToken, policyToAdd);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    /**
     * Sends the whole policy object for update and maps the reply the same way as the add calls.
     */
    @Override
    public Policy updateOrganizationPolicy(LogContext logContext, String url, String userKey, String orgToken, Policy policyToUpdate) {
        Policy policy = null;
        UpdateOrganizationPolicyRequest request = new UpdateOrganizationPolicyRequest(userKey, orgToken, policyToUpdate);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            policy = WsMapperFactory.getModel(httpResponse.getResponseBody(), Policy.class);
        }
        return policy;
    }

    /**
     * Returns nothing; anything other than a response with a body and a code of exactly "200" is
     * logged as an error.
     */
    @Override
    public void removeOrganizationPolicies(LogContext logContext, String url, String userKey, String orgToken, Collection<Integer> policyIds) {
        RemoveOrganizationPoliciesRequest request =
                new RemoveOrganizationPoliciesRequest(userKey, orgToken, policyIds);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);

        if (httpResponse == null || httpResponse.getResponseBody() == null ||
                !"200".equals(httpResponse.getResponseCode())) {
            logger.error(logContext, "Failed to remove organization policies");
        }
    }

    /**
     * Uses API version 1.3 and succeeds on any body with a code of exactly "200"; the body content
     * itself is not examined.
     */
    @Override
    public boolean assignGlobalOrgToOrg(LogContext logContext, String url, String userKey, String orgToken,
            String globalOrgToken) {
        AssignGlobalOrgRequest request = new AssignGlobalOrgRequest(userKey, orgToken, globalOrgToken);
        String apiUrl = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null &&
                "200".equals(httpResponse.getResponseCode())) {
            return true;
        }

        logger.error(logContext, "Failed to assign global organization to organization");
        return false;
    }

    /**
     * Builds the full scan request from the connector parameters and posts it with the request's
     * own org token as the ws-orgid header. The result is only logged: exactly "200" counts as
     * accepted and any other code is a warning, while a missing response or body leaves only the
     * send chain's logs.
     */
    @Override
    public void scanRequest(LogContext logContext, String url, String userKey, String envIdentifier, ConnectorSourceControlScanRequestParams requestParams){
        SourceControlScanRequest request = createSourceControlScanRequest(logContext, userKey, envIdentifier, requestParams);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, request.getOrgToken());
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            if(!httpResponse.getResponseCode().equals("200")) {
                logger.warn(logContext,  "Failed send Scan request, response code " + httpResponse.getResponseCode());
            } else {
                logger.info(logContext, "Scan request response code " +  httpResponse.getResponseCode());
            }
        }
    }

    /**
     * Counts scan requests for an environment and state on the internal path; returns the count
     * model or null.
     */
    @Override
    public ScmScannerStateCount getScanRequestCountByState(LogContext logContext, String url, String userKey, String envId, String state){
        ScmScannerStateCount response = null;
        CountScmScannerRequestByEnvAndStateRequest request = new CountScmScannerRequestByEnvAndStateRequest(userKey,envId,state);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), ScmScannerStateCount.class);
        }
        return response;
    }

    /**
     * Reads a named queue statistic for an environment on the internal path; returns the model or
     * null.
     */
    @Override
    public QueueStatistic getQueueStatistic(LogContext logContext, String url, String userKey, String envId, String queueStatisticName){
        QueueStatistic response = null;
        QueueStatisticRequest request = new QueueStatisticRequest(userKey,envId,queueStatisticName);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), QueueStatistic.class);
        }
        return response;
    }

    /**
     * Routing rules come from the internal path; the result is a list, empty on failure.
     */
    @Override
    public List<RoutingRule> getScanRequestRoutingRules(LogContext logContext, String url, String userKey){
        GetRoutingRulesRequest request = new GetRoutingRulesRequest(userKey);
        String apiUrl = setInternalApiUrl(url);
        List<RoutingRule> rules = new ArrayList<>();
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            List<RoutingRule> rulesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), RoutingRule.class);
            if(rulesModel != null) {
                rules.addAll(rulesModel);
            }
        }
        return rules;
    }

    /**
     * The tag key enum is sent as its value string. A body containing "errorCode" counts as
     * failure and yields null instead of being mapped.
     */
    @Override
    public <T extends Model> TagsInfo addProjectTag(LogContext logContext, String url, String accessToken,
            String projectToken, EntityTagKey tagKey, String tagValue) {
        TagsInfo entityTag = null;
        String apiUrl = setApiUrl(url);
        AddProjectTagRequest request =
                new AddProjectTagRequest(accessToken, projectToken, tagKey.getValue(), tagValue);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null
                && !httpResponse.getResponseBody().contains("errorCode")){
            entityTag = WsMapperFactory.getModel(httpResponse.getResponseBody(), TagsInfo.class);
        }
        return entityTag;
    }

    /**
     * Success needs a 2xx code and a body without "errorCode"; a 200 carrying an error body still
     * returns false, and so does a 2xx with no body.
     */
    @Override
    public <T extends Model> boolean deleteProjectTag(LogContext logContext, String url, String userKey,
            String projectToken, EntityTagKey tagKey, String tagValue)
    {
        RemoveProjectTagRequest request =
                new RemoveProjectTagRequest(userKey, projectToken, tagKey.getValue(), tagValue);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        return httpResponse != null && httpResponse.getResponseCode() != null &&
                httpResponse.getResponseCode().startsWith("2") && httpResponse.getResponseBody() != null &&
                !httpResponse.getResponseBody().contains("errorCode");
    }

    /**
     * Returns null rather than an empty list when the call fails or the body reports an error.
     */
    @Override
    public <T extends Model> List<TagsInfo> getProjectTags(LogContext logContext, String url, String userKey,
            String projectToken)
    {
        List<TagsInfo> entityTagList = null;
        GetProjectTagsRequest request = new GetProjectTagsRequest(userKey, projectToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null
                && !httpResponse.getResponseBody().contains("errorCode")){
            entityTagList = WsMapperFactory.getModels(httpResponse.getResponseBody(), TagsInfo.class);
        }
        return entityTagList;
    }

    /**
     * Translates the model class into the remote entity name through WsEntityAttributesMapper and
     * the attribute enum through EntityAttributeType.getAttributeType before posting to the
     * internal path.
     */
    @Override
    public <T extends Model> EntityAttribute addEntityAttribute(LogContext logContext, String url, String accessToken,
            Class<T> entity, String entityId, EntityAttributeType attributeKey, String attributeValue)
    {
        EntityAttribute entityAttribute = null;
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        AddEntityAttributesRequest request =
                new AddEntityAttributesRequest(accessToken, entityType, entityId, attKey, attributeValue);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            entityAttribute = WsMapperFactory.getModel(httpResponse.getResponseBody(), EntityAttribute.class);
        }
        return entityAttribute;
    }

    /**
     * The response is discarded, so failures show up only in the send chain's logs.
     */
    @Override
    public <T extends Model> void deleteAllEntityAttributes(LogContext logContext, String url, String userKey,
            Class<T> entity, String entityId) {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        DeleteEntityAttributesRequest request =
                new DeleteEntityAttributesRequest(userKey, entityType, entityId);
        String apiUrl = setInternalApiUrl(url);
        sendWSRequest(logContext, apiUrl, request);                
    }

    /**
     * Deletes every value of one attribute key on an entity; like the other deletes, the response
     * is not inspected.
     */
    @Override
    public <T extends Model> void deleteEntityAttributeKey(LogContext logContext, String url, String userKey,
            Class<T> entity, String entityId, EntityAttributeType attributeKey)        
    {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        DeleteEntityAttributeKeyRequest request =
                new DeleteEntityAttributeKeyRequest(userKey, entityType, entityId, attKey);
        String apiUrl = setInternalApiUrl(url);
        sendWSRequest(logContext, apiUrl, request);       
    }

    /**
     * Deletes a single key and value pair on an entity; the response is not inspected.
     */
    @Override
    public <T extends Model> void deleteEntityAttributeByKeyValue(LogContext logContext, String url, String userKey,
            Class<T> entity, String entityId, EntityAttributeType attributeKey, String value) {
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        String attKey = EntityAttributeType.getAttributeType(attributeKey);
        DeleteEntityAttributeKeyValueRequest request =
                new DeleteEntityAttributeKeyValueRequest(userKey, entityType, entityId, attKey, value);
        String apiUrl = setInternalApiUrl(url);
        sendWSRequest(logContext, apiUrl, request);        
    }

    /**
     * Drops the success flag of getEntitiesByAttributeWithSuccessInd, so an empty list here can
     * mean either no matches or a failed call.
     */
    @Override
    public <T extends Model> List<T> getEntitiesByAttribute(LogContext logContext, String url, String userKey,
            Class<T> entity, EntityAttributeType attributeKey, String attributeValue)
    {
        return getEntitiesByAttributeWithSuccessInd(logContext, url, userKey, entity, attributeKey,
                attributeValue).getValue();
    }
    
    /**
     * Separates failed calls from empty results: the flag turns false when no response arrives,
     * when the body contains "errorCode", or when the code starts with "5". The body is still
     * handed to the mapper when it holds an error, so the list is whatever the mapper returns for
     * it; a 200 without error text gives true with the mapped list.
     */
    @Override
    public <T extends Model> Pair<Boolean, List<T>> getEntitiesByAttributeWithSuccessInd(LogContext logContext,
            String url, String userKey, Class<T> entity, EntityAttributeType attributeKey, String attributeValue)
    {
        List<T> model = new ArrayList<>();
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        String attKey = attributeKey.getValue();
        GetEntitiesByAttributeRequest request =
                new GetEntitiesByAttributeRequest(userKey, entityType, attKey, attributeValue);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        boolean success = true;
        if (httpResponse == null) {
            success = false;
        } else {
            if(httpResponse.getResponseBody() != null) {
                if(httpResponse.getResponseBody().contains("errorCode")) {
                    success = false;
                }
                model = WsMapperFactory.getModels(httpResponse.getResponseBody(), entity);
            }
            // Checked independently of the body, so a 5xx without a body still reports failure;
            // because the send chain retries 5xx replies, this sees the last attempt's code.
            if (httpResponse.getResponseCode() != null && httpResponse.getResponseCode().startsWith("5")) {
                success = false;
            }            
        }

        return new Pair<>(success, model);
    }

    /**
     * Reads every attribute of one entity from the internal path; null when nothing comes back.
     */
    @Override
    public <T extends Model> EntityAttributes getAttributesByEntity(LogContext logContext, String url, String userKey,
            Class<T> entity, String entityId)
    {
        EntityAttributes entityAttributes = null;
        String entityType = WsEntityAttributesMapper.getRemoteEntity(entity);
        GetAttributesByEntityRequest request = new GetAttributesByEntityRequest(userKey, entityType, entityId);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            entityAttributes = WsMapperFactory.getModel(httpResponse.getResponseBody(), EntityAttributes.class);
        }
        return entityAttributes;
    }

    @Override
    public RequestState getRequestState(LogContext logContext, String url, String userKey,
            GetRequestStateRequestParams requestParams) {
        RequestState requestState = null;
        // The org token from the params is used both inside the request and as the ws-orgid
        // header.
        GetRequestStateRequest request = new GetRequestStateRequest(userKey,
                requestParams.getOrgToken(), requestParams.getRequestToken());
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, requestParams.getOrgToken());
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            requestState = WsMapperFactory.getModel(httpResponse.getResponseBody(), RequestState.class);
        }
        return requestState;
    }

    /**
     * Uses the versioned internal path and returns the generic ApiResponse mapped from the body,
     * or null.
     */
    @Override
    public ApiResponse rerunPluginAuditRequest(LogContext logContext, String url, String userKey, String orgToken,
            String requestToken) {
        ApiResponse apiResponse = null;
        RerunPluginAuditRequest request = new RerunPluginAuditRequest(userKey, orgToken, requestToken);
        String apiUrl = setInternalApiUrlWithVersion(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null) {
            apiResponse = WsMapperFactory.getModel(httpResponse.getResponseBody(), ApiResponse.class);
        }
        return apiResponse;
    }

    @Override
    public ApiResponse updatePullRequestKpi(LogContext logContext, String url, String userKey, String orgToken,
            PullRequestData pullRequestData) {
        ApiResponse apiResponse = null;
        // The request is created with only the user key; the pull-request data and the fixed
        // integration type are set on it before it is serialized in the send chain.
        UpdatePullRequestKpiRequest request = new UpdatePullRequestKpiRequest(userKey);
        request.setPullRequestData(pullRequestData);
        request.setIntegrationType(GITHUB_INTEGRATION);
        String apiUrl = setInternalApiUrlWithVersion(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            apiResponse = WsMapperFactory.getModel(httpResponse.getResponseBody(), ApiResponse.class);
        }
        return apiResponse;
    }

    /**
     * Internal-path call with the org header; the agent type, agent version and configuration
     * version are all carried in the request.
     */
    @Override
    public AgentConfiguration getAgentConfiguration(LogContext logContext, String url, String userKey,
            String orgToken, String agentType, String agentVersion, String configVer)
    {
        AgentConfiguration model = null;
        GetAgentConfigurationRequest request =
                new GetAgentConfigurationRequest(userKey, orgToken, agentType, agentVersion, configVer);
        String internalApiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, internalApiUrl, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            model = WsMapperFactory.getModel(httpResponse.getResponseBody(), AgentConfiguration.class);
        }
        return model;
    }

    /**
     * Parameters arrive as org token then user key, the reverse of most methods here, while the
     * request constructor takes the user key first.
     */
    @Override
    public List<IntegrationWorkflowRule> getIntegrationWorkflowRules(LogContext logContext, String url,
            String orgToken, String userKey){
        List<IntegrationWorkflowRule> rules = new ArrayList<>();
        GetIntegrationWorkflowRulesRequest request = new GetIntegrationWorkflowRulesRequest(userKey, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<IntegrationWorkflowRule> rulesModel = WsMapperFactory.getModels(httpResponse.getResponseBody(),
                    IntegrationWorkflowRule.class);
            if (rulesModel != null) {
                rules.addAll(rulesModel);
            }
        }
        return rules;
    }

    /**
     * Wrapped in a catch-all so that any exception, including one from mapping, is logged and
     * turned into a null result.
     */
    @Override
    public SupportedFileExtensions getSupportedFileExtensions(LogContext logContext, String url, String userKey) {
        SupportedFileExtensions supportedFileExtensions = null;
        try {
            GetSupportedFileExtensionsRequest request = new GetSupportedFileExtensionsRequest(userKey);
            String apiUrl = setInternalApiUrl(url);
            HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
            if (httpResponse != null && httpResponse.getResponseBody() != null) {
                supportedFileExtensions =
                        WsMapperFactory.getModel(httpResponse.getResponseBody(), SupportedFileExtensions.class);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get supported file extensions from App. Error: " + ex.getMessage());
        }
        return supportedFileExtensions;
    }

    /**
     * The includeInHouseData flag is forwarded in the request; the body is mapped to one
     * ProjectInventory or null.
     */
    @Override
    public ProjectInventory getProjectInventory(LogContext logContext, String url, String userKey, String projectToken,
            boolean includeInHouseData)
    {
        ProjectInventory projectInventory = null;
        GetProjectInventoryRequest request = new GetProjectInventoryRequest(userKey, projectToken, includeInHouseData);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            projectInventory = WsMapperFactory.getModel(httpResponse.getResponseBody(), ProjectInventory.class);
        }
        return projectInventory;
    }

    /**
     * Best effort: every exception is caught and logged, and the outcome is logged only at debug
     * level. The log context string goes into the request body as well as the ctxId header.
     */
    @Override
    public void collectMetric(LogContext logContext, String url, String userKey, String collectorType, String freeText,
            String agentType, String agentVersion, String envIdentifier, String extraIdentifiers) {
        try {
            String type = StringUtils.isNotBlank(collectorType) ? collectorType : METRIC_COLLECTOR_TYPE;
            CollectMetricRequest request = new CollectMetricRequest(
                    logContext.getLogContext(), userKey, type, freeText, envIdentifier, agentType, agentVersion,
                    extraIdentifiers);
            String apiUrl = setInternalApiUrl(url);
            HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
            // A missing response counts as failure; a present one is judged only by a 2xx code,
            // not by its body.
            if (httpResponse != null && httpResponse.getResponseCode().startsWith("2")) {
                logger.debug(logContext, "Successfully send metric to Mend");
            } else {
                logger.debug(logContext, "Failed to send metric to Mend app");
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to send metric to Mend app. Error: " + ex.getMessage());
        }
    }

    /**
     * Probes connectivity with the supported-file-extensions request and returns the raw response.
     * It is the only caller that sets returnExceptionMessage, so a transport failure comes back as
     * an HttpResponse carrying the exception message instead of null.
     */
    @Override
    public HttpResponse validateConnection(LogContext logContext, String url, String accessToken) {
        GetSupportedFileExtensionsRequest request = new GetSupportedFileExtensionsRequest(accessToken);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, null, true);
        return httpResponse;
    }

    @Override
    public boolean isUserOrgAdmin(LogContext logContext, String url, String userKey, String orgToken) {
        // A user allowed to list all groups of the organization is treated as an org admin
        String apiUrl = setApiUrl(url);
        GetAllGroupsRequest request = new GetAllGroupsRequest(userKey, orgToken);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        return httpResponse != null && httpResponse.getResponseCode() != null &&
                httpResponse.getResponseCode().startsWith("2") &&
                (httpResponse.getResponseBody() == null || !httpResponse.getResponseBody().contains("User is not allowed"));
    }

    /**
     * Reads the organization's general settings on the public path without an org header; null
     * when nothing comes back.
     */
    @Override
    public DomainSettings getOrganizationGeneralSettings(LogContext logContext, String url, String userKey,
            String orgToken)
    {
        DomainSettings domainSettings = null;
        GetOrganizationGeneralSettings request = new GetOrganizationGeneralSettings(userKey, orgToken);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null){
            domainSettings = WsMapperFactory.getModel(httpResponse.getResponseBody(), DomainSettings.class);
        }
        return domainSettings;
    }

    /**
     * Logs success or failure at info level based on the success phrase, and returns nothing. Only
     * the first five characters of the org token appear in the log, so the token must be at least
     * five characters long.
     */
    @Override
    public void updateOrganizationGeneralSettings(
            LogContext logContext, String url, String userKey, String orgToken, Map<String, String> settings)
    {
        UpdateOrganizationGeneralSettings request =
                new UpdateOrganizationGeneralSettings(userKey, orgToken, settings);
        String apiUrl = setApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null &&
                httpResponse.getResponseBody().contains("Successfully updated general settings")){
            logger.info(logContext,
                    "Successfully updated general settings for domain: " + orgToken.substring(0, 5));
        } else {
            logger.info(logContext, "Failed to update general settings for domain: " +
                    orgToken.substring(0, 5) + ", Response: " + 
                    (httpResponse != null ? httpResponse.getResponseBody() : null));
        }
    }

    /**
     * Skips the send chain: a plain GET to the bare server URL plus "/version", with no extra
     * headers, retries or concurrency limit. For "base/api" the request goes to "base/version".
     * Only a 2xx with a body is mapped; everything else, including exceptions, yields null.
     */
    @Override
    public AppVersion getAppVersion(LogContext logContext, String url) {
        AppVersion appVersion = null;
        String apiUrl = getAppServerUrl(url) + "/version";
        try {
            logger.info(logContext, "Getting app version from: " + apiUrl);
            HttpResponse httpResponse = this.httpClient.sendGetRequest(
                    apiUrl, null, null, HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true);
            if (httpResponse != null && httpResponse.getResponseCode().startsWith("2") &&
                    httpResponse.getResponseBody() != null)
            {
                appVersion = WsMapperFactory.getModel(httpResponse.getResponseBody(), AppVersion.class);
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to get app version", ex);
        }
        return appVersion;
    }

    /**
     * The body must satisfy three checks: no "errorCode", the "newLicenseKey" field name present,
     * and the requested key itself present; a reply that echoes a different key counts as failure
     * and is logged with the body.
     */
    @Override
    public boolean updateOrganizationLicense(LogContext logContext, String url, String accessKey, String orgToken,
            String licenseKey)
    {
        UpdateOrganizationLicenseRequest request =
                new UpdateOrganizationLicenseRequest(accessKey, orgToken, licenseKey);
        String apiUrl = setInternalApiUrl(url);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null && 
                !httpResponse.getResponseBody().contains("errorCode") && 
                httpResponse.getResponseBody().contains("newLicenseKey") &&
                httpResponse.getResponseBody().contains(licenseKey)) {
            logger.info(logContext, "Successfully updated license key for org " + orgToken);
            return true;
        }

        logger.info(logContext, "Failed to update license key for org: " + orgToken + ", Response: " +
                (httpResponse != null ? httpResponse.getResponseBody() : null));
        return false;
    }

    /**
     * Three outcomes: no response or body gives an empty list, a body for which getModels returns
     * null gives null, and otherwise the parsed libraries. Callers must handle null as well as an
     * empty list; the call uses API version 1.3.
     */
    @Override
    public List<Library> getDirectDependencyVersion(LogContext logContext, String url, String accessKey,
            String orgToken, String language, String directDependency, String directVersion,
            String transitiveDependency, String transitiveVersion, String transitiveMinFixVersion) {
        List<Library> libraries = new ArrayList<>();
        GetDirectDependencyVersionRequest request = new GetDirectDependencyVersionRequest(accessKey, orgToken,
                language, directDependency, directVersion, transitiveDependency, transitiveVersion,
                transitiveMinFixVersion);
        String apiUrl = setApiUrlWithVersion(url, "1.3");
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if (httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Library> librariesModel =
                    WsMapperFactory.getModels(httpResponse.getResponseBody(), Library.class);
            if (librariesModel == null) {
                logger.error(logContext, "Failed to call the getDirectDependencyVersion API");
                return null;
            }
            libraries.addAll(librariesModel);
            logger.info(logContext, "getDirectDependencyVersion API call successful");
        }
        return libraries;
    }

    /**
     * Ignored alerts of a project on API version 1.3; empty on failure.
     */
    @Override
    public List<Alert> getProjectIgnoredAlerts(LogContext logContext, String url, String userKey, String projectToken) {
        List<Alert> alerts = new ArrayList<>();
        GetProjectIgnoredAlertsRequest request = new GetProjectIgnoredAlertsRequest(userKey, projectToken);
        String apiUrl = setApiUrlWithVersion(url, "1.3");

        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null) {
            List<Alert> alertsModel = WsMapperFactory.getModels(httpResponse.getResponseBody(), Alert.class);
            if (alertsModel != null) {
                alerts.addAll(alertsModel);
            }
        }
        return alerts;
    }

    /**
     * Uses API_VERSION, so the URL ends in "/api/v1.4". Returns false when no body arrives;
     * otherwise the flag read from the parsed response is returned.
     */
    @Override
    public Boolean isSuggestedFixReady(LogContext logContext, String wssUrl, String userKey, String projectToken) {
        IsSuggestedFixReadyRequest request = new IsSuggestedFixReadyRequest(userKey, projectToken);
        String apiUrl = setApiUrlWithVersion(wssUrl, API_VERSION);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null) {
            IsSuggestedFixReadyResponse suggestedFixReadyResponse =
                    WsMapperFactory.getModel(httpResponse.getResponseBody(), IsSuggestedFixReadyResponse.class);
            return suggestedFixReadyResponse.getSuggestedFixReady();
        }
        return false;
    }

    /**
     * Starts with an empty LinkedList for the no-response case; when a body arrives, the mapper's
     * list is returned as is and replaces that default.
     */
    @Override
    public List<SuggestedFix> getSuggestedFixes(LogContext logContext, String wssUrl, String userKey,
                                                String projectToken) {
        List<SuggestedFix> suggestedFixes = new LinkedList<>();
        GetSuggestedFixesRequest request = new GetSuggestedFixesRequest(userKey, projectToken);
        String apiUrl = setApiUrlWithVersion(wssUrl, API_VERSION);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null) {
            suggestedFixes = WsMapperFactory.getModels(httpResponse.getResponseBody(), SuggestedFix.class);
            return suggestedFixes;
        }

        return suggestedFixes;
    }

    /**
     * Entitlements are read on the internal path using the access token, domain name and org
     * token; null when nothing comes back.
     */
    @Override
    public OrganizationEntitlement getOrganizationEntitlements(LogContext logContext, String wssUrl,
            String wssAccessToken, String domainName, String orgToken) {
        OrganizationEntitlement response = null;
        GetOrganizationEntitlementsRequest request = new GetOrganizationEntitlementsRequest(
                wssAccessToken, domainName, orgToken);
        String apiUrl = setInternalApiUrl(wssUrl);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationEntitlement.class);
        }
        return response;
    }

    /**
     * The request takes the org token first and then the user key; it is sent on the public path
     * with the org header.
     */
    @Override
    public OrganizationCapabilities getOrganizationCapabilities(LogContext logContext, String wssUrl, String orgToken,
            String userKey) {
        OrganizationCapabilities response = null;
        GetOrganizationCapabilitiesRequest request = new GetOrganizationCapabilitiesRequest(
                orgToken,
                userKey);
        String apiUrl = setApiUrl(wssUrl);
        HttpResponse httpResponse = sendWSRequest(logContext, apiUrl, request, orgToken);
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            response = WsMapperFactory.getModel(httpResponse.getResponseBody(), OrganizationCapabilities.class);
        }
        return response;
    }

    /**
     * Returns the raw login wrapper so the caller can read the session token; null comes back only
     * when an exception is thrown, otherwise the wrapper is returned unchecked and callers must
     * test it and its token themselves.
     */
    @Override
    public Api2ResponseWrapper<MendSessionDto> loginCoreV2(LogContext logContext, String wssUrl, String userEmail, String userKey) {

        try {
            String baseUrl = getAppServerUrl(wssUrl);
            MendApi2 mendApi2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(baseUrl)
                    .setProxy(wsProxy)
                    .build();

            return mendApi2.call(new MendLoginRequest(userEmail, null, null, userKey));

        } catch (Exception ex) {
            logger.error(logContext, "Failed to login to Core API 2.0", ex);
        }
        return null;
    }

    /**
     * Exchanges a session token for a login at the MC service with a GET to mcUrl plus
     * "/api/mc/login" and a bearer header. A null response or a non-2xx code returns null after
     * logging, a 2xx body is deserialized with the injected JsonSerializer, and any exception ends
     * in null.
     */
    @Override
    public MergeConfidenceLoginResponse loginMergeConfidence(LogContext logContext, String mcUrl, String coreJwt) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + coreJwt);
            HttpResponse response = this.httpClient.sendGetRequest(
                    mcUrl + "/api/mc/login", null, headers,
                    HTTP_CONNECT_TIMEOUT_DEFAULT, HTTP_READ_TIMEOUT_DEFAULT, true);

            if (response == null) {
                logger.error(logContext, "Failed to login to MC - empty response");
                return null;
            }
            if (!response.getResponseCode().startsWith("2")) {
                logger.error(logContext, "Failed to login to MC - bad response code: " + response.getResponseCode() +
                        ", errorBody: " + response.getErrorBody());
                return null;
            }

            return this.jsonSerializer.deserialize(response.getResponseBody(), MergeConfidenceLoginResponse.class);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to login to MC", ex);
        }
        return null;
    }

    /**
     * Logs in first and returns null at once when no session token comes back, then builds a
     * token-bearing client for the approval call. A result counts only when it has a message and
     * additional data; otherwise null.
     */
    @Override
    public Api2ResponseWrapper<MendMessageDto> createProjectApprovalRequest(LogContext logContext, String url, String userEmail, String userKey, String projectToken,
            String elementUuid, String scanUuid, String senderName, String reason,
            String engine, String branchType) {
        try {
            String baseUrl = getAppServerUrl(url);
            MendApi2 mendApi2 = MendApi2.Builder.create()
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(baseUrl)
                    .setProxy(wsProxy)
                    .build();

            Api2ResponseWrapper<MendSessionDto> loginResponse = mendApi2.call(new MendLoginRequest(userEmail, null, null, userKey));
            if (loginResponse == null || loginResponse.getRetVal() == null || loginResponse.getRetVal().getJwtToken() == null) {
                logger.error(logContext, "Failed to login to API v2");
                return null;
            }

            mendApi2 = MendApi2.Builder.create()
                    .setJwt(loginResponse.getRetVal().getJwtToken())
                    .setLogContext(logContext.getLogContext())
                    .setBaseUrl(baseUrl)
                    .setProxy(wsProxy)
                    .build();

            // The engine and branchType strings must match constant names of Engine and BranchType
            // exactly, since valueOf throws otherwise; the outer catch turns that into a logged
            // error and a null result.
            MendCreateProjectApprovalRequest request =
                    new MendCreateProjectApprovalRequest(projectToken, elementUuid, scanUuid, reason,
                            senderName, Engine.valueOf(engine), BranchType.valueOf(branchType));

            Api2ResponseWrapper<MendMessageDto> response = mendApi2.call(request);
            if (response != null && response.getRetVal() != null && response.getRetVal().getMessage() != null &&
                    response.getAdditionalData() != null) {
                return response;
            } else {
                logger.error(logContext, "Failed to create project approval request");
                return null;
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to create project approval request", ex);
        }
        return null;
    }
    
    /**
     * Overload for calls that send no ws-orgid header and want null rather than an
     * exception-message response on failure.
     */
    private HttpResponse sendWSRequest(LogContext logContext, String url, BaseWsRequest request) {
        return sendWSRequest(logContext, url, request, null);
    }

    /**
     * Overload that adds the org header but keeps failures as null rather than exception-message
     * responses.
     */
    private HttpResponse sendWSRequest(
            LogContext logContext, String url, BaseWsRequest request, String orgToken)
    {
        return sendWSRequest(logContext, url, request, orgToken, false);
    }

    /**
     * Retry loop around sendWSRequestInner. An attempt succeeds when a response with a code
     * arrives and the code does not start with "5"; 4xx replies count as success here and are not
     * retried. Attempts stop after maxRetries + 1: with the default of 1, a 500 followed by
     * another 500 gives two posts, a 2000 ms pause between them, an error log and the second 500
     * returned.
     */
    private HttpResponse sendWSRequest(
            LogContext logContext, String url, BaseWsRequest request, String orgToken, boolean returnExceptionMessage)
    {
        HttpResponse httpResponse;
        boolean success; 
        int apiCalls = 0;
        do {
            // No pause before the first attempt; every later attempt first waits
            // sleepBetweenRetries milliseconds.
            if(apiCalls > 0) {
                logger.warn(logContext, "API call failed. Sleeping for " + sleepBetweenRetries + "ms and retrying...");
                try {
                    Thread.sleep(sleepBetweenRetries);
                } catch (Exception ex) {
                    // An interrupted wait is logged and the next attempt runs immediately.
                    logger.warn(logContext, "Thread sleep was interrupted");
                }
            }
            apiCalls++;
            httpResponse = sendWSRequestInner(logContext, url, request, orgToken, returnExceptionMessage);
            success = httpResponse != null && httpResponse.getResponseCode() != null &&
                    !httpResponse.getResponseCode().startsWith("5");
        } while(!success && apiCalls <= maxRetries);
        if(!success) {
            logger.error(logContext, "API call failed after retries.");
        }
        // Returns the last attempt's response, which may be null or a 5xx reply; each caller
        // applies its own checks to it.
        return httpResponse;
    }

    /**
     * Builds the headers and the JSON body before any lock is taken, then performs the post under
     * the semaphore or the class-wide lock. Exceptions do not propagate: they are logged and, when
     * returnExceptionMessage is set, turned into an HttpResponse carrying the message; otherwise
     * the result is null.
     */
    private HttpResponse sendWSRequestInner(
            LogContext logContext, String url, BaseWsRequest request, String orgToken, boolean returnExceptionMessage)
    {
        HttpResponse response = null;
        try {
            String requestType = request.getRequestType();
            logger.debug(logContext, "Sending request " + requestType);
            // Headers for each post: JSON content type, the log context id as ctxId, and, when
            // present and not blank, the user key and org token as ws-userkey and ws-orgid.
            Map<String, String> localHeaders = new HashMap<>();
            localHeaders.put("Content-Type", "application/json");
            if (logContext != null ) {
                localHeaders.put("ctxId", logContext.getLogContext());
            }
            if (StringUtils.isNotBlankOrWhitespace(request.getUserKey())) {
                localHeaders.put("ws-userkey", request.getUserKey());
            }
            if (StringUtils.isNotBlankOrWhitespace(orgToken)) {
                localHeaders.put("ws-orgid", orgToken);
            }
            // A serialization failure here is a Jackson JsonProcessingException, which is an
            // IOException and lands in the outer catch.
            String body = this.mapper.writeValueAsString(request);
            // Taken before waiting for the lock, so makeSynchronizedRequest can report the waiting
            // time as SYNC_TIME.
            long startSyncTime = System.currentTimeMillis();
            logger.debug(logContext, "Entering synchronized block for Mend request " + requestType);

            // With a semaphore, up to its permits run in parallel; without one, requests are
            // serialized through singleThreadLock.
            if (this.multiThreadedLock != null) {
                try {
                    // Blocks until one of the permits is free.
                    this.multiThreadedLock.acquire();
                    response = makeSynchronizedRequest(logContext, url, localHeaders, body, requestType,
                            startSyncTime, true);
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to send Mend request " + request.getRequestType(), ex);
                    if (returnExceptionMessage) {
                        response = new HttpResponse("", ex.getMessage());
                    }
                } finally {
                    // Runs in finally so a post that throws still frees its permit for other
                    // threads.
                    this.multiThreadedLock.release();
                }
            } else {
                // Held for the whole post, including the network wait, so a slow reply delays
                // every other post from instances without a semaphore.
                synchronized (singleThreadLock) {
                    try {
                        response = makeSynchronizedRequest(logContext, url, localHeaders, body, requestType,
                                startSyncTime, false);
                    } catch (Exception ex) {
                        logger.error(logContext, "Failed to send Mend request. [REQUEST_TYPE=" + request.getRequestType() + "]", ex);
                        if (returnExceptionMessage) {
                            response = new HttpResponse("", ex.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            logger.error(logContext, "Failed send Mend request", e);
            if (returnExceptionMessage) {
                response = new HttpResponse("", e.getMessage());
            }
        }
        return response;
    }

    /**
     * Runs while the caller holds a semaphore permit or the class-wide lock. It posts the body,
     * then logs one summary line with request type, call duration, response code and lock wait; an
     * error reply is detected by an "errorCode" substring and parsed into ErrorResponse for the
     * log.
     */
    private HttpResponse makeSynchronizedRequest(
            LogContext logContext, String url, Map<String, String> localHeaders, String body,
            String requestType, long startSyncTime, boolean isMultiThreadedLock)
                    throws Exception
    {
        HttpResponse response;
        // Time spent waiting for the lock: a start of 1000 and a current time of 1150 give
        // SYNC_TIME=150.
        long syncTime = (System.currentTimeMillis() - startSyncTime);
        logger.debug(logContext, "Start Mend request [REQUEST_TYPE=" + requestType +
                ";SYNC_TIME=" + syncTime + ";IS_MULTI_SYNC=" + isMultiThreadedLock + "]");
        long startApiCall = System.currentTimeMillis();
        response = this.httpClient.sendPostRequest(url, localHeaders, HTTP_CONNECT_TIMEOUT_DEFAULT,
                HTTP_READ_TIMEOUT_DEFAULT, true, body);
        long apiCallTime = (System.currentTimeMillis() - startApiCall);
        String responseCode = "N/A";
        String responseErrorMesssage = null;
        String responseErrorCode = "N/A";
        // If the error body cannot be mapped to ErrorResponse, the raw body is logged as the error
        // text instead.
        if (response != null && response.getResponseBody() != null && response.getResponseBody().contains("errorCode")) {
            ErrorResponse wsError = getWsError(response);
            if (wsError != null) {
                responseErrorMesssage = wsError.getErrorMessage();
                responseErrorCode = wsError.getErrorCode();
            } else {
                responseErrorMesssage = response.getResponseBody();
            }
        }
        if (response != null) {
            responseCode = response.getResponseCode();
        }
        String logMessage = "End Mend request [REQUEST_TYPE=" + requestType + ";RESPONSE_TIME=" + apiCallTime +
                ";RESPONSE_CODE=" + responseCode + ";SYNC_TIME=" + syncTime +
                ";IS_MULTI_SYNC=" + isMultiThreadedLock + "]";
        // Logged at info only with no error text and either a 2xx code or a null code from a
        // present response; a 404 whose body lacks "errorCode" is logged as an error with
        // RESPONSE_ERROR_CODE=N/A, and a null response as an error with RESPONSE_CODE=N/A.
        if (StringUtils.isBlankOrWhitespace(responseErrorMesssage) && (responseCode == null || responseCode.startsWith("2"))) {
            logger.info(logContext, logMessage);
        } else {
            logger.error(logContext, logMessage + " Error when calling the Mend API [RESPONSE_ERROR_CODE=" +
                    responseErrorCode + ";RESPONSE_ERROR=" + responseErrorMesssage + "]");
        }
        return response;
    }

    /**
     * Translates connector scan parameters into the wire request: routing fields go on
     * SourceControlScanRequest, the rest into a SourceControlScanParams attached to it, and each
     * input file becomes a SourceControlScanFile. Nested structures are stored as JSON strings;
     * when one fails to serialize, the error is logged and that field stays unset, so the scan
     * request is still sent.
     */
    private SourceControlScanRequest createSourceControlScanRequest(LogContext logContext, String wsUserKey,  String envIdentifier,
            ConnectorSourceControlScanRequestParams scanRequest){
        SourceControlScanRequest request = new SourceControlScanRequest(scanRequest.getAccessToken());
        // Keeps any type the request constructor already set; the type from the parameters is used
        // only when that one is null.
        if (request.getRequestType() == null) {
            request.setRequestType(scanRequest.getRequestType());
        }
        // A blank origin is ignored, leaving the request's origin as constructed.
        if (StringUtils.isNotBlank(scanRequest.getRequestOrigin())) {
            request.setRequestOrigin(scanRequest.getRequestOrigin());
        }
        // The user key is used three times: as the scan key here, in the params constructor and as
        // the service key further down.
        request.setSourceControlScanKey(wsUserKey);
        request.setEnvironmentIdentifier(envIdentifier);
        request.setGitHookType(scanRequest.getGitHookType());
        request.setRequesterEmail((scanRequest.getRequesterEmail()));
        request.setBranch(scanRequest.getBranchName());
        request.setUserEmail(scanRequest.getUserEmail());
        request.setOrgToken(scanRequest.getOrgToken());
        request.setProductToken(scanRequest.getProductToken());
        request.setProjectToken(scanRequest.getProjectToken());

        SourceControlScanParams scmScanParams = new SourceControlScanParams(scanRequest.getSecretName(),
                scanRequest.getScmApplicationId(), scanRequest.getCommitId(),
                scanRequest.getCheckRunId(), scanRequest.getUserOrgToken(), wsUserKey);
        scmScanParams.setScmInstallationId(scanRequest.getInstallationId());
        scmScanParams.setCommitUrl(scanRequest.getCommitUrl());
        scmScanParams.setOwner(scanRequest.getOwner());
        scmScanParams.setRepository(scanRequest.getRepository());
        scmScanParams.setConfigMode(scanRequest.getConfigMode());
        scmScanParams.setPrId(scanRequest.getPrId());
        scmScanParams.setSetupOrgToken(scanRequest.getSetupOrgToken());
        scmScanParams.setSarifPath(scanRequest.getSarifPath());
        scmScanParams.setCloneSubmodules(scanRequest.getCloneSubmodules());
        scmScanParams.setLlmScan(scanRequest.getLlmScan());
        scmScanParams.setMainOrgUserKey(scanRequest.getMainOrgUserKey());
        scmScanParams.setMainOrgUserEmail(scanRequest.getMainOrgUserEmail());
        // Only an explicit TRUE adds the extra commit, project, branch and admin fields; null or
        // false skips them.
        if (Boolean.TRUE.equals(scanRequest.getLlmScan())) {
            appendLlmScanParams(scanRequest, scmScanParams);
        }
        if (scanRequest.getScans() != null) {
            try {
                // The scans structure is stored as JSON in the SAST config field.
                String sastScanConfig = this.mapper.writeValueAsString(scanRequest.getScans());
                scmScanParams.setSastScanConfig(sastScanConfig);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize sast config request", ex);
            }
        }

        if (scanRequest.getSastFeatureFlags() !=null){
            try {
                String flagsAsString = mapper.writeValueAsString(scanRequest.getSastFeatureFlags());
                scmScanParams.setSastFeatureFlags(flagsAsString);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize SAST feature flags", ex);
            }
        }
            
        if(scanRequest.getHostRules() != null){
            try {
                String hostRulesJson = this.mapper.writeValueAsString(scanRequest.getHostRules());
                scmScanParams.setHostRules(hostRulesJson);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize host rules for scan request", ex);
            }
        }

        if (scanRequest.getScanTags() != null) {
            try {
                String scanTagsJson = this.mapper.writeValueAsString(scanRequest.getScanTags());
                scmScanParams.setScanTags(scanTagsJson);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize scan tags for scan request", ex);
            }
        }

        if(scanRequest.getSkipScanningStage() != null){
            try{
                String skipScanningStageJson = this.mapper.writeValueAsString(scanRequest.getSkipScanningStage());
                scmScanParams.setSkipScanningStage(skipScanningStageJson);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize skipScanningStage configuration for scan request", ex);
            }
        }

        if(scanRequest.getVersioning() != null){
            try{
                String versioningJson = this.mapper.writeValueAsString(scanRequest.getVersioning());
                scmScanParams.setVersioning(versioningJson);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize versioning for scan request", ex);
            }
        }

        if(scanRequest.getDependencyManagerFiles() != null){
            try{
                String dependencyManagerFilesJson = this.mapper.writeValueAsString(scanRequest.getDependencyManagerFiles());
                scmScanParams.setDependencyManagerFiles(dependencyManagerFilesJson);
            } catch (Exception ex) {
                logger.error(logContext, "Failed to serialize dependency manager files for scan request", ex);
            }
        }

        // Config properties always end up as JSON: absent or unserializable input becomes the
        // empty object "{}", unlike the other nested fields, which stay unset on failure.
        if (scanRequest.getConfigProperties() != null) {
            try {
                String UAConfigJson = this.mapper.writeValueAsString(scanRequest.getConfigProperties());
                scmScanParams.setConfigProperties(UAConfigJson);
            } catch (Exception ex) {
                scmScanParams.setConfigProperties("{}");
                logger.error(logContext, "Failed to serialize host rules for scan request", ex);
            }
        } else {
            scmScanParams.setConfigProperties("{}");
        }

        scmScanParams.setLogRepoCloneUrl(scanRequest.getLogRepoCloneUrl());
        scmScanParams.setLogRepoBranchName(scanRequest.getLogRepoBranchName());
        scmScanParams.setLogRepoInstallationId(scanRequest.getLogRepoInstallationId());
        scmScanParams.setIaCFramework(scanRequest.getIaCFramework());
        scmScanParams.setSastScan(scanRequest.getSastScan());
        scmScanParams.setRoutingKey(scanRequest.getRoutingKey());
        scmScanParams.setJavaVersion(scanRequest.getJavaVersion());
        scmScanParams.setIncrementalScan(scanRequest.getIncrementalScan());
        scmScanParams.setEnableSecretsScan(scanRequest.getEnableSecretsScan());
        scmScanParams.setSnippetSize(scanRequest.getSnippetSize());
        scmScanParams.setBaseBranch(scanRequest.getBaseBranch());
        scmScanParams.setDefaultBranch(scanRequest.getDefaultBranch());
        scmScanParams.setDomainUuid(scanRequest.getDomainUuid());
        scmScanParams.setApplicationName(scanRequest.getApplicationName());
        scmScanParams.setProjectName(scanRequest.getProjectName());
        // The service email is the request's user email, matching the service key taken from
        // wsUserKey below.
        scmScanParams.setUserServiceEmail(scanRequest.getUserEmail());
        scmScanParams.setUserServiceKey(wsUserKey);
        scmScanParams.setEnableReachability(scanRequest.getEnableReachability());
        scmScanParams.setPreScanBuilderEnabled(scanRequest.getPreScanBuilderEnabled());
        scmScanParams.setSourceFileScanningEnabled(scanRequest.getSourceFileScanningEnabled());
        scmScanParams.setPsbIgnoreLockFile(scanRequest.getPsbIgnoreLockFile());
        scmScanParams.setPersistVersionPSB(scanRequest.getPersistVersionPSB());
        scmScanParams.setReachabilityLanguages(scanRequest.getReachabilityLanguages());
        scmScanParams.setPreferredScanEngine(scanRequest.getPreferredScanEngine());
        scmScanParams.setUpdateLatestEngines(scanRequest.getUpdateLatestEngines());
        scmScanParams.setStrictMode(scanRequest.getStrictMode());
        scmScanParams.setReachabilityDryRun(scanRequest.getReachabilityDryRun());
        scmScanParams.setDetailedScaResultsInfo(scanRequest.getDetailedScaResultsInfo());
        scmScanParams.setLocksVerification(scanRequest.getLocksVerification());
        scmScanParams.setCollectionName(scanRequest.getCollectionName());
        scmScanParams.setScaWrapperScan(scanRequest.getScaWrapperScan());
        scmScanParams.setShouldConfigNugetFeedsWithEnvVars(scanRequest.getShouldConfigNugetFeedsWithEnvVars());
        scmScanParams.setUseGHCPersistedClone(scanRequest.getUseGHCPersistedClone());
        scmScanParams.setCustomizationRepoUrl(scanRequest.getCustomizationRepoUrl());
        scmScanParams.setCustomizationRepoBranchName(scanRequest.getCustomizationRepoBranchName());
        scmScanParams.setCustomizationRepoInstallationId(scanRequest.getCustomizationRepoInstallationId());
        // Params are attached before the file loop; the file list must be non-null, since the loop
        // iterates it directly.
        request.setSourceControlScanParams(scmScanParams);
        // Each input file keeps its download link, type and name, and is appended to the list the
        // request already holds.
        for (ConnectorSourceControlScanFileParams file : scanRequest.getFiles()) {
            SourceControlScanFile controlScanFile = new SourceControlScanFile(file.getDownloadLink(), file.getType());
            controlScanFile.setFilename(file.getFilename());
            request.getFiles().add(controlScanFile);
        }

        return request;
    }

    /**
     * Copies four extra fields used only when the LLM flag is TRUE: the earlier commit id, the
     * project UUID, the branch name and the admin email.
     */
    private static void appendLlmScanParams(ConnectorSourceControlScanRequestParams scanRequest, SourceControlScanParams scmScanParams) {
        scmScanParams.setBeforeCommitId(scanRequest.getBeforeCommitId());
        scmScanParams.setProjectUuid(scanRequest.getProjectUuid());
        scmScanParams.setBranchName(scanRequest.getBranchName());
        scmScanParams.setAdminEmail(scanRequest.getAdminEmail());
    }

    /**
     * Resolves a product by listing every product of the organization and matching the token;
     * createProduct uses it to return the listed form, and null means the token is not in the
     * list.
     */
    private Product getProductByToken(LogContext logContext, String wssUrl, String userKey, String orgToken, String productToken){

        List<Product> products = getAllProducts(logContext, wssUrl, userKey, orgToken);
        if(products != null){
            for (Product product : products) {
                if (productToken.equals(product.getToken())){
                    return product;
                }
            }
        }
        return null;
    }

    /**
     * Maps the body to ErrorResponse for the request log; null without a response or body.
     */
    private ErrorResponse getWsError(HttpResponse httpResponse) {
        if(httpResponse != null && httpResponse.getResponseBody() != null){
            return WsMapperFactory.getModel(httpResponse.getResponseBody(), ErrorResponse.class);
        }
        return null;
    }

    /**
     * Turns a base URL into the public API URL in three rewrites: a URL ending in "/api" has every
     * "/api" replaced by the API path, every internal segment is then swapped for the API path,
     * and the API path is appended if the URL does not yet end with it. With the defaults,
     * "base/api" and "base/internal" both become "base/api/v1.1", and "base" gets the suffix
     * appended to reach the same result.
     */
    private String setApiUrl(String url) {
        if (url.endsWith("/api")) {
            url = url.replace("/api", apiPath);
        }

        String apiUrl = url.replace(internalApiPath, apiPath);
        if (!apiUrl.endsWith(apiPath)) {
            apiUrl += apiPath;
        }

        return apiUrl;
    }

    /**
     * Strips segments to leave the server root for the API2 client and the version probe: every
     * "/api" is removed first, then the internal segment, then the API segment, so "base/api" and
     * "base/internal" both give "base".
     */
    private String getAppServerUrl(String url) {
        String appServerUrl = url.replace("/api", "");
        appServerUrl = appServerUrl.replace(internalApiPath, "");
        appServerUrl = appServerUrl.replace(apiPath, "");
        return appServerUrl;
    }

    /**
     * Builds the normal API URL and then swaps the configured API segment for "/api/v" plus the
     * version: with the defaults, "base" becomes "base/api/v1.1" and then "base/api/v1.3" for
     * version "1.3".
     */
    private String setApiUrlWithVersion(String url, String version) {
        String customVersionApiPath = APP_API_PATH_CUSTOM_VER + version;

        String apiUrl = setApiUrl(url);
        apiUrl = apiUrl.replace(apiPath, customVersionApiPath);

        return apiUrl;
    }

    /**
     * Replaces every "/api" with the internal segment and appends it when the result does not end
     * with it, so with the default both "base/api" and "base" give "base/internal".
     */
    private String setInternalApiUrl(String url){
        String internalApiUrl = url.replace("/api", internalApiPath);
        if(!internalApiUrl.endsWith(internalApiPath)) {
            internalApiUrl += internalApiPath;
        }
        return internalApiUrl;
    }

    /**
     * Same scheme with the versioned internal segment: with the default, "base/api" becomes
     * "base/internal/v1.0", and a URL without "/api" gets "/internal/v1.0" appended.
     */
    private String setInternalApiUrlWithVersion(String url) {
        String internalApiUrl = url.replace("/api", internalApiPathWithVersion);
        if (!internalApiUrl.endsWith(internalApiPathWithVersion)) {
            internalApiUrl += internalApiPathWithVersion;
        }
        return internalApiUrl;
    }
    
}
