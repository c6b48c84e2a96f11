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
import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.GhRepositorySettings;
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
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Azure DevOps Service Implementation API
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    // Connector
    private final AzdoConnectorImpl azdoConnector;

    // Caching
    private final Cache<String> collectionNameCache;

    // truncate messages
    private int issueMaxCharacterLimit;
    /**
     * The character limits bound the length of issue and check run markdown. The remove counts
     * give the number of extra alerts dropped on each shortening retry.
     */
    private int checkrunMaxCharacterLimit;
    private int countToRemoveFromLongCheckrun;
    private int countToRemoveFromLongIssue;
    private boolean skipWorkItemsConfigErrorLogic;

    @Override
    protected String buildRepoSettingsCacheKey(ScmRepoIdentifiers scmRepoIdentifiers) {
        // The collection ID is part of the key, so the same project and repo names in different
        // collections are cached separately.
        return "repoSettings_" + scmRepoIdentifiers.getCollectionId() + "_" + scmRepoIdentifiers.getOwnerName() + "_" + scmRepoIdentifiers.getRepoName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + scmOwnerIdentifiers.getOwnerName();
    }

    @Override
    protected String getGlobalSettingsKey(ScmOwnerIdentifiers scmOwnerIdentifiers, String settingsInheritedFrom) {
        // Inherited settings are keyed by the collection and the source they are inherited from
        // instead of the owner, so owners inheriting from the same source share one entry.
        return "globalSettings_" + scmOwnerIdentifiers.getCollectionId() + "_" + settingsInheritedFrom;
    }

    @Override
    public String getCollection(LogContext logContext, String orgToken, String collectionId) {
        // Without a non-blank installation token, no collection lookup is made and null is
        // returned.
        String accessToken = getInstallationAccessToken(logContext, null, null, orgToken);
        if (StringUtils.isNotBlankOrWhitespace(accessToken)) {
            return getCollectionName(logContext, accessToken, collectionId);
        }
        return null;
    }

    // initial repo configuration
    private String getInitialRepoConfigurationFile() {
        // A user-provided default file wins only if it is non-blank and deserializes to non-null
        // settings. A blank file, a null result or a parse error all fall back to the built-in
        // default.
        String defaultConfigurationFile = getDefaultConfigurationFile("azdo.lorlerix");

        String userConfigurationFile = getUserProvidedDefaultConfigurationFile();
        if (StringUtils.isBlankOrWhitespace(userConfigurationFile)) {
            return defaultConfigurationFile;
        }

        boolean error = false;
        try {
            GhRepositorySettings parsedFile = jsonSerializer.deserialize(userConfigurationFile, GhRepositorySettings.class);
            if (parsedFile == null) {
                error = true;
            }
        } catch (Exception ex) {
            logger.error("Failed to parse user provided default Mend configuration file. Content: " + userConfigurationFile, ex);
            error = true;
        }

        if (error) {
            return defaultConfigurationFile;
        } else {
            return userConfigurationFile;
        }
    }

    /**
     * Shortens an issue body by asking the markdown factory to leave out more and more alerts.
     * Note that this changes the number of ignored alerts on the passed model as a side effect.
     */
    private String limitIssueMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0; // total retries
        int numberOfAlertsToIgnore = 0;
        // Each retry re-renders the whole markdown with a growing number of alerts left out (retry
        // n ignores n times countToRemoveFromLongIssue). With a step of 5 and a filterLimit of 12,
        // the retries ignore 5, 10 and then 15 alerts before the loop stops. A null body skips the
        // loop and is returned as null.
        while (issueBody != null && issueBody.length() > issueMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
            counter++;
            numberOfAlertsToIgnore = counter * countToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.length() + ". retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }
        // If dropping alerts up to the filter limit still leaves the body too long, the whole body
        // is replaced by a short message carrying the scan token, so the caller always gets
        // something within the limit.
        if (issueBody != null && issueBody.length() > issueMaxCharacterLimit) {
            logger.error(logContext, "Could not reduce sufficient characters, issue is still too long");
            issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
        }
        return issueBody;
    }

    /**
     * Check run counterpart of limitIssueMarkdownLength, and it also changes the number of ignored
     * alerts on the model.
     */
    private String limitCheckrunMarkdownLength(LogContext logContext, VulnerabilityCheckRunPublishModel checkrunModel, String issueBody) {
        int filterLimit = checkrunModel.getVulnerabilities().size();
        int counter = 0;
        int numberOfAlertsToIgnore = 0;
        // Same scheme as for issues, but the ceiling is the number of vulnerabilities in the
        // model, so retries stop once every vulnerability could have been ignored.
        while (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit && numberOfAlertsToIgnore < filterLimit) {
            counter++;
            numberOfAlertsToIgnore = counter * countToRemoveFromLongCheckrun;
            logger.info(logContext,"Checkrun too long: " + issueBody.length() + ". retry: " + counter);
            checkrunModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(checkrunModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }

        // This fallback message replaces the entire check run body, not just the part that was too
        // long.
        if (issueBody != null && issueBody.length() > checkrunMaxCharacterLimit) {
            logger.error(logContext, "Could not reduce sufficient characters, checkrun is still too long");
            issueBody = "Scan token:" + logContext.getLogContext() + "\n Markdown is too large to display, please contact support";
        }
        return issueBody;
    }

    /**
     * Get collection name from the identifiers, or using PAT and collection ID
     * @param logContext
     * @param scmToken PAT
     * @param scmIdentifiers identifiers
     * @return collection name
     */
    private String getCollectionName(LogContext logContext, String scmToken, ScmOwnerIdentifiers scmIdentifiers) {
        // A collection name already present in the identifiers is used as is, which avoids the
        // cache and the remote lookup.
        if (StringUtils.isNotBlankOrWhitespace(scmIdentifiers.getCollectionName())) {
            return scmIdentifiers.getCollectionName();
        }
        String collectionId = scmIdentifiers.getCollectionId();
        return getCollectionName(logContext, scmToken, collectionId);
    }

    /**
     * Get collection name using PAT and collection ID
     * @param logContext
     * @param scmToken PAT
     * @param collectionId collection ID
     * @return collection name
     */
    String getCollectionName(LogContext logContext, String scmToken, String collectionId) {
        String cacheKey = getCollectionNameCacheKey(collectionId);
        String collectionName = collectionNameCache.get(logContext, cacheKey);
        // Only a cache miss with a token triggers the profile and accounts lookup. A null token on
        // a miss returns null without any remote call.
        if (collectionName == null && scmToken != null) {
            AzdoProfileDto profile = azdoConnector.getProfile(logContext, scmToken);
            if (profile != null && !StringUtils.isBlankOrWhitespace(profile.getId())) {
                String memberId = profile.getId();
                AzdoAccountsDto azdoAccountsDto = azdoConnector.getAccounts(logContext, scmToken, memberId);
                if (azdoAccountsDto != null && azdoAccountsDto.getValue() != null) {
                    for (AzdoAccountDto azdoAccountDto : azdoAccountsDto.getValue()) {
                        if (azdoAccountDto != null && azdoAccountDto.getAccountId() != null && azdoAccountDto.getAccountName() != null) {
                            String accountId = azdoAccountDto.getAccountId();
                            String accountName = azdoAccountDto.getAccountName();
                            // Only an account whose ID equals the collection ID is cached. If none
                            // matches, nothing is cached, so the next call repeats the remote
                            // lookup, and null is returned.
                            if (accountId.equals(collectionId)) {
                                collectionName = accountName;
                                collectionNameCache.put(logContext, cacheKey, collectionName);
                                break;
                            }
                        }
                    }
                } else {
                    logger.error(logContext, "Could not get accounts for memberId: " + memberId);
                }
            } else {
                logger.warn(logContext, "Could not get PAT profile");
            }
        }
        return collectionName;
    }

    /**
     * Get cache key for collection name
     * @param collectionId collection identifier
     * @return cache key
     */
    private String getCollectionNameCacheKey(String collectionId) {
        return "collectionName_" + collectionId;
    }

    private AzdoRefDto getBranch(LogContext logContext, String scmToken,String collectionName, String projectName, String repoName, String branchName) {
        AzdoRefsDto azdoRefsDto = azdoConnector.getRefs(logContext, scmToken, collectionName, projectName, repoName, branchName);
        // Refs are compared by their full name, so branchName must already carry the part after
        // "refs/", e.g. "heads/main". Only an exact match is returned, otherwise null.
        String refName = "refs/" + branchName;
        if (azdoRefsDto != null && azdoRefsDto.getValue() != null) {
            for (AzdoRefDto azdoRefDto : azdoRefsDto.getValue()) {
                if (refName.equals(azdoRefDto.getName())) {
                    return azdoRefDto;
                }
            }
        }
        return null;
    }

    private boolean shouldAddWsInfo(LogContext ctx, RepositorySettings repoSettings, CheckRunExtraData data) {
        boolean addProjectToken = false;
        // Extra info is added only when the repo settings enable it and the data belongs to the
        // base branch. If either the data or the settings are null, the result is false.
        if (data != null && repoSettings != null &&repoSettings.shouldShowWsInfoInCheckRuns()) {
            addProjectToken = data.isBaseBranch();
        }
        return addProjectToken;
    }

    private AzdoDiscussionCommentDto updateOrCreateCheckRunComment(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                                   String commitId, String comment, String hiddenHeaderName,
                                                                   AzdoPullRequestCheckStatusType pullRequestCheckStatus) {

        // add hidden header
        String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
        String hiddenHeaderClose = "</" + hiddenHeaderName + ">";
        // The marker goes inside an HTML comment so it stays hidden in the rendered comment.
        // getCheckRunComment finds the comment again by the opening tag alone, so hiddenHeaderName
        // must stay stable between runs.
        comment = comment + "<!-- " +  hiddenHeaderOpen +
                "pullRequestCheckStatus=" + pullRequestCheckStatus.getValue() +
                hiddenHeaderClose + " -->";

        // get collection name
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);

        // get repository
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);

        // get identifiers
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        // get existing check run comment (returns null if not found)
        AzdoDiscussionCommentDto checkRunComment = getCheckRunComment(logContext, scmToken, collectionName, projectId, repoId, commitId, hiddenHeaderName);

        if (checkRunComment != null) {
            // get comment identifiers
            String threadId = checkRunComment.getThreadId();
            String commentId = checkRunComment.getId();

            // update existing check run comment
            checkRunComment = azdoConnector.updateCommitComment(logContext, scmToken, collectionName, threadId, commentId, comment);
        } else {
            // create check run comment
            AzdoDiscussionDto azdoDiscussionDto = azdoConnector.createCommitComment(logContext, scmToken, collectionName, projectId, repoId, commitId, comment);
            // Only the first comment of a newly created thread is returned. An empty or failed
            // creation gives null.
            if (azdoDiscussionDto != null && azdoDiscussionDto.getComments() != null &&!azdoDiscussionDto.getComments().isEmpty()) {
                checkRunComment = azdoDiscussionDto.getComments().get(0);
            } else {
                logger.error(logContext, "Failed to create check run commit comment");
            }
        }
        return checkRunComment;
    }

    private AzdoDiscussionCommentDto getCheckRunComment(LogContext logContext, String scmToken, String collectionName, String projectId, String repoId, String commitId, String hiddenHeaderName) {
        String hiddenHeaderOpen = "<" + hiddenHeaderName + ">";
        String hiddenHeaderOpenOld = hiddenHeaderOpen;
        // Both the current and the legacy header names are accepted, so comments written under an
        // old name are still found and updated instead of being duplicated.
        if (OLD_HEADER_NAMES.containsKey(hiddenHeaderName)) {
            hiddenHeaderOpenOld = "<" + OLD_HEADER_NAMES.get(hiddenHeaderName) + ">";
        }

        AzdoDiscussionsDto azdoDiscussionsDto = azdoConnector.getCommitComments(logContext, scmToken, collectionName, projectId, repoId, commitId);
        if (azdoDiscussionsDto != null && azdoDiscussionsDto.getValue() != null) {
            for (AzdoDiscussionDto discussion : azdoDiscussionsDto.getValue()) {
                if (discussion.getComments() != null) {
                    for (AzdoDiscussionCommentDto comment : discussion.getComments()) {
                        if (comment.getContent() != null && (comment.getContent().contains(hiddenHeaderOpen) || comment.getContent().contains(hiddenHeaderOpenOld))) {
                            return comment;
                        }
                    }
                }
            }
        }
        return null;
    }

    private Issue doUpdateAndGetIssue(LogContext logContext, String scmToken, Integer issueNumber,
                                      IssueRequestParams issueRequest, String collectionName, String openState, String closeState, AzdoUpdateWorkItem updateDto) {
        AzdoWorkItemDto response = azdoConnector.updateWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), issueNumber, updateDto);
        if (response != null) {
            // The open and closed state names are set on the DTO before mapping, because the
            // mapper reads them when building the Issue.
            response.setOpenState(openState);
            response.setClosedState(closeState);
            Issue issue = DtoMapperHandler.getModel(response, Issue.class);
            // A comment is posted only when the update succeeded, the DTO mapped to an Issue, and
            // the request carries non-blank comment text.
            if (issue != null && StringUtils.isNotBlankOrWhitespace(issueRequest.getComment())) {
                // Emoji shortcodes are turned into Unicode characters here, since the work item
                // comment text is posted as it stands.
                String comment = issueRequest.getComment().replace(":heavy_check_mark:", "\u2714\ufe0f").replace(":information_source:", "\u2139\ufe0f"); // replace emoji shortcodes with unicode symbols
                azdoConnector.addWorkItemComment(logContext, scmToken, collectionName, issueRequest.getOwner(), String.valueOf(issueNumber), comment);
            }
            return issue;
        } else {
            logger.error(logContext + "The issue number " + issueNumber + " in " + collectionName + " NOT update");
            return null;
        }
    }

    private List<Issue> getRepoIssuesByLabel(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
        List<Issue> issues = new ArrayList<>();
        String ownerId = scmRepoIdentifiers.getOwnerId();
        // Without a known owner ID, the account is looked up to supply it for the work item states
        // query.
        if (ownerId == null) {
            Account acct = getAccount(logContext, scmToken, scmRepoIdentifiers);
            ownerId = acct.getId();
        }
        new HashMap<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoWorkItemQueryResultDto workItemQueryResultDto = azdoConnector.getWorkItemIds(logContext, scmToken,  collectionName, scmRepoIdentifiers.getOwnerName(), labelName, scmRepoIdentifiers.getRepoName());
        if (workItemQueryResultDto == null || workItemQueryResultDto.getWorkItems() == null) {
            logger.error(logContext, "Failed to get work items");
            return issues;
        }
        List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
        AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
        List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,scmToken, collectionName, payload);
        if (azdoWorkItemsDtoList != null) {
            AzureReposSettings azdoWorkItemsSettings = getGlobalSettings(logContext,scmToken ,scmRepoIdentifiers).getAzdoWorkItemsSettings();
            String customWorkItemType = azdoWorkItemsSettings.getWorkItemTyps();
            // Custom work item types use the custom process lookup. A null process ends the call
            // with an empty list.
            DevelopmentProcess developmentProcess = customWorkItemType !=null ? getCustomProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers, customWorkItemType,azdoWorkItemsSettings) :getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
            if (developmentProcess ==null) {
                logger.error(logContext, "The work item type Not found in project process");
                return issues;
            }
            // The states are read for the type of the first work item only, and that single close
            // state name is used to classify every item in the list.
            AzdoWorkItemCustomStates azdoWorkItemCustomStates = getWorkItemStates(logContext, scmToken, collectionName, ownerId, azdoWorkItemsDtoList.get(0).getFields().getWorkItemType());
            getWorkItemOpenStateName(logContext, azdoWorkItemCustomStates);
            String closState = getWorkItemCloseStateName(logContext, azdoWorkItemCustomStates);
            for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
                workItemDto.setOpenState( "Open");
                workItemDto.setClosedState( "Closed");
                Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
                // Any state other than the close state counts as "open", whatever the workflow
                // calls it.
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
    }

    private List<Issue> getCustomWorkItemsConfigError(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String... tagNames) {
        // A flag set on this instance turns this check off and gives an empty list.
        if (skipWorkItemsConfigErrorLogic) {
            return new ArrayList<>();
        }

        List<Issue> issues = new ArrayList<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoWorkItemQueryResultDto workItemQueryResultDto = azdoConnector.getWorkItemIds(logContext, scmToken,  collectionName, scmRepoIdentifiers.getOwnerName(), tagNames);
        if (workItemQueryResultDto == null || workItemQueryResultDto.getWorkItems() == null) {
            logger.error(logContext, "Failed to get work items");
            return issues;
        }
        List<Integer> workItemIds = workItemQueryResultDto.getWorkItems().stream().map(AzdoThinWorkItemDto::getId).collect(Collectors.toList());
        AzdoWorkItemRequestPayloadDto payload = new AzdoWorkItemRequestPayloadDto(workItemIds);
        List<AzdoWorkItemDto> azdoWorkItemsDtoList = azdoConnector.getWorkItems(logContext,scmToken, collectionName, payload);
        if (azdoWorkItemsDtoList != null) {
            for (AzdoWorkItemDto workItemDto : azdoWorkItemsDtoList) {
                workItemDto.setOpenState( "Open");
                workItemDto.setClosedState( "Closed");
                Issue issue = DtoMapperHandler.getModel(workItemDto, Issue.class);
                // Work items whose label count differs from the number of requested tags are left
                // out.
                if (issue.getLabels().size() == tagNames.length) {
                    issues.add(issue);
                }
            }
        }

        return issues;
    }

    private String getHiddenHeaderFromCheckRunName(String checkRunName) {
        // Both the Mend and the LorleRix display name map to the same header type. Any
        // unrecognised name falls back to the vulnerability header.
        String checkRunType = "MEND-VULNERABILITY";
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

}
