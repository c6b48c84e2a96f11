/*
 * Assembles SAST scan results by reading a scan, its findings and its vulnerability types through
 * SastConnector and turning each DTO into a model with getModel. getScanResults drives the main
 * path. It filters and sorts findings, attaches types and CodeWarrior content, and loads
 * dataflows. It can fetch remediations, which send file contents read through ScmService, and it
 * diffs against an earlier base-branch scan to fill new and resolved findings and their counts.
 * CodeWarrior responses sit in one in-memory cache shared by every call on an instance, while the
 * other public methods mostly build a payload or map a single connector response.
 */
package com.valsanor.bolt.sast.service.impl;

import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.sast.CodeWarriorContent;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFunctionCall;
import com.valsanor.bolt.model.sast.SastRemediation;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.sast.SastVulnerabilityOverview;
import com.valsanor.bolt.model.sast.SastVulnerabilityType;
import com.valsanor.bolt.model.scan.results.queue.PublishSastResultsMsg;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;
import com.valsanor.bolt.sast.connector.SastConnector;
import com.valsanor.bolt.sast.connector.dto.CodeWarriorResourcesDto;
import com.valsanor.bolt.sast.connector.dto.SastEngineStatsDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingCommentDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFileDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFilesDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationFeedbackDto;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.sast.connector.dto.SastScanRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastScanResultDto;
import com.valsanor.bolt.sast.connector.dto.SastScanStatsDto;
import com.valsanor.bolt.sast.connector.dto.SastTraceDto;
import com.valsanor.bolt.sast.connector.dto.SastUpdateFindingDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanDifferenceDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanResultsDto;
import com.valsanor.bolt.sast.connector.impl.SastConnectorImpl;
import com.valsanor.bolt.service.SastService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.exception.SastValidationException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static com.valsanor.bolt.sast.service.mapper.SastMapperFactory.getModel;
import static com.valsanor.common.utils.StringUtils.isBlankOrWhitespace;
import static com.valsanor.common.utils.StringUtils.isNotBlankOrWhitespace;
import static java.util.Comparator.comparing;
import static java.util.Comparator.comparingDouble;
import static java.util.Comparator.comparingInt;
import static java.util.Objects.nonNull;
import static org.apache.commons.lang3.ObjectUtils.isEmpty;

public class SastServiceImpl implements SastService {
    private final SastConnector sastConnector;
    private final ScmService scmService;
    private final Cache<CodeWarriorResourcesDto> codeWarriorCache;
    private final Logger logger;
    /**
     * Caps how many leading findings get dataflows in "repo" mode and how many leading findings
     * are considered for remediation requests.
     */
    private static final int FINDING_COUNT_LIMIT = 10;
    /**
     * Entry limit handed to createCache for the CodeWarrior response cache.
     */
    private static final int SCW_API_RESPONSE_CACHE_MAX_SIZE = 5000;
    /**
     * Time-to-live handed to createCache alongside the size limit.
     */
    private static final int SCW_API_RESPONSE_CACHE_TTL = 86400;
    /**
     * Compared against the upper-cased branch type, so "base" in any letter case counts as a base
     * branch.
     */
    private static final String BRANCH_TYPE_BASE = "BASE";

    /**
     * Logger, cache factory and ScmService come from the container, but the connector is built
     * here with new SastConnectorImpl(ioc), so each service instance has its own connector and its
     * own cache.
     */
    public SastServiceImpl(final IocContainer ioc) {
        final LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        final CacheFactory cacheFactory = ioc.get(CacheFactory.class);
        this.logger = loggerFactory.getLogger(SastServiceImpl.class);
        this.sastConnector = new SastConnectorImpl(ioc);
        this.scmService = ioc.get(ScmService.class);
        this.codeWarriorCache = cacheFactory.createCache(CacheType.IN_MEMORY, CodeWarriorResourcesDto.class,
                SCW_API_RESPONSE_CACHE_MAX_SIZE, SCW_API_RESPONSE_CACHE_TTL);
    }

