/*
 * Declares the program's GitHub operations, grouped by area: authentication, issues, file
 * contents, labels, checks, pull request comments, app installations, commits, refs, pull
 * requests, branch protection, rate limits and custom properties. Every method except isGitHubCom
 * takes a LogContext first. Credentials arrive as plain strings under distinct parameter names
 * (jwtToken, repoToken, token, appToken, oauthToken), and several installation methods take a
 * jwtToken together with a second token, so each call must get the kind its parameter names.
 * Results come back as Gh DTOs, raw Strings, lists or Pairs.
 */
package com.valsanor.bolt.gh.connector;

import com.valsanor.bolt.gh.connector.dto.GhAccountDto;
import com.valsanor.bolt.gh.connector.dto.GhAppDto;
import com.valsanor.bolt.gh.connector.dto.GhBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunDto;
import com.valsanor.bolt.gh.connector.dto.GhCheckRunSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitDto;
import com.valsanor.bolt.gh.connector.dto.GhCommitInfoDto;
import com.valsanor.bolt.gh.connector.dto.GhCompareResultDto;
import com.valsanor.bolt.gh.connector.dto.GhContributorDto;
import com.valsanor.bolt.gh.connector.dto.GhCustomPropertyDto;
import com.valsanor.bolt.gh.connector.dto.GhEmailDto;
import com.valsanor.bolt.gh.connector.dto.GhErrorsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileContentsDto;
import com.valsanor.bolt.gh.connector.dto.GhFileDto;
import com.valsanor.bolt.gh.connector.dto.GhHeadCommitBranchDto;
import com.valsanor.bolt.gh.connector.dto.GhInstallationDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueDto;
import com.valsanor.bolt.gh.connector.dto.GhIssueSearchDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelDto;
import com.valsanor.bolt.gh.connector.dto.GhLabelsDto;
import com.valsanor.bolt.gh.connector.dto.GhOrganizationDto;
import com.valsanor.bolt.gh.connector.dto.GhPullRequestDto;
import com.valsanor.bolt.gh.connector.dto.GhRateLimitsDto;
import com.valsanor.bolt.gh.connector.dto.GhRefDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoriesDto;
import com.valsanor.bolt.gh.connector.dto.GhRepositoryDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Map;

public interface GhConnector {
    // auth
    List<GhEmailDto> getUserEmail(LogContext logContext, String oauthToken);

    /**
     * Looks a user up by login name with an appToken, a credential name no other method uses.
     */
    GhAccountDto getUserByName(LogContext logContext, String appToken, String userName);

