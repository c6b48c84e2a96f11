package com.valsanor.bolt.azdo.service;

import com.valsanor.bolt.azdo.connector.AzdoCommitStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestStatusesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomState;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

  private static final String SCAN_DESCRIPTION_FIELD_NAME = "mend.description";
  /**
   * Maps each current check name to its legacy name, so statuses posted under either name can be
   * cleared from a pull request.
   */
  private static final Map<String, String> OLD_PR_CHECK_NAMES =
      new HashMap<String, String>() {
        {
          put("mend-security-check", "wss-security-check");
          put("mend-license-check", "wss-license-check");
          put("mend-iac-check", "wss-iac-check");
        }
      };

  private final ExtensionHubLinks hubLinks;
  private final Cache<String> extensionInstalledCache;

  private final AzdoConnectorImpl azdoConnector;
  private final Cache<AzdoRepositoryDto> repoCache;
  private final Cache<AzdoProjectDto> projectCache;
  private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;
  private EnhancedCachingSettings enhancedCachingSettings;

  private void removeOldPullRequestCheckStatus(
      LogContext logContext,
      String token,
      String collectionName,
      String projectName,
      String repo,
      String prId,
      String checkName) {

    // When the name has no legacy entry, both names are the same and only that one name is
    // matched.
    String oldCheckName = checkName;
    if (OLD_PR_CHECK_NAMES.containsKey(checkName)) {
      oldCheckName = OLD_PR_CHECK_NAMES.get(checkName);
    }

    AzdoPullRequestStatusesDto pullRequestStatusesDto =
        azdoConnector.getPullRequestStatuses(
            logContext,
            authToken(logContext, token),
            collectionName,
            projectName,
            repo,
            prId);
    List<Long> statusIds = new ArrayList<>();
    if (pullRequestStatusesDto != null && pullRequestStatusesDto.getValue() != null) {
      for (AzdoPullRequestStatusDto pullRequestStatusDto : pullRequestStatusesDto.getValue()) {
        // Statuses without a context are skipped. Every status matching either name is collected,
        // not just the first one.
        if (pullRequestStatusDto.getContext() != null
            && (checkName.equals(pullRequestStatusDto.getContext().getName())
                || oldCheckName.equals(pullRequestStatusDto.getContext().getName()))) {
          statusIds.add(Long.valueOf(pullRequestStatusDto.getId()));
        }
      }
    }
    // The remove call is made only when something matched, so no request goes out with an empty id
    // list.
    if (!statusIds.isEmpty()) {
      azdoConnector.removePullRequestStatuses(
          logContext, authToken(logContext, token), collectionName, projectName, repo, prId,
          statusIds);
    }
  }

  private CheckRun getCheckRunByName(
      LogContext logContext,
      String scmToken,
      String collectionName,
      String projectId,
      String repoId,
      String commitId,
      String checkRunName) {

    AzdoCommitStatusDto azdoCommitStatusDto =
        getCommitStatusByName(logContext, scmToken, collectionName, projectId, repoId, commitId,
            checkRunName);
    CheckRun checkRun = null;
    if (azdoCommitStatusDto != null) {
      checkRun = DtoMapperHandler.getModel(azdoCommitStatusDto, CheckRun.class);
    }

    // An OAuth token never triggers the comment lookup, so with OAuth the check run comes only
    // from the commit status.
    AzdoDiscussionCommentDto checkRunComment =
        isOauthToken(logContext, scmToken) ? null : getCheckRunComment(
            logContext, scmToken, collectionName, projectId, repoId, commitId,
            getHiddenHeaderFromCheckRunName(checkRunName));
    CheckRun checkRunFromCommitComment =
        DtoMapperHandler.getModel(checkRunComment, CheckRun.class);

    // The commit status is the base check run, and the comment contributes only its output. If
    // there is no status, the comment-derived check run, possibly null, is used as is.
    if (checkRun == null) {
      checkRun = checkRunFromCommitComment;
    } else if (checkRunFromCommitComment != null) {
      checkRun.setOutput(checkRunFromCommitComment.getOutput());
    }

    // The commit is fetched only when some check run exists. If the commit cannot be read, the
    // details URL and head SHA keep whatever the mapping set.
    if (checkRun != null) {
      // Fill the details URL and head SHA from the commit
      AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext,
          authToken(logContext, scmToken), collectionName, projectId, repoId, commitId);
      if (azdoCommitDto != null) {
        checkRun.setDetailsUrl(azdoCommitDto.getRemoteUrl());
        checkRun.setHeadSha(commitId);
      }
    }

    return checkRun;
  }

  private AzdoCommitStatusDto getCommitStatusByName(
      LogContext logContext,
      String scmToken,
      String collectionName,
      String projectId,
      String repoId,
      String commitId,
      String checkRunName) {

    AzdoCommitStatusesDto commitStatuses =
        azdoConnector.getCommitStatuses(logContext, authToken(logContext, scmToken), collectionName,
            projectId, repoId, commitId);
    // Check-run names missing from the map return null without scanning. Only statuses of genre
    // "Mend" with the mapped name match, and the first match wins.
    String commitStatusName = CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP.get(checkRunName);
    if (commitStatusName != null
        && commitStatuses != null
        && commitStatuses.getValue() != null) {
      for (AzdoCommitStatusDto commitStatusDto : commitStatuses.getValue()) {
        if (commitStatusDto != null
            && commitStatusDto.getContext() != null
            && "Mend".equals(commitStatusDto.getContext().getGenre())
            && commitStatusName.equals(commitStatusDto.getContext().getName())) {
          return commitStatusDto;
        }
      }
    }
    return null;
  }

  /**
   * True when the run is in progress and includeInProgress is set, or when it is not in progress
   * and its summary has neither neutral marker. A non-null check run must have a non-null output
   * and summary.
   */
  private boolean isCheckRunInProgressOrHasDiffData(
      LogContext logContext, CheckRun checkRun, boolean includeInProgress) {
    if (checkRun == null) {
      return false;
    }

    boolean isNeutralCheckRun =
        checkRun.getOutput().getSummary().contains(
            "The Security Check did not run on your repository")
            || checkRun
            .getOutput()
            .getSummary()
            .contains("Non-valid push, repo wasn't scanned");

    // IN PROGRESS check run status
    return (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS && includeInProgress) ||
      // OR (NOT IN PROGRESS AND SUMMARY NOT NEUTRAL)
      (checkRun.getStatus() != CheckRunStatusType.IN_PROGRESS && !isNeutralCheckRun);
  }

  private String getWorkItemOpenStateName(
      LogContext logContext, AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
    // The first state of category "Proposed" is used. Only when no state has that category does
    // the first "InProgress" state apply. Returns null if the list is null or neither category
    // exists. The argument itself must be non-null.
    if (azdoWorkItemCustomStates.getValue() != null) {
      // Open state <- category = proposed OR category = InProgress if proposed does not exists
      if (azdoWorkItemCustomStates.getValue().stream()
          .anyMatch(workItemState -> "Proposed".equals(workItemState.getCategory()))) {
        Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
            azdoWorkItemCustomStates.getValue().stream()
                .filter(workItemState -> "Proposed".equals(workItemState.getCategory()))
                .findFirst();
        return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
      } else {
        Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
            azdoWorkItemCustomStates.getValue().stream()
                .filter(workItemState -> "InProgress".equals(workItemState.getCategory()))
                .findFirst();
        return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
      }
    }

    return null;
  }

  /**
   * Takes the first state of category "Completed", or null when there is none or the list is null.
   */
  private String getWorkItemCloseStateName(
      LogContext logContext, AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
    if (azdoWorkItemCustomStates.getValue() != null) {
      // Search state with category = Completed
      Optional<AzdoWorkItemCustomState> azdoWorkItemCustomState =
          azdoWorkItemCustomStates.getValue().stream()
              .filter(workItemState -> "Completed".equals(workItemState.getCategory()))
              .findFirst();
      return azdoWorkItemCustomState.isPresent() ? azdoWorkItemCustomState.get().getName() : null;
    }

    return null;
  }

  /**
   * This is a reverse lookup: it returns the key whose value is the scan-description field name.
   * With several such keys, the map's iteration order decides which one is returned.
   */
  private Optional<String> getCustomDescriptiondKey(Map<String, String> customFields) {
    if (customFields != null) {
      return customFields.entrySet().stream()
          .filter(entry -> SCAN_DESCRIPTION_FIELD_NAME.equals(entry.getValue()))
          .map(Map.Entry::getKey)
          .findFirst();
    }

    return Optional.empty();
  }

  private AzdoWorkItemCustomStates getWorkItemStates(
      LogContext logContext, String scmToken, String collectionName, String projectId,
      String workItemType) {
    if (enhancedCachingSettings.shouldCacheWorkItemStates()) {
      return getWorkItemStatesWithCaching(
          logContext, scmToken, collectionName, projectId, workItemType);
    }

    return azdoConnector.getWorkItemStates(
        logContext, authToken(logContext, scmToken), collectionName, projectId, workItemType);
  }

  /**
   * Only non-null responses are cached, so a failed lookup is retried on the next call instead of
   * being pinned. The key covers collection, project and work item type.
   */
  private AzdoWorkItemCustomStates getWorkItemStatesWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectId,
      String workItemType) {
    String cacheKey = buildWorkItemStatesCacheKey(collectionName, projectId, workItemType);
    AzdoWorkItemCustomStates response = workItemStatesCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getWorkItemStates(
              logContext, authToken(logContext, scmToken), collectionName, projectId, workItemType);
      if (response != null) {
        workItemStatesCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  private AzdoProjectDto getProject(
      LogContext logContext, String scmToken, String collectionName, String projectName) {
    if (enhancedCachingSettings.shouldCacheProject()) {
      return getProjectWithCaching(logContext, scmToken, collectionName, projectName);
    }
    return azdoConnector.getProject(
        logContext, authToken(logContext, scmToken), collectionName, projectName);
  }

  /**
   * Same cache-aside pattern as the work item states, keyed by collection and project name.
   */
  private AzdoProjectDto getProjectWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectName) {
    String cacheKey = buildProjectCacheKey(collectionName, projectName);
    AzdoProjectDto response = projectCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getProject(
              logContext, authToken(logContext, scmToken), collectionName, projectName);
      if (response != null) {
        projectCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  /** Whether checks must deep-link to the Mend extension hub pages for this connection. */
  private boolean usesExtensionLinks(LogContext logContext, String scmToken) {
    return hubLinks.isConfigured() && isOauthToken(logContext, scmToken);
  }

  /**
   * Whether the Mend extension is installed in the collection, checked against the live
   * installed-extensions list. Unknown (list unavailable) is treated as not installed so links fall
   * back to the Marketplace. A known reading is cached per collection: a positive one for an hour,
   * a negative one for five minutes; an unknown one is not cached.
   */
  private boolean isExtensionInstalled(
      LogContext logContext, String scmToken, String collectionName, String collectionId) {
    // A blank collection id turns off both the cache read and the cache write for this call.
    boolean cacheable = !StringUtils.isBlankOrWhitespace(collectionId);
    String hit = cacheable ? extensionInstalledCache.get(logContext, collectionId) : null;
    if (hit != null) {
      // The cached value is the string form of the Boolean written below, either "true" or
      // "false".
      return Boolean.parseBoolean(hit);
    }

    Boolean listed =
        azdoConnector.isExtensionInstalled(
            logContext, authToken(logContext, scmToken), collectionName, hubLinks.publisher(),
            hubLinks.extensionId());
    // A null result means the list could not be read. It is returned as false but not cached, so
    // the next call asks again.
    if (listed == null) {
      logger.warn(
          logContext,
          "Could not list the installed extensions of "
              + collectionName
              + ", linking to the Marketplace");
      return false;
    }

    if (cacheable) {
      extensionInstalledCache.put(
          logContext, collectionId, listed.toString(), listed ? 3600 : 300);
    }
    return listed;
  }

  /**
   * Direct hub deep-link when the extension is installed (and we have the repo), else a Marketplace
   * install link. The hub link keys off (collection, org, repoId, commit, scanType).
   */
  private String extensionLink(
      ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean installed,
      String repoId, String commitId, String checkType) {
    // When the extension is not installed, the Marketplace link is returned even if repoId is
    // null. When it is installed but repoId is null, the result is null, and callers must handle a
    // missing link.
    if (!installed) {
      return hubLinks.marketplaceUrl(checkType);
    }
    return repoId == null
        ? null
        : hubLinks.url(
            collectionName, scmRepoIdentifiers.getOwnerName(), repoId, commitId, checkType);
  }

  private AzdoRepositoryDto getRepository(
      LogContext logContext, String scmToken, String collectionName, String projectName,
      String repoName) {
    if (shouldCacheRepo(repoName)) {
      return getRepositoryWithCaching(logContext, scmToken, collectionName, projectName, repoName);
    }
    return azdoConnector.getRepository(
        logContext, authToken(logContext, scmToken), collectionName, projectName, repoName);
  }

  /**
   * Same cache-aside pattern. The key is built from collection, project and repository name, for
   * example "azdoConnector.getRepository_coll_proj_repo".
   */
  private AzdoRepositoryDto getRepositoryWithCaching(
      LogContext logContext, String scmToken, String collectionName, String projectName,
      String repoName) {
    String cacheKey = buildRepoCacheKey(collectionName, projectName, repoName);
    AzdoRepositoryDto response = repoCache.get(logContext, cacheKey);

    // If no value is present in cache, invoke the function to obtain it
    if (response == null) {
      response =
          azdoConnector.getRepository(
              logContext, authToken(logContext, scmToken), collectionName, projectName, repoName);
      if (response != null) {
        repoCache.put(logContext, cacheKey, response);
      }
    }
    return response;
  }

  private boolean shouldCacheGlobalSettings(String repoName) {
    return enhancedCachingSettings.shouldCacheGlobalSettings() &&
        configurationRepoName.equalsIgnoreCase(repoName);
  }

  private boolean shouldCacheRepo(String repoName) {
    // The configuration repository is cached whenever global-settings caching is on, even with
    // repo caching off. The name comparison ignores case.
    return (enhancedCachingSettings.shouldCacheGlobalSettings() &&
        configurationRepoName.equalsIgnoreCase(repoName)) ||
        enhancedCachingSettings.shouldCacheRepo();
  }

  /**
   * The ownerName parameter receives the project name here. Parts are joined with "_" in a fixed
   * order that reads and writes must share.
   */
  private String buildRepoCacheKey(String collectionName, String ownerName, String repoName) {
    return "azdoConnector.getRepository_" + collectionName + "_" + ownerName + "_" + repoName;
  }

  private String buildProjectCacheKey(String collectionName, String ownerName) {
    return "azdoConnector.getProject_" + collectionName + "_" + ownerName;
  }

  private String buildDevelopmentProcessCacheKey(String collectionName, String ownerName) {
    return "azdo_development_process_" + collectionName + "_" + ownerName;
  }

  private String buildCustomDevelopmentProcessCacheKey(String collectionName, String ownerName, String workItemType) {
    return "azdo_custom_development_process_" + collectionName + "_" + ownerName + "_" + workItemType;
  }

  private String buildWorkItemStatesCacheKey(String collectionName, String ownerName,
      String workItemType) {
    return "azdoConnector.getWorkItemStates_" + collectionName + "_" + ownerName + "_" + workItemType;
  }

  private String buildConfigIssueCacheKey(String collectionName, String ownerName,
      String repoName) {
    return "azdo_getConfigErrorIssues_" + collectionName + "_" + ownerName + "_" + repoName;
  }

  private String buildRepoFileCacheKey(String collectionName, String ownerName, String repoName,
      String branchName, String fileName) {
    return "azdoConnector.getFileContent_" + collectionName + "_" + ownerName + "_" + repoName + "_" +
        branchName + "_" + fileName;
  }

  /**
   * The enabled flag is a master switch: every shouldCache method requires it together with its
   * own area flag.
   */
  @Data
  private class EnhancedCachingSettings {
    private boolean enabled;
    private boolean globalSettingsEnabled;
    private boolean repoEnabled;
    private boolean projectEnabled;
    private boolean developmentProcessEnabled;
    private boolean workItemStatesEnabled;
    private boolean configIssuesEnabled;

    public boolean shouldCacheGlobalSettings() {
      return enabled && globalSettingsEnabled;
    }

    public boolean shouldCacheRepo() {
      return enabled && repoEnabled;
    }

    public boolean shouldCacheProject() {
      return enabled && projectEnabled;
    }

    public boolean shouldCacheDevelopmentProcess() {
      return enabled && developmentProcessEnabled;
    }

    public boolean shouldCacheWorkItemStates() {
      return enabled && workItemStatesEnabled;
    }

    public boolean shouldCacheConfigIssues() {
      return enabled && configIssuesEnabled;
    }
  }
}
