/*
 * A client for a SAST service's REST API. Most methods join the connection's base URL with a
 * versioned path and identifiers, attach the connection's auth headers and hand the request to
 * inherited RestApiConnector helpers that map the JSON reply onto a DTO. Calls that send a body
 * copy the auth headers into a new map and add a JSON Content-Type. Boolean results come from
 * either a non-null reply or a 2xx status, and list results become empty streams when the helper
 * returns null. The only state held is an extended read timeout, read once in the constructor and
 * passed to the slower endpoints. Token validation skips the helpers: it calls the HTTP client
 * directly and turns status classes into true, false or an exception.
 */
package com.valsanor.bolt.sast.connector.impl;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.sast.connector.SastConnector;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;
import com.valsanor.bolt.sast.connector.dto.SastDataFlowDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingCommentDto;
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
import com.valsanor.common.utils.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Relies on members inherited from RestApiConnector (logger, httpClient, httpConnectTimeout,
 * httpReadTimeout and the get/post/put/patch helpers), so it holds almost no state of its own.
 */
public class SastConnectorImpl extends RestApiConnector implements SastConnector {


    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Passed as the fallback to config.getInt, so it applies only when the configuration has no
     * value under the key below.
     */
    private static final int SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT = 60000;
    private static final String SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY = "bolt.sast.http.read.timeout.extended";


    /**
     * Set once in the constructor and never changed. It is passed explicitly only to
     * getResultsForScan, getRemediationForFinding and the two application scan listings. The other
     * calls rely on the helpers' own timeout handling.
     */
    private final int httpReadTimeoutExtended;
    /**
     * Each path ends with a slash so an identifier can be appended directly, e.g. base URL +
     * "/v2/scans/" + "s1" gives ".../v2/scans/s1".
     */
    public static final String FINDINGS_V3_PATH = "/v3/findings/";
    public static final String FINDINGS_V4_PATH = "/v4/findings/";
    public static final String SCANS_V2_PATH = "/v2/scans/";


    /**
     * The IoC container must supply a ConfigurationMgr. The HttpClient created here becomes the
     * inherited httpClient used by validateSastToken.
     */
    public SastConnectorImpl(final IocContainer ioc) {
        super(ioc, new HttpClient(), true);
        final ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.httpReadTimeoutExtended = config.getInt(SAST_HTTP_READ_TIMEOUT_EXTENDED_KEY, SAST_HTTP_READ_TIMEOUT_EXTENDED_DEFAULT);
    }

    @Override
    public SastScanDto getScan(final LogContext logContext, final SastConnectionData connectionData, final String scanId) {
        // The scanId is concatenated as is, without URL encoding, unlike the query-string ids in
        // getFinding and updateFinding.
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId;
        return getForObject(
                logContext,
                "getScan",
                connectionData.getAuthHeaders(), apiUrl, SastScanDto.class);
    }

    @Override
    public SastScanResultsDto getResultsForScan(final LogContext logContext, final SastConnectionData connectionData, final String scanId) {
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/results";
        // The helper returns a pair of HTTP response and body. Only the body is kept, so callers
        // cannot see the status code.
        return this.<SastScanResultsDto>getForObjectWithHttpResponse(
                logContext,
                "getResultsForScan",
                connectionData.getAuthHeaders(), apiUrl, this.httpReadTimeoutExtended, SastScanResultsDto.class)
                .getValue();
    }

    @Override
    public boolean updateRepoMetadataForScan(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final SastScanRepoMetadataDto repoMetadata) {
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/repometadata";
        // Copying keeps the Content-Type entry out of the map returned by getAuthHeaders. Later
        // GET calls that pass that map directly are therefore unaffected.
        final Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        final String response = putForString(
                logContext,
                "updateRepoMetadataForScan",
                headers, apiUrl, repoMetadata);
        // Success here only means putForString returned some string; no status code is checked.
        return response != null;
    }

    @Override
    public Stream<SastDataFlowDto> getDataflowsForFinding(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final String findingId) {
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/data-flows";
        final List<SastDataFlowDto> dataFlows = getForList(
                logContext,
                "getDataflowsForFinding",
                connectionData.getAuthHeaders(), apiUrl, SastDataFlowDto.class, false);
        // A null list from the helper becomes an empty stream. Callers can therefore stream the
        // result without a null check.
        return Optional.ofNullable(dataFlows).stream().flatMap(Collection::stream);
    }

    @Override
    public SastTraceDto getTracesForFinding(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final String findingId) {
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/traces";
        return getForObject(
                logContext,
                "getTracesForFinding",
                connectionData.getAuthHeaders(), apiUrl, SastTraceDto.class);
    }