    /**
     * Takes the client id and secret plus the one-time code of an OAuth authorization-code flow
     * and yields the token as a bare String.
     */
    String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code);

    /**
     * Takes an app jwtToken, not a repository token, together with an id and a repository name,
     * and yields a token as a String.
     */
    String getInstallationAccessToken(LogContext logContext, String jwtToken, String id, String repoName);

    // issues
    List<GhIssueDto> getIssues(LogContext logContext, String owner, String repo, String repoToken, Map<String, String> queryParams);

    /**
     * Searches by one raw query string and wraps the hits in GhIssueSearchDto, whereas getIssues
     * takes a map of query parameters and returns a plain list.
     */
    GhIssueSearchDto searchIssues(LogContext logContext, String repoToken, String query);

    /**
     * Returns a Pair of GhErrorsDto and GhIssueDto instead of just the issue, so error details can
     * travel in the return value; updateIssue has the same shape.
     */
    Pair<GhErrorsDto, GhIssueDto> createIssue(LogContext logContext, String owner, String repo, String repoToken, GhCreateIssueDto issue);

    /**
     * Issue numbers are Integer here and in createIssueComment, while pull request numbers are
     * passed as String elsewhere.
     */
    Pair<GhErrorsDto, GhIssueDto> updateIssue(LogContext logContext, String owner, String repo, String repoToken, Integer issueNumber, GhUpdateIssueDto issue);

    GhIssueCommentDto createIssueComment(LogContext logContext, String owner, String repo,  String repoToken, Integer issueNumber, String body);


    // file content
    Pair<String, String> getFileContent(LogContext logContext, String owner, String repo, String repoToken, String filePath, String reference);

    String getBlobContents(LogContext logContext, String owner, String repo, String repoToken, String sha);

    /**
     * Unlike getFileContent, which takes any reference and returns a Pair of Strings, this takes a
     * branch name and returns a contents DTO.
     */
    GhFileContentsDto getFile(LogContext logContext, String owner, String repo, String repoToken, String filePath, String branchName);

    GhFileDto createFile(LogContext logContext, String owner, String repo, String repoToken, String filePath, GhCreateFileDto file);

    GhFileDto updateFile(LogContext logContext, String owner, String repo, String repoToken, String filePath, GhUpdateFileDto file);

    /**
     * Deletion also sends a request DTO, not just the path, and returns the same GhFileDto type as
     * create and update.
     */
    GhFileDto deleteFile(LogContext logContext, String owner, String repo, String repoToken, String filePath, GhDeleteFileDto file);

    GhSearchFilesDto findFiles(LogContext logContext, String owner, String repo, String repoToken, String filePath);

    // labels
    GhLabelDto createLabel(LogContext logContext, String owner, String repo, String repoToken, GhLabelDto label);

    /**
     * Labels are addressed by a name string in delete and get, not by a numeric id.
     */
    void deleteLabel(LogContext logContext, String owner, String repo, String repoToken, String label);

    GhLabelDto getLabel(LogContext logContext, String owner, String repo, String repoToken, String label);

    // repos
    GhRepositoryDto getRepository(LogContext logContext, String owner, String repo, String repoToken);

    // checks
    GhCheckRunDto getSingleCheckRun(LogContext logContext, String owner, String repo, String repoToken, String checkRunId);

    GhCheckRunSearchDto getCommitCheckRuns(LogContext logContext, String owner, String repo, String repoToken, String ref, String filter);

    /**
     * The same GhCheckRunDto type serves as both request body and result, here and in
     * updateCheckRun.
     */
    GhCheckRunDto createCheckRun(LogContext logContext, String owner, String repo, String repoToken, GhCheckRunDto checkRun);

    GhCheckRunDto updateCheckRun(LogContext logContext, String owner, String repo, String repoToken, String checkRunId, GhCheckRunDto checkRun);

    // pull request comments
    void createPullRequestComment(LogContext logContext, String owner, String repo, String repoToken, String pullNumber, GhCreatePullRequestCommentDto comment);

    /**
     * Update and delete address a comment by commentId alone, with no pull request number, while
     * create and list take pullNumber.
     */
    GhCommentDto updatePullRequestComment(LogContext logContext, String owner, String repo, String repoToken, String commentId, GhUpdatePullRequestCommentDto comment);

    void deletePullRequestComment(LogContext logContext, String owner, String repo, String repoToken, String commentId);

    List<GhCommentDto> getPullRequestComments(LogContext logContext, String owner, String repo, String repoToken, String pullNumber);

    /**
     * Returns a raw String instead of DTOs and takes a parameter named token rather than
     * repoToken.
     */
    String getRepositoryCollaborators(LogContext logContext, String owner, String repo, String token);

    // github installation
    Pair<String, List<GhContributorDto>> getRepositoryContributors(LogContext logContext, String owner, String repo, String repoToken);

    List<GhInstallationDto> getAllAppInstallations(LogContext logContext, String jwtToken, String user);

    /**
     * Returns a Pair in which a Boolean accompanies the installation DTO, unlike the org, user and
     * app lookups, which return the DTO alone.
     */
    Pair<Boolean, GhInstallationDto> getRepoInstallation(LogContext logContext, String jwtToken, String owner, String repo, String token);

    /**
     * The org, user and app installation lookups each take a jwtToken plus a second token, and
     * differ only in naming an organization, a user or an account.
     */
    GhInstallationDto getOrgInstallation(LogContext logContext, String jwtToken, String organization, String token);

    GhInstallationDto getUserInstallation(LogContext logContext, String jwtToken, String user, String token);

    GhInstallationDto getAppInstallation(LogContext logContext, String jwtToken, String accountName, String token);

    GhOrganizationDto getOrgByName(LogContext logContext, String token, String organization);

    /**
     * Takes only the token; no owner or repository is named.
     */
    List<GhRepositoriesDto> getInstallationRepositories(LogContext logContext, String repoToken);

    /**
     * Delete, suspend and unsuspend all return nothing, and each takes both a jwtToken and a
     * repoToken along with an id.
     */
    void deleteAppInstallation(LogContext logContext, String jwtToken, String id, String repoToken);

    void suspendAppInstallation(LogContext logContext, String jwtToken, String id, String repoToken);

    void unsuspendAppInstallation(LogContext logContext, String jwtToken, String id, String repoToken);

    // commits
    GhCommitDto getLastCommit(LogContext logContext, String owner, String repo, String repoToken, String branch);

    GhCommitInfoDto getCommit(LogContext logContext, String owner, String repo, String repoToken, String id);

    List<GhCommitInfoDto> getCommits(LogContext logContext, String owner, String repo, String repoToken, String branch);

    /**
     * Takes two identifiers: the pull request number as a String and a separate Integer id.
     */
    List<GhCommitInfoDto> getPullRequestCommits(LogContext logContext, String owner, String repo, String repoToken, String pullNumber, Integer id);

    GhTreeDto getTree(LogContext logContext, String owner, String repo, String repoToken, String sha);

    List<GhHeadCommitBranchDto> getHeadCommitBranches(LogContext logContext, String owner, String repo, String repoToken, String id);

    GhCompareResultDto compareRefs(LogContext logContext, String owner, String repo, String repoToken, String basehead, String branch);

    // refs
    GhRefDto getReference(LogContext logContext, String owner, String repo, String repoToken, String ref);

    /**
     * Builds a ref from a commit sha and a branch name, while get and delete take a ref string
     * directly.
     */
    GhRefDto createReference(LogContext logContext, String owner, String repo, String repoToken, String sha, String branch);

    void deleteReference(LogContext logContext, String owner, String repo, String repoToken, String ref);

    // pull requests
    GhPullRequestDto createPullRequest(LogContext logContext, String owner, String repo, String repoToken, GhCreatePullRequestDto pullRequest);

    GhPullRequestDto updatePullRequest(LogContext logContext, String owner, String repo, String repoToken, String pullNumber, GhUpdatePullRequestDto pullRequest);

    /**
     * Three variants exist: this one with no page argument, one adding an Integer page, and one
     * adding a base branch.
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String owner, String repo, String repoToken, String state, String headBranch);
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String owner, String repo, String repoToken, String state, String headBranch, Integer page);
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBaseBranch(LogContext logContext, String owner, String repo, String repoToken, String state, String headBranch, String baseBranch);

    // connection
    HttpResponse validateConnection(LogContext logContext, String token, String connectionName);

    GhAppDto getGhApp(LogContext logContext, String jwtToken, String slug);

    GhBranchProtectionDto getBranchProtectionRules(LogContext logContext, String owner, String repo, String repoToken, String branch);

    GhBranchProtectionDto updateBranchProtectionRules(LogContext logContext, String owner, String repo, String repoToken, String branch, GhUpdateBranchProtectionDto protection);

    /**
     * The only method with neither a LogContext nor a credential parameter.
     */
    boolean isGitHubCom();

    /**
     * Takes a label name plus a GhRenameLabelDTO, whose new_name field sits on top of the fields
     * inherited from GhLabelDto.
     */
    void renameLabel(LogContext logContext, String owner, String repo,String repoToken, String name, GhRenameLabelDTO label);

    /**
     * Takes the number as a String and the labels in one GhLabelsDto.
     */
    void addLabels(LogContext logContext, String owner, String repo, String repoToken, String number, GhLabelsDto labels);

    GhRateLimitsDto getRateLimits(LogContext logContext, String repoToken);

    List<GhCustomPropertyDto> getRepositoryCustomProperties(LogContext logContext, String repoOwner, String repoName, String repoToken);
}
