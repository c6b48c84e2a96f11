/*
 * Builds a SastScanResults from a remote SAST scan and also exposes thin wrappers over the
 * connector for finding comments, suppression, metadata updates, remediation feedback, token
 * checks and engine stats. In getScanResults the scan and its results are fetched and then mapped
 * into findings, dropping suppressed ones and attaching vulnerability types and cached CodeWarrior
 * content. The new and resolved findings are then worked out against another base-branch scan,
 * details are fetched in batches for a selected subset, and remediations are optionally requested
 * with Base64 file contents taken from SCM. The steps must run in that order, because details and
 * remediations read the new-findings list that the difference step sets. An in-memory CodeWarrior
 * cache and a configured batch size are shared by all calls on one instance.
 */
package com.valsanor.bolt.sast.service.impl;

import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.sast.CodeWarriorContent;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.sast.SastDataFlow;
import com.valsanor.bolt.model.sast.SastEngineStats;
import com.valsanor.bolt.model.sast.SastFinding;
import com.valsanor.bolt.model.sast.SastFindingDetailsScope;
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
import com.valsanor.bolt.sast.connector.dto.SastFindingDetailsDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFileDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingFilesDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastFindingsDetailsDto;
import com.valsanor.bolt.sast.connector.dto.SastFunctionCallDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationDto;
import com.valsanor.bolt.sast.connector.dto.SastRemediationFeedbackDto;
import com.valsanor.bolt.sast.connector.dto.SastScanDto;
import com.valsanor.bolt.sast.connector.dto.SastScanRepoMetadataDto;
import com.valsanor.bolt.sast.connector.dto.SastScanResultDto;
import com.valsanor.bolt.sast.connector.dto.SastScanStatsDto;
import com.valsanor.bolt.sast.connector.dto.SastUpdateFindingDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanDifferenceDto;
import com.valsanor.bolt.sast.connector.dto.v2.SastScanResultsDto;
import com.valsanor.bolt.sast.connector.exception.SastApiException;
import com.valsanor.bolt.sast.connector.impl.SastConnectorImpl;
import com.valsanor.bolt.service.SastService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

import static com.valsanor.bolt.sast.service.mapper.SastMapperFactory.getModel;
import static com.valsanor.common.utils.StringUtils.isBlankOrWhitespace;
import static com.valsanor.common.utils.StringUtils.isNotBlank;
import static java.util.stream.Collectors.groupingBy;
import static org.apache.commons.lang3.ObjectUtils.isEmpty;

/**
 * Remote calls go through a SastConnectorImpl that the constructor creates, while file contents
 * come from the container's ScmService.
 */
public class SastServiceImpl implements SastService {

  private final SastConnector sastConnector;

  private final ScmService scmService;

  /**
   * Keyed by sarif, engine id and sink file extension, and created with a limit of 5,000 entries
   * and the TTL below. Only non-null connector responses are stored, so a lookup that keeps
   * failing queries the connector on every call.
   */
  private final Cache<CodeWarriorResourcesDto> codeWarriorCache;

  private final Logger logger;

  /**
   * Holds the largest number of snapshot ids sent in one getFindingsDetails request. It must stay
   * positive, because fetchFindingDetails advances its loop by this amount and a zero step would
   * never move past the first batch.
   */
  private final int findingDetailsBatchSize;

  /**
   * Caps both the leading findings that always get details and the findings that get a remediation
   * request in one pass.
   */
  private static final int FINDING_COUNT_LIMIT = 10;

  private static final int SCW_API_RESPONSE_CACHE_MAX_SIZE = 5_000;

  private static final int SCW_API_RESPONSE_CACHE_TTL = 24 * 60 * 60; // 24 hours

  /**
   * Also serves as the fallback whenever a scan's branch type is missing, blank or cannot be read.
   */
  private static final String BRANCH_TYPE_BASE = "BASE";

  private static final String BRANCH_TYPE_FEATURE = "FEATURE";

  private static final String FINDING_DETAILS_BATCH_SIZE_KEY = "bolt.sast.findings.details.batch.size";

  private static final int FINDING_DETAILS_BATCH_SIZE_DEFAULT = 50;

