/*
 * Wraps the Bitbucket Cloud REST API for the rest of the program. Each public method builds a URL
 * under the configured API base, a header map carrying a bearer token, and sometimes a body, then
 * hands them to the get, post, put or delete helpers inherited from RestApiConnector, which map
 * the response to the given DTO class. getAccessToken is the exception: it has BbJwtExtractor sign
 * a JWT for a client and exchanges it for a token DTO at a separately configured endpoint. List
 * endpoints go through getPaginatedResults, which follows each page's next link and gathers every
 * page's values into one list. Shared state is limited to the JWT helper, the configuration
 * manager and the API base URL, which is read once at construction, while the token endpoint is
 * read on every getAccessToken call.
 */
package com.valsanor.bolt.bbc.connector;

import com.atlassian.jwt.Jwt;
import com.valsanor.bolt.bbc.connector.dto.AnnotationDto;
import com.valsanor.bolt.bbc.connector.dto.BbcAccessTokenDto;
import com.valsanor.bolt.bbc.connector.dto.BbcBranchDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitBuildStatusDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitChangeDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitCommentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcCommitDto;
import com.valsanor.bolt.bbc.connector.dto.BbcContentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcIssueCommentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcIssueDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedCommitChangesDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedCommitCommentDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedIssueDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedPullRequestsDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedRepositoriesDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPaginatedResultsDto;
import com.valsanor.bolt.bbc.connector.dto.BbcPullRequestDto;
import com.valsanor.bolt.bbc.connector.dto.BbcRepositoryDto;
import com.valsanor.bolt.bbc.connector.dto.BbcWorkspaceDto;
import com.valsanor.bolt.bbc.connector.dto.CreateReportDTO;
import com.valsanor.bolt.bbc.connector.enums.BbcIssueKind;
import com.valsanor.bolt.bbc.connector.enums.BbcIssuePriority;
import com.valsanor.bolt.bbc.connector.enums.BbcIssueState;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every call builds its own URL and header map from its arguments, so nothing from one request
 * carries into the next; the logger used below is inherited from RestApiConnector.
 */
public class BbcConnector extends RestApiConnector {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String BEARER = "Bearer ";
    private static final String JWT = "JWT ";
    private static final String APPLICATION_JSON = "application/json";
    private static final String FORM_URL_ENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String BB_API_URL_KEY = "bb.api.url";
    /**
     * Used when bb.api.url is not configured; every endpoint path below starts with
     * "/repositories" or "/workspaces" and is appended directly, so a configured base should have
     * no trailing slash.
     */
    private static final String BB_API_URL_DEFAULT = "https://api.bitbucket.org/2.0";
    private static final String BB_ACCESS_TOKEN_URL_KEY = "bb.access.token.url";
    private static final String BB_ACCESS_TOKEN_URL_DEFAULT = "https://bitbucket.org/site/oauth2/access_token";

    /**
     * Serves both directions: it verifies JWTs handed to readAndVerifyJwt and signs the JWT that
     * getAccessToken exchanges for a token.
     */
    private final BbJwtExtractor jwtExtractor;
    private final ConfigurationMgr config;
    private final String apiUrl;

    public BbcConnector(IocContainer ioc) {
        super(ioc);
        this.jwtExtractor = new BbJwtExtractor(ioc);
        config = ioc.get(ConfigurationMgr.class);
        // Read once here, so a later change to bb.api.url only affects connectors constructed
        // afterward.
        apiUrl = config.getString(BB_API_URL_KEY, BB_API_URL_DEFAULT);
    }

    /**
     * Convenience overload that passes null as the shared secret to the three-argument form.
     */
    public Jwt readAndVerifyJwt(final LogContext logContext, String jwt) {
        return readAndVerifyJwt(logContext, jwt, null);
    }

    /**
     * Passes the caller's shared secret straight through; reading and verifying are done entirely
     * by BbJwtExtractor.
     */
    public Jwt readAndVerifyJwt(final LogContext logContext, String jwt, String sharedSecret) {
        return jwtExtractor.readAndVerifyJwt(logContext, jwt, sharedSecret);
    }

