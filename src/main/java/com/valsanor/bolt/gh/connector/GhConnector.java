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
import com.valsanor.bolt.gh.connector.dto.GhInstallationAccessToken;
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
import com.valsanor.bolt.gh.connector.dto.GhSarifUploadResponseDto;
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhSarifUploadRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Map;

/**
 * Interface for GitHub Connector
 */
public interface GhConnector {

    /**
     * Get User's email from GH
     *
     * @param oauthToken    GH OAUTH token (Github App Token)
     * @return
     */
    List<GhEmailDto> getUserEmail(LogContext logContext,String oauthToken);

    /**
     * Get a user by username
     *
     * @param oauthToken    GH OAUTH token
     * @param username
     * @return
     */
    GhAccountDto getUserByName(LogContext logContext,String oauthToken, String username);

    /**
     * Get OAuth Token from GH for newly installed SCM Integration.
     *
     * @param clientId          GH Application client ID
     * @param clientSecret      GH Application client Secret
     * @param code              Authorization Code recieved from GH for new installations.
     * @return
     */
    String getOauthToken(LogContext logContext,String clientId, String clientSecret, String code);

    /**
     * Get GH Installation Access Token (Github App Installation Token)
     *
     * @param clientId                 GH Application client ID
     * @param clientSecret             GH Application client Secret
     * @param githubInstallationId     Github installation ID
     * @return
     */
    GhInstallationAccessToken getInstallationAccessToken(LogContext logContext, String clientId, String clientSecret,
                                                         String githubInstallationId);

    /**
     * Get Issues list from GH for this repository
     *
     * @param gitProjectName
     * @param owner
     * @param oauthToken
     * @param filters
     * @return
     */
    List<GhIssueDto> getIssues(LogContext logContext, String gitProjectName, String owner, String oauthToken, Map<String,String> filters);

    /**
     * Get a GH issue
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param issueId
     * @return
     */
    GhIssueDto getIssue(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String issueId);

    /**
     * Search the issues list in GH for one that contains a specific text
     *
     * @param oauthToken
     * @param query
     * @return
     */
    GhIssueSearchDto searchIssues(LogContext logContext, String oauthToken, String query);

    /**
     * Create a new issue in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param issue
     * @return
     */
    Pair<GhErrorsDto, GhIssueDto> createIssue(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, GhCreateIssueDto issue);

    /**
     * Update an issue in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param issueNumber
     * @param issue
     * @return
     */
    Pair<GhErrorsDto, GhIssueDto> updateIssue(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                              Integer issueNumber, GhUpdateIssueDto issue);

    /**
     * Add a comment to GH issue
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param issueId
     * @param comment
     * @return
     */
    GhIssueCommentDto createIssueComment(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                         Integer issueId, String comment);
    /**
     * The comment is named by a String id, while createIssueComment and getIssueComments take an
     * Integer issue id. wsName, repoName and authorization are in the same positions as wsOrgName,
     * gitProjectName and oauthToken in the other methods.
     */
    GhIssueCommentDto updateIssueComment(LogContext logContext, String wsName, String repoName, String authorization,
                                         String id, GhUpdateIssueCommentDto comment);

    /**
     * Get an issues comment list
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param issueId
     * @return
     */
    List<GhIssueCommentDto> getIssueComments(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                             Integer issueId);

    /**
     * The comment id is a String, and the method returns nothing, so the caller gets no result to
     * check.
     */
    void deleteIssueComment(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                            String commentId);
    /**
     * Get the content of GH file
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param sha
     * @param filePath
     * @return
     */
    Pair<String, String> getFileContent(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha,
                                        String filePath);

    /**
     * Get contents of a file in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param sha
     * @return
     */
    String getBlobContents(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha);

    /**
     * Get the contents of a folder from GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param sha
     * @param folderPath
     * @return
     */
    GhFileContentsDto getFile(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha,
                              String folderPath);

    /**
     * Create a new file in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param path
     * @param sha
     * @return
     */
    GhFileDto createFile(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String path,
                         GhCreateFileDto sha);

    /**
     * Update content of an existing file in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param path
     * @param sha
     * @return
     */
    GhFileDto updateFile(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String path,
                         GhUpdateFileDto sha);

    /**
     * Delete a file in GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param path
     * @param sha
     * @return
     */
    GhFileDto deleteFile(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String path,
                         GhDeleteFileDto sha);

    /**
     * Search in the file contents
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param searchText
     * @return
     */
    GhSearchFilesDto findFiles(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                               String searchText);


