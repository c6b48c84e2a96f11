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
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.azdo.PullRequestStatusSettings;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.Data;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

	/**
	 * Maps each current pull request check name to its legacy name, so that removing a status
	 * clears both the current and the legacy variant.
	 */
	private static final Map<String, String> OLD_PR_CHECK_NAMES =
			new HashMap<String, String>() {{
				put("mend-security-check", "wss-security-check");
				put("mend-license-check", "wss-license-check");
				put("mend-iac-check", "wss-iac-check");
			}};

	private final AzdoConnectorImpl azdoConnector;
	private final Cache<AzdoRepositoryDto> repoCache;
	private final Cache<AzdoProjectDto> projectCache;
	private final Cache<AzdoWorkItemCustomStates> workItemStatesCache;

	private EnhancedCachingSettings enhancedCachingSettings;

	/**
	 * Translates a check run into the pull request status name and state to post. The name stays
	 * null for an unrecognised check run name, and the state stays null for any run status other
	 * than completed, failed or in progress.
	 */
	private Pair<String, AzdoPullRequestCheckStatusType> getPullRequestStatusByCheckRun(
			final LogContext logContext, final CheckRun checkRun, final String checkRunName,
			final RepositorySettings repoSettings) {
		String pullRequestCheckName = null;
		AzdoPullRequestCheckStatusType pullRequestCheckStatus = null;

		PullRequestStatusSettings prSettings;
		if (repoSettings instanceof AzdoRepositorySettings) {
			prSettings = ((AzdoRepositorySettings) repoSettings).getPullRequestStatusSettings();
		} else {
			prSettings = new PullRequestStatusSettings();
		}

		boolean shouldIgnoreFailedStatus = false;
		if ("Mend Security Check".equals(checkRunName) || "LorleRix Security Check".equals(checkRunName)) {
			// handle vulnerable checks
			pullRequestCheckName =
					repoSettings.isUseLorleRixCheckNames() ? "wss-security-check" : "mend-security-check";
			// This is true unless the configured status equals the failed value, ignoring case. A
			// null or empty setting therefore ignores failures, and the check is reported as
			// succeeded.
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue()
					.equalsIgnoreCase(prSettings.getVulnerablePullRequestStatus());
		} else if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			// handle license checks
			pullRequestCheckName =
					repoSettings.isUseLorleRixCheckNames() ? "wss-license-check" : "mend-license-check";
			// Same rule as for security checks, but driven by the license status setting.
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue()
					.equalsIgnoreCase(prSettings.getLicensePullRequestStatus());
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			// handle IaC checks
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-iac-check" : "mend-iac-check";
		}

		if (checkRun.getStatus() == CheckRunStatusType.COMPLETED) {
			// Any conclusion other than FAILURE counts as success, including neutral or cancelled
			// runs.
			if (shouldIgnoreFailedStatus || (checkRun.getConclusion() != CheckRunConclusionType.FAILURE)) {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			} else {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.FAILED;
			}
		} else if (checkRun.getStatus() == CheckRunStatusType.FAILED) {
			// A run that itself failed maps to ERROR, which is kept distinct from a completed run
			// with a failing result.
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.ERROR;
		} else if (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS) {
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.PENDING;
		}

		return new Pair<>(pullRequestCheckName, pullRequestCheckStatus);
	}

	/**
	 * Deletes every existing status on the pull request whose context name equals the check name
	 * or its legacy name. When the name has no legacy entry, both comparisons use the same name.
	 */
	private void removeOldPullRequestCheckStatus(LogContext logContext,
			String token, String collectionName, String projectName, String repoName, String prId,
			String checkName) {

		String oldCheckName = checkName;
		// search pull request wss legacy naming checks - should be cleared
		if (OLD_PR_CHECK_NAMES.containsKey(checkName)) {
			oldCheckName = OLD_PR_CHECK_NAMES.get(checkName);
		}

		AzdoPullRequestStatusesDto pullRequestStatusesDto = azdoConnector
				.getPullRequestStatuses(logContext, token, collectionName, projectName, repoName, prId);
		List<Long> statusIds = new ArrayList<>();
		if (pullRequestStatusesDto != null) {
			if (pullRequestStatusesDto.getValue() != null) {
				for (AzdoPullRequestStatusDto pullRequestStatusDto : pullRequestStatusesDto.getValue()) {
					if (pullRequestStatusDto.getContext() != null && (checkName
							.equals(pullRequestStatusDto.getContext().getName()) || oldCheckName
							.equals(pullRequestStatusDto.getContext().getName()))) {
						statusIds.add(Long.valueOf(pullRequestStatusDto.getId()));
					}
				}
			}
		}

		// The removal call is made only when at least one status matched.
		if (!statusIds.isEmpty()) {
			azdoConnector.removePullRequestStatuses(logContext, token, collectionName,
					projectName, repoName, prId, statusIds);
		}
	}

	/**
	 * Builds the check run from the Mend commit status and overlays the output of the matching
	 * hidden-header comment. When there is no commit status, the comment alone supplies the run.
	 * The details URL and head SHA are set only when the commit itself can be fetched.
	 */
	private CheckRun getCheckRunByName(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectId, final String repoId, final String commitId,
			final String checkRunName) {
		AzdoCommitStatusDto azdoCommitStatusDto = getCommitStatusByName(logContext, scmToken,
				collectionName, projectId, repoId, commitId, checkRunName);
		CheckRun checkRun = null;
		if (azdoCommitStatusDto != null) {
			checkRun = DtoMapperHandler.getModel(azdoCommitStatusDto, CheckRun.class);
		}

		AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName,
				projectId, repoId, commitId, getHiddenHeaderFromCheckRunName(checkRunName));
		CheckRun checkRunFromCommitComment = DtoMapperHandler.getModel(checkRunComment, CheckRun.class);

		// The comment-derived run replaces a missing status. Otherwise only its output is taken,
		// and the status and conclusion come from the commit status.
		if (checkRun == null) {
			checkRun = checkRunFromCommitComment;
		} else if (checkRunFromCommitComment != null) {
			// update commit status with more detailed report
			checkRun.setOutput(checkRunFromCommitComment.getOutput());
		}

		if (checkRun != null) {
			// additional check run data (should be similar to GH fields)
			AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, projectId,
					repoId, commitId);
			if (azdoCommitDto != null) {
				checkRun.setDetailsUrl(azdoCommitDto.getRemoteUrl());
				checkRun.setHeadSha(commitId);
			}
		}

		return checkRun;
	}

	/**
	 * getCommitStatusByName Gets the Mend commit status whose name matches the
	 * given check run name.
	 */
	private AzdoCommitStatusDto getCommitStatusByName(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId, final String repoId,
			final String commitId, final String checkRunName) {
		AzdoCommitStatusesDto commitStatuses = azdoConnector
				.getCommitStatuses(logContext, scmToken, collectionName, projectId, repoId, commitId);
		// Check run names without an entry in the map yield null.
		String commitStatusName = CHECK_RUN_NAME_TO_COMMIT_STATUS_NAME_MAP.get(checkRunName);
		if (commitStatusName != null) {
			if (commitStatuses != null && commitStatuses.getValue() != null) {
				for (AzdoCommitStatusDto commitStatusDto : commitStatuses.getValue()) {
					// The first status with genre "Mend" and the mapped name wins. Later
					// duplicates are ignored.
					if (commitStatusDto != null && commitStatusDto.getContext() != null && "Mend"
							.equals(commitStatusDto.getContext().getGenre()) && commitStatusName
							.equals(commitStatusDto.getContext().getName())) {
						return commitStatusDto;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns true for an in-progress run only when includeInProgress is set. Otherwise it returns
	 * true for a finished run whose summary is not one of the two "did not run / not scanned"
	 * messages. The caller must supply a run with non-null output and summary.
	 */
	private boolean isCheckRunInProgressOrHasDiffData(final LogContext logContext, final CheckRun checkRun,
			final boolean includeInProgress) {
		if (checkRun == null) {
			return false;
		}

		boolean isNeutralCheckRun = checkRun.getOutput().getSummary()
				.contains("The Security Check did not run on your repository")
				|| checkRun.getOutput().getSummary().contains("Non-valid push, repo wasn't scanned");

		return (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS && includeInProgress) || (checkRun.getStatus()
				!= CheckRunStatusType.IN_PROGRESS && !isNeutralCheckRun);
	}

	/**
	 * Prefers the first state in the "Proposed" category. The first "InProgress" state is used
	 * only when no Proposed state exists at all. Returns null if neither category is present or
	 * the list is null. The states object itself must be non-null.
	 */
	private String getWorkItemOpenStateName(final LogContext logContext,
			final AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
		if (azdoWorkItemCustomStates.getValue() != null) {
			if (!azdoWorkItemCustomStates.getValue().stream().anyMatch(item -> "Proposed".equals(item.getCategory()))) {
				Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
						.filter(item -> "InProgress".equals(item.getCategory())).findFirst();
				return first.isPresent() ? first.get().getName() : null;
			} else {
				Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
						.filter(item -> "Proposed".equals(item.getCategory())).findFirst();
				return first.isPresent() ? first.get().getName() : null;
			}
		}
		return null;
	}

	/**
	 * Returns the first state in the "Completed" category, or null.
	 */
	private String getWorkItemCloseStateName(final LogContext logContext,
			final AzdoWorkItemCustomStates azdoWorkItemCustomStates) {
		if (azdoWorkItemCustomStates.getValue() != null) {
			Optional<AzdoWorkItemCustomState> first = azdoWorkItemCustomStates.getValue().stream()
					.filter(item -> "Completed".equals(item.getCategory())).findFirst();
			return first.isPresent() ? first.get().getName() : null;
		}
		return null;
	}

	/**
	 * This is a reverse lookup: it returns the field key whose value is "mend.description". If
	 * several keys carry that value, the one returned follows the map's iteration order.
	 */
	private Optional<String> getCustomDescriptiondKey(final Map<String, String> customFields) {
		if (customFields != null) {
			return customFields.entrySet().stream().filter(entry -> "mend.description".equals(entry.getValue()))
					.map(Map.Entry::getKey).findFirst();
		}
		return Optional.empty();
	}

	private AzdoWorkItemCustomStates getWorkItemStates(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId,
			final String workItemType) {
		if (enhancedCachingSettings.shouldCacheWorkItemStates()) {
			return getWorkItemStatesWithCaching(logContext, scmToken, collectionName, projectId, workItemType);
		}

		return azdoConnector.getWorkItemStates(logContext, scmToken, collectionName, projectId, workItemType);
	}

	/**
	 * The cache is read first, and a miss falls back to the connector. Null results are never
	 * cached, so a failed lookup is retried on every call.
	 */
	private AzdoWorkItemCustomStates getWorkItemStatesWithCaching(final LogContext logContext,
			final String scmToken, final String collectionName, final String projectId,
			final String workItemType) {
		final String cacheKey = buildWorkItemStatesCacheKey(collectionName, projectId, workItemType);
		AzdoWorkItemCustomStates response = workItemStatesCache.get(logContext, cacheKey);

		if (response == null) {
			response = azdoConnector.getWorkItemStates(logContext, scmToken, collectionName, projectId, workItemType);

			// Only non-null results are stored.
			if (response != null) {
				workItemStatesCache.put(logContext, cacheKey, response);
			}
		}
		return response;
	}

	private AzdoProjectDto getProject(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName) {
		if (enhancedCachingSettings.shouldCacheProject()) {
			return getProjectWithCaching(logContext, scmToken, collectionName, projectName);
		}
		return azdoConnector.getProject(logContext, scmToken, collectionName, projectName);
	}

	private AzdoProjectDto getProjectWithCaching(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName) {

		final String cacheKey = buildProjectCacheKey(collectionName, projectName);
		AzdoProjectDto response = projectCache.get(logContext, cacheKey);

		if (response == null) {
			response = azdoConnector.getProject(logContext, scmToken, collectionName, projectName);
			if (response != null) {
				projectCache.put(logContext, cacheKey, response);
			}
		}
		return response;
	}

	private AzdoRepositoryDto getRepository(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName, final String repoName) {
		if (shouldCacheRepo(repoName)) {
			return getRepositoryWithCaching(logContext, scmToken, collectionName, projectName, repoName);
		}

		return azdoConnector.getRepository(logContext, scmToken, collectionName, projectName, repoName);
	}

	private AzdoRepositoryDto getRepositoryWithCaching(final LogContext logContext, final String scmToken,
			final String collectionName, final String projectName, final String repoName) {
		final String cacheKey = buildRepoCacheKey(collectionName, projectName, repoName);
		AzdoRepositoryDto response = repoCache.get(logContext, cacheKey);

		if (response == null) {
			response = azdoConnector.getRepository(logContext, scmToken, collectionName, projectName, repoName);

			if (response != null) {
				repoCache.put(logContext, cacheKey, response);
			}
		}

		return response;
	}

	private boolean shouldCacheGlobalSettings(String repoName) {
		return enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName
				.equalsIgnoreCase(repoName);
	}

	/**
	 * The configuration repository is cached whenever global-settings caching is on, even if
	 * repository caching is off. The name match ignores case.
	 */
	private boolean shouldCacheRepo(String repoName) {
		return (enhancedCachingSettings.shouldCacheGlobalSettings() && configurationRepoName
				.equalsIgnoreCase(repoName)) || enhancedCachingSettings.shouldCacheRepo();
	}

	/**
	 * The key is the operation prefix followed by the parts joined with "_". For example,
	 * collection "c", project "p" and repo "r" give "azdoConnector.getRepository_c_p_r".
	 */
	private String buildRepoCacheKey(final String collectionName, final String ownerName, final String repoName) {
		return "azdoConnector.getRepository_" + collectionName + "_" + ownerName + "_"
				+ repoName;
	}

	private String buildProjectCacheKey(final String collectionName, final String ownerName) {
		return "azdoConnector.getProject_" + collectionName + "_" + ownerName;
	}

	private String buildDevelopmentProcessCacheKey(final String collectionName, final String ownerName) {
		return "azdo_development_process_" + collectionName + "_" + ownerName;
	}

	private String buildCustomDevelopmentProcessCacheKey(final String collectionName, final String ownerName,
			final String workItemType) {
		return "azdo_custom_development_process_" + collectionName + "_" + ownerName + "_" + workItemType;
	}

	private String buildWorkItemStatesCacheKey(final String collectionName, final String ownerName,
			final String workItemType) {
		return "azdoConnector.getWorkItemStates_" + collectionName + "_" + ownerName + "_"
				+ workItemType;
	}

	private String buildConfigIssueCacheKey(final String collectionName, final String ownerName,
			final String repoName) {
		return "azdo_getConfigErrorIssues_" + collectionName + "_" + ownerName + "_" + repoName;
	}

	private String buildRepoFileCacheKey(final String collectionName, final String ownerName, final String repoName,
			final String branchName, final String fileName) {
		return "azdoConnector.getFileContent_" + collectionName + "_" + ownerName + "_"
				+ repoName + "_" + branchName + "_" + fileName;
	}

	/**
	 * Each specific flag takes effect only while the master "enabled" flag is also true.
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