  public SastServiceImpl(IocContainer ioc) {
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    CacheFactory cacheFactory = ioc.get(CacheFactory.class);

    logger = loggerFactory.getLogger(SastServiceImpl.class);

    final int configuredBatchSize =
        ioc.get(ConfigurationMgr.class).getInt(FINDING_DETAILS_BATCH_SIZE_KEY, FINDING_DETAILS_BATCH_SIZE_DEFAULT);
    // A configured value of 0 or -5 falls back to 50, and a value of 20 is used as is.
    findingDetailsBatchSize = configuredBatchSize > 0 ? configuredBatchSize : FINDING_DETAILS_BATCH_SIZE_DEFAULT;
    // The connector is constructed here rather than looked up, so each service instance holds its
    // own connector.
    sastConnector = new SastConnectorImpl(ioc);
    scmService = ioc.get(ScmService.class);
    codeWarriorCache = cacheFactory.createCache(CacheType.IN_MEMORY, CodeWarriorResourcesDto.class,
                                                SCW_API_RESPONSE_CACHE_MAX_SIZE, SCW_API_RESPONSE_CACHE_TTL);
  }

  /**
   * Any failure, including a connector exception, is logged and turns into a null status, so
   * callers must handle null.
   */
  @Override
  public String getScanStatus(LogContext logContext, SastConnectionData connectionData, String scanId) {
    try {
      SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
      return scanDto.getStatus();
    } catch (Exception e) {
      logger.error(logContext, "Unable to get scan status", e);
    }

    return null;
  }

  /**
   * A blank scan id short-circuits to BASE without a remote call, and a failed lookup is logged at
   * warn level and also reported as BASE.
   */
  @Override
  public String getScanBranchType(LogContext logContext, SastConnectionData connectionData, String scanId) {
    if (isBlankOrWhitespace(scanId)) {
      return BRANCH_TYPE_BASE;
    }

    try {
      return getBranchType(sastConnector.getScan(logContext, connectionData, scanId));
    } catch (Exception e) {
      logger.warn(logContext, "Unable to get scan branch type", e);
    }

    return BRANCH_TYPE_BASE;
  }

  /**
   * Any exception from the steps below is logged and turns into a null result. That includes a
   * non-not-found SastApiException that getNewAndResolvedFindings rethrows.
   */
  @Override
  public SastScanResults getScanResults(LogContext logContext,
                                        SastConnectionData connectionData,
                                        String scmToken,
                                        ScmRepoBranchIdentifiers repoIdentifiers,
                                        String scanId,
                                        boolean enableRemediation,
                                        SastFindingDetailsScope detailsScope) {
    try {
      SastScanDto scanDto = sastConnector.getScan(logContext, connectionData, scanId);
      SastScanResultsDto scanResultsDto = sastConnector.getResultsForScan(logContext, connectionData, scanId);

      SastScanResults result = createScanResults(scanDto);
      // A scan without SCM branch info counts as a base-branch scan, because getBranchType
      // defaults to BASE.
      boolean isBaseBranch = BRANCH_TYPE_BASE.equals(result.getBranchType());

      List<SastVulnerabilityType> vulnerabilityTypes = mapVulnerabilityTypes(scanResultsDto);
      List<SastFinding> findings = mapFindings(logContext, connectionData, scanResultsDto.getFindings(), vulnerabilityTypes);
      result.setFindings(findings);
      result.setVulnerabilityOverviews(createVulnerabilityOverviews(findings));
      // Suppressed ids are read from the raw DTOs, because mapFindings has already removed
      // suppressed findings from the mapped list.
      if (isIssuePerFindingType(detailsScope.getIssueType())) {
        result.setSuppressedFindings(getSuppressedGlobalIds(scanResultsDto));
      }

      // This has to run before details and remediations, since both read newFindings. It returns
      // true only when newFindings was mapped separately from the scan difference. When it returns
      // false, newFindings is either unset or the same list instance as findings.
      boolean newFindingsFromDifference =
          getNewAndResolvedFindings(logContext, connectionData, scanId, isBaseBranch, scanDto.getParentAppId(), result,
                                    vulnerabilityTypes);

      // The flag decides whether new findings get their own details pass. Without it, a list
      // shared with findings would be processed twice.
      addFindingDetails(logContext, connectionData, result, detailsScope, newFindingsFromDifference);

      applyRemediations(logContext, connectionData, scmToken, repoIdentifiers, result, enableRemediation, isBaseBranch,
                        detailsScope.getIssueType(), newFindingsFromDifference);

      // Counts are recomputed last, so they reflect the final new and resolved lists.
      result.updateFindingCounts();

      return result;

    } catch (Exception e) {
      logger.error(logContext, "Unable to get scan results", e);
    }

    return null;
  }

