/*
 * Wraps the Azure DevOps REST API and the Entra OAuth token endpoint behind typed methods. Most
 * API methods follow the same path. Each builds an endpoint URL from a configured base URL,
 * URL-encoded path segments and an api-version query. It gets a fresh header map from
 * getBasicHeaders and calls a request helper inherited from RestApiConnector. It then hands the
 * raw HttpResponse to throttledByHeaders before returning the deserialized value.
 * throttledByHeaders is the shared rate-limit path: it records Retry-After values per collection
 * in an in-memory cache that getRateLimit reads, and throws RateLimitException when a response
 * counts as throttled. The Entra credentials, timeouts and rate-limit settings are read once at
 * construction, while base URLs are read from configuration on every call.
 */
package com.valsanor.bolt.azdo.connector.impl;

import com.valsanor.bolt.azdo.connector.AzdoAuthToken;
import com.valsanor.bolt.azdo.connector.AzdoCommitStatusesDto;
import com.valsanor.bolt.azdo.connector.AzdoConnector;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAddWorkItemCommentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangeContentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangeDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangeItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitWithChangesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoConnectionDataDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateDiscussionDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateOrUpdateWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePRStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePushDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiffDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoEntraTokenResult;
import com.valsanor.bolt.azdo.connector.dto.AzdoInstalledExtensionsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoListContainer;
import com.valsanor.bolt.azdo.connector.dto.AzdoOperationDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoOperationStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPatchDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPrivateAccessTokensDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProcessTypesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectPropertiesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRateLimitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefUpdateDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefUpdateResponseDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefUpdateResultDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryCreatedResponseDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoTeamsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdatePullRequestDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryPayloadDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryResultDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequestPayloadDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequiredFieldsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemsDto;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each request goes through helpers inherited from RestApiConnector, which return a Pair of the
 * raw HttpResponse and the deserialized body. This class only shapes URLs, headers and payloads,
 * and interprets that pair.
 */
public class AzdoConnectorImpl extends RestApiConnector implements AzdoConnector {

    /**
     * Base URL keys come in key/default pairs. The getters near the end of the class look them up
     * on every request and drop a trailing slash, rather than caching them in fields.
     */
    private static final String AZDO_API_URL_KEY = "azdo.api.url";
    private static final String AZDO_API_URL_DEFAULT = "https://dev.azure.com";
    private static final String VISUALSTUDIO_API_URL_KEY = "visualstudio.api.url";
    private static final String VISUALSTUDIO_API_URL_DEFAULT = "https://app.vssps.visualstudio.com";
    private static final String EXTMGMT_API_URL_KEY = "extmgmt.api.url";
    private static final String EXTMGMT_API_URL_DEFAULT = "https://extmgmt.dev.azure.com";
    /**
     * Only isExtensionInstalled uses this pinned version; the other endpoints write their
     * api-version inline in the URL, when they send one at all.
     */
    private static final String INSTALLED_EXTENSION_API_VERSION = "7.1-preview.1";
    private static final String VSSPS_API_URL_KEY = "vssps.api.url";
    private static final String VSSPS_API_URL_DEFAULT = "https://vssps.dev.azure.com";
    /**
     * Response codes are carried as strings, so success checks compare text: okValue needs exactly
     * "200", addWorkItemComment and getWorkItems look for a leading "2", and pushFileChange needs
     * "201".
     */
    private static final String HTTP_OK = "200";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String FORM_URL_ENCODED = "application/x-www-form-urlencoded";

    private static final String ENTRA_AUTHORITY_URL_KEY = "azdo.entra.authority.url";
    private static final String ENTRA_AUTHORITY_URL_ENV_VAR_NAME = "MEND_AZDO_ENTRA_AUTHORITY_URL";
    private static final String ENTRA_AUTHORITY_URL_DEFAULT = "https://login.microsoftonline.com/common";
    private static final String ENTRA_CLIENT_ID_KEY = "azdo.entra.client.id";
    private static final String ENTRA_CLIENT_ID_ENV_VAR_NAME = "MEND_AZDO_ENTRA_CLIENT_ID";
    private static final String ENTRA_CLIENT_SECRET_KEY = "azdo.entra.client.secret";
    private static final String ENTRA_CLIENT_SECRET_ENV_VAR_NAME = "MEND_AZDO_ENTRA_CLIENT_SECRET";
    private static final String ENTRA_SCOPES_KEY = "azdo.entra.scopes";
    private static final String ENTRA_SCOPES_ENV_VAR_NAME = "MEND_AZDO_ENTRA_SCOPES";
    /**
     * Space-separated scope list used by the authorize URL and by the authorization-code exchange
     * unless configuration overrides it; it is URL-encoded as one value wherever it is sent.
     */
    private static final String ENTRA_SCOPES_DEFAULT = "offline_access"
            + " https://app.vssps.visualstudio.com/vso.profile"
            + " https://app.vssps.visualstudio.com/vso.project"
            + " https://app.vssps.visualstudio.com/vso.code_write"
            + " https://app.vssps.visualstudio.com/vso.code_status"
            + " https://app.vssps.visualstudio.com/vso.work_write"
            + " https://app.vssps.visualstudio.com/vso.extension";
    /**
     * Refresh requests always send this fixed pair and ignore the configured entraScopes, so
     * changing azdo.entra.scopes affects only new authorizations and code exchanges.
     */
    private static final String ENTRA_REFRESH_SCOPES = "offline_access https://app.vssps.visualstudio.com/.default";
    /**
     * isEntraCredentialRejected counts only these two codes as a rejection; any other failure
     * code, or no response at all, is reported as a plain failure.
     */
    private static final Set<String> ENTRA_REJECTION_STATUSES = Set.of("400", "401");
    private static final String ENTRA_TOKEN_PATH = "/oauth2/v2.0/token";
    private static final String ENTRA_AUTHORIZE_PATH = "/oauth2/v2.0/authorize";
    private static final String AZDO_WEBHOOKS_API_READ_TIMEOUT_KEY = "azdo.webhooks.api.read.timeout";
    /**
     * 30 * 1000 = 30000; used only by getWebhooks, which passes it to the base GET helper as its
     * read timeout.
     */
    private static final int AZDO_WEBHOOKS_API_READ_TIMEOUT_DEFAULT = 30 * 1000;
    private static final String AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY = "azdo.api.rate.limit.by.response.code";
    private static final String AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_ENV_VAR_NAME = "MEND_AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY";
    /**
     * When true, throttledByHeaders needs both a 429 status and a Retry-After header to throttle;
     * when false, a Retry-After header alone is enough, whatever the status.
     */
    private static final boolean AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_DEFAULT = true;
    private static final String AZDO_RATE_LIMIT_CACHE_TTL_KEY = "azdo.api.rate.limit.cache.ttl.in.seconds";
    private static final String AZDO_RATE_LIMIT_CACHE_TTL_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_CACHE_TTL_IN_SECONDS";
    /**
     * 60 * 60 = 3600 seconds, the lifetime given to the rate-limit cache, so a recorded
     * Retry-After stays readable through getRateLimit for that long.
     */
    private static final int AZDO_RATE_LIMIT_CACHE_TTL_DEFAULT = 60 * 60;
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
    /**
     * 5 * 60 = 300 seconds added to twice the Retry-After value when throttledByHeaders computes
     * the wait it reports in RateLimitException.
     */
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 5 * 60;

    private final JsonSerializer jsonSerializer;
    /**
     * Used in the constructor and again by the base-URL getters and isExtensionInstalled on each
     * request.
     */
    private ConfigurationMgr config;
    /**
     * Obtained for RestApiConnector.class rather than for this class, and protected, so subclasses
     * log through the same instance.
     */
    protected Logger logger;

    // Regular expression for System.* work item fields. Lookbehind is used to capture the key
    // but not the initial " (keys are quoted in JSON). The lookahead ensures that the word
    // following System. in the key starts with a capital letter.
    private String sanitizationRegexSystemDot = "(?<=\")(System\\.)(?=[A-Z][\\w]*\")";

    /**
     * Read once in the constructor; only getWebhooks uses it.
     */
    private int webhooksApiReadTimeout;
    /**
     * Decides which responses throttledByHeaders treats as throttled; see the default constant
     * above.
     */
    private boolean isAzdoApiRateLimitByResponseCode;
    private int rateLimitRetryAfterBuffer;
    /**
     * One AzdoRateLimitDto per collection, keyed by getAzdoRateLimitCacheKey. Only
     * throttledByHeaders writes entries and only getRateLimit reads them.
     */
    private Cache<AzdoRateLimitDto> rateLimitCache;
    /**
     * The Entra settings are final and fixed at construction. Client id and secret fall back to
     * null when not configured, and are then passed through urlEncode into every token request and
     * authorize URL.
     */
    private final String entraAuthorityUrl;
    private final String entraClientId;
    private final String entraClientSecret;
    private final String entraScopes;

