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
 * ScmService backed by AzdoConnectorImpl. The caller's owner is used as the project name, and each
 * call first resolves a collection name from the collection id.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

	private final AzdoConnectorImpl azdoConnector;

	private final Cache<AzdoRepositoryDto> repoCache;
	
	/**
	 * Holds the Pair<Boolean, String> results of getFileContent, keyed by collection, project,
	 * repo, branch and path. Only successful results are stored, and a 404 counts as successful.
	 */
	private final Cache<Pair> fileContentCache;

	private final Cache<Issue[]> configIssueCache;
	
	private final String vulnerabilityLabelName;
	
	private final String licenseViolationLabelName;
	
	private final String iacViolationLabelName;
	
	private final String configErrorLabelName;
	
	private final String maintenanceNoticeLabelName;
	
	private final String sastReportLabelName;

	/**
	 * Extra attempts after the first call, so 0 means a single call. For example, 2 gives up to 3
	 * calls and 2 sleeps.
	 */
	protected int getCommitContentRetries;
	/**
	 * Milliseconds passed to Thread.sleep between commit-change attempts.
	 */
	protected int sleepBetweenGetCommitContentRetries;

	private EnhancedCachingSettings enhancedCachingSettings;

	/**
	 * Returns (success, body) for a file on a branch. Failed calls are retried getFileRetries
	 * extra times, and the result may be served from or stored in fileContentCache.
	 */
	@Override
	public Pair<Boolean, String> getFileContent(LogContext logContext, String scmToken, FileRequestParams params) {
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		int retryCount = 0;
		String projectName = params.getOwner();
		String repoName = params.getRepository();
		String filePath = params.getPath();
		String branchName = params.getBranch();
		Pair<String, String> response;
		boolean success;

		// Caching is decided per repo name. When it is off, cacheKey stays null and the cache is
		// neither read nor written.
		boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
		String cacheKey = null;
		if (shouldCacheResponse) {
			cacheKey = buildRepoFileCacheKey(collectionName, projectName, repoName, branchName, filePath);
			Pair<Boolean, String> cachedValue = fileContentCache.get(logContext, cacheKey);
			if (cachedValue != null) {
				return cachedValue;
			}
		}
		do {
			response = azdoConnector.getFileContent(logContext, scmToken, collectionName, projectName, repoName, filePath, branchName);
			retryCount++;
			// A 404 counts as success, so a missing file ends the loop at once and comes back as
			// (true, body) rather than being retried. A null status counts as failure.
			success = (response.getKey() != null && (response.getKey().startsWith("2"))) || "404".equals(response.getKey());
			// The same bound as the loop condition, so there is no sleep after the final attempt.
			if (!success && retryCount <= getFileRetries) {
				logger.info(logContext,"Failed to get file contents. Retry #" + retryCount);
				try {
					Thread.sleep(sleepBetweenGetFileRetries);
				} catch (Exception ex) {
					logger.warn(logContext, "sleep failed. Retry #" + retryCount);
				}
			}
		} while (!success && retryCount <= getFileRetries);

		// Once retries run out, success is false and the value comes from the last response.
		Pair<Boolean, String>  retVal = new Pair<>(success, response.getValue());
		// Failures are never cached, so the next call goes back to the server.
		if (shouldCacheResponse && success) {
			fileContentCache.put(logContext, cacheKey, retVal);
		}
		return retVal;
	}
	
	@Override
	public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
		return null;
	}

	@Override
	public boolean createFile(LogContext logContext, String scmToken, FileRequestParams params)
	{
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		AzdoRefDto refDto;
		// When a commit id is given, the ref is built locally from it and the branch lookup is
		// skipped. The name uses the full "refs/heads/" form, while the lookup is given only
		// "heads/".
		if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
			refDto = new AzdoRefDto();
			refDto.setObjectId(params.getCommitId());
			refDto.setName("refs/heads/" + params.getBranch());
		} else {
			refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(),
					params.getRepository(), "heads/" + params.getBranch());
			// If the branch is not found, nothing is pushed and the method returns false.
			if (refDto == null) {
				return false;
			}
		}
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.ADD);
		return success;
	}

	@Override
	public boolean updateFile(LogContext logContext, String scmToken, FileRequestParams params)
	{
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		AzdoRefDto refDto;
		// Same ref rules as createFile; only the change type differs.
		if (StringUtils.isNotBlankOrWhitespace(params.getCommitId())) {
			refDto = new AzdoRefDto();
			refDto.setObjectId(params.getCommitId());
			refDto.setName("refs/heads/" + params.getBranch());
		} else {
			refDto = getBranch(logContext, scmToken, collectionName, params.getOwner(),
					params.getRepository(), "heads/" + params.getBranch());
			if (refDto == null) {
				return false;
			}
		}
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), params.getContent(), AzdoFileContentType.RAW_TEXT, AzdoFileChangeType.EDIT);
		return success;
	}

	@Override
	public boolean deleteFile(LogContext logContext, String scmToken, FileRequestParams params) {
		String collectionName = getCollectionName(logContext, scmToken, params.getCollectionId());
		// Delete always looks the branch up, even when the params carry a commit id.
		AzdoRefDto refDto= getBranch(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), "heads/" + params.getBranch());
		if (refDto == null) {
			return false;
		}
		// A delete sends no content and no content type.
		boolean success = azdoConnector.pushFileChange(logContext, scmToken, collectionName, params.getOwner(),
				params.getRepository(), refDto, params.getCommitMsg(), params.getPath(), null, null, AzdoFileChangeType.DELETE);
		return success;
	}

	@Override
	public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
							 String fromCommitId, String toCommitId) {
		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		int retryCount = 0;
		AzdoCommitChangesDto commitChangesDto;
		boolean success;
		do {
			commitChangesDto = azdoConnector.getCommitChanges(logContext, token, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), fromCommitId);
			retryCount++;
			// A null dto is the only failure signal. After getCommitContentRetries + 1 attempts,
			// the last dto, possibly null, is handed to the mapper.
			success = (commitChangesDto != null);
			if (!success && retryCount <= getCommitContentRetries) {
				logger.info(logContext,"Failed to get commit content. Retry #" + retryCount);
				try {
					Thread.sleep(sleepBetweenGetCommitContentRetries);
				} catch (Exception ex) {
					logger.warn(logContext, "sleep failed. Retry #" + retryCount);
				}
			}
		} while (!success && retryCount <= getCommitContentRetries);
		Commit commit = DtoMapperHandler.getModel(commitChangesDto,Commit.class);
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
		AzdoProfileDto azdoProfileDto =azdoConnector.getProfile(logContext,scmToken);
		return  DtoMapperHandler.getModel(azdoProfileDto, User.class);
	}
	

    @Override
    public String getSecurityVulnerabilityLabelName() {
    	return this.vulnerabilityLabelName;
    }

    @Override
    public String getLicenseViolationLabelName() {
    	return this.licenseViolationLabelName;
    }

    @Override
    public String getConfigErrorLabelName() {
    	return this.configErrorLabelName;
    }

    @Override
    public String getIaCViolationLabelName() {
    	return this.iacViolationLabelName;
    }

    @Override
    public String getMaintenanceNoticeLabelName() {
    	return this.maintenanceNoticeLabelName;
    }

	@Override
	public String getSastVulnerabilityLabelName() {
		return sastReportLabelName;
	}

	@Override
	public String getManualSastScanLabelName() {
		// A fixed literal, unlike the other label names, which come from fields.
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
	public Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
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

    /**
     * Each "new" label name is the same as the current one.
     */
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
		// Runs when either global-settings caching or repo caching is on.
		if (enhancedCachingSettings.shouldCacheGlobalSettings() || enhancedCachingSettings.shouldCacheRepo()) {
			// With no token, the collection name is resolved from the identifiers alone. If it
			// cannot be resolved, nothing is removed.
			String collectionName = getCollectionName(logContext, null, repoIdentifiers);
			if (collectionName == null) {
				logger.debug(logContext, "Clear repo cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
				return;
			}
			// The key parts must match those used when repo entries are stored, or the stale entry
			// survives.
			String cacheKey = buildRepoCacheKey(collectionName, repoIdentifiers.getOwnerName(), repoIdentifiers.getRepoName());
			repoCache.remove(logContext, cacheKey);
		}
	}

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
	public String getRepoCustomMappedProductName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, Repository  repository) {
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

	@Override
	public List<Repository> getAccountRepositories(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers.getCollectionId());
		AzdoRepositoriesDto azdoRepos = azdoConnector.getRepositories(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
		List<Repository> repos = new ArrayList<>();
		// A null response or a null value list yields an empty list, never null.
		if (azdoRepos != null && azdoRepos.getValue() != null) {
			for (AzdoRepositoryDto repoDto : azdoRepos.getValue()) {
				Repository repo = DtoMapperHandler.getModel(repoDto, Repository.class);
				repos.add(repo);
			}		
		}
		return repos;
	}

	@Override
	public List<Repository> getGroupRepositories(LogContext logContext, String scmToken,
			ScmOwnerIdentifiers scmOwnerIdentifiers) {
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
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.sastReportLabelName);
	}

	@Override
	public List<Issue> getSastIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getSastIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.vulnerabilityLabelName);
	}

	@Override
	public List<Issue> getVulnerabilityIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.licenseViolationLabelName);
	}

	@Override
	public List<Issue> getLicenseIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getLicenseIssues(logContext, scmToken, scmRepoIdentifiers);
	}
	
	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.iacViolationLabelName);
	}

	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		return getIaCIssues(logContext, scmToken, scmRepoIdentifiers);
	}

	@Override
	public void clearConfigIssuesCache(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
		if ( enhancedCachingSettings.shouldCacheConfigIssues()) {
			String collectionName = getCollectionName(logContext, null, repoIdentifiers);
			if (collectionName == null) {
				logger.debug(logContext, "Clear config issues cache: failed to get collection name for id: " + repoIdentifiers.getCollectionId());
				return;
			}
			// The owner id is preferred over the owner name. getConfigErrorIssues uses the same
			// rule, so this removes exactly the entry it stores.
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
		// The collection name is resolved only when caching is on. Otherwise cacheKey stays null
		// and the lookup below goes straight to the server.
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
				// Copied into a new ArrayList so the caller gets a resizable list separate from
				// the cached array.
				return new ArrayList<>(Arrays.asList(cachedIssues));
			}
		}
		List<Issue> configIssues = getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.configErrorLabelName);
		// An empty result is stored too, so "no issues" is also served from the cache until
		// clearConfigIssuesCache runs.
		if (cacheKey != null) {
			configIssueCache.put(logContext, cacheKey, configIssues.toArray(new Issue[0]));
		}
		return configIssues;
	}

	@Override
	public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoIssuesByLabel(logContext, scmToken, scmRepoIdentifiers, this.maintenanceNoticeLabelName);
	}

}
