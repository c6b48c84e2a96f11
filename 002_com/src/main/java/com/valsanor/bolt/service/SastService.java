/*
 * Declares the SAST operations a caller uses around one scan: status and results by scan id,
 * single-finding, data-flow and remediation reads, suppression and feedback writes, and feature
 * and engine-stat queries. Each method takes a LogContext first, and all but validateSastToken
 * also take the SastConnectionData, so the connection is supplied on every call.
 */
package com.valsanor.bolt.service;

import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.logger.LogContext;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public interface SastService {

    String getScanStatus(LogContext logContext, SastConnectionData connectionData, String scanId);

    /**
     * The branch and pull-request flags are independent booleans next to commitId, so the
     * signature itself allows both to be true at once.
     */
    SastScanResults getScanResults(LogContext logContext, SastConnectionData connectionData, String scanId, ScmRepoBranchIdentifiers ids, String projectName, boolean baseBranch, boolean pullRequest, String commitId);

    boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData, String scanId, String repositoryId, PublishSastResultsMsg topicMessage);

    /**
     * A missing remediation comes back as an empty Optional; the SastFinding it takes can be one
     * returned by getFinding, which getDataflows also accepts.
     */
    Optional<SastRemediation> getRemediationForFinding(LogContext logContext, SastConnectionData connectionData, String scanId, ScmRepoBranchIdentifiers ids, SastFinding finding);

    Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId);

    List<SastDataFlow> getDataflows(LogContext logContext, SastConnectionData connectionData, String scanId, SastFinding finding);

    boolean suppressFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String reason);

    boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData, String scanId, String fixId, String feedbackType, boolean finished);

    Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData connectionData);

    /**
     * The only method here that declares a checked exception, so callers must handle
     * SastValidationException as well as the boolean result.
     */
    boolean validateSastToken(LogContext logContext, String issuer, String jwtScopeType) throws SastValidationException;

    Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData connectionData, String applicationId);

}