  /**
   * The project id is taken from the scan's parent app id, and the counters are copied from the
   * scan's stats block.
   */
  private SastScanResults createScanResults(SastScanDto scanDto) {
    SastScanResults result = SastScanResults.builder()
                                            .name(scanDto.getName())
                                            .status(scanDto.getStatus())
                                            .message(scanDto.getMessage())
                                            .id(scanDto.getId())
                                            .projectId(scanDto.getParentAppId())
                                            .startTime(scanDto.getCreatedTime())
                                            .languages(scanDto.getLanguages())
                                            .testedFiles(scanDto.getStats().getTestedFiles())
                                            .totalVulnerabilities(scanDto.getStats().getFindingsCount())
                                            .highSeverityFindings(scanDto.getStats().getHighSeverityFindingsCount())
                                            .build();

    result.setBranchType(getBranchType(scanDto));
    return result;
  }

  /**
   * Each missing link in scan, SCM, branch or type yields BASE. Otherwise the type is upper-cased,
   * so "feature" becomes "FEATURE" and matches the constants above.
   */
  private String getBranchType(SastScanDto scanDto) {
    if (scanDto == null
        || scanDto.getScm() == null
        || scanDto.getScm().getBranch() == null
        || isBlankOrWhitespace(scanDto.getScm().getBranch().getType())) {

      return BRANCH_TYPE_BASE;
    }
    return scanDto.getScm().getBranch().getType().toUpperCase();
  }

  /**
   * A null type list gives an empty list, and duplicates are removed by the model's equality after
   * mapping.
   */
  private List<SastVulnerabilityType> mapVulnerabilityTypes(SastScanResultsDto scanResultsDto) {
    return Optional.ofNullable(scanResultsDto.getVulnerabilityTypes())
                   .stream()
                   .flatMap(Collection::stream)
                   .map(v -> (SastVulnerabilityType) getModel(v, SastVulnerabilityType.class))
                   .distinct()
                   .collect(Collectors.toList());
  }

  /**
   * Treats both per-finding issue modes alike, ignoring case. Any other value, such as "repo",
   * returns false.
   */
  private boolean isIssuePerFindingType(String issueType) {
    return "finding".equalsIgnoreCase(issueType) || "findingIncludingPullRequests".equalsIgnoreCase(issueType);
  }

  /**
   * A null findings list gives an empty set, and a global id shared by several suppressed findings
   * appears only once.
   */
  private Set<String> getSuppressedGlobalIds(SastScanResultsDto scanResultsDto) {
    return Optional.ofNullable(scanResultsDto.getFindings())
                   .stream()
                   .flatMap(Collection::stream)
                   .filter(SastFindingDto::isSuppressed)
                   .map(SastFindingDto::getGlobalId)
                   .collect(Collectors.toSet());
  }

  /**
   * With remediation enabled, the first findings are queried only for a base branch in "repo"
   * issue mode, and the first new findings only when they came from a real difference. With
   * remediation disabled, every flag is cleared so that no finding advertises a remediation.
   */
  private void applyRemediations(LogContext logContext, SastConnectionData connectionData, String scmToken,
                                 ScmRepoBranchIdentifiers repoIdentifiers, SastScanResults result,
                                 boolean enableRemediation, boolean isBaseBranch, String issueType,
                                 boolean newFindingsFromDifference) {
    List<SastFinding> findings = result.getFindings();
    List<SastFinding> newFindings = result.getNewFindings();

    if (enableRemediation) {
      if (isBaseBranch && "repo".equalsIgnoreCase(issueType)) {
        addRemediations(logContext, connectionData, scmToken, repoIdentifiers, findings, FINDING_COUNT_LIMIT);
      }
      if (newFindingsFromDifference) {
        addRemediations(logContext, connectionData, scmToken, repoIdentifiers, newFindings, FINDING_COUNT_LIMIT);
      }
      // Read after both passes, so it counts only the flags addRemediations left set; findings that
      // had no pass keep their flags as received.
      result.hasRemediations(findings.stream().anyMatch(SastFinding::hasRemediation)
                             || newFindingsFromDifference && newFindings.stream().anyMatch(SastFinding::hasRemediation));

    } else {
      clearRemediationFlag(findings);
      // Skipped when there was no difference, because newFindings is then either unset or the very
      // list just cleared.
      if (newFindingsFromDifference) {
        clearRemediationFlag(newFindings);
      }
    }
  }

  /**
   * Mutates the findings in place, which also affects any other list holding the same instances.
   */
  private void clearRemediationFlag(List<SastFinding> findings) {
    findings.forEach(f -> f.hasRemediation(false));
  }

  /**
   * Findings without a type or type id are left untouched. Otherwise the content is resolved
   * through the shared cache, using the same consumer as mapFindings.
   */
  @Override
  public void setCodeWarriorContent(LogContext logContext, SastConnectionData connectionData, SastFinding finding) {
    if (finding.getType() == null || finding.getType().getId() == null) {
      return;
    }
    setCodeWarriorContent(logContext, connectionData).accept(finding);
  }

