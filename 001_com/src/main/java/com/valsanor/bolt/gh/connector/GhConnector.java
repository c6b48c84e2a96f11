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
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Map;

public interface GhConnector {

    /**
     * The endpoint is only accessible to authenticated users via generated OAuth token.
     *
     * @param logContext log context
     * @param authToken GitHub app token
     * @return the list of emails
     */
    List<GhEmailDto> getUserEmail(LogContext logContext, String authToken);

    /**
     * Returns the contact information for the provided username
     *
     * @param logContext logging context
     * @param username GitHub login name
     * @param authorizationToken GitHub authorization token
     * @return gh personal user account, null otherwise
     */
    GhAccountDto getUserByName(LogContext logContext, String username, String authorizationToken);

    /**
     * Accepts authorizationCode token and uses it to get authentication OAuth token
     * which is used by further requests.
     *
     * @param logContext  log context
     * @param authorizationCode user authentication code
     * @param clientId github client id
     * @param clientSecret github client secret
     * @return github Oauth token
     */
    String getOauthToken(LogContext logContext, String authorizationCode, String clientId, String clientSecret);

    /**
     * Generates installation access token to access github API for the specified installation
     * Installation access token will then can be used to call all the other GitHub API endpoints from
     * the initial github client.
     *
     * @param logContext logging context
     * @param appId github app id to access GitHub APIs from entitlement
     * @param installationId github installation id
     * @param jwtPrivateKey base64 jwt token
     * @return installation access token
     */
    String getInstallationAccessToken(LogContext logContext, String appId, String installationId, String jwtPrivateKey);

    /**
     * Requests list of GHIssue dtos that are associated with particular github repository
     *
     * @param logContext      logging context
     * @param orgName         organization name
     * @param repoName        repository name
     * @param authToken       github auth token
     * @param extraProperties extra properties are a state and a label
     * @return List<GhIssueDto>
     */
    List<GhIssueDto> getIssues(LogContext logContext, String orgName, String repoName, String authToken, Map<String, String> extraProperties);

    /**
     * Searches for issues matching a specific query, supporting various filters such as keywords,
     * comments, and user or repository scope.
     *
     * @param logContext logging context
     * @param query The search query string with optional qualifiers (e.g. "q=foo+in:comments+repo:org/repo")
     * @param authToken The authentication token for GitHub API access
     * @return {@link GhIssueSearchDto} A wrapper containing the list of found issues and associated metadata
     */
    GhIssueSearchDto searchIssues(LogContext logContext, String query, String authToken);

     /**
     * Creates issue in current repository
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name to create issue in
     * @param ghCreateIssueDto issue dto that will be used for creation
     * @return pair of GhErrorsDto and GhIssueDto. GhErrorsDto is populated with errors if issue couldn't be created in github
     */
    Pair<GhErrorsDto,GhIssueDto> createIssue(LogContext logContext, String authToken, String orgName, String repoName, GhCreateIssueDto ghCreateIssueDto);

    /**
     * Updates issue in current repository
     *
     * @param logContext log context
     * @param token github authentication token
     * @param orgName organization name
     * @param repoName repository name to create issue in
     * @param issueNumber {@link Integer} issue number
     * @param ghUpdateIssueDto issue dto that will be used for update
     * @return pair of GhErrorsDto and GhIssueDto. GhErrorsDto is populated with errors if issue couldn't be updated in github
     */
    Pair<GhErrorsDto, GhIssueDto> updateIssue(LogContext logContext, String token, String orgName, String repoName, Integer issueNumber, GhUpdateIssueDto ghUpdateIssueDto);

    /**
     * Creates a comment in a GitHub issue.
     *
     * @param logContext    logging context.
     * @param authToken     GitHub authentication token.
     * @param orgName       organization name.
     * @param repoName      repository name.
     * @param issueNumber   issue number.
     * @param commentBody   content of the comment to be added to the issue.
     * @return              {@link GhIssueCommentDto} of the created comment.
     */
    GhIssueCommentDto createIssueComment(LogContext logContext, String authToken, String orgName, String repoName, Integer issueNumber, String commentBody);

