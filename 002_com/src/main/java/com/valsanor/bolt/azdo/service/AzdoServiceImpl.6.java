package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoContextDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreatePRStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCreateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestIterationsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoPullRequestsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRefDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoUpdateWorkItem;
import com.valsanor.bolt.azdo.connector.dto.AzdoWorkItemDto;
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
import com.valsanor.bolt.model.gh.DevelopmentProcess;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Azure DevOps implementation of the SCM service. Azure DevOps projects are addressed by
 * collection name plus owner (project) and repo, and branch refs are sent as full "refs/heads/..."
 * names.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private static List<String> supportedWebhookTypes = null;

    private final AzdoConnectorImpl azdoConnector;

    private boolean skipWorkItemsConfigErrorLogic;

    public Pair<Set<String>, Issue> createOrUpdateWorkItemsConfigError(LogContext logContext, String scmToken, IssueRequestParams issueRequest,
                                                                       ScmRepoIdentifiers scmRepoIdentifiers, String collectionName, boolean isCustomFieldsConfigError) {
        // When this flag is set, no work item is created or updated, and callers get an empty set
        // and a null issue.
        if (skipWorkItemsConfigErrorLogic){
            return new Pair<>(new HashSet<>(), null);
        }
        DevelopmentProcess developmentProcess = getProjectDevelopmentProcess(logContext, scmToken, scmRepoIdentifiers);
        String workItemTitle;
        String workItemDescription;
        List<String> tags = new ArrayList<>();
        List<Issue> customWorkItemsConfigErrors;
        if(isCustomFieldsConfigError){
              workItemTitle = String.format("Action Required: Mend work item configuration error %s (customFields)", scmRepoIdentifiers.getRepoName());
              workItemDescription = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to " +
                "an issue with your configuration settings. Please check that all required fields for the specified work item type " +
                "have been created and filled in the customFields configuration parameter. For more information, please refer " +
                "to the <a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">Mend documentation</a>.";
              tags.add("Mend work item configuration error");
              tags.add(scmRepoIdentifiers.getRepoName());
            // Items are looked up by both the tag and the repo name, so each repository keeps its
            // own customFields error item.
            customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error", scmRepoIdentifiers.getRepoName());
        }else{
              workItemTitle= "Action Required: Mend work item configuration error (workItemType)";
              workItemDescription = "Mend could not create or update Work Items for your security, license, or IaC scan. This may be due to " +
                "an issue with your configuration settings. Please check that the workItemType parameter is correct and it references a proper " +
                "work item type in this project. For more information, please refer to the " +
                "<a href=\"https://docs.vendor.example/bundle/integrations/page/global_repo_configuration.html#global-config.json---Azure-Repos-(azureReposSettings)\">" +
                "Mend documentation</a>.";
              tags.add("Mend work item configuration error");
            // The lookup uses the tag alone, so one workItemType error item is shared across
            // repositories.
            customWorkItemsConfigErrors = getCustomWorkItemsConfigError(logContext, scmToken, scmRepoIdentifiers, "Mend work item configuration error");
        }
        // If no error item exists yet, one is created with the process's issue type. Otherwise the
        // first match is rewritten and set to the process's open state, so an item closed earlier
        // is reopened.
        if (customWorkItemsConfigErrors.isEmpty()) {
            AzdoCreateWorkItem createItemRequest = new AzdoCreateWorkItem(workItemTitle, workItemDescription, tags);
            azdoConnector.createWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), developmentProcess.getIssueType(), createItemRequest);
        } else {
            // Work item ids must be numeric strings, because any other value makes parseLong
            // throw.
            long workitemId = Long.parseLong(customWorkItemsConfigErrors.get(0).getId());
            AzdoUpdateWorkItem updateDto = new AzdoUpdateWorkItem();
            updateDto.setTitle(workItemTitle);
            updateDto.setDescription(workItemDescription);
            updateDto.setState(developmentProcess.getOpenState());
            azdoConnector.updateWorkItem(logContext, scmToken, collectionName, issueRequest.getOwner(), workitemId, updateDto);
        }

        AzdoWorkItemDto azdoWorkItemDto = new AzdoWorkItemDto();
        Issue issue = DtoMapperHandler.getModel(azdoWorkItemDto, Issue.class);
        return new Pair<>(new HashSet<>(), issue);
    }

    @Override
    public String createIssueMarkdown(LogContext logContext, LorleRixIssue lorleRixIssue, String commitUrl, boolean isExistingUser) {
        IssuePublishModel issueModel = IssueModelFactory.getIssueModel(lorleRixIssue, commitUrl, getEnvironmentType(), isExistingUser);
        Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
        String issueBody = markdown.createMarkdown();
        // Long bodies are trimmed using a count of findings: the total vulnerabilities for SAST
        // issues and the number of grouped issues for dependency issues. Bodies of other issue
        // types are returned untrimmed.
        if (lorleRixIssue instanceof SastRepoIssue) {
            issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((SastRepoIssue) lorleRixIssue).getScanResults().getTotalVulnerabilities());
        } else if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
            issueBody = limitIssueMarkdownLength(logContext, issueModel, issueBody, ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).getVulnerabilityIssues().size());
        }
        return issueBody;
    }
    public Map<String, String> getCustomFields(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String collectionName,
                                               String ownerId, String customWorkItemType, AzureReposSettings azureReposSettings) {
        Map<String, String> customFieldsAndReferenceName = null;
        Map<String, String> repoCustomFields =  getRepoSettings(logContext, scmToken, scmRepoIdentifiers).getIssueSettings().getCustomFields();
        // Repository-level custom fields win, and the global Azure Repos settings are used only
        // when the repository map is empty.
        Map<String, String> customFields = repoCustomFields.isEmpty() ? azureReposSettings.getCustomField() : repoCustomFields;
        if (customFields != null) {
            AzdoWorkItemRequiredFieldsDto doWorkItemFields = azdoConnector.getWorkItemFields(logContext, scmToken, collectionName, ownerId, customWorkItemType);
            List<AzdoWorkItemTypeDto> requiredFields = doWorkItemFields.getValue()
                .stream().filter(item -> Boolean.TRUE.equals(item.isAlwaysRequired())).collect(Collectors.toList());
            List<AzdoWorkItemTypeDto> notFoundInCustomFields = requiredFields.stream().filter(item -> !customFields.containsKey(item.getName())).collect(Collectors.toList());
            // Missing always-required fields are only logged. The mapping is still built and
            // returned.
            if (notFoundInCustomFields.isEmpty()) {
                logger.info(logContext, "ALL the Custom Required Fields Provided");
            } else {
                logger.error(logContext, "Some of the Custom Required Fields NOT Provided" + notFoundInCustomFields);
            }
            customFieldsAndReferenceName = new HashMap<>();
            // Configured names are translated to field reference names. A name matching no field
            // of the work item type is dropped without notice, and a result of null means no
            // custom fields are configured at all.
            for (Map.Entry<String, String> entry : customFields.entrySet()) {
                String fieldName = entry.getKey();
                for (AzdoWorkItemTypeDto map : doWorkItemFields.getValue()) {
                    if (map.getName().equals(fieldName)) {
                        customFieldsAndReferenceName.put(map.getReferenceName(), entry.getValue());
                    }
                }
            }
        }
        return customFieldsAndReferenceName;
    }

    @Override
    public ScmType getScmType() {
        return ScmType.AZURE_DEVOPS;
    }

    @Override
    public void createCodeInsightReport(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                        String commitId, LorleRixScanResults lorleRixScanResults) {
    }

    @Override
    public Branch createBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                               String commitId) {
        Branch branch = new Branch("");
        branch.setName(scmRepoBranchIdentifiers.getBranchName());
        branch.setCommitId(commitId);
        return branch;
    }

    @Override
    public boolean doesBranchExist(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        return false;
    }

    @Override
    public void deleteConfigurationBranch(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        deleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/configure"));
    }

    @Override
    public void deleteBranch(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        // The lookup uses "heads/<branch>" without the "refs/" part. If no matching ref is found,
        // nothing is deleted.
        String fullBranchName = "heads/" + branchName;
        AzdoRefDto referenceDto = getBranch(logContext, scmToken, collectionName, owner, repoName, fullBranchName);
        if (referenceDto != null) {
            azdoConnector.deleteRef(logContext, scmToken, collectionName, owner, repoName, referenceDto);
        }
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {
    }

    @Override
    public List<PullRequest> getAllOpenPullRequests(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        List<PullRequest> pullRequests = new ArrayList<>();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();
        // The name is normalized to a full ref, so "main" and "refs/heads/main" both become
        // "refs/heads/main".
        if (!branchName.startsWith("refs/heads/")) {
            branchName = "refs/heads/" + branchName;
        }
        AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, scmToken, collectionName, owner,
                repoName, AzdoPullRequestStatusType.ACTIVE, null, branchName);
        // A missing response is logged and yields an empty list rather than null.
        if (azdoPullRequestsDto != null && azdoPullRequestsDto.getValue() != null) {
            for (AzdoPullRequestDto pullRequestDto : azdoPullRequestsDto.getValue()) {
                PullRequest pullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
                pullRequests.add(pullRequest);
            }
        } else {
            logger.error(logContext, "Failed to get open configuration pull requests");
        }
        return pullRequests;
    }

    @Override
    public List<Issue> searchPullRequests(LogContext logContext, String token, String query) {
        return null;
    }

    @Override
    public PullRequest createPullRequest(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
                                         String headBranch, String baseBranch, String title, String body) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        // Both branch names get the "refs/heads/" prefix unconditionally, so callers must pass
        // short names. "refs/heads/x" would become "refs/heads/refs/heads/x".
        AzdoPullRequestDto pullRequestDto = azdoConnector.createPullRequest(logContext, token, collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), "refs/heads/" + headBranch,
                "refs/heads/" + baseBranch, title, body);
        PullRequest createdPullRequest = DtoMapperHandler.getModel(pullRequestDto, PullRequest.class);
        return createdPullRequest;
    }

    @Override
    public void closePullRequest(LogContext logContext, String token,
                                 ScmRepoIdentifiers scmRepoIdentifiers, PullRequest pullRequest) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        AzdoPullRequestDto pullRequestDto = azdoConnector.updatePullRequest(logContext, token, collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), pullRequest.getNumber(),
                pullRequest.getTitle() + " - autoclosed", null, AzdoPullRequestStatusType.ABANDONED);
        if (pullRequestDto == null) {
            logger.error(logContext, "Failed to close pull request number: " + pullRequest.getNumber() + ", repo: " +
                    scmRepoIdentifiers.getFullName());
        }
    }

    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // This must name the same branch that deleteConfigurationBranch deletes,
        // "lorlerix/configure", or status lookups and cleanup drift apart.
        String configBranchName = "refs/heads/lorlerix/configure";
        AzdoPullRequestsDto azdoPullRequestsDto = azdoConnector.getPullRequests(logContext, scmToken, collectionName, owner,
                repoName, AzdoPullRequestStatusType.ALL, null, configBranchName);
        if (azdoPullRequestsDto == null || azdoPullRequestsDto.getValue() == null || azdoPullRequestsDto.getValue().isEmpty()) {
            return PullRequestStatus.NOT_EXISTS;
        }
        // Only the first pull request returned for the configuration branch is inspected, so the
        // result reflects whatever order the connector returns.
        AzdoPullRequestDto pullRequest = azdoPullRequestsDto.getValue().get(0);
        String pullRequestStatus = pullRequest.getStatus();
        if (AzdoPullRequestStatusType.ACTIVE.getValue().equals(pullRequestStatus)) {
            return PullRequestStatus.OPEN;
        } else if (AzdoPullRequestStatusType.COMPLETED.getValue().equals(pullRequestStatus)) {
            return PullRequestStatus.MERGED;
        } else if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
            return PullRequestStatus.CLOSED;
        } else {
            // abandoned automatically by closePullRequest
            return PullRequestStatus.NOT_EXISTS;
        }
    }

    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String prId,
                                             CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
        String collectionName = getCollectionName(logContext, token, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        Pair<String, AzdoPullRequestCheckStatusType> prStatus = getPullRequestStatusByCheckRun(logContext, checkRun, checkRunName, repoSettings);
        AzdoPullRequestCheckStatusType statusType = prStatus.getValue();
        String checkName = prStatus.getKey();

        String commitUrl = null;
        // When the check run has no details URL, the link falls back to the web URL of the latest
        // commit. If any lookup returns nothing, no target URL is set.
        if (StringUtils.isBlankOrWhitespace(checkRun.getDetailsUrl())) {
            // Only one commit is requested, and it is treated as the latest commit of the pull
            // request.
            AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, token, collectionName, projectName, repoName, prId, 1);
            if (commits != null && commits.getValue() != null && !commits.getValue().isEmpty()) {
                String lastPrCommitId = commits.getValue().get(0).getCommitId();
                AzdoCommitDto lastPrCommitDto = azdoConnector.getCommit(logContext, token, collectionName, projectName, repoName, lastPrCommitId);
                if (lastPrCommitDto != null) {
                    commitUrl = lastPrCommitDto.getRemoteUrl();
                }
            }
        } else {
            commitUrl = checkRun.getDetailsUrl();
        }

        // The previous status with the same check name is removed first, so the pull request shows
        // one status per check instead of one per run.
        removeOldPullRequestCheckStatus(logContext, token, collectionName, projectName, repoName, prId, checkName);

        AzdoCreatePRStatusDto createPRStatusDto = new AzdoCreatePRStatusDto();
        createPRStatusDto.setState(statusType.getValue());
        createPRStatusDto.setDescription(checkRunName);
        createPRStatusDto.setContext(new AzdoContextDto(repoSettings.isUseLorleRixCheckNames() ? "LorleRix" :
                "Mend", checkName));
        if (commitUrl != null) {
            createPRStatusDto.setTargetUrl(commitUrl.trim().replace(" ", "%20"));
        }
        AzdoPullRequestIterationsDto iterationsDto = azdoConnector.getPullRequestIterations(logContext, token, collectionName, projectName, repoName, prId);
        if (iterationsDto != null && iterationsDto.getValue() != null && !iterationsDto.getValue().isEmpty()) {
            // The highest iteration id is taken as the latest push. With no iterations, the status
            // is posted without an iteration id.
            Integer iterationId = iterationsDto.getValue().stream().map(AzdoPullRequestIterationDto::getId).max(Integer::compareTo).orElse(null);
            if (iterationId != null) {
                logger.info(logContext, "Found latest iteration id: " + iterationId + " for PR: " + prId);
                createPRStatusDto.setIterationId(iterationId);
            }
        }
        azdoConnector.createPullRequestStatus(logContext, token, collectionName, projectName, repoName, prId, createPRStatusDto);
    }

    @Override
    public void createProjectWebhook(LogContext logContext, String token,
                                     ScmRepoIdentifiers scmRepoIdentifiers) {
    }

    @Override
    public List<String> getSupportedWebhookTypes() {
        return supportedWebhookTypes;
    }

}