    @Override
    public String getScanStatus(final LogContext logContext, SastConnectionData connectionData, String scanId) {
        // Any exception, including a NullPointerException if getScan returns null, is logged and
        // turned into null, so callers cannot tell a failure from a scan whose status is null.
        try {
            SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
            return scanDto.getStatus();
        } catch (Exception ex) {
            logger.error(logContext, "Unable to get scan status", ex);
            return null;
        }
    }

    @Override
    public SastScanResults getScanResults(final LogContext logContext, SastConnectionData connectionData,
                                          String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                          String scanId, boolean enableRemediation, String issueType) {
        // The whole assembly runs inside one try, so a failure in any step (connector call,
        // mapping, or a scan without stats) is logged and yields null rather than a partial
        // result.
        try {
            SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
            SastScanResultsDto scanResultsDto = sastConnector.getResultsForScan(logContext, connectionData, scanId);

            SastScanResults result = SastScanResults.builder()
                    .name(scanDto.getName())
                    .status(scanDto.getStatus())
                    .message(scanDto.getMessage())
                    .id(scanDto.getId())
                    .startTime(scanDto.getCreatedTime())
                    .languages(scanDto.getLanguages())
                    .testedFiles(scanDto.getStats().getTestedFiles())
                    .totalVulnerabilities(scanDto.getStats().getFindingsCount())
                    .highSeverityFindings(scanDto.getStats().getHighSeverityFindingsCount())
                    .build();

            // Default branch type to BASE when the scan carries no branch type
            if (scanDto.getScm() != null && scanDto.getScm().getBranch() != null) {
                result.setBranchType(scanDto.getScm().getBranch().getType() != null ?
                        scanDto.getScm().getBranch().getType().toUpperCase() : BRANCH_TYPE_BASE);
            } else {
                result.setBranchType(BRANCH_TYPE_BASE);
            }

            // The base-branch flag decides whether remediations are fetched for the main list and
            // whether the scan can be marked initial.
            boolean isBaseBranch = BRANCH_TYPE_BASE.equals(result.getBranchType());
            // A null type list becomes an empty stream; distinct relies on the model's equals, and
            // setVulnerabilityType later searches this list by sarif.
            List<SastVulnerabilityType> vulnerabilityTypes = Optional.ofNullable(scanResultsDto.getVulnerabilityTypes())
                    .stream()
                    .flatMap(Collection::stream)
                    .map(v -> getModel(v, SastVulnerabilityType.class))
                    .distinct().collect(Collectors.toList());
            // Suppressed findings are dropped; within each element the type is set before the
            // CodeWarrior lookup because that lookup reads the type; sorted() uses SastFinding's
            // natural ordering, which fixes which findings fall under the later limits.
            List<SastFinding> findings = Optional.ofNullable(scanResultsDto.getFindings())
                    .stream()
                    .flatMap(Collection::stream)
                    .map(v -> getModel(v, SastFinding.class))
                    .filter(f -> !f.isSuppressed())
                    .peek(setVulnerabilityType(vulnerabilityTypes))
                    .peek(setCodeWarriorContent(logContext, connectionData))
                    .sorted()
                    .collect(Collectors.toList());
            // Only for these two issue types, compared case-insensitively, are the global ids of
            // suppressed findings collected from a second pass over the DTOs; for any other issue
            // type suppressedFindings is left unset.
            if ("finding".equalsIgnoreCase(issueType) || "findingIncludingPullRequests".equalsIgnoreCase(issueType)) {
                Set<String> suppressedFindings = Optional.ofNullable(scanResultsDto.getFindings())
                        .stream()
                        .flatMap(Collection::stream)
                        .map(v -> getModel(v, SastFinding.class))
                        .filter(SastFinding::isSuppressed)
                        .map(SastFinding::getGlobalId)
                        .collect(Collectors.toSet());
                result.setSuppressedFindings(suppressedFindings);
            }
            // Example: with issueType "repo" and 25 findings only the first 10 sorted findings get
            // dataflows; with any other issue type all 25 do; each finding's dataflows are ordered
            // by fewest steps first.
            int dataflowFetchLimit = "repo".equalsIgnoreCase(issueType) ? FINDING_COUNT_LIMIT : findings.size();
            addDataflows(logContext, connectionData, scanId, findings, dataflowFetchLimit,
                    comparingInt(SastDataFlow::getStepsCount));

            // With remediation disabled every flag is cleared; otherwise remediations are
            // requested only on a base branch in "repo" mode, among the first 10 findings.
            if (!enableRemediation) {
                clearRemediationFlag(findings);
            } else {
                if (isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    addRemediations(logContext, connectionData, scmToken, repoIdentifiers, findings, FINDING_COUNT_LIMIT);
                }
            }

            // Must be set before getNewAndResolvedFindings, whose fallback copies
            // result.getFindings() into the new findings.
            result.setFindings(findings);
            // Overviews are built from the current unsuppressed findings only, not from new or
            // resolved ones.
            List<SastVulnerabilityOverview> overviews = createVulnerabilityOverviews(findings);
            result.setVulnerabilityOverviews(overviews);
            getNewAndResolvedFindings(logContext, connectionData, scmToken, repoIdentifiers, scanId, isBaseBranch,
                    scanDto.getParentAppId(), result, vulnerabilityTypes, enableRemediation);
            // Computed after addRemediations has run on the findings and the new findings, so it
            // counts only the flags left set.
            result.hasRemediations(findings.stream().anyMatch(SastFinding::hasRemediation)
                    || Optional.ofNullable(result.getNewFindings()).stream().flatMap(Collection::stream).anyMatch(SastFinding::hasRemediation));
            // Reads the lists after getNewAndResolvedFindings has run; lists it left null, as on
            // an initial scan, leave their counts unset.
            calculateFindingCounts(result, result.getNewFindings(), result.getResolvedFindings());

            return result;
        } catch (Exception ex) {
            logger.error(logContext, "Unable to get scan results", ex);
            return null;
        }
    }

