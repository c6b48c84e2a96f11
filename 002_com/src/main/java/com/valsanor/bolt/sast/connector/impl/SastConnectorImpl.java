/*
 * Implements the SAST connector as a REST client. Each method joins the connection's base URL with
 * scan, finding, application or engine ids, sends the request with the connection's auth headers
 * through the inherited request helpers, and returns the JSON reply as a DTO, a stream or a
 * success flag. Most endpoints sit under /v2. Active features use /v1, engine resources use /v3,
 * and application scan lists use no version prefix. Token validation is the one method that skips
 * the helpers and calls the HTTP client directly.
 */
package com.valsanor.bolt.sast.connector.impl;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.sast.connector.SastConnector;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;
import com.valsanor.bolt.sast.connector.dto.SastDataFlowDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFilesDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationFeedbackDto;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.sast.connector.dto.SastScanRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastScanResultDto;
import com.valsanor.bolt.sast.connector.dto.SastTraceDto;
import com.valsanor.bolt.sast.connector.dto.SastUpdateFindingDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanDifferenceDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanResultsDto;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.http.HttpClient;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Keeps no per-connection state. The base URL and auth headers come from the SastConnectionData
 * passed to each call, and the only instance field is a timeout fixed at construction.
 */
public class SastConnectorImpl extends RestApiConnector implements SastConnector {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Handed to config.getInt together with the key below.
     */
    private static final int SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT = 60000;
    private static final String SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY = "bolt.sast.http.read.timeout.extended";

    /**
     * Read timeout passed by four calls: getResultsForScan, getRemediationForFinding and both
     * application scan listings. The other helper calls pass no timeout, and token validation uses
     * the inherited httpReadTimeout.
     */
    private final int httpReadTimeoutExtended;

    public SastConnectorImpl(IocContainer ioc) {
        super(ioc, new HttpClient(), true);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Read once, into a final field, so changing the configured value affects only connectors
        // constructed afterwards.
        this.httpReadTimeoutExtended = config.getInt(
                                       SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY, SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT);
    }

    @Override
    public SastScanDto getScan(LogContext logContext, SastConnectionData connectionData, String scanId) {
        // Ids are joined into the path exactly as given. For example, scanId abc gives the base
        // URL followed by /v2/scans/abc.
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId;
        return getForObject(logContext, "getScan", connectionData.getAuthHeaders(), apiUrl, SastScanDto.class);
    }

    @Override
    public SastScanResultsDto getResultsForScan(LogContext logContext, SastConnectionData connectionData, String scanId) {
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/results";
        // The helper returns a pair, and only its deserialized value is kept. This call loads
        // every finding and vulnerability type of the scan, and it passes the extended timeout.
        return getForObjectWithHttpResponse(logContext, "getResultsForScan",
                                            connectionData.getAuthHeaders(), apiUrl, httpReadTimeoutExtended, SastScanResultsDto.class)
               .getValue();
    }

    @Override
    public boolean updateRepoMetadataForScan(
        LogContext logContext, SastConnectionData connectionData, String scanId, SastScanRepoMetadataDto metadata) {
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/repometadata";
        // Copies the auth headers so that adding Content-Type leaves the map held by
        // connectionData unchanged for later calls.
        Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        String response = putForString(logContext, "updateRepoMetadataForScan", headers, apiUrl, metadata);
        // Success means only that a non-null string came back. No status code is inspected here.
        return response != null;
    }

    @Override
    public Stream<SastDataFlowDto> getDataflowsForFinding(
        LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId +
                        "/findings/" + findingId + "/data-flows";
        // Optional.ofNullable turns a null list into an empty stream, so this method returns a
        // stream even when no list came back.
        return Optional.ofNullable(
                   getForList(logContext, "getDataflowsForFinding",
                              connectionData.getAuthHeaders(), apiUrl, SastDataFlowDto.class, false))
               .stream().flatMap(Collection::stream);
    }

