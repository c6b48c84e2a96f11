package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhErrorDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorsDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoriesDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.util.GhMarkdownSanitizer;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.FailedToGetSettingsFileError;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.Pair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class GhServiceImpl extends ScmService implements ScmWebhookService {

	private static Map<String,String> iacIssuesFilterParams = null;
	private static Map<String,String> configErrorIssuesFilterParams = null;

	private GhConnector ghConnector;

	private String iacViolationLabelName;

	private String iacViolationLabelNewName;

	private String configErrorLabelNewName;

	private String defaultConfigFile;

	private String defaultFreeConfigFile;

	private String userConfigFile;

	private String scaOnlyConfigFile;

	private String sastOnlyConfigFile;

	private String scaAndSastConfigFile;

	private String coreConfigFile;

	private boolean allowGlobalConfigInGhc;

	private EnhancedCachingSettings enhancedCachingSettings;

	private Cache<GhIssueDto[]> issuesCache;

	@Override
	public List<Issue> getIaCIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String repoNameLabel) {
		// Falls back to the old label only when the new-label query finds nothing and the new
		// label does not exist in the repo, so a repo that already has the new label costs a
		// single query.
		List<Issue> iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, iacIssuesFilterParams, repoNameLabel);
		if (iacIssues.isEmpty() && !isLabelExist(logContext, scmToken, scmRepoIdentifiers, iacViolationLabelNewName)) {
			//try with old label name if there are no result and new label is not exist
			Map<String, String> oldLabelName = new HashMap<>(iacIssuesFilterParams);
			oldLabelName.put("labels", iacViolationLabelName);
			iacIssues = getIssueHelper(logContext, scmToken, scmRepoIdentifiers, oldLabelName, repoNameLabel);
		}

		return iacIssues;
	}

	@Override
	public List<Issue> getConfigErrorIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		List<Issue> issues = new ArrayList<>();
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();

		List<GhIssueDto> issuesDto;
		// With caching on, the primary query may come from the cache; the old-label fallback below
		// always goes to GitHub and is never cached.
		if (enhancedCachingSettings.shouldCacheConfigIssues()) {
			issuesDto = getConfigErrorIssuesWithCaching(logContext, scmToken, owner, repoName);
		} else {
			issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, configErrorIssuesFilterParams);
		}
		//try with old label name if there are no result and new label name is not exist
		if (issuesDto != null && issuesDto.isEmpty() &&
				!isLabelExist(logContext, scmToken, scmRepoIdentifiers, configErrorLabelNewName)) {
			Map<String, String> oldLabelName = new HashMap<>(configErrorIssuesFilterParams);
			oldLabelName.put("labels", iacViolationLabelName);
			issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, oldLabelName);
		}

		if (issuesDto != null) {
			for (GhIssueDto ghIssue : issuesDto) {
				Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
				issues.add(issue);
			}
		} else {
			logger.error(logContext, "Failed to extract issues from GH response.");
		}

		return issues;
	}

	/**
	 * Returns the cached issues when present, otherwise queries GitHub and caches the result. A
	 * null response is not cached, so a failed call is retried on the next request.
	 */
	private List<GhIssueDto> getConfigErrorIssuesWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName) {
		String cacheKey = buildConfigIssueCacheKey(ownerName, repoName);
		GhIssueDto[] cachedValue = issuesCache.get(logContext, cacheKey);
		if (cachedValue == null) {
			List<GhIssueDto> response = ghConnector.getIssues(logContext, scmToken, ownerName, repoName, configErrorIssuesFilterParams);
			if (response != null) {
				// Stored as an array, so later changes to the returned list cannot reach the
				// cached value.
				issuesCache.put(logContext, cacheKey, response.toArray(new GhIssueDto[0]));
			}
			return response;
		}

		// Arrays.asList is backed by the cached array; copying into a new ArrayList keeps callers
		// from writing through to the cache.
		return new ArrayList<>(Arrays.asList(cachedValue));
	}

	@Override
	public List<Issue> getMaintenanceNoticeIssues(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	@Override
	public DevelopmentProcess getProjectDevelopmentProcess(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return null;
	}

	/**
	 * Creates the issue, retrying without each assignee GitHub rejects. Returns the rejected
	 * assignees with the created issue.
	 */
	@Override
	public Pair<Set<String>, Issue> createIssue(LogContext logContext, String scmToken, IssueRequestParams params) {
		GhCreateIssueDto request = new GhCreateIssueDto(params.getTitle(), params.getIssueBody());
		request.getAssignees().addAll(params.getAssignees());
		request.getLabels().addAll(params.getLabels());
		Set<String> assigneeBlackList = new HashSet<String>();
		Pair<GhErrorsDto, GhIssueDto> responsePair = null;
		Optional<GhErrorDto> assigneeError = Optional.empty();
		GhErrorsDto errors = null;

		// Each pass removes at most one rejected assignee, so the loop makes at most one call per
		// assignee plus one. It stops on success or on an error that names no assignee; in that
		// case the value of the returned pair is passed to the mapper as is.
		do {
			responsePair = ghConnector.createIssue(logContext, scmToken, params.getOwner(), params.getRepository(), request);
			errors = responsePair.getKey();

			if (errors != null && errors.getErrors() != null) {
				//find invalid assignee
				assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
				if (assigneeError.isPresent()) {
					//add invalid assignee to blacklist and remove it from prev request body
					String assignee = assigneeError.get().getValue();
					assigneeBlackList.add(assignee);
					request.getAssignees().remove(assignee);
				}
			}
		} while (errors != null && assigneeError.isPresent());	//loop until there is no errors or no invalid assignees

		Issue issue = DtoMapperHandler.getModel(responsePair.getValue(), Issue.class);
		return new Pair<Set<String>, Issue>(assigneeBlackList, issue);
	}

	@Override
	public Pair<Set<String>, Issue> updateIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest) {
		GhUpdateIssueDto request = new GhUpdateIssueDto();
		request.setBody(issueRequest.getIssueBody());
		request.setTitle(issueRequest.getTitle());

		if(issueRequest.getAssignees() != null && !issueRequest.getAssignees().isEmpty()) {
			request.setAssignees(issueRequest.getAssignees());
		}
		if(issueRequest.getLabels() != null && !issueRequest.getLabels().isEmpty()) {
			request.setLabels(issueRequest.getLabels());
		}
		// State is set only to reopen; otherwise it is left unset on the request.
		if (issueRequest.isReopened()) {
			request.setState("open");
		}
		Set<String> assigneeBlackList = new HashSet<String>();
		Pair<GhErrorsDto, GhIssueDto> responsePair = null;
		Optional<GhErrorDto> assigneeError = Optional.empty();
		GhErrorsDto errors = null;

		do {
			responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(),
					issueRequest.getRepository(), issueNumber, request);
			errors = responsePair.getKey();

			if (errors != null && errors.getErrors() != null) {
				//find invalid assignee
				assigneeError = errors.getErrors().stream().filter(e -> e.getField().equals("assignees")).findFirst();
				if (assigneeError.isPresent()) {
					//add invalid assignee to blacklist and remove it from prev request body
					String assignee = assigneeError.get().getValue();
					assigneeBlackList.add(assignee);
					// The rejected assignee is removed from the caller's request params, which
					// were handed to the request above, so the next pass sends the reduced list.
					issueRequest.getAssignees().remove(assignee);
				}
			}
		} while (errors != null && assigneeError.isPresent()); 	//loop until there is no errors or no invalid assignees

		Issue issue = extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
		return new Pair<Set<String>, Issue>(assigneeBlackList, issue);
	}

	@Override
	public Issue closeIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, boolean updateBody) {
		GhUpdateIssueDto request = new GhUpdateIssueDto();
		request.setTitle(issueRequest.getTitle() + " - autoclosed");
		request.setState("closed");

		if (updateBody) {
			request.setBody(issueRequest.getIssueBody());
		}

		Pair<GhErrorsDto, GhIssueDto> responsePair = ghConnector.updateIssue(logContext, scmToken, issueRequest.getOwner(), issueRequest.getRepository(), issueNumber, request);
		return extractIssue(logContext, scmToken, issueNumber, issueRequest, responsePair.getValue());
	}

	@Override
	public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
		IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
		Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
		// Sanitize before limiting the length, so the limit applies to the body that is actually
		// posted.
		String issueBody = GhMarkdownSanitizer.sanitize(markdown.createMarkdown());

		// Only SAST and grouped dependency issues are length-limited, each using its own count of
		// findings.
		if (lorleRixIssue instanceof SastRepoIssue) {
			issueBody = limitMarkdownLength(logContext, issueModel, issueBody,
					((SastRepoIssue)lorleRixIssue).getScanResults().getTotalVulnerabilities());
		} else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
			issueBody = limitMarkdownLength(logContext, issueModel, issueBody,
					((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
		}

		return issueBody;
	}

	@Override
	public ScmType getScmType() {
		return ScmType.GITHUB;
	}

	@Override
	public String normalizeBodyForComparison(String body) {
		// Uses the same sanitizer as createIssueMarkdown, so a stored body and a freshly built one
		// compare equal.
		return GhMarkdownSanitizer.sanitize(body);
	}

	@Override
	public String getInitialRepoConfigurationFile(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers,
												  boolean isExistingUser, OrganizationEntitlement entitlement) {
		// An inherited config is offered whenever a config repo is found, whatever the user or
		// entitlement.
		ScmRepoBranchIdentifiers configRepo = findConfigurationRepo(logContext, token, scmOwnerIdentifiers).getConfigRepo();

		if (configRepo != null) {
			return getInitialInheritedConfigurationFile(configRepo);
		} else {
			return getDefaultRepoConfigurationFile(logContext, isExistingUser, entitlement);
		}
	}

	@Override
	public String getDefaultRepoConfigurationFile(LogContext logContext, boolean isExistingUser, OrganizationEntitlement entitlement) {
		if (!isExistingUser) {
			return defaultFreeConfigFile;
		} else if (userConfigFile != null) {
			return userConfigFile;
		} else if (entitlement == null) {
			return defaultConfigFile;
		} else if (entitlement.hasSCA() && entitlement.hasSAST()) {
			return scaAndSastConfigFile;
		} else if (entitlement.hasSCA()) {
			return scaOnlyConfigFile;
		} else if (entitlement.hasSAST()) {
			return sastOnlyConfigFile;
		} else if (entitlement.hasCORE()) {
			return coreConfigFile;
		} else {
			return defaultConfigFile;
		}
	}

	@Override
	public void linkRepoReadMeToProjectDescription(LogContext logContext, String token,
			ScmRepoIdentifiers repoIdentifiers) {
		return;
	}

	@Override
	public String getLinkToHostRuleDocs(String linkText) {
		String docs = null;
		if (getEnvironmentType().equals(EnvironmentType.SAAS)) {
			docs = "[" + linkText + "](https://docs.mend.io/bundle/integrations/page/mend_for_github_com.html#MendforGitHub.com-PrivateRegistrySettings(hostRules))";
		} else {
			docs = "[" + linkText + "](https://docs.mend.io/bundle/integrations/page/mend_for_github_enterprise.html#MendforGitHubEnterprise-PrivateRegistrySettings(hostRules))";
		}
		return docs;
	}

	@Override
	public void clearCacheOnIntegrationRemoval(LogContext logContext, String orgToken) {
	}
	
	@Override
	public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getRepoSettings(logContext, scmToken, scmRepoIdentifiers, false);
	}

	@Override
	public GhRepositorySettings getRepoSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, boolean validateFileExistence) {
		return getRepoSettings(logContext, scmToken, scmRepoIdentifiers.withBranch(null), GhRepositorySettings.class, validateFileExistence);
	}

	@Override
	public GhRepositorySettings getRepoSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		String accountName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branch = scmRepoBranchIdentifiers.getBranchName();
		// Copies the branch identifiers into a new object before building the file request.
		ScmRepoBranchIdentifiers configRepo = new ScmRepoBranchIdentifiers(accountName, repoName, branch);
		List<SettingsError> settingsErrors = new ArrayList<>();
		String fileContent;
		boolean fileExists;

		FileRequestParams requestParams = new FileRequestParams(configRepo, "repo-config.json");
		Pair<Boolean, String> fileContentResponse = getFileContent(logContext, scmToken, requestParams);
		// A missing or unreadable file is recorded as an error but not fatal: the inherited config
		// stands in for the content, so the merge with the parent still runs.
		if (!fileContentResponse.getKey()) {
			settingsErrors.add(new FailedToGetSettingsFileError(requestParams.getOwner(), requestParams.getRepository(),
					requestParams.getPath(), requestParams.getBranch()));
			fileContent = getInitialInheritedConfigurationFile(configRepo);
			fileExists = false;
		} else {
			fileContent = fileContentResponse.getValue();
			settingsErrors.addAll(validateSettingsFile(logContext, fileContent, GhRepositorySettings.class, requestParams));
			fileExists = true;
		}

		// Errors collected so far go into the merge, and are also added to the merged settings
		// afterwards, so file errors are reported together with the result.
		GhRepositorySettings repoSettings = mergeRepoConfigFileWithParent(logContext, scmToken, configRepo, "repo-config.json", fileContent,
				GhRepositorySettings.class, settingsErrors);
		repoSettings.getErrors().addAll(settingsErrors);
		repoSettings.setFileExistsInRepository(fileExists);

		return repoSettings;
	}

	@Override
	public ConfigRepoSearchResult findConfigurationRepo(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String accountName = scmOwnerIdentifiers.getOwnerName();

		ScmRepoBranchIdentifiers configRepo = getScmRepoIdentifiersWithDefaultBranch(logContext, scmToken,
				scmOwnerIdentifiers.withRepoName(configurationRepoName));
		if (configRepo != null) {
			logger.info(logContext, "Found configuration repo in current account: " + accountName);
			return new ConfigRepoSearchResult(scmToken, configRepo);
		} else if (boltEnvType != EnvironmentType.ON_PREMISE || (ghConnector.isGitHubCom() && !allowGlobalConfigInGhc &&
				   "lorlerix-config".equals(configurationAccountName))) {
			logger.info(logContext, "Could not find configuration repo in current account: " + accountName);
			return new ConfigRepoSearchResult(scmToken, null);
		} else {
			ConfigRepoSearchResult configRepoInConfigAccount = findConfigurationRepoInConfigurationAccount(logContext, scmToken);
			if (configRepoInConfigAccount != null) {
				return configRepoInConfigAccount;
			}
			// Not finding the repo in the configuration account yields an empty result carrying
			// the same token, never null.
			return new ConfigRepoSearchResult(scmToken, null);
		}
	}

	@Override
	public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return getGlobalSettings(logContext, scmToken, scmOwnerIdentifiers.withRepoName(null));
	}

	@Override
	public GlobalSettings getGlobalSettings(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		return getGlobalSettings(logContext, scmToken, scmRepoIdentifiers, GlobalSettings.class);
	}

	@Override
	public GlobalSettings getGlobalSettingsDirectlyFromConfigRepo(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo) {
		return getGlobalSettingsByConfigRepo(logContext, scmToken, configRepo, GlobalSettings.class);
	}

	@Override
	public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
										LorleRixScanResults lorleRixScanResults) {

	}

	@Override
	public List<Installation> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
		List<Installation> installations = new ArrayList<>();

		List<GhInstallationDto> responseDto = ghConnector.getAllAppInstallations(logContext, ghAppId, secretName);
		if (responseDto != null) {
			// Each installation is stamped with the app id it was fetched under.
			for (GhInstallationDto ghIssue : responseDto) {
				Installation installation = DtoMapperHandler.getModel(ghIssue, Installation.class);
				installation.setAppId(ghAppId);
				installations.add(installation);
			}
		} else {
			logger.error(logContext, "Failed to get all app installations.");
		}

		return installations;
	}

	@Override
	public Installation getInstallation(LogContext logContext, String scmToken, String installationId) {
		return null;
	}

	@Override
	public Installation getInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		// Returns null and logs when GitHub gives no installation.
		Installation installation = null;
		GhInstallationDto response = ghConnector.getAppInstallation(logContext, ghAppId, secretName, installationId);
		if (response != null) {
			installation = DtoMapperHandler.getModel(response, Installation.class);
			installation.setAppId(ghAppId);
		} else {
			logger.error(logContext, "Failed to get app installation with id: " + installationId);
		}

		return installation;
	}

	@Override
	public Account getAccount(LogContext logContext, String token, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		return null;
	}

	@Override
	public List<Account> getInstallationAccounts(LogContext logContext, String token, String installationName) {
		return null;
	}

	@Override
	public List<Repository> getInstallationRepositories(LogContext logContext, String token) {
		// A null response gives an empty list, and null pages are skipped, so one bad page does
		// not drop the other repositories.
		List<Repository> repositories = new ArrayList<>();
		List<GhRepositoriesDto> repositoriesDtos = ghConnector.getInstallationRepositories(logContext, token);
		if (repositoriesDtos != null) {
			for (GhRepositoriesDto repositoriesDto : repositoriesDtos) {
				if (repositoriesDto == null) {
					logger.error(logContext, "repositoriesDto is null!");
					continue;
				}

				for (GhRepositoryDto repositoryDto : repositoriesDto.getRepositories()) {
					Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
					repositories.add(repository);
				}
			}
		}

		return repositories;
	}

	@Override
	public void removeInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		// The installation is deleted first, then its cached tokens are evicted, so no cached
		// token outlives the delete.
		ghConnector.deleteAppInstallation(logContext, ghAppId, secretName, installationId);
		evictInstallationTokens(installationId);
	}
}