    /**
     * Mutates the findings in place; the same objects are held by the result.
     */
    private void clearRemediationFlag(List<SastFinding> findings) {
        findings.forEach(f -> f.hasRemediation(false));
    }

    /**
     * Each finding gets its own lookup, served from codeWarriorCache when a response for the same
     * key is held.
     */
    private Consumer<SastFinding> setCodeWarriorContent(final LogContext logContext, SastConnectionData connectionData) {
        return f -> f.setCodeWarriorContent(getModel(getCodeWarriorResources(logContext, connectionData, f), CodeWarriorContent.class));
    }

    /**
     * Takes the first type whose sarif equals the finding's; when none matches, the finding's type
     * is left as it was.
     */
    private java.util.function.Consumer<SastFinding> setVulnerabilityType(List<SastVulnerabilityType> vulnerabilityTypes) {
        return finding -> vulnerabilityTypes.stream()
                .filter(t -> t.getSarif().equals(finding.getSarif()))
                .findAny()
                .ifPresent(finding::setType);
    }

    /**
     * The limit counts from the head of the list, so list order decides which findings get
     * dataflows; each chosen finding's dataflow list is replaced and then sorted in place, so the
     * returned list must be modifiable.
     */
    private void addDataflows(LogContext logContext, SastConnectionData connectionData,
                              String scanId, List<SastFinding> findings, int limit,
                              Comparator<SastDataFlow> comparator) {
        findings.stream()
                .limit(limit)
                .forEach(finding -> {
                    finding.setDataFlows(getDataflows(logContext, connectionData, scanId, finding));
                    finding.getDataFlows().sort(comparator);
                });
    }