  /**
   * Sets the content for any finding it is given, whether or not the finding has a type.
   * getCodeWarriorResources returns null for an untyped finding.
   */
  private Consumer<SastFinding> setCodeWarriorContent(LogContext logContext, SastConnectionData connectionData) {
    return f -> f.setCodeWarriorContent(getModel(getCodeWarriorResources(logContext, connectionData, f), CodeWarriorContent.class));
  }

  /**
   * Matches on sarif against the scan-level type list and takes the first hit. If the finding
   * already carried a non-blank language, that language is copied onto the matched type before the
   * finding's type is replaced, so it is not lost.
   */
  private Consumer<SastFinding> setVulnerabilityType(List<SastVulnerabilityType> vulnerabilityTypes) {
    return finding -> vulnerabilityTypes.stream()
                                        .filter(t -> t.getSarif().equals(finding.getSarif()))
                                        .findAny()
                                        .ifPresent(type -> {
                                          if (finding.getType() != null && isNotBlank(finding.getType().getLanguage())) {
                                            type.setLanguage(finding.getType().getLanguage());
                                          }
                                          finding.setType(type);
                                        });
  }

  /**
   * One batched fetch covers the union of selected findings, and the result map is then applied to
   * both lists. Findings get their data flows sorted by ascending step count, and new findings get
   * them sorted by age rating.
   */
  private void addFindingDetails(LogContext logContext, SastConnectionData connectionData,
                                 SastScanResults result, SastFindingDetailsScope detailsScope,
                                 boolean newFindingsFromDifference) {
    final List<SastFinding> findings = result.getFindings();
    // New findings may be unset, for example on an initial base scan, so null is treated as an
    // empty list.
    final List<SastFinding> newFindings = Optional.ofNullable(result.getNewFindings()).orElse(List.of());
    final List<SastFinding> selectedFindings = selectFindingsNeedingDetails(findings, newFindings, detailsScope, result.getBranchType());
    final Map<String, SastFindingDetailsDto> details = fetchFindingDetails(logContext, connectionData, selectedFindings);

    applyFindingDetails(findings, details, Comparator.comparingInt(SastDataFlow::getStepsCount));
    if (newFindingsFromDifference) {
      applyFindingDetails(newFindings, details, AGE_RATING_COMPARATOR);
    }
  }

  /**
   * Keys on snapshot id with putIfAbsent, so a finding selected by several rules is fetched once,
   * and the LinkedHashMap keeps first-selection order. The first ten of each list are always
   * included. Findings passing the issue severity threshold are added when per-finding issues are
   * published. New findings passing the PR summary threshold are added only when results are not
   * published as a base branch.
   */
  private List<SastFinding> selectFindingsNeedingDetails(List<SastFinding> findings, List<SastFinding> newFindings,
                                                         SastFindingDetailsScope detailsScope, String branchType) {
    // A scan counts as published on the base branch only if the scope says its branch matches base
    // and its own type is not FEATURE.
    final boolean publishedAsBaseBranch = detailsScope.isBranchMatchingBase() && !BRANCH_TYPE_FEATURE.equals(branchType);
    final Map<String, SastFinding> selected = new LinkedHashMap<>();
    final Consumer<SastFinding> select = finding -> selected.putIfAbsent(finding.getSnapshotId(), finding);

    findings.stream().limit(FINDING_COUNT_LIMIT).forEach(select);
    newFindings.stream().limit(FINDING_COUNT_LIMIT).forEach(select);

    if (isIssuePerFindingPublished(detailsScope.getIssueType(), publishedAsBaseBranch)) {
      findings.stream().filter(hasSeverityAtLeast(detailsScope.getMinIssueSeverity())).forEach(select);
    }
    if (detailsScope.getPrSummarySeverityThreshold() != null && !publishedAsBaseBranch) {
      newFindings.stream().filter(hasSeverityAtLeast(detailsScope.getPrSummarySeverityThreshold())).forEach(select);
    }

    return List.copyOf(selected.values());
  }

  /**
   * "findingIncludingPullRequests" always publishes per-finding issues, while "finding" does so
   * only for base-branch publishing. Case is ignored.
   */
  private boolean isIssuePerFindingPublished(String issueType, boolean publishedAsBaseBranch) {
    return "findingIncludingPullRequests".equalsIgnoreCase(issueType)
           || "finding".equalsIgnoreCase(issueType) && publishedAsBaseBranch;
  }