    @Override
    public SastRemediationDto getRemediationForFinding(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final String findingId,
            final SastFindingFilesDto sastFindingFilesDto) {
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/remediation";
        final Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        // The finding's files are sent as the POST body, and the extended timeout applies. As in
        // getResultsForScan, only the deserialized body is returned.
        return this.<SastRemediationDto>postForObjectWithHttpResponse(
                logContext,
                "getRemediationForFinding",
                headers, apiUrl, this.httpReadTimeoutExtended, sastFindingFilesDto, SastRemediationDto.class, null, null)
                .getValue();
    }

    @Override
    public SastFindingDto getFinding(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final String findingId) {
        // The v4 endpoint takes the scan as a query parameter, so only scanId is URL-encoded.
        // findingId goes into the path unencoded.
        final String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "?scanId=" + StringUtils.urlEncode(scanId);
        return getForObject(logContext, "getFindingV4", connectionData.getAuthHeaders(), apiUrl, SastFindingDto.class);
    }

    /**
     * This overload addresses a finding by snapshot id on the v3 endpoint and needs no scan id.
     */
    @Override
    public SastFindingDto getFinding(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String findingSnapshotId) {
        final String apiUrl = connectionData.getUrl() + FINDINGS_V3_PATH + findingSnapshotId;
        return getForObject(logContext, "getFindingV3", connectionData.getAuthHeaders(), apiUrl, SastFindingDto.class);
    }

    @Override
    public boolean postFindingComment(final LogContext logContext, final SastConnectionData connectionData, final String findingSnapshotId, final SastFindingCommentDto comment) {
        final String apiUrl = connectionData.getUrl() + FINDINGS_V3_PATH + findingSnapshotId + "/comments";
        final Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        // Only the HTTP response (the pair's key) is kept. The response body read as a String is
        // discarded.
        final HttpResponse response = this.<String>postForObjectWithHttpResponse(
                logContext,
                "postFindingComment",
                headers, apiUrl, comment, String.class)
                .getKey();
        // The status code is a string, so any 2xx code (200, 201, 204) counts as success. A null
        // response gives false.
        return response != null && response.getResponseCode().startsWith("2");
    }

    @Override
    public boolean updateFinding(final LogContext logContext, final SastConnectionData connectionData, final String scanId, final String findingId, final SastUpdateFindingDto update) {
        final String apiUrl = connectionData.getUrl() + FINDINGS_V4_PATH + findingId + "?scanId=" + StringUtils.urlEncode(scanId);
        final Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        // The update is sent as a PATCH whose reply body is not read. Success uses the same 2xx
        // rule as postFindingComment.
        final HttpResponse response = patchWithEmptyHttpResponse(logContext, "updateFinding", headers, apiUrl, update);
        return response != null && response.getResponseCode().startsWith("2");
    }

    @Override
    public boolean saveRemediationFeedback(
            final LogContext logContext,
            final SastConnectionData connectionData,
            final String scanId,
            final String findingId,
            final String remediationId,
            final SastRemediationFeedbackDto remediationFeedbackDto) {
        // Builds the path from the scan, the finding and the remediation, e.g.
        // ".../v2/scans/s1/findings/f1/remediations/r1/feedback".
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/findings/" + findingId + "/remediations/" + remediationId + "/feedback";
        final Map<String, String> headers = new HashMap<>(connectionData.getAuthHeaders());
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        final HttpResponse response = this.<String>postForObjectWithHttpResponse(
                logContext,
                "saveRemediationFeedback",
                headers,
                apiUrl, remediationFeedbackDto, String.class)
                .getKey();
        // Returns true only for a non-null response whose code starts with "2". The posted
        // feedback's reply body is ignored.
        return response != null && response.getResponseCode().startsWith("2");
    }

    @Override
    public SastScanDifferenceDto getScanFindingsDifference(final LogContext logContext, final SastConnectionData connectionData, final String scanId, final String baseScanId) {
        // The order matters: scanId is the scan being compared and baseScanId is the baseline in
        // the path.
        final String apiUrl = connectionData.getUrl() + SCANS_V2_PATH + scanId + "/difference/" + baseScanId;
        return getForObject(
                logContext,
                "getScanFindingsDifference",
                connectionData.getAuthHeaders(), apiUrl, SastScanDifferenceDto.class);
    }

