package com.valsanor.bolt.gh.service;
import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.GhRenameLabelDTO;
import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitFileDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitInfoDto;
import com.valsanor.bolt.gh.connector.dto.GhCompareResultDto;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelsDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFileDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeItemDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.gh.service.mapper.DtoMapperHandler;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.TreeItem;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.ScmWebhookService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * GitHub implementation of the SCM service. It holds the configured names, colors and descriptions
 * for the labels it creates, and caches label lookups and global settings file contents.
 */
public class GhServiceImpl extends ScmService implements ScmWebhookService {
    private GhConnector ghConnector;
    private String vulnerabilityLabelDescription;
    private String vulnerabilityLabelName;
    private String vulnerabilityLabelNewName;
    private String vulnerabilityLabelColor;
    private String licenseViolationLabelDescription;
    private String licenseViolationLabelName;
    private String licenseViolationLabelNewName;
    private String licenseViolationLabelColor;
    private String iacViolationLabelDescription;
    private String iacViolationLabelName;
    private String iacViolationLabelNewName;
    private String iacViolationLabelColor;
    private String configErrorLabelDescription;
    private String configErrorLabelName;
    private String configErrorLabelNewName;
    private String configErrorLabelColor;
    private String issueRepoOriginLabelColor;
    private String issueRepoOriginLabelDescription;
    private String sastVulnerabilityLabelName;
    private String sastVulnerabilityLabelNewName;
    private String sastVulnerabilityLabelColor;
    private String sastVulnerabilityLabelDescription;
    private EnhancedCachingSettings enhancedCachingSettings;
    private Cache<GhLabelDto> labelCache;
    private Cache<Pair> globalSettingsFileContentsCache;
    private int enhancedCaching403Ttl;