  /**
   * A finding passes when threshold.compareTo(severity) is zero or positive, meaning its severity
   * orders at or before the threshold.
   */
  private Predicate<SastFinding> hasSeverityAtLeast(SastFindingSeverity threshold) {
    return finding -> threshold.compareTo(finding.getSeverity()) >= 0;
  }

  /**
   * Null snapshot ids are dropped and duplicates collapsed before batching. For example, 120 ids
   * with a batch size of 50 give three calls covering 0–49, 50–99 and 100–119. A batch whose
   * response is null is logged and skipped, so its findings simply get no entry in the map.
   */
  private Map<String, SastFindingDetailsDto> fetchFindingDetails(LogContext logContext,
                                                                 SastConnectionData connectionData,
                                                                 List<SastFinding> findings) {
    final List<String> snapshotIds = findings.stream()
                                             .map(SastFinding::getSnapshotId)
                                             .filter(Objects::nonNull)
                                             .distinct()
                                             .toList();
    final Map<String, SastFindingDetailsDto> details = new HashMap<>();

    for (int from = 0; from < snapshotIds.size(); from += findingDetailsBatchSize) {
      // Each batch is copied into its own immutable list instead of passing a subList view of
      // snapshotIds.
      final List<String> batch = List.copyOf(snapshotIds.subList(from, Math.min(from + findingDetailsBatchSize, snapshotIds.size())));
      final SastFindingsDetailsDto response = sastConnector.getFindingsDetails(logContext, connectionData, batch);
      if (response == null) {
        logger.warn(logContext, "Unable to get details of " + batch.size() + " SAST findings");
        continue;
      }
      Optional.ofNullable(response.getFindings())
              .orElse(List.of())
              .forEach(findingDetails -> details.put(findingDetails.getSnapshotId(), findingDetails));
    }

    return details;
  }

  /**
   * Findings whose snapshot id has no entry in the map keep their current shared step, issue id
   * and data flows.
   */
  private void applyFindingDetails(List<SastFinding> findings,
                                   Map<String, SastFindingDetailsDto> details,
                                   Comparator<SastDataFlow> comparator) {
    findings.forEach(finding -> Optional.ofNullable(details.get(finding.getSnapshotId()))
                                        .ifPresent(findingDetails -> applyFindingDetails(finding, findingDetails, comparator)));
  }

  /**
   * A missing shared step is created from the details' file and line, and then the line range and
   * snippet are always overwritten. The issue id is replaced only when repo metadata is present.
   * Data flows are replaced wholesale, so a null list in the details leaves the finding with an
   * empty list.
   */
  private void applyFindingDetails(SastFinding finding, SastFindingDetailsDto details, Comparator<SastDataFlow> comparator) {
    final SastFunctionCallDto sharedStep = details.getSharedStep();
    if (sharedStep != null) {
      if (finding.getSharedStep() == null) {
        finding.setSharedStep(SastFunctionCall.builder()
                                              .file(sharedStep.getFile())
                                              .line(sharedStep.getLine())
                                              .build());
      }
      finding.getSharedStep().setStartLine(sharedStep.getStartLine());
      finding.getSharedStep().setEndLine(sharedStep.getEndLine());
      finding.getSharedStep().setSnippet(sharedStep.getSnippet());
    }

    if (details.getRepoMetadata() != null) {
      finding.setIssueId(details.getRepoMetadata().getIssueId());
    }

    finding.setDataFlows(Optional.ofNullable(details.getDataFlows())
                                 .stream()
                                 .flatMap(Collection::stream)
                                 .map(v -> (SastDataFlow) getModel(v, SastDataFlow.class))
                                 .sorted(comparator)
                                 .collect(Collectors.toList()));
  }

  /**
   * Only the first `limit` findings that are flagged get a remediation request. The cleanup then
   * scans the whole list and clears the flag on every flagged finding that lacks remediated files.
   * For example, with 15 flagged findings and a limit of 10, the last five are never queried and
   * lose their flag unless they already held a remediation with files.
   */
  private void addRemediations(LogContext logContext, SastConnectionData connectionData, String scmToken, ScmRepoBranchIdentifiers repoIdentifiers,
                               List<SastFinding> findings, int limit) {
    findings.stream()
            .limit(limit)
            .filter(SastFinding::hasRemediation)
            .forEach(finding -> getRemediationForFinding(logContext, connectionData, scmToken, repoIdentifiers, finding)
                .ifPresent(finding::setRemediation));

    final List<SastFinding> filteredFindings = findings.stream()
                                                       .filter(SastFinding::hasRemediation)
                                                       .filter(finding -> Objects.isNull(finding.getRemediation()) || isEmpty(finding.getRemediation().getRemediatedFiles()))
                                                       .toList();
    clearRemediationFlag(filteredFindings);
  }