    @Override
    public SastTraceDto getTracesForFinding(
        LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
        String apiUrl =
            connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/findings/" + findingId + "/traces";
        // Same path as getFinding with /traces appended.
        return getForObject(logContext, "getTracesForFinding", connectionData.getAuthHeaders(),
                apiUrl, SastTraceDto.class);
    }

    @Override
    public SastRemediationDto getRemediationForFinding(LogContext logContext, SastConnectionData connectionData,
            String scanId, String findingId, SastFindingFilesDto files) {
        String apiUrl = connectionData.getUrl() + "/v2" +
                        "/scans/" + scanId + "/findings/" + findingId + "/remediation";

        // Copied for the same reason as in updateRepoMetadataForScan: the added Content-Type must
        // not leak into the connection's own headers.
        Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);

        // POSTs the finding files as the JSON body with the extended timeout and returns only the
        // deserialized remediation from the pair.
        return postForObjectWithHttpResponse(logContext, "getRemediationForFinding", headers,
                                             apiUrl, httpReadTimeoutExtended, files, SastRemediationDto.class, null, null).getValue();
    }

    @Override
    public SastFindingDto getFinding(
        LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/findings/" + findingId;
        return getForObject(logContext, "getFinding", connectionData.getAuthHeaders(), apiUrl, SastFindingDto.class);
    }

    @Override
    public boolean updateFinding(
        LogContext logContext, SastConnectionData connectionData, String scanId,
        String findingId, SastUpdateFindingDto update) {
        // Same URL as getFinding. The PATCH verb is what makes this an update.
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/findings/" + findingId;
        Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        // For example, 204 yields true, while 409 or a null response yields false.
        HttpResponse response = patchWithEmptyHttpResponse(
                                    logContext, "updateFinding", headers, apiUrl, update);
        //patches return an empty body, use the response code to confirm success
        return response != null && response.getResponseCode().startsWith("2"); // true if code is 2xx
    }

    @Override
    public boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData,
                                           String scanId, String findingId, String remediationId, SastRemediationFeedbackDto feedback) {
        String apiUrl = connectionData.getUrl() + "/v2" + "/scans/" + scanId + "/findings/" +
                        findingId + "/remediations/" + remediationId + "/feedback";
        Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        // Takes the HttpResponse half of the pair and ignores the String body. Unlike
        // getRemediationForFinding, this POST passes no extended timeout.
        HttpResponse response = postForObjectWithHttpResponse(
                                    logContext, "saveRemediationFeedback", headers, apiUrl, feedback, String.class).getKey();
        // For example, 201 yields true and 500 yields false.
        return response != null && response.getResponseCode().startsWith("2"); // true if code is 2xx
    }

    @Override
    public SastScanDifferenceDto getScanFindingsDifference(LogContext logContext,
            SastConnectionData connectionData, String scanId, String otherScanId) {
        // scanId comes before /difference/ and otherScanId after it, so the order of the arguments
        // changes the requested path.
        String apiUrl = connectionData.getUrl() + "/v2" +
                        "/scans/" + scanId + "/difference/" + otherScanId;
        return getForObject(logContext, "getScanFindingsDifference",
                            connectionData.getAuthHeaders(), apiUrl, SastScanDifferenceDto.class);
    }

    @Override
    public Stream<SastScanResultDto> getAppBaseBranchScans(LogContext logContext,
            SastConnectionData connectionData, String appId) {
        // This path has no /v2 prefix. The query sends limit=2, filter=Finished and summary=true.
        String apiUrl = connectionData.getUrl() +
                        "/applications/" + appId + "/scans?limit=2&filter=Finished&summary=true";
        // The helper's value is cast to a List. A null value becomes an empty stream, as in
        // getDataflowsForFinding.
        return Optional.ofNullable(
                   (List<SastScanResultDto>) getForListWithStatusCode(logContext, "getAppBaseBranchScans",
                                            connectionData.getAuthHeaders(), apiUrl, httpReadTimeoutExtended,
                                            SastScanResultDto.class, false, false)
                   .getValue())
               .stream().flatMap(Collection::stream);
    }

    @Override
    public Stream<SastScanResultDto> getAppFeatureBranchScans(LogContext logContext,
            SastConnectionData connectionData, String appId) {
        // Same request as getAppBaseBranchScans, with featureBranch=true added to the query.
        String apiUrl = connectionData.getUrl() +
                        "/applications/" + appId + "/scans" +
                        "?limit=2&filter=Finished&summary=true&featureBranch=true";
        return Optional.ofNullable(
                   (List<SastScanResultDto>) getForListWithStatusCode(logContext, "getAppFeatureBranchScans",
                                            connectionData.getAuthHeaders(), apiUrl, httpReadTimeoutExtended,
                                            SastScanResultDto.class, false, false)
                   .getValue())
               .stream().flatMap(Collection::stream);
    }

    @Override
    public Stream<String> getActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        // Uses a /v1 path. A null list again yields an empty stream.
        String apiUrl = connectionData.getUrl() + "/v1/agents/features";
        return Optional.ofNullable(
                   getForList(logContext, "getActiveFeatures", connectionData.getAuthHeaders(),
                              apiUrl, String.class, false)).stream().flatMap(Collection::stream);
    }

    @Override
    public boolean validateSastToken(final LogContext logContext, final String apiEndpointUrl, final String sastToken)
    throws SastValidationException {
        // The method receives only an endpoint and a token, so it builds the headers itself
        // instead of taking them from SastConnectionData. The token to check goes in X-Auth-Token.
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", sastToken);
        headers.put("Accept-Encoding", "gzip");
        final String apiUrl =  apiEndpointUrl + "/authorization";

        logger.info(logContext, "Validating SAST token.");
        try {
            // Calls the HTTP client directly with the inherited connect and read timeouts, so the
            // raw status code decides the outcome.
            HttpResponse httpResponse = httpClient.sendGetRequest(
                                            apiUrl, null, headers, httpConnectTimeout, httpReadTimeout, true);

            // A missing response or a missing status code is treated as an error rather than a bad
            // token. It throws instead of returning false.
            if (httpResponse == null || httpResponse.getResponseCode() == null) {
                logger.error(logContext, "Unexpected problem while validating SAST token, response was null.");
                throw new SastValidationException("Response from SAST api was null. Could not validate SAST token.");
            }

            // Codes are compared only by their first character. For example, 200 or 204 returns
            // true, 401 or 404 returns false, and 500 or 302 throws.
            if (httpResponse.getResponseCode().startsWith("2")) {
                logger.info(logContext, "SAST token successfully validated, returning true.");
                return true;

            } else if (httpResponse.getResponseCode().startsWith("4")) {
                logger.info(logContext, "SAST token validation failed, token is misconfigured. Returning false.");
                return false;
            } else {
                logger.warn(logContext, "SAST api responded with something other than 200 or 401, " +
                            "likely a problem with the api.");
                throw new SastValidationException("Invalid response from the SAST api. Could not " +
                                                  "validate SAST token.");
            }
        } catch (IOException e) {
            // Wrapping keeps SastValidationException as the only checked exception this method
            // throws. The IOException stays attached as the cause.
            logger.error(logContext, "Unexpected IOException while validating SAST token", e);
            throw new SastValidationException("Unexpected error while validating the SAST token.", e);
        }

    }

    @Override
    public CodeWarriorResourcesDto getCodeWarriorResources(
        LogContext logContext, SastConnectionData connectionData,
        String vulnTypeId, String engineId, String fileExtension) {
        // Uses a /v3 path. The file extension is appended as a query parameter exactly as passed
        // in.
        String apiUrl = connectionData.getUrl() + "/v3/engines/" + engineId + "/vulnerability-types/" +
                        vulnTypeId + "?fileExtension=" + fileExtension;
        return getForObject(logContext, "getCodeWarriorResources",
                            connectionData.getAuthHeaders(), apiUrl, CodeWarriorResourcesDto.class);
    }
}