    /**
     * Edits a comment in a GitHub issue.
     *
     * @param logContext        logging context.
     * @param authToken         GitHub authentication token.
     * @param orgName           organization name.
     * @param repoName          repository name.
     * @param commentId         the ID of the comment to edit.
     * @param updateIssueCommentDto    the content of dto for issue edit request.
     * @return                  {@link GhIssueCommentDto}
     */
    GhIssueCommentDto updateIssueComment(LogContext logContext, String authToken, String orgName, String repoName, String commentId, GhUpdateIssueCommentDto updateIssueCommentDto);
    
    /**
     * Obtain the content of a specific file
     * Uses the github api contents endpoint
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @param filePath relative path to the file that needs to be retrieved
     * @param refName the full name of the refference
     * @return pair where LEFT is the content in xml format and RIGHT is relative path of the modified/created file
     */
    Pair<String, String> getFileContent(LogContext logContext, String authToken, String orgName, String repoName, String filePath, String refName);

    /**
     * Returns the Base64 encoded contents of the specific file, located by its blob SHA.
     *
     * @param logContext log context
     * @param authToken GitHub authentication key
     * @param orgName     organization name
     * @param repoName name of repository to work in
     * @param blobId the commit sha reference
     * @return Base64 encoded content of the file, null otherwise
     */
    String getBlobContents(LogContext logContext, String authToken, String orgName, String repoName, String blobId);

    /**
     * Returns file content, single file or multiple files
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @param filePath relative path to the file that needs to be retrieved
     * @param refName the full name of the refference
     * @return file content, single file or multiple files
     */
    GhFileContentsDto getFile(LogContext logContext, String authToken, String orgName, String repoName, String filePath, String refName);

    /**
     * Creates file on github in specific repository
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @param branchName github branch name
     * @param ghCreateFileDto dto of the file to be created
     * @return file dto
     */
    GhFileDto createFile(LogContext logContext, String authToken, String orgName, String repoName, String branchName, GhCreateFileDto ghCreateFileDto);

    /**
     * Update file in GitHub repository.
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @param branchName github branch name
     * @param ghUpdateFileDto dto of the file to be updated
     * @return file dto including installation commit
     */
    GhFileDto updateFile(LogContext logContext, String authToken, String orgName, String repoName, String branchName, GhUpdateFileDto ghUpdateFileDto);

    /**
     * Delete file from GitHub repository.
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @param branchName github branch name
     * @param ghDeleteFileDto dto of the file to be deleted
     * @return file dto including suspension commit
     */
    GhFileDto deleteFile(LogContext logContext, String authToken, String orgName, String repoName, String branchName, GhDeleteFileDto ghDeleteFileDto);

    /**
     * Find file in the repository.
     *
     * @param logContext     log context
     * @param authToken      github authentication token
     * @param orgName        github organization name
     * @param repoName       github repository name
     * @param searchFileName searched file name
     * @return file dto including body with all files matching to criteria
     */
    GhSearchFilesDto findFiles(LogContext logContext, String authToken, String orgName, String repoName, String searchFileName);

    /**
     * Creates label in current repository
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name to create label in
     * @param label label dto that will be used for creation
     * @return if GhLabelDto is not null then the label is created in github
     */
    GhLabelDto createLabel(LogContext logContext, String authToken, String orgName, String repoName, GhLabelDto label);

    /**
     * Deletes label in current github repository
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name to create label in
     * @param labelName github label name that needs to be deleted
     */
    void deleteLabel(LogContext logContext, String authToken, String orgName, String repoName, String labelName);

    /**
     * Renames a label in a GitHub repository.
     *
     * @param logContext   log context
     * @param authToken    github authentication token
     * @param orgName      github organization name
     * @param repoName     github repository name
     * @param currentName  the label current name
     * @param ghRenameLabelDTO label dto containing the new name of the label
     */
    void renameLabel(LogContext logContext, String authToken, String orgName, String repoName, String currentName, GhRenameLabelDTO ghRenameLabelDTO);