  /**
   * When the API reports not found, all findings are published as new and false is returned. Any
   * other SastApiException propagates to getScanResults.
   */
  private boolean getNewAndResolvedFindings(LogContext logContext,
                                            SastConnectionData connectionData,
                                            String scanId,
                                            boolean isBaseBranch,
                                            String appId,
                                            SastScanResults result,
                                            List<SastVulnerabilityType> vulnerabilityTypes) {
    try {
      return getNewAndResolvedFindingsFromBaseScan(logContext,
                                                   connectionData,
                                                   scanId,
                                                   isBaseBranch,
                                                   appId,
                                                   result,
                                                   vulnerabilityTypes);
    } catch (SastApiException e) {
      if (!e.isNotFound()) {
        throw e;
      }
      return publishAllFindingsAsNew(logContext, result, e.getMessage());
    }
  }

  /**
   * Handles four outcomes. A first base-branch scan with no other feature-branch scan is marked
   * initial and leaves newFindings unset. With no other base scan at all, every finding is new. An
   * empty difference also publishes every finding as new. Otherwise new and resolved findings are
   * mapped from the difference and true is returned.
   */
  private boolean getNewAndResolvedFindingsFromBaseScan(LogContext logContext,
                                                        SastConnectionData connectionData,
                                                        String scanId,
                                                        boolean isBaseBranch,
                                                        String appId,
                                                        SastScanResults result,
                                                        List<SastVulnerabilityType> vulnerabilityTypes) {
    // Takes the first id the connector yields for the app's base-branch scans, skipping this scan
    // itself.
    Optional<String> baseScanId =
        sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                     .map(SastScanResultDto::getId)
                     .filter(id -> !id.equals(scanId))
                     .findFirst();
    // base branch has its first findings published - no new findings exist - nothing to do
    if (isBaseBranch && baseScanId.isEmpty() && !hasOtherFeatureBranchScan(logContext, connectionData, appId, scanId)) {
      result.setInitialScan(true);
      return false;
    }
    // no base scan to compare against - publish all findings as new
    if (baseScanId.isEmpty()) {
      // Shares the same list instance, so later flag changes on findings also show up in
      // newFindings.
      result.setNewFindings(result.getFindings());
      return false;
    }

    SastScanDifferenceDto dto = sastConnector.getScanFindingsDifference(logContext, connectionData, scanId, baseScanId.get());
    if (dto == null) {
      return publishAllFindingsAsNew(logContext, result, "Empty scan difference against base scan " + baseScanId.get());
    }

    result.setNewFindings(mapFindings(logContext, connectionData, dto.getNewFindings(), vulnerabilityTypes));
    result.setResolvedFindings(mapFindings(logContext, connectionData, dto.getResolvedFindings(), vulnerabilityTypes));
    return true;
  }

  /**
   * Always returns false, so callers do not run a second details or remediation pass over the
   * shared list.
   */
  private boolean publishAllFindingsAsNew(LogContext logContext, SastScanResults result, String reason) {
    logger.warn(logContext, reason + ", publishing all findings as new");
    result.setNewFindings(result.getFindings());
    return false;
  }

  /**
   * Returns true if the app has any feature-branch scan whose id differs from this scan's.
   */
  private boolean hasOtherFeatureBranchScan(LogContext logContext, SastConnectionData connectionData, String appId, String scanId) {
    return sastConnector.getAppFeatureBranchScans(logContext, connectionData, appId)
                        .map(SastScanResultDto::getId)
                        .anyMatch(id -> !id.equals(scanId));
  }

  /**
   * A null DTO list gives an empty list. The peeks fill in the type and CodeWarrior content for
   * each kept finding, and CodeWarrior lookups can reach the connector on a cache miss. The result
   * is sorted by SastFinding's natural order.
   */
  private List<SastFinding> mapFindings(LogContext logContext, SastConnectionData connectionData, List<SastFindingDto> dtoList,
                                        List<SastVulnerabilityType> vulnerabilityTypes) {
    return Optional.ofNullable(dtoList)
                   .stream()
                   .flatMap(Collection::stream)
                   .map(v -> (SastFinding) getModel(v, SastFinding.class))
                   .filter(f -> !f.isSuppressed())  // suppressed findings are excluded
                   .peek(setVulnerabilityType(vulnerabilityTypes))
                   .peek(setCodeWarriorContent(logContext, connectionData))
                   .sorted()
                   .collect(Collectors.toList());
  }

