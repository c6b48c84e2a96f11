package com.valsanor.bolt.azdo.connector.impl;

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
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import lombok.SneakyThrows;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for making actual HTTP requests to Azdo
 */
public class AzdoConnectorImpl extends RestApiConnector implements AzdoConnector {

    private static final String AZDO_API_URL_KEY = "azdo.api.url";
    private static final String AZDO_API_URL_DEFAULT = "https://dev.azure.com";
    private static final String VISUALSTUDIO_API_URL_KEY = "visualstudio.api.url";
    private static final String VISUALSTUDIO_API_URL_DEFAULT = "https://app.vssps.visualstudio.com";
    private static final String VSSPS_API_URL_KEY = "vssps.api.url";
    private static final String VSSPS_API_URL_DEFAULT = "https://vssps.dev.azure.com";
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    private static final String AZDO_WEBHOOKS_API_READ_TIMEOUT_KEY = "azdo.webhooks.api.read.timeout";
    private static final int AZDO_WEBHOOKS_API_READ_TIMEOUT_DEFAULT = 30000;
    private static final String AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY = "azdo.api.rate.limit.by.response.code";

    private static final String AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_ENV_VAR_NAME = "MEND_AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY";
    private static final boolean AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_DEFAULT = true;
    private static final String AZDO_RATE_LIMIT_CACHE_TTL_KEY = "azdo.api.rate.limit.cache.ttl.in.seconds";
    private static final String AZDO_RATE_LIMIT_CACHE_TTL_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_CACHE_TTL_IN_SECONDS";
    private static final int AZDO_RATE_LIMIT_CACHE_TTL_DEFAULT = 3600;
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY = "azdo.api.rate.limit.retry.after.buffer.in.seconds";
    private static final String AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME = "MEND_AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_IN_SECONDS";
    private static final int AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT = 5 * 60;

    private ConfigurationMgr config;

    protected Logger logger;

    /**
     * Matches only the "System." prefix of a quoted name whose remainder starts with an upper-case
     * letter and holds only word characters. In "System.Title" it matches "System.", while
     * "System.Foo.Bar", "System.title" and "Custom.System.X" are not matched. It is handed to the
     * request helper only by the work-item calls.
     */
    private String sanitizationRegexSystemDot = "(?<=\")(System\\.)(?=[A-Z][\\w]*\")";

    private int webhooksApiReadTimeout;
    /**
     * When true, which is the default, throttling requires a 429 status as well as a Retry-After
     * header.
     */
    private boolean isAzdoApiRateLimitByResponseCode;
    private int rateLimitRetryAfterBuffer;
    private Cache<AzdoRateLimitDto> rateLimitCache;


    public AzdoConnectorImpl(IocContainer ioc) {
        super(ioc);

        config = ioc.get(ConfigurationMgr.class);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // Logs under RestApiConnector's category rather than this class's.
        logger = loggerFactory.getLogger(RestApiConnector.class);

        // The default of 30000 applies only to getWebhooks; every other call uses the helper's own
        // read timeout.
        webhooksApiReadTimeout = config.getInt(AZDO_WEBHOOKS_API_READ_TIMEOUT_KEY, AZDO_WEBHOOKS_API_READ_TIMEOUT_DEFAULT);

        isAzdoApiRateLimitByResponseCode = config.getBoolean(AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_KEY, AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_DEFAULT,
                AZDO_API_RATE_LIMIT_BY_RESPONSE_CODE_ENV_VAR_NAME);
        // The default is 5 * 60 = 300 seconds, added to every wait computed in throttledByHeaders.
        rateLimitRetryAfterBuffer = config.getInt(AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_KEY, AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_DEFAULT,
                AZDO_RATE_LIMIT_RETRY_AFTER_BUFFER_ENV_VAR_NAME);

        final CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        // The TTL is in seconds, 3600 by default, and is passed to the cache that getRateLimit
        // reads.
        int cacheTtl = config.getInt(AZDO_RATE_LIMIT_CACHE_TTL_KEY, AZDO_RATE_LIMIT_CACHE_TTL_DEFAULT,
                AZDO_RATE_LIMIT_CACHE_TTL_ENV_VAR_NAME);
        rateLimitCache = cacheFactory.createCache(CacheType.IN_MEMORY, AzdoRateLimitDto.class, 5000, cacheTtl);
    }


    /**
     * Get profile
     *
     * @param logContext LogContext
     * @param token      token
     * @return AzdoProfileDto
     */
    @Override
    public AzdoProfileDto getProfile(LogContext logContext, String token) {
        final String endpointUrl = getVisualStudioApiUrl() + "/_apis/profile/profiles/me?api-version=6.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProfileDto> responsePair = getForObjectWithHttpResponse(logContext, "getProfile", headers, endpointUrl, AzdoProfileDto.class);
        // The collection is null here, so a Retry-After from this host is never cached, though it
        // can still throw.
        throttledByHeaders(logContext, responsePair.getKey(), null);
        return responsePair.getValue();
    }

    /**
     * Get accounts
     *
     * @param logContext logContext
     * @param token      token
     * @param memberId   memberId
     * @return AzdoAccountsDto
     */
    @Override
    public AzdoAccountsDto getAccounts(LogContext logContext, String token, String memberId) {
        final String endpointUrl = getVisualStudioApiUrl() + "/_apis/accounts?api-version=6.0&memberId="
                + memberId;
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoAccountsDto> responsePair = getForObjectWithHttpResponse(logContext, "getAccounts", headers, endpointUrl, AzdoAccountsDto.class);
        // The collection is null here as in getProfile, so no rate-limit entry is written.
        throttledByHeaders(logContext, responsePair.getKey(), null);
        return responsePair.getValue();
    }

