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
import com.valsanor.bolt.azdo.service.snapshot.CheckRunSnapshotPublisher;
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

/**
 * This class provides functionality for operations against Azure DevOps SCM platform.
 */
public class AzdoServiceImpl extends ScmService implements ScmWebhookService {

    private final AzdoConnectorImpl azdoConnector;

    private final Cache<Pair> fileContentCache;

    private final CheckRunSnapshotPublisher snapshotPublisher;

    private EnhancedCachingSettings enhancedCachingSettings;

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun createCheckRun(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings, String commitId,
            CheckRunMarkdownType checkRunType, CheckRunExtraData extraData) {

        // A disabled check type yields an empty CheckRun, unlike the null returned below for a
        // blank commit or blank markdown.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        logger.info(logContext, "Creating check run as commit comment. Type: " + checkRunType.getClass().getSimpleName() + '.' + checkRunType);

        if (StringUtils.isBlankOrWhitespace(commitId)) {
            logger.error(logContext, "Unable to create a check run without a head commit");
            return null;
        }

        List<Issue> scmIssues = new ArrayList<>();
        boolean addWsInfo = shouldAddWsInfo(logContext, repoSettings, extraData);
        // This clears the project token on the caller's extraData object, so the caller sees the
        // change after this returns.
        if (!addWsInfo && extraData != null) {
            extraData.setProjectToken(null);
        }
        if (checkRunType == VulnerabilityCheckRunType.FOUND_VULNERABILITIES) {
            scmIssues.addAll(getVulnerabilityIssues(logContext, scmToken, scmRepoIdentifiers));
        } else if (checkRunType == LicenseCheckRunType.FOUND_VIOLATIONS) {
            scmIssues.addAll(getLicenseIssues(logContext, scmToken, scmRepoIdentifiers));
        }

        CheckRunPublishModel checkRunModel
                = CheckRunModelFactory.getCheckRunModel(logContext, checkRunType, extraData, scmIssues, repoSettings);

        // Assumes the factory returns a CheckRunMarkdown for this platform; any other type throws
        // ClassCastException here.
        CheckRunMarkdown markdown = (CheckRunMarkdown) super.markdownFactory.getMarkdown(checkRunModel, null);

        AzdoCommitStatusDto commitStatusDto = markdown.getCommitStatusDto();
        String checkRunSummary = markdown.createMarkdown();

        if (StringUtils.isBlankOrWhitespace(checkRunSummary)) {
            logger.error(logContext, "Unable to update check run, failed to create required markdown");
            return null;
        }

        // The length limit is applied only to vulnerability models, and only after the blank check
        // above.
        if (checkRunModel instanceof VulnerabilityCheckRunPublishModel) {
            checkRunSummary = limitCheckrunMarkdownLength(logContext, (VulnerabilityCheckRunPublishModel) checkRunModel, checkRunSummary);
        }

        String hiddenHeaderName = markdown.getCommentHiddenHeaderName();
        AzdoPullRequestCheckStatusType pullRequestCheckStatus = markdown.getPullRequestCheckStatus();

        // OAuth tokens never write the discussion comment; the commit status and snapshot can
        // still be published.
        boolean writeComment = !isOauthToken(logContext, scmToken);
        boolean publishSnapshot = isSnapshotPublishingActive();

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        boolean extensionLinks = usesExtensionLinks(logContext, scmToken);
        // The installation lookup runs only when extension links are in use, because of the
        // short-circuit.
        boolean extensionInstalled = extensionLinks && isExtensionInstalled(logContext, scmToken, collectionName, scmRepoIdentifiers.getCollectionId());

        // The repository is fetched only when the comment, the snapshot or the installed-extension
        // link needs it; otherwise it stays null and the link gets a null repository id.
        AzdoRepositoryDto repository = (writeComment || publishSnapshot || extensionInstalled) ? getRepository(logContext, scmToken, collectionName, scmRepoIdentifiers.getOwnerName(),
                scmRepoIdentifiers.getRepoName()) : null;

        AzdoDiscussionCommentDto azdoDiscussionCommentDto = writeComment ? updateOrCreateCheckRunComment(logContext, scmToken, collectionName,
                repository, commitId, checkRunSummary, hiddenHeaderName, pullRequestCheckStatus) : null;

        CheckRun checkRun = null;
        CheckRun discussionCheckRun = DtoMapperHandler.getModel(azdoDiscussionCommentDto, CheckRun.class);
        // Starts as the pull request check status and is replaced by the commit status state when
        // one exists; this is the state sent with the snapshot.
        String state = pullRequestCheckStatus.getValue();

        if (commitStatusDto != null) {
            state = commitStatusDto.getState();
            String checkType = commitStatusDto.getContext().getName();
            String extensionUrl = extensionLinks ? extensionLink(scmRepoIdentifiers, collectionName, extensionInstalled, repository == null ? null : repository.getId(), commitId, checkType) : null;
            commitStatusDto.setTargetUrl(extensionUrl != null ? extensionUrl : String.format("https://dev.azure.com/%s/%s/_git/%s/commit/%s?checkType=%s", collectionName,
                    scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId, checkType));

            AzdoCommitStatusDto newCommitStatus = azdoConnector.createCommitStatus(logContext, authToken(logContext, scmToken), collectionName,
                    scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId, commitStatusDto);
            checkRun = DtoMapperHandler.getModel(newCommitStatus, CheckRun.class);
        }

        // The commit status result wins when one was created; the discussion comment then supplies
        // only the output text. With neither, null is returned.
        if (checkRun == null) {
            checkRun = discussionCheckRun;
        } else if (discussionCheckRun != null) {
            checkRun.setOutput(discussionCheckRun.getOutput());
        }

        // A snapshot needs the repository id, so it is skipped when the repository could not be
        // resolved.
        if ((publishSnapshot && repository != null)) {
            // The pull request id is null when no extra data was given.
            snapshotPublisher.publish(logContext, scmRepoIdentifiers.getCollectionId(), repository.getId(), commitId, extraData == null ? null : extraData.getPrId(),
                    hiddenHeaderName, state, checkRunSummary);
        }

        return checkRun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunId) {
        // The check name follows the repository setting, so runs published under the other name
        // are not found.
        return getCheckRunByName(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getCheckRunByName(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunName) {

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String projectName = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, projectName, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        return getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, commitId, checkRunName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress) {
        int commitsSearched = 0;
        String lastCommit = commitId;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        // The limit is checked only between pages, so commitsSearched can pass maxCommitsToSearch
        // by up to one page of 35 commits.
        while (commitsSearched < maxCommitsToSearch) {
            AzdoVersionDescriptorType azdoVersionDescriptorType;
            // a full 40-character SHA is looked up as a commit, anything else as a branch
            if(lastCommit != null && lastCommit.length() == 40) {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.COMMIT;
            } else {
                azdoVersionDescriptorType = AzdoVersionDescriptorType.BRANCH;
            }

            // The version type chosen above tells the service whether lastCommit is a commit id or
            // a branch name. Up to 35 commits are asked for per call.
            AzdoCommitsDto commits = azdoConnector.getCommits(logContext, authToken(logContext, scmToken),
                    collectionName, owner, repoName, azdoVersionDescriptorType, lastCommit, Integer.valueOf(35));

            // A page of one commit or fewer holds only the starting commit, so nothing older is
            // left to inspect and the search ends with null.
            if (commits == null || commits.getValue() == null || commits.getValue().size() <= 1) {
                return null;
            }
            for (AzdoCommitDto commitInfo : commits.getValue()) {
                commitsSearched++;
                String currentCommitId = commitInfo.getCommitId();
                //first commit id is same as the target commit
                if (currentCommitId.equals(lastCommit)) {
                    continue;
                }
                CheckRun checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, currentCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

                if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                    return checkRun;
                }

                // The next page starts from the last commit inspected here; it comes back first on
                // that page and is skipped by the equality check above, yet still counted.
                lastCommit = currentCommitId;
            }
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
        String projectId = repositoryDto.getProject().getId();
        String repoId = repositoryDto.getId();

        AzdoCommitsDto latestPrCommit = azdoConnector.getPullRequestCommits(logContext,
                authToken(logContext, scmToken), collectionName, owner, repoName, pullRequestId, 1);

        if (latestPrCommit == null || latestPrCommit.getValue() == null) {
            return null;
        }

        String latestCommitId = latestPrCommit.getValue().get(0).getCommitId();
        CheckRun checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, latestCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

        // When the latest pull request commit has no check run, null is returned at once and the
        // other commits are not searched.
        if (checkRun == null || isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
            return checkRun;
        }

        AzdoCommitsDto commits = azdoConnector.getPullRequestCommits(logContext, authToken(logContext, scmToken),
                collectionName, owner, repoName, pullRequestId, null);

        if (commits == null || commits.getValue() == null) {
            return null;
        }

        // Every pull request commit is inspected, including the latest one already checked above.
        for (AzdoCommitDto commitInfo : commits.getValue()) {
            String currentCommitId = commitInfo.getCommitId();
            checkRun = getCheckRunByName(logContext, scmToken, collectionName, projectId, repoId, currentCommitId, repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");

            if (isCheckRunInProgressOrHasDiffData(logContext, checkRun, includeInProgress)) {
                return checkRun;
            }
        }

        // When no commit qualifies, a completed SUCCESS check run on the latest commit is returned
        // in place of null.
        CheckRun defaultCheckRun = new CheckRun();
        defaultCheckRun.setHeadSha(latestCommitId);
        defaultCheckRun.setConclusion(CheckRunConclusionType.SUCCESS);
        defaultCheckRun.setStatus(CheckRunStatusType.COMPLETED);
        return defaultCheckRun;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId,
            String baseBranchCommit) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CheckRun updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType,
            CheckRunExtraData extraData) {
        // Updating and creating share one path; checkRunId is not passed on.
        return createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType,
                extraData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {

        String collectionName = getCollectionName(logContext, scmToken, scmRepoBranchIdentifiers);
        AzdoCommitsDto azdoCommitsDto = azdoConnector.getCommits(logContext, authToken(logContext, scmToken),
                collectionName, scmRepoBranchIdentifiers.getOwnerName(), scmRepoBranchIdentifiers.getRepoName(),
                scmRepoBranchIdentifiers.getBranchName(), Integer.valueOf(1));

        // A missing or empty commit list yields null.
        if (azdoCommitsDto != null && azdoCommitsDto.getValue() != null && !azdoCommitsDto.getValue().isEmpty()) {
            AzdoCommitDto azdoCommitDto = azdoCommitsDto.getValue().get(0);
            return DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, //NOSONAR
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;

        // A null collection is replaced so the default-branch fallback below can add to it.
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // With no base branches given, the repository's default branch is used. A non-null empty
        // collection from the caller is filled in place.
        if (baseBranches.isEmpty()) {
            AzdoRepositoryDto repositoryDto = getRepository(logContext, scmToken, collectionName, owner, repoName);
            Repository repository = DtoMapperHandler.getModel(repositoryDto, Repository.class);
            baseBranches.add(repository.getDefaultBranch());
        }

        Date latestDate = null;

        for (String baseBranch : baseBranches) {

            AzdoDiffDto compareResult = azdoConnector.getDiff(logContext, authToken(logContext, scmToken),
                    collectionName, owner, repoName, baseBranch, AzdoVersionDescriptorType.BRANCH, commitId,
                    AzdoVersionDescriptorType.COMMIT);

            // Branches with no common commit are skipped. If none qualifies, both values of the
            // returned pair are null.
            if (compareResult != null && compareResult.getCommonCommit() != null) {
                String commonCommit = compareResult.getCommonCommit();//NOSONAR

                // Only logged; a common commit equal to commitId is still taken as a candidate.
                if (commitId.equals(commonCommit)) {
                    logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                }

                AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, scmToken),
                        collectionName, owner, repoName, commonCommit);
                if (azdoCommitDto != null && azdoCommitDto.getCommitter() != null && azdoCommitDto.getCommitter().getDate() != null) {
                    // The pattern expects UTC with a literal 'Z'. A null result still sets the
                    // result for the first dated branch, as described above.
                    Date commitDate = DateTimeUtils.parseDate(azdoCommitDto.getCommitter().getDate(), "yyyy-MM-dd'T'HH:mm:ss'Z'");

                    // The first branch with a committer date always sets the result, even if its
                    // date fails to parse. Later branches replace it only with a strictly later
                    // date, so on a tie the branch met first wins.
                    if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {//NOSONAR
                        commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
                        commit.setBaseBranchName(baseBranch);
                        latestDate = commitDate;
                        baseBranchName = baseBranch;
                    }
                }
            }
        }
        return new Pair<>(baseBranchName, commit);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken,
            ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {

        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoDiffDto compareResult = azdoConnector.getDiff(logContext, authToken(logContext, scmToken), collectionName,
                scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), branchName, AzdoVersionDescriptorType.BRANCH, commitId,
                AzdoVersionDescriptorType.COMMIT);

        // The commit counts as existing when the diff against branchName reports a positive ahead count
        return compareResult != null && compareResult.getAheadCount() > 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId) {
        String collectionName = getCollectionName(logContext, scmToken, scmRepoIdentifiers);
        AzdoCommitDto azdoCommitDto = azdoConnector.getCommit(logContext, authToken(logContext, scmToken),
                collectionName, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), commitId);
        Commit commit = DtoMapperHandler.getModel(azdoCommitDto, Commit.class);
        return commit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String treeId) {
        // Not supported for AzDO
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
            String filename) {
        // Not supported for AzDO
        return null;
    }

    @Override
    public void clearFileContentsCache(LogContext logContext, ScmRepoBranchIdentifiers repoBranchIdentifiers,
            String filePath) {
        // Entries exist only when global settings caching is on, so there is nothing to remove
        // otherwise.
        if (enhancedCachingSettings.shouldCacheGlobalSettings()) {
            // No token is passed; the collection name must be found from the collection id alone,
            // and if it is not found nothing is removed.
            String collectionName = getCollectionName(logContext, null, repoBranchIdentifiers);
            if (collectionName == null) {
                logger.debug(logContext, "Clear file contents cache: failed to get collection name for id: "
                        + repoBranchIdentifiers.getCollectionId());
                return;
            }
            // The key must be built exactly as when the entry was cached, or the removal misses
            // it.
            String cacheKey = buildRepoFileCacheKey(collectionName, repoBranchIdentifiers.getOwnerName(),
                    repoBranchIdentifiers.getRepoName(), repoBranchIdentifiers.getBranchName(), filePath);
            fileContentCache.remove(logContext, cacheKey);
        }
    }
}