    /**
     * Get access token using given clientId and appKey
     */
    public BbcAccessTokenDto getAccessToken(final LogContext logContext, final String clientId, final String appKey) {
        // A null JWT ends the call with null before any HTTP request is made, so a null result can
        // mean signing failed as well as the exchange returning nothing.
        final String jwtToken = jwtExtractor.generateJwtToken(logContext, clientId, appKey);

        if (jwtToken == null) {
            return null;
        }

        // Its own setting, not derived from apiUrl: the token exchange is on another host than the API.
        final String destinationUrl = config.getString(BB_ACCESS_TOKEN_URL_KEY, BB_ACCESS_TOKEN_URL_DEFAULT);
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, FORM_URL_ENCODED_CONTENT_TYPE);
        // The signed JWT goes in the Authorization header under the "JWT " scheme, not "Bearer ",
        // which every other method uses with an access token.
        headers.put(AUTHORIZATION_HEADER, JWT + jwtToken);

        // hardcoded JWT grant type
        String formBody = "grant_type=urn:bitbucket:oauth2:jwt";

        // The form body is passed as a raw string, matching the form-urlencoded Content-Type set
        // above.
        BbcAccessTokenDto accessTokenDto =
            postForObject(logContext, "getAccessToken", headers,
                destinationUrl, formBody, BbcAccessTokenDto.class);

