package com.valsanor.bolt.gh.service;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhAppDto;
import com.valsanor.bolt.gh.connector.dto.GhBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.dto.GhRequiredStatusChecksDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.ApiAccessTokenMeta;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GhServiceImpl extends ScmService implements ScmWebhookService {

	private GhConnector ghConnector;

	private ConfigurationMgr config;

	private Cache<String> checkRunCache;

	@Override
	public void suspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		ghConnector.suspendAppInstallation(logContext, ghAppId, secretName, installationId);
		// Runs only after the suspend request, so cached tokens for this installation are not
		// reused once it is suspended. Unsuspending needs no eviction because new tokens can be
		// issued then.
		evictInstallationTokens(installationId);
	}

	@Override
	public void unsuspendInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		ghConnector.unsuspendAppInstallation(logContext, ghAppId, secretName, installationId);
	}

	@Override
	public List<Pair<String, Repository>> getAllIntegratedRepositories(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        List<Pair<String, Repository>> integratedRepositories = new ArrayList<>();
		// On-premise, every installation of the configured app is walked, each with its own
		// installation token, and each repository is paired with its installation id. Otherwise
		// the caller's token is used and the id is null.
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			List<Installation> installations = getAllAppInstallations(logContext, ghAppId, secretName);
			for (Installation installation : installations) {
				String installationAccessToken = getInstallationAccessToken(logContext, installation.getId(), ghAppId, secretName);
				List<Repository> repositories = getInstallationRepositories(logContext, installationAccessToken);
				for (Repository repository : repositories) {
					integratedRepositories.add(new Pair<String, Repository>(installation.getId(), repository));
				}
			}
		} else {
			List<Repository> repositories = getInstallationRepositories(logContext, token);
			for (Repository repository : repositories) {
				integratedRepositories.add(new Pair<String, Repository>(null, repository));
			}
		}
		return integratedRepositories;
    }

	@Override public List<ApiAccessTokenMeta> getActivePrivateAcessTokenMetaData(LogContext logContext, String token, String userId, String collectionName) {
		return new ArrayList<>();
	}

	@Override
	public String getAccountToken(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		// Only organization installations are looked up here, unlike getAccountInstallationId,
		// which also tries user installations. If none is found, or when not on-premise, the given
		// scmToken is returned unchanged.
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String accountName = scmOwnerIdentifiers.getOwnerName();
			logger.info(logContext, "Getting account token: " + accountName);
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found account token: " + accountName);
				return getInstallationAccessToken(logContext, installationDto.getId().toString(), ghAppId, secretName);
			} else {
				logger.error(logContext, "Did not find account token: " + accountName);
			}
		}
		return scmToken;
	}

	@Override
	public String getAccountInstallationId(LogContext logContext, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			String accountName = scmOwnerIdentifiers.getOwnerName();
			logger.info(logContext, "Getting installation for account: " + accountName);
			String ghAppId = config.getString("gh.application.id");
			String secretName = config.getString("github.private.key");
			// The organization installation is tried before the user installation. Null is
			// returned when neither exists or when not on-premise.
			GhInstallationDto installationDto = ghConnector.getOrgInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found installation for account(org): " + accountName);
				return installationDto.getId().toString();
			}
			installationDto = ghConnector.getUserInstallation(logContext, ghAppId, secretName, accountName);
			if (installationDto != null && installationDto.getId() != null) {
				logger.info(logContext, "Found installation for account(user): " + accountName);
				return installationDto.getId().toString();
			}
			logger.warn(logContext, "Did not find installation for account: " + accountName);
		}
		return null;
	}

	@Override public String getScaDocLinkByScmName() {
		// Returns an HTML fragment ending in a space, meant to be placed inside a longer sentence.
		// The target page depends on whether the deployment is on-premise.
		if (boltEnvType == EnvironmentType.ON_PREMISE) {
			return "<a href=\"https://docs.vendor.example/bundle/integrations/page/app_for_github_enterprise.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
		}
		return "<a href=\"https://docs.vendor.example/bundle/integrations/page/configure_app_for_github_com_for_sca.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
	}

	@Override
	public boolean isOpenConfigurationPullRequestsExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, "open", "lorlerix/configure",
				Integer.valueOf(1));
		return openPullRequests != null && !openPullRequests.isEmpty();
	}

	@Override
	public boolean isOpenPullRequestsExistWithHeadAndBase(LogContext logContext, String token, String baseBranch, String headBranch, ScmRepoIdentifiers scmRepoIdentifiers) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(logContext, token, owner, repoName, "open", headBranch, baseBranch);
		return openPullRequests != null && !openPullRequests.isEmpty();
	}


	@Override
	public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
	}

	@Override
	public void deleteBranch(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// Delete branch only if it exists
		String fullBranchName = "heads/" + branchName;
		GhRefDto referenceDto = ghConnector.getReference(logContext, token, owner, repoName, fullBranchName);
		if (referenceDto != null) {
			ghConnector.deleteReference(logContext, token, owner, repoName, fullBranchName);
		}
	}

	@Override
	public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String token, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		List<PullRequest> pullRequests = new ArrayList<>();
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		List<GhPullRequestDto> openPullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, "open", branchName);
		// A failed lookup is logged and yields an empty list, so callers cannot tell a failure
		// from having no open pull requests.
		if (openPullRequests == null) {
			logger.error(logContext, "Failed to get open configuration pull requests");
		} else {
			for (GhPullRequestDto pullRequestDto : openPullRequests) {
				PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
				pullRequests.add(pullRequest);
			}
		}
		return pullRequests;
	}

	@Override
	public Optional<PullRequest> getPullRequestByNumber(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String pullNumber) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		GhPullRequestDto pullRequestDto = ghConnector.getPullRequest(logContext, token, owner, repoName, pullNumber);
		// A failed fetch is logged and returned as empty rather than thrown.
		if (pullRequestDto == null) {
			logger.error(logContext, String.format("Failed to get pull request %s for %s/%s", pullNumber, owner, repoName));
			return Optional.empty();
		}
		return Optional.ofNullable(DtoMapperHandler.getModel(pullRequestDto, PullRequest.class));
	}

	@Override
	public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
		List<Issue> issues = new ArrayList<>();
		GhIssueSearchDto searchedIssues = ghConnector.searchIssues(logContext, token, query);
		// Both a zero total and an empty item list return an immutable empty list, so callers must
		// not add to the result.
		if (searchedIssues != null && searchedIssues.getTotal_count() > 0 && searchedIssues.getItems() != null && !searchedIssues.getItems().isEmpty()) {
			for (GhIssueDto issueDto : searchedIssues.getItems()) {
				Issue issue = DtoMapperHandler.getModel(issueDto, Issue.class);
				issues.add(issue);
			}
		} else {
			return Collections.emptyList();
		}
		return issues;
	}

	@Override
	public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {

		GhCreatePullRequestDto createPullRequestDto = new GhCreatePullRequestDto(title, headBranch, baseBranch);
		createPullRequestDto.setBody(body);
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		GhPullRequestDto pullRequestDto = ghConnector.createPullRequest(logContext, token, owner, repoName, createPullRequestDto);
		PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
		return createdPullRequest;
	}

	@Override
	public void closePullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
		GhUpdatePullRequestDto updatePullRequestDto = new GhUpdatePullRequestDto();
		updatePullRequestDto.setState("closed");
		// The " - autoclosed" suffix is read back by getLatestConfigurationFilePullRequestStatus
		// to tell automatic closes from manual ones. Both places must keep the same text.
		updatePullRequestDto.setTitle(pullRequest.getTitle() + (" - autoclosed"));
		String pullNumber = pullRequest.getNumber();
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		// A blank pull number skips the update, because the endpoint is addressed by number, not
		// id.
		if (StringUtils.isBlankOrWhitespace(pullNumber)) {
			logger.error(logContext, "Failed to close pull request, pull number empty. Pull ID: " + pullRequest.getId() +
					", repo: " + owner + "/" + repoName);
		} else {
			GhPullRequestDto updatedPullRequest = ghConnector.updatePullRequest(logContext, token, owner, repoName, pullNumber, updatePullRequestDto);
			if (updatedPullRequest == null) {
				logger.error(logContext, "Failed to close pull request number: " + pullNumber + ", repo: " + owner + "/" + repoName);
			}
		}
	}

	@Override
	public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		// we get the most recent configuration pull request and investigate its details
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		// Only the single most recent configuration pull request, in any state, is inspected. Open
		// is checked first, then merged, then how it was closed.
		List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, scmToken, owner, repoName, "all", "lorlerix/configure", Integer.valueOf(1));
		if (pullRequests == null || pullRequests.isEmpty()) {
			return PullRequestStatus.NOT_EXISTS;
		}
		GhPullRequestDto pullRequest = pullRequests.get(0);
		if (pullRequest.getState().equals("open")) {
			return PullRequestStatus.OPEN;
		}
		if (pullRequest.getMerged_at() != null) {
			return PullRequestStatus.MERGED;
		}
		// A closed pull request whose title lacks the suffix added by closePullRequest was closed
		// by someone else and reports CLOSED. One closed by this service reports NOT_EXISTS, so a
		// new configuration pull request can be offered again.
		if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
			return PullRequestStatus.CLOSED;
		}
		return PullRequestStatus.NOT_EXISTS;
	}

	@Override
	public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId, CheckRun checkRun, String checkRunName,
	                                         RepositorySettings repoSettings) {
	}

	@Override
	public List<Commit> getPullRequestCommits(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId) {
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		// Only the first 10 commits of the pull request are fetched
		return ghConnector.getPullRequestCommits(logContext, token, owner, repoName, prId, 10).stream().map(commitDto -> getCommit(logContext, token, scmRepoIdentifiers,
				commitDto.getSha())).toList();
	}

	@Override
	public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// The create ref endpoint requires the fully qualified name, unlike the "heads/" form used
		// for lookups and deletes.
		String fullBranchName = "refs/heads/" + branchName;
		GhRefDto referenceDto = ghConnector.createReference(logContext, scmToken, owner, repoName, fullBranchName, commitId);
		return DtoMapperHandler.getModel(referenceDto, Branch.class);
	}

	@Override
	public boolean doesBranchExist(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String owner = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		GhRefDto referenceDto = ghConnector.getReference(logContext, scmToken, owner, repoName, "heads/" + branchName);
		return referenceDto != null;
	}

	@Override
	public void createProjectWebhook(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {

	}

	@Override
	public List<String> getSupportedWebhookTypes() {
		return null;
	}


	@Override
	public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return null;
	}


	@Override
	public boolean createWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return true;
	}

	@Override
	public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId, String webhookType) {
		return true;
	}

	@Override
	public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {

	}

	@Override
	public void deleteAllWebhooks(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {

	}

	@Override
	public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		return true;
	}

	@Override
	public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
		// Each branch is read and updated on its own. An empty branch list makes no calls.
		for (String branch : branches) {
			GhUpdateBranchProtectionDto request = new GhUpdateBranchProtectionDto();
			String owner = scmRepoIdentifiers.getOwnerName();
			String repositoryName = scmRepoIdentifiers.getRepoName();
			GhBranchProtectionDto response = ghConnector.getBranchProtectionRules(logContext, token, owner, repositoryName, branch);
			GhRequiredStatusChecksDto checks;
			// With no existing required status checks, the given rules become the whole context
			// list and strict mode is off. enforce_admins is left unset in that case.
			if (response == null || response.getRequired_status_checks() == null || response.getRequired_status_checks().getContexts() == null) {
				checks = new GhRequiredStatusChecksDto();
				checks.setContexts(rules);
				checks.setStrict(false);
			} else {
				checks = response.getRequired_status_checks();
				// Existing contexts are kept and only missing rules are appended, so repeated
				// calls add no duplicates. The list from the response is changed in place before
				// being sent back.
				for (String rule : rules) {
					if (!checks.getContexts().contains(rule)) {
						checks.getContexts().add(rule);
					}
				}
				// The current enforce_admins value is copied so that updating the status checks
				// does not change admin enforcement.
				request.setEnforce_admins(response.getEnforce_admins().isEnabled());
			}
			request.setRequired_status_checks(checks);
			ghConnector.updateBranchProtectionRules(logContext, token, owner, repositoryName, branch, request);
		}
	}

	@Override
	public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
	}

	@Override public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
			String branchName) {
		return null;
	}

	@Override public void runCICDJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {

	}

	@Override
	public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
		return null;
	}

    /**
     * @return a map between permission name and its value
     */
    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        Map<String, String> permissions = new HashMap<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);

        // A missing app yields an empty map instead of null.
        if (app != null) {
            permissions = app.getPermissions();
        }

        return permissions;
    }

    @Override
    public String getAppSlug(LogContext logContext, String ghAppId, String secretName) {
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        // Null when the app cannot be fetched.
        return app == null ? null : app.getSlug();
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        Set<String> events = new HashSet<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);

        // A missing app yields an empty set instead of null.
        if (app != null) {
            events = app.getEvents();
        }

        return events;
    }

	@Override public void cacheCheckRunRetry(LogContext logContext, String checkRunId) {
		// The "GHC_" prefix keeps these keys apart from other entries in the cache. The stored
		// value is the id itself, so a non-null get means a retry was recorded.
		// getCheckRunRetryCache must build the same key.
		checkRunCache.put(logContext, "GHC_" + checkRunId, checkRunId);
	}

	@Override public String getCheckRunRetryCache(LogContext logContext, String checkRunId) {
		return checkRunCache.get(logContext, "GHC_" + checkRunId);
	}
}
