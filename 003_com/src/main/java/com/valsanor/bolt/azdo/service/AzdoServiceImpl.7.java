package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoContextDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePRStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProjectDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhookDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWebhooksDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequiredFieldsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemTypeDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestStatusType;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.issue.IssueModelFactory;
import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Azure DevOps implementation of the SCM and webhook services. Projects map to owner names, and
 * most calls first resolve the collection name for the given identifiers.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {
	
	private final AzdoConnectorImpl azdoConnector;
	private final String webhookInterceptorUrl;
	private final String webhookInterceptorUrlToRemove;

	private static List<String> supportedWebhookTypes = null;
	
	@Override
	public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser){
		IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
 		Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
        String issueBody = markdown.createMarkdown();
        // Only SAST and grouped dependency issues have their markdown length limited, using their
        // vulnerability count. Other issue types keep the full body.
        if (lorleRixIssue instanceof SastRepoIssue) {
        	issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((SastRepoIssue) lorleRixIssue).getScanResults().getTotalVulnerabilities());
        } else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
        	issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
        }
        return issueBody;
	 }
	
	public Map<String, String> getCustomFields(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, String ownerId, String customWorkItemType, AzureReposSettings azureReposSettings) {
		Map <String, String> customFieldsAndReferenceName  = null;	
		
		// Repository-level custom fields take precedence. The Azure Repos settings are used only
		// when the repository map is empty.
		Map<String, String> repoCustomFields = getRepoSettings(logContext, scmToken, scmRepoIdentifiers).getIssueSettings().getCustomFields();
		Map<String, String> customFields = repoCustomFields.isEmpty() ? azureReposSettings.getCustomField() : repoCustomFields;
		
		if (customFields != null) {
			AzdoWorkItemRequiredFieldsDto doWorkItemFields = azdoConnector.getWorkItemFields(logContext,
					 this.authToken(logContext, scmToken), collectionName, ownerId, customWorkItemType);
	
			List<AzdoWorkItemTypeDto> requiredFields = doWorkItemFields
					.getValue()
						.stream()
						.filter(item->Boolean.TRUE.equals(item.isAlwaysRequired()))
						.collect(Collectors.toList());

			List<AzdoWorkItemTypeDto> notFoundInCustomFields = requiredFields.stream()
					.filter(item -> !customFields.containsKey(item.getName()))
					.collect(Collectors.toList());
		
			// Check whether all required fields are provided

			if (notFoundInCustomFields.isEmpty()) {
				logger.info(logContext, "ALL the Custom Required Fields Provided");
			} 	 else {
				logger.error(logContext,"Some of the Custom Required Fields NOT Provided" + notFoundInCustomFields);
			}
			
			//get referenceName with the right format:according to the fieldName value.
			customFieldsAndReferenceName = new HashMap<>();
		
			// Each custom field is matched by exact, case-sensitive display name and re-keyed by
			// that field's reference name. Names with no matching work item field are dropped from
			// the result.
			for(Map.Entry<String, String> entry: customFields.entrySet()) {
				String fieldName = entry.getKey();
				for (AzdoWorkItemTypeDto map : doWorkItemFields.getValue()) {
 	                if (map.getName().equals(fieldName)) {
 	                	customFieldsAndReferenceName.put(map.getReferenceName(), entry.getValue());
 	                }
 	        } 
				
			}
		}
		// Null when neither source supplies custom fields. Otherwise it is a possibly empty map
		// keyed by reference name.
		return customFieldsAndReferenceName;

	}	   
	@Override
	public ScmType getScmType() {
		return ScmType.AZURE_DEVOPS;
	}
	
	@Override
	public void createCodeInsightReport(LogContext logContext, String scmToken,
			ScmRepoIdentifiers scmRepoIdentifiers, String commitId, LorleRixScanResults lorleRixScanResults) {
		// Unsupported by Azure Devops	
	}
	
	@Override
	public Branch createBranch(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
		// No remote call is made. Only a Branch model with the requested name and commit id is
		// returned.
		Branch branch = new Branch("");
		branch.setName(scmRepoBranchIdentifiers.getBranchName());
		branch.setCommitId(commitId);

		return branch;
	}

	@Override
	public boolean doesBranchExist(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
		// Always reports that the branch does not exist.
		return false;
	}
	
	@Override
	public void deleteConfigurationBranch(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers) {
		// This is the same configuration branch that getLatestConfigurationFilePullRequestStatus
		// queries with the full refs/heads/ prefix.
		this.deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
	}

	@Override
	public void deleteBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

		String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
		
		String projectName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		String fullBranchName = "heads/" + branchName;
		
		// Lookup uses the "heads/" form of the name. The ref is deleted only when found, so a
		// missing branch is a no-op.
		AzdoRefDto referenceDto = getBranch(logContext, scmToken, collectionName, projectName, repoName, fullBranchName);
		if (referenceDto != null) {
			azdoConnector.deleteRef(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName, referenceDto);	
		}
	}

	@Override
	public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
			List<String> branches, List<String> rules) {
		// Unsupported by Azure Devops
	}
	
	@Override
	public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
			List<String> branches, List<String> rules) {
		// Unsupported by Azure Devops
	}
	
	@Override
	public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String scmToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

		List<PullRequest> pullRequests = new ArrayList<>();
		
		String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
		
		String projectName = scmRepoBranchIdentifiers.getOwnerName();
		String repoName = scmRepoBranchIdentifiers.getRepoName();
		String branchName = scmRepoBranchIdentifiers.getBranchName();
		// Normalizes both "main" and "refs/heads/main" to "refs/heads/main" and never adds the
		// prefix twice.
		if (!branchName.startsWith("refs/heads/")) {
			branchName = "refs/heads/" + branchName;
		}
		AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, authToken(logContext, scmToken), collectionName, projectName, repoName, AzdoPullRequestStatusType.ACTIVE, null, branchName);
		
		// On a failed fetch the error is logged and an empty list is returned, not null.
		if (azdoPullRequestsDto == null || azdoPullRequestsDto.getValue() == null) {
			logger.error(logContext, "Failed to get open configuration pull requests");
		} else {
			for (AzdoPullRequestDto pullRequestDto: azdoPullRequestsDto.getValue()) {
				PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
				pullRequests.add(pullRequest);
			}
		}
		return pullRequests;
	}

	@Override
	public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
		// Unsupported by Azure Devops
		return null;
	}
	
	@Override
	public PullRequest createPullRequest(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, String headBranch, String baseBranch, String title, String body) {

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		AzdoPullRequestDto pullRequestDto = azdoConnector.createPullRequest(logContext, this.authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), "refs/heads/" + headBranch, "refs/heads/" + baseBranch, title, body);

		PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);

		return createdPullRequest;	
	}
	
	@Override
	public void closePullRequest(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) { 

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		// The " - autoclosed" title suffix marks the pull request as closed by this service.
		// getLatestConfigurationFilePullRequestStatus reads the suffix back and reports NOT_EXISTS
		// instead of CLOSED. Keep the two strings identical.
		AzdoPullRequestDto pullRequestDto = azdoConnector.updatePullRequest(logContext, this.authToken(logContext, token), collectionName, scmRepoIdentifiers.getOwnerName(),
				scmRepoIdentifiers.getRepoName(), pullRequest.getNumber(), pullRequest.getTitle() + " - autoclosed", null, AzdoPullRequestStatusType.ABANDONED);

		if (pullRequestDto == null) {
			logger.error(logContext, "Failed to close pull request number: " + pullRequest.getNumber() + ", repo: " + scmRepoIdentifiers.getFullName());
		}
	}

	@Override
	public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext,
			String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
		
		String owner = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		
		String configBranchName = "refs/heads/lorlerix/configure";
		
		AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, authToken(logContext, scmToken), collectionName, owner, repoName, AzdoPullRequestStatusType.ALL, null, configBranchName);

		if (azdoPullRequestsDto != null && azdoPullRequestsDto.getValue() != null && !azdoPullRequestsDto.getValue().isEmpty()) {
			// Only the first returned pull request is examined and treated as the latest one on
			// the configuration branch.
			AzdoPullRequestDto pullRequest = azdoPullRequestsDto.getValue().get(0);
			String pullRequestStatus = pullRequest.getStatus();
			PullRequestStatus pullRequestLatestStatus;
			if (AzdoPullRequestStatusType.ACTIVE.getValue().equals(pullRequestStatus)) {
				pullRequestLatestStatus = PullRequestStatus.OPEN;	
			} else if (AzdoPullRequestStatusType.COMPLETED.getValue().equals(pullRequestStatus)) {
				pullRequestLatestStatus = PullRequestStatus.MERGED;						
			} else if (pullRequest.getTitle().endsWith(" - autoclosed")) {
				pullRequestLatestStatus = PullRequestStatus.NOT_EXISTS;
			} else {
				pullRequestLatestStatus = PullRequestStatus.CLOSED;
			}
			return pullRequestLatestStatus;
		}
		// No pull request on the configuration branch, or a failed fetch, both report NOT_EXISTS.
		return PullRequestStatus.NOT_EXISTS;
	}	
	
	@Override
	public void updatePullRequestCheckStatus(LogContext logContext, String token,
			ScmRepoIdentifiers scmRepoIdentifiers, String prId, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {

		String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
		String projectName = scmRepoIdentifiers.getOwnerName();
		String repoName = scmRepoIdentifiers.getRepoName();
		
		Pair<String, AzdoPullRequestCheckStatusType> prStatus = getPullRequestStatusByCheckRun(logContext, checkRun, checkRunName, repoSettings);
		AzdoPullRequestCheckStatusType statusType = prStatus.getValue();
		String checkName = prStatus.getKey();

		String commitUrl = null;

		if (StringUtils.isBlankOrWhitespace(checkRun.getDetailsUrl())) {
			// Used only when the check run has no details URL. The remote URL of the first commit
			// returned for the pull request becomes the link. If no commit or commit detail is
			// returned, the status is posted without a target URL.
			AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, authToken(logContext, token), collectionName, projectName, repoName, prId, 1);
			if (commits != null && commits.getValue() != null && !commits.getValue().isEmpty()) {
				String lastPrCommitId = commits.getValue().get(0).getCommitId();
				
				AzdoCommitDto lastPrCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, token), collectionName, projectName, repoName, lastPrCommitId);
				
				if (lastPrCommitDto != null) {
					commitUrl = lastPrCommitDto.getRemoteUrl();
				} 
			}	
		} else {
			commitUrl = checkRun.getDetailsUrl();
		}

		// The old status for this check name is removed before the new one is created, so the pull
		// request carries a single status per check.
		this.removeOldPullRequestCheckStatus(logContext, token, collectionName, projectName, repoName, prId, checkName);

		AzdoCreatePRStatusDto createPRStatusDto = new AzdoCreatePRStatusDto();
		createPRStatusDto.setState(statusType.getValue());
		createPRStatusDto.setDescription(checkRunName);
		// The context genre depends on the repository setting. The check name is the context name,
		// which is the key removeOldPullRequestCheckStatus matches on.
		createPRStatusDto.setContext(new AzdoContextDto(repoSettings.isUseLorleRixCheckNames() ? "LorleRix" : "Mend", checkName));

		// when extension links are used, link to the extension instead of the commit
		if (checkRun.getHeadSha() != null && this.usesExtensionLinks(logContext, token)) {
			boolean installed = isExtensionInstalled(logContext, token, collectionName, scmRepoIdentifiers.getCollectionId());
			AzdoRepositoryDto repository = installed ? getRepository(logContext, token, collectionName, projectName, repoName) : null;
			String extensionUrl = extensionLink(scmRepoIdentifiers, collectionName, installed, repository == null ? null : repository.getId(),
					checkRun.getHeadSha(), COMMIT_CHECK_TYPE_BY_PR_CHECK_NAME.get(checkName));
			if (extensionUrl != null) {
				commitUrl = extensionUrl;
			}
		}

		if (commitUrl != null) {
			// Surrounding whitespace is trimmed and inner spaces are encoded, so "my repo/commit "
			// becomes "my%20repo/commit".
			createPRStatusDto.setTargetUrl(commitUrl
					.trim()
					.replace(" ", "%20"));
		}

		AzdoPullRequestIterationsDto iterationsDto = azdoConnector.getPullRequestIterations(logContext, authToken(logContext, token), collectionName, projectName, repoName, prId);

		if (iterationsDto != null && iterationsDto.getValue() != null && !iterationsDto.getValue().isEmpty()) {
			// The highest iteration id is taken as the latest iteration, e.g. ids 1, 3, 2 give 3.
			// With no iterations, the status is created without an iteration id.
			Integer iterationId = iterationsDto.getValue().stream()
					.map(AzdoPullRequestIterationDto::getId)
					.max(Integer::compareTo).orElse(null);
			if (iterationId != null) {
				logger.info(logContext, "Found latest iteration id: " + iterationId + " for PR: " + prId);
				createPRStatusDto.setIterationId(iterationId);
			}
		}

		azdoConnector.createPullRequestStatus(logContext, authToken(logContext, token),
				collectionName, projectName, repoName, prId, createPRStatusDto);
	}

	@Override
	public void createProjectWebhook(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
		// Unsupported by Azure Devops
		return;
	}

 	@Override
	public List<String> getSupportedWebhookTypes() {
		// The shared static list is returned as is, not a copy.
		return supportedWebhookTypes;
	}
	
	@Override
	public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
		
		// Returns null, not an empty map, when no interceptor URL is configured or the webhook
		// fetch fails. A response with no values yields an empty map.
		if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
			logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook deletion.");
			return null;
		}
		
		AzdoWebhooksDto webhooksDto = azdoConnector.getWebhooks(logContext, authToken(logContext, scmToken), collectionName);

		Map<String, List<Webhook>> webhooks = new HashMap<>();
		if (webhooksDto == null) {
			logger.error(logContext, "Failed to get webhooks");
			webhooks = null;
		} else if (webhooksDto.getValue() == null) {
			logger.warn(logContext, "webhooksDto.getValue() is null!");
		} else {
			for (AzdoWebhookDto webhookDto: webhooksDto.getValue()) {
				// Webhooks are matched on interceptor URL regardless of case and grouped by
				// project id. The key is null when a webhook has no publisher inputs.
				if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrl.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
					String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();
					Webhook webhook = DtoMapperHandler.getModel(webhookDto, Webhook.class);
					if (webhooks.containsKey(projectId)) { 
						webhooks.get(projectId).add(webhook);
					} else {
						List<Webhook> whList = new ArrayList<>();
						whList.add(webhook);
						webhooks.put(projectId, whList);
					}
				} else if (webhookDto.getConsumerInputs() != null && webhookInterceptorUrlToRemove != null && webhookInterceptorUrlToRemove.equalsIgnoreCase(webhookDto.getConsumerInputs().getUrl())) {
					// remove old interceptor webhook
					String projectId = webhookDto.getPublisherInputs() == null ? null : webhookDto.getPublisherInputs().getProjectId();
					
					logger.info(logContext, "Removed old webhook with URL: " + webhookDto.getConsumerInputs().getUrl() + ", collectionName: " + collectionName + ", projectId: " + projectId);	
 					
					deleteWebhook(logContext, scmToken, collectionName, webhookDto.getId());
				}
			}
		}	
		return webhooks;
	}
	
	@Override
	public boolean createWebhooks(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {		
		if (StringUtils.isBlankOrWhitespace(webhookInterceptorUrl)) {
			logger.error(logContext, "Webhook interceptor URL is empty, skipping webhook creation.");
			return false;
		}
		
		String collectionName = getCollectionName(logContext, scmToken, scmOwnerIdentifiers);
		AzdoProjectDto projectDto = getProject(logContext, scmToken, collectionName, scmOwnerIdentifiers.getOwnerName());
		
		// Create project level webhooks
		String projectId = projectDto.getId();

		boolean allWebhooksCreated = true;
		// Every supported type is attempted even after a failure. The result is false if any
		// single creation failed.
		for (String webhookType : supportedWebhookTypes) {
			boolean success = createWebhook(logContext, scmToken, collectionName, projectId, webhookType); 
			if (!success) {
				allWebhooksCreated = false;
			}
		}
		return allWebhooksCreated;
	}	

}