        return accessTokenDto;
    }

    /**
     * Get repository information
     */
    public BbcRepositoryDto getRepository(final LogContext logContext, final String token, final String workspace,
                                          final String repoSlug) {
        // Workspace and slug are encoded separately and joined with a literal "/", so the
        // separator itself is never encoded.
        final String destinationUrl = apiUrl + "/repositories/" +
                StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        BbcRepositoryDto repoDto =
                getForObject(logContext, "getRepository", headers, destinationUrl,
                        BbcRepositoryDto.class);

        return repoDto;
    }

    /**
     * Get repositories in a workspace
     */
    public List<BbcRepositoryDto> getWorkspaceRepositories(final LogContext logContext, final String token,
            final String workspaceSlugOrUuid) {
        // Asks for 50 repositories per page; pages after the first are fetched from each
        // response's next link exactly as the server returns it.
        final String destinationUrl = apiUrl + "/repositories/" +
                StringUtils.urlEncode(workspaceSlugOrUuid) + "?pagelen=50";

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        List<BbcRepositoryDto> reposDto =
            getPaginatedResults(logContext,"getWorkspaceRepositories", headers, destinationUrl,
                        BbcPaginatedRepositoriesDto.class);

        return reposDto;
    }

    /**
     * Get commit
     */
    public BbcCommitDto getCommit(final LogContext logContext, final String token, final String workspace,
                                  final String repoSlug, final String shaOrRef) {
        // The whole sha or ref is encoded as one path segment, unlike file paths in
        // getFileContents, which keep their slashes.
        final String destinationUrl = apiUrl + "/repositories/" +
                StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug) + "/commit/" +
                StringUtils.urlEncode(shaOrRef);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        BbcCommitDto repoDto =
                getForObject(logContext, "getCommit", headers, destinationUrl, BbcCommitDto.class);

        return repoDto;
    }

    /**
     * Get diff stat
     */
    public List<BbcCommitChangeDto> getDiffStat(final LogContext logContext, final String token, final String workspace,
            final String repoSlug, final String newShaOrRef, final String oldShaOrRef) {
        // Each revision is encoded on its own and the two are joined by a literal "..", new one
        // first; for new "abc123" and old "def456" the path ends in /diffstat/abc123..def456.
        final String destinationUrl = apiUrl + "/repositories/" +
            StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug) + "/diffstat/" +
            StringUtils.urlEncode(newShaOrRef) + ".." + StringUtils.urlEncode(oldShaOrRef);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        // Diffstat entries can span several pages; getPaginatedResults collects all of them into
        // this one list.
        List<BbcCommitChangeDto> changesDto = getPaginatedResults(logContext, "getDiffStat", headers, destinationUrl,
            BbcPaginatedCommitChangesDto.class);

        return changesDto;
    }

    /**
     * Get common commit
     */
    public BbcCommitDto getCommonCommit(final LogContext logContext, final String token, final String workspace,
            final String repoSlug, final String newShaOrRef, final String oldShaOrRef) {
        // Same "new..old" spec form as getDiffStat, but the response is a single commit rather
        // than a paged list.
        final String destinationUrl = apiUrl + "/repositories/" +
            StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug) + "/merge-base/" +
            StringUtils.urlEncode(newShaOrRef) + ".." + StringUtils.urlEncode(oldShaOrRef);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        BbcCommitDto commitDto =
            getForObject(logContext, "getCommonCommit", headers, destinationUrl, BbcCommitDto.class);

        return commitDto;
    }

    /**
     * Get file contents, together with the response code
     */
    public Pair<String, String> getFileContents(final LogContext logContext, final String token, final String workspace,
                                                final String repoSlug, final String shaOrRef, final String filePath) {
        // filePath goes through encodeFilePath so its slashes stay as separators:
        // src/main/App.java remains three encoded segments instead of becoming one.
        final String destinationUrl = apiUrl + "/repositories/" +
            StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug) + "/src/" +
            StringUtils.urlEncode(shaOrRef) + "/" + encodeFilePath(filePath);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        // The body is read as a plain String instead of being mapped to a DTO, and the
        // HttpResponse is kept so its status code can be returned with it.
        Pair<HttpResponse, String> responsePair = getForObjectWithHttpResponse(logContext, "getFileContents",
            headers, destinationUrl, String.class);

        // The key is the response code and the value is the raw body, so the caller can check the
        // status before using the content.
        return new Pair<>(responsePair.getKey().getResponseCode(), responsePair.getValue());
    }

    /**
     * Commits a file to the given branch and returns the response code
     */
    public String createFile(final LogContext logContext, final String token, final String workspace,
                                                final String repoSlug, final String branchName,
                                                final String commitMessage, final String filePath,
                                                final String fileContent) {
        final String destinationUrl = apiUrl + "/repositories/" +
                StringUtils.urlEncode(workspace) + "/" + StringUtils.urlEncode(repoSlug) + "/src";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, BEARER + token);
        headers.put(CONTENT_TYPE_HEADER, FORM_URL_ENCODED_CONTENT_TYPE);

        // Builds message=<msg>&<path>=<content>&branch=<branch>: the file path itself is the form
        // field name, and every name and value is passed through StringUtils.urlEncode
        // individually, leaving only the "&" and "=" separators literal.
        String formBody = "message=" + StringUtils.urlEncode(commitMessage) + "&"
                + StringUtils.urlEncode(filePath) + "=" + StringUtils.urlEncode(fileContent) + "&branch="
                + StringUtils.urlEncode(branchName);

        Pair<HttpResponse, String> response = postForObjectWithHttpResponse(logContext, "createFile", headers,
                destinationUrl, formBody, String.class);

        // Only the status code is returned; the response body is discarded.
        return response.getKey().getResponseCode();
    }

    /**
     * Get workspace
     */
    public BbcWorkspaceDto getWorkspace(final LogContext logContext, final String token, final String workspaceSlugOrUuid) {
        final String destinationUrl = apiUrl + "/workspaces/" + StringUtils.urlEncode(workspaceSlugOrUuid);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        BbcWorkspaceDto repoDto =
                getForObject(logContext, "getWorkspace", headers, destinationUrl,
                        BbcWorkspaceDto.class);

        return repoDto;
    }

    /**
     * Get issues of a repository, optionally filtered by reporter
     */
    public List<BbcIssueDto> getIssues(LogContext logContext, String token, String workspace, String repo,
                                       String reporterUuid) {
        // With a null reporterUuid the q parameter is sent empty (".../issues?q="); otherwise it
        // carries the encoded expression reporter.uuid="<uuid>", quotes included.
        final String destinationUrl = apiUrl +
                String.format("/repositories/%s/%s/issues?q=%s",
                        StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo),
                        reporterUuid == null ? "" : StringUtils.urlEncode("reporter.uuid=\"" + reporterUuid +
                                "\""));

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        List<BbcIssueDto> issues = getPaginatedResults(logContext,"getIssues", headers, destinationUrl,
                BbcPaginatedIssueDto.class);

        return issues;
    }

    /**
     * Create issue
     */
    public BbcIssueDto createIssue(LogContext logContext, String token, String workspace, String repo, String title,
                                   String description, BbcIssueKind kind, BbcIssuePriority priority) {
        final String destinationUrl = apiUrl + String.format("/repositories/%s/%s/issues",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo));

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        // kind and priority are dereferenced without checks, so both must be non-null here, unlike
        // in updateIssue, where state and priority are optional.
        BbcIssueDto request = new BbcIssueDto();
        request.setTitle(title);
        request.setContent(new BbcContentDto(description));
        request.setKind(kind.getValue());
        request.setPriority(priority.getValue());

        BbcIssueDto issue = postForObject(logContext, "createIssue", headers, destinationUrl, request,
                BbcIssueDto.class);

        return issue;
    }

    /**
     * Update issue; null description, state and priority are left unchanged
     */
    public BbcIssueDto updateIssue(LogContext logContext, String token, String workspace, String repo,
                                   Integer issueId, String title, String description, BbcIssueState state,
                                   BbcIssuePriority priority) {
        // issueId is formatted with %s, so its decimal text goes into the path as is.
        final String destinationUrl = apiUrl + String.format("/repositories/%s/%s/issues/%s",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo), issueId);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        BbcIssueDto request = new BbcIssueDto();
        // The title is set even when it is null; only description, state and priority are guarded,
        // so they stay unset in the request DTO when null.
        request.setTitle(title);

        if (description != null) {
            request.setContent(new BbcContentDto(description));
        }

        if (state != null) {
            request.setState(state.getValue());
        }

        if (priority != null) {
            request.setPriority(priority.getValue());
        }

        // PUT sends the partly filled DTO built above, and the updated issue returned by the
        // server is mapped back to BbcIssueDto.
        BbcIssueDto issue = putForObject(logContext, "updateIssue", headers, destinationUrl, request,
                BbcIssueDto.class);

        return issue;
    }

    /**
     * Create issue comment
     */
    public BbcIssueCommentDto createIssueComment(LogContext logContext, String token, String workspace, String repo,
                                                 Integer issueId, String comment) {
        final String destinationUrl = apiUrl + String.format("/repositories/%s/%s/issues/%s/comments",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo), issueId);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        // The request reuses BbcIssueDto only for its content field, while the response is mapped
        // to the separate BbcIssueCommentDto type.
        BbcIssueDto request = new BbcIssueDto();
        request.setContent(new BbcContentDto(comment));

        BbcIssueCommentDto issueComment = postForObject(logContext, "createIssueComment", headers, destinationUrl,
                request, BbcIssueCommentDto.class);

        return issueComment;
    }

    /**
     * Get commit comments
     */
    public List<BbcCommitCommentDto> getCommitComment(LogContext logContext, String token, String workspace, String repo,
                                                       String commitId) {
        final String destinationUrl = apiUrl + String.format("/repositories/%s/%s/commit/%s/comments",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo), commitId);

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + token);

        // Comments are collected across all pages into one list.
        List<BbcCommitCommentDto> commitComments =
                getPaginatedResults(logContext,"getCommitComment",
                        headers, destinationUrl, BbcPaginatedCommitCommentDto.class);

        return commitComments;
    }

    /**
     * Create commit comment
     */
    public void createCommitComment(LogContext logContext, String token, String workspace, String repo, String commitId,
                                     String comment) {
        // The path is built relative here and prefixed with apiUrl in the call below.
        final String url = String.format("/repositories/%s/%s/commit/%s/comments",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo), commitId);

        Map<String, String> headers = getHeaders(token);
        final BbcCommitCommentDto commitCommentDto = new BbcCommitCommentDto(new BbcContentDto(comment));
        // The returned response pair is discarded, so this method gives its caller no result to
        // inspect.
        postForObjectWithHttpResponse(logContext,"createCommitComment",
                headers, apiUrl + url, commitCommentDto,
                BbcCommitCommentDto.class);
    }

    /**
     * Replaces the text of an existing commit comment with a PUT to .../comments/<commentId>; as
     * in createCommitComment, the response is discarded.
     */
    public void updateComment(LogContext logContext, String token, String workspace, String repo, String commitId,
                              String comment, String commentId) {
        final String url = String.format("/repositories/%s/%s/commit/%s/comments/%s",
                StringUtils.urlEncode(workspace), StringUtils.urlEncode(repo), commitId, commentId);

        Map<String, String> headers = getHeaders(token);
        final BbcCommitCommentDto commitCommentDto = new BbcCommitCommentDto(new BbcContentDto(comment));
        putForObjectWithHttpResponse(logContext,"updateComment",
                headers, apiUrl + url, commitCommentDto,
                BbcCommitCommentDto.class);
    }

    /**
     * Create build status
     */
    public BbcCommitBuildStatusDto createBuildStatus(LogContext logContext, String token, String workspace,
                                                     String repo, String commitId,
                                                     BbcCommitBuildStatusDto createBuildStatusDto) {
        // POST goes to the statuses/build collection with a trailing slash; the status key lives
        // inside createBuildStatusDto, and getBuildStatuses and updateBuildCommit later put that
        // key in the path.
        final String url = String.format("/repositories/%s/%s/commit/%s/statuses/build/",
                workspace, repo, commitId);

        Map<String, String> headers = getHeaders(token);
        return postForObject(logContext,"createBuildStatus",
                headers, apiUrl + url, createBuildStatusDto, BbcCommitBuildStatusDto.class);
    }

    /**
     * Get build status by key
     */
    public BbcCommitBuildStatusDto getBuildStatuses(LogContext logContext, String token, String workspace,
                                                    String repo, String commitId, String name) {
        // name is the status key used as the last path segment; despite the plural method name, a
        // single status DTO is returned.
        final String url = String.format("/repositories/%s/%s/commit/%s/statuses/build/%s",
                workspace, repo, commitId, name);
        Map<String, String> headers = getHeaders(token);
        return getForObject(logContext, "getBuildStatuses",
                headers, apiUrl + url, BbcCommitBuildStatusDto.class);
    }

    /**
     * Update build status
     */
    public void updateBuildCommit(final LogContext logContext, final String scmToken, final String commitId,
                                   final String owner, final String repository,
                                   final BbcCommitBuildStatusDto commitBuildStatus) {
         // Unlike the other methods, commitId comes before owner and repository here, and the key
         // segment is read from the DTO, so commitBuildStatus must already carry its key.
         String destinationUrl = apiUrl + String.format("/repositories/%s/%s/commit/%s/statuses/build/%s",
                owner, repository, commitId, commitBuildStatus.getKey());

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, BEARER + scmToken);

        // The PUT response is mapped but not returned.
        putForObject(logContext, "updateBuildCommit", headers, destinationUrl, commitBuildStatus,
                BbcCommitBuildStatusDto.class);
    }

    /**
     * Create code insight report
     */
    public CreateReportDTO createInsightReport(final LogContext logContext, final String scmToken,
                                                final String commitId, final String owner, final String repository,
                                                final String reportKey, final CreateReportDTO createReportDTO) {
        // The report is written with a PUT under the caller-chosen reportKey, and that same key is
        // what createAnnotationsToReport needs to attach annotations to it.
        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/commit/%s/reports/%s", owner, repository,
                commitId, reportKey);

        Map<String, String> headers = getHeaders(scmToken);

        CreateReportDTO response = putForObject(logContext, "createInsightReport", headers, destinationUrl,
                createReportDTO, CreateReportDTO.class);

        // A null response is logged as an error but still returned, so callers must check for null
        // themselves.
        if (response != null) {
            logger.info(logContext, "Code insight report for commit " + commitId + " was created");
        } else {
            logger.error(logContext, "Failed to create code insight report for commit " + commitId);
        }

        return response;
    }

    /**
     * Create annotations to code insight report
     */
    public void createAnnotationsToReport(final LogContext logContext, final String scmToken, final String commitId,
                                                final String owner, final String repository, final String reportKey,
                                                final Set<AnnotationDto> annotations) {
        String destinationUrl = apiUrl +
                String.format("/repositories/%s/%s/commit/%s/reports/%s/annotations", owner, repository, commitId,
                        reportKey);

        Map<String, String> headers = getHeaders(scmToken);

        // The whole set goes out in one request body and the reply is read as a raw String; only a
        // non-blank reply is logged, and a blank or null one passes without any log entry.
        String s = postForObject(logContext, "createAnnotationsToReport", headers, destinationUrl, annotations,
                String.class);

        if (StringUtils.isNotBlank(s)) {
            logger.info(logContext, "Code insight annotations for commit " + commitId + " were created");
        }
    }

    /**
     * This method allow to create a branch in a repo.
     */
    public BbcBranchDto createBranch(final LogContext logContext, final String scmToken, final String ownerName,
                                      final String repoName, final BbcBranchDto createBranchDto) {
        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/refs/branches", ownerName,
                repoName);

        Map<String, String> headers = getHeaders(scmToken);

        // The branch DTO is posted as given, and its name is used only in the success log line
        // below.
        BbcBranchDto result = postForObject(logContext, "createBranch", headers, destinationUrl,
                createBranchDto, BbcBranchDto.class);
        if (result != null) {
            logger.info(logContext, "branch " + createBranchDto.getName() + " created successfully");
        }

        return result;
    }

    /**
     * Create pull request
     */
    public BbcPullRequestDto createPullRequest(LogContext logContext, String token, String ownerName, String repoName,
                                               BbcPullRequestDto bbcPullRequestDto) {

        // The pull request DTO goes out as the JSON body; a non-null result is logged as an
        // on-boarding PR, whatever its purpose.
        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/pullrequests", ownerName,
                repoName);

        Map<String, String> headers = getHeaders(token);

        BbcPullRequestDto pr = postForObject(logContext, "createPullRequest", headers,
                destinationUrl, bbcPullRequestDto, BbcPullRequestDto.class);
        if (pr != null) {
            logger.info(logContext, "On-boarding PR created successfully");
        }
        return pr;
    }

    /**
     * Update pull request
     */
    public BbcPullRequestDto updatePullRequest(final LogContext logContext, final String token, final String ownerName,
                                               final String repoName, final String id,
                                               BbcPullRequestDto bbcPullRequestDto) {

        // id is placed in the path as given, and the DTO is sent by PUT to that pull request.
        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/pullrequests/%s", ownerName,
                repoName, id);

        Map<String, String> headers = getHeaders(token);

        BbcPullRequestDto pr = putForObject(logContext, "updatePullRequest", headers,
                destinationUrl, bbcPullRequestDto, BbcPullRequestDto.class);
        if (pr != null) {
            logger.info(logContext, "PR updated successfully");
        }

        return pr;
    }

    /**
     * This call would return a list of PR according to the given branch and state,
     * filtered with a BBQL query. A null state returns the PRs of every state (OPEN, MERGED,
     * DECLINED), most recently created first.
     */
    public List<BbcPullRequestDto> getAllPullRequest(LogContext logContext, String token, String ownerName,
                                                     String repoName, String branch, String state) {

        // Declared outside the try so the catch block can reference it; when encode throws, the
        // assignment never completes.
        String destinationUrl = "";

        try {
            // URLEncoder turns spaces into "+" and quotes into %22; for example, state="OPEN" AND
            // source.branch.name="dev" becomes
            // state%3D%22OPEN%22+AND+source.branch.name%3D%22dev%22. Only the query is encoded,
            // not ownerName or repoName. A null state repeats the "state" parameter for every state
            // instead (Bitbucket returns only OPEN ones without it) and the query names the branch alone.
            destinationUrl = apiUrl + String.format("/repositories/%s/%s/pullrequests?%sq=", ownerName, repoName,
                    state == null ? "state=OPEN&state=MERGED&state=DECLINED&sort=-created_on&" : "")
                + URLEncoder.encode((state == null ? "" : String.format("state=\"%s\" AND ", state))
                    + String.format("source.branch.name=\"%s\"", branch), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.error(logContext, "Failed to url encode string: " + destinationUrl, e);
            // Encoding failure yields an empty list rather than null, the same shape as a query
            // with no matches.
            return new ArrayList<>();
        }

        Map<String, String> headers = getHeaders(token);

        // The first page URL includes the encoded query, and later pages come from the next links
        // the server returns.
        List<BbcPullRequestDto> pullRequestDtos =
                getPaginatedResults(logContext, "getAllPullRequest", headers, destinationUrl,
                    BbcPaginatedPullRequestsDto.class);

        return pullRequestDtos;
    }

    /**
     * Delete branch
     */
    public void deleteBranch(final LogContext logContext, final String token, final String ownerName,
                                                final String repoName, final String branchName) {

        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/refs/branches/%s", ownerName,
                repoName, branchName);
        Map<String, String> headers = getHeaders(token);
        // A plain Object stands in as the request argument and Object.class as the response type;
        // the result is discarded.
        deleteForObject(logContext, "deleteBranch", headers, destinationUrl, new Object(), Object.class);
    }

    /**
     * Decline a pull request
     */
    public void declinePullRequest(LogContext logContext, String token, String ownerName, String repoName, String id) {

        String destinationUrl = apiUrl + String.format("/repositories/%s/%s/pullrequests/%s/decline", ownerName,
                repoName, id);

        Map<String, String> headers = getHeaders(token);

        // The decline action is a POST with an empty Object argument, and its response is ignored.
        postForObject(logContext, "declinePullRequest", headers, destinationUrl, new Object(), Object.class);
    }

    /**
     * split with limit -1 keeps empty segments, so "/a//b/" becomes "", "a", "", "b", "" and is
     * rejoined as "/a//b/", with only the segment text encoded; a null path throws
     * NullPointerException.
     */
    private static String encodeFilePath(String path) {
        String[] segments = path.split("/", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(StringUtils.urlEncode(segments[i]));
        }
        return sb.toString();
    }

    /**
     * Shared header set for the methods that send or expect JSON; it always includes Content-Type,
     * even for the GET and DELETE calls that use it.
     */
    private Map<String, String> getHeaders(String token) {
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(ACCEPT_HEADER, "*/*");
        headers.put(AUTHORIZATION_HEADER, BEARER + token);
        return headers;
    }

    /**
     * T is a page DTO whose getValues returns items of type Y and whose getNext returns the next
     * page URL.
     */
    private <Y, T extends BbcPaginatedResultsDto<Y>> List<Y> getPaginatedResults(LogContext logContext,
                                                                                 String apiType,
                                                                                 Map<String, String> headers,
                                                                                 String strUrl,
                                                                                 Class<T> tClass) {

        List<Y> results = new ArrayList<>();
        boolean lastPage = false;
        while (!lastPage) {
            T response = (T) getForObject(logContext, apiType, headers, strUrl, tClass);
            // A null page, first or later, stops the loop and returns what was collected so far,
            // so a failure midway gives a partial list rather than an error.
            if (response == null) {
                return results;
            }

            List<Y> pageValues = response.getValues();
            // A page with null values adds nothing but its next link is still followed.
            if (pageValues != null) {
                results.addAll(pageValues);
            }

            if (response.getNext() != null) {
                // The next link replaces strUrl entirely, and the same headers, including the
                // bearer token, are sent for every page.
                strUrl = response.getNext();
            } else {
                lastPage = true;
            }
        }

        return results;
    }
}
