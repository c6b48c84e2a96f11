package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoAccountsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoProfileDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoThinWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemCustomStates;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemQueryResultDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemRequestPayloadDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.azdo.AzdoRepositorySettings;
import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.azdo.PullRequestStatusSettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

	private final AzdoConnectorImpl azdoConnector;
	private final Cache<String> collectionNameCache;
	private int issueMaxCharacterLimit;
	private int checkrunMaxCharacterLimit;
	private int countToRemoveFromLongCheckrun;
	private int countToRemoveFromLongIssue;
	private boolean skipWorkItemsConfigErrorLogic;

	private String limitIssueMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
		int counter = 0;
		int numberOfAlertsToIgnore = 0;
		// The loop ends once the body fits or the ignore count reaches filterLimit. A null body is
		// returned unchanged.
		while (issueBody != null && issueBody.length() > issueMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
			counter++;
			// The count to ignore is a running total, not a step, because the markdown is rebuilt
			// from the whole model on each pass. With countToRemoveFromLongIssue 5 and filterLimit
			// 12, passes ignore 5, 10, then 15 alerts, and the loop stops after that third pass.
			numberOfAlertsToIgnore = counter * countToRemoveFromLongIssue;
			logger.warn(logContext, "Issue too long: " + issueBody.length() + ". retry: " + counter);
			// This changes the caller's model, so after return the model keeps the last ignore
			// count used.
			issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
			Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
			issueBody = markdown.createMarkdown();
		}
		if (issueBody != null && issueBody.length() > issueMaxCharacterLimit) {
			logger.error(logContext, "Could not reduce sufficient characters, issue is still too long");
			// The body is still too long, so it is replaced by a short notice carrying the scan
			// token, which always fits.
			issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
		}
		return issueBody;
	}

	private String limitCheckrunMarkdownLength(LogContext logContext, VulnerabilityCheckRunPublishModel checkrunModel, String issueBody) {
		int filterLimit = checkrunModel.getVulnerabilities().size();
		int counter = 0;
		int numberOfAlertsToIgnore = 0;
		// The limit is the number of vulnerabilities, so at most every alert can be dropped before
		// giving up.
		while (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
			counter++;
			numberOfAlertsToIgnore = counter * countToRemoveFromLongCheckrun;
			logger.info(logContext, "Checkrun too long: " + issueBody.length() + ". retry: " + counter);
			checkrunModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
			Markdown markdown = markdownFactory.getMarkdown(checkrunModel, jsonSerializer);
			issueBody = markdown.createMarkdown();
		}
		if (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit) {
			logger.error(logContext, "Could not reduce sufficient characters, checkrun is still too long");
			issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
		}
		return issueBody;
	}

	/**
	 * A non-blank name already on the identifiers wins and skips both the cache and the remote
	 * calls.
	 */
	private String getCollectionName(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmIdentifiers) {
		// The collection name might be already provided
		if (StringUtils.isNotBlankOrWhitespace(scmIdentifiers.getCollectionName())) {
			return scmIdentifiers.getCollectionName();
		}
		// Alternatively get it from collection id + token
		String collectionId = scmIdentifiers.getCollectionId();
		return getCollectionName(logContext, scmToken, collectionId);
	}

	/**
	 * Only a successful match is cached. A miss or failed lookup is not cached, so it repeats both
	 * remote calls on the next request.
	 */
	String getCollectionName(LogContext logContext, String scmToken, String collectionId) {
		String cacheKey = getCollectionNameCacheKey(collectionId);
		String collectionName = collectionNameCache.get(logContext, cacheKey);
		if (collectionName == null) {
			// With no token the remote lookup cannot be made, so an uncached name yields null.
			if (scmToken == null) {
				return collectionName;
			}
			AzdoProfileDto profile = azdoConnector.getProfile(logContext, authToken(logContext, scmToken));
			if (profile == null || StringUtils.isBlankOrWhitespace(profile.getId())) {
				logger.warn(logContext, "Could not get PAT profile");
				return null;
			}

			// Collection name not in cache
			String memberId = profile.getId();
			AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, authToken(logContext, scmToken), memberId);
			if (azdoAccountsDto == null || azdoAccountsDto.getValue() == null) {
				logger.error(logContext, "Could not get accounts for memberId: " + memberId);
				return null;
			}

			// Iterate over accounts, find our collection id and its name
			for (AzdoAccountDto azdoAccountDto : azdoAccountsDto.getValue()) {
				// Incomplete account entries are skipped rather than failing the whole lookup.
				if (azdoAccountDto == null || azdoAccountDto.getAccountId() == null || azdoAccountDto.getAccountName() == null) {
					continue;
				}
				String accountId = azdoAccountDto.getAccountId();
				String accountName = azdoAccountDto.getAccountName();

				// Account ids are compared exactly and case-sensitively. The first match is taken.
				if (accountId.equals(collectionId)) {
					collectionName = accountName;
					collectionNameCache.put(logContext, cacheKey, collectionName);
					break;
				}
			}
		}

		return collectionName;
	}

	/**
	 * The prefix keeps collection-name entries apart from other keys by collection id.
	 */
	private String getCollectionNameCacheKey(String collectionId) {
		return "collectionName_" + collectionId;
	}

	private AzdoRefDto getBranch(LogContext logContext, String scmToken, String collectionName, String projectName, String repoName, String branchName) {
		AzdoRefsDto azdoRefsDto = azdoConnector.getRefs(logContext,authToken(logContext, scmToken), collectionName, projectName, repoName, branchName);
		// The match is exact on the full ref name, so branchName must include the ref kind. For a
		// ref named refs/heads/main, branchName must be heads/main.
		String refName = "refs/" + branchName;
		AzdoRefDto azdoRefDto;

		if (azdoRefsDto != null && azdoRefsDto.getValue() != null) {
			for (AzdoRefDto refDto : azdoRefsDto.getValue()) {
				azdoRefDto = refDto;
				if (refName.equals(azdoRefDto.getName())) {
					return azdoRefDto;
				}
			}
		}

		return null;
	}

	/**
	 * Info is added only when both arguments are non-null, the setting is on, and the data is for
	 * the base branch.
	 */
	private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data){
		boolean addProjectToken = false;
		if(data != null && repoSettings != null){
			if(repoSettings.shouldShowWsInfoInCheckRuns()) {
				addProjectToken = data.isBaseBranch();
			}
		}
		return addProjectToken;
	}

	private AzdoDiscussionCommentDto updateOrCreateCheckRunComment(LogContext logContext, String scmToken, String collectionName,
		AzdoRepositoryDto repositoryDto, String commitId, String comment, String hiddenHeaderName, AzdoPullRequestCheckStatusType pullRequestCheckStatus) {

		String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
		String hiddenHeaderClose = "</" + hiddenHeaderName + ">";

		// Hide the status in a hidden comment
		comment = comment +
			"<!-- " +
			hiddenHeaderOpen +
			"pullRequestCheckStatus=" + pullRequestCheckStatus.getValue() +
			hiddenHeaderClose +
			" -->";

		// The repository must carry its project, since its id is read without a null check.
		String projectId = repositoryDto.getProject().getId();
		String repoId = repositoryDto.getId();

		// If a check run comment already exists, update it
		AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName, projectId, repoId, commitId, hiddenHeaderName);
		if (checkRunComment != null) {
			String threadId = checkRunComment.getThreadId();
			String commentId = checkRunComment.getId();
			checkRunComment= azdoConnector.updateCommitComment(logContext, authToken(logContext, scmToken), collectionName, threadId, commentId, comment);
		}
		// Otherwise create a new one
		else {
			AzdoDiscussionDto azdoDiscussionDto = azdoConnector.createCommitComment(logContext,authToken(logContext, scmToken), collectionName, projectId, repoId, commitId, comment);
			if (azdoDiscussionDto != null && azdoDiscussionDto.getComments() != null && !azdoDiscussionDto.getComments().isEmpty()) {
				// A new thread holds only the created comment, so the first entry is that comment.
				// On failure this returns null.
				checkRunComment = azdoDiscussionDto.getComments().get(0);
			} else {
				logger.error(logContext,"Failed to create check run commit comment");
			}
		}
		return checkRunComment;
	}

	/**
	 * For a given project, repo, commit, find a comment with a given
	 * hidden name, and return it.
	 * For checkrun it can only be a commit, not a pull request
	 * @param logContext the log context
	 * @param scmToken the token
	 * @param collectionName the collection name
	 * @param projectId the project id
	 * @param repoId the repository id
	 * @param commitId the commit id
	 * @param hiddenHeaderName the hidden name searched in the comment
	 * @return the first comment including the hidden name
	 */
	private AzdoDiscussionCommentDto getCheckRunComment(LogContext logContext, String scmToken, String collectionName, String projectId, String repoId, String commitId, String hiddenHeaderName){

		String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";

		// Comments created before the headers were renamed do not have the new
		// names in them, so search for the new header as well as the old one
		String hiddenHeaderOpenOld = hiddenHeaderOpen;
		// With no old name registered, both searches use the same header string.
		if (OLD_HEADER_NAMES.containsKey(hiddenHeaderName)) {
			hiddenHeaderOpenOld = "<" + OLD_HEADER_NAMES.get(hiddenHeaderName) + ">";
		}


		AzdoDiscussionsDto azdoDiscussionsDto = azdoConnector.getCommitComments(logContext,authToken(logContext, scmToken), collectionName, projectId, repoId, commitId);

		if (azdoDiscussionsDto != null && azdoDiscussionsDto.getValue() != null) {
			for (AzdoDiscussionDto discussion : azdoDiscussionsDto.getValue()) {
				if (discussion.getComments() == null) {
					continue;
				}
				for (AzdoDiscussionCommentDto comment : discussion.getComments()) {
					// If a comment with the special hidden header exists, return it.
					if (comment.getContent() != null && (comment.getContent().contains(hiddenHeaderOpen) || comment.getContent().contains(hiddenHeaderOpenOld))) {
						// The first matching comment in the returned order wins, so duplicates
						// after it are never updated.
						return comment;
					}
				}
			}
		}
		return null;
	}

	private Issue doUpdateAndGetIssue(LogContext logContext, String scmToken, Integer issueNumber, IssueRequestParams issueRequest, String collectionName, String openState , String closeState, AzdoUpdateWorkItem updateDto) {
		AzdoWorkItemDto response = azdoConnector.updateWorkItem(logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(), issueNumber.intValue(), updateDto);
		if (response != null) {
			// The state names are set on the response before mapping it to an Issue.
			response.setOpenState(openState);
			response.setClosedState(closeState);
			Issue issue = DtoMapperHandler.getModel(response, Issue.class);
			// The comment is posted only when the update mapped to an issue and the comment is not
			// blank. The result of posting is not checked, so the returned issue does not reflect
			// a failed comment.
			if (issue != null && StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
				String comment = issueRequest.getComment().replace(":heavy_check_mark:", "✔️").replace(":information_source:", "ℹ️");
				this.azdoConnector.addWorkItemComment(logContext, authToken(logContext, scmToken), collectionName, issueRequest.getOwner(), String.valueOf(issueNumber), comment);
			}

			return issue;
		} else {
			logger.error(logContext, "The issue number " + issueNumber + " in "+ collectionName+ " NOT update");
			return null;
		}
	}


	/**
	 * Every failure path returns the same empty, mutable list, never null.
	 */
	private List<Issue> getRepoIssuesByLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
		List<Issue> issues = new ArrayList<>();
		DevelopmentProcess developmentProcess = null;
		String ownerId = scmRepoIdentifiers.getOwnerId();
		// When the owner id is missing, it is resolved through the account.
		if (ownerId == null) {
			Account acct = this.getAccount(logContext, scmToken, scmRepoIdentifiers);
			ownerId = acct.getId();
		}
		new HashMap<>();
		String collectionName = this.getCollectionName(logContext, scmToken, scmRepoIdentifiers);
		AzdoWorkItemQueryResultDto workItemQueryResultDto = this.azdoConnector.getWorkItemIds(logContext, this.authToken(logContext, scmToken), collectionName, scmRepoIdentifiers.getOwnerName(), labelName, scmRepoIdentifiers.getRepoName() );
		if (workItemQueryResultDto != null && workItemQueryResultDto.getWorkItems() != null) {
			List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
			AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
			List<AzdoWorkItemDto> azdoWorkItemsDtoList = this.azdoConnector.getWorkItems(logContext, this.authToken(logContext, scmToken), collectionName, payload);
			if (azdoWorkItemsDtoList != null) {
				AzureReposSettings azdoWorkItemsSettings = this.getGlobalSettings(logContext, scmToken, scmRepoIdentifiers).getAzdoWorkItemsSettings();
				String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
				// A configured custom work item type selects the custom process. Otherwise the
				// project's own process is used.
				developmentProcess = customWorkItemType != null ? this.getCustomProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers, customWorkItemType, azdoWorkItemsSettings) : this.getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
				if (developmentProcess == null) {
					logger.error(logContext, "The work item type Not found in project process");
					return issues;
				}

				// The list must hold at least one work item here. States are looked up only for
				// the first item's work item type.
				AzdoWorkItemCustomStates azdoWorkItemCustomStates = this.getWorkItemStates(logContext, scmToken, collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
				this.getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
				String closState = this.getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);


				for(AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
					workItemDto.setOpenState("Open");
					workItemDto.setClosedState("Closed");
					Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
					// Any state other than the close state name counts as open.
					String state = workItemDto.getFields().getState().equals(closState) ? "closed" : "open";
					issue.setState(state);
					if (!azdoWorkItemsDtoList.get(0).getFields().getWorkItemType().equals(developmentProcess.getIssueType())) {
						issue.setShouldChangeIssueType(true);
					}

					issue.setAzdoDevelopmentProcess(developmentProcess);
					issues.add(issue);
				}
			}

			return issues;
		} else {
			logger.error(logContext, "Failed to get work items");
			return issues;
		}
	}

	/**
	 * In some cases, the user may create a rule or several, and create a work item,
	 * but make a mistake in one of the tags. If the process was done automatically,
	 * we will have an issue that was never opened, and the issue lose the synch with that
	 * rule.
	 * The purpose of that function, is that in case we have a rule that was created,
	 * but no work item because of configuration error, this function will return the invalid
	 * work items that might have the tags that correspond to this rule.
	 * @param logContext log context
	 * @param scmToken the user token
	 * @param scmRepoIdentifiers the repo details
	 * @param tagNames the tags to search the work items by
	 * @return possible wrongly tagged work items that were created
	 */
	private List<Issue> getCustomWorkItemsConfigError(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String... tagNames) {
		// Skipping returns an empty mutable list, so callers can treat it like a query with no
		// matches.
		if (this.skipWorkItemsConfigErrorLogic) {
			return new ArrayList<>();
		} else {
			List<Issue> issues = new ArrayList<>();
			String collectionName = this.getCollectionName(logContext, scmToken, scmRepoIdentifiers);
			AzdoWorkItemQueryResultDto workItemQueryResultDto = this.azdoConnector.getWorkItemIds(logContext, this.authToken(logContext, scmToken), collectionName, scmRepoIdentifiers.getOwnerName(), tagNames);
			if (workItemQueryResultDto != null && workItemQueryResultDto.getWorkItems() != null) {
				List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
				AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
				List<AzdoWorkItemDto> azdoWorkItemsDtoList = this.azdoConnector.getWorkItems(logContext, this.authToken(logContext, scmToken), collectionName, payload);
				if (azdoWorkItemsDtoList != null) {
					for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
						workItemDto.setOpenState("Open");
						workItemDto.setClosedState("Closed");
						Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
						// The purpose of this is to only map work items that have all input tags.
						// Otherwise we would be helping customers to have wrong work items, not
						// even repair existing ones.
						if (issue.getLabels().size() == tagNames.length) {
							issues.add(issue);
						}
					}
				}
				return issues;
			} else {
				logger.error(logContext, "Failed to get work items");
				return issues;
			}
		}
	}

	private String getHiddenHeaderFromCheckRunName(String checkRunName) {
		String checkRunType = "MEND-VULNERABILITY";
		// Both the Mend and LorleRix names map to the same header, so comments written under
		// either check name are found. Any unmatched name falls back to the vulnerability header.
		if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			checkRunType = "MEND-LICENSE";
		} else if ("Mend Configuration Change".equals(checkRunName) || "LorleRix Configuration Change".equals(checkRunName)) {
			checkRunType = "MEND-CONFIGURATION-CHANGE";
		} else if ("Mend Manual Scan".equals(checkRunName) || "LorleRix Manual Scan".equals(checkRunName)) {
			checkRunType = "MEND-MANUAL-SCAN";
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			checkRunType = "MEND-IAC";
		} else if ("Mend Configuration Migration".equals(checkRunName) || "LorleRix Configuration Migration".equals(checkRunName)) {
			checkRunType = "MEND-MIGRATION";
		}

		return checkRunType;
	}

	/**
	 * Translates a check run and pull request check run name to a pull request name and pull request status
	 * For example:
	 * 'LorleRix Security Check' -> 'wss-security-check', 'SUCCEEDED'
	 * 'Mend Security Check' -> 'mend-security-check', 'FAILED'
	 *
	 * @param checkRun check run status
	 * @param checkRunName the underlying check run name
	 * @param repoSettings Azdo repository settings
	 * @return A name-value pair representing the pull request name and its status
	 */
	private Pair<String, AzdoPullRequestCheckStatusType> getPullRequestStatusByCheckRun(LogContext logContext, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
		String pullRequestCheckName = null;
		AzdoPullRequestCheckStatusType pullRequestCheckStatus = null;
		PullRequestStatusSettings prSettings = null;
		if(repoSettings instanceof AzdoRepositorySettings){
			prSettings = ((AzdoRepositorySettings)repoSettings).getPullRequestStatusSettings();
		}else{
			// Repository settings that are not Azdo settings fall back to default pull request
			// status settings.
			prSettings = new PullRequestStatusSettings();
		}

		boolean shouldIgnoreFailedStatus = false;
		// Map check names
		if ("Mend Security Check".equals(checkRunName) || "LorleRix Security Check".equals(checkRunName)) {
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-security-check" : "mend-security-check";
			// Failures are ignored unless the configured status equals the failed value, ignoring
			// case. A null or unrecognised setting therefore also ignores failures.
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue().equalsIgnoreCase(prSettings.getVulnerablePullRequestStatus());
		} else if ("Mend License Check".equals(checkRunName) || "LorleRix License Check".equals(checkRunName)) {
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-license-check" : "mend-license-check";
			shouldIgnoreFailedStatus = !AzdoPullRequestCheckStatusType.FAILED.getValue().equalsIgnoreCase(prSettings.getLicensePullRequestStatus());
		} else if ("Mend IaC Check".equals(checkRunName) || "LorleRix IaC Check".equals(checkRunName)) {
			// For any check name not matched above, the pull request check name stays null.
			pullRequestCheckName = repoSettings.isUseLorleRixCheckNames() ? "wss-iac-check" : "mend-iac-check";
			// IaC's status is never ignored.
		}

		// Map check status
		if (checkRun.getStatus() == CheckRunStatusType.COMPLETED) {
			// An ignored failure overrides the conclusion, so a completed check then always
			// reports SUCCEEDED.
			if(shouldIgnoreFailedStatus) {
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			} else if(checkRun.getConclusion() == CheckRunConclusionType.FAILURE){
					pullRequestCheckStatus = AzdoPullRequestCheckStatusType.FAILED;
			} else{
				pullRequestCheckStatus = AzdoPullRequestCheckStatusType.SUCCEEDED;
			}
		} else if (checkRun.getStatus() == CheckRunStatusType.FAILED) {
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.ERROR;
		} else if (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS){
			pullRequestCheckStatus = AzdoPullRequestCheckStatusType.PENDING;
		}

		return new Pair<>(pullRequestCheckName, pullRequestCheckStatus);
	}
}