    /**
     * Adds labels to a GitHub issue or pull request.
     *
     * @param logContext   log context
     * @param authToken    github authentication token
     * @param orgName      github organization name
     * @param repoName     github repository name
     * @param issueNumber  issue or pull request number
     * @param dtoLabels    GhLabelsDto containing labels to be added
     */
    void addLabels(LogContext logContext, String authToken, String orgName, String repoName, String issueNumber, GhLabelsDto dtoLabels);

    /**
     * Returns label object having specified name
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name to create label in
     * @param labelName github searched for label name
     * @return if GhLabelDto is not null is found by specified name
     */
    GhLabelDto getLabel(LogContext logContext, String authToken, String orgName, String repoName, String labelName);

    /**
     * Get repository
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name to create label in
     * @return Repository object in GitHub
     */
    GhRepositoryDto getRepository(LogContext logContext, String authToken, String orgName, String repoName);

    /**
     * Retrieves a single check run
     *
     * @param logContext logging context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repository name
     * @param checkRunId id of the check run
     * @return the check run dto
     */
    GhCheckRunDto getSingleCheckRun(LogContext logContext, String authToken, String orgName, String repoName, String checkRunId);

    /**
     * Retreieves current github check runs of the commit.
     *
     * @param logContext log context
     * @param token github authentication token
     * @param orgName organization name
     * @param repoName repository name
     * @param commitSha commit sha against which checrun are applied
     * @param branchName name of branch from which commit is taken
     * @return {@link GhCheckRunSearchDto}
     */
    GhCheckRunSearchDto getCommitCheckRuns(LogContext logContext, String token, String orgName, String repoName, String commitSha, String branchName);

    /**
     * Creates CheckRun if it doesn't already exist
     *
     * @param logContext log context
     * @param authToken github check run authentication token
     * @param organizationName organization name
     * @param repoName repository name in github
     * @param ghCheckRunDto check run dto object to be created
     * @return created checkrun dto
     */
    GhCheckRunDto createCheckRun(LogContext logContext, String authToken, String organizationName, String repoName, GhCheckRunDto ghCheckRunDto);

    /**
     * Updates CheckRun if it exists
     *
     * @param logContext log context
     * @param authToken github check run authentication token
     * @param organizationName organization name
     * @param repoName repository name in github
     * @param ghCheckRunId checkRun dto id to be updated
     * @param ghCheckRunDto check run dto object to be updated
     * @return upadted checkrun dto
     */
    GhCheckRunDto updateCheckRun(LogContext logContext, String authToken, String organizationName, String repoName, String ghCheckRunId, GhCheckRunDto ghCheckRunDto);

    /**
     * Creates comment under current pull request
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repositoy name
     * @param pullRequestNumber PR number under which comment should be added
     * @param ghCreatePullRequestCommentDto can contain body and additional details about pull request
     */
    void createPullRequestComment(LogContext logContext, String authToken, String orgName, String repoName, String pullRequestNumber, GhCreatePullRequestCommentDto ghCreatePullRequestCommentDto);

    /**
     * Updates comment under current pull request
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param org organization name
     * @param repo repositoy name
     * @param commentId comment id to be updated
     * @param commentDto contents new comment will have
     * @return updated comment dto
     */
    GhCommentDto updatePullRequestComment(LogContext logContext, String authToken, String org, String repo, String commentId, GhUpdatePullRequestCommentDto commentDto);

    /**
     * Deletes comment under current pull request
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param orgName organization name
     * @param repoName repositoy name
     * @param commentIdFromClient comment id to be deleted
     */
    void deletePullRequestComment(LogContext logContext, String authToken, String orgName, String repoName, String commentIdFromClient);

    /**
     * Retrieves current pull requests comments
     *
     * @param logContext log context
     * @param authToken github authentication token
     * @param organizationName organization name
     * @param repoName repository name
     * @param pullRequestId pull request index
     * @return list of GhCommentDto objects
     */
    List<GhCommentDto> getPullRequestComments(LogContext logContext, String authToken, String organizationName, String repoName, String pullRequestId);