    @Override
    public List<SastDataFlow> getDataflows(LogContext logContext, SastConnectionData connectionData,
                                           String scanId, SastFinding finding) {
        // The trace's shared step updates start line, end line and snippet on the finding's own
        // shared step, keeping its file and line, which serve below as the sink position.
        SastTraceDto traceDto = sastConnector.getTracesForFinding(logContext, connectionData, scanId, finding.getId());
        if (traceDto != null && traceDto.getSharedStep() != null) {
            finding.getSharedStep().setStartLine(traceDto.getSharedStep().getStartLine());
            finding.getSharedStep().setEndLine(traceDto.getSharedStep().getEndLine());
            finding.getSharedStep().setSnippet(traceDto.getSharedStep().getSnippet());
        }
        // The same shared-step object is appended to every dataflow that addSinkAsLastStep
        // selects. Example: an input flow [A.java:3, A.java:10] with sink B.java:20 becomes three
        // steps, while a flow already ending at B.java:20 is left unchanged.
        return sastConnector.getDataflowsForFinding(logContext, connectionData, scanId, finding.getId())
                .map(v -> getModel(v, SastDataFlow.class))
                .peek(dataFlow -> {
                    SastFunctionCall sharedStep = finding.getSharedStep();
                    if (addSinkAsLastStep(dataFlow, sharedStep.getLine(), sharedStep.getFile())) {
                        dataFlow.getInputFlow().add(sharedStep);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Checks whether the sink should be appended as the last step of the dataflow, i.e. the input flow
     * has more than one step and does not already end at the sink.
     * @return {@code true} if the sink should be appended, {@code false} otherwise
     */
    public static boolean addSinkAsLastStep(SastDataFlow dataFlow, int sinkLine, String sinkFile) {
        // Empty and single-step flows return false. For two or more steps, the sink is appended
        // when the last step differs from the sink in file or in line.
        if (dataFlow.getInputFlow().size() > 1) {
            SastFunctionCall lastStep = dataFlow.getInputFlow()
                    .get(dataFlow.getInputFlow().size() - 1);
            return !Objects.equals(lastStep.getFile(), sinkFile) || lastStep.getLine() != sinkLine;

        }
        return false;
    }

    /**
     * Phase one fetches remediations only for flagged findings among the first limit entries;
     * phase two clears the flag on every flagged finding in the whole list that has no remediation
     * or no remediated files.
     */
    private void addRemediations(LogContext logContext, SastConnectionData connectionData,
                                 String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                 List<SastFinding> findings, int limit) {
        findings.stream()
                .limit(limit)
                .filter(SastFinding::hasRemediation)
                .forEach(finding -> getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding)
                        .ifPresent(finding::setRemediation));
        // Example: 25 findings with flags at positions 3 and 15 and a limit of 10. Only position 3
        // is requested. Position 15 loses its flag unless it already carries remediated files, and
        // so does position 3 if the request returns nothing usable.
        List<SastFinding> filteredFindings = findings.stream()
                        .filter(SastFinding::hasRemediation)
                        .filter(finding -> Objects.isNull(finding.getRemediation())
                                || isEmpty(finding.getRemediation().getRemediatedFiles()))
                        .toList();
        clearRemediationFlag(filteredFindings);
    }

    private void getNewAndResolvedFindings(LogContext logContext, SastConnectionData connectionData,
                                           String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                           String scanId, boolean isBaseBranch, String appId,
                                           SastScanResults result, List<SastVulnerabilityType> vulnerabilityTypes,
                                           boolean enableRemediation) {
        // The previous base scan is the first base-branch scan of the app, in connector order,
        // that is not this scan; a feature-branch scan is only checked for existence.
        Optional<String> baseScanId = sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                .map(SastScanResultDto::getId)
                .filter(id -> !id.equals(scanId))
                .findFirst();
        Optional<String> featureScanId = sastConnector.getAppFeatureBranchScans(logContext, connectionData, appId)
                .map(SastScanResultDto::getId)
                .filter(id -> !id.equals(scanId))
                .findAny();
        // A base-branch scan with no other base or feature scan is marked initial, and new and
        // resolved findings stay null.
        if (isBaseBranch && baseScanId.isEmpty() && featureScanId.isEmpty()) {
            result.setInitialScan(true);
        } else {
            // With a previous base scan the findings are diffed against it; without one, every
            // current finding counts as new, using the same list object as result.getFindings().
            baseScanId.ifPresentOrElse(previousScanId -> {
                SastScanDifferenceDto dto = sastConnector.getScanFindingsDifference(logContext,
                        connectionData, scanId, previousScanId);
                // A null difference leaves new and resolved findings unset, so their counts are
                // skipped later.
                if (dto != null) {
                    List<SastFinding> newFindings = mapFindings(logContext, connectionData, dto.getNewFindings(),
                            vulnerabilityTypes);
                    // Clearing before addRemediations means disabled remediation triggers no
                    // requests, since addRemediations only looks at flagged findings.
                    if (!enableRemediation) {
                        clearRemediationFlag(newFindings);
                    }
                    // Every new finding gets dataflows, ordered by ascending age rating. Unlike
                    // the main list, remediations here are not gated on base branch or issue type.
                    addDataflows(logContext, connectionData, scanId, newFindings, newFindings.size(),
                            comparingDouble(SastDataFlow::getAgeRating));
                    addRemediations(logContext, connectionData, scmToken, repoIdentifiers, newFindings, FINDING_COUNT_LIMIT);
                    result.setNewFindings(newFindings);
                    // Resolved findings go through the same mapping but get no dataflows or
                    // remediations.
                    result.setResolvedFindings(mapFindings(logContext, connectionData, dto.getResolvedFindings(), vulnerabilityTypes));
                }
            }, () -> result.setNewFindings(result.getFindings()));
        }
    }

    /**
     * Same pipeline as the main findings list in getScanResults, with a null DTO list producing an
     * empty list.
     */
    private List<SastFinding> mapFindings(LogContext logContext, SastConnectionData connectionData, List<SastFindingDto> dtoList,
                                          List<SastVulnerabilityType> vulnerabilityTypes) {
        return Optional.ofNullable(dtoList)
                .stream()
                .flatMap(Collection::stream)
                .map(v -> getModel(v, SastFinding.class))
                .filter(f -> !f.isSuppressed())
                .peek(setVulnerabilityType(vulnerabilityTypes))
                .peek(setCodeWarriorContent(logContext, connectionData))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Each list is counted only when non-null, so an initial scan or a failed diff leaves the
     * counts unset.
     */
    private void calculateFindingCounts(SastScanResults result, List<SastFinding> newFindings, List<SastFinding> resolvedFindings) {
        if (newFindings != null) {
            result.setHighSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.HIGH));
            result.setMediumSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.MEDIUM));
            result.setLowSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.LOW));
            result.setNewFindingsCount(newFindings.size());
        }
        if (resolvedFindings != null) {
            result.setResolvedFindingsCount(resolvedFindings.size());
        }
    }

    private long countFindings(List<SastFinding> findings, SastFindingSeverity severity) {
        // Matches by equals on the severity; findings of any severity other than the three counted
        // still add to newFindingsCount.
        return findings.stream().filter(f -> f.getSeverity().equals(severity)).count();
    }

    /**
     * Findings are grouped by their type's equals and hashCode, untyped findings are left out, and
     * each group yields one overview whose count is the group size and whose single language comes
     * from the first finding's type; overviews are sorted by their natural ordering.
     */
    private List<SastVulnerabilityOverview> createVulnerabilityOverviews(List<SastFinding> findings) {
        return findings.stream()
                .filter(finding -> nonNull(finding.getType()))
                .collect(Collectors.groupingBy(SastFinding::getType))
                .values()
                .stream()
                .map(findingsPerType -> {
                    SastVulnerabilityType type = findingsPerType.get(0).getType();
                    return SastVulnerabilityOverview.builder()
                            .name(type.getName())
                            .severity(type.getSeverity())
                            .cweId(type.getCweId())
                            .cweUrl(type.getCweUrl())
                            .count((long) findingsPerType.size())
                            .languages(Collections.singleton(type.getLanguage()))
                            .build();
                })
                .sorted()
                .collect(Collectors.toList());
    }

    @Override
    public Optional<SastRemediation> getRemediationForFinding(LogContext logContext, SastConnectionData connectionData,
                                                              String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                                              SastFinding finding) {
        // Dataflows must be loaded first to know which files are involved
        Comparator<SastDataFlow> comparator = comparing(SastDataFlow::getCreatedTime)
                .thenComparing(SastDataFlow::getId);
        // Reloads dataflows for just this finding, replacing any list set earlier and re-sorting
        // it by created time then id, so the earliest dataflow comes first and drives which files
        // are sent.
        addDataflows(logContext, connectionData, finding.getScanId(), List.of(finding), 1, comparator);

        // Files come only from the first dataflow's input flow, with each distinct path fetched
        // once; a finding without dataflows sends an empty file list.
        SastFindingFilesDto files = new SastFindingFilesDto();
        finding.getDataFlows().stream()
                .findFirst()
                .map(SastDataFlow::getInputFlow)
                .ifPresent(inputFlow ->
                        inputFlow.stream()
                                .map(SastFunctionCall::getFile)
                                .distinct()
                                .forEach(filePath -> {
                                    Pair<Boolean, String> fileContent = scmService.getFileContent(
                                            logContext, scmToken,
                                            new FileRequestParams(repoIdentifiers, filePath));
                                    // A file is attached only when the fetch reports success and
                                    // the content is not blank. Content is UTF-8 encoded as
                                    // URL-safe Base64 without padding: "ab" becomes "YWI" instead
                                    // of "YWI=".
                                    if (fileContent.getKey() && isNotBlankOrWhitespace(fileContent.getValue())) {
                                        byte[] contentBytes = fileContent.getValue().getBytes(StandardCharsets.UTF_8);
                                        String encodedContent = Base64.getUrlEncoder()
                                                .withoutPadding().encodeToString(contentBytes);
                                        files.getFiles().add(new SastFindingFileDto(filePath, encodedContent));
                                    } else {
                                        logger.warn(logContext, "Could not obtain file content for " + filePath);
                                    }
                                }));

        // The request is sent even when some or all file fetches failed.
        SastRemediationDto remediationDto = sastConnector.getRemediationForFinding(logContext, connectionData,
                finding.getScanId(), finding.getId(), files);

        if (remediationDto == null) {
            logger.warn(logContext, "No remediation returned for finding " + finding.getId());
            return Optional.empty();
        }
        // Optional.ofNullable covers a null result from getModel as well.
        return Optional.ofNullable(getModel(remediationDto, SastRemediation.class));
    }

    @Override
    public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String scanId,
                                            String findingId) {
        SastFindingDto findingDto = sastConnector.getFinding(logContext, connectionData, scanId, findingId);
        // A null model result becomes an empty Optional.
        return Optional.ofNullable(getModel(findingDto, SastFinding.class));
    }

    @Override
    public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData,
                                            String findingSnapshotId) {
        // Same mapping as the scan-and-finding lookup, keyed only by the snapshot id.
        SastFindingDto findingDto = sastConnector.getFinding(logContext, connectionData, findingSnapshotId);
        return Optional.ofNullable(getModel(findingDto, SastFinding.class));
    }

    @Override
    public boolean commentFinding(LogContext logContext, SastConnectionData connectionData,
                                  String findingSnapshotId, String comment) {
        // The payload carries the comment body with skipForwarding set to true.
        SastFindingCommentDto payload = SastFindingCommentDto.builder()
                .body(comment).skipForwarding(true).build();
        // Returns the connector's boolean result unchanged.
        return sastConnector.postFindingComment(logContext, connectionData, findingSnapshotId, payload);
    }

    @Override
    public Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        // Collecting into a set drops duplicate feature names.
        return sastConnector.getActiveFeatures(logContext, connectionData).collect(Collectors.toSet());
    }

    @Override
    public boolean suppressFinding(LogContext logContext, SastConnectionData connectionData,
                                   String scanId, String findingId, String reason) {
        // The update marks the finding suppressed and records the given reason.
        SastUpdateFindingDto update = SastUpdateFindingDto.builder()
                .suppressed(true).suppressionReason(reason).build();
        return sastConnector.updateFinding(logContext, connectionData, scanId, findingId, update);
    }

    @Override
    public boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData,
                                           String scanId, String findingId, String remediationId, boolean isFeedbackPositive) {
        SastRemediationFeedbackDto feedback = SastRemediationFeedbackDto.builder().positive(isFeedbackPositive).build();
        return sastConnector.saveRemediationFeedback(logContext, connectionData, scanId, findingId, remediationId, feedback);
    }

    @Override
    public boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData, String scanId,
                                          String envId, PublishSastResultsMsg resultsMsg) {
        // Repo, commit and branch fields are copied from the results message and the environment
        // id is added before the metadata is sent for the scan.
        SastScanRepoMetadataDto metadata = SastScanRepoMetadataDto.builder()
                .ownerName(resultsMsg.getOwnerName())
                .repoName(resultsMsg.getRepoName())
                .commitId(resultsMsg.getCommitId())
                .branchName(resultsMsg.getBranchName())
                .baseBranch(resultsMsg.getBaseBranch())
                .scmInstallationId(resultsMsg.getScmInstallationId())
                .orgToken(resultsMsg.getOrgToken())
                .resultsUrl(resultsMsg.getSastResultsUrl())
                .envIdentifier(envId)
                .build();
        return sastConnector.updateRepoMetadataForScan(logContext, connectionData, scanId, metadata);
    }

    @Override
    public boolean validateSastToken(LogContext logContext, String apiEndpointUrl, String sastToken) throws SastValidationException {
        // A blank token is rejected before any connector call, with the error logged and a
        // SastValidationException thrown.
        if (isBlankOrWhitespace(sastToken)) {
            logger.error(logContext, "SAST token cannot be empty");
            throw new SastValidationException("SAST token cannot be empty");
        }
        return sastConnector.validateSastToken(logContext, apiEndpointUrl, sastToken);
    }

    @Override
    public Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData connectionData, String appId) {
        // Only the first base-branch scan is read. Its engine stats are keyed by engine id, so two
        // engines with the same id make Collectors.toMap throw an IllegalStateException.
        return sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                .limit(1)
                .map(SastScanResultDto::getStats)
                .map(SastScanStatsDto::getEngines)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        SastEngineStatsDto::getId,
                        stats -> SastEngineStats.builder()
                                .totalFiles(stats.getTotalFiles())
                                .totalLines(stats.getTotalLines())
                                .build()
                ));
    }

    private CodeWarriorResourcesDto getCodeWarriorResources(LogContext logContext, SastConnectionData connectionData,
                                                            SastFinding finding) {
        SastVulnerabilityType type = finding.getType();
        // A finding without a type gets null without any connector call or cache access.
        if (type != null) {
            String vulnTypeId = String.valueOf(type.getId());
            String engineId = type.getEngineId();
            String fileExtension = finding.getSinkFileExtension().orElse("");
            String sarif = type.getSarif();
            String cacheKey = buildCodeWarriorCacheKey(sarif, engineId, fileExtension);
            // The cache key uses the sarif while the request uses the numeric type id; a null
            // response is not cached, so it is requested again on the next lookup.
            CodeWarriorResourcesDto response = codeWarriorCache.get(logContext, cacheKey);
            if (response == null) {
                response = sastConnector.getCodeWarriorResources(logContext, connectionData, vulnTypeId, engineId, fileExtension);
                if (response != null) {
                    codeWarriorCache.put(logContext, cacheKey, response);
                }
            }
            return response;
        }
        return null;
    }

    private String buildCodeWarriorCacheKey(String sarif, String engineId, String fileExtension) {
        // Example: sarif "S1", engine "7" and extension "java" give the key
        // "codeWarriorConnector.getCodeWarriorResources_S1_7_java".
        return "codeWarriorConnector.getCodeWarriorResources_" + sarif +
                "_" + engineId +
                "_" + fileExtension;
    }
}