    /**
     * Create takes the whole label DTO, while delete and get name the label by a String.
     */
    GhLabelDto createLabel(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, GhLabelDto ghLabelDto);

    void deleteLabel(LogContext logContext,String wsOrgName, String gitProjectName, String oauthToken, String labelName);

    /**
     * Looks a label up by name in the repository given by owner and project name.
     */
    GhLabelDto getLabel(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String labelName);

    /**
     * Get the repository data from GH
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @return
     */
    GhRepositoryDto getRepository(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken);

    /**
     * Fetches a single check run
     */
    GhCheckRunDto getSingleCheckRun(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String singleCheckRunApi);

    /**
     * Get check runs from a GH commit
     *
     * @param commitID
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @return
     */
    GhCheckRunSearchDto getCommitCheckRuns(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                           String commitID, String checkRunApi);

    /**
     * Create a new check run against a GH commit
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param checkRunDto
     * @return
     */
    GhCheckRunDto createCheckRun(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                 GhCheckRunDto checkRunDto);

    /**
     * Unlike most methods here, the raw HttpResponse comes back with the parsed body, so callers
     * can read the HTTP status as well as the upload result.
     */
    Pair<HttpResponse, GhSarifUploadResponseDto> uploadCodeScanningSarif(LogContext logContext, String wsOrgName, String gitProjectName,
                                                                         String oauthToken, GhSarifUploadRequestDto request);

    /**
     * Update existing check run in a GH commit
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param checkRunDto
     * @return
     */
    GhCheckRunDto updateCheckRun(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                 String checkRunId, GhCheckRunDto checkRunDto);

    /**
     * Adds a comment to a pull request
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param requestId
     * @return
     */
    GhCommentDto createPullRequestComment(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                          String requestId, GhCreatePullRequestCommentDto prCommentDto);

    /**
     * Updates a comment to a pull request
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param commentId
     * @param prCommentDto
     * @return
     */
    GhCommentDto updatePullRequestComment(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                          String commentId, GhUpdatePullRequestCommentDto prCommentDto);

    /**
     * Deletes a comment from a pull request
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param commentId
     */
    void deletePullRequestComment(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                  String commentId);

    /**
     * Get pull request comments
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param pullNumber
     * @return
     */
    List<GhCommentDto> getPullRequestComments(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                              String pullNumber);

    /**
     * Returns an unparsed String, while getRepositoryContributors returns a String paired with a
     * parsed contributor list.
     */
    String getRepositoryCollaborators(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken);

    Pair<String, List<GhContributorDto>> getRepositoryContributors(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken);

    /**
     * Takes no access token argument, unlike the per-repository calls around it.
     */
    List<GhInstallationDto> getAllAppInstallations(LogContext logContext, String wsOrgName, String gitProjectName);

    /**
     * Differs from getOrgInstallation and getUserInstallation by the accountType argument, and
     * returns a Boolean paired with the installation.
     */
    Pair<Boolean, GhInstallationDto> getRepoInstallation(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String accountType);

    /**
     * getOrgInstallation, getUserInstallation and getAppInstallation have identical parameter
     * lists. Arguments are matched only by position, so calling the wrong one or swapping two
     * Strings still compiles.
     */
    GhInstallationDto getOrgInstallation(LogContext logContext, String wsOrgName, String organistionName, String oauthToken);

    GhInstallationDto getUserInstallation(LogContext logContext, String wsOrgName, String organistionName, String oauthToken);

    GhInstallationDto getAppInstallation(LogContext logContext, String wsOrgName, String organistionName, String oauthToken);

    /**
     * Takes no access token argument.
     */
    GhOrganizationDto getOrgByName(LogContext logContext, String wsOrgName, String organistionName);

    /**
     * Takes only the organization name; there is no repository or token argument.
     */
    List<GhRepositoriesDto> getInstallationRepositories(LogContext logContext, String wsOrgName);

    /**
     * deleteAppInstallation, suspendAppInstallation and unsuspendAppInstallation all take the
     * organization and then the installation id as Strings, under different parameter names, and
     * return nothing.
     */
    void deleteAppInstallation(LogContext logContext, String wsOrgName, String bbGhOrg, String installationId);

    void suspendAppInstallation(LogContext logContext, String wsOrgName, String ghorg, String installationId);

    void unsuspendAppInstallation(LogContext logContext, String wsOrgName, String ghorg, String installationId);