    /**
     * Finds the most recent merge base of commitId with any of the base branches, judged by
     * committer date. It returns (branch name, commit), or (null, null) when no comparison yields
     * a dated merge base. An empty non-null baseBranches collection passed by the caller gets the
     * default branch added to it.
     */
    @Override
    public Pair<String, Commit> getCommonCommitWithBaseBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                              String commitId, Collection<String> baseBranches) {
        Commit commit = null;
        String baseBranchName = null;
        if (baseBranches == null) {
            baseBranches = new HashSet<>();
        }
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        // Load default branch only when none is specified.
        if (baseBranches.isEmpty()) {
            // get repository to get default branch.
            Repository repository = getRepository(logContext, scmToken, scmRepoIdentifiers);
            baseBranches.add(repository.getDefaultBranch());
        }

        // Look for the most recent common ancestor commit among all base branches.
        Date latestDate = null;
        for (String baseBranch : baseBranches) {
            GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, commitId, baseBranch);
            if (compareResult != null && compareResult.getMerge_base_commit() != null) {
                if (compareResult.getMerge_base_commit().getCommit() != null
                        && compareResult.getMerge_base_commit().getCommit().getCommitter() != null
                        && compareResult.getMerge_base_commit().getCommit().getCommitter().getDate() != null) {
                    // A merge base equal to commitId means the commit is already contained in that
                    // base branch. It is still considered like any other result.
                    if (commitId.equals(compareResult.getMerge_base_commit().getSha())) {
                        logger.info(logContext, "Base branch commit is same as commitId: " + commitId);
                    }
                    // Committer dates are parsed as UTC ISO timestamps, for example
                    // 2020-01-02T03:04:05Z. Any other shape makes parseDate's result decide the
                    // comparison below.
                    Date commitDate = DateTimeUtils.parseDate(compareResult.getMerge_base_commit().getCommit().getCommitter().getDate(),
                            "yyyy-MM-dd'T'HH:mm:ss'Z'");
                    // The first qualifying branch is always taken while latestDate is null, even
                    // when its date fails to parse. Later branches replace it only with a strictly
                    // later date, so on a tie the branch met first in iteration order wins.
                    if (latestDate == null || (commitDate != null && commitDate.after(latestDate))) {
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
        }
        return new Pair<>(baseBranchName, commit);
    }

    @Override
    public boolean doesCommitExistInBranch(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                           String branchName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhCompareResultDto compareResult = ghConnector.compareRefs(logContext, scmToken, owner, repoName, branchName, commitId);
        if (compareResult == null) {
            return false;
        }
        // Only "behind" or "identical" count as the commit being contained in the branch. "ahead"
        // or "diverged" gives false, as does a failed comparison.
        String compareStatus = compareResult.getStatus();
        return "behind".equals(compareStatus) || "identical".equals(compareStatus);
    }

    /**
     * Returns null when the connector yields nothing, after logging the commit id.
     */
    @Override
    public Commit getCommit(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhCommitInfoDto commitInfoDto = ghConnector.getCommit(logContext, scmToken, owner, repoName, commitId);
        if (commitInfoDto != null) {
            GhCommitDto commitDto = GhCommitDto.from(commitInfoDto);
            return DtoMapperHandler.getModel(commitDto, Commit.class);
        }
        logger.error(logContext, "Failed to get commit: " + commitId);
        return null;
    }

    /**
     * Returns an empty list, never null, when the tree or its items are missing.
     */
    @Override
    public List<TreeItem> getTreeItems(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, String treeId) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repoName = scmRepoIdentifiers.getRepoName();

        GhTreeDto tree = ghConnector.getTree(logContext, scmToken, owner, repoName, treeId);
        List<TreeItem> result = new ArrayList<>();
        if (tree != null && tree.getTree() != null) {
            for (GhTreeItemDto item : tree.getTree()) {
                result.add(DtoMapperHandler.getModel(item, TreeItem.class));
            }
        }

        return result;
    }

    /**
     * Performs a file search in GitHub.
     */
    @Override
    public List<TreeItem> findFiles(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String filename) {
        GhSearchFilesDto files = ghConnector.findFiles(logContext, token, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), filename);
        List<TreeItem> foundFiles = new ArrayList<>();
        // A null or zero total_count is treated as the file not being in the repository, and an
        // empty list is returned.
        if (files != null && files.getTotal_count() != null && files.getTotal_count().intValue() > 0) {
            for (GhSearchFileDto item : files.getItems()) {
                TreeItem file = new TreeItem(item.getName(), item.getPath(), null, null, item.getSha(), item.getUrl());
                foundFiles.add(file);
            }
        } else {
            logger.info(logContext, filename + " isn't part of the repository");
        }
        return foundFiles;
    }

    @Override
    public boolean createFile(LogContext logContext, String token, FileRequestParams params) {
        // The contents API takes Base64. getBytes() uses the platform default charset, so
        // non-ASCII content depends on the JVM encoding.
        String fileContent64Encoded = Base64.getEncoder().encodeToString(params.getContent().getBytes());
        GhCreateFileDto request = new GhCreateFileDto(params.getCommitMsg(), fileContent64Encoded);
        request.setBranch(params.getBranch());
        GhFileDto ghFileDto = ghConnector.createFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
        // A write counts as done only when the response carries a commit sha. A null response or
        // missing commit gives false.
        return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
    }

    @Override
    public boolean updateFile(LogContext logContext, String token, FileRequestParams params) {
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), params.getBranch());

        // Updating requires the current blob sha of the file on the same branch. If the file does
        // not exist or has no sha, nothing is written and false is returned, since no file is
        // created.
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            String fileContent64Encoded = Base64.getEncoder().encodeToString(params.getContent().getBytes());
            GhUpdateFileDto request = new GhUpdateFileDto(params.getCommitMsg(), fileContent64Encoded, fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.updateFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }

        return false;
    }

    @Override
    public boolean deleteFile(LogContext logContext, String token, FileRequestParams params) {
        GhFileContentsDto fileContents = ghConnector.getFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), null);
        // Deleting also needs the existing blob sha. A missing file returns false without a delete
        // call.
        if (fileContents != null && StringUtils.isNotBlank(fileContents.getSha())) {
            GhDeleteFileDto request = new GhDeleteFileDto(params.getCommitMsg(), fileContents.getSha());
            request.setBranch(params.getBranch());
            GhFileDto ghFileDto = ghConnector.deleteFile(logContext, token, params.getOwner(), params.getRepository(), params.getPath(), request);
            return ghFileDto != null && ghFileDto.getCommit() != null && ghFileDto.getCommit().getSha() != null;
        }
        return false;
    }

    @Override
    public Pair<Boolean, String> getFileContent(LogContext logContext, String token, FileRequestParams params) {
        int retryCount = 0;
        String ownerName = params.getOwner();
        String repoName = params.getRepository();
        String branchName = params.getBranch();
        String filePath = params.getPath();
        boolean shouldCacheResponse = shouldCacheGlobalSettings(repoName);

        String cacheKey = null;
        // The key covers owner, repo, branch and path, so the same file on another branch is a
        // separate entry. A hit returns the stored pair without any API call.
        if (shouldCacheResponse) {
            cacheKey = buildRepoFileCacheKey(ownerName, repoName, branchName, filePath);
            Pair<Boolean, String> cachedValue = globalSettingsFileContentsCache.get(logContext, cacheKey);
            if (cachedValue != null) {
                return cachedValue;
            }
        }
        Pair<String, String> response;
        boolean shouldRetry;

        do {
            response = ghConnector.getFileContent(logContext, token, ownerName, repoName, filePath, branchName);
            retryCount++;
            // Retry on any status code not starting with 2, except 404 and 403.
            shouldRetry = !response.getKey().startsWith("2") && !response.getKey().equals("404") && !response.getKey().equals("403");

            // The loop makes at most getFileRetries + 1 calls and sleeps only when another call
            // follows. For example, with getFileRetries = 2 a failing path makes 3 calls with 2
            // sleeps between them.
            if (shouldRetry && retryCount <= getFileRetries) {
                // sleep a bit
                logger.info(logContext, "Failed to get file contents. Retry #" + retryCount);
                try {
                    Thread.sleep(sleepBetweenGetFileRetries);
                } catch (Exception ex) {
                    logger.warn(logContext, "sleep failed. Retry #" + retryCount);
                }
            }

        } while (shouldRetry && retryCount <= getFileRetries);

        // A 404 counts as success, so a missing file is a valid answer carrying whatever value the
        // connector returned for it, rather than an error.
        boolean success = response.getKey().startsWith("2") || response.getKey().equals("404");
        Pair<Boolean, String> retVal = new Pair<>(success, response.getValue());

        // Successes (including 404) are cached with the default TTL and 403 with
        // enhancedCaching403Ttl. Other failures are never cached, so the next call hits the API
        // again.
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
        GhCommitInfoDto commit =
                ghConnector.getCommit(logContext, scmToken, params.getOwner(), params.getRepository(),
                        params.getCommitId());
        if (commit == null || commit.getFiles() == null) {
            logger.info(logContext, "Commit empty or has no files");
            return null;
        }
        String fileSha = null;
        // There is no break, so if several entries share the path, the last one's sha is used.
        // Only files changed in this commit are listed, so an unchanged path yields null.
        for (GhCommitFileDto committedFile : commit.getFiles()) {
            if (params.getPath().equals(committedFile.getFilename())) {
                fileSha = committedFile.getSha();
            }
        }
        if (fileSha == null) {
            logger.info(logContext, "Failed to find file in commit: " + params.getPath());
            return null;
        }
        return ghConnector.getBlobContents(logContext, scmToken, params.getOwner(), params.getRepository(), fileSha);
    }

    /**
     * Returns null when the API gives no emails. Otherwise getPrimaryEmail chooses among them.
     */
    @Override
    public String getUserEmail(LogContext logContext, String scmToken) {
        String userEmail = null;
        List<GhEmailDto> emailsDto = ghConnector.getUserEmail(logContext, scmToken);
        if (emailsDto != null && !emailsDto.isEmpty()) {
            userEmail = getPrimaryEmail(emailsDto);
        } else {
            logger.error(logContext, "Failed to extract user email from GH response.");
        }

        return userEmail;
    }

    /**
     * Returns null after logging when the user lookup yields nothing.
     */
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
    public Commit getChanges(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String fromCommitId,
                             String toCommitId) {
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

    @Override
    public String getSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelName;
    }

    @Override
    public String getNewSastVulnerabilityLabelName() {
        return sastVulnerabilityLabelNewName;
    }

    /**
     * The label is created under the "new" name. The same holds for the other typed create methods
     * below, while the getters expose both the old and new names. A failed create logs and returns
     * null.
     */
    @Override
    public Label createSecurityVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        Label result = null;
        GhLabelDto request = new GhLabelDto(vulnerabilityLabelNewName, vulnerabilityLabelColor, vulnerabilityLabelDescription);
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();

        final GhLabelDto response = ghConnector.createLabel(logContext, token, owner, repository, request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }
        return result;
    }

    @Override
    public Label createLicenseViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(licenseViolationLabelNewName, licenseViolationLabelColor, licenseViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createIaCViolationLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(iacViolationLabelNewName, iacViolationLabelColor, iacViolationLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createConfigErrorLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(configErrorLabelNewName, configErrorLabelColor, configErrorLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    /**
     * The label name is the issueRepoOrigin value supplied by the caller. Only its color and
     * description come from configuration.
     */
    @Override
    public Label createIssueRepoOriginLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueRepoOrigin) {
        GhLabelDto request = new GhLabelDto(issueRepoOrigin, issueRepoOriginLabelColor, issueRepoOriginLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createSastVulnerabilityLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers) {
        GhLabelDto request = new GhLabelDto(sastVulnerabilityLabelNewName, sastVulnerabilityLabelColor, sastVulnerabilityLabelDescription);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, Label label) {
        Label result = null;

        GhLabelDto request = new GhLabelDto(label.getName(), label.getColor(), label.getDescription());
        final GhLabelDto response = ghConnector.createLabel(logContext, token, label.getOwner(), label.getRepository(), request);
        if (response != null) {
            result = DtoMapperHandler.getModel(response, Label.class);
        } else {
            logger.error(logContext, "Failed to create GH Label '" + request.getName() + "'");
        }

        return result;
    }

    @Override
    public void deleteLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();

        ghConnector.deleteLabel(logContext, token, owner, repository, name);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name,
                             String description, String color) {
        GhLabelDto request = new GhLabelDto(name, color, description);
        return createLabelHelper(logContext, token, scmRepoIdentifiers, request);
    }

    @Override
    public Label createLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        // Labels created by name alone get a fixed description and a color given as six hex digits
        // without a leading '#'.
        return createLabel(logContext, token, scmRepoIdentifiers, name, "Custom label for issues opened by Acme Scanner", "636363");
    }

    /**
     * The path taken depends on enhancedCachingSettings.shouldCacheLabels(), and the result is
     * true only when a label came back.
     */
    @Override
    public boolean isLabelExist(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String name) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelDto label;

        if (enhancedCachingSettings.shouldCacheLabels()) {
            label = getLabelWithCaching(logContext, token, owner, repository, name);
        } else {
            label = ghConnector.getLabel(logContext, token, owner, repository, name);
        }

        return label != null;
    }

    /**
     * Only found labels are cached, so a label created after a miss is seen on the next check. A
     * cached label keeps being reported as existing after deletion until its entry expires.
     */
    private GhLabelDto getLabelWithCaching(LogContext logContext, String scmToken, String ownerName, String repoName, String name) {
        String cacheKey = buildLabelCacheKey(ownerName, repoName, name);

        GhLabelDto response = labelCache.get(logContext, cacheKey);
        if (response == null) {
            response = ghConnector.getLabel(logContext, scmToken, ownerName, repoName, name);
            if (response != null) {
                labelCache.put(logContext, cacheKey, response);
            }
        }

        return response;
    }

    @Override
    public void renameLabel(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String oldName, String newName) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        // Only the new name is sent; the label is addressed by oldName.
        GhRenameLabelDTO ghRenameLabelDTO = new GhRenameLabelDTO(newName);
        ghConnector.renameLabel(logContext, token, owner, repository, oldName, ghRenameLabelDTO);
    }

    /**
     * The given names are sent to the issue identified by issueNumber in one call.
     */
    @Override
    public void addLabels(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String issueNumber, List<String> labels) {
        String owner = scmRepoIdentifiers.getOwnerName();
        String repository = scmRepoIdentifiers.getRepoName();
        GhLabelsDto ghLabelsDto = new GhLabelsDto();
        ghLabelsDto.setLabels(labels);
        ghConnector.addLabels(logContext, token, owner, repository, issueNumber, ghLabelsDto);
    }

    @Override
    public String getDefaultBranch(ScmLogContext logContext, String scmToken, String repoFullName) {
        // repoFullName must be exactly "owner/repo". A blank value, one without a slash or one
        // with extra segments skips the lookup and falls back to "master". So does a missing
        // repository or a blank default branch.
        if (StringUtils.isNotBlank(repoFullName)) {
            String[] repoIdentifiers = repoFullName.split("/");
            if (repoIdentifiers.length == 2) {
                Repository repository = getRepository(logContext, scmToken,
                        new ScmRepoIdentifiers(repoIdentifiers[0], repoIdentifiers[1]));
                if (repository != null && StringUtils.isNotBlank(repository.getDefaultBranch())) {
                    return repository.getDefaultBranch();
                } else if (repository != null) {
                    logger.warn(logContext, "defaultBranch name is empty for repository: " + repository.getFullName());
                }
            }
        }
        return "master";
    }

}
