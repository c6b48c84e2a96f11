/*
 * Declares the remote SAST operations used by the service layer: reading scan status, branch type
 * and results, fetching, suppressing and commenting on findings, attaching repository metadata,
 * remediation and feedback, and validating a token. Every call takes a LogContext, and all but
 * validateSastToken also take the SastConnectionData that addresses the remote side.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.logger.LogContext;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface SastService {

	String getScanStatus(LogContext logContext, SastConnectionData sastConMetadata, String remoteScanId);
	
	String getScanBranchType(LogContext logContext, SastConnectionData sastConMetadata, String remoteScanId);

	/**
	 * The branch type is passed as a String, the same type getScanBranchType returns.
	 */
	SastScanResults getScanResults(LogContext logContext, SastConnectionData sastConMetadata, String remoteScanId, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String branchType, boolean includeRemediation, SastFindingDetailsScope remediationScope);

	boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData sastConMetadata, String remoteScanId, String extRepoId, PublishSastResultsMsg publishSastResultsMsg);

	Optional<SastRemediation> getRemediationForFinding(LogContext logContext, SastConnectionData sastConMetadata, String scanId, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, SastFinding sastFinding);

	/**
	 * Two overloads: this one narrows the lookup to a scan id, the next finds a finding by its id
	 * alone; both report absence through Optional.
	 */
	Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData sastConMetadata, String scanId, String findingId);

	Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData sastConMetadata, String findingId);

	/**
	 * Like updateScanRepoMetadata, commentFinding and saveRemediationFeedback, this reports its
	 * result as a boolean.
	 */
	boolean suppressFinding(LogContext logContext, SastConnectionData sastConMetadata,
							String remoteScanId, String remoteFindingId, String suppressionJustification);

	boolean updateFindingRepoMetadata(LogContext logContext, SastConnectionData sastConMetadata, SastFinding sastFinding, String extRepoId);

	boolean commentFinding(LogContext logContext, SastConnectionData sastConMetadata, String remoteScanId, String remoteFindingId, String commentText);

	void setCodeWarriorContent(LogContext logContext, SastConnectionData sastConMetadata, SastFinding sastFinding);

	boolean saveRemediationFeedback(LogContext logContext, SastConnectionData sastConMetadata, String remediationIdStr, String productUuid, String remoteFindingId, boolean isHelpful);

	/**
	 * Returned as a Set, so each feature name appears at most once.
	 */
	Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData sastConMetadata);
	
	/**
	 * The only method here that declares a checked exception, so callers must catch or rethrow
	 * SastValidationException; it needs no connection data, only orgName and the token.
	 */
	boolean validateSastToken(LogContext logContext, String orgName, String token) throws SastValidationException;

	/**
	 * Stats are keyed by Integer, with one SastEngineStats per key.
	 */
	Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData sastConMetadata, String userName);
}
