/*
 * Turns SAST scan data fetched through the connector into the platform's result models and sends
 * updates back through it. For a scan's results, getScanResults loads the scan and its findings,
 * maps them and drops suppressed ones, attaches vulnerability types and code warrior resources,
 * and fetches dataflows and optionally remediations for the first few findings. It then groups
 * findings into per-type overviews and compares the scan with another base branch scan of the same
 * application to fill in new and resolved findings and their counts. Remediation requests pull the
 * source files of a finding's first dataflow from the SCM service and send them Base64 encoded.
 * The in-memory code warrior cache is the only state kept across calls; the other public methods
 * build a request object and return the connector's answer.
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
import com.valsanor.bolt.sast.service.mapper.SastMapperFactory;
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
import com.valsanor.common.utils.StringUtils;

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

import org.apache.commons.lang3.ObjectUtils;

public class SastServiceImpl implements SastService {
    private final SastConnector sastConnector;
    private final ScmService scmService;
    /**
     * Shared by every call on this instance: maps a key built from sarif, engine id and sink file
     * extension to the connector's response, so findings with the same key, in one scan or many,
     * trigger one connector request while the cache still holds the entry.
     */
    private final Cache<CodeWarriorResourcesDto> codeWarriorCache;
    private final Logger logger;

    /**
     * Caps costly per-finding work: in getScanResults only the first ten findings after sorting
     * get dataflows and remediation requests, and among new findings only the first ten get
     * remediation requests, each of which means connector and SCM calls.
     */
    private static final int FINDING_COUNT_LIMIT = 10;

    /**
     * Size bound and time to live handed to the cache factory for the code warrior cache; the TTL
     * is in whatever unit that factory expects.
     */
    private static final int SCW_API_RESPONSE_CACHE_MAX_SIZE = 5000;
    private static final int SCW_API_RESPONSE_CACHE_TTL = 86400;

    public SastServiceImpl(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        CacheFactory cacheFactory = ioc.get(CacheFactory.class);

        logger = loggerFactory.getLogger(SastServiceImpl.class);
        // The connector is constructed here from the same container rather than fetched from it,
        // so each service instance owns its own connector.
        sastConnector = new SastConnectorImpl(ioc);
        scmService = ioc.get(ScmService.class);
        codeWarriorCache = cacheFactory.createCache(CacheType.IN_MEMORY, CodeWarriorResourcesDto.class, SCW_API_RESPONSE_CACHE_MAX_SIZE, SCW_API_RESPONSE_CACHE_TTL);
    }

    /**
     *
     * @param logContext The log context
     * @param connectionData The connection info
     * @param scanId The ID of the scan whose status will be returned
     * @return The status of the given scan, or null if it could not be obtained (the error is logged)
     */
    @Override
    public String getScanStatus(LogContext logContext, SastConnectionData connectionData, String scanId) {
        // Every exception, including one from a null scan DTO, is caught here, so callers get null
        // instead of an exception.
        try {
            SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
            return scanDto.getStatus();
        } catch (Exception e) {
            logger.error(logContext,"Unable to get scan status", e);
        }
        return null;
    }

    /**
     * Builds the results of a scan: its attributes, non-suppressed findings with dataflows, vulnerability overviews,
     * and the new and resolved findings compared to the previous base branch scan.
     *
     * @param logContext The log context
     * @param connectionData The connection info
     * @param scmToken The SCM token needed to fetch file contents
     * @param repoIdentifiers The SCM repo and branch identifiers
     * @param scanId The ID of the scan whose results will be returned
     * @return The <code>SastScanResults</code> for the scan, or null if they could not be obtained
     */
    @Override
    public SastScanResults getScanResults(LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String scanId,
                                          boolean isBaseBranch, boolean enableRemediation, String issueType) {
        try {
            // get scan attributes and scan findings
            SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
            // Both requests go out before any mapping; a failure in either, or in reading the
            // stats below, falls to the catch at the end and yields null for the whole result.
            SastScanResultsDto scanResultsDto = sastConnector.getResultsForScan(logContext, connectionData, scanId);

            // The tested file, total and high-severity counts come from the scan's own stats, not
            // from the filtered findings list built below.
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

            // map vulnerability types and findings
            List<SastVulnerabilityType> vulnerabilityTypes = Optional.ofNullable(scanResultsDto.getVulnerabilityTypes())
                    .stream()
                    .flatMap(Collection::stream)
                    .map(v -> (SastVulnerabilityType) SastMapperFactory.getModel(v, SastVulnerabilityType.class))
                    .distinct()
                    .collect(Collectors.toList());

            // A null findings list becomes an empty stream. Suppressed findings are dropped before
            // any lookup, so they get no type, no code warrior request and no dataflows; the rest
            // are sorted by SastFinding's natural order, and that order decides which findings
            // fall inside FINDING_COUNT_LIMIT below.
            List<SastFinding> findings = Optional.ofNullable(scanResultsDto.getFindings())
                    .stream()
                    .flatMap(Collection::stream)
                    .map(v -> (SastFinding) SastMapperFactory.getModel(v, SastFinding.class))
                    .filter(f -> !f.isSuppressed())
                    .peek(setVulnerabilityType(vulnerabilityTypes))
                    .peek(setCodeWarriorContent(logContext, connectionData))
                    .sorted()
                    .collect(Collectors.toList());

            // Dataflows are fetched only for the first ten sorted findings and ordered by step
            // count, fewest steps first; for findings past the limit no dataflows are fetched.
            addDataflows(logContext, connectionData, scanId, findings, FINDING_COUNT_LIMIT, Comparator.comparingInt(SastDataFlow::getStepsCount));

            // With remediation disabled every flag is cleared, so hasRemediations can only become
            // true through new findings that keep a flag; with it enabled but outside a base
            // branch scan of issue type repo, flags stay as mapped and no remediation is fetched.
            if(!enableRemediation) {
                clearRemediationFlag(findings);
            } else {
                // remediations are only fetched for base branch scans with the "repo" issue type
                if(isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
                    addRemediations(logContext, connectionData, scmToken, repoIdentifiers, findings, FINDING_COUNT_LIMIT);
                }
            }

            result.setFindings(findings);
            // Overviews are built from this scan's filtered findings only, not from the new or
            // resolved lists filled in afterwards.
            List<SastVulnerabilityOverview> overviews = createVulnerabilityOverviews(findings);
            result.setVulnerabilityOverviews(overviews);

            // Must run after setFindings because, when no other base branch scan exists, it reuses
            // result.getFindings() as the new findings.
            getNewAndResolvedFindings(logContext, connectionData, scmToken, repoIdentifiers, scanId, isBaseBranch, scanDto.getParentAppId(), result, vulnerabilityTypes, enableRemediation);
            // mark whether any finding or new finding still has a remediation after addRemediations
            result.hasRemediations(findings.stream().anyMatch(f -> f.hasRemediation())
                    || Optional.ofNullable(result.getNewFindings()).stream().flatMap(Collection::stream).anyMatch(f -> f.hasRemediation()));

            // Runs last because it reads the new and resolved lists, which
            // getNewAndResolvedFindings may have left unset.
            calculateFindingCounts(result, result.getNewFindings(), result.getResolvedFindings());

            return result;
        } catch (Exception e) {
            logger.error(logContext,"Unable to get scan results", e);
        }
        return null;
    }

    /**
     * Sets the hasRemediation flag of the given findings to false.
     * @param findings the findings whose flag is cleared
     */
    private void clearRemediationFlag(List<SastFinding> findings) {
        findings.forEach(f -> f.hasRemediation(false));
    }

    private Consumer<SastFinding> setCodeWarriorContent(LogContext logContext, SastConnectionData connectionData) {
        // Each call goes to the cache or the connector; when the finding has no type or the
        // connector returns nothing, a null resource is handed to the mapper as is.
        return f -> f.setCodeWarriorContent(SastMapperFactory.getModel(getCodeWarriorResources(logContext, connectionData, f), CodeWarriorContent.class));
    }

    private Consumer<SastFinding> setVulnerabilityType(List<SastVulnerabilityType> vulnerabilityTypes) {
        // Matches on sarif rather than on object equality; when several types share a sarif any
        // one of them is used, and a finding with no match keeps the type it was mapped with.
        return finding -> vulnerabilityTypes.stream()
                .filter(t -> t.getSarif().equals(finding.getSarif()))
                .findAny()
                .ifPresent(finding::setType);
    }

    private void addDataflows(LogContext logContext, SastConnectionData connectionData, String scanId,
                              List<SastFinding> findings, int limit, Comparator<SastDataFlow> comparator) {
        // Works on the first limit findings in list order, so the caller's sorting decides which
        // findings get dataflows; the list returned by getDataflows is then sorted in place.
        findings.stream().limit(limit).forEach(finding -> {
            finding.setDataFlows(getDataflows(logContext, connectionData, scanId, finding));
            // sort the dataflows with the given comparator
            finding.getDataFlows().sort(comparator);
        });
    }

    // fetches the trace to complete the shared step, then the dataflows of the finding
    @Override
    public List<SastDataFlow> getDataflows(LogContext logContext, SastConnectionData connectionData, String scanId, SastFinding finding) {
        // The trace is fetched first because it fills the shared step's line range and snippet,
        // and that same shared step object is later appended to dataflows.
        SastTraceDto traceDto = sastConnector.getTracesForFinding(logContext, connectionData, scanId, finding.getId());

        // Without a trace, or with no shared step in it, the finding's shared step keeps its
        // mapped values.
        if(traceDto != null && traceDto.getSharedStep() != null) {
            finding.getSharedStep().setStartLine(traceDto.getSharedStep().getStartLine());
            finding.getSharedStep().setEndLine(traceDto.getSharedStep().getEndLine());
            finding.getSharedStep().setSnippet(traceDto.getSharedStep().getSnippet());
        }

        // Each mapped dataflow whose last step is not already the sink gets the finding's shared
        // step appended, so the flow ends at the sink; the same shared step instance is added to
        // every such flow.
        return sastConnector.getDataflowsForFinding(logContext, connectionData, scanId, finding.getId())
                .map(v -> (SastDataFlow) SastMapperFactory.getModel(v, SastDataFlow.class))
                .peek(dataFlow -> {
                    SastFunctionCall sharedStep = finding.getSharedStep();
                    if (addSinkAsLastStep(dataFlow, sharedStep.getLine(), sharedStep.getFile())) {
                        dataFlow.getInputFlow().add(sharedStep);
                    }
                })
                .collect(Collectors.toList());
    }

    public static boolean addSinkAsLastStep(SastDataFlow dataFlow, int sinkLine, String sinkFile) {
        if (dataFlow.getInputFlow().size() > 1) {
            SastFunctionCall lastStep = dataFlow.getInputFlow().get(dataFlow.getInputFlow().size() - 1);
            return !Objects.equals(lastStep.getFile(), sinkFile) || lastStep.getLine() != sinkLine;
        } else {
            return false;
        }
    }

    private void addRemediations(LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                 List<SastFinding> findings, int limit) {
        // Only flagged findings among the first limit get a remediation request; a request that
        // returns nothing leaves the finding's remediation unset.
        findings.stream().limit(limit).filter(SastFinding::hasRemediation)
                .forEach(finding -> getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding).ifPresent(finding::setRemediation));
        // filter findings based on hasRemediation = true, remediation = null or without remediated files
        List<SastFinding> filteredFindings = findings.stream()
                .filter(SastFinding::hasRemediation)
                .filter(finding -> Objects.isNull(finding.getRemediation()) || ObjectUtils.isEmpty(finding.getRemediation().getRemediatedFiles()))
                .toList();
        // The clearing pass covers the whole list, not just the first limit, so flagged findings
        // past the limit lose their flag too. With 15 flagged findings and limit 10, if 3 of the
        // 10 requests return no remediated files, those 3 and the 5 past the limit are cleared and
        // 7 stay flagged.
        clearRemediationFlag(filteredFindings);
    }

    /**
     * Looks for other base branch and feature branch scans of the application. A base branch scan without any other
     * scans is marked as the initial scan. Otherwise the findings are compared to the latest other base branch scan to
     * get the new and resolved findings; without such a scan, all findings are new.
     *
     * @param logContext The log context
     * @param connectionData The connection info
     * @param scmToken The SCM token needed to fetch file contents
     * @param repoIdentifiers The SCM repo and branch identifiers
     * @param scanId The ID of the scan whose results will be returned
     * @param isBaseBranch Whether the scan is from the base branch of the repository
     * @param appId The Application ID for the scanned repository
     */
    private void getNewAndResolvedFindings(LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers, String scanId,
                                           boolean isBaseBranch, String appId, SastScanResults result, List<SastVulnerabilityType> vulnerabilityTypes, boolean enableRemediation) {
        // The first other base branch scan the connector returns becomes the comparison scan, so
        // the order of that stream decides which earlier scan the results are compared with.
        Optional<String> baseScanId = sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                .map(SastScanResultDto::getId)
                .filter(id -> !id.equals(scanId))
                .findFirst();

        // Feature branch scans only matter for the initial-scan check below; their IDs are not
        // used for any comparison.
        Optional<String> featureScanId = sastConnector.getAppFeatureBranchScans(logContext, connectionData, appId)
                .map(SastScanResultDto::getId)
                .filter(id -> !id.equals(scanId))
                .findAny();

        // Three outcomes: a base branch scan with no other scans is the initial scan and gets no
        // new findings; otherwise a comparison scan yields new and resolved findings; without one,
        // every finding is new. A feature branch scan is never marked initial.
        if (isBaseBranch && (baseScanId.isEmpty() && featureScanId.isEmpty())) {
            // base branch scan with no other scans for this application
            result.setInitialScan(true);
        } else {
            baseScanId.ifPresentOrElse(previousScanId -> {
                        // The difference is taken between this scan and the chosen base scan; a
                        // null result leaves new and resolved findings unset, so their counts are
                        // not filled in later.
                        SastScanDifferenceDto dto = sastConnector.getScanFindingsDifference(logContext, connectionData, scanId, previousScanId);
                        if (dto != null) {
                            // New findings are mapped afresh from the difference DTOs through the
                            // same filtering and sorting as the main list.
                            List<SastFinding> newFindings = mapFindings(logContext, connectionData, dto.getNewFindings(), vulnerabilityTypes);

                            if (!enableRemediation) {
                                // Clearing here, before addRemediations below, means no
                                // remediation request is made for new findings when remediation is
                                // disabled.
                                clearRemediationFlag(newFindings);
                            }

                            // Every new finding gets dataflows, not only the first ten, ordered by
                            // age rating, lowest first.
                            addDataflows(logContext, connectionData, scanId, newFindings, newFindings.size(), Comparator.comparingDouble(SastDataFlow::getAgeRating));
                            // Remediations for new findings depend only on the flags left after
                            // the clearing above, not on base branch or issue type; the limit
                            // still caps requests at ten.
                            addRemediations(logContext, connectionData, scmToken, repoIdentifiers, newFindings, FINDING_COUNT_LIMIT);

                            result.setNewFindings(newFindings);
                            // Resolved findings get types and code warrior content but no
                            // dataflows or remediations.
                            result.setResolvedFindings(mapFindings(logContext, connectionData, dto.getResolvedFindings(), vulnerabilityTypes));
                        }
                    },
                    () -> {
                        // no previous base branch scan, so all findings are new
                        result.setNewFindings(result.getFindings());
                    }
            );
        }
    }

    /**
     * Same pipeline as the findings in getScanResults: a null list yields an empty list,
     * suppressed findings are dropped, types and code warrior content are attached, then the list
     * is sorted.
     */
    private List<SastFinding> mapFindings(LogContext logContext, SastConnectionData connectionData, List<SastFindingDto> dtoList, List<SastVulnerabilityType> vulnerabilityTypes) {
        return Optional.ofNullable(dtoList)
                .stream()
                .flatMap(Collection::stream)
                .map(v -> (SastFinding) SastMapperFactory.getModel(v, SastFinding.class))
                .filter(f -> !f.isSuppressed())
                .peek(setVulnerabilityType(vulnerabilityTypes))
                .peek(setCodeWarriorContent(logContext, connectionData))
                .sorted()
                .collect(Collectors.toList());
    }

    // counts the new findings per severity and the resolved findings
    private void calculateFindingCounts(SastScanResults result, List<SastFinding> newFindings, List<SastFinding> resolvedFindings) {
        // A null list means no comparison took place, so the matching counts on the result are
        // left unchanged.
        if(newFindings != null) {
            // Only HIGH, MEDIUM and LOW get their own counts; a new finding of any other severity
            // shows up only in the total from newFindings.size().
            result.setHighSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.HIGH));
            result.setMediumSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.MEDIUM));
            result.setLowSeverityNewFindings(countFindings(newFindings, SastFindingSeverity.LOW));
            result.setNewFindingsCount(newFindings.size());
        }

        if(resolvedFindings != null) {
            result.setResolvedFindingsCount(resolvedFindings.size());
        }


    }

    private long countFindings(List<SastFinding> findings, SastFindingSeverity severity) {
        return findings.stream().filter(f -> f.getSeverity().equals(severity)).count();
    }

    /*  Groups the findings by vulnerability type and builds one overview per type */
    private List<SastVulnerabilityOverview> createVulnerabilityOverviews(List<SastFinding> findings) {
        // Findings without a type are left out. Grouping uses the type's own equality, and each
        // overview takes its name, severity, CWE data and single language from the first finding
        // of its group, with the group size as count; four findings of one type give one overview
        // with count 4. Overviews are sorted by their natural order.
        return findings.stream()
                .filter(finding -> Objects.nonNull(finding.getType()))
                .collect(Collectors.groupingBy(SastFinding::getType)).values().stream()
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

    // requests a remediation for the finding, sending the contents of the files in its first dataflow
    @Override
    public Optional<SastRemediation> getRemediationForFinding(LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                                                              SastFinding finding) {
        // get the dataflows of the finding
        Comparator<SastDataFlow> comparator = Comparator.comparing(SastDataFlow::getCreatedTime).thenComparing(SastDataFlow::getId);
        // Replaces the finding's dataflows with a fresh fetch sorted oldest first by created time,
        // ties broken by ID, so the choice of the first flow does not depend on the connector's
        // order; this overwrites any step-count order set in getScanResults.
        addDataflows(logContext, connectionData, finding.getScanId(), List.of(finding), 1, comparator);

        SastFindingFilesDto files = new SastFindingFilesDto();
        // Only the first dataflow's steps are used, and each distinct file in it is fetched once
        // from the SCM for the repo and branch in repoIdentifiers; with no dataflows the request
        // goes out with no files added.
        finding.getDataFlows().stream()
                .findFirst()
                .map(SastDataFlow::getInputFlow)
                .ifPresent(inputFlow -> inputFlow
                        .stream().map(SastFunctionCall::getFile)
                        .distinct()
                        .forEach(filePath -> {
                            Pair<Boolean, String> fileContent = scmService.getFileContent(logContext, scmToken, new FileRequestParams(repoIdentifiers, filePath));
                            // A file is sent only when the pair's key reports success and the
                            // content is not blank; otherwise it is skipped with a warning and the
                            // request still goes out.
                            if (fileContent.getKey() && StringUtils.isNotBlankOrWhitespace(fileContent.getValue())) {
                                byte[] contentBytes = fileContent.getValue().getBytes(StandardCharsets.UTF_8);
                                // Content is encoded as UTF-8 bytes in URL-safe Base64 without
                                // padding: the text ab? becomes YWI_ rather than YWI/, and the
                                // text a becomes YQ rather than YQ==.
                                String encodedContent = Base64.getUrlEncoder().withoutPadding().encodeToString(contentBytes);
                                files.getFiles().add(new SastFindingFileDto(filePath, encodedContent));
                            } else {
                                logger.warn(logContext, "Could not obtain file content for " + filePath);
                            }
                        }));
        // get remediation from sast connector
        SastRemediationDto remediationDto = sastConnector.getRemediationForFinding(logContext, connectionData, finding.getScanId(), finding.getId(), files);

        // A null answer from the connector is logged and becomes an empty Optional, as does a null
        // from the mapper below.
        if (remediationDto == null) {
            logger.warn(logContext, "No remediation returned for finding " + finding.getId());
            return Optional.empty();
        }

        return Optional.ofNullable((SastRemediation) SastMapperFactory.getModel(remediationDto, SastRemediation.class));
    }


    @Override
    public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
        SastFindingDto findingDto = sastConnector.getFinding(logContext, connectionData, scanId, findingId);
        // A null mapper result gives an empty Optional rather than an exception.
        return Optional.ofNullable((SastFinding) SastMapperFactory.getModel(findingDto, SastFinding.class));
    }

    @Override
    public Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
        // Duplicate feature names collapse into one entry of the set.
        return sastConnector.getActiveFeatures(logContext, connectionData).collect(Collectors.toSet());
    }

    // suppresses a finding with the given reason
    @Override
    public boolean suppressFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String reason) {
        // Only the suppressed flag and the reason are set on the update; the connector's boolean
        // is returned unchanged.
        SastUpdateFindingDto update = SastUpdateFindingDto.builder().suppressed(true).suppressionReason(reason).build();
        return sastConnector.updateFinding(logContext, connectionData, scanId, findingId, update);
    }

    @Override
    public boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId,
                                           String remediationId, boolean isFeedbackPositive) {
        SastRemediationFeedbackDto feedback = SastRemediationFeedbackDto.builder().positive(isFeedbackPositive).build();
        return sastConnector.saveRemediationFeedback(logContext, connectionData, scanId, findingId, remediationId, feedback);
    }

    @Override
    public boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData, String scanId, String envId, PublishSastResultsMsg resultsMsg) {
        // Copies repository, commit, branch, installation, org token and results URL from the
        // published message and adds envId as the environment identifier before sending it to the
        // connector.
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
        // Blank tokens are rejected here with SastValidationException before any connector call;
        // any other token is judged by the connector.
        if (StringUtils.isBlankOrWhitespace(sastToken)) {
            logger.error(logContext, "SAST token cannot be empty");
            throw new SastValidationException("SAST token cannot be empty");
        }

        return sastConnector.validateSastToken(logContext, apiEndpointUrl, sastToken);
    }

    @Override
    public Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData connectionData, String appId) {
        // Only the first base branch scan the connector returns is used, and its per-engine stats
        // are keyed by engine id; no scans give an empty map, and two engines with the same id
        // make Collectors.toMap throw IllegalStateException.
        return sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                .limit(1)
                .map(SastScanResultDto::getStats)
                .map(SastScanStatsDto::getEngines)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(SastEngineStatsDto::getId, stats ->
                        SastEngineStats.builder()
                                .totalFiles(stats.getTotalFiles())
                                .totalLines(stats.getTotalLines())
                                .build()
                ));
    }

    // fetches the code warrior resources for the finding's vulnerability type,
    // cached by sarif, engine id and sink file extension
    private CodeWarriorResourcesDto getCodeWarriorResources(LogContext logContext, SastConnectionData connectionData, SastFinding finding) {
        SastVulnerabilityType type = finding.getType();
        CodeWarriorResourcesDto response = null;
        // A finding without a type gets null, with no cache or connector access.
        if (type != null) {
            String vulnTypeId = String.valueOf(type.getId());
            String engineId = type.getEngineId();
            // A missing sink file extension becomes an empty string, so all such findings share
            // one cache entry per sarif and engine.
            String fileExtension = finding.getSinkFileExtension().orElse("");
            String sarif = type.getSarif();

            // The key leaves out the vulnerability type ID used in the request, so types that
            // share sarif and engine share one cache entry.
            String cacheKey = buildCodeWarriorCacheKey(sarif, engineId, fileExtension);
            response = codeWarriorCache.get(logContext, cacheKey);
            if (response == null) {
                response = sastConnector.getCodeWarriorResources(logContext, connectionData, vulnTypeId, engineId, fileExtension);
                // Null responses are not cached, so a type with no resources is requested again on
                // every lookup.
                if (response != null) {
                    codeWarriorCache.put(logContext, cacheKey, response);
                }
            }
        }
        return response;
    }

    private String buildCodeWarriorCacheKey(String sarif, String engineId, String fileExtension) {
        // With sarif S1, engine 7 and extension java the key is
        // codeWarriorConnector.getCodeWarriorResources_S1_7_java; an empty extension leaves a
        // trailing underscore.
        return "codeWarriorConnector.getCodeWarriorResources_" + sarif + "_" + engineId + "_" + fileExtension;
    }
}
