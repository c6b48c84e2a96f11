package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitFileDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitInfoDto;
import com.valsanor.bolt.gh.connector.dto.GhCompareResultDto;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeItemDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * Source-control service backed by GhConnector. Most methods return null, false or an empty list
 * when the connector returns nothing, rather than throwing.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {
    private GhConnector ghConnector;

    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNewName;

    private String licenseViolationLabelName;
    private String licenseViolationLabelNewName;

    private String iacViolationLabelName;
    private String iacViolationLabelNewName;

    private String configErrorLabelName;
    private String configErrorLabelNewName;

    /**
     * Hours after which a queued or in-progress check run is treated as stuck.
     */
    private int lastCheckRunTimeoutInHours;

    /**
     * Holds success flags with file contents, keyed by owner, repo, branch and path. It is used
     * only for repositories where shouldCacheGlobalSettings is true.
     */
    private Cache<Pair> globalSettingsFileContentsCache;
    /**
     * Lifetime used only for entries cached after a 403 response.
     */
    private int enhancedCaching403Ttl;

    @Override
    public CheckRun getLastCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        RepositorySettings repoSettings, String commitId, boolean includeInProgress, String pullRequestId,
        String baseBranchCommit) {
        String oldestCommitId = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        if (StringUtils.isNotBlankOrWhitespace(pullRequestId)) {
            // One commit is requested. Its sha marks where the pull request starts, and the search
            // never goes past it.
            List<GhCommitInfoDto> pullRequestFirstCommit = ghConnector.getPullRequestCommits(logContext, scmToken,
                owner, repoName, pullRequestId, 1);
            if (pullRequestFirstCommit != null && !pullRequestFirstCommit.isEmpty()) {
                oldestCommitId = pullRequestFirstCommit.get(0).getSha();
            }
        }
        int commitsSearched = 0;
        String lastCommit = commitId;

        // Cutoff for stuck runs. With lastCheckRunTimeoutInHours at 24, a queued or in-progress
        // run started 24 hours ago or earlier is skipped, and older commits are searched instead.
        Date yesterday = DateTimeUtils.subtractHoursFromCurrentDate(lastCheckRunTimeoutInHours);
        // Each page is fetched starting at lastCommit, which is listed again and skipped below. A
        // page of zero or one entries therefore has nothing new and ends the search.
        // commitsSearched also counts that repeated entry.
        while (commitsSearched < maxCommitsToSearch) {
            List<GhCommitInfoDto> commits = ghConnector.getCommits(logContext, scmToken, owner, repoName, lastCommit);
            if (commits == null || commits.isEmpty() || commits.size() == 1) {
                break;
            }
            for (GhCommitInfoDto commitInfo : commits) {
                commitsSearched++;
                String currentCommitId = commitInfo.getSha();
                // Reaching the base branch commit means the search has left the new work, and
                // there is nothing to report.
                if (currentCommitId.equals(baseBranchCommit)) {
                    return null;
                }
                // The commit passed in as commitId is never inspected itself; only its ancestors
                // are. If the repeated commit is the pull request's first commit, it was already
                // inspected on the previous page, so the search stops.
                if (currentCommitId.equals(lastCommit)) {
                    if (currentCommitId.equals(oldestCommitId)) {
                        return null;
                    }
                    continue;
                }
                // Only runs whose name equals this exact string count, chosen per repository
                // setting.
                String checkRunName = repoSettings.isUseLorleRixCheckNames() ? "LorleRix Security Check"
                    : "Mend Security Check";
                GhCheckRunSearchDto commitCheckRuns = ghConnector.getCommitCheckRuns(logContext, scmToken, owner,
                    repoName, currentCommitId, checkRunName);

                if (commitCheckRuns != null && commitCheckRuns.getCheck_runs() != null) {
                    for (GhCheckRunDto commitCheckRun : commitCheckRuns.getCheck_runs()) {
                        if (checkRunName.equals(commitCheckRun.getName())) {
                            String startedAtStr = commitCheckRun.getStarted_at();
                            Date startedAtDate = DateTimeUtils.parseDate(startedAtStr, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                            // When includeInProgress is false, queued and in-progress runs fall
                            // through to the completed branch, fail it and are skipped. A run with
                            // a null start date counts as live.
                            if (includeInProgress && ("queued".equals(commitCheckRun.getStatus())
                                || "in_progress".equals(commitCheckRun.getStatus()))) {
                                if (startedAtDate != null && !startedAtDate.after(yesterday)) {
                                    logger.warn(logContext, "Check run stuck in progress - skipping. Check run id: "
                                        + commitCheckRun.getId() + ", commit id: " + currentCommitId + ", started at: "
                                        + startedAtStr);
                                } else {
                                    return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
                                }
                            } else if ("completed".equals(commitCheckRun.getStatus())
                                && !"neutral".equals(commitCheckRun.getConclusion())) {
                                return DtoMapperHandler.getModel(commitCheckRun, CheckRun.class);
                            }
                        }
                    }
                }

                // The next page starts from the last commit actually inspected.
                lastCommit = currentCommitId;
                // The pull request's first commit has been inspected, and anything older belongs
                // outside the pull request.
                if (currentCommitId.equals(oldestCommitId)) {
                    return null;
                }

            }

        }
        return null;

    }

    @Override
    public CheckRun updateCheckRun(LogContext ctx, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        RepositorySettings repoSettings, String commitId, String checkRunId, CheckRunMarkdownType checkRunType,
        CheckRunExtraData data) {

        // A disabled type yields an empty CheckRun rather than null, so callers can tell
        // "disabled" apart from a failed update.
        if (isCheckRunDisabled(checkRunType, repoSettings)) {
            return new CheckRun();
        }

        CheckRun checkRun = null;
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        try {
            logger.info(ctx,
                "Updating check run. Type: " + checkRunType.getClass().getSimpleName() + "." + checkRunType);

            if (StringUtils.isBlanks(checkRunId, owner, repoName)) {
                logger.info(ctx, "Missing check run id " + checkRunId + " or owner " + owner + " or repo " + repoName +
                    " , skipping update");
                return null;
            }

            GhCheckRunDto checkRunDto = ghConnector.getSingleCheckRun(ctx, token, owner, repoName, checkRunId);

            if (checkRunDto != null) {
                prepareCheckRunData(ctx, checkRunDto, token, scmRepoIdentifiers, commitId, checkRunType,
                    data, repoSettings);

                // prepareCheckRunData must leave an output on the dto. A blank summary stops the
                // update before anything is sent.
                if (StringUtils.isBlank(checkRunDto.getOutput().getSummary())) {
                    logger.error(ctx,
                        "Unable to update check run to completed status, unable to create required check run markdown");
                    return null;
                }

                checkRunDto = ghConnector.updateCheckRun(ctx, token, owner, repoName, checkRunId, checkRunDto);
                if (checkRunDto != null) {
                    checkRun = DtoMapperHandler.getModel(checkRunDto, CheckRun.class);
                    logger.info(ctx, "Finished updating check run");
                } else {
                    logger.error(ctx, "Failed to update GH CheckRun.");
                }
            } else {
                logger.error(ctx, "Unable to update check run, can't extract the existing check run");
            }
        } catch (Exception e) {
            logger.error(ctx, "Unable to update check run, due to an unexpected error", e);
        }
        return checkRun;
    }


    @Override
    public Commit getLastCommit(LogContext logContext, String scmToken,
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers) {
        Commit commit = null;
        String scmProject = scmRepoBranchIdentifiers.getOwnerName();
        String repository = scmRepoBranchIdentifiers.getRepoName();
        String branch = scmRepoBranchIdentifiers.getBranchName();
        GhCommitDto commitDtc = ghConnector.getLastCommit(logContext, scmToken, scmProject, repository, branch);
        if (commitDtc != null) {
            commit = DtoMapperHandler.getModel(commitDtc, Commit.class);
        }
        return commit;
    }

    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken,
        ScmRepoIdentifiers scmRepoIdentifiers, String commitId, Collection<String> baseBranches) {

        Commit commit = null;
        String baseBranchName = null;
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }

        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        // Without base branches the repository's default branch is used. It is added to the
        // collection that was passed in.
        if (baseBranches.isEmpty()) {
            Repository repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
            baseBranches.add(repository.getDefaultBranch());
        }
        Date latestDate = null;
        //in order to find the latest common commit with any base branch we need to loop all and compare date
        for (String baseBranch : baseBranches) {
            GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, commitId,
                baseBranch);
            if (compareResult != null && compareResult.getMerge_base_commit() != null
                && compareResult.getMerge_base_commit().getCommit() != null
                && compareResult.getMerge_base_commit().getCommit().getCommitter() != null
                && compareResult.getMerge_base_commit().getCommit().getCommitter().getDate() != null) {
                if (commitId.equals(compareResult.getMerge_base_commit().getSha())) {
                    logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                }
                Date commitDate = DateTimeUtils.parseDate(
                    compareResult.getMerge_base_commit().getCommit().getCommitter().getDate(),
                    "yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The first complete result is always taken, and a later one replaces it only with
                // a strictly later merge-base date. For example, 10:00 on branch A and 12:00 on
                // branch B picks B. Equal dates keep the branch seen first. An unparsable first
                // date leaves latestDate null, so the next result replaces it.
                if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
                    // update values to the first one or to new value
                    commit = new Commit();
                    commit.setBaseBranchName(baseBranch);
                    commit.setId(compareResult.getMerge_base_commit().getSha());
                    commit.setUrl(compareResult.getMerge_base_commit().getCommit().getUrl());
                    commit.setBehindBy(compareResult.getBehind_by());
                    latestDate = commitDate;
                    baseBranchName = baseBranch;
                }
            }
        }
        // Both values are null when no branch produced a merge base with a committer date.
        return new Pair<>(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken,
        ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, branchName,
            commitId);
        if (compareResult == null) {
            return false;
        }
        String compareStatus = compareResult.getStatus();
        // The compare runs from branchName to commitId. "behind" or "identical" means the commit
        // is already reachable from the branch head. A failed compare reports false.
        return "behind".equals(compareStatus) || "identical".equals(compareStatus);
    }

    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        String commitId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhCommitInfoDto commitInfoDto = ghConnector.getCommit(logContext, scmToken, owner, repoName, commitId);
        if (commitInfoDto != null) {
            // The commit info is converted to a commit dto before mapping, because only that type
            // is mapped to Commit here.
            return DtoMapperHandler.getModel(GhCommitDto.from(commitInfoDto), Commit.class);
        } else {
            logger.error(logContext, "Failed to get commit: " + commitId);
            return null;
        }
    }

    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
        String treeId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();
        GhTreeDto tree = ghConnector.getTree(logContext, scmToken, owner, repoName, treeId);
        List<TreeItem> result = new ArrayList<>();
        // A missing tree yields an empty list.
        if (tree != null && tree.getTree() != null) {
            for (GhTreeItemDto item : tree.getTree()) {
                result.add(DtoMapperHandler.getModel(item, TreeItem.class));
            }
        }
        return result;
    }

    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        String filename) {
        GhSearchFilesDto files = ghConnector.findFiles(logContext, token, scmRepoIdentifiers.getOwnerName(),
            scmRepoIdentifiers.getRepoName(), filename);
        List<TreeItem> foundFiles = new ArrayList<>();
        // A null or zero total count yields an empty list, never null.
        if (files != null && files.getTotal_count() != null && files.getTotal_count() > 0) {
            for (GhSearchFileDto item : files.getItems()) {
                TreeItem file = new TreeItem(item.getName(), item.getPath(), null, null, item.getSha(),
                    item.getUrl());
                foundFiles.add(file);
            }
        } else {
            logger.info(logContext, filename + " isn't part of the repository");
        }
        return foundFiles;
    }

    @Override
    public boolean createFile(LogContext logContext, String token, FileRequestParams params) {
        // Content is encoded as UTF-8, then Base64, so "hi" is sent as "aGk=".
        String fileContent64Encoded = Base64.getEncoder()
            .encodeToString(params.getContent().getBytes(StandardCharsets.UTF_8));
        GhCreateFileDto request = new GhCreateFileDto(params.getCommitMsg(), fileContent64Encoded);
        request.setBranch(params.getBranch());
        GhFileDto ghFileDto = ghConnector.createFile(logContext, token, params.getOwner(), params.getRepository(),
            params.getPath(), request);
        // Success requires the response to carry a commit sha, not just a non-null body.
        return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
    }

    @Override
    public boolean updateFile(LogContext logContext, String token, FileRequestParams params) {
        // The update needs the file's current sha on the target branch. If the file is missing
        // there, nothing is written and false is returned.
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(),
            params.getRepository(), params.getPath(), params.getBranch());
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            String fileContent64Encoded = Base64.getEncoder()
                .encodeToString(params.getContent().getBytes(StandardCharsets.UTF_8));
            GhUpdateFileDto request = new GhUpdateFileDto(params.getCommitMsg(), fileContent64Encoded,
                fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.updateFile(logContext, token, params.getOwner(), params.getRepository(),
                params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    @Override
    public boolean deleteFile(LogContext logContext, String token, FileRequestParams params) {
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(),
            params.getRepository(), params.getPath(), null);
        // Deletion needs the file's current sha. No file or a blank sha means no request and
        // false.
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            GhDeleteFileDto request = new GhDeleteFileDto(params.getCommitMsg(), fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.deleteFile(logContext, token, params.getOwner(), params.getRepository(),
                params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String token, FileRequestParams params) {
        Pair<String, String> response;
        int retryCount = 0;
        boolean shouldRetry;
        String ownerName = params.getOwner();
        String repoName = params.getRepository();
        String branchName = params.getBranch();
        String filePath = params.getPath();

        boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);
        String cacheKey = null;
        if (shouldCacheResponse) {
            // Get value from cache
            cacheKey = buildRepoFileCacheKey(ownerName, repoName, branchName, filePath);
            // A hit returns immediately, even a cached 403 whose flag is false, so the connector
            // is not called at all while the entry lives.
            Pair<Boolean, String> cachedValue = globalSettingsFileContentsCache.get(logContext, cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }
        }
        // retry while the response is neither a success, a 404 nor a 403
        do {
            response = ghConnector.getFileContent(logContext, token, ownerName, repoName, filePath, branchName);
            retryCount++;
            // Retries continue until the status starts with "2" or is exactly "404" or "403". With
            // getFileRetries at 2 there are at most three calls and two sleeps, because no sleep
            // follows the final attempt. The connector must return a pair with a non-null status
            // key.
            shouldRetry = !response.getKey().startsWith("2") && !response.getKey().equals("404")
                && !response.getKey().equals("403");
            if (shouldRetry && retryCount <= getFileRetries) {
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }
        } while (shouldRetry && retryCount <= getFileRetries);

        // A 404 counts as success, so an absent file is a valid answer and gets cached like a
        // found one. A 403 is a failure but is still cached below, with its own TTL. Any other
        // failure is never cached, so the next call retries.
        boolean success = response.getKey().startsWith("2") || response.getKey().equals("404");
        Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());

        if (shouldCacheResponse) {
            if (success) {
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal);
            } else if (response.getKey().equals("403")) {
                globalSettingsFileContentsCache.put(logContext, cacheKey, retVal, enhancedCaching403Ttl);
            }
        }
        return retVal;
    }

    @Override
    public String getBlobContents(LogContext logContext, String scmToken, FileRequestParams params) {
        /*
        Steps:
            1) Get commit info to find the commit files
            2) Extract file sha by filename/path
            3) Get blob contents
        */
        GhCommitInfoDto commit = ghConnector.getCommit(logContext, scmToken, params.getOwner(), params.getRepository(),
            params.getCommitId());
        if (commit != null && commit.getFiles() != null) {
            String fileSha = null;
            // The path must equal the committed filename exactly. There is no break, so the last
            // match wins.
            for (GhCommitFileDto committedFile : commit.getFiles()) {
                if (params.getPath().equals(committedFile.getFilename())) {
                    fileSha = committedFile.getSha();
                }
            }
            // A file that was not touched by this commit has no entry, so nothing is fetched.
            if (fileSha == null) {
                logger.info(logContext, "Failed to find file in commit: " + params.getPath());
                return null;

            }
            return ghConnector.getBlobContents(logContext, scmToken, params.getOwner(), params.getRepository(),
                fileSha);
        } else {
            logger.info(logContext, "Commit empty or has no files");
            return null;
        }

    }

    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        String userEmail = null;
        List<GhEmailDto> emailsDto = ghConnector.getUserEmail(logContext, scmToken);
        if (emailsDto != null && !emailsDto.isEmpty()) {
            // Only called with a non-empty list; otherwise the result stays null.
            userEmail = getPrimaryEmail(emailsDto);
        } else {
            logger.error(logContext, "Failed to extract user email from GH response.");
        }
        return userEmail;
    }

    @Override
    public Account getUserByName(LogContext logContext, String token, String name) {
        Account scmAccount = null;
        GhAccountDto ghAccountDto = ghConnector.getUserByName(logContext, token, name);
        if (ghAccountDto != null) {
            scmAccount = DtoMapperHandler.getModel(ghAccountDto, Account.class);
        } else {
            logger.error(logContext, "Failed to extract user from GH response.");
        }
        return scmAccount;
    }

    @Override
    public User getConnectedUser(LogContext logContext, String scmToken) {
        return null;
    }

    @Override
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers,
        String fromCommitId, String toCommitId) {
        return null;
    }

    @Override
    public String getSecurityVulnerabilityLabelName() {
        return vulnerabilityLabelName;
    }

    @Override
    public String getNewSecurityVulnerabilityLabelName() {
        return vulnerabilityLabelNewName;
    }

    @Override
    public String getLicenseViolationLabelName() {
        return licenseViolationLabelName;
    }

    @Override
    public String getNewLicenseViolationLabelName() {
        return licenseViolationLabelNewName;
    }

    @Override
    public String getConfigErrorLabelName() {
        return configErrorLabelName;
    }

    @Override
    public String getNewConfigErrorLabelName() {
        return configErrorLabelNewName;
    }

    @Override
    public String getIaCViolationLabelName() {
        return iacViolationLabelName;
    }

    @Override
    public String getNewIaCViolationLabelName() {
        return iacViolationLabelNewName;
    }

    @Override
    public String getMaintenanceNoticeLabelName() {
        return null;
    }

    @Override
    public String getNewMaintenanceNoticeLabelName() {
        return null;
    }
}