    /**
     * Resolves its collaborators from the IoC container and reads every non-URL setting once. All
     * but the webhook timeout pass an extra environment-variable name to the config getter, so
     * restarting is the way to pick up a change to them.
     */
    public AzdoConnectorImpl(IocContainer ioc) {
        super(ioc);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.config = ioc.get(ConfigurationMgr.class);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RestApiConnector.class);

        this.webhooksApiReadTimeout = this.config.getInt(
                AZDO_WEBHOOKS_API_READ_TIMEOUT_KEY,
                AZDO_WEBHOOKS_API_READ_TIMEOUT_DEFAULT);
        this.isAzdoApiRateLimitByResponseCode = this.config.getBoolean(
                AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY,
                AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_DEFAULT,
                AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_ENV_VAR_NAME);
        this.rateLimitRetryAfterBuffer = config.getInt(
                AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY,
                AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT,
                AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME);
        this.entraAuthorityUrl = this.config.getString(ENTRA_AUTHORITY_URL_KEY, ENTRA_AUTHORITY_URL_DEFAULT,
                ENTRA_AUTHORITY_URL_ENV_VAR_NAME);
        this.entraClientId = this.config.getString(ENTRA_CLIENT_ID_KEY, null, ENTRA_CLIENT_ID_ENV_VAR_NAME);
        this.entraClientSecret = this.config.getString(ENTRA_CLIENT_SECRET_KEY, null, ENTRA_CLIENT_SECRET_ENV_VAR_NAME);
        this.entraScopes = this.config.getString(ENTRA_SCOPES_KEY, ENTRA_SCOPES_DEFAULT, ENTRA_SCOPES_ENV_VAR_NAME);

        CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        int cacheTtl = config.getInt(AZDO_RATE_LIMIT_CACHE_TTL_KEY, AZDO_RATE_LIMIT_CACHE_TTL_DEFAULT, AZDO_RATE_LIMIT_CACHE_TTL_ENV_VAR_NAME);
        // The TTL read just above bounds each collection's entry; entries are added only by
        // throttledByHeaders.
        rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY,
                AzdoRateLimitDto.class, 5000, cacheTtl);
    }

    /**
     * Return the user profile of the currently authenticated user.
     * API: GET https://app.vssps.visualstudio.com/_apis/profile/profiles/me
     */
    @Override
    public AzdoProfileDto getProfile(LogContext logContext, AzdoAuthToken token) {
        // Uses the VisualStudio host, not the per-organization Azure URL, so there is no
        // collection segment.
        String endpointUrl = getVisualStudioApiUrl() + "/_apis/profile/profiles/me?api-version=6.0";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProfileDto> responsePair = getForObjectWithHttpResponse(logContext, "getProfile",
                headers, endpointUrl, AzdoProfileDto.class);
        // With a null collection the throttle check can still throw RateLimitException but never
        // records anything in the rate-limit cache; getAccounts behaves the same way.
        throttledByHeaders(logContext, responsePair.getKey(), null);
        return responsePair.getValue();
    }

    /**
     * Return the AzDO accounts associated with a specific member.
     * API: GET https://app.vssps.visualstudio.com/_apis/accounts
     */
    @Override
    public AzdoAccountsDto getAccounts(LogContext logContext, AzdoAuthToken token, String memberId) {
        // memberId is appended to the query as given, without passing through urlEncode, so the
        // caller supplies a value already valid in a query string.
        String endpointUrl = getVisualStudioApiUrl() + "/_apis/accounts?api-version=6.0&memberId=" + memberId;
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoAccountsDto> responsePair = getForObjectWithHttpResponse(logContext, "getAccounts",
                headers, endpointUrl, AzdoAccountsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), null);
        return responsePair.getValue();
    }

    /**
     * Get process types.
     * API: GET https://dev.azure.com/{organization}/_apis/work/processes
     */
    public AzdoProcessTypesDto getProcessTypes(LogContext logContext, AzdoAuthToken token, String collection) {
        // Sends the same request as getProcessTypesTemplate; the two differ only in the apiType
        // string handed to the base helper.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes?api-version=6.1-preview.2";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProcessTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getProcessTypes",
                headers, endpointUrl, AzdoProcessTypesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    @Override
    public AzdoProcessTypesDto getProcessTypesTemplate(LogContext logContext, AzdoAuthToken token, String collection) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes?api-version=6.1-preview.2";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProcessTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getProcessTypesTemplate",
                headers, endpointUrl, AzdoProcessTypesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Return a list of projects in a collection of Azure DevOps.
     * API: GET https://dev.azure.com/{organization}/_apis/projects
     *
     * The result is aggregated across all pages of the response.
     */
    @Override
    public AzdoProjectsDto getProjects(LogContext logContext, AzdoAuthToken token, String collection) {
        // Unlike the other list calls, this one follows continuation tokens through
        // getAggregatePaginatedValues, so the returned DTO holds the projects from every page with
        // a summed count.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects?api-version=6.1-preview.4";

        AzdoProjectsDto resp = null;
        try {
            resp = getAggregatePaginatedValues(logContext, "getProjects", token, endpointUrl,
                    AzdoProjectsDto.class, collection);
        } catch (MalformedURLException e) {
            logger.error(logContext, e.getMessage());
        }
        return resp;
    }

    /**
     * Return properties for the specified project.
     * API: GET https://dev.azure.com/{organization}/_apis/projects/{projectId}
     */
    @Override
    public AzdoProjectDto getProject(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId) {
        // Both the collection and the project segment are URL-encoded, so a project name
        // containing spaces can be passed as is.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + StringUtils.urlEncode(projectNameOrId)
                + "?api-version=6.1-preview.4";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoProjectDto> responsePair = getForObjectWithHttpResponse(logContext, "getProject",
                headers, endpointUrl, AzdoProjectDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Queue a project creation.
     * API: POST https://dev.azure.com/{organization}/_apis/projects
     */
    @Override
    public AzdoOperationStatusDto createProject(LogContext logContext, AzdoAuthToken token, String collection,
                                                AzdoCreateProjectDto payload) {
        // The result is an operation status for the queued creation rather than the project
        // itself; getOperation reads the status of such operations.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects?api-version=6.1-preview.4";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoOperationStatusDto> responsePair = postForObjectWithHttpResponse(logContext, "createProject",
                headers, endpointUrl, payload, AzdoOperationStatusDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Queue a project deletion.
     * API: DELETE https://dev.azure.com/{organization}/_apis/projects/{projectId}
     */
    @Override
    public void deleteProject(LogContext logContext, AzdoAuthToken token, String collection, String projectId) {
        // The body is read as Object and discarded. Only the HttpResponse reaches
        // throttledByHeaders, so a rate-limited delete surfaces solely as RateLimitException.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + projectId + "?api-version=6.1-preview.4";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, Object> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteProject", headers, endpointUrl,
                null, Object.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get project properties.
     * API: GET https://dev.azure.com/{organization}/_apis/projects/{projectId}/properties
     */
    @Override
    public AzdoProjectPropertiesDto getProjectProperties(LogContext logContext, AzdoAuthToken token, String collection, String projectId) {
        // Pinned to 7.1-preview.1, a newer version than the neighbouring project endpoints use.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + StringUtils.urlEncode(projectId) + "/properties?"
                + "api-version=7.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoProjectPropertiesDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getProjectProperties", headers, endpointUrl, AzdoProjectPropertiesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the status of an operation such as project creation.
     * API: GET https://dev.azure.com/{organization}/_apis/operations/{operationId}
     */
    @Override
    public AzdoOperationDto getOperation(LogContext logContext, AzdoAuthToken token, String collection, String operationId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/operations/" + operationId + "?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoOperationDto> responsePair = getForObjectWithHttpResponse(logContext, "getOperation",
                headers, endpointUrl, AzdoOperationDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Queue a repository creation.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories
     */
    public AzdoRepositoryCreatedResponseDto createRepository(LogContext logContext, AzdoAuthToken token,
                                                   String collection, String project, AzdoCreateRepositoryDto payload) {
        // The repository is created inside the given project; the new repository's details travel
        // in the JSON payload, not the URL.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories?"
                + "api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRepositoryCreatedResponseDto> responsePair = postForObjectWithHttpResponse(logContext, "createRepository",
                headers, endpointUrl, payload, AzdoRepositoryCreatedResponseDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get repositories with supplied project name or id.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories
     */
    @Override
    public AzdoRepositoriesDto getRepositories(LogContext logContext, AzdoAuthToken token, String collection, String project) {
        // A single request with no continuation handling, in contrast to getProjects.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories?"
                + "api-version=6.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoRepositoriesDto> responsePair = getForObjectWithHttpResponse(logContext, "getRepositories",
                headers, endpointUrl, AzdoRepositoriesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Retrieve git repository.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/{repositoryId}
     */
    @Override
    public AzdoRepositoryDto getRepository(LogContext logContext, AzdoAuthToken token, String collection,
                                           String project, String repoNameOrId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRepositoryDto> responsePair = getForObjectWithHttpResponse(logContext, "getRepository",
                headers, endpointUrl, AzdoRepositoryDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Retrieve the connection data.
     * API: GET https://dev.azure.com/{organization}/_apis/connectionData
     */
    @Override
    public AzdoConnectionDataDto getConnectionData(LogContext logContext, AzdoAuthToken token, String collection) {
        // Skips throttledByHeaders and goes through okValue instead. Any non-200 status, missing
        // body or unparsable JSON yields null rather than an exception, and a Retry-After header
        // on this call is neither cached nor acted on.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/connectionData";
        return okValue(getForObjectWithHttpResponse(logContext, "getConnectionData", getBasicHeaders(token),
                endpointUrl, String.class), AzdoConnectionDataDto.class);
    }

    /**
     * Checks whether the extension is installed for Azure Devops.
     * API: GET https://extmgmt.dev.azure.com/{organization}/_apis/extensionmanagement/installedextensions
     */
    @Override
    public Boolean isExtensionInstalled(LogContext logContext, AzdoAuthToken token, String collection,
                                        String publisher, String extensionId) {
        // The extension-management host is read and trimmed here like the other base URLs, but has
        // no getter of its own.
        String endpointUrl = constructUrl(config.getString(EXTMGMT_API_URL_KEY, EXTMGMT_API_URL_DEFAULT)) +
                "/" + StringUtils.urlEncode(collection)
                + "/_apis/extensionmanagement/installedextensions?api-version=" + INSTALLED_EXTENSION_API_VERSION;
        Pair<HttpResponse, String> response = getForObjectWithHttpResponse(logContext, "isExtensionInstalled",
                getBasicHeaders(token), endpointUrl, String.class);
        // Three outcomes: null when the call fails or the body cannot be parsed, true when some
        // installed extension matches both publisher and extension id ignoring case, false
        // otherwise. For example, publisher "Acme" matches a publisherId of "acme".
        AzdoInstalledExtensionsDto installed = okValue(response, AzdoInstalledExtensionsDto.class);
        if (installed != null && installed.getValue() != null) {
            return installed.getValue().stream().anyMatch(
                    extension -> publisher.equalsIgnoreCase(extension.getPublisherId())
                            && extensionId.equalsIgnoreCase(extension.getExtensionId()));
        }
        return null;
    }

    /**
     * Retrieve git repository by its ID. Uses API version 7.1.
     * API: GET https://dev.azure.com/{organization}/_apis/git/repositories/{repositoryId}
     */
    @Override
    public AzdoRepositoryDto getRepositoryById(LogContext logContext, AzdoAuthToken token, String collection, String repoId) {
        // Same okValue path as getConnectionData. This variant addresses the repository at
        // collection level, without a project segment, and pins api-version 7.1.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoId) + "?api-version=7.1";
        return okValue(getForObjectWithHttpResponse(logContext, "getRepositoryById", getBasicHeaders(token),
                endpointUrl, String.class), AzdoRepositoryDto.class);
    }

    /**
     * Turns a raw string response into a DTO only on success. A null HttpResponse, any code other
     * than exactly "200" (201 and 204 included), a null body, or a deserialization exception each
     * give null.
     */
    private <T> T okValue(Pair<HttpResponse, String> response, Class<T> type) {
        String code = response.getKey() == null ? null : response.getKey().getResponseCode();
        if (!HTTP_OK.equals(code) || response.getValue() == null) {
            return null;
        }
        try {
            return jsonSerializer.deserialize(response.getValue(), type);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delete a repository.
     * API: DELETE https://dev.azure.com/{organization}/{project}/_apis/git/repositories/{repositoryId}
     */
    public void deleteRepo(LogContext logContext, AzdoAuthToken token, String collection, String project, String repoId) {
        // Like deleteProject, the body is ignored and nothing is returned; throttling is the only
        // outcome a caller can observe.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoId) + "?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, Object> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteRepo",
                headers, endpointUrl, null, Object.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get all teams in the collection.
     * API: GET https://dev.azure.com/{organization}/_apis/teams
     */
    public AzdoTeamsDto getCollectionTeams(LogContext logContext, AzdoAuthToken token, String collection) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/teams?api-version=6.1-preview.3";
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoTeamsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCollectionTeams",
                headers, endpointUrl, AzdoTeamsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the session tokens of a user.
     * API: GET https://vssps.dev.azure.com/{organization}/_apis/Token/SessionTokens
     */
    @Override
    public AzdoPrivateAccessTokensDto getPrivateAccessTokens(LogContext logContext, AzdoAuthToken token,
                                                             String collection) {
        // The query is fixed to one page of at most 100 rows, starting at row 1 and sorted
        // ascending, so a single call returns no more than 100 tokens. The numeric option values
        // are sent unchanged. The host is the VSSPS base URL.
        String endpointUrl = getVSSPSApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/Token/SessionTokens?displayFilterOption=1&createdByOption=3"
                + "&sortByOption=3&isSortAscending=true&startRowNumber=1&pageSize=100&api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoPrivateAccessTokensDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getPrivateAccessTokens", headers, endpointUrl, AzdoPrivateAccessTokensDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Return a list of teams for a project.
     * API: GET https://dev.azure.com/{organization}/_apis/projects/{projectId}/teams
     */
    public AzdoTeamsDto getProjectTeams(LogContext logContext, AzdoAuthToken token, String collection, String projectNameOrId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + StringUtils.urlEncode(projectNameOrId) + "/teams?"
                + "api-version=6.1-preview.3";
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoTeamsDto> responsePair = getForObjectWithHttpResponse(logContext, "getProjectTeams",
                headers, endpointUrl, AzdoTeamsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a work item.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/wit/workitems/${name of work item type}
     */
    public Pair<HttpResponse, AzdoWorkItemDto> createWorkItem(LogContext logContext, AzdoAuthToken token,
                                                              String collection, String projectNameOrId, String type,
                                                              AzdoCreateWorkItem createWorkItem) {
        // The work item type follows a literal "$", lowercased and with spaces turned into %20
        // instead of going through urlEncode; "User Story" becomes "$user%20story".
        String endpointUrl = getAzureApiUrl()
                + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitems/$"
                + type.toLowerCase().replace(" ", "%20") + "?api-version=6.1-preview.3";

        // Standard field operations come first, then the custom-field operations are appended to
        // the same list, so the list from generatePatchRequestList must accept addAll.
        List<AzdoPatchDto> payload = createWorkItem.generatePatchRequestList();
        payload.addAll(createWorkItem.customFieldGeneratePatchRequestList());

        Map<String, String> headers = getBasicHeaders(token);
        // getBasicHeaders returns a fresh map, so replacing its Content-Type affects only this
        // request; the body is a JSON Patch array, not a plain object.
        headers.put(CONTENT_TYPE_HEADER,"application/json-patch+json");

        // The System.* regex is handed to the helper with the patch list; only this call,
        // updateWorkItem and getWorkItems pass it.
        Pair<HttpResponse, AzdoWorkItemDto> responsePair = postForObjectWithHttpResponse(logContext, "createWorkItem",
                headers, endpointUrl, payload, AzdoWorkItemDto.class, sanitizationRegexSystemDot);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Returns the whole pair rather than just the DTO, so the caller can inspect the status
        // code and error body of a failed create.
        return responsePair;
    }

    /**
     * Edit a work item.
     * API: PATCH https://dev.azure.com/{organization}/{project}/_apis/wit/workitems/{id}
     */
    public AzdoWorkItemDto updateWorkItem(LogContext logContext, AzdoAuthToken token,
                                          String collection, String projectNameOrId, long workItemId,
                                          AzdoUpdateWorkItem updateWorkItem) {
        // Addressed by numeric id, with the same two-part patch list and Content-Type override as
        // createWorkItem, sent with PATCH.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitems/"
                + workItemId + "?api-version=6.1-preview.3";

        List<AzdoPatchDto> payload = updateWorkItem.generatePatchRequestList();
        payload.addAll(updateWorkItem.customFieldGeneratePatchRequestList());

        Map<String, String> headers = getBasicHeaders(token);
        headers.put(CONTENT_TYPE_HEADER,"application/json-patch+json");

        Pair<HttpResponse, AzdoWorkItemDto> responsePair = patchForObjectWithHttpResponse(logContext, "updateWorkItem",
                headers, endpointUrl, payload, AzdoWorkItemDto.class, sanitizationRegexSystemDot);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Retrieve the ids of the work items that have a given tag.
     * API: POST https://dev.azure.com/{organization}/_apis/wit/wiql
     */
    @Override
    public AzdoWorkItemQueryResultDto getWorkItemIds(LogContext logContext, AzdoAuthToken token,
                                                     String collection, String projectName, String... tagNames) {
        // The WIQL query runs at collection level; the project restriction and tags live inside
        // the generated query payload, not in the URL.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/wit/wiql?api-version=6.1-preview.2";

        Map<String, String> headers = getBasicHeaders(token);
        AzdoWorkItemQueryPayloadDto payload = AzdoWorkItemQueryPayloadDto.generateQueryPayloadWithoutIssueType(projectName, tagNames);

        Pair<HttpResponse, AzdoWorkItemQueryResultDto> responsePair = postForObjectWithHttpResponse(logContext, "getWorkItemIds",
                headers, endpointUrl, payload, AzdoWorkItemQueryResultDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get list of work items by given IDs and optionally fields.
     * The ids are requested in batches of 100.
     * API: POST https://dev.azure.com/{organization}/_apis/wit/workitemsbatch
     */
    @Override
    public List<AzdoWorkItemDto> getWorkItems(LogContext logContext, AzdoAuthToken token, String collection,
                                              AzdoWorkItemRequestPayloadDto payload) {
        // Null, not an empty list, is returned when there is nothing to ask for. Once requests are
        // made, the result is a list that may be empty.
        if (payload == null || payload.getIds() == null || payload.getIds().isEmpty()){
            return null;
        }
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/wit/workitemsbatch?api-version=6.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);

        List<Integer> workItemIdList = payload.getIds();
        List<AzdoWorkItemDto> resultList = new ArrayList<>();
        // Ids go out in slices of at most 100. For 250 ids the loop sends three requests covering
        // indexes 0-99, 100-199 and 200-249; toIndex clamps the last slice.
        for(int i=0; i<workItemIdList.size(); i+=100) {
            int toIndex = i+100;
            if (toIndex > workItemIdList.size()) {
                toIndex = workItemIdList.size();
            }
            List<Integer> currentItemIds = workItemIdList.subList(i, toIndex);
            // The caller's payload object is reused, with its ids replaced by each slice. After
            // the call it holds the last slice, a subList view of the original list, rather than
            // the full id list.
            payload.setIds(currentItemIds);
            Pair<HttpResponse, AzdoWorkItemsDto> responsePair = postForObjectWithHttpResponse(logContext, "getWorkItems",
                    headers, endpointUrl, payload, AzdoWorkItemsDto.class, sanitizationRegexSystemDot);
            // A missing response or body skips this slice and the loop continues, so the result
            // can hold fewer items than ids requested.
            if(responsePair==null || responsePair.getKey() == null || responsePair.getValue() == null){
                logger.error(logContext, "Getting work items from Azdo failed. Response was null.");
            } else {
                throttledByHeaders(logContext, responsePair.getKey(), collection);
                HttpResponse response = responsePair.getKey();
                // A non-2xx code is logged with both bodies, and the items parsed from that
                // response are still merged below.
                if (StringUtils.isBlankOrWhitespace(response.getResponseCode()) ||
                        !response.getResponseCode().startsWith("2")) {
                    logger.error(logContext, "Getting work items from Azdo failed. Status code: " +
                            response.getResponseCode() + " response body: " + response.getResponseBody() +
                            " error body: " + response.getErrorBody());
                }
                resultList.addAll(responsePair.getValue().getValue());
            }
        }

        return resultList;
    }

    /**
     * Get a list of work item types for the specified process.
     * API: GET https://dev.azure.com/{organization}/_apis/work/processes/{processTypeId}/workitemtypes
     */
    @Override
    public AzdoWorkItemTypesDto getWorkItemTypes(LogContext logContext, AzdoAuthToken token, String collection,
                                                 String processTemplateId) {
        // Addressed at collection level by process id rather than by project.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes/" + processTemplateId + "/workitemtypes?api-version=7.1-preview.2";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemTypes",
                headers, endpointUrl, AzdoWorkItemTypesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Add a work item comment.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/wit/workItems/{id}/comments
     */
    public boolean addWorkItemComment(LogContext logContext, AzdoAuthToken token, String collection,
                                      String projectNameOrId, String workItemId, String comment) {
        // The work item id is a String here, unlike the long taken by updateWorkItem. The text is
        // wrapped in an AzdoAddWorkItemCommentDto rather than sent raw.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workItems/"
                + workItemId + "/comments?api-version=6.0-preview.3";

        AzdoAddWorkItemCommentDto request = new AzdoAddWorkItemCommentDto();
        request.setText(comment);

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = postForObjectWithHttpResponse(logContext, "addWorkItemComment",
                headers, endpointUrl, request, String.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // True only when a body came back and the status code begins with "2"; a success with no
        // body counts as false.
        return responsePair.getValue() != null && responsePair.getKey() != null &&
                responsePair.getKey().getResponseCode().startsWith("2");
    }

    /**
     * Get list of webhooks configured for the given collection
     * API: GET https://dev.azure.com/{organization}/_apis/hooks/subscriptions
     */
    @Override
    public AzdoWebhooksDto getWebhooks(LogContext logContext, AzdoAuthToken token, String collection) {
        // Filtered to web-hook consumers from the tfs publisher, so other subscription kinds in
        // the collection are not listed.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions?consumerId=webHooks"
                + "&publisherId=tfs&api-version=6.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);

        // The only call that passes a read timeout, using the value fixed at construction.
        Pair<HttpResponse, AzdoWebhooksDto> responsePair = getForObjectWithHttpResponse(logContext, "getWebhooks",
                headers, endpointUrl, this.webhooksApiReadTimeout, AzdoWebhooksDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }


    /**
     * Create a webhook. The basic auth password of the consumer inputs is hidden from the logs.
     * API: POST https://dev.azure.com/{organization}/_apis/hooks/subscriptions
     */
    @Override
    public AzdoWebhookDto createWebhook(LogContext logContext, AzdoAuthToken token, String collection,
                                        AzdoCreateOrUpdateWebhookDto payload) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions?api-version=6.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);
        // tokensToHide stays null unless a non-blank password is present, so a webhook without
        // basic auth is sent with nothing masked. A null payload is passed through as is.
        List<String> tokensToHide = null;
        if (payload != null && payload.getConsumerInputs() != null
                && StringUtils.isNotBlankOrWhitespace(payload.getConsumerInputs().getBasicAuthPassword())) {
            tokensToHide = List.of(payload.getConsumerInputs().getBasicAuthPassword());
        }

        // null fills the regex slot, which only the work item calls use, ahead of the list of
        // values to hide.
        Pair<HttpResponse, AzdoWebhookDto> responsePair = postForObjectWithHttpResponse(logContext, "createWebhook",
                headers, endpointUrl, payload, AzdoWebhookDto.class, null, tokensToHide);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Update a webhook, setting the given project id on its publisher inputs.
     * API: PUT https://dev.azure.com/{organization}/_apis/hooks/subscriptions/{subscriptionId}
     */
    @Override
    public AzdoWebhookDto updateWebhook(LogContext logContext, AzdoAuthToken token, String collection,
                                        String projectId, String webhookId,
                                        AzdoCreateOrUpdateWebhookDto payload) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions/" + webhookId + "?api-version=6.1-preview.1";

        Map<String, String> headers = getBasicHeaders(token);
        // The payload is changed in place before sending, so the caller's object keeps the new
        // project id; it must carry non-null publisher inputs.
        payload.getPublisherInputs().setProjectId(projectId);
        Pair<HttpResponse, AzdoWebhookDto> responsePair = putForObjectWithHttpResponse(logContext, "updateWebhook",
                headers, endpointUrl, payload, AzdoWebhookDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Remove a webhook.
     * API: DELETE https://dev.azure.com/{organization}/_apis/hooks/subscriptions/{subscriptionId}
     */
    @Override
    public void deleteWebhook(LogContext logContext, AzdoAuthToken token, String collection, String subscriptionId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions/" + subscriptionId + "?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        // The body is read as a String and ignored; only the throttle check uses the response.
        Pair<HttpResponse, String> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteWebhook",
                headers, endpointUrl, null, String.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get a pull request's iterations.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullRequests/{pullRequestId}/iterations
     */
    @Override
    public AzdoPullRequestIterationsDto getPullRequestIterations(LogContext logContext, AzdoAuthToken token, String collection,
            String projectNameOrId, String repositoryNameOrId, String prId) {
        // Uses api-version 7, while the neighbouring pull request status endpoints use
        // 6.1-preview.1.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/"
                + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repositoryNameOrId) + "/pullRequests/" + prId + "/iterations?api-version=7";
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoPullRequestIterationsDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getPullRequestStatuses", headers, endpointUrl, AzdoPullRequestIterationsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the statuses of a pull request.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullRequests/{pullRequestId}/statuses
     */
    @Override
    public AzdoPullRequestStatusesDto getPullRequestStatuses (LogContext logContext, AzdoAuthToken token, String collection,
                                                              String projectNameOrId, String repositoryNameOrId, String prId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repositoryNameOrId) + "/pullRequests/"
                + prId + "/statuses?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestStatusesDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getPullRequestStatuses", headers, endpointUrl, AzdoPullRequestStatusesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a pull request status.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullRequests/{pullRequestId}/statuses
     */
    @Override
    public AzdoPullRequestStatusDto createPullRequestStatus(LogContext logContext, AzdoAuthToken token, String collection,
                                                            String projectNameOrId, String repositoryNameOrId,
                                                            String prId, AzdoCreatePRStatusDto payload) {
        // Posts to the same URL that getPullRequestStatuses reads.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repositoryNameOrId) + "/pullRequests/"
                + prId + "/statuses?api-version=6.1-preview.1";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestStatusDto> responsePair = postForObjectWithHttpResponse(logContext,
                "createPullRequestStatus", headers, endpointUrl, payload, AzdoPullRequestStatusDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Remove statuses from a pull request.
     * API: PATCH https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullRequests/{pullRequestId}/statuses
     *
     * @param statusIds The statuses with these ids should be removed from the PR
     */
    public void removePullRequestStatuses(LogContext logContext, AzdoAuthToken token, String collection,
                                          String projectNameOrId, String repositoryId, String prId, List<Long> statusIds) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repositoryId) + "/pullRequests/" + prId
                + "/statuses?api-version=6.0-preview.1";

        Map<String, String> headers = getBasicHeaders(token);
        headers.put(CONTENT_TYPE_HEADER, "application/json-patch+json");

        // One JSON Patch remove operation is added per id, addressed by path "/" + id; ids [3, 7]
        // give paths "/3" and "/7". An empty list still sends a request with an empty array.
        List<AzdoPatchDto> payload = new ArrayList<>();
        for (long id : statusIds) {
            payload.add(new AzdoPatchDto("remove","/" + id, null, null));
        }
        Pair<HttpResponse, Object> responsePair = patchForObjectWithHttpResponse(logContext,
                "removePullRequestStatuses", headers, endpointUrl, payload, Object.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get the content of a file given its path inside the git repo, on a given branch.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/items
     */
    @Override
    public Pair<String, String> getFileContent(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                               String repoNameOrId, String filePath, String branchName) {
        // Delegates with the BRANCH descriptor type, so branchName becomes the
        // versionDescriptor.version value.
        return getFileContent(logContext, token, collection, project, repoNameOrId, filePath,
                AzdoVersionDescriptorType.BRANCH, branchName);
    }

    /**
     * Get the content of a file given its path inside the git repo, at a given version.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/items
     */
    @Override
    public Pair<String, String> getFileContent(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                               String repoNameOrId, String filePath, AzdoVersionDescriptorType versionType, String version) {
        // A relative path gains one slash, e.g. "src/app.json" becomes "/src/app.json", and a path
        // already starting with "/" is kept. The whole path is then URL-encoded as the path query
        // value.
        if(!filePath.startsWith("/")) {
            // file path is sent with a leading slash
            filePath = "/" + filePath;
        }
        // Version type and version are appended independently: a null type or a blank version
        // drops just that parameter, so either can be given without the other.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/items"
                + "?path=" + StringUtils.urlEncode(filePath)
                + (versionType == null ? "" : "&versionDescriptor.versionType=" + StringUtils.urlEncode(versionType.getValue()))
                + (StringUtils.isBlankOrWhitespace(version) ? "" : "&versionDescriptor.version=" + StringUtils.urlEncode(version))
                + "&api-version=6.0";

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = getForObjectWithHttpResponse(logContext, "getFileContent",
                headers, endpointUrl, String.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Returns the status code with the raw body instead of a DTO, so a failed lookup reaches
        // the caller as its code plus whatever body came back.
        return new Pair<>(responsePair.getKey().getResponseCode(), responsePair.getValue());
    }

    /**
     * Create a push that includes a commit which changes one file.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pushes
     */
    @Override
    public boolean pushFileChange(LogContext logContext, AzdoAuthToken token, String collection, String project,
                               String repoNameOrId, AzdoRefDto branch, String commitMsg, String filePath, String fileContent,
                               AzdoFileContentType contentType, AzdoFileChangeType fileChangeType) {
        if(!filePath.startsWith("/")) {
            // file path is sent with a leading slash
            filePath = "/" + filePath;
        }
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/pushes?api-version=6.0";

        // Builds a push with exactly one ref update, one commit and one file change, each held in
        // an immutable singleton list.
        AzdoCreatePushDto request = new AzdoCreatePushDto();
        AzdoRefUpdateDto azdoRefUpdateDto = new AzdoRefUpdateDto();
        azdoRefUpdateDto.setName(branch.getName());
        // The branch's current object id is sent as the old id of the ref update, so the push is
        // based on the commit the caller last read for that branch.
        azdoRefUpdateDto.setOldObjectId(branch.getObjectId());
        request.setRefUpdates(Collections.singletonList(azdoRefUpdateDto));
        AzdoCommitWithChangesDto azdoCommitWithChangesDto = new AzdoCommitWithChangesDto();
        azdoCommitWithChangesDto.setComment(commitMsg);
        AzdoCommitChangeDto azdoCommitChangeDto = new AzdoCommitChangeDto();
        azdoCommitChangeDto.setChangeType(fileChangeType.getValue());
        AzdoCommitChangeItemDto azdoCommitChangeItemDto = new AzdoCommitChangeItemDto();
        azdoCommitChangeItemDto.setPath(filePath);
        azdoCommitChangeDto.setItem(azdoCommitChangeItemDto);
        AzdoCommitChangeContentDto azdoCommitChangeContentDto = new AzdoCommitChangeContentDto();
        azdoCommitChangeContentDto.setContent(fileContent);
        // The content type is optional; when null, the field is left unset on the content DTO.
        if(contentType!=null) {
            azdoCommitChangeContentDto.setContentType(contentType.getValue());
        }
        azdoCommitChangeDto.setNewContent(azdoCommitChangeContentDto);
        azdoCommitWithChangesDto.setChanges(Collections.singletonList(azdoCommitChangeDto));
        request.setCommits(Collections.singletonList(azdoCommitWithChangesDto));

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = postForObjectWithHttpResponse(logContext, "pushFileChange",
                headers, endpointUrl, request, String.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Only a 201 counts as success; any other code, including 200, returns false.
        return responsePair.getValue() != null && responsePair.getKey() != null &&
                "201".equals(responsePair.getKey().getResponseCode());
    }

    /**
     * Get a list of branch refs that match a filter.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/refs
     */
    public AzdoRefsDto getRefs(LogContext logContext, AzdoAuthToken token, String collection, String project,
                               String repoNameOrId, String branchName) {
        // branchName is sent as a filter, so the result may list several matching refs.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/refs?filter=" + StringUtils.urlEncode(branchName)
                + "&api-version=6.0";

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRefsDto> responsePair = getForObjectWithHttpResponse(logContext, "getRefs",
                headers, endpointUrl, AzdoRefsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Delete a branch ref.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/refs
     */
    public boolean deleteRef(LogContext logContext, AzdoAuthToken token, String collection, String project,
                             String repoNameOrId, AzdoRefDto branch) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/refs?api-version=6.0";

        AzdoRefUpdateDto azdoRefUpdateDto = new AzdoRefUpdateDto();
        azdoRefUpdateDto.setName(branch.getName());
        azdoRefUpdateDto.setOldObjectId(branch.getObjectId());
        azdoRefUpdateDto.setNewObjectId("0000000000000000000000000000000000000000");

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRefUpdateResponseDto> responsePair = postForObjectWithHttpResponse(logContext, "deleteRef",
                headers, endpointUrl, Collections.singletonList(azdoRefUpdateDto), AzdoRefUpdateResponseDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Only the first result in the response decides the outcome, and its success flag must be
        // a non-null true. An empty or missing result list returns false.
        if (responsePair.getValue() != null && responsePair.getValue().getValue() != null &&
                !responsePair.getValue().getValue().isEmpty()) {
            AzdoRefUpdateResultDto azdoRefUpdateResultDto = responsePair.getValue().getValue().get(0);
            return azdoRefUpdateResultDto != null && azdoRefUpdateResultDto.getSuccess() != null && azdoRefUpdateResultDto.getSuccess();
        }
        return false;
    }

    /**
     * Get a list of commits in a branch.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits
     */
    public AzdoCommitsDto getCommits(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                     String repoNameOrId, String branchName) {
        // First step of an overload chain: this one sets max to null, the next fixes the
        // descriptor type to BRANCH, and the last builds the URL.
        return getCommits(logContext, token, collection, project, repoNameOrId, branchName, null);
    }

    /**
     * Get a list of at most 'max' commits in a branch.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits
     */
    public AzdoCommitsDto getCommits(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                     String repoNameOrId, String branchName, Integer max) {
        return getCommits(logContext, token, collection, project, repoNameOrId,
                AzdoVersionDescriptorType.BRANCH, branchName, max);
    }

    /**
     * Get a list of at most 'max' commits from a given version descriptor.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits
     */
    public AzdoCommitsDto getCommits(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                     String repoNameOrId, AzdoVersionDescriptorType versionType, String version, Integer max) {
        // Optional parts are appended only when present. With version "main" and max 5, the URL
        // ends in "&searchCriteria.itemVersion.version=main&searchCriteria.$top=5", after the
        // versionType parameter when a type is given. max is written as a plain number, and null
        // omits the limit.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/commits?api-version=6.0"
                + (versionType == null ? "" : "&searchCriteria.itemVersion.versionType=" + StringUtils.urlEncode(versionType.getValue()))
                + (StringUtils.isBlankOrWhitespace(version) ? "" : "&searchCriteria.itemVersion.version=" + StringUtils.urlEncode(version))
                + (max == null ? "" : "&searchCriteria.$top=" + max);

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommits",
                headers, endpointUrl, AzdoCommitsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get a commit object.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits/{commitId}
     */
    public AzdoCommitDto getCommit(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                   String repoNameOrId, String commitId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/commits/"
                + commitId + "?api-version=6.0";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommit",
                headers, endpointUrl, AzdoCommitDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get only changes for a commit.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits/{commitId}/changes
     */
    public AzdoCommitChangesDto getCommitChanges(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                                 String repoNameOrId, String commitId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/commits/"
                + commitId + "/changes?api-version=6.0";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitChangesDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommitChanges",
                headers, endpointUrl, AzdoCommitChangesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the diff between a base version and a target version.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/diffs/commits
     */
    public AzdoDiffDto getDiff(LogContext logContext, AzdoAuthToken token, String collection, String project,
                               String repoNameOrId, String baseVersion, AzdoVersionDescriptorType baseVersionType,
                               String targetVersion, AzdoVersionDescriptorType targetVersionType) {
        // Base and target each contribute up to two optional parameters, dropped when the type is
        // null or the version blank. The slash after diffs/commits is part of the sent path.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/diffs/commits/?api-version=6.0"
                + (baseVersionType == null ? "" : "&baseVersionType=" + StringUtils.urlEncode(baseVersionType.getValue()))
                + (StringUtils.isBlankOrWhitespace(baseVersion) ? "" : "&baseVersion=" + StringUtils.urlEncode(baseVersion))
                + (targetVersionType == null ? "" : "&targetVersionType=" + StringUtils.urlEncode(targetVersionType.getValue()))
                + (StringUtils.isBlankOrWhitespace(targetVersion) ? "" : "&targetVersion=" + StringUtils.urlEncode(targetVersion));

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiffDto> responsePair = getForObjectWithHttpResponse(logContext, "getDiff",
                headers, endpointUrl, AzdoDiffDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * List pull requests, optionally filtered by status, target and source ref names.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullrequests
     */
    public AzdoPullRequestsDto getPullRequests(LogContext logContext, AzdoAuthToken token, String collection,
                                               String project, String repoNameOrId, AzdoPullRequestStatusType statusType,
                                               String targetRefName, String sourceRefName) {
        // The status value is appended without URL encoding, while the two ref names go through
        // urlEncode and are dropped when blank.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/pullrequests?api-version=6.0"
                + (statusType == null ? "" : "&searchCriteria.status=" + statusType.getValue())
                + (StringUtils.isBlankOrWhitespace(targetRefName) ? "" : "&searchCriteria.targetRefName=" + StringUtils.urlEncode(targetRefName))
                + (StringUtils.isBlankOrWhitespace(sourceRefName) ? "" : "&searchCriteria.sourceRefName=" + StringUtils.urlEncode(sourceRefName));

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoPullRequestsDto> responsePair = getForObjectWithHttpResponse(logContext, "getPullRequests",
                headers, endpointUrl, AzdoPullRequestsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a pull request.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullrequests
     */
    public AzdoPullRequestDto createPullRequest(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                                String repoNameOrId, String sourceRefName, String targetRefName,
                                                String title, String description) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/pullrequests?api-version=6.0";

        // AzdoPullRequestDto is reused as the request body, with only the title, the description
        // and the two ref names filled in.
        AzdoPullRequestDto request = new AzdoPullRequestDto();
        request.setTitle(title);
        request.setDescription(description);
        request.setTargetRefName(targetRefName);
        request.setSourceRefName(sourceRefName);

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestDto> responsePair = postForObjectWithHttpResponse(logContext, "createPullRequest",
                headers, endpointUrl, request, AzdoPullRequestDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Update the title, description and status of a pull request.
     * API: PATCH https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullrequests/{pullRequestId}
     */
    public AzdoPullRequestDto updatePullRequest(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                                String repoNameOrId, String pullRequestId, String title, String description,
                                                AzdoPullRequestStatusType statusType) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/pullrequests/" + pullRequestId + "?api-version=6.0";

        AzdoUpdatePullRequestDto request = new AzdoUpdatePullRequestDto();
        request.setTitle(title);
        request.setDescription(description);
        // statusType is required here: its value is read without a null check, so every update
        // also sets the status.
        request.setStatus(statusType.getValue());
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestDto> responsePair = patchForObjectWithHttpResponse(logContext, "updatePullRequest",
                headers, endpointUrl, request, AzdoPullRequestDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get a list of commits for a pull request.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/pullrequests/{pullRequestId}/commits
     */
    public AzdoCommitsDto getPullRequestCommits(LogContext logContext, AzdoAuthToken token, String collection, String project,
                                                String repoNameOrId, String pullRequestId, Integer max) {
        // Here the limit parameter is named $top directly, not searchCriteria.$top as in
        // getCommits.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/pullrequests/" + pullRequestId
                + "/commits?api-version=6.0" + (max == null ? "" : "&$top=" + max);

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitsDto> responsePair = getForObjectWithHttpResponse(logContext, "getPullRequestCommits",
                headers, endpointUrl, AzdoCommitsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get all comment threads for a commit.
     * API: GET https://dev.azure.com/{organization}/_apis/discussion/threads
     */
    public AzdoDiscussionsDto getCommitComments(LogContext logContext, AzdoAuthToken token, String collection,
                                                    String projectId, String repoId, String commitId) {
        // The commit is identified by an artifact URI whose three ids are joined with
        // already-encoded slashes; the complete URI is then passed through urlEncode as one query
        // value. This GET sends no api-version parameter.
        String artifactUri = "vstfs:///Git/Commit/" + projectId + "%2F" + repoId + "%2F" + commitId;
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads?artifactUri=" + StringUtils.urlEncode(artifactUri);

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommitComments",
                headers, endpointUrl, AzdoDiscussionsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a new comment thread.
     * API: POST https://dev.azure.com/{organization}/_apis/discussion/threads
     */
    public AzdoDiscussionDto createCommitComment(LogContext logContext, AzdoAuthToken token, String collection, String projectId,
                                                 String repoId, String commitId, String comment) {
        // Built the same way as in getCommitComments, so a created thread is attached to the
        // artifact URI those reads query.
        String artifactUri = "vstfs:///Git/Commit/" + projectId + "%2F" + repoId + "%2F" + commitId;
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads?api-version=6.0-preview";

        // The new thread starts with exactly one comment holding the given text.
        AzdoCreateDiscussionDto request = new AzdoCreateDiscussionDto();
        request.setId(-1);
        request.setArtifactUri(artifactUri);
        AzdoDiscussionCommentDto azdoCommentDto = new AzdoDiscussionCommentDto();
        azdoCommentDto.setContent(comment);
        request.setComments(Collections.singletonList(azdoCommentDto));

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionDto> responsePair = postForObjectWithHttpResponse(logContext, "createCommitComment",
                headers, endpointUrl, request, AzdoDiscussionDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Update a comment for a comment thread.
     * API: PATCH https://dev.azure.com/{organization}/_apis/discussion/Threads/
     * {discussionId}/Comments/{commentId}
     */
    public AzdoDiscussionCommentDto updateCommitComment (LogContext logContext, AzdoAuthToken token, String collection,
                                   String threadId, String commentId, String comment) {
        // The thread and comment ids appear only in the path; the body carries just the new
        // content.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads/" + threadId + "/Comments/"
                + commentId + "?api-version=6.0-preview";

        AzdoDiscussionCommentDto request = new AzdoDiscussionCommentDto();
        request.setContent(comment);
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionCommentDto> responsePair = patchForObjectWithHttpResponse(logContext, "updateCommitComment",
                headers, endpointUrl, request, AzdoDiscussionCommentDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the fields of a particular work item type.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/wit/workitemtypes/{type}/fields
     */
    @Override
    public AzdoWorkItemRequiredFieldsDto getWorkItemFields(LogContext logContext, AzdoAuthToken token, String collection,
                                     String projectNameOrId, String workItemNameOrRefName) {
        // Spaces in the type name become %20 but case is kept, unlike createWorkItem, which also
        // lowercases.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitemtypes/"
                + workItemNameOrRefName.replace(" ", "%20") + "/fields?api-version=7.0";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemRequiredFieldsDto> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemFields",
                headers, endpointUrl, AzdoWorkItemRequiredFieldsDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Returns custom states
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/wit/workitemtypes/{type}/states
     * @param logContext logs Context
     * @param token user token
     * @param collection collection name
     * @param projectNameOrId project name or id
     * @param workItemType Epic, User Story, Bug etc
     * @return List of states
     */
    @Override
    public AzdoWorkItemCustomStates getWorkItemStates(LogContext logContext, AzdoAuthToken token, String collection,
                                                      String projectNameOrId, String workItemType) {
        // Uses the same type-name handling as getWorkItemFields.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitemtypes/"
                + workItemType.replace(" ", "%20") + "/states?api-version=7.0";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemCustomStates> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemStates",
                headers, endpointUrl, AzdoWorkItemCustomStates.class );
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Sets the project description ReadMe (Add a repository to the READ ME AzDO API menu)
     * API: PATCH https://dev.azure.com/{organization}/_apis/Settings/project/{projectId}/Entries/host
     * @param logContext log Context
     * @param token user token
     * @param collectionName collection name
     * @param projectId project id
     * @param repoId repository id
     */
    public void setProjectDescriptionReadMe(LogContext logContext, AzdoAuthToken token, String collectionName, String projectId, String repoId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName)
                + "/_apis/Settings/project/" + projectId + "/Entries/host?api-version=6.0-preview";
        Map<String, String> headers = getBasicHeaders(token);
        // The JSON body is assembled by string concatenation around a single key, with repoId
        // placed inside the quotes as given.
        String payload =  "{ \"VersionControl/ProjectOverview/DefaultRepository\":\"" + repoId + "\" }";

        // This helper returns only the HttpResponse, which goes straight to the throttle check;
        // the method returns nothing.
        HttpResponse response = patchWithEmptyHttpResponse(logContext, "setProjectDescriptionReadMe", headers, endpointUrl, payload);
        throttledByHeaders(logContext, response, collectionName);
    }

    /**
     * Get the statuses of a commit.
     * API: GET https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits/{commitId}/statuses
     */
    @Override
    public AzdoCommitStatusesDto getCommitStatuses(LogContext logContext, AzdoAuthToken token, String collectionName,
                                            String projectNameOrId, String repoNameOrId, String commitId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName) + "/"
                + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/commits/" + commitId + "/statuses?api-version=7.0";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitStatusesDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommitStatuses",
                headers, endpointUrl, AzdoCommitStatusesDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collectionName);
        return responsePair.getValue();
    }

    /**
     * Create a status on a commit.
     * API: POST https://dev.azure.com/{organization}/{project}/_apis/git/repositories/
     * {repositoryId}/commits/{commitId}/statuses
     */
    @Override
    public AzdoCommitStatusDto createCommitStatus(LogContext logContext, AzdoAuthToken token, String collectionName, String projectNameOrId,
                                                  String repoNameOrId, String commitId, AzdoCommitStatusDto request) {
        // Same URL as getCommitStatuses; the caller's status DTO is posted unchanged.
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName) + "/"
                + StringUtils.urlEncode(projectNameOrId) + "/_apis/git/repositories/"
                + StringUtils.urlEncode(repoNameOrId) + "/commits/" + commitId + "/statuses?api-version=7.0";

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoCommitStatusDto> responsePair = postForObjectWithHttpResponse(logContext, "createCommitStatus",
                headers, endpointUrl, request, AzdoCommitStatusDto.class );
        throttledByHeaders(logContext, responsePair.getKey(), collectionName);
        return responsePair.getValue();
    }

    /**
     * Get cached information about rate limit
     * @param collectionName collection name
     */
    public AzdoRateLimitDto getRateLimit(LogContext logContext, String collectionName) {
        // Reads only what throttledByHeaders stored for this collection. The result is null when
        // no Retry-After has been recorded for it, or when the entry has outlived the cache TTL.
        return rateLimitCache.get(logContext, getAzdoRateLimitCacheKey(collectionName));
    }

    /**
     * Accumulate values from paginated AZDO requests.
     * @param endpointUrlString The first part of the URL before adding continuation token
     * @param rClass DTO class of each page's response
     * @param <T> The DTO class extending AzdoListContainer
     * @return A DTO representing the aggregate response
     * @throws MalformedURLException if a page URL is malformed
     */
    private <T extends AzdoListContainer> T getAggregatePaginatedValues(LogContext logContext, String apiType, AzdoAuthToken token, String endpointUrlString, Class<T> rClass, String collectionName)
            throws MalformedURLException {
        // Headers are built once and reused for every page.
        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, T> aggregate = null;

        HttpResponse httpResponse = null;
        // Parsed once up front, so a malformed endpoint fails before any request is made; each
        // later page replaces this URL.
        URL endpointUrl = new URL(endpointUrlString);

        // A do-while loop, so the first page is always requested; httpResponse is still null on
        // the first pass, which skips the query rewrite.
        do {
            if (httpResponse != null &&
                    httpResponse.getHeaders() != null && httpResponse.getHeaders().containsKey("x-ms-continuationtoken")) {
                String query = endpointUrl.getQuery();
                Map<String, String> queryMap = new HashMap<>();
                // The current query is split into name/value pairs on "&" and "=", and each
                // section needs a value part. The new continuation token then overwrites any
                // earlier continuationToken entry, so each URL carries only the latest token.
                String[] qSections = query.split("&");
                for (String section : qSections) {
                    String[] parts= section.split("=");
                    queryMap.put(parts[0], parts[1]);
                }
                queryMap.put("continuationToken", httpResponse.getHeaders().get("x-ms-continuationtoken").get(0));
                String queryStr = "";
                // HashMap iteration decides the parameter order, which may differ from the
                // original. For example, "api-version=6.1-preview.4" with token "abc" yields those
                // two pairs joined by "&", and the leading "&" is then removed.
                for (Map.Entry<String, String> entry: queryMap.entrySet()) {
                    queryStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
                queryStr = queryStr.substring(1);
                // The URL is rebuilt from protocol, authority and path, and the old query is dropped.
                // Any port or user info in the configured base URL is carried over to later
                // pages.
                endpointUrl = new URL(endpointUrl.getProtocol() + "://" + endpointUrl.getAuthority() +
                        endpointUrl.getFile().split("\\?")[0] + "?" + queryStr);
            }
            Pair<HttpResponse, T> responsePair = getForObjectWithHttpResponse(logContext, apiType,
                    headers, endpointUrl.toString(), rClass);
            httpResponse = responsePair.getKey();
            throttledByHeaders(logContext, responsePair.getKey(), collectionName);
            // The first page becomes the aggregate as is, and later pages append their items and
            // add their counts; counts of 100 and 37 give 137. A page without a body adds nothing,
            // but its continuation header still keeps the loop going.
            if (aggregate != null && aggregate.getValue() != null) {
                if (responsePair.getValue() != null && responsePair.getValue().getValue() != null) {
                    aggregate.getValue().getValue().addAll(responsePair.getValue().getValue());
                    aggregate.getValue().setCount(aggregate.getValue().getCount() + responsePair.getValue().getCount());
                }
            } else {
                // Also reached when the aggregate so far has no body, in which case the current
                // page replaces it.
                aggregate = responsePair;
            }
        } while (httpResponse.getHeaders() != null && httpResponse.getHeaders().containsKey("x-ms-continuationtoken"));

        if (aggregate != null) {
            return aggregate.getValue();
        } else {
            return null;
        }
    }

    /**
     * One cache entry per collection name: "myorg" maps to the key
     * "azdoRateLimit_collection_myorg".
     */
    private String getAzdoRateLimitCacheKey(String collectionName) {
        return "azdoRateLimit_collection_" + collectionName;
    }

    /**
     * Check rate limit headers to identify if a request was classified rate limited by AZDO.
     * If so, store current rate limit information in the cache.
     * @param logContext System metadata
     * @param httpResponse The response received after requesting an AZDO API
     * @param collectionName The name of the collection
     * @return A boolean indicating if a rate limit response was received
     */
    @SneakyThrows
    private boolean throttledByHeaders(LogContext logContext, HttpResponse httpResponse, String collectionName) {
        // A response without headers is never treated as throttled, whatever its status code.
        if(httpResponse.getHeaders() == null) {
            return false;
        }
        boolean shouldThrottle;
        // Retry-After is parsed first because both the throttle decision and the cache write
        // depend on it.
        Integer retryAfter = getRetryAfter(logContext, httpResponse);
        // In the default mode, a 429 without Retry-After does not throttle, and neither does
        // Retry-After on any other status.
        if (isAzdoApiRateLimitByResponseCode) {
            shouldThrottle = "429".equals(httpResponse.getResponseCode()) && retryAfter != null;
        } else {
            shouldThrottle = retryAfter != null;
        }
        // The value is cached whenever Retry-After is present and a collection is known, even if
        // the response does not throttle, so getRateLimit can report it.
        if(retryAfter != null && collectionName != null) {
            logger.info(logContext, "Azdo responded with Retry-After header and value of: " + retryAfter
                    + ", responseCode: " + httpResponse.getResponseCode());
            rateLimitCache.put(logContext, getAzdoRateLimitCacheKey(collectionName),
                    new AzdoRateLimitDto(retryAfter));
        }
        // A zero or negative Retry-After marks the response as throttled but does not throw; the
        // method returns true instead.
        if (shouldThrottle && retryAfter > 0) {
            // The wait is twice the server's value plus the buffer: Retry-After 10 with the
            // default buffer of 300 gives 300 + 10 * 2 = 320 seconds, carried both in the
            // exception and in its message.
            int waitTimeWithBuffer = rateLimitRetryAfterBuffer + retryAfter * 2;
            // Lombok's @SneakyThrows lets this leave the method without a throws clause. No method
            // in this class catches it, so it propagates straight out of whichever API method made
            // the request.
            throw new RateLimitException("Rate limit occurred - waiting at least "
                    + waitTimeWithBuffer + " seconds before next retry", waitTimeWithBuffer);
        }

        // Reached without an exception only when the response is not throttling or Retry-After is
        // not positive; every caller in this class ignores the returned value.
        return shouldThrottle;
    }

    private Integer getRetryAfter(LogContext logContext, HttpResponse httpResponse) {
        // Only the first Retry-After value is read, as whole seconds. A non-numeric value is
        // logged and treated as absent.
        if(httpResponse.getHeaders() != null && httpResponse.getHeaders().containsKey("Retry-After")) {
            try {
                return Integer.parseInt(httpResponse.getHeaders().get("Retry-After").get(0));
            } catch (NumberFormatException e) {
                logger.error(logContext, "There was a problem parsing the Header response.");
                return null;
            }
        } else {
            return null;
        }
    }

    private String constructUrl(String baseUrl) {
        // strip a trailing slash, keeping single-character values as they are
        if (baseUrl != null && baseUrl.length() > 1 && baseUrl.endsWith("/")) {
            baseUrl =  baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    /**
     * Configuration is read on every call, so each request uses the current value of the base URL
     * key.
     */
    private String getAzureApiUrl () {
        String baseUrl = config.getString(AZDO_API_URL_KEY, AZDO_API_URL_DEFAULT);
        return constructUrl(baseUrl);
    }

    private String getVisualStudioApiUrl () {
        String baseUrl = config.getString(VISUALSTUDIO_API_URL_KEY, VISUALSTUDIO_API_URL_DEFAULT);
        return constructUrl(baseUrl);
    }

    private String getVSSPSApiUrl () {
        String baseUrl = config.getString(VSSPS_API_URL_KEY, VSSPS_API_URL_DEFAULT);
        return constructUrl(baseUrl);
    }

    /**
     * A new mutable map is built on every call, so methods can override Content-Type without
     * touching other requests. The auth header name and value come from generateAuthHeader.
     */
    private Map<String, String> getBasicHeaders(AzdoAuthToken token) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        Pair<String,String> authPair = generateAuthHeader(token);
        headers.put(authPair.getKey(), authPair.getValue());
        return headers;
    }

    // ------ Entra token endpoints ------

    @Override
    public AzdoEntraTokenResult refreshEntraToken(LogContext logContext, String refreshToken) {
        // The refresh token is URL-encoded into the grant parameters. The result is returned
        // whole, failure details included, unlike exchangeEntraCode.
        return requestEntraToken(logContext, "refreshEntraToken",
                "grant_type=refresh_token&refresh_token=" + StringUtils.urlEncode(refreshToken),
                ENTRA_REFRESH_SCOPES);
    }

    @Override
    public AzdoEntraTokenDto exchangeEntraCode(LogContext logContext, String code, String codeVerifier, String redirectUri) {
        // Sends the PKCE verifier and the redirect URI with the code and the configured scopes,
        // then unwraps the result with token(), so the caller receives only the token DTO.
        return requestEntraToken(logContext, "exchangeEntraCode",
                "grant_type=authorization_code"
                        + "&code=" + StringUtils.urlEncode(code)
                        + "&code_verifier=" + StringUtils.urlEncode(codeVerifier)
                        + "&redirect_uri=" + StringUtils.urlEncode(redirectUri),
                entraScopes).token();
    }

    @Override
    public String buildEntraAuthorizeUrl(String state, String codeChallenge, String redirectUri) {
        // Builds the URL as a string without making a request. The caller supplies state and the
        // S256 code challenge, and must later pass the matching verifier and the same redirect URI
        // to exchangeEntraCode. Every value is URL-encoded, including the space-separated scopes.
        return entraAuthorityUrl + ENTRA_AUTHORIZE_PATH
                + "?client_id=" + StringUtils.urlEncode(entraClientId)
                + "&response_type=code"
                + "&redirect_uri=" + StringUtils.urlEncode(redirectUri)
                + "&scope=" + StringUtils.urlEncode(entraScopes)
                + "&state=" + StringUtils.urlEncode(state)
                + "&code_challenge=" + StringUtils.urlEncode(codeChallenge)
                + "&code_challenge_method=S256";
    }

    /**
     * Posts a form-encoded request to the Entra token endpoint and logs the granted scopes.
     */
    private AzdoEntraTokenResult requestEntraToken(LogContext logContext, String apiName,
            String grantParams, String scopes) {
        // The token endpoint is called with a form-encoded body and no Authorization header; the
        // client credentials travel in the body instead.
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, FORM_URL_ENCODED);
        // The body is the grant parameters plus client id, secret and scopes, each URL-encoded,
        // joined with "&".
        String body = grantParams
                + "&client_id=" + StringUtils.urlEncode(entraClientId)
                + "&client_secret=" + StringUtils.urlEncode(entraClientSecret)
                + "&scope=" + StringUtils.urlEncode(scopes);
        // The whole body, which carries the client secret and the code or refresh token, is passed
        // as the single value to hide, in the same slot createWebhook uses for its password.
        Pair<HttpResponse, String> result = postForObjectWithHttpResponse(logContext, apiName, headers,
                entraAuthorityUrl + ENTRA_TOKEN_PATH, body, String.class, null,
                Collections.singletonList(body));
        AzdoEntraTokenDto token = parseEntraToken(logContext, result.getValue());
        // Success requires a parsed token with a non-blank access token; a body without one counts
        // as a failure even on a 200.
        if (token != null && !StringUtils.isBlankOrWhitespace(token.getAccessToken())) {
            logger.info(logContext, apiName + " granted scopes: " + token.getScope());
            return AzdoEntraTokenResult.granted(token);
        }
        // With no HttpResponse, the status is reported as the text "none", and the rejection flag
        // is then false.
        String status = result.getKey() == null ? "none" : result.getKey().getResponseCode();
        logger.error(logContext, "Entra token request failed, response code: " + status);
        return AzdoEntraTokenResult.failed(isEntraCredentialRejected(result.getKey()), status);
    }

    private AzdoEntraTokenDto parseEntraToken(LogContext logContext, String response) {
        // Blank bodies are rejected before parsing, so deserialization is never attempted on them.
        if (StringUtils.isBlankOrWhitespace(response)) {
            return null;
        }
        try {
            return jsonSerializer.deserialize(response, AzdoEntraTokenDto.class);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to parse the Entra token response");
            return null;
        }
    }

    /** Whether Entra rejected the credentials (400/401). */
    private boolean isEntraCredentialRejected(HttpResponse response) {
        // A 400 or 401 counts as rejected; a 500 or any other code, a null code, or a null
        // response does not.
        return response != null && response.getResponseCode() != null
                && ENTRA_REJECTION_STATUSES.contains(response.getResponseCode());
    }

    /**
     * Package-private. The header value comes entirely from the token, so the AzdoAuthToken
     * implementation decides its exact form.
     */
    Pair<String,String> generateAuthHeader(AzdoAuthToken token) {
        return new Pair<>(AUTHORIZATION_HEADER, token.authorizationHeaderValue());
    }

}