  // one overview per vulnerability type
  private List<SastVulnerabilityOverview> createVulnerabilityOverviews(List<SastFinding> findings) {
    // Grouping relies on the type's equality, so each group's first type stands for the whole
    // group, and the overview lists only that type's language. Untyped findings are left out, and
    // the overviews come back in their natural order.
    return findings.stream()
                   .filter(finding -> Objects.nonNull(finding.getType()))
                   .collect(groupingBy(SastFinding::getType))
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

  /**
   * Data flows are ordered by creation time and then by id. A finding without flows gets its
   * details fetched individually first, while existing flows are just re-sorted. Only the first
   * flow's input steps decide which files are sent, and each distinct path is fetched from SCM
   * once. A connector response of null is logged and becomes an empty Optional.
   */
  @Override
  public Optional<SastRemediation> getRemediationForFinding(LogContext logContext,
                                                            SastConnectionData connectionData,
                                                            String scmToken,
                                                            ScmRepoBranchIdentifiers repoIdentifiers,
                                                            SastFinding finding) {
    final Comparator<SastDataFlow> comparator = Comparator.comparing(SastDataFlow::getCreatedTime)
                                                          .thenComparing(SastDataFlow::getId);
    if (ObjectUtils.isEmpty(finding.getDataFlows())) {
      applyFindingDetails(List.of(finding), fetchFindingDetails(logContext, connectionData, List.of(finding)), comparator);
    } else {
      finding.setDataFlows(finding.getDataFlows().stream().sorted(comparator).collect(Collectors.toList()));
    }

    SastFindingFilesDto files = new SastFindingFilesDto();
    finding.getDataFlows()
           .stream()
           .findFirst()
           .map(SastDataFlow::getInputFlow)
           .ifPresent(inputFlow -> inputFlow.stream()
                                            .map(SastFunctionCall::getFile)
                                            .distinct()
                                            .forEach(filePath -> {
                                              Pair<Boolean, String> fileContent =
                                                  scmService.getFileContent(logContext, scmToken, new FileRequestParams(repoIdentifiers, filePath));
                                              // A file whose fetch failed or returned blank
                                              // content is logged and left out, and the
                                              // remediation request is still sent with whatever
                                              // files were gathered.
                                              if (fileContent.getKey() && StringUtils.isNotBlankOrWhitespace(fileContent.getValue())) {
                                                byte[] contentBytes = fileContent.getValue().getBytes(StandardCharsets.UTF_8);
                                                // Content is encoded as UTF-8 bytes in the URL-safe
                                                // Base64 alphabet without '=' padding.
                                                String encodedContent = Base64.getUrlEncoder().withoutPadding().encodeToString(contentBytes);
                                                files.getFiles().add(new SastFindingFileDto(filePath, encodedContent));
                                              } else {
                                                logger.warn(logContext, "Could not obtain file content for " + filePath);
                                              }
                                            }));

    SastRemediationDto remediationDto =
        sastConnector.getRemediationForFinding(logContext, connectionData, finding.getScanId(), finding.getId(), files);

    if (remediationDto == null) {
      logger.warn(logContext, "No remediation returned for finding " + finding.getId());
      return Optional.empty();
    }

    return Optional.ofNullable(getModel(remediationDto, SastRemediation.class));
  }

  /**
   * Looks up a finding by scan and finding id. The result is empty when the mapper yields null for
   * the connector's response.
   */
  @Override
  public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId) {
    SastFindingDto findingDto = sastConnector.getFinding(logContext, connectionData, scanId, findingId);
    return Optional.ofNullable(getModel(findingDto, SastFinding.class));
  }

  /**
   * Same lookup, addressed by snapshot id alone instead of scan and finding id.
   */
  @Override
  public Optional<SastFinding> getFinding(LogContext logContext, SastConnectionData connectionData, String findingSnapshotId) {
    SastFindingDto findingDto = sastConnector.getFinding(logContext, connectionData, findingSnapshotId);
    return Optional.ofNullable(getModel(findingDto, SastFinding.class));
  }

