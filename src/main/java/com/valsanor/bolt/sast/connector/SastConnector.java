/*
 * Declares the calls the application makes to a SAST service: it reads scans, results, findings,
 * finding details, remediations and differences between scans, and writes comments, finding
 * updates, repository metadata and remediation feedback. Every method except validateSastToken
 * takes a LogContext and a SastConnectionData that identifies the target service. Write operations
 * report their outcome as a boolean. Methods that list scans or features return a Stream.
 */
package com.valsanor.bolt.sast.connector;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingCommentDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFilesDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingsDetailsDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationFeedbackDto;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.sast.connector.dto.SastScanRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastScanResultDto;
import com.valsanor.bolt.sast.connector.dto.SastUpdateFindingDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanDifferenceDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanResultsDto;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.stream.Stream;

/**
 * Defines SAST connector which allows invocation of endpoints related to SAST like, getting scans,
 * findings.
 *
 */
public interface SastConnector {

  SastScanDto getScan(LogContext logContext, SastConnectionData sastConnectionData, String scanId);

  SastScanResultsDto getResultsForScan(
      LogContext logContext, SastConnectionData sastConnectionData, String scanId);

  /**
   * The parameter named context is repository metadata to store on the scan, not a logging
   * context.
   */
  boolean updateRepoMetadataForScan(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String scanId,
      SastScanRepoMetadataDto context);

  /**
   * Looks up several findings in one call by their snapshot ids and returns all of their detail
   * records together.
   */
  SastFindingsDetailsDto getFindingsDetails(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      List<String> findingSnapshotIds);

  SastRemediationDto getRemediationForFinding(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String remediationScanId,
      String remediationFindingId,
      SastFindingFilesDto filesToUpdate);

  /**
   * Identifies a finding by its scan id and finding id; the overload below needs only a snapshot
   * id.
   */
  SastFindingDto getFinding(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastScanId,
      String sastFindingId);

  SastFindingDto getFinding(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastFindingSnapshotId);

  boolean postFindingComment(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastScanId,
      String sastFindingId,
      SastFindingCommentDto sastFindingCommentDto);

  boolean updateFinding(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastScanId,
      String sastFindingId,
      SastUpdateFindingDto sastUpdateFindingDto);

  boolean updateFindingRepoMetadata(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastScanId,
      String sastFindingId,
      SastFindingRepoMetadataDto sastFindingRepoMetadataDto);

  boolean saveRemediationFeedback(
      LogContext logContext,
      SastConnectionData sastConnectionData,
      String sastScanId,
      String sastFindingId,
      String sastRemediationId,
      SastRemediationFeedbackDto sastRemediationFeedbackDto);

  /**
   * Compares the findings of scanId with those of baseScanId.
   */
  SastScanDifferenceDto getScanFindingsDifference(
      LogContext logContext, SastConnectionData sastConnectionData, String scanId, String baseScanId);

  /**
   * The base-branch and feature-branch listings share the same signature and differ only in which
   * branch scans they return.
   */
  Stream<SastScanResultDto> getAppBaseBranchScans(
      LogContext logContext, SastConnectionData sastConnectionData, String appId);

  Stream<SastScanResultDto> getAppFeatureBranchScans(
      LogContext logContext, SastConnectionData sastConnectionData, String appId);

  Stream<String> getActiveFeatures(
      LogContext logContext, SastConnectionData sastConnectionData);

    /**
     * Needs no SastConnectionData; it takes a raw url and token, returns a boolean and can also
     * throw SastValidationException.
     */
    boolean validateSastToken(LogContext logContext, String url, String accessToken) throws SastValidationException;

  /**
   * Takes an app id, a scan id and a snapshot id together.
   */
  CodeWarriorResourcesDto getCodeWarriorResources(
      LogContext logContext, SastConnectionData sastConnectionData, String appId, String scanId, String snapshotId);
}
