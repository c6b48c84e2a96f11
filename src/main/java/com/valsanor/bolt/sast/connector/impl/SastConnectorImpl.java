/*
 * Wraps the SAST REST API. Each public method builds an endpoint URL from the connection's base
 * URL plus a versioned path, then sends the request through inherited RestApiConnector helpers
 * with the connection's auth headers and unwraps the result. Every call except token validation
 * goes through one of three retry wrappers. On a 401, a wrapper asks the connection's token
 * refresher for a new session token and runs the same supplier once more. Because each supplier
 * calls getAuthHeaders() inside its lambda, the headers are read afresh on that retry rather than
 * captured once. Write calls report success as a boolean, while the scan difference and app-scan
 * list calls throw SastApiException on any non-2xx code.
 */
package com.valsanor.bolt.sast.connector.impl;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastTokenRefresher;
import com.valsanor.bolt.sast.connector.SastConnector;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingCommentDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFilesDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingsDetailsDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingsDetailsRequestDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationFeedbackDto;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.sast.connector.dto.SastScanRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastScanResultDto;
import com.valsanor.bolt.sast.connector.dto.SastUpdateFindingDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanDifferenceDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanResultsDto;
import com.valsanor.bolt.sast.connector.exception.SastApiException;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class SastConnectorImpl extends RestApiConnector implements SastConnector {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Fallback of 60,000 ms passed to config.getInt when reading the extended read timeout.
     */
    private static final int SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT = 60 * 1000; //60 Seconds
    private static final String SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY = "bolt.sast.http.read.timeout.extended";

    /**
     * Read timeout in milliseconds, read once at construction. It is used by getResultsForScan,
     * getFindingsDetails, getRemediationForFinding, getScanFindingsDifference and the two app-scan
     * list calls; every other request uses the inherited httpReadTimeout.
     */
    private final int httpReadTimeoutExtended;

    /**
     * The versioned findings and scans paths end in a slash so an id can be appended directly; the
     * internal findings path has none because requests are posted to it as is.
     */
    public static final String FINDINGS_V3_PATH = "/v3/findings/";
    public static final String FINDINGS_V4_PATH = "/v4/findings/";
    public static final String SCANS_V2_PATH = "/v2/scans/";
    public static final String FINDINGS_INTERNAL_V3_PATH = "/v3/internal/findings";

    public SastConnectorImpl(IocContainer ioc) {
        super(ioc, new HttpClient(), true);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // The value is stored in a final field, so a configuration change after construction does
        // not reach this instance.
        httpReadTimeoutExtended = config.getInt(SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY, SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT);
    }

    @Override
    public SastScanDto getScan(LogContext logContext, SastConnectionData connectionData, String scanId) {
        // The scan id is appended unencoded, so base + "/v2/scans/" + "abc" gives
        // base/v2/scans/abc.
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId;
        // Only the parsed body is returned, so a non-2xx response does not throw here; the caller
        // gets whatever value the helper produced for it.
        return callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getScan", connectionData.getAuthHeaders(), apiUrl, SastScanDto.class)
        ).getValue();
    }

    @Override
    public SastScanResultsDto getResultsForScan(LogContext logContext, SastConnectionData connectionData, String scanId) {
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/results";
        return callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getResultsForScan", connectionData.getAuthHeaders(), apiUrl, httpReadTimeoutExtended, SastScanResultsDto.class)
        ).getValue();
    }

    @Override
    public boolean updateRepoMetadataForScan(LogContext logContext, SastConnectionData connectionData, String scanId,
                                             SastScanRepoMetadataDto metadata) {
        // The PUT returns a String body that is only checked for null.
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/repometadata";
        Pair<HttpResponse, String> response = callWithRefresh(logContext, connectionData, () -> {
            // The auth headers are copied into a new map so adding Content-Type leaves the
            // connection's own map untouched. The copy is built inside the lambda, so a retry
            // after a token refresh starts from the current headers.
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return putForObjectWithHttpResponse(logContext, "updateRepoMetadataForScan", headers, apiUrl, metadata, String.class);
        });
        // Success is judged by a non-null body rather than by the status code, unlike
        // postFindingComment and saveRemediationFeedback, which check for a 2xx code.
        return response.getValue() != null;
    }

    /**
     * Fetches full finding details from the internal v3 endpoint, using the extended read timeout.
     */
    @Override
    public SastFindingsDetailsDto getFindingsDetails(LogContext logContext, SastConnectionData connectionData,
                                                     List<String> findingSnapshotIds) {
        String apiUrl = connectionData.getUrl() + FINDINGS_INTERNAL_V3_PATH;
        // The request body is built once outside the lambda and reused unchanged if the call is
        // retried.
        SastFindingsDetailsRequestDto request = new SastFindingsDetailsRequestDto(findingSnapshotIds);
        return callWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return postForObjectWithHttpResponse(logContext, "getFindingsDetails", headers, apiUrl,
                    httpReadTimeoutExtended, request, SastFindingsDetailsDto.class, null, null);
        }).getValue();
    }

    @Override
    public SastRemediationDto getRemediationForFinding(LogContext logContext, SastConnectionData connectionData,
                                                       String scanId, String findingId, SastFindingFilesDto files) {
        // Remediation is requested by POSTing the finding's files to a scan-scoped v2 path.
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/remediation";
        return callWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return postForObjectWithHttpResponse(logContext, "getRemediationForFinding", headers, apiUrl, httpReadTimeoutExtended,
                    files, SastRemediationDto.class, null, null);
        }).getValue();
    }

    @Override
    public SastFindingDto getFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
        // Only the scanId query value is URL-encoded; the finding id goes into the path as given.
        String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "?scanId=" + StringUtils.urlEncode(scanId);
        return callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getFindingV4", connectionData.getAuthHeaders(), apiUrl, SastFindingDto.class)
        ).getValue();
    }

    @Override
    public SastFindingDto getFinding(LogContext logContext, SastConnectionData connectionData, String findingSnapshotId) {
        // This overload looks the finding up by snapshot id on the v3 path and asks for its latest
        // state, with no scan id.
        String apiUrl = connectionData.getUrl() + FINDINGS_V3_PATH + findingSnapshotId + "/latest";
        return callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getLatestFindingV3", connectionData.getAuthHeaders(), apiUrl, SastFindingDto.class)
        ).getValue();
    }

    @Override
    public boolean postFindingComment(LogContext logContext, SastConnectionData connectionData, String scanId,
                                      String findingId, SastFindingCommentDto comment) {
        String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "/comments?scanId=" + StringUtils.urlEncode(scanId);
        // The response body is ignored; getKey() keeps the HttpResponse so that its status code
        // decides the result.
        HttpResponse response = callWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return postForObjectWithHttpResponse(logContext, "postFindingComment", headers, apiUrl, comment, String.class);
        }).getKey();
        // A null response counts as failure; any code starting with "2", such as "201", counts as
        // success.
        return response != null && isSuccessful(response.getResponseCode());
    }

    @Override
    public boolean updateFinding(LogContext logContext, SastConnectionData connectionData, String scanId,
                                 String findingId, SastUpdateFindingDto update) {
        String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "?scanId=" + StringUtils.urlEncode(scanId);
        // httpCallWithRefresh is used here because patchWithEmptyHttpResponse yields a bare
        // HttpResponse, not a response/body pair.
        HttpResponse response = httpCallWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return patchWithEmptyHttpResponse(logContext, "updateFinding", headers, apiUrl, update);
        });
        return response != null && isSuccessful(response.getResponseCode());
    }

    @Override
    public boolean updateFindingRepoMetadata(LogContext logContext, SastConnectionData connectionData, String scanId,
                                             String findingId, SastFindingRepoMetadataDto metadata) {
        String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "/repometadata?scanId=" + StringUtils.urlEncode(scanId);
        // Same pattern as updateRepoMetadataForScan, but finding-scoped on the v4 path with the
        // scan id as an encoded query parameter.
        Pair<HttpResponse, String> response = callWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return putForObjectWithHttpResponse(logContext, "updateFindingRepoMetadata", headers, apiUrl, metadata, String.class);
        });
        return response.getValue() != null;
    }

    @Override
    public boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData, String scanId,
                                           String findingId, String remediationId, SastRemediationFeedbackDto feedback) {
        // All ids (scan, finding, remediation) are concatenated into the path without encoding.
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/remediations/" + remediationId + "/feedback";
        HttpResponse response = callWithRefresh(logContext, connectionData, () -> {
            Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
            headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
            return postForObjectWithHttpResponse(logContext, "saveRemediationFeedback", headers, apiUrl, feedback, String.class);
        }).getKey();
        return response != null && isSuccessful(response.getResponseCode());
    }

    @Override
    public SastScanDifferenceDto getScanFindingsDifference(LogContext logContext, SastConnectionData connectionData,
                                                           String scanId, String otherScanId) {
        String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/difference/" + otherScanId;

        Pair<HttpResponse, SastScanDifferenceDto> response = callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getScanFindingsDifference", connectionData.getAuthHeaders(),
                        apiUrl, httpReadTimeoutExtended, SastScanDifferenceDto.class));

        // A missing HttpResponse yields a null code, which isSuccessful rejects, so the exception
        // is thrown with a null code and its isNotFound() reports false.
        String responseCode = response.getKey() != null ? response.getKey().getResponseCode() : null;
        if (!isSuccessful(responseCode)) {
            // Callers can tell a missing scan apart from other failures through isNotFound(); for
            // example, code "404" makes it true, while "500" makes it false.
            throw new SastApiException("getScanFindingsDifference", responseCode);
        }

        return response.getValue();
    }

    /**
     * Returns up to two finished scans on the app's base branch.
     */
    @Override
    public Stream<SastScanResultDto> getAppBaseBranchScans(LogContext logContext, SastConnectionData connectionData, String appId) {
        // The query asks the server for at most two finished scans with summaries. The app id is
        // inserted into the path without encoding.
        String apiUrl = connectionData.getUrl() + "/applications/" + appId + "/scans?limit=2&filter=Finished&summary=true";
        return getAppScans(logContext, connectionData, "getAppBaseBranchScans", apiUrl);
    }

    /**
     * Returns up to two finished feature-branch scans of the app.
     */
    @Override
    public Stream<SastScanResultDto> getAppFeatureBranchScans(LogContext logContext, SastConnectionData connectionData, String appId) {
        // Same query as the base-branch call plus featureBranch=true.
        String apiUrl = connectionData.getUrl() + "/applications/" + appId + "/scans?limit=2&filter=Finished&summary=true&featureBranch=true";
        return getAppScans(logContext, connectionData, "getAppFeatureBranchScans", apiUrl);
    }

    private Stream<SastScanResultDto> getAppScans(LogContext logContext, SastConnectionData connectionData, String apiName, String apiUrl) {
        // List helpers return the status code as a String key instead of an HttpResponse, which is
        // why listCallWithRefresh exists alongside callWithRefresh.
        Pair<String, List<SastScanResultDto>> response = listCallWithRefresh(logContext, connectionData, () ->
                getForListWithStatusCode(logContext, apiName, connectionData.getAuthHeaders(), apiUrl, httpReadTimeoutExtended, SastScanResultDto.class, false, false));
        // Any non-2xx code throws, including a 401 that remains after a refresh attempt or a
        // retry, in which case the exception carries "401".
        if (!isSuccessful(response.getKey())) {
            throw new SastApiException(apiName, response.getKey());
        }

        // A null list becomes an empty stream, so a successful response with no body yields no
        // scans rather than a NullPointerException.
        return Optional.ofNullable(response.getValue())
                .stream()
                .flatMap(Collection::stream);
    }

    @Override
    public Stream<String> getActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        String apiUrl = connectionData.getUrl() + "/v1/agents/features";
        // Unlike getAppScans, the status code is never checked here: a failed call whose list is
        // null simply produces an empty stream.
        return Optional.ofNullable(listCallWithRefresh(logContext, connectionData, () ->
                getForListWithStatusCode(logContext, "getActiveFeatures", connectionData.getAuthHeaders(), apiUrl, String.class, false, false)
        ).getValue())
                .stream()
                .flatMap(Collection::stream);
    }

    @Override
    public boolean validateSastToken(LogContext logContext, String apiEndpointUrl, String sastToken)
            throws SastValidationException {

        // Headers are built from the raw token because no connection data exists yet, so this path
        // has no token refresh or retry.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", sastToken);
        headers.put("Accept-Encoding", "gzip");
        String apiUrl = apiEndpointUrl + "/authorization";

        logger.info(logContext, "Validating SAST token.");
        try {
            // This call uses the inherited default connect and read timeouts, not the extended
            // one.
            HttpResponse httpResponse = httpClient.sendGetRequest(apiUrl, null, headers, httpConnectTimeout, httpReadTimeout, true);
            // A missing response or missing status code cannot be classified, so it is reported as
            // an exception rather than as an invalid token.
            if (httpResponse == null || httpResponse.getResponseCode() == null) {
                logger.error(logContext, "Unexpected problem while validating SAST token, response was null.");
                throw new SastValidationException("Response from SAST api was null. Could not validate SAST token.");
            }
            // valid SAST Token
            if (isSuccessful(httpResponse.getResponseCode())) {
                logger.info(logContext, "SAST token successfully validated, returning true.");
                return true;
            }
            // invalid SAST token
            else if (httpResponse.getResponseCode().startsWith("4")) {
                // Every 4xx code (400, 401, 403, 404 and so on) is treated as a rejected token and
                // yields false.
                logger.info(logContext, "SAST token validation failed, token is misconfigured. Returning false.");
                return false;
            } else {
                // Codes outside the 2xx and 4xx ranges, for example "500" or "302", throw instead
                // of returning false, so callers can tell an API problem apart from a bad token.
                logger.warn(logContext, "SAST api responded with something other than 200 or 401, likely a problem with the api.");
                throw new SastValidationException("Invalid response from the SAST api. Could not validate SAST token.");
            }
        } catch (IOException e) {
            // The IOException is wrapped so callers only need to handle SastValidationException.
            logger.error(logContext, "Unexpected IOException while validating SAST token", e);
            throw new SastValidationException("Unexpected error while validating the SAST token.", e);
        }
    }

    @Override
    public CodeWarriorResourcesDto getCodeWarriorResources(LogContext logContext, SastConnectionData connectionData, String vulnTypeId, String engineId, String fileExtension) {
        // The engine and vulnerability-type ids go into the path, and the file extension is
        // appended as a query value without encoding.
        String apiUrl = connectionData.getUrl() + "/v3/engines/" + engineId + "/vulnerability-types/" + vulnTypeId + "?fileExtension=" + fileExtension;
        return callWithRefresh(logContext, connectionData, () ->
                getForObjectWithHttpResponse(logContext, "getCodeWarriorResources", connectionData.getAuthHeaders(), apiUrl, CodeWarriorResourcesDto.class)
        ).getValue();
    }

    /**
     * On 401, refresh the session token (unified platform only) and retry the call once.
     */
    private <T> Pair<HttpResponse, T> callWithRefresh(LogContext logContext, SastConnectionData connectionData,
                                                      Supplier<Pair<HttpResponse, T>> call) {
        // The supplier is called at most twice: once here, and once more only after a successful
        // refresh.
        Pair<HttpResponse, T> result = call.get();
        // Because && short-circuits, the refresh is attempted only on a 401. If the call returns
        // 401, the refresh returns true and the retry returns 401 again, then that second 401
        // result is returned without a further attempt.
        if (isUnauthorized(result.getKey()) && refreshConnectionToken(logContext, connectionData)) {
            result = call.get();
        }
        return result;
    }

    /**
     * Same single-retry logic as callWithRefresh, for list calls whose key is the status code
     * string.
     */
    private <T> Pair<String, List<T>> listCallWithRefresh(LogContext logContext, SastConnectionData connectionData,
                                                          Supplier<Pair<String, List<T>>> call) {
        Pair<String, List<T>> result = call.get();
        if (isUnauthorized(result.getKey()) && refreshConnectionToken(logContext, connectionData)) {
            result = call.get();
        }
        return result;
    }

    private HttpResponse httpCallWithRefresh(LogContext logContext, SastConnectionData connectionData,
                                             Supplier<HttpResponse> call) {
        HttpResponse result = call.get();
        // The null check is needed because the supplier returns the HttpResponse directly, and a
        // null response cannot be inspected for a code.
        if (result != null && isUnauthorized(result.getResponseCode()) && refreshConnectionToken(logContext, connectionData)) {
            result = call.get();
        }
        return result;
    }

    /**
     * Refreshes the Unified Platform session token so callers can retry a call after receiving
     * a 401 Unauthorized response. Other connections, or ones without a refresher, report false
     * so the 401 is returned to the caller unchanged.
     */
    private boolean refreshConnectionToken(LogContext logContext, SastConnectionData connectionData) {
        // The refresher may be null even on a unified-platform connection, so both conditions are
        // checked before calling it.
        SastTokenRefresher refresher = connectionData.getTokenRefresher();
        if (!connectionData.isUnifiedPlatform() || refresher == null) {
            return false;
        }
        logger.info(logContext, "SAST API call returned 401 Unauthorized, refreshing session token and retrying.");
        // The refresher's boolean decides whether the caller retries: false leaves the original
        // 401 result in place.
        return refresher.refresh(connectionData);
    }

    private boolean isUnauthorized(HttpResponse response) {
        // A null response is never treated as unauthorized, so it is returned without a retry.
        return response != null && isUnauthorized(response.getResponseCode());
    }

    private boolean isUnauthorized(String responseCode) {
        // Matching on the "401" prefix means a null code gives false and "401" gives true.
        return responseCode != null && responseCode.startsWith("401");
    }

    private boolean isSuccessful(String responseCode) {
        // Any code starting with "2" passes, so "200" and "204" succeed, while "301", "404" and
        // null all fail.
        return responseCode != null && responseCode.startsWith("2");
    }

}