  @Override
  public boolean commentFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String comment) {
    // Every comment is sent with skipForwarding set to true, and the body is passed through
    // unchanged.
    SastFindingCommentDto payload = SastFindingCommentDto.builder().body(comment).skipForwarding(true).build();
    return sastConnector.postFindingComment(logContext, connectionData, scanId, findingId, payload);
  }

  @Override
  public Set<String> getSastActiveFeatures(LogContext logContext, SastConnectionData connectionData) {
    // Collecting into a set collapses duplicate feature names from the connector.
    return sastConnector.getActiveFeatures(logContext, connectionData).collect(Collectors.toSet());
  }

  @Override
  public boolean suppressFinding(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String reason) {
    // The update sets suppressed to true together with the given reason, and the connector's
    // boolean result is returned as is.
    SastUpdateFindingDto update = SastUpdateFindingDto.builder().suppressed(true).suppressionReason(reason).build();
    return sastConnector.updateFinding(logContext, connectionData, scanId, findingId, update);
  }

  @Override
  public boolean updateFindingRepoMetadata(LogContext logContext, SastConnectionData connectionData, SastFinding finding, String issueId) {
    // Only the issue id is set, and the finding is addressed by its own scan id and id.
    SastFindingRepoMetadataDto metadata = SastFindingRepoMetadataDto.builder()
                                                                    .issueId(issueId)
                                                                    .build();
    return sastConnector.updateFindingRepoMetadata(logContext, connectionData, finding.getScanId(), finding.getId(), metadata);
  }

  @Override
  public boolean saveRemediationFeedback(LogContext logContext, SastConnectionData connectionData, String scanId, String findingId, String remediationId,
                                         boolean isFeedbackPositive) {
    SastRemediationFeedbackDto feedback = SastRemediationFeedbackDto.builder().positive(isFeedbackPositive).build();
    return sastConnector.saveRemediationFeedback(logContext, connectionData, scanId, findingId, remediationId, feedback);
  }

  @Override
  public boolean updateScanRepoMetadata(LogContext logContext, SastConnectionData connectionData, String scanId, String envId,
                                        PublishSastResultsMsg resultsMsg) {
    // Copies the repository, commit and results fields from the publish message and adds the given
    // environment id.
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
    // A blank or whitespace-only token is rejected before any remote call. Any other token is
    // judged by the connector.
    if (isBlankOrWhitespace(sastToken)) {
      logger.error(logContext, "SAST token cannot be empty");
      throw new SastValidationException("SAST token cannot be empty");
    }
    return sastConnector.validateSastToken(logContext, apiEndpointUrl, sastToken);
  }

  /**
   * Reads only the first base-branch scan the connector returns and keys its engine stats by
   * engine id. A SastApiException yields an empty map. A duplicate engine id makes
   * Collectors.toMap throw IllegalStateException, which is not caught here.
   */
  @Override
  public Map<Integer, SastEngineStats> getApplicationEngineStats(LogContext logContext, SastConnectionData connectionData, String appId) {
    try {
      return sastConnector.getAppBaseBranchScans(logContext, connectionData, appId)
                          .limit(1)
                          .map(SastScanResultDto::getStats)
                          .filter(Objects::nonNull)
                          .map(SastScanStatsDto::getEngines)
                          .filter(Objects::nonNull)
                          .flatMap(Collection::stream)
                          .collect(Collectors.toMap(SastEngineStatsDto::getId,
                                                    stats -> SastEngineStats.builder()
                                                                            .totalFiles(stats.getTotalFiles())
                                                                            .totalLines(stats.getTotalLines())
                                                                            .build()));
    } catch (SastApiException e) {
      logger.warn(logContext, "Unable to get application engine stats: " + e.getMessage());
    }

    return Map.of();
  }

  /**
   * The cache key uses sarif, engine id and extension, while the remote request uses the type id.
   * A finding without a sink file extension uses the empty string in both places. An untyped
   * finding returns null without touching the cache.
   */
  private CodeWarriorResourcesDto getCodeWarriorResources(LogContext logContext, SastConnectionData connectionData, SastFinding finding) {
    SastVulnerabilityType type = finding.getType();
    if (type != null) {
      String vulnTypeId = String.valueOf(type.getId());
      String engineId = type.getEngineId();
      String fileExtension = finding.getSinkFileExtension().orElse("");
      String sarif = type.getSarif();

      String cacheKey = buildCodeWarriorCacheKey(sarif, engineId, fileExtension);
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
    // With sarif "s", engine "e" and extension "java", the key is
    // "codeWarriorConnector.getCodeWarriorResources_s_e_java". Null parts appear as the text
    // "null".
    return "codeWarriorConnector.getCodeWarriorResources_" + sarif + "_" + engineId + "_" + fileExtension;
  }

  /**
   * Sorts data flows by ascending age rating with nulls at the end, so ratings 3, null and 1 come
   * out as 1, 3, null. The field is static, so it is initialized before any instance method uses
   * it, even though it is declared last.
   */
  private static final Comparator<SastDataFlow> AGE_RATING_COMPARATOR =
      Comparator.comparing(SastDataFlow::getAgeRating, Comparator.nullsLast(Comparator.naturalOrder()));

}