    /**
     * Fetches the collaborator info for the github repository.
     * This is the json that looks like this:
     * [
     * {"login":"owner-login",
     * "id":1234567
     * "node_id":"MDQ6VXNlcjEyMzQ1Njc=",
     * "avatar_url":"https://avatars.githubusercontent.com/u/12345",
     * "gravatar_id":"",
     * "url":"https://api.github.com/users/owner-login",
     * "html_url":"https://github.com/owner-login",
     * "followers_url":"https://api.github.com/users/owner-login/followers",
     * "following_url":"https://api.github.com/users/owner-login/following{/other_user}",
     * "gists_url":"https://api.github.com/users/owner-login/gists{/gist_id}",
     * "starred_url":"https://api.github.com/users/owner-login/starred{/owner}{/repo}",
     * "subscriptions_url":"https://api.github.com/users/owner-login/subscriptions",
     * "organizations_url":"https://api.github.com/users/owner-login/orgs",
     * "repos_url":"https://api.github.com/users/owner-login/repos",
     * "events_url":"https://api.github.com/users/owner-login/events{/privacy}",
     * "received_events_url":"https://api.github.com/users/owner-login/received_events",
     * "type":"User",
     * "site_admin":false,
     * "permissions":
     * {
     * "admin":false,
     * "maintain":false,
     * "push":true,
     * "triage":false,
     * "pull":true
     * },
     * "role_name":"write"}
     * ]
     * </code>Oauth2 authorization (recommended)</code>
     * @see <a target="_blank" href="https://developer.github.com/v3/guides/basics-of-authentication/">documentation</a>
     *
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @param orgName github organization name
     * @param repoName github repository name
     * @return list with collaborator information
     */
    String getRepositoryCollaborators(LogContext logContext, String authToken, String orgName, String repoName);

    /**
     * Retrieves the contributors information for the current repository.
     * Also returns the etag information in the right
     *
     * Add authentication tokens or custom user-agent headers to include the rel=first and rel=last relation in the Link header.
     *
     * It may also be sorted by the author date of the committer or the "most recent" commit.
     * <cod>Oauth2 authorization (recommended)</cod>
     * @see <a target="_blank" href="https://developer.github.com/v3/guides/basics-of-authentication/">documentation</a>
     * @param logContext log context
     * @param authToken GitHub auth token
     * @param orgName github organization name
     * @param repoName github repository name
     * @return pair with contributors JSON and etag information
     */
    Pair<String, List<GhContributorDto>> getRepositoryContributors(LogContext logContext, String authToken, String orgName, String repoName);

    /**
     * Retrieves the details of the current installations
     * <code>Oauth2 authorization (recommended) </code>
     * @see <a target="_blank" href="https://developer.github.com/v3/apps/installations/">documentation</a>
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @return list of github entitlement installation response dtos
     */
    List<GhInstallationDto> getAllAppInstallations(LogContext logContext, String authToken, String type);

    /**
     * Retrieves the current mend installation for the app
     *
     * @param logContext log context
     * @param repositorySlug
     * @param accessToken github access token
     * @param appId mend app id
     * @param installationType GitHub installation type like User, Organization or Enterprise
     * @return current app installation id on github
     */
    Pair<Boolean, GhInstallationDto> getRepoInstallation(LogContext logContext, String repositorySlug, String accessToken, String appId, String installationType);

    /**
     * Fetch the app installation for the github org
     *
     * @param logContext log context
     * @param orgName github organization name
     * @param authToken the authentication token for github
     * @param appId mend app id
     * @return github app installation
     */
    GhInstallationDto getOrgInstallation(LogContext logContext, String orgName, String authToken , String appId);

    /**
     * Fetch the app installation for the github user
     *
     * @param logContext log context
     * @param userName name of the github user
     * @param authToken github authorization token
     * @param appId mend github app id
     * @return github entitlement installation response dto
     */
    GhInstallationDto getUserInstallation(LogContext logContext, String userName, String authToken, String appId);

