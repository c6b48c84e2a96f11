package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhAppDto;
import com.valsanor.bolt.gh.connector.dto.GhBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.dto.GhRequiredStatusChecksDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.gh.service.body.comments.markdown.SastCommentMarkdown;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequestStatus;
import com.valsanor.bolt.model.gh.Webhook;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.markdown.comment.CommentPublishModel;
import com.valsanor.bolt.model.markdown.issue.IssuePublishModel;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.markdown.Markdown;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class GhServiceImpl extends ScmService implements ScmWebhookService {
    private GhConnector ghConnector;
    private int numberOfIssuesToRemoveFromLongCheckRun;
    private int numberOfAlertsToRemoveFromLongIssue;
    private Cache<GhLabelDto> labelCache;
    private Cache<String> checkRunCache;

    @Override
    public PullRequestStatus getLatestConfigurationFilePullRequestStatus(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Only the newest pull request from the configuration head branch is fetched, in any
        // state.
        List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBranch(logContext, scmToken,
                owner, repoName, "all", "lorlerix/configure", 1);

        if (pullRequests == null || pullRequests.isEmpty()) {
            return PullRequestStatus.NOT_EXISTS;
        }

        GhPullRequestDto pullRequest = pullRequests.get(0);
        // Order matters: an open PR wins, then any PR with a merge time. A closed PR whose title
        // ends in " - autoclosed" counts as if none existed, so it does not block a new one.
        if (pullRequest.getState().equals("open")) {
            return PullRequestStatus.OPEN;
        } else if (pullRequest.getMerged_at() != null) {
            return PullRequestStatus.MERGED;
        } else if (!pullRequest.getTitle().endsWith(" - autoclosed")) {
            return PullRequestStatus.CLOSED;
        } else {
            return PullRequestStatus.NOT_EXISTS;
        }
    }

    @Override
    public void updatePullRequestCheckStatus(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            String prId, CheckRun checkRun, String checkRunName, RepositorySettings repoSettings) {
        // Not implemented for GitHub
    }

    @Override
    public List<Commit> getPullRequestCommits(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String prId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Every commit in the list is fetched again through getCommit, so each commit costs one
        // extra request.
        return ghConnector.getPullRequestCommits(logContext, token, owner, repoName, prId, 10).stream()
                .map(commitDto -> getCommit(logContext, token, scmRepoIdentifiers, commitDto.getSha())).toList();
    }

    @Override
    public Branch createBranch(LogContext logContext, String scmToken,
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String commitId) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        // Creating a ref takes the full "refs/heads/" name, while the lookup in doesBranchExist
        // takes the path under "refs/". The two prefixes must not be swapped.
        String fullBranchName = "refs/heads/" + branchName;
        GhRefDto referenceDto = ghConnector.createReference(logContext, scmToken, owner, repoName, fullBranchName,
                commitId);
        return DtoMapperHandler.getModel(referenceDto, Branch.class);
    }

    @Override
    public boolean doesBranchExist(LogContext logContext, String scmToken,
            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String owner = scmRepoBranchIdentifiers.getOwnerName();
        String repoName = scmRepoBranchIdentifiers.getRepoName();
        String branchName = scmRepoBranchIdentifiers.getBranchName();

        GhRefDto referenceDto = ghConnector.getReference(logContext, scmToken, owner, repoName, "heads/" + branchName);
        // A missing branch is reported by the connector as null; there is no separate error path.
        return referenceDto != null;
    }

    @Override
    public void createProjectWebhook(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers) {

    }

    @Override
    public List<String> getSupportedWebhookTypes() {
        return null;
    }

    @Override
    public Map<String, List<Webhook>> getWebhooks(LogContext logContext, String scmToken,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return null;
    }

    @Override
    public boolean createWebhooks(LogContext logContext, String token,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return true;
    }

    @Override
    public boolean createWebhook(LogContext logContext, String scmToken, String collectionName, String projectId,
            String webhookType) {
        return true;
    }

    @Override
    public void deleteWebhook(LogContext logContext, String scmToken, String collectionName, String webhookId) {

    }

    @Override
    public void deleteAllWebhooks(LogContext logContext, String token,
            ScmOwnerIdentifiers scmOwnerIdentifiers) {

    }

    @Override
    public boolean doesProjectWebhookExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        return true;
    }

    @Override
    public void updateBranchProtection(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, List<String> branches, List<String> rules) {

        // One read and one write per branch. An empty branch list makes no calls.
        for (String branch : branches) {
            GhUpdateBranchProtectionDto request = new GhUpdateBranchProtectionDto();
            String owner = scmRepoIdentifiers.getOwnerName();
            String repositoryName = scmRepoIdentifiers.getRepoName();

            GhBranchProtectionDto response = ghConnector.getBranchProtectionRules(logContext, token, owner,
                    repositoryName, branch);
            GhRequiredStatusChecksDto checks;
            // When the branch already has required status checks, the new rules are merged in
            // without duplicates. The existing enforce_admins value is kept, so it is not reset by
            // this update.
            if (response != null && response.getRequired_status_checks() != null
                    && response.getRequired_status_checks().getContexts() != null) {
                checks = response.getRequired_status_checks();
                for (String rule : rules) {
                    if (!checks.getContexts().contains(rule)) {
                        checks.getContexts().add(rule);
                    }
                }
                request.setEnforce_admins(response.getEnforce_admins().isEnabled());
            } else {
                // With no existing checks, the rules become the whole context list, and strict
                // mode is off.
                checks = new GhRequiredStatusChecksDto();
                checks.setContexts(rules);
                checks.setStrict(false);
            }
            request.setRequired_status_checks(checks);
            ghConnector.updateBranchProtectionRules(logContext, token, owner, repositoryName, branch, request);
        }
    }

    @Override
    public void removeBranchProtection(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            List<String> branches, List<String> rules) {
    }

    @Override
    public String getSecurityDashboardJobIdByCommitIdAndBranchName(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        return null;
    }

    @Override
    public void runCICDJob(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String jobId) {
    }

    @Override
    public String getSecurityDashboard(LogContext logContext, List<Alert> alerts) {
        return null;
    }

    @Override
    public Map<String, String> getAppPermissions(LogContext logContext, String ghAppId, String secretName) {
        Map<String, String> permissions = new HashMap<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        // An unknown app gives an empty map rather than null.
        if (app != null) {
            permissions = app.getPermissions();
        }
        return permissions;
    }

    @Override
    public Set<String> getAppEvents(LogContext logContext, String ghAppId, String secretName) {
        Set<String> events = new HashSet<>();
        GhAppDto app = ghConnector.getGhApp(logContext, ghAppId, secretName);
        // An unknown app gives an empty set rather than null.
        if (app != null) {
            events = app.getEvents();
        }
        return events;
    }

    @Override
    public void cacheCheckRunRetry(LogContext logContext, String checkRunId) {
        // The "GHC_" prefix must match the one in getCheckRunRetryCache, or cached retries are
        // never found.
        checkRunCache.put(logContext, "GHC_" + checkRunId, checkRunId);
    }

    @Override
    public String getCheckRunRetryCache(LogContext logContext, String checkRunId) {
        return checkRunCache.get(logContext, "GHC_" + checkRunId);
    }

    @Override
    public void updateComments(LogContext ctx, String token, ScmRepoBranchIdentifiers scmRepoIdentifiers,
            String baseBranch, String commitId, List<CommentPublishModel> comments) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        try {
            String headBranchName = scmRepoIdentifiers.getBranchName();
            List<GhPullRequestDto> pullRequests = ghConnector.getPullRequestsByStateAndHeadBaseBranch(ctx, token, owner,
                    repoName, "open", headBranchName, baseBranch);
            // Only the first open pull request between the head and base branches is used. With
            // none, the method returns before any comment is deleted or posted.
            String pullNumber = Stream.ofNullable(pullRequests).flatMap(Collection::stream).findFirst()
                    .map(GhPullRequestDto::getNumber).orElse("");
            if (ObjectUtils.isEmpty(pullNumber)) {
                logger.warn(ctx, "Pull request number is empty");
                return;
            }

            List<GhCommentDto> existingComments = ghConnector.getPullRequestComments(ctx, token, owner, repoName,
                    pullNumber);
            // Earlier comments carrying this heading are deleted first, so each run leaves one
            // current set instead of stacking duplicates.
            Stream.ofNullable(existingComments)
                    .flatMap(Collection::stream)
                    .filter(comment -> comment.getBody().contains("# Mend Code Security Check"))
                    .forEach(existingComment -> ghConnector.deletePullRequestComment(ctx, token, owner, repoName,
                            existingComment.getId()));

            comments.forEach(comment -> {
                GhCreatePullRequestCommentDto commentDto = new GhCreatePullRequestCommentDto();
                // The factory is expected to return a SastCommentMarkdown for a comment model. Any
                // other type throws and ends up in the catch below.
                SastCommentMarkdown markdown = (SastCommentMarkdown) markdownFactory.getMarkdown(comment, jsonSerializer);
                commentDto.setBody(markdown.createMarkdown());
                // Each comment is attached to the given commit, file path and line rather than to
                // the pull request as a whole.
                commentDto.setCommit_id(commitId);
                commentDto.setPath(comment.getPath());
                commentDto.setLine(comment.getLine());
                ghConnector.createPullRequestComment(ctx, token, owner, repoName, pullNumber, commentDto);
            });
        } catch (Exception e) {
            logger.error(ctx, "Unable to update comments, due to an unexpected error", e);
        }
    }

    @Override
    public void updateComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId, String body) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhUpdatePullRequestCommentDto update = GhUpdatePullRequestCommentDto
                .builder()
                .body(body)
                .build();

        ghConnector.updatePullRequestComment(ctx, token, owner, repoName, commentId, update);
    }

    @Override
    public void deleteComment(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commentId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        ghConnector.deletePullRequestComment(ctx, token, owner, repoName, commentId);
    }

    private String limitMarkdownLength(LogContext logContext, IssuePublishModel issueModel, String issueBody, long filterLimit) {
        int counter = 0;
        int numberOfAlertsToIgnore = 0;

        // Rebuilds the body with more alerts left out until it is at most 65034 characters or the
        // ignore count reaches filterLimit. Each pass renders from the full model again; the count
        // is not added to the last result. With numberOfAlertsToRemoveFromLongIssue = 20, pass 1
        // ignores 20 alerts and pass 2 ignores 40.
        while (issueBody != null && issueBody.length() > 65034 && numberOfAlertsToIgnore < filterLimit) {
            counter += 1;
            numberOfAlertsToIgnore = counter * numberOfAlertsToRemoveFromLongIssue;
            logger.warn(logContext, "Issue too long: " + issueBody.length() + ". retry: " + counter);
            issueModel.setNumberOfAlertsToIgnore(numberOfAlertsToIgnore);
            Markdown markdown = markdownFactory.getMarkdown(issueModel, jsonSerializer);
            issueBody = markdown.createMarkdown();
        }
        return issueBody;
    }

    private Label createLabelHelper(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, GhLabelDto request) {
        Label result = null;
        // Commas are removed because label filters are passed as one comma-joined string, so a
        // comma would split the name into two labels.
        if (request.getName().contains(",")) {
            String sanitized = request.getName().replace(",", "");
            request.setName(sanitized);
        }
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        // The cached entry for the sanitized name is dropped whether or not creation succeeded, so
        // the next read goes to the server.
        labelCache.remove(logContext, buildLabelCacheKey(owner, repository, request.getName()));
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    private List<Issue> getIssueHelper(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, Map<String, String> issueTypeFilterParams, String repoNameLabel) {
        List<Issue> issues = new ArrayList<>();
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // The caller's filter map is copied so that adding the repository label does not change
        // it.
        Map<String, String> filterParams = new HashMap<>();
        filterParams.putAll(issueTypeFilterParams);

        if (StringUtils.isNotBlankOrWhitespace(repoNameLabel)) {
            if (filterParams.containsKey("labels")) {
                String labelsString = filterParams.get("labels");
                // The repository label is added to any labels already in the filter, not put in
                // their place.
                List<String> labelsList = new ArrayList<>(Arrays.asList(labelsString.split(",")));
                labelsList.add(repoNameLabel);
                filterParams.put("labels", String.join(",", labelsList));
            } else {
                filterParams.put("labels", repoNameLabel);
            }
        }

        List<GhIssueDto> issuesDto = ghConnector.getIssues(logContext, scmToken, owner, repoName, filterParams);
        // A null response gives an empty list after logging, so callers cannot tell a failure from
        // no issues.
        if (issuesDto != null) {
            for (GhIssueDto ghIssue : issuesDto) {
                Issue issue = DtoMapperHandler.getModel(ghIssue, Issue.class);
                issues.add(issue);
            }
        } else {
            logger.error(logContext, "Failed to extract user from GH response.");
        }
        return issues;
    }

    private String getUserDomain(LogContext logContext, String scmToken, GhAccountDto user) {
        String userEmail = user.getEmail();
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            // A blank email on the account triggers one lookup by login.
            GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, scmToken, user.getLogin());
            if (ghAccountDto != null) {
                userEmail = ghAccountDto.getEmail();
            }
        }

        String userDomain;
        if (StringUtils.isBlankOrWhitespace(userEmail)) {
            userDomain = "empty";
        } else {
            String[] parts = userEmail.split("@");
            if (parts.length != 2) {
                userDomain = "invalid";
            } else {
                userDomain = parts[1].toLowerCase().trim();
            }
        }

        return userDomain;
    }

    private void prepareCheckRunData(LogContext ctx, GhCheckRunDto checkRunDto, String token,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, CheckRunMarkdownType checkRunType,
            CheckRunExtraData data, RepositorySettings repoSettings) {

        boolean addWsInfo = shouldAddWsInfo(ctx, repoSettings, data);
        // When shouldAddWsInfo returns false, the project token is cleared from data before any
        // model is built. The summary therefore never carries it.
        if (!addWsInfo && data != null) {
            data.setProjectToken(null);
        }

        ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
        String originRepoLabelName = null;

        // checking issue repo name for VulnerabilityCheckRunType and LicenseCheckRunType
        if ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) && repoSettings != null
                && StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);
            originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
        }

        List<Issue> issues = new ArrayList<>();
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            issues.addAll(getVulnerabilityIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            issues.addAll(getLicenseIssues(ctx, token, issueRepoIdentifiers, originRepoLabelName));
        }

        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);

        String checkRunSummary = markdown.createMarkdown();
        int counter = 0;
        // Only these four finding types are shortened. Other types keep their summary whatever its
        // length. The loop stops after 1000 passes, so a summary can still be longer than 65034
        // characters.
        while ((checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES
                || checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS
                || checkRunType == IaCViolationCheckRunType.FOUND_VIOLATIONS
                || checkRunType == SastCheckRunType.FOUND_VULNERABILITIES)
                && checkRunSummary != null
                && checkRunSummary.length() > 65034 && counter < 1000) {
            counter += 1;
            logger.warn(ctx, "CheckRun too long: " + checkRunSummary.length() + ". retry: " + counter);
            // The ignore count grows in steps of numberOfIssuesToRemoveFromLongCheckRun and is
            // applied to a fresh model each time. With a step of 5, pass 1 ignores 5 and pass 3
            // ignores 15.
            data.setNumberOfAlertsToIgnore(counter * numberOfIssuesToRemoveFromLongCheckRun);
            checkRunModel = CheckRunModelFactory.getCheckRunModel(ctx, checkRunType, data, issues, repoSettings);
            markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
            checkRunSummary = markdown.createMarkdown();
        }

        checkRunDto.setName(markdown.getName());
        checkRunDto.getOutput().setTitle(markdown.getTitle());
        checkRunDto.getOutput().setSummary(checkRunSummary);
        checkRunDto.setHead_sha(commitId);
        checkRunDto.setStatus(markdown.getStatus());
        String conclusion = markdown.getConclusion();
        // Markdown gives the default conclusion. Dependency and IaC types can be overridden per
        // branch and settings, SAST findings are decided by their own rules, and a SAST initial
        // scan is always neutral.
        if (checkRunType instanceof VulnerabilityCheckRunType || checkRunType instanceof LicenseCheckRunType
                || checkRunType instanceof IaCViolationCheckRunType) {
            String branchName = data != null ? data.getBranchName() : "";
            conclusion = decideConclusion(conclusion, checkRunType, repoSettings, branchName, data);
        } else if (checkRunType == SastCheckRunType.FOUND_VULNERABILITIES) {
            conclusion = decideConclusionSAST(data, repoSettings);
        } else if (checkRunType == SastCheckRunType.INITIAL_SCAN) {
            conclusion = "neutral";
        }
        checkRunDto.setConclusion(conclusion);

        // A run whose conclusion ends up null is sent without a completion time, even if the DTO
        // carried one from before.
        if (conclusion == null && checkRunDto.getCompleted_at() != null) {
            checkRunDto.setCompleted_at(null);
        }

        // The details link goes to the configuration file in the scanned repository, not the issue
        // repository. It is set only when the file lookup returns a non-blank URL.
        if (checkRunType == VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN) {
            GlobalSettings globalSettings = getGlobalSettings(ctx, token, scmRepoIdentifiers);
            String owner = scmRepoIdentifiers.getOwnerName();
            String repoName = scmRepoIdentifiers.getRepoName();
            GhFileContentsDto confFileContents = ghConnector.getFile(ctx, token, owner,
                    repoName, globalSettings.getRepoConfigFileName(), null);
            if (confFileContents != null && StringUtils.isNotBlank(confFileContents.getHtml_url())) {
                checkRunDto.setDetails_url(confFileContents.getHtml_url());
            }
        }
    }

}
