/*
 * Declares the calls the program makes to a SAST service: reading scans, scan results and
 * findings, drilling into a finding's data flows, traces and remediation, writing finding updates,
 * feedback and scan metadata, and listing branch scans, active features and training resources.
 * Most methods take a LogContext and SastConnectionData, then identifiers that narrow from app or
 * scan down to finding. validateSastToken is the only method that works from a raw token and base
 * URL instead of connection data, and the only one declaring a checked exception.
 */
package com.valsanor.bolt.sast.connector;

import com.valsanor.bolt.model.sast.SastConnectionData;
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
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.logger.LogContext;

import java.util.stream.Stream;

/**
 * Various methods for integrating with SAST.
 */
public interface SastConnector {

    SastScanDto getScan(LogContext logCtx, SastConnectionData connectionData, String scanId);

    SastScanResultsDto getResultsForScan(LogContext logCtx, SastConnectionData connectionData, String scanId);

    /**
     * Update metadata for an existing scan
     */
    boolean updateRepoMetadataForScan(LogContext logCtx, SastConnectionData connectionData, String scanId, SastScanRepoMetadataDto repoMetadata);

    /**
     * Results come back as a Stream, so a caller can traverse them only once; collect them first
     * if they are needed twice.
     */
    Stream<SastDataFlowDto> getDataflowsForFinding(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId);

    SastTraceDto getTracesForFinding(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId);

    /**
     * Unlike the other finding lookups, this one also takes the finding's source files from the
     * caller, as path and content pairs.
     */
    SastRemediationDto getRemediationForFinding(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId, SastFindingFilesDto files);

    SastFindingDto getFinding(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId);

    boolean updateFinding(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId, SastUpdateFindingDto updateDto);

    boolean saveRemediationFeedback(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId, String appId, SastRemediationFeedbackDto feedback);

    /**
     * Compares the findings of scanId against those of baseScanId.
     */
    SastScanDifferenceDto getScanFindingsDifference(LogContext logCtx, SastConnectionData connectionData, String scanId, String baseScanId);

    /**
     * Base-branch and feature-branch scans are listed by separate calls, both keyed by appId
     * rather than by scan.
     */
    Stream<SastScanResultDto> getAppBaseBranchScans(LogContext logCtx, SastConnectionData connectionData, String appId);

    Stream<SastScanResultDto> getAppFeatureBranchScans(LogContext logCtx, SastConnectionData connectionData, String appId);

    Stream<String> getActiveFeatures(LogContext logCtx, SastConnectionData connectionData);

    /**
     * Takes the token and base URL directly, so it can check credentials before any
     * SastConnectionData exists.
     */
    boolean validateSastToken(LogContext logCtx, String token, String baseUrl) throws SastValidationException;

    /**
     * Returns CodeWarrior contents relevant to the findings
     */
    CodeWarriorResourcesDto getCodeWarriorResources(LogContext logCtx, SastConnectionData connectionData, String scanId, String findingId, String engineId);

}
