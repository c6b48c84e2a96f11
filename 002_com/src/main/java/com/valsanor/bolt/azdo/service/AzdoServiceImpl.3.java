package com.valsanor.bolt.azdo.service;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitStatusDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoCommitsDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiffDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoDiscussionCommentDto;
import com.valsanor.bolt.azdo.connector.dto.AzdoRepositoryDto;
import com.valsanor.bolt.azdo.connector.impl.AzdoConnectorImpl;
import com.valsanor.bolt.azdo.connector.impl.AzdoPullRequestCheckStatusType;
import com.valsanor.bolt.azdo.connector.impl.AzdoVersionDescriptorType;
import com.valsanor.bolt.azdo.service.body.checks.markdown.CheckRunMarkdown;
import com.valsanor.bolt.azdo.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.markdown.checkrun.CheckRunModelFactory;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunPublishModel;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private final AzdoConnectorImpl azdoConnector;
    private final Cache<com.valsanor.common.utils.Pair> fileContentCache;
    private EnhancedCachingSettings enhancedCachingSettings;


    @Override
    public String getScaDocLinkByScmName() {
        return "<a href=\"https://docs.scanvendor.example/bundle/integrations/page/installation_for_azure_repos.html#Scan-Settings-(scanSettings)\">the documentation</a> for more details. ";
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId) {
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, VulnerabilityCheckRunType.IN_PROGRESS, null);
    }

    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        // A disabled type returns an empty CheckRun, not null. Callers can tell "disabled" apart
        // from the null returned on failure below.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }
        logger.info(logContext,
                "Creating check run as commit comment. "
                        + "Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType);
        // This check runs after the disabled check, so disabled types never need a commit id.
        if (StringUtils.isBlankOrWhitespace(commitId)) {
            logger.error(logContext, "Unable to create a check run without a head commit");
            return null;
        }
        List<Issue> scmIssues = new ArrayList<>();
        boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, extraData);
        // Without WS info, the project token is cleared on the caller's extraData before the
        // markdown model is built. The cleared value stays on that object after this call.
        if (!addWsInfo && extraData != null) {
            extraData.setProjectToken(null);
        }

        // Only these two types fetch issues. All other types build their markdown from an empty
        // issue list.
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            scmIssues.addAll(getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            scmIssues.addAll(getLicenseIssues(logContext, scmToken, scmRepoIdentifiers));
        }

        CheckRunPublishModel checkRunModel = CheckRunModelFactory.getCheckRunModel(
                logContext, checkRunType, extraData, scmIssues, repoSettings);

        CheckRunMarkdown markdown = (CheckRunMarkdown) markdownFactory.getMarkdown(checkRunModel, null);
        AzdoCommitStatusDto commitStatusDto = markdown.getCommitStatusDto();
        String checkRunSummary = markdown.createMarkdown();

        // A blank summary stops here, before any comment or commit status is written.
        if (StringUtils.isBlankOrWhitespace(checkRunSummary)) {
            logger.error(logContext, "Unable to update check run, failed to create required markdown");
            return null;
        }
        // Only vulnerability models are shortened. Other check run markdown is posted at full
        // length.
        if (checkRunModel instanceof VulnerabilityCheckRunPublishModel) {
            checkRunSummary = limitCheckrunMarkdownLength(logContext, (VulnerabilityCheckRunPublishModel) checkRunModel, checkRunSummary);
        }
        String hiddenHeaderName = markdown.getCommentHiddenHeaderName();
        AzdoPullRequestCheckStatusType pullRequestCheckStatus = markdown.getPullRequestCheckStatus();
        // The hidden header name decides which existing discussion comment is updated. A repeat
        // call for the same commit and type reuses that comment.
        AzdoDiscussionCommentDto azdoDiscussionCommentDto = updateOrCreateCheckRunComment(logContext, scmToken, scmRepoIdentifiers, commitId, checkRunSummary, hiddenHeaderName, pullRequestCheckStatus);
        CheckRun checkRun = null;
        CheckRun discussionCheckRun = DtoMapperHandler.getModel(azdoDiscussionCommentDto, CheckRun.class);
        // Markdown types without a commit status DTO produce only the discussion comment.
        if (commitStatusDto != null) {
            String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
            // The target URL uses the status context name as checkType, so the context must be set
            // by the markdown.
            commitStatusDto.setTargetUrl(String.format("https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s",
                    collectionName,
                    scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(),
                    commitId,
                    commitStatusDto.getContext().getName()));
            AzdoCommitStatusDto newCommitStatus = azdoConnector.createCommitStatus(logContext, scmToken,
                    collectionName,
                    scmRepoIdentifiers.getOwnerName(),
                    scmRepoIdentifiers.getRepoName(),
                    commitId,
                    commitStatusDto);
            checkRun = DtoMapperHandler.getModel(newCommitStatus, CheckRun.class);
        }
        // A check run from the commit status is preferred. It takes its output from the discussion
        // comment. The comment alone is used only when the markdown gives no status DTO or the
        // status mapping yields null.
        if (checkRun == null) {
            checkRun = discussionCheckRun;
        } else if (discussionCheckRun != null) {
            checkRun.setOutput(discussionCheckRun.getOutput());
        }
        return checkRun;
    }

    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunId) {

        // checkRunId is ignored. The check run is found by its name, which depends on the
        // repository's naming setting.
        return getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
    }

    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, String checkRunName) {
        // The project and repository ids from the repository lookup are needed for the lookup by
        // name. Owner and repo names are not enough.
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();
        return getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, commitId, checkRunName);
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        int commitsSearched = 0;
        String lastCommit = commitId;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        while (commitsSearched < maxCommitsToSearch) {
            AzdoVersionDescriptorType azdoVersionDescriptorType;
            // A 40-character id is taken as a full commit hash. Anything else, including null, is
            // passed as a branch name, so short hashes are looked up as branches.
            if (lastCommit != null && lastCommit.length() == 40) {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.COMMIT;
            } else {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.BRANCH;
            }
            AzdoCommitsDto commits =
                    azdoConnector.getCommits(logContext, scmToken, collectionName, owner, repoName, azdoVersionDescriptorType, lastCommit, 35);
            // Each page starts at lastCommit and includes it. A page of one or fewer entries means
            // nothing older is left to inspect.
            if (commits == null || commits.getValue() == null || commits.getValue().size() <= 1) {
                // we didn't find the current commit in the repo or no commits after the current one so no need to search anymore
                return null;
            }

            for (AzdoCommitDto commitInfo : commits.getValue()) {
                // The counter includes the skipped start commit and is checked only between pages.
                // A search can therefore look at up to 34 commits past maxCommitsToSearch.
                commitsSearched++;
                String currentCommitId = commitInfo.getCommitId();
                if (currentCommitId.equals(lastCommit)) {
                    // we skip the current commit
                    continue;
                }
                CheckRun checkRun = getCheckRunByName(logContext,
                        scmToken,
                        collectionName,
                        projectId,
                        repoId,
                        currentCommitId,
                        repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
                if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                    return checkRun;
                }
                // After the loop, lastCommit holds the oldest commit seen, so the next page starts
                // there and skips it again at the top.
                lastCommit = currentCommitId;
            }
        }
        return null;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        AzdoCommitsDto latestPrCommit = azdoConnector.getPullRequestCommits(logContext, scmToken, collectionName, owner, repoName, pullRequestId, 1);
        if (latestPrCommit == null || latestPrCommit.getValue() == null) {
            return null;
        }
        // The page size of 1 is meant to give only the latest PR commit.
        String latestCommitId = latestPrCommit.getValue().get(0).getCommitId();
        CheckRun checkRun = getCheckRunByName(logContext,
                scmToken,
                collectionName,
                projectId,
                repoId,
                latestCommitId,
                repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
        // A null check run on the latest PR commit is returned as null rather than triggering the
        // wider search.
        if (checkRun == null || isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
            return checkRun;
        }
        AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, scmToken, collectionName, owner, repoName, pullRequestId, null);
        if (commits == null || commits.getValue() == null) {
            return null;
        }

        // The full list includes the latest commit again, so it is looked up a second time.
        for (AzdoCommitDto commitInfo : commits.getValue()) {
            String currentCommitId = commitInfo.getCommitId();
            checkRun = getCheckRunByName(logContext,
                    scmToken,
                    collectionName,
                    projectId,
                    repoId,
                    currentCommitId,
                    repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
            if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                return checkRun;
            }
        }
        // This is reached only when no PR commit had a qualifying check run. A completed,
        // successful result is then reported for the latest commit.
        CheckRun defaultCheckRun = new CheckRun();
        // no earlier commit had a relevant check run, so report the latest PR commit as successful
        defaultCheckRun.setHeadSha(latestCommitId);
        defaultCheckRun.setConclusion(CheckRunConclusionType.SUCCESS);
        defaultCheckRun.setStatus(CheckRunStatusType.COMPLETED);
        return defaultCheckRun;
    }

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId, String baseBranchCommit) {
        // This overload always returns null.
        return null;
    }

    @Override
    public CheckRun updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   RepositorySettings repoSettings, String commitId, String checkRunId,
                                   CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {
        // There is no separate update path and checkRunId is not used. Calling create again
        // updates the existing comment through its hidden header.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType, extraData);
    }

    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        // The branch name is the starting point. A page size of 1 returns only the branch head.
        AzdoCommitsDto azdoCommitsDto = azdoConnector.getCommits(logContext, scmToken, collectionName, scmRepoBranchIdentifiers.getOwnerName(), scmRepoBranchIdentifiers.getRepoName(), scmRepoBranchIdentifiers.getBranchName(), 1);
        // A missing response or an empty branch gives null.
        if (azdoCommitsDto == null || azdoCommitsDto.getValue() == null || azdoCommitsDto.getValue().isEmpty()) {
            return null;
        }
        AzdoCommitDto azdoCommitDto = azdoCommitsDto.getValue().get(0);
        return DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
    }

    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        // A null collection is replaced so the default-branch fallback below can add to it.
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // With no base branches given, the repository's default branch is used. It is added into
        // the collection passed in.
        if (baseBranches.isEmpty()) {
            AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            baseBranches.add(repository.getDefaultBranch());
        }
        Date latestDate = null;
        for (String baseBranch : baseBranches) {
            AzdoDiffDto compareResult =
                    azdoConnector.getDiff(logContext, scmToken, collectionName, owner, repoName, baseBranch, AzdoVersionDescriptorType.BRANCH, commitId, AzdoVersionDescriptorType.COMMIT);
            if (compareResult == null || compareResult.getCommonCommit() == null) {
                continue;
            }
            String commonCommit = compareResult.getCommonCommit();
            // A common commit equal to commitId is only logged. It is still a valid candidate.
            if (commitId.equals(commonCommit)) {
                logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
            }
            AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, owner, repoName, commonCommit);
            if (azdoCommitDto == null || azdoCommitDto.getCommitter() == null || azdoCommitDto.getCommitter().getDate() == null) {
                continue;
            }
            // The committer date must be a UTC timestamp ending in a literal Z, such as
            // 2020-01-02T03:04:05Z. Any other form is left to DateTimeUtils.parseDate.
            Date commitDate = DateTimeUtils.parseDate(azdoCommitDto.getCommitter().getDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The first branch with a readable committer date is always taken, even if its date
            // fails to parse. After that, a branch replaces it only when its common commit is
            // strictly later. The result is the branch whose merge base is newest.
            if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
                commit.setBaseBranchName(baseBranch);
                latestDate = commitDate;
                baseBranchName = baseBranch;
            }
        }
        return new Pair<>(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoDiffDto compareResult =
                azdoConnector.getDiff(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), branchName, AzdoVersionDescriptorType.BRANCH, commitId, AzdoVersionDescriptorType.COMMIT);
        // Returns false when the diff call returns null. Otherwise it returns true only if the
        // diff reports a positive ahead count.
        return compareResult != null && compareResult.getAheadCount() > 0;
    }

    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId);
        Commit commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        return commit;
    }

    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        // This always returns null. No tree lookup is done for this SCM.
        return null;
    }

    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String filename) {
        // This always returns null. No file search is done for this SCM.
        return null;
    }

    @Override
    public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers repoBranchIdentifiers, String filePath) {
        // Nothing is removed unless global settings caching is enabled.
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            // No token is passed to resolve the collection name from its id.
            String collectionName = getCollectionName(logContext, null, repoBranchIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear file contents cache: failed to get collection name for id: " + repoBranchIdentifiers.getCollectionId());
                return;
            }
            // This key must be built from the same five parts, in the same order, as when the
            // content was cached. Otherwise the entry is not removed.
            String cacheKey = buildRepoFileCacheKey(collectionName, repoBranchIdentifiers.getOwnerName(), repoBranchIdentifiers.getRepoName(), repoBranchIdentifiers.getBranchName(), filePath);
            fileContentCache.remove(logContext, cacheKey);
        }
    }
}