    /**
     * Get process types
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @return AzdoProcessTypesDto
     */
    @Override
    public AzdoProcessTypesDto getProcessTypes(LogContext logContext, String token, String collection) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes?api-version=6.1-preview.2";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProcessTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getProcessTypes", headers, endpointUrl, AzdoProcessTypesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get process types template
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @return AzdoProcessTypesDto
     */
    @Override
    public AzdoProcessTypesDto getProcessTypesTemplate(LogContext logContext, String token, String collection) {
        // Calls the same endpoint as getProcessTypes; only the label passed to the helper differs.
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes?api-version=6.1-preview.2";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProcessTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getProcessTypesTemplate", headers, endpointUrl, AzdoProcessTypesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get projects the token has access to
     *
     * @return the AzdoProjects
     */
    @Override
    public AzdoProjectsDto getProjects(LogContext logContext, String token, String collection) {
        // Projects is the only listing here that follows continuation tokens. A malformed URL is
        // logged and yields null rather than an exception.
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/projects?api-version=6.1-preview.4";
        AzdoProjectsDto resp = null;
        try {
            resp = getAggregatePaginatedValues(logContext, "getProjects", token, endpointUrl, AzdoProjectsDto.class, collection);
        } catch (MalformedURLException e) {
            logger.error(logContext, e.getMessage());
        }
        return resp;
    }

    /**
     * Get a project by name or id
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @return AzdoProjectDto
     */
    @Override
    public AzdoProjectDto getProject(LogContext logContext, String token, String collection, String projectNameOrId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/projects/"
                + StringUtils.urlEncode(projectNameOrId) + "?api-version=6.1-preview.4";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProjectDto> responsePair = getForObjectWithHttpResponse(logContext, "getProject", headers, endpointUrl, AzdoProjectDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a project
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param payload    payload
     * @return AzdoOperationStatusDto
     */
    @Override
    public AzdoOperationStatusDto createProject(LogContext logContext, String token, String collection, AzdoCreateProjectDto payload) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects?api-version=6.1-preview.4";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoOperationStatusDto> responsePair = postForObjectWithHttpResponse(logContext, "createProject", headers, endpointUrl, payload, AzdoOperationStatusDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Delete a project
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param projectId projectId
     */
    @Override
    public void deleteProject(LogContext logContext, String token, String collection, String projectId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + projectId + "?api-version=6.1-preview.4";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, Object> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteProject", headers, endpointUrl, null, Object.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get project properties
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param projectId projectId
     * @return AzdoProjectPropertiesDto
     */
    @Override
    public AzdoProjectPropertiesDto getProjectProperties(LogContext logContext, String token, String collection, String projectId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/projects/" + StringUtils.urlEncode(projectId) + "/properties?api-version=7.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoProjectPropertiesDto> responsePair = getForObjectWithHttpResponse(logContext, "getProjectProperties", headers, endpointUrl, AzdoProjectPropertiesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the status of an operation
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param operationId operationId
     * @return AzdoOperationDto
     */
    @Override
    public AzdoOperationDto getOperation(LogContext logContext, String token, String collection, String operationId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/operations/" + operationId + "?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoOperationDto> responsePair = getForObjectWithHttpResponse(logContext, "getOperation", headers, endpointUrl, AzdoOperationDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a repository
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param project project
     * @param payload    payload
     * @return AzdoRepositoryCreatedResponseDto
     */
    @Override
    public AzdoRepositoryCreatedResponseDto createRepository(LogContext logContext, String token, String collection, String project, AzdoCreateRepositoryDto payload) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRepositoryCreatedResponseDto> responsePair = postForObjectWithHttpResponse(logContext,
                "createRepository", headers, endpointUrl, payload, AzdoRepositoryCreatedResponseDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();

    }

    /**
     * Get repositories for a project
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param project project
     * @return AzdoRepositoriesDto
     */
    @Override
    public AzdoRepositoriesDto getRepositories(LogContext logContext, String token, String collection, String project) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRepositoriesDto> responsePair = getForObjectWithHttpResponse(logContext, "getRepositories", headers, endpointUrl, AzdoRepositoriesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get a repository
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param project projectId
     * @param repoNameOrId  repoNameOrId
     * @return AzdoRepositoryDto
     */
    @Override
    public AzdoRepositoryDto getRepository(LogContext logContext, String token, String collection, String project, String repoNameOrId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId) + "?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);


        Pair<HttpResponse, AzdoRepositoryDto> responsePair = getForObjectWithHttpResponse(logContext, "getRepository", headers, endpointUrl, AzdoRepositoryDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Delete a repository
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param project project
     * @param repoId  repoId
     */
    @Override
    public void deleteRepo(LogContext logContext, String token, String collection, String project, String repoId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/"
                + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoId)
                + "?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);


        Pair<HttpResponse, Object> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteRepo", headers, endpointUrl, null, Object.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get teams for a collection
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @return the AzdoTeamsDto
     */
    @Override
    public AzdoTeamsDto getCollectionTeams(LogContext logContext, String token, String collection) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/teams?api-version=6.1-preview.3";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoTeamsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCollectionTeams", headers, endpointUrl, AzdoTeamsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get priv access tokens
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @return AzdoPrivateAccessTokensDto
     */
    @Override
    public AzdoPrivateAccessTokensDto getPrivateAccessTokens(LogContext logContext, String token, String collection) {
        // A single request for one page of up to 100 entries starting at row 1; no continuation is
        // followed here. It uses the VSSPS host, not the main API host.
        final String endpointUrl = getVSSPSApiUrl() + "/" +
                StringUtils.urlEncode(collection) + "/_apis/Token/SessionTokens?displayFilterOption=1&createdByOption=3&sortByOption=3&isSortAscending=true&startRowNumber=1&pageSize=100&api-version=6.1-preview.1";

        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPrivateAccessTokensDto> responsePair = getForObjectWithHttpResponse(logContext, "getPrivateAccessTokens", headers, endpointUrl, AzdoPrivateAccessTokensDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get teams for a project
     *
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param projectNameOrId the project's name or id
     * @return the AzdoTeamsDto
     */
    @Override
    public AzdoTeamsDto getProjectTeams(LogContext logContext, String token, String collection, String projectNameOrId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/projects/"
                + StringUtils.urlEncode(projectNameOrId)
                + "/teams?api-version=6.1-preview.3";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoTeamsDto> responsePair = getForObjectWithHttpResponse(logContext, "getProjectTeams", headers, endpointUrl, AzdoTeamsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }


    /**
     * Creates a new work item
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param projectNameOrId the project's name or id
     * @param type the work item type
     * @param createWorkItem AzdoCreateWorkItem
     * @return the work item as an AzdoWorkItemDto
     */
    @Override
    public Pair<HttpResponse, AzdoWorkItemDto> createWorkItem(LogContext logContext, String token, String collection, String projectNameOrId, String type, AzdoCreateWorkItem createWorkItem) {
        // The type is lowercased and only spaces are escaped, so "User Story" becomes
        // "$user%20story" in the path. Other reserved characters in the type are passed through
        // unchanged.
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/" +
                StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitems/$" +
                type.toLowerCase().replace(" ", "%20") +
                "?api-version=6.1-preview.3";

        // The custom-field operations are appended after the standard ones in the same patch list.
        // The list returned by generatePatchRequestList must therefore accept addAll.
        final List<AzdoPatchDto> payload = createWorkItem.generatePatchRequestList();
        payload.addAll(createWorkItem.customFieldGeneratePatchRequestList());
        Map<String, String> headers = getBasicHeaders(token);
        // Uses the same header key as getBasicHeaders, so this replaces application/json. The body
        // is a JSON Patch list of operations.
        headers.put(CONTENT_TYPE_HEADER, "application/json-patch+json");

        Pair<HttpResponse, AzdoWorkItemDto> responsePair = postForObjectWithHttpResponse(logContext, "createWorkItem", headers, endpointUrl, payload, AzdoWorkItemDto.class, sanitizationRegexSystemDot);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Unlike most calls here, the whole pair is returned, so the caller can read the status
        // code and body when the create fails.
        return responsePair;
    }

    /**
     * Updates a work item
     * @param logContext  logContext
     * @param token       token
     * @param collection  collection
     * @param projectNameOrId the project's name or id
     * @param workItemId the work item id
     * @param updateWorkItem AzdoUpdateWorkItem
     * @return the work item as an AzdoWorkItemDto
     */
    @Override
    public AzdoWorkItemDto updateWorkItem(LogContext logContext, String token, String collection, String projectNameOrId, long workItemId, AzdoUpdateWorkItem updateWorkItem) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/" +
                StringUtils.urlEncode(projectNameOrId) + "/_apis/wit/workitems/" + workItemId +
                "?api-version=6.1-preview.3";

        final List<AzdoPatchDto> payload = updateWorkItem.generatePatchRequestList();
        payload.addAll(updateWorkItem.customFieldGeneratePatchRequestList());
        Map<String, String> headers = getBasicHeaders(token);
        headers.put(CONTENT_TYPE_HEADER, "application/json-patch+json");

        Pair<HttpResponse, AzdoWorkItemDto> responsePair = patchForObjectWithHttpResponse(logContext, "updateWorkItem", headers, endpointUrl, payload, AzdoWorkItemDto.class, sanitizationRegexSystemDot);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get all work item ids associated with a project - includes other projects if they have the tag specified.
     *
     * @param logContext logContext
     * @param token      token
     * @param projectName projectName
     * @param tagNames tagNames
     * @return AzdoWorkItemQueryResultDto
     */
    @Override
    public AzdoWorkItemQueryResultDto getWorkItemIds(LogContext logContext, String token, String collection, String projectName, String... tagNames) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/wit/wiql?api-version=6.1-preview.2";

        Map<String, String> headers = getBasicHeaders(token);

        AzdoWorkItemQueryPayloadDto payload = AzdoWorkItemQueryPayloadDto.generateQueryPayloadWithoutIssueType(projectName, tagNames);

        Pair<HttpResponse, AzdoWorkItemQueryResultDto> responsePair = postForObjectWithHttpResponse(logContext, "getWorkItemIds", headers, endpointUrl, payload, AzdoWorkItemQueryResultDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    @Override
    public List<AzdoWorkItemDto> getWorkItems(LogContext logContext, String token, String collection, AzdoWorkItemRequestPayloadDto payload) {
        // Returns null, not an empty list, when the payload is null or has no ids, and in that
        // case no request is sent.
        if (payload != null && payload.getIds() != null && !payload.getIds().isEmpty()) {
            final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) + "/_apis/wit/workitemsbatch?api-version=6.1-preview.1";

            Map<String, String> headers = getBasicHeaders(token);

            // The full id list is captured here because setIds below replaces the payload's ids
            // with each batch. Looping over workItemIdList keeps covering every id. After the
            // method returns, the caller's payload holds only the last batch.
            List<Integer> workItemIdList = payload.getIds();

            List<AzdoWorkItemDto> resultList = new ArrayList<>();

            // Requests are sent in batches of up to 100 ids
            for (int i = 0; i < workItemIdList.size(); i = i+100) {

                // For 250 ids the batches are [0,100), [100,200) and [200,250). The clamp keeps
                // the last subList from running past the end.
                int toIndex = i + 100;
                if (toIndex > workItemIdList.size()) {
                    toIndex = workItemIdList.size();
                }
                // subList is a view of the original list, so that list must not be structurally
                // changed while batches are being sent.
                List<Integer> currentItemIds = workItemIdList.subList(i, toIndex);

                payload.setIds(currentItemIds);

                Pair<HttpResponse, AzdoWorkItemsDto> responsePair = postForObjectWithHttpResponse(logContext, "getWorkItems", headers, endpointUrl, payload, AzdoWorkItemsDto.class, sanitizationRegexSystemDot);
                // A batch whose response or body is null is logged and skipped, so the result can
                // be shorter than the requested ids. The rate-limit headers of such a batch are
                // not checked.
                if (responsePair != null && responsePair.getKey() != null && responsePair.getValue() != null) {

                    // The rate limit is checked before the status code. A throttled batch
                    // therefore throws, and the items gathered from earlier batches are not
                    // returned.
                    throttledByHeaders(logContext, responsePair.getKey(), collection);
                    HttpResponse response = responsePair.getKey();

                    // A blank or non-2xx status is only logged. When a body was parsed anyway, its
                    // items are still appended below.
                    if (StringUtils.isBlankOrWhitespace(response.getResponseCode()) || !response.getResponseCode().startsWith("2")) {
                        logger.error(logContext, "Getting work items from Azdo failed. Status code: " + response.getResponseCode() +
                            " response body: " + response.getResponseBody() + " error body: " + response.getErrorBody());
                    }

                    resultList.addAll(responsePair.getValue().getValue());
                } else {
                    logger.error(logContext, "Getting work items from Azdo failed. Response was null.");
                }
            }

            return resultList;
        }

        return null;
    }

    /**
     * Get the work item types for a process - does not filter the types.
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param processTemplateId processTemplateId
     * @return the AzdoWorkItemTypesDto
     */
    @Override
    public AzdoWorkItemTypesDto getWorkItemTypes(LogContext logContext, String token, String collection, String processTemplateId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/work/processes/" + processTemplateId +
                "/workitemtypes?api-version=7.1-preview.2";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemTypesDto> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemTypes", headers, endpointUrl, AzdoWorkItemTypesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Add a comment to a work item
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param projectNameOrId the project's name or id
     * @param workItemId workItemId
     * @param comment    comment
     * @return if comment was added or not
     */
    @Override
    public boolean addWorkItemComment(LogContext logContext, String token, String collection, String projectNameOrId,
                                      String workItemId, String comment) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection) +
                "/" + StringUtils.urlEncode(projectNameOrId) +
                "/_apis/wit/workItems/" +
                workItemId +
                "/comments?api-version=" +
                "6.0-preview.3";
        final AzdoAddWorkItemCommentDto request = new AzdoAddWorkItemCommentDto();
        request.setText(comment);

        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = postForObjectWithHttpResponse(logContext, "addWorkItemComment", headers, endpointUrl, request, String.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Success requires a non-null body and a status starting with "2". Any other outcome
        // returns false instead of throwing, unless the response is throttled.
        return (responsePair.getValue() != null && responsePair.getKey() != null && responsePair.getKey().getResponseCode().startsWith("2"));
    }

    /**
     * Get the webhooks for a collection
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @return AzdoWebhooksDto
     */
    @Override
    public AzdoWebhooksDto getWebhooks(LogContext logContext, String token, String collection) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions?consumerId=webHooks&publisherId=tfs&api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        // This is the only call that passes the configurable read timeout instead of the helper's
        // default.
        Pair<HttpResponse, AzdoWebhooksDto> responsePair = getForObjectWithHttpResponse(logContext, "getWebhooks", headers, endpointUrl, webhooksApiReadTimeout, AzdoWebhooksDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a webhook
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param payload    payload
     * @return AzdoWebhookDto
     */
    @Override
    public AzdoWebhookDto createWebhook(LogContext logContext, String token, String collection, AzdoCreateOrUpdateWebhookDto payload) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        List<String> tokensToHide = null;
        // The basic-auth password goes into the helper's list of values to hide only when it is
        // not blank. Otherwise the list stays null.
        if (payload != null && payload.getConsumerInputs() != null && StringUtils.isNotBlankOrWhitespace(payload.getConsumerInputs().getBasicAuthPassword())) {
            tokensToHide = List.of(payload.getConsumerInputs().getBasicAuthPassword());
        }
        Pair<HttpResponse, AzdoWebhookDto> responsePair = postForObjectWithHttpResponse(logContext, "createWebhook", headers, endpointUrl, payload, AzdoWebhookDto.class, null, tokensToHide);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Update a webhook
     *
     * @param logContext logContext
     * @param token      token
     * @param collection collection
     * @param projectId projectId
     * @param webhookId webhookId
     * @param payload    payload
     * @return AzdoWebhookDto
     */
    @Override
    public AzdoWebhookDto updateWebhook(LogContext logContext, String token, String collection, String projectId, String webhookId, AzdoCreateOrUpdateWebhookDto payload) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions/" + webhookId +
                "?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);
        // This mutates the caller's payload before it is sent. The payload and its publisher
        // inputs must not be null.
        payload.getPublisherInputs().setProjectId(projectId);

        Pair<HttpResponse, AzdoWebhookDto> responsePair = putForObjectWithHttpResponse(logContext, "updateWebhook", headers, endpointUrl, payload, AzdoWebhookDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Delete a webhook
     *
     * @param logContext      logContext
     * @param token           token
     * @param collection      collection
     * @param subscriptionId subscriptionId
     */
    @Override
    public void deleteWebhook(LogContext logContext, String token, String collection, String subscriptionId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/hooks/subscriptions/" + subscriptionId + "?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = deleteForObjectWithHttpResponse(logContext, "deleteWebhook", headers, endpointUrl, null, String.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get pull request iterations
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param repositoryNameOrId repositoryNameOrId
     * @param prId prId
     * @return AzdoPullRequestIterationsDto
     */
    @Override
    public AzdoPullRequestIterationsDto getPullRequestIterations(LogContext logContext, String token, String collection, String projectNameOrId, String repositoryNameOrId, String prId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repositoryNameOrId)
                + "/pullRequests/" + prId
                + "/iterations?api-version=7";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestIterationsDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getPullRequestStatuses", headers, endpointUrl, AzdoPullRequestIterationsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get pull request statuses
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param repositoryNameOrId repositoryNameOrId
     * @param prId prId
     * @return AzdoPullRequestStatusesDto
     */
    @Override
    public AzdoPullRequestStatusesDto getPullRequestStatuses(LogContext logContext, String token, String collection, String projectNameOrId, String repositoryNameOrId, String prId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repositoryNameOrId)
                + "/pullRequests/" + prId
                + "/statuses?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestStatusesDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getPullRequestStatuses", headers, endpointUrl, AzdoPullRequestStatusesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a pull request status
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param repositoryNameOrId repositoryNameOrId
     * @param prId prId
     * @param payload payload
     * @return AzdoPullRequestStatusDto
     */
    @Override
    public AzdoPullRequestStatusDto createPullRequestStatus(LogContext logContext, String token, String collection, String projectNameOrId, String repositoryNameOrId, String prId, AzdoCreatePRStatusDto payload) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repositoryNameOrId)
                + "/pullRequests/" + prId
                + "/statuses?api-version=6.1-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestStatusDto> responsePair = postForObjectWithHttpResponse(logContext,
                "createPullRequestStatus", headers, endpointUrl, payload, AzdoPullRequestStatusDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Removes given pull request statuses from the specified pull request
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param repositoryId repositoryId
     * @param prId prId
     * @param statusIds statusIds
     */
    @Override
    public void removePullRequestStatuses(LogContext logContext, String token, String collection, String projectNameOrId, String repositoryId, String prId, List<Long> statusIds) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repositoryId)
                + "/pullRequests/" + prId
                + "/statuses?api-version=6.0-preview.1";
        final Map<String, String> headers = getBasicHeaders(token);
        // Uses the same header key as getBasicHeaders, so this replaces application/json with the
        // JSON Patch media type.
        headers.put(CONTENT_TYPE_HEADER, "application/json-patch+json");

        List<AzdoPatchDto> payload = new ArrayList<>();
        for (long id : statusIds) {
            // Each status id becomes a JSON Patch remove at "/<id>", so ids 3 and 7 give remove
            // "/3" and remove "/7". An empty list still sends a request with an empty operation
            // list.
            payload.add(new AzdoPatchDto("remove", "/" + id, null, null));
        }

        Pair<HttpResponse, Object> responsePair = patchForObjectWithHttpResponse(logContext,
                "removePullRequestStatuses", headers, endpointUrl, payload, Object.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
    }

    /**
     * Get the file content from the specified branch and file path in the repo.
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param filePath filePath
     * @param branchName branchName
     * @return String mapped to the error code of the operation
     */
    @Override
    public Pair<String, String> getFileContent(LogContext logContext, String token, String collection, String project, String repoNameOrId, String filePath, String branchName) {
        // Treats branchName as a branch version descriptor of the general overload.
        return getFileContent(logContext, token, collection, project, repoNameOrId, filePath, AzdoVersionDescriptorType.BRANCH, branchName);
    }

    /**
     * Get the file content from the specified branch and file path in the repo.
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param filePath filePath
     * @param versionType versionType
     * @param version version
     * @return String mapped to the error code of the operation
     */
    @Override
    public Pair<String, String> getFileContent(LogContext logContext, String token, String collection, String project, String repoNameOrId, String filePath, AzdoVersionDescriptorType versionType, String version) {

        // A leading slash is added when missing, so "a/b.yml" and "/a/b.yml" address the same
        // item. filePath must not be null.
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        // A null versionType or a blank version leaves out its query parameter entirely, rather
        // than sending an empty value.
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/items?path=" + StringUtils.urlEncode(filePath)
                + (versionType == null ? "" : ("&versionDescriptor.versionType=" + StringUtils.urlEncode(versionType.getValue())))
                + (StringUtils.isBlankOrWhitespace(version) ? "" : ("&versionDescriptor.version=" + StringUtils.urlEncode(version)))
                + "&api-version=6.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = getForObjectWithHttpResponse(logContext, "getFileContent", headers, endpointUrl, String.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);

        // Returns the status code as the key and the raw body as the value. The body can be null
        // when the request failed, so callers should check the code first.
        return new Pair<>(responsePair.getKey().getResponseCode(), responsePair.getValue());
    }

    /**
     * Push given fileContent to file with given filePath to head of given branch.
     * The branch object must have a name and the current objectId.
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param branch branch
     * @param commitMsg commitMsg
     * @param filePath filePath
     * @param fileContent fileContent
     * @return Boolean indicating success
     */
    @Override
    public boolean pushFileChange(LogContext logContext, String token, String collection, String project, String repoNameOrId, AzdoRefDto branch, String commitMsg, String filePath, String fileContent, AzdoFileContentType contentType, AzdoFileChangeType fileChangeType) {

        // A leading slash is added when missing, so "src/a.txt" and "/src/a.txt" name the same
        // item. filePath must not be null.
        if (!filePath.startsWith("/")) {
            filePath = "/" + filePath;
        }

        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/pushes?api-version=6.0";

        AzdoCreatePushDto request = new AzdoCreatePushDto();

        // Create the ref change info
        AzdoRefUpdateDto azdoRefUpdateDto = new AzdoRefUpdateDto();
        azdoRefUpdateDto.setName(branch.getName());
        // The push states the branch's objectId as the ref's old value, which is why the branch
        // object must carry its current objectId.
        azdoRefUpdateDto.setOldObjectId(branch.getObjectId());

        request.setRefUpdates(Collections.singletonList(azdoRefUpdateDto));

        // Create the commit info
        AzdoCommitWithChangesDto azdoCommitWithChangesDto = new AzdoCommitWithChangesDto();
        azdoCommitWithChangesDto.setComment(commitMsg);
        // Create the commit changes info
        AzdoCommitChangeDto azdoCommitChangeDto = new AzdoCommitChangeDto();
        azdoCommitChangeDto.setChangeType(fileChangeType.getValue());
        AzdoCommitChangeItemDto azdoCommitChangeItemDto = new AzdoCommitChangeItemDto();
        azdoCommitChangeItemDto.setPath(filePath);
        azdoCommitChangeDto.setItem(azdoCommitChangeItemDto);
        AzdoCommitChangeContentDto azdoCommitChangeContentDto = new AzdoCommitChangeContentDto();
        azdoCommitChangeContentDto.setContent(fileContent);

        if (contentType != null) {
            azdoCommitChangeContentDto.setContentType(contentType.getValue());
        }

        azdoCommitChangeDto.setNewContent(azdoCommitChangeContentDto);

        azdoCommitWithChangesDto.setChanges(Collections.singletonList(azdoCommitChangeDto));

        request.setCommits(Collections.singletonList(azdoCommitWithChangesDto));


        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, String> responsePair = postForObjectWithHttpResponse(logContext, "pushFileChange", headers, endpointUrl, request, String.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Only an exact "201" counts as success. Another 2xx code, such as 200, returns false.
        return (responsePair.getValue() != null && responsePair.getKey() != null && "201".equals(responsePair.getKey().getResponseCode()));
    }

    /**
     * Get the refs that match the given fullBranchName - with format: refs/heads/main
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param branchName fullBranchName
     * @return the AzdoRefsDto
     */
    @Override
    public AzdoRefsDto getRefs(LogContext logContext, String token, String collection, String project, String repoNameOrId, String branchName) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId) + "/refs"
                + "?filter=" + StringUtils.urlEncode(branchName)
                + "&api-version=6.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRefsDto> responsePair = getForObjectWithHttpResponse(logContext, "getRefs", headers, endpointUrl, AzdoRefsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Delete a branch
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param branch branch
     * @return boolean indicating status of delete - boolean
     */
    @Override
    public boolean deleteRef(LogContext logContext, String token, String collection, String project, String repoNameOrId, AzdoRefDto branch) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId) + "/refs"
                + "?api-version=6.0";

        AzdoRefUpdateDto azdoRefUpdateDto = new AzdoRefUpdateDto();
        azdoRefUpdateDto.setName(branch.getName());
        azdoRefUpdateDto.setOldObjectId(branch.getObjectId());
        // Forty zeros as the new object id, together with the branch's old id, is the Git form for
        // removing a ref. This is what makes this ref update a delete.
        azdoRefUpdateDto.setNewObjectId("0000000000000000000000000000000000000000");

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoRefUpdateResponseDto> responsePair = postForObjectWithHttpResponse(logContext, "deleteRef", headers, endpointUrl,
                Collections.singletonList(azdoRefUpdateDto), AzdoRefUpdateResponseDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        // Only the first result is examined, since exactly one ref update is sent. A missing or
        // empty result list, or a null success flag, counts as failure.
        if (responsePair.getValue() != null && responsePair.getValue().getValue() != null && !responsePair.getValue().getValue().isEmpty()) {
            AzdoRefUpdateResultDto azdoRefUpdateResultDto = responsePair.getValue().getValue().get(0);
            return (azdoRefUpdateResultDto != null && azdoRefUpdateResultDto.getSuccess() != null &&
                    azdoRefUpdateResultDto.getSuccess());
        }
        return false;
    }

    /**
     * Get the commits for the given branch
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param branchName branchName
     * @return the AzdoCommitsDto
     */
    @Override
    public AzdoCommitsDto getCommits(LogContext logContext, String token, String collection, String project, String repoNameOrId, String branchName) {
        // A null max means no $top limit is added to the request.
        return getCommits(logContext, token, collection, project, repoNameOrId, branchName, null);
    }

    /**
     * Get the commits for the given branch, limited to the given max number
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param branchName branchName
     * @param max max
     * @return the AzdoCommitsDto (max size: max)
     */
    @Override
    public AzdoCommitsDto getCommits(LogContext logContext, String token, String collection, String project, String repoNameOrId, String branchName, Integer max) {
        // Treats the name as a branch version descriptor; use the eight-argument overload for a
        // tag or a commit id.
        return getCommits(logContext, token, collection, project, repoNameOrId,
            AzdoVersionDescriptorType.BRANCH, branchName, max);
    }

    /**
     * Get the commits for the given version (can be a commit id, tag or
     * branch)
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param versionType versionType
     * @param version version
     * @param max max
     * @return the AzdoCommitsDto (max size: max)
     */
    public AzdoCommitsDto getCommits(LogContext logContext, String token, String collection,
                                     String project, String repoNameOrId, AzdoVersionDescriptorType versionType,
                                     String version, Integer max) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId) + "/commits"
                + "?api-version=6.0"
                + (versionType == null ? "" : ("&searchCriteria.itemVersion.versionType=" + StringUtils.urlEncode(versionType.getValue())))
                + (StringUtils.isBlankOrWhitespace(version) ? "" : ("&searchCriteria.itemVersion.version=" + StringUtils.urlEncode(version)))
                + (max == null ? "" : ("&searchCriteria.$top=" + max));

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommits", headers, endpointUrl, AzdoCommitsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the commit by the given commitId
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param commitId commitId
     * @return the AzdoCommitDto
     */
    @Override
    public AzdoCommitDto getCommit(LogContext logContext, String token, String collection, String project, String repoNameOrId, String commitId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/commits/" + commitId + "?api-version=6.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommit", headers, endpointUrl, AzdoCommitDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get the changes for the commit with this id
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param commitId commitId
     * @return the AzdoCommitChangesDto
     */
    @Override
    public AzdoCommitChangesDto getCommitChanges(LogContext logContext, String token, String collection, String project, String repoNameOrId, String commitId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/commits/" + commitId + "/changes?api-version=6.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitChangesDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommitChanges", headers, endpointUrl, AzdoCommitChangesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get diff between two different versions
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param baseVersion baseVersion
     * @param baseVersionType baseVersionType
     * @param targetVersion targetVersion
     * @param targetVersionType targetVersionType
     * @return the AzdoDiffDto
     */
    @Override
    public AzdoDiffDto getDiff(LogContext logContext, String token, String collection, String project,
                               String repoNameOrId, String baseVersion, AzdoVersionDescriptorType baseVersionType,
                               String targetVersion, AzdoVersionDescriptorType targetVersionType) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/diffs/commits/?api-version=6.0"
                + (baseVersionType == null ? "" : ("&baseVersionType=" + StringUtils.urlEncode(baseVersionType.getValue())))
                + (StringUtils.isBlankOrWhitespace(baseVersion) ? "" : ("&baseVersion=" + StringUtils.urlEncode(baseVersion)))
                + (targetVersionType == null ? "" : ("&targetVersionType=" + StringUtils.urlEncode(targetVersionType.getValue())))
                + (StringUtils.isBlankOrWhitespace(targetVersion) ? "" : ("&targetVersion=" + StringUtils.urlEncode(targetVersion)));

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoDiffDto> responsePair = getForObjectWithHttpResponse(logContext, "getDiff", headers, endpointUrl, AzdoDiffDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }


    /**
     * Lists the pull requests for the given criteria
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param statusType statusType
     * @param targetRefName targetRefName
     * @param sourceRefName sourceRefName
     * @return the AzdoPullRequestsDto
     */
    @Override
    public AzdoPullRequestsDto getPullRequests(LogContext logContext, String token, String collection, String project, String repoNameOrId, AzdoPullRequestStatusType statusType,
                                               String targetRefName, String sourceRefName) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/pullrequests?api-version=6.0"
                + (statusType == null ? "" : ("&searchCriteria.status=" + statusType.getValue()))
                + (StringUtils.isBlankOrWhitespace(targetRefName) ? "" : ("&searchCriteria.targetRefName=" + StringUtils.urlEncode(targetRefName)))
                + (StringUtils.isBlankOrWhitespace(sourceRefName) ? "" : ("&searchCriteria.sourceRefName=" + StringUtils.urlEncode(sourceRefName)));

        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestsDto> responsePair = getForObjectWithHttpResponse(logContext, "getPullRequests", headers, endpointUrl, AzdoPullRequestsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create the pull request with the given details
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param sourceRefName sourceRefName
     * @param targetRefName targetRefName
     * @param title title
     * @param description description
     * @return the pull request as AzdoPullRequestDto
     */
    @Override
    public AzdoPullRequestDto createPullRequest(LogContext logContext, String token, String collection, String project, String repoNameOrId, String sourceRefName,
                                  String targetRefName, String title, String description) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/pullrequests?api-version=6.0";

        AzdoPullRequestDto request = new AzdoPullRequestDto();
        request.setTitle(title);
        request.setDescription(description);
        request.setTargetRefName(targetRefName);
        request.setSourceRefName(sourceRefName);


        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestDto> responsePair = postForObjectWithHttpResponse(logContext, "createPullRequest", headers, endpointUrl, request, AzdoPullRequestDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Updates a pull request - can update the title, description or status
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param pullRequestId pullRequestId
     * @param title title
     * @param description description
     * @param statusType statusType
     * @return the updated pull request as AzdoPullRequestDto
     */
    @Override
    public AzdoPullRequestDto updatePullRequest(LogContext logContext, String token, String collection, String project, String repoNameOrId, String pullRequestId, String title, String description, AzdoPullRequestStatusType statusType) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/pullrequests/" + pullRequestId
                + "?api-version=6.0";

        AzdoUpdatePullRequestDto request = new AzdoUpdatePullRequestDto();
        request.setTitle(title);
        request.setDescription(description);
        // statusType must not be null because its value is read directly. title and description
        // are sent as given, including null.
        request.setStatus(statusType.getValue());

        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoPullRequestDto> responsePair = patchForObjectWithHttpResponse(logContext, "updatePullRequest", headers, endpointUrl, request, AzdoPullRequestDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get commits for the pull request with the given pullRequestId - limited to the given max
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param project project
     * @param repoNameOrId repoNameOrId
     * @param pullRequestId pullRequestId
     * @param max max
     * @return the AzdoCommitsDto
     */
    @Override
    public AzdoCommitsDto getPullRequestCommits(LogContext logContext, String token, String collection, String project, String repoNameOrId, String pullRequestId,
                                                Integer max) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(project) + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/pullrequests/" + pullRequestId
                + "/commits?api-version=6.0"
                + (max == null ? "" : ("&$top=" + max));
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitsDto> responsePair = getForObjectWithHttpResponse(logContext, "getPullRequestCommits", headers, endpointUrl, AzdoCommitsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Get comments from a particular commit
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectId projectId
     * @param repoId repoId
     * @param commitId commitId
     * @return the AzdoDiscussionsDto
     */
    @Override
    public AzdoDiscussionsDto getCommitComments(LogContext logContext, String token, String collection, String projectId, String repoId, String commitId) {
        final String artifactUri = "vstfs:///Git/Commit/" + projectId + "%2F" + repoId + "%2F" + commitId;
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads"
                + "?artifactUri=" + StringUtils.urlEncode(artifactUri);

        final Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionsDto> responsePair = getForObjectWithHttpResponse(logContext, "getCommitComments", headers, endpointUrl, AzdoDiscussionsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Create a comment for a particular commit
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectId projectId
     * @param repoId repoId
     * @param commitId commitId
     * @param comment comment
     * @return the AzdoDiscussionDto
     */
    @Override
    public AzdoDiscussionDto createCommitComment(LogContext logContext, String token, String collection, String projectId, String repoId, String commitId, String comment) {
        // This is the same artifact URI as getCommitComments, but it goes into the JSON body
        // without the extra urlEncode.
        final String artifactUri = "vstfs:///Git/Commit/" + projectId + "%2F" + repoId + "%2F" + commitId;
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads"
                + "?api-version=6.0-preview";

        AzdoCreateDiscussionDto request = new AzdoCreateDiscussionDto();
        request.setId(-1);
        request.setArtifactUri(artifactUri);
        AzdoDiscussionCommentDto azdoCommentDto = new AzdoDiscussionCommentDto();
        azdoCommentDto.setContent(comment);
        request.setComments(Collections.singletonList(azdoCommentDto));

        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionDto> responsePair = postForObjectWithHttpResponse(logContext, "createCommitComment", headers, endpointUrl, request, AzdoDiscussionDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Update a comment for the commit's discussion with the given threadId
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param threadId the commit's discussion thread
     * @param commentId the comment id
     * @param comment the new comment
     * @return the AzdoDiscussionCommentDto
     */
    @Override
    public AzdoDiscussionCommentDto updateCommitComment(LogContext logContext, String token, String collection,
            String threadId, String commentId, String comment) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/_apis/discussion/Threads/" + threadId + "/Comments/" + commentId
                + "?api-version=6.0-preview";

        AzdoDiscussionCommentDto request = new AzdoDiscussionCommentDto();
        request.setContent(comment);


        Map<String, String> headers = getBasicHeaders(token);
        Pair<HttpResponse, AzdoDiscussionCommentDto> responsePair = patchForObjectWithHttpResponse(logContext, "updateCommitComment", headers, endpointUrl, request, AzdoDiscussionCommentDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }


    /**
     * Get work item fields
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param workItemNameOrRefName workItemNameOrRefName
     * @return AzdoWorkItemRequiredFieldsDto containing required fields and optional but populated fields
     */
    @Override
    public AzdoWorkItemRequiredFieldsDto getWorkItemFields(LogContext logContext, String token, String collection, String projectNameOrId, String workItemNameOrRefName) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/wit/workitemtypes/" + workItemNameOrRefName.replace(" ", "%20")
                + "/fields?api-version=7.0";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemRequiredFieldsDto> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemFields", headers, endpointUrl, AzdoWorkItemRequiredFieldsDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Gets custom states in the collection - used for custom workflows
     *
     * @param logContext logContext
     * @param token token
     * @param collection collection
     * @param projectNameOrId projectNameOrId
     * @param workItemType the work item type name e.g. "Epic"
     * @return AzdoWorkItemCustomStates
     */
    @Override
    public AzdoWorkItemCustomStates getWorkItemStates(LogContext logContext, String token, String collection, String projectNameOrId, String workItemType) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collection)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/wit/workitemtypes/" + workItemType.replace(" ", "%20")
                + "/states?api-version=7.0";
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoWorkItemCustomStates> responsePair = getForObjectWithHttpResponse(logContext, "getWorkItemStates", headers, endpointUrl, AzdoWorkItemCustomStates.class);
        throttledByHeaders(logContext, responsePair.getKey(), collection);
        return responsePair.getValue();
    }

    /**
     * Sets project description readme file to specified repo id
     *
     * @param logContext logContext
     * @param token token
     * @param collectionName collection
     * @param projectId projectId
     * @param repoId repoId
     */
    @Override
    public void setProjectDescriptionReadMe(LogContext logContext, String token, String collectionName, String projectId, String repoId) {
        String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName) + "/_apis/Settings/project/" + projectId + "/Entries/host?api-version=6.0-preview";
        Map<String, String> headers = getBasicHeaders(token);
        // The body is a hand-built JSON object with one setting whose value is repoId.
        String payload = "{ \"VersionControl/ProjectOverview/DefaultRepository\":\"" + repoId + "\" }";

        // The empty-response variant is used because no response object is read; its headers still
        // go through the rate-limit check.
        HttpResponse response = patchWithEmptyHttpResponse(logContext, "setProjectDescriptionReadMe", headers, endpointUrl, payload);
        throttledByHeaders(logContext, response, collectionName);
    }


    /**
     * Get commit statuses
     * @param logContext logContext
     * @param token token
     * @param collectionName collectionName
     * @param projectNameOrId projectNameOrId
     * @param repoNameOrId repoNameOrId
     * @param commitId commitId
     * @return AzdoCommitStatusesDto
     */
    @Override
    public AzdoCommitStatusesDto getCommitStatuses(LogContext logContext, String token, String collectionName, String projectNameOrId, String repoNameOrId, String commitId) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/commits/" + commitId
                + "/statuses?api-version=7.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitStatusesDto> responsePair = getForObjectWithHttpResponse(logContext,
                "getCommitStatuses", headers, endpointUrl, AzdoCommitStatusesDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collectionName);
        return responsePair.getValue();
    }

    /**
     * Create commit status
     * @param logContext logContext
     * @param token token
     * @param collectionName collectionName
     * @param projectNameOrId projectNameOrId
     * @param repoNameOrId repoNameOrId
     * @param commitId commitId
     * @param request request
     * @return AzdoCommitStatusDto
     */
    @Override
    public AzdoCommitStatusDto createCommitStatus(LogContext logContext, String token, String collectionName, String projectNameOrId, String repoNameOrId, String commitId, AzdoCommitStatusDto request) {
        final String endpointUrl = getAzureApiUrl() + "/" + StringUtils.urlEncode(collectionName)
                + "/" + StringUtils.urlEncode(projectNameOrId)
                + "/_apis/git/repositories/" + StringUtils.urlEncode(repoNameOrId)
                + "/commits/" + commitId
                + "/statuses?api-version=7.0";
        final Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, AzdoCommitStatusDto> responsePair = postForObjectWithHttpResponse(logContext,
                "createCommitStatus", headers, endpointUrl, request, AzdoCommitStatusDto.class);
        throttledByHeaders(logContext, responsePair.getKey(), collectionName);
        return responsePair.getValue();
    }
    @Override
    public AzdoRateLimitDto getRateLimit(LogContext logContext, String collectionName) {
        // Returns the last Retry-After cached for the collection by throttledByHeaders. The entry
        // is shared by every token and project in that collection.
        return rateLimitCache.get(logContext, getAzdoRateLimitCacheKey(collectionName));
    }

    /**
     * Follows the x-ms-continuationtoken response header page by page until a response arrives
     * without it. Every page is merged into the object returned for the first page. Each page is
     * rate-limit checked, so a RateLimitException on a later page discards the pages already
     * fetched.
     */
    private <T extends AzdoListContainer> T getAggregatePaginatedValues(LogContext logContext, String apiType, String token, String endpointUrlString, Class<T> rClass, String collectionName)  throws MalformedURLException {
        Map<String, String> headers = getBasicHeaders(token);

        Pair<HttpResponse, T> aggregate = null;
        HttpResponse httpResponse = null;
        URL endpointUrl = new URL(endpointUrlString);
        do {
            // On the first pass httpResponse is still null, so the URL is used exactly as the
            // caller built it. Later passes rebuild it with the token taken from the previous
            // page's response.
            if (httpResponse != null && httpResponse.getHeaders() != null && httpResponse.getHeaders().containsKey("x-ms-continuationtoken")) {
                String query = endpointUrl.getQuery();
                Map<String, String> queryMap = new HashMap<>();
                // The existing query is split into sections at "&". Each section is split at "=",
                // and its name and value are taken from the first two pieces, still in their
                // encoded form.
                String[] qSections = query.split("&");
                for (String section : qSections) {
                    String[] parts = section.split("=");
                    queryMap.put(parts[0], parts[1]);
                }
                // The map key is always continuationToken, so a token from an earlier page is
                // replaced by the newest one rather than repeated. Only the first value of the
                // header is used.
                queryMap.put("continuationToken", (String) httpResponse.getHeaders().get("x-ms-continuationtoken").get(0));
                String queryStr = "";
                // HashMap iteration order is unspecified, so the rebuilt query can list parameters
                // in a different order than the original. For example, "api-version=6.1-preview.4"
                // plus a token may come out as "continuationToken=abc&api-version=6.1-preview.4".
                for (Map.Entry<String, String> entry : queryMap.entrySet()) {
                    queryStr += "&" + entry.getKey() + "=" + entry.getValue();
                }
                // Removes the "&" that the loop put before the first pair.
                queryStr = queryStr.substring(1);
                // getFile() returns the path together with the query, so the part before "?" is
                // the path alone. Protocol, host and port are reused from the previous URL.
                endpointUrl = new URL(endpointUrl.getProtocol() + "://" + endpointUrl.getAuthority() + endpointUrl.getFile().split("\\?")[0] + "?" + queryStr);
            }

            Pair<HttpResponse, T> responsePair = getForObjectWithHttpResponse(logContext, apiType, headers, endpointUrl.toString(), rClass);
            httpResponse = responsePair.getKey();
            throttledByHeaders(logContext, responsePair.getKey(), collectionName);

            // Later pages are appended to the first page's list and their counts are added. A
            // first page of 100 and a second page of 37 give one object holding 137 items with
            // count 137.
            if (aggregate != null) {
                aggregate.getValue().getValue().addAll(responsePair.getValue().getValue());
                aggregate.getValue().setCount(aggregate.getValue().getCount() + responsePair.getValue().getCount());
            }
            else {
                aggregate = responsePair;
            }
        }
        while (httpResponse.getHeaders().containsKey("x-ms-continuationtoken"));

        if (aggregate != null) {
            return aggregate.getValue();
        }
        return null;
    }

    /**
     * One key per collection name, so collection "myorg" maps to "azdoRateLimit_collection_myorg".
     */
    private String getAzdoRateLimitCacheKey(String collectionName) {
        return "azdoRateLimit_collection_" + collectionName;
    }

    @SneakyThrows
    private boolean throttledByHeaders(LogContext logContext, HttpResponse httpResponse, String collectionName) {
        // Without headers there is no Retry-After to read, so the response is never throttled and
        // nothing is cached, whatever its status code. The response object itself must not be
        // null, because its headers are read here.
        if (httpResponse.getHeaders() == null) {
            return false;
        }

        Integer retryAfter = getRetryAfter(logContext, httpResponse);

        // If using response code - then will be true if code == 429 && there is a retry after header
        // Otherwise, true if there is a retry after header

        boolean shouldThrottle;
        if (isAzdoApiRateLimitByResponseCode) {
            // In response-code mode, a Retry-After header alone is not enough: the status must be
            // exactly the string "429". A 200 that carries Retry-After still has its value cached
            // below but does not throttle.
            shouldThrottle = "429".equals(httpResponse.getResponseCode()) && retryAfter != null;
        } else {
            // In header mode, any parseable Retry-After throttles whatever the status code is,
            // including 2xx responses whose body was already read.
            shouldThrottle = retryAfter != null;
        }

        // The Retry-After is cached per collection even when shouldThrottle is false. So
        // getRateLimit can report a value for a response that was not treated as throttled. Calls
        // made with a null collection, such as getProfile and getAccounts, never write to the
        // cache, though they can still throw.
        if (retryAfter != null && collectionName != null) {
            logger.info(logContext, "Azdo responded with Retry-After header and value of: " + retryAfter + ", responseCode: " + httpResponse.getResponseCode());
            rateLimitCache.put(logContext, getAzdoRateLimitCacheKey(collectionName), new AzdoRateLimitDto(retryAfter));
        }

        // To be safe - waiting at least some buffer more than the retry after value to start retrying
        if (shouldThrottle && retryAfter > 0) {
            // The wait is the buffer plus twice the Retry-After, all in seconds. With the default
            // buffer of 300 and a Retry-After of 10, the wait is 300 + 10 * 2 = 320 seconds. A
            // Retry-After of 60 gives 300 + 120 = 420 seconds.
            int waitTimeWithBuffer = rateLimitRetryAfterBuffer + (retryAfter * 2);
            // A Retry-After of 0 or less never reaches this throw, so such a response returns true
            // and the request carries on. Every caller in this class ignores the returned boolean,
            // so only this exception stops a throttled request.
            throw new RateLimitException("Rate limit occurred - waiting at least " + waitTimeWithBuffer + " seconds before next retry", waitTimeWithBuffer);
        }
        return shouldThrottle;
    }

    private Integer getRetryAfter(LogContext logContext, HttpResponse httpResponse) {
        // Only the key spelled exactly "Retry-After" is looked up, and only its first value is
        // parsed. "120" gives 120, while an HTTP-date value or "120.5" fails to parse, is logged,
        // and yields null. A null result means no throttling and no caching.
        if (httpResponse.getHeaders() != null && httpResponse.getHeaders().containsKey("Retry-After")) {
            try {
                return Integer.parseInt(httpResponse.getHeaders().get("Retry-After").get(0));
            } catch (NumberFormatException e) {
                logger.error(logContext, "There was a problem parsing the Header response.");
            }
        }
        return null;
    }

    // Strips a trailing slash from the base url
    private String constructUrl(String baseUrl) {
        if (baseUrl != null && baseUrl.length() > 1 && baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    private String getAzureApiUrl() {
        // The base URL is read from configuration on every call rather than stored in a field.
        return constructUrl(config.getString(AZDO_API_URL_KEY, AZDO_API_URL_DEFAULT));
    }

    private String getVisualStudioApiUrl() {
        return constructUrl(config.getString(VISUALSTUDIO_API_URL_KEY, VISUALSTUDIO_API_URL_DEFAULT));
    }

    private String getVSSPSApiUrl() {
        return constructUrl(config.getString(VSSPS_API_URL_KEY, VSSPS_API_URL_DEFAULT));
    }

    // Will include the authorization header and content type
    private Map<String, String> getBasicHeaders(String token) {
        // Each call returns a new mutable map. Callers such as createWorkItem can therefore
        // overwrite Content-Type without affecting other requests.
        final Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        Pair<String, String> authPair = generateAuthHeader(token);
        // Stored under the Authorization key, so a later put with that key would replace the
        // credentials.
        headers.put(authPair.getKey(), authPair.getValue());
        return headers;
    }

    /**
     * Generate the authentication header
     *
     * @param token token
     * @return the authorization header name and its Basic value
     */
    private Pair<String, String> generateAuthHeader(String token) {
        // Basic auth with an empty user name and the token as the password. Token "abc" gives
        // ":abc", which encodes to "OmFiYw==". getBytes() uses the platform default charset.
        String rawAuthStr = ":" + token;
        String authHeaderValue = Base64.getEncoder().encodeToString(rawAuthStr.getBytes());
        return new Pair<>(AUTHORIZATION_HEADER, "Basic " + authHeaderValue);
    }
}
