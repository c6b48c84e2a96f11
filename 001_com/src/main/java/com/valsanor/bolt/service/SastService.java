/*
 * Declares the SAST operations available against a backend reached through connection data. They
 * cover scan status and results, scan metadata updates, lookups of findings, remediations and data
 * flows, and acting on findings through suppression, comments and remediation feedback. They also
 * query active features, token validity and per-tool engine statistics. Every method takes a log
 * context first. The finding and remediation lookups return Optional, and engine stats come back
 * as a map keyed by tool type id.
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

/**
 * A service layer that provides some SAST functionality.
 */
public interface SastService {
    // get scan status by scan id
    String getScanStatus(LogContext context, SastConnectionData sastConnectionData, String scanId);

    // get scan results
    SastScanResults getScanResults(LogContext context,
                                   SastConnectionData sastConnectionData,
                                   String productToken,
                                   ScmRepoBranchIdentifiers repoIdentifiers,
                                   String projectId,
                                   boolean includeSuppressed,
                                   String orgToken);

    // update scan metadata
    boolean updateScanRepoMetadata(LogContext context,
                                   SastConnectionData sastConnectionData,
                                   String scanId,
                                   String productToken,
                                   PublishSastResultsMsg sastResultsMsg);

    // get remediation for finding
    Optional<SastRemediation> getRemediationForFinding(LogContext context,
                                                       SastConnectionData sastConnectionData,
                                                       String productToken,
                                                       ScmRepoBranchIdentifiers repoIdentifiers,
                                                       SastFinding finding);

    // get finding
    Optional<SastFinding> getFinding(LogContext context,
                                     SastConnectionData sastConnectionData,
                                     String productToken,
                                     String findingId);

    /**
     * Overload of getFinding without a product token. The finding is identified by the connection
     * data and its id alone.
     */
    Optional<SastFinding> getFinding(LogContext context,
                                     SastConnectionData sastConnectionData,
                                     String findingId);

    /**
     * Takes a whole SastFinding rather than an id. Callers therefore need a loaded finding, for
     * example one from getFinding, before asking for its data flows.
     */
    List<SastDataFlow> getDataflows(LogContext context,
                                    SastConnectionData sastConnectionData,
                                    String productToken,
                                    SastFinding finding);

    // suppress finding
    boolean suppressFinding(LogContext context,
                            SastConnectionData sastConnectionData,
                            String productToken,
                            String globalFindingId,
                            String comment);

    // comment on finding
    boolean commentFinding(LogContext context,
                           SastConnectionData sastConnectionData,
                           String globalFindingId,
                           String comment);

    // save finding remediation feedback
    boolean saveRemediationFeedback(LogContext context,
                                    SastConnectionData sastConnectionData,
                                    String productToken,
                                    String globalFindingId,
                                    String findingId,
                                    boolean isCorrect);

    /**
     * Returns a Set, so each feature name appears at most once. The lookup uses the connection
     * data and no product token.
     */
    Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData connectionData);

    /**
     * Takes the URL and user token directly instead of SastConnectionData, so no connection data
     * has to be built first. Besides the boolean result it declares SastValidationException, which
     * callers must catch or declare.
     */
    boolean validateSastToken(LogContext logContext, String url, String sastUserToken) throws SastValidationException;

    /**
     * Returns engine statistics for the application's tools; a missing key means the tool hasn't run yet.
     *
     * @return engine statistics for each tool, identified by its typeId (see StorageScanTypeId).
     */
    Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData sastConnectionData, String appId);
}