    /**
     * Fetch the app installation for the github enterprise
     *
     * @param logContext log context
     * @param slug github enterprise slug
     * @param authToken the authentication token for github
     * @param appId mend github app id
     * @return github app installation
     */
    GhInstallationDto getAppInstallation(LogContext logContext, String slug, String authToken , String appId);

    /**
     * Fetch the organization details
     *
     * @param logContext log context
     * @param orgName    github organization name
     * @param authToken  the authentication token for github
     * @return github organization response dto
     */
    GhOrganizationDto getOrgByName(LogContext logContext, String orgName, String authToken);

    /**
     * Gets the repositories that were accessed as part of app installation.
     * <code>installation access token authorization (required)</code>
     *
     * Anyone with read access to the repository can use this endpoint. If the repository is private you must use an access token with the repo scope. GitHub Apps must have the metadata:read permission to use this endpoint.
     *
     * @param logContext      the log context
     * @param installationAccessToken the GitHub installation access token
     * @return list of GH repositories
     */
    List<GhRepositoriesDto> getInstallationRepositories(LogContext logContext, String installationAccessToken);

    /**
     * Deletes app installation for user or organization.
     * @see <a target="_blank" href="https://developer.github.com/v3/apps/#delete-an-installation-for-the-authenticated-app">deleting documentation</a>
     *
     * @param logContext log context
     * @param authToken  the authentication token for github
     * @param resourceId the organization id to delete installation from (can also be user)
     * @param installationId the organization installation id
     */
    void deleteAppInstallation(LogContext logContext, String authToken, String resourceId, String installationId);

    /**
     * Suspends installation that could be then used for downloading of entitlements.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://developer.github.com/v3/apps/#suspend-an-app-installation">Suspending documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param resourceId      the organization id to suspend installation from (can also be user)
     * @param installationId  the organization installation id
     */
    void suspendAppInstallation(LogContext logContext, String authToken, String resourceId, String installationId);

    /**
     * Removes installation suspension that could be then used for downloading of entitlements.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://developer.github.com/v3/apps/#suspend-an-app-installation">Suspending documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param resourceId      the organization id to suspend installation from (can also be user)
     * @param installationId  the organization installation id
     */
    void unsuspendAppInstallation(LogContext logContext, String authToken, String resourceId, String installationId);

    /**
     * Returns last commit in the branch of the current repository.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://docs.github.com/en/rest/reference/git#get-a-commit">get commit documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param orgName      the organization name
     * @param repoName  the repo name
     * @param branchName        the branch name
     */
    GhCommitDto getLastCommit(LogContext logContext, String authToken, String orgName, String repoName, String branchName);

    /**
     * Returns particular commit in the current repository.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://docs.github.com/en/rest/reference/git#get-a-commit">get commit documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param orgName      the organization name
     * @param repoName  the repo name
     * @param commitSha        commit sha
     */
    GhCommitInfoDto getCommit(LogContext logContext, String authToken, String orgName, String repoName, String commitSha);

    /**
     * Returns list of commits from the current branch of a repository.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://docs.github.com/en/rest/reference/git#get-a-commit">get commit documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param orgName      the organization name
     * @param repoName  the repo name
     * @param commitSha the commit sha to get commits history from
     */
    List<GhCommitInfoDto> getCommits(LogContext logContext, String authToken, String orgName, String repoName, String commitSha);

    /**
     * Returns list of commits from the current pull request number.
     * <code>Authorization request (required)</code>
     * @see <a target="_blank" href="https://docs.github.com/en/rest/reference/git#get-a-commit">get commit documentation</a>
     *
     * @param logContext      log context
     * @param authToken       the authentication token for github
     * @param orgName      the organization name
     * @param repoName  the repo name
     * @param commitSha the commit sha to get commits history from
     * @param pullRequestNumber pull request number that was created
     */
    List<GhCommitInfoDto> getPullRequestCommits(LogContext logContext, String authToken, String orgName, String repoName, String commitSha, Integer pullRequestNumber);

