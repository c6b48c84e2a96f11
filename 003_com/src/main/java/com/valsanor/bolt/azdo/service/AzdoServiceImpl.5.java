package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitChangesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoriesDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileChangeType;
import com.valsanor.bolt.azdo.connector.impl.AzdoFileContentType;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Azure DevOps ScmService. Each call resolves the collection name from a collection id, and the
 * owner in the request is used as the project name.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

  private final AzdoConnectorImpl azdoConnector;

  //repositories cache
  private final Cache<AzdoRepositoryDto> repoCache;

  //fileContent cache
  private final Cache<Pair> fileContentCache;
  /**
   * Config issues are stored as arrays, and readers get a fresh list built from them.
   */
  private final Cache<Issue[]> configIssueCache;

  //labels
  private final String vulnerabilityLabelName;
  private final String licenseViolationLabelName;
  private final String iacViolationLabelName;
  private final String configErrorLabelName;
  private final String maintenanceNoticeLabelName;
  private final String sastReportLabelName;

  /**
   * Extra attempts after the first call in getChanges. The sleep between attempts is in
   * milliseconds, as Thread.sleep expects.
   */
  protected int getCommitContentRetries;
  protected int sleepBetweenGetCommitContentRetries;

  private EnhancedCachingSettings enhancedCachingSettings;

  @Override
  public Pair<Boolean, String> getFileContent(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    int retryCount = 0;
    String projectName = params.getOwner();
    String repoName = params.getRepository();
    String filePath = params.getPath();
    String branchName = params.getBranch();
    boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
    String cacheKey = null;

    if (shouldCacheResponse) {
      // The key includes the branch and the path, so each file on each branch has its own cache
      // entry.
      cacheKey = buildRepoFileCacheKey(collectionName, projectName, repoName, branchName, filePath);
      Pair<Boolean, String> cachedValue = fileContentCache.get(logContext, cacheKey);
      if (cachedValue != null) {
        return cachedValue;
      }
    }

    Pair<String, String> response;
    boolean success;

    do {
      response = azdoConnector
          .getFileContent(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName,
              filePath, branchName);
      retryCount++;
      //if request failed, sleep and retry.
      success = (response.getKey() != null && response.getKey().startsWith("2")) || "404".equals(response.getKey());
      if (!success && retryCount <= getFileRetries) {
        logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
        // An interrupted or failed sleep is only logged. The loop still goes on to the next
        // attempt.
        try {
          Thread.sleep(sleepBetweenGetFileRetries);
        } catch (Exception ex) {
          logger.warn(logContext, "sleep failed. Retry #" + retryCount);
        }
      }
    }
    while (!success && retryCount <= getFileRetries);

    // The Boolean is the success flag from the retry loop. The String is whatever body the last
    // call returned.
    Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());
    if (shouldCacheResponse && success) {
      //if success, cache the result
      fileContentCache.put(logContext, cacheKey, retVal);
    }

    return retVal;
  }

  @Override
  public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
    return null;
  }

  @Override
  public boolean createFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    AzdoRefDto refDto;
    // With a commit id, the branch is not looked up. The push is made against that commit under
    // refs/heads/<branch>. Without one, the current head of the branch is fetched, and a missing
    // branch ends the call with false before anything is pushed.
    if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
      //if a commitId is provided, use it instead of branchName
      refDto = new AzdoRefDto();
      refDto.setObjectId(params.getCommitId());
      refDto.setName("refs/heads/" + params.getBranch());
    }
    else {
      // The branch is looked up as "heads/<name>" here, while the ref built for a commit id is
      // named "refs/heads/<name>".
      refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
      if (refDto == null) {
        return false;
      }
    }

    boolean success = azdoConnector
        .pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
            params.getOwner(), params.getRepository(),
            refDto, params.getCommitMsg(), params.getPath(), params.getContent(),
            AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.ADD);
    return success;
  }

  @Override
  public boolean updateFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());

    AzdoRefDto refDto;
    // Same ref rule as createFile: an explicit commit id skips the branch lookup. The only
    // difference is that the change type is EDIT instead of ADD.
    if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
      //if a commitId is provided, use it instead of branchName
      refDto = new AzdoRefDto();
      refDto.setObjectId(params.getCommitId());
      refDto.setName("refs/heads/" + params.getBranch());
    }
    else {
      refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
      if (refDto == null) {
        return false;
      }
    }

    boolean success = azdoConnector
        .pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
            params.getOwner(), params.getRepository(),
            refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.EDIT);
    return success;
  }

  @Override
  public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
    String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
    // Unlike create and update, a delete always uses the current head of the branch, even when a
    // commit id is given.
    AzdoRefDto refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(), params.getRepository(), "heads/" + params.getBranch());
    if (refDto == null) {
      return false;
    }

    boolean success = azdoConnector.pushFileChange(logContext, authToken(logContext, scmToken), collectionName,
        params.getOwner(), params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), null,
        null, AzdoFileChangeType.DELETE);
    return success;
  }

  @Override
  public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId, String toCommitId) {
    String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
    int retryCount = 0;
    AzdoCommitChangesDto commitChangesDto;
    boolean success;

    // Retries while the connector returns null, for at most getCommitContentRetries + 1 calls. If
    // every call returns null, null is handed to the mapper.
    do {
      commitChangesDto = azdoConnector
          .getCommitChanges(logContext, authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(),
              scmRepoIdentifiers.getRepoName(), fromCommitId);

      retryCount++;
      success = commitChangesDto != null;
      //if request failed, sleep and retry.
      if (!success && retryCount <= getCommitContentRetries) {
        logger.info(logContext, "Failed to get commit content. Retry #" + retryCount);
        // An interrupted or failed sleep is only logged. The loop still goes on to the next
        // attempt.
        try {
          Thread.sleep(sleepBetweenGetCommitContentRetries);
        } catch (Exception ex) {
          logger.warn(logContext, "sleep failed. Retry #" + retryCount);
        }
      }
    }
    while (!success && retryCount <= getCommitContentRetries);

    Commit commit = DtoMapperHandler.getModel(commitChangesDto, Commit.class);
    return commit;
  }

  @Override
  public String getUserEmail(LogContext logContext, String scmToken) {
    return null;
  }

  @Override
  public Account getUserByName(LogContext logContext, String scmToken, String userName) {
    return null;
  }

  @Override
  public User getConnectedUser(LogContext logContext, String scmToken) {
    AzdoProfileDto azdoProfileDto = azdoConnector.getProfile(logContext, authToken(logContext, scmToken));
    return DtoMapperHandler.getModel(azdoProfileDto, User.class);
  }

  @Override
  public String getSecurityVulnerabilityLabelName() {
    return vulnerabilityLabelName;
  }

  @Override
  public String getLicenseViolationLabelName() {
    return licenseViolationLabelName;
  }

  @Override
  public String getConfigErrorLabelName() {
    return configErrorLabelName;
  }

  @Override
  public String getIaCViolationLabelName() {
    return iacViolationLabelName;
  }

  @Override
  public String getMaintenanceNoticeLabelName() {
    return maintenanceNoticeLabelName;
  }

  @Override
  public String getSastVulnerabilityLabelName() {
    return sastReportLabelName;
  }

  @Override
  public String getManualSastScanLabelName() {
    return "trigger sast scan";
  }

  @Override
  public Label createSecurityVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Label createLicenseViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Label createConfigErrorLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Label createIaCViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers,
      String issueRepoOriginLabel) {
    return null;
  }

  @Override
  public Label createSastVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Label createLabel(LogContext logContext, String scmToken, Label label) {
    return null;
  }

  @Override
  public String getNewSecurityVulnerabilityLabelName() {
    return getSecurityVulnerabilityLabelName();
  }

  @Override
  public String getNewLicenseViolationLabelName() {
    return getLicenseViolationLabelName();
  }

  @Override
  public String getNewConfigErrorLabelName() {
    return getConfigErrorLabelName();
  }

  @Override
  public String getNewIaCViolationLabelName() {
    return getIaCViolationLabelName();
  }

  @Override
  public String getNewMaintenanceNoticeLabelName() {
    return getMaintenanceNoticeLabelName();
  }

  @Override
  public String getNewSastVulnerabilityLabelName() {
    return getSastVulnerabilityLabelName();
  }

  @Override
  public void renameLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {
  }

  @Override
  public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name, String description, String color) {
    return null;
  }

  @Override
  public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
    return null;
  }

  @Override
  public void deleteLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {

  }

  @Override
  public boolean isLabelExist(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
    return true;
  }

  @Override
  public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
    return null;
  }

  @Override
  public void clearRepoCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
    // The entry is removed when either caching setting is on, so it is also cleared when only one
    // of them is enabled.
    if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
      // No token is available here, so null is passed. If the collection name can't be resolved
      // this way, the cached repository stays in place.
      String collectionName = getCollectionName(logContext, null, repoIdentifiers);
      //bypass if failed to get collection name
      if (collectionName == null) {
        logger.debug(logContext, "Clear repo cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
        return;
      }

      // Built from the collection, owner name and repo name only. Unlike the config issue key, it
      // never uses the owner id.
      String cacheKey = buildRepoCacheKey(collectionName, repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
      repoCache.remove(logContext, cacheKey);
    }
  }

  /**
   * Get repository details
   *
   * @param logContext       log context
   * @param scmToken      Azure DevOps connect token
   * @param scmRepoIdentifiers Object that hold repository identifiers
   * @return Repository details
   */
  @Override
  public Repository getRepository(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
    String projectName = scmRepoIdentifiers.getOwnerName();
    String repoName = scmRepoIdentifiers.getRepoName();

    AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
    Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);

    return repository;
  }

  @Override
  public Repository getRepository(LogContext logContext, String scmToken, String repoId) {
    return null;
  }

  @Override
  public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository) {
    return null;
  }

  @Override
  public String requestRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return null;
  }

  @Override
  public Map<Long, String> getRepositoryContributorIds(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
      Date earliestDate, int minimalContributions, boolean includeDomain) {
    return null;
  }

  /**
   * @param logContext    log context
   * @param scmToken   Azure DevOps connect token
   * @param scmOwnerIdentifiers Object that holds Azure DevOps account identifiers
   * @return List of the repositories of this account
   */
  @Override
  public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers.getCollectionId());
    AzdoRepositoriesDto azdoRepos = azdoConnector
        .getRepositories(logContext, authToken(logContext, scmToken), collectionName,
            scmOwnerIdentifiers.getOwnerName());
    List<Repository> repos = new ArrayList<>();

    if (azdoRepos != null && azdoRepos.getValue() != null) {
      for (AzdoRepositoryDto repoDto : azdoRepos.getValue()) {
        Repository repo = DtoMapperHandler.getModel(repoDto, Repository.class);
        repos.add(repo);
      }
    }

    return repos;
  }

  @Override
  public List<Repository> getGroupRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    return null;
  }

  @Override
  public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return false;
  }

  @Override
  public boolean isUserAuthorised(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
    return false;
  }

  @Override
  public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, sastReportLabelName);
  }

  @Override
  public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getSastIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, vulnerabilityLabelName);
  }

  @Override
  public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, licenseViolationLabelName);
  }

  @Override
  public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelName);
  }

  @Override
  public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
    return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
  }

  @Override
  public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
    if (enhancedCachingSettings.shouldCacheConfigIssues()) {
      String collectionName = getCollectionName(logContext, null, repoIdentifiers);
      //bypass if failed to get collection name
      if (collectionName == null) {
        logger
            .debug(logContext, "Clear config issues cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
        return;
      }

      // This key must be built the same way as in getConfigErrorIssues: the owner id if set,
      // otherwise the owner name. If the two differ, the clear misses the cached entry.
      String projectNameOrId = repoIdentifiers.getOwnerId();
      if (projectNameOrId == null) {
        projectNameOrId = repoIdentifiers.getOwnerName();
      }
      String cacheKey = buildConfigIssueCacheKey(collectionName, projectNameOrId, repoIdentifiers.getRepoName());
      configIssueCache.remove(logContext, cacheKey);
    }
  }

  @Override
  public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    String cacheKey = null;
    // The collection name is resolved only when caching is on, since it is needed just for the
    // key.
    if (enhancedCachingSettings.shouldCacheConfigIssues()) {
      String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
      String projectNameOrId = scmRepoIdentifiers.getOwnerId();
      if (projectNameOrId == null) {
        projectNameOrId = scmRepoIdentifiers.getOwnerName();
      }
      cacheKey = buildConfigIssueCacheKey(collectionName, projectNameOrId, scmRepoIdentifiers.getRepoName());
      Issue[] cachedIssues = configIssueCache.get(logContext, cacheKey);

      if (cachedIssues != null) {
        logger.debug(logContext, "Config Issues successfully found in the cache for key: " + cacheKey);
        // The list is a copy, so adding to or removing from it leaves the cached array unchanged.
        // The Issue objects themselves are shared with the cache.
        return new ArrayList<>(Arrays.asList(cachedIssues));
      }
    }

    List<Issue> configIssues = getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, configErrorLabelName);

    // Written only when caching is on, because only then is cacheKey set. An empty result is also
    // cached, as a zero-length array, so it is served from the cache until cleared.
    if (cacheKey != null) {
      configIssueCache.put(logContext, cacheKey, configIssues.toArray(new Issue[0]));
    }

    return configIssues;
  }

  @Override
  public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
    return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, maintenanceNoticeLabelName);
  }
}