    @Override
    public Stream<SastScanResultDto> getAppBaseBranchScans(final LogContext logContext, final SastConnectionData connectionData, final String appId) {
        // The query asks for at most two finished scans, with summaries, for the application.
        final String apiUrl = connectionData.getUrl() + "/applications/" +
                appId +
                "/scans?limit=2&filter=Finished&summary=true";
        final List<SastScanResultDto> scanResults = this.<SastScanResultDto>getForListWithStatusCode(logContext,
                "getAppBaseBranchScans",
                connectionData.getAuthHeaders(), apiUrl, this.httpReadTimeoutExtended, SastScanResultDto.class, false, false)
                .getValue();
        // A null list again becomes an empty stream, so a failed lookup cannot be told apart from
        // an application with no scans.
        return Optional.ofNullable(scanResults).stream().flatMap(Collection::stream);
    }

    @Override
    public Stream<SastScanResultDto> getAppFeatureBranchScans(final LogContext logContext, final SastConnectionData connectionData, final String appId) {
        // The only difference from the base-branch request is featureBranch=true in the query.
        final String apiUrl = connectionData.getUrl() + "/applications/" +
                appId +
                "/scans?limit=2&filter=Finished&summary=true&featureBranch=true";
        final List<SastScanResultDto> scanResults = this.<SastScanResultDto>getForListWithStatusCode(logContext,
                "getAppFeatureBranchScans",
                connectionData.getAuthHeaders(), apiUrl, this.httpReadTimeoutExtended, SastScanResultDto.class, false, false)
                .getValue();
        return Optional.ofNullable(scanResults).stream().flatMap(Collection::stream);
    }

    @Override
    public Stream<String> getActiveFeatures(final LogContext logContext, final SastConnectionData connectionData) {
        // The reply is expected to be a JSON list of feature names, deserialized as plain strings.
        final String apiUrl = connectionData.getUrl() + "/v1/agents/features";
        final List<String> activeFeatures = getForList(
                logContext,
                "getActiveFeatures",
                connectionData.getAuthHeaders(), apiUrl, String.class, false);
        return Optional.ofNullable(activeFeatures).stream().flatMap(Collection::stream);
    }

    @Override
    public boolean validateSastToken(final LogContext logContext, final String apiEndpointUrl, final String sastToken) throws SastValidationException {
        // The headers are built fresh from the supplied token rather than from a
        // SastConnectionData. This lets a token be checked before any connection data exists.
        final Map<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", sastToken);
        headers.put("Accept-Encoding", "gzip");
        final String apiUrl = apiEndpointUrl + "/authorization";
        logger.info(logContext, "Validating SAST token.");
        try {
            // Uses the inherited default connect and read timeouts, not the extended one.
            final HttpResponse httpResponse = httpClient.sendGetRequest(apiUrl, null, headers, httpConnectTimeout, httpReadTimeout, true);
            // A missing response or status code throws instead of returning false. This keeps
            // "token rejected" separate from "could not check".
            if (httpResponse == null || httpResponse.getResponseCode() == null) {
                logger.error(logContext, "Unexpected problem while validating SAST token, response was null.");
                throw new SastValidationException("Response from SAST api was null. Could not validate SAST token.");
            } else if (httpResponse.getResponseCode().startsWith("2")) {
                logger.info(logContext, "SAST token successfully validated, returning true.");
                return true;
            } else if (httpResponse.getResponseCode().startsWith("4")) {
                logger.info(logContext, "SAST token validation failed, token is misconfigured. Returning false.");
                return false;
            } else {
                logger.warn(logContext, "SAST api responded with something other than 200 or 401, likely a problem with the api.");
                throw new SastValidationException("Invalid response from the SAST api. Could not validate SAST token.");
            }
        } catch (IOException e) {
            logger.error(logContext, "Unexpected IOException while validating SAST token", e);
            throw new SastValidationException("Unexpected error while validating the SAST token.", e);
        }
    }

    @Override
    public CodeWarriorResourcesDto getCodeWarriorResources(
            final LogContext logContext,
            final SastConnectionData sastConnectionData,
            final String       vulnTypeId,
            final String       engineId,
            final String       fileExtension) {
        // None of the three values is URL-encoded. For example, engine "e1", type "t7" and
        // extension "java" give ".../v3/engines/e1/vulnerability-types/t7?fileExtension=java".
        final String apiUrl = sastConnectionData.getUrl()
                                + "/v3/engines/" + engineId + "/vulnerability-types/" + vulnTypeId
                                + "?fileExtension=" + fileExtension;
        return this.getForObject(
                logContext,
                "getCodeWarriorResources",
                sastConnectionData.getAuthHeaders(), apiUrl, CodeWarriorResourcesDto.class);
    }
}