    /**
     * Returns the capped array of git tree objects contained by treeSha
     * in the provided organization and repository.
     *
     * @param logContext the logging context
     * @param authToken GitHub auth token for the account used for fetching
     * @param org organization name to fetch the repo from
     * @param repo repository name to fetch the contents from
     * @param sha the branch SHA or tag
     * @return the capped list of tree objects
     * @see <a target="_blank" href="https://develop.github.com/v3/git/trees/#get-a-trees/">documentation</a>
     */
    GhTreeDto getTree(LogContext logContext, String authToken, String org, String repo, String sha);

    /**
     * Returns the capped array of head commit branches contained by treeSha
     * in the provided organization and repository.
     *
     * @param logContext the logging context
     * @param authToken GitHub auth token for the account used for fetching
     * @param org organization name to fetch the repo from
     * @param repo repository name to fetch the contents from
     * @param sha the branch SHA or tag
     * @return the capped list of head commit branch objects
     * @see <a target="_blank" href="https://docs.github.com/en/free-pro-team@latest/rest/reference/repos/#list-branches-for-head-commit/">documentation</a>
     */
    List<GhHeadCommitBranchDto> getHeadCommitBranches(LogContext logContext, String authToken, String org, String repo, String sha);

    /**
     * Returns the total commits, files counts and specific file.
     *
     * @param logContext the logging context
     * @param authToken GitHub auth token for the account used for fetching
     * @param org organization name to fetch the repo from
     * @param repo repository name to fetch the contents from
     * @param base branch name to start the comparison from
     * @param head branch name to compare to base
     * @return the list of files
     * @see <a target="_blank" href="https://develop.github.com/v3/repos/commits/#compare-two-commits/">documentation</a>
     */
    GhCompareResultDto compareRefs(LogContext logContext, String authToken, String org, String repo, String base, String head);

    /**
     * Returns the created reference based on ref https://docs.github.com/en/free-pro-team@latest/rest/reference/git/#get-a-reference
     *
     * @param logContext    the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param ref the       reference name
     * @return the reference of specific branch
     */
    GhRefDto getReference(LogContext logContext, String authToken, String org, String repo, String ref);

    /**
     * Returns the created reference based on ref https://docs.github.com/en/free-pro-team@latest/rest/reference/git/#create-a-reference
     *
     * @param logContext    the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param newRef the       reference name to create
     * @param sha of the master branch
     * @return the reference of the branch
     */
    GhRefDto createReference(LogContext logContext, String authToken, String org, String repo, String newRef, String sha);

    /**
     * Deletes the created reference based on ref https://docs.github.com/en/free-pro-team@latest/rest/reference/git/#delete-a-reference
     *
     * @param logContext    the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param ref the       reference name
     */
    void deleteReference(LogContext logContext, String authToken, String org, String repo, String ref);

    /**
     * Returns the created pull request https://docs.github.com/en/free-pro-team@latest/rest/reference/pulls/#create-a-pull-request
     *
     * @param logContext the logging context
     * @param token github auth token
     * @param org github organization name
     * @param repo github repository name
     * @param pullRequestDto list of fields for pull request
     * @return the created pull request
     */
    GhPullRequestDto createPullRequest(LogContext logContext, String token, String org, String repo, GhCreatePullRequestDto pullRequestDto);

    /**
     * Returns the created pull request https://docs.github.com/en/free-pro-team@latest/rest/reference/pulls/#update-a-pull-request
     *
     * @param logContext the logging context
     * @param token github auth token
     * @param org github organization name
     * @param repoName github repository name
     * @param pullRequestId the remote id of the pull request to update
     * @param ghUpdatePullRequestDto gh update dto
     * @return the updated pull request
     */
    GhPullRequestDto updatePullRequest(LogContext logContext, String token, String org, String repoName, String pullRequestId, GhUpdatePullRequestDto ghUpdatePullRequestDto);

