/*
 * Declares the operations a SAST backend client must provide: reading scans, results, findings,
 * data flows, traces and remediations; writing repo metadata, comments, finding updates and
 * remediation feedback; and listing branch scans and active features. Every method takes a
 * LogContext, and all but validateSastToken also take SastConnectionData; validateSastToken takes
 * a raw URL and token instead. Write operations return boolean, and multi-item reads return a
 * Stream, which can be consumed only once.
 */
package com.valsanor.bolt.sast.connector;

import com.valsanor.bolt.model.sast.SastConnectionData;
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
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.logger.LogContext;

import java.util.stream.Stream;

public interface SastConnector {

  SastScanDto getScan(LogContext logContext, SastConnectionData bolt, String sastScanId);

  /**
   * Returns a type from the v2 DTO package, while most other reads return DTOs from the base
   * package.
   */
  SastScanResultsDto getResultsForScan(LogContext logContext, SastConnectionData bolt, String sastScanId);

  boolean updateRepoMetadataForScan(LogContext logContext, SastConnectionData bolt, String sastScanId, SastScanRepoMetadataDto metadata);

  Stream<SastDataFlowDto> getDataflowsForFinding(LogContext logContext, SastConnectionData bolt, String sastScanId, String sastFindingId);

  SastTraceDto getTracesForFinding(LogContext logContext, SastConnectionData bolt, String sastScanId, String sastFindingId);

  /**
   * Besides the scan and finding ids, the finding's files are passed in to build the remediation.
   */
  SastRemediationDto getRemediationForFinding(LogContext logContext, SastConnectionData bolt, String sastScanId, String sastFindingId, SastFindingFilesDto findingFiles);

  /**
   * This overload scopes the lookup to a scan id; the next one finds a finding by its global id
   * alone.
   */
  SastFindingDto getFinding(LogContext logContext, SastConnectionData bolt, String sastScanId, String globalFindingId);

  SastFindingDto getFinding(LogContext logContext, SastConnectionData bolt, String globalFindingId);

  boolean postFindingComment(LogContext logContext, SastConnectionData bolt, String globalFindingId, SastFindingCommentDto sastFindingCommentDto);

  boolean updateFinding(LogContext logContext, SastConnectionData bolt, String scanId, String globalFindingId, SastUpdateFindingDto updateFindingDto);

  boolean saveRemediationFeedback(LogContext logContext, SastConnectionData bolt, String scanId, String globalFindingId, String remediationId, SastRemediationFeedbackDto sastRemediationFeedbackDto);

  /**
   * Takes two scan ids, a base scan and a feature scan, and returns their finding difference as a
   * v2 DTO.
   */
  SastScanDifferenceDto getScanFindingsDifference(LogContext logContext, SastConnectionData bolt, String baseScanId, String featureScanId);

  Stream<SastScanResultDto> getAppBaseBranchScans(LogContext logContext, SastConnectionData bolt, String sastRepositoryId);

  Stream<SastScanResultDto> getAppFeatureBranchScans(LogContext logContext, SastConnectionData bolt, String sastRepositoryId);

  Stream<String> getActiveFeatures(LogContext logContext, SastConnectionData bolt);

  /**
   * The only method that declares a checked exception, so every caller must catch or propagate
   * SastValidationException.
   */
  boolean validateSastToken(LogContext logContext, String url, String sastToken) throws SastValidationException;

  CodeWarriorResourcesDto getCodeWarriorResources(LogContext logContext, SastConnectionData bolt, String projectName, String scannedCommitHash, String scanType);

}