    /**
     * Get Last Commit
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @return
     */
    GhCommitDto getLastCommit(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String branchName);

    /**
     * getCommit and getCommits have identical parameter lists and differ only in returning one
     * commit or a list.
     */
    GhCommitInfoDto getCommit(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha);

    List<GhCommitInfoDto> getCommits(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha);

    /**
     * Get PR commits
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param remoteId
     * @param page
     * @return
     */
    List<GhCommitInfoDto> getPullRequestCommits(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String remoteId, Integer page);

    /**
     * Get a tree
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @return
     */
    GhTreeDto getTree(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String sha);

    /**
     * Get Head Commit branches
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @return
     */
    List<GhHeadCommitBranchDto> getHeadCommitBranches(LogContext logContext, String wsOrgName, String gitProjectName,
                                                      String oauthToken, String sha);
    /**
     * Compare 2 references (commits/branches/tags)
     *
     * @param base
     * @param head
     * @return
     */
    GhCompareResultDto compareRefs(LogContext logContext, String owner, String gitProjectName, String oauthToken, String base, String head);

    /**
     * Get a single reference
     *
     * @param ref
     * @return
     */
    GhRefDto getReference(LogContext logContext, String owner, String gitProjectName, String oauthToken, String ref);

    /**
     * Create a reference
     *
     * @param ref
     * @param sha
     * @return
     */
    GhRefDto createReference(LogContext logContext, String owner, String gitProjectName, String oauthToken, String ref, String sha);

    /**
     * Delete a reference
     *
     * @param ref
     */
    void deleteReference(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                         String ref);

    /**
     * Create pull request
     *
     * @param wsOrgName
     * @param gitProjectName
     * @param oauthToken
     * @param ghCreatePullRequestDto
     * @return
     */
    GhPullRequestDto createPullRequest(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                       GhCreatePullRequestDto ghCreatePullRequestDto);

    /**
     * Get Pull Request by number
     */
    GhPullRequestDto getPullRequest(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String pullRequestId);

    /**
     * Update a pull request
     *
     * @param pullNumer
     * @param updatePullRequestDto
     * @return
     */
    GhPullRequestDto updatePullRequest(LogContext logContext, String wsOrgName, String gitProjectName, String workSpaceAccessToken,
                                       String pullNumer, GhUpdatePullRequestDto updatePullRequestDto);

    /**
     * These two overloads differ only by the trailing Integer page argument.
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken, String state,
                                                               String headBranch);

    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                                               String state, String headBranch, Integer page);

    /**
     * Adds a base-branch filter to the head-branch and state filters.
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBaseBranch(LogContext logContext, String wsOrgName, String gitProjectName, String oauthToken,
                                                                   String state, String headBranch, String baseBranch);

    /**
     * Validate the GitHub connection of a workspace
     */
    HttpResponse validateConnection(LogContext logContext, String workspaceName, String oauthToken);

    /**
     * Get the github App metadata
     *
     * @param appSlug
     * @return
     */
    GhAppDto getGhApp(LogContext logContext, String clientId, String appSlug);

    /**
     * Get details of the current branch protection rules
     */
    GhBranchProtectionDto getBranchProtectionRules(LogContext logContext, String owner, String wsOrgAccessToken, String name,
                                                   String branch);

    /**
     * Parameter order differs from getBranchProtectionRules: here the project name comes before
     * the token and the branch after it, while there the token comes before the name. All of these
     * are Strings, so a wrong order still compiles.
     */
    GhBranchProtectionDto updateBranchProtectionRules(LogContext logContext, String owner, String gitProjectName, String oauthToken, String branch,
                                                      GhUpdateBranchProtectionDto ghUpdateBranchProtectionDto);

    boolean isGitHubCom();

    void renameLabel(LogContext logContext, String gitProjectOwner, String gitProjectName, String oauthToken, String name,
                     GhRenameLabelDTO label);

    /**
     * All labels travel in one GhLabelsDto, and the pull request is named by a String id.
     */
    void addLabels(LogContext logContext, String gitProjectOwner, String gitProjectName, String oauthToken, String prId,
                   GhLabelsDto ghLabels);

    /**
     * Takes only a token, with no owner or repository, so the result depends on the token alone.
     */
    GhRateLimitsDto getRateLimits(LogContext logContext, String wsOrgAccessToken);

    /**
     * Get custom properties configured on a repository.
     */
    List<GhCustomPropertyDto> getRepositoryCustomProperties(LogContext logContext, String owner, String gitProjectName, String accessToken);
}