    /**
     * Returns the list of pull requests https://docs.github.com/en/free-pro-team@latest/rest/reference/pulls/#list-pull-requests
     *
     * @param logContext the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param stateOfPr     state of pull request that's fetched from Github
     * @param branch        head branch name
     * @return the list of pull requests
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String authToken, String org, String repo, String stateOfPr, String branch);

    /**
     * Returns the list of pull requests https://docs.github.com/en/free-pro-team@latest/rest/reference/pulls/#list-pull-requests
     *
     * @param logContext the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param stateOfPr     state of pull request that's fetched from Github
     * @param prNumber      number of pull request
     * @param branch        head branch name
     * @return the list of pull requests
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String authToken, String org, String repo, String stateOfPr, String branch, Integer prNumber);

    /**
     * Returns the list of pull requests https://docs.github.com/en/free-pro-team@latest/rest/reference/pulls/#list-pull-requests
     *
     * @param logContext the logging context
     * @param authToken     GitHub auth token for the account used for fetching
     * @param org           organization name to fetch the repo from
     * @param repo          repository name to fetch the contents from
     * @param stateOfPr     state of pull request that's fetched from Github
     * @param headBranch        head branch name
     * @param baseBranch base branch of PR
     * @return the list of pull requests
     */
    List<GhPullRequestDto> getPullRequestsByStateAndHeadBaseBranch(LogContext logContext, String authToken, String org, String repo, String stateOfPr, String headBranch, String baseBranch);

    /**
     * Validates the connection to github with the authorization token
     *
     * @param logContext log context
     * @param repoSlug github provider repo slug
     * @param authToken the authentication token for github
     *
     * @return http response of the validation request
     */
    HttpResponse validateConnection(LogContext logContext, String repoSlug, String authToken);

    /**
     * Fetches the github app details for the provided mend app id
     *
     * @param logContext log context
     * @param authToken the authentication token for github
      * @param appId mens app id
      * @return github app response dto
     */
    GhAppDto getGhApp(LogContext logContext, String authToken, String appId);

    /**
     * Fetches branch protection rules from GitHub repository
     *
     * @param logContext log context
     * @param orgName GitHub organization name
     * @param repoName repository name
     * @param authToken authorization token
     * @param branchName name of branch to fetch branch protection for
     * @return the fetched branch protection rules
     */
    GhBranchProtectionDto getBranchProtectionRules(LogContext logContext, String orgName, String repoName, String authToken, String branchName);

    /**
     * Updates or creates branch protection rules
     *
     * @param logContext log context
     * @param orgName GitHub organization name
     * @param repoName repository name
     * @param authToken authorization token
     * @param branchName name of branch to set new protection rules for
     * @param ghUpdateBranchProtectionDto the branch protection object representing new rules
     * @return the updated branch protection rules or null if not' applied
     */
    GhBranchProtectionDto updateBranchProtectionRules(LogContext logContext, String orgName, String repoName, String authToken,
                                                      String branchName, GhUpdateBranchProtectionDto ghUpdateBranchProtectionDto);

    /**
     * Get rate limit for GitHub request with a specific authToken
     *
     * @param logContext log context
     * @param authToken the authentication token for github
     * @return rate limit details for GitHub
     */
    GhRateLimitsDto getRateLimits(LogContext logContext, String authToken);

    /**
     * Fetch custom properties for a specified repository.
     *
     * @param logContext log context
     * @param authToken  the authentication token for GitHub
     * @param org        the organization name
     * @param repo       the repository name
     * @return a list of custom properties for this repository
     * @see <a href="https://docs.github.com/en/rest/repos/custom-properties?apiVersion=2022-11-28#get-custom-property-values-for-a-repository">documentation</a>
     */
    List<GhCustomPropertyDto> getRepositoryCustomProperties(LogContext logContext, String authToken, String org, String repo);

    /**
     * Used to determine if github connector provides connection to GitHub.com of GitHub Enterprise Server
     *
     * @return true if using GitHub.com, otherwise false
     */
    boolean isGitHubCom();
}
