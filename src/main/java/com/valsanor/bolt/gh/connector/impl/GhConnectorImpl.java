/*
 * Implements the GitHub REST client for the rest of the program. Most public methods build an
 * endpoint URL from the configured API base, fill a fresh header map with an Accept media type and
 * a "token" or "Bearer" authorization, and pass the request to the inherited RestApiConnector
 * helpers for GET, POST, PUT, PATCH or DELETE. Repository calls take a token from the caller,
 * while app-level calls (installations, suspend, app info, connection check) first get a JWT from
 * JwtExtractor. Issue, comment, pull request and check run text goes through GhMarkdownSanitizer
 * before it is sent. Shared state is fixed after construction, and no call order between methods
 * is required.
 */
package com.valsanor.bolt.gh.connector.impl;

import com.valsanor.bolt.gh.connector.GhConnector;
import com.valsanor.bolt.gh.connector.GhRenameLabelDTO;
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
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueCommentDto;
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
import com.valsanor.bolt.gh.connector.util.GhMarkdownSanitizer;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Every outgoing request goes through the inherited helpers, and log lines use the inherited
 * logger. This class adds only URL building, header choice, sanitizing and small result
 * post-processing. All fields are final and set once, so each call carries its own token and
 * target repository, and one instance can serve many repositories and installations.
 */
public class GhConnectorImpl extends RestApiConnector implements GhConnector {
    /**
     * Key for the API base URL, with the public GitHub API as the default when the key is not set.
     * The value is read from configuration on each call rather than stored in a field.
     */
    private static final String GITHUB_API_URL_KEY = "github.api.url";
    private static final String GITHUB_API_URL_DEFAULT = "https://api.github.com";

    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String ACCEPT_HEADER = "Accept";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Raw media type. With this Accept header the contents and blob endpoints return the file
     * itself as the body instead of a JSON envelope, which is why getFileContent and
     * getBlobContents read the reply as a plain string.
     */
    private static final String APPLICATION_ACCEPT_RAW = "application/vnd.github.VERSION.raw";
    private static final String APPLICATION_GITHUB_JSON = "application/vnd.github.v3+json";
    /**
     * Preview and versioned media types sent as Accept. Each method picks the one for its endpoint
     * group: users and orgs, issues and labels, repository topics, app and installation calls,
     * collaborators, check runs, and head-commit branches.
     */
    private static final String GITHUB_ACCEPT_HEADER_VALUE ="application/vnd.github.nightshade-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_ISSUE ="application/vnd.github.symmetra-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_REPOSITORY_TOPICS ="application/vnd.github.mercy-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_APP ="application/vnd.github.machine-man-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_INSTALLATION ="application/vnd.github.gambit-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_HELLCAT ="application/vnd.github.hellcat-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_ANTIOPE ="application/vnd.github.antiope-preview+json";
    private static final String GITHUB_ACCEPT_HEADER_GROOT ="application/vnd.github.groot-preview+json";
    private static final String APPLICATION_VND_GITHUB_JSON = "application/vnd.github+json";

    /**
     * Settings for whether getIssues strips pull requests from its result (default true). The key,
     * the default and the environment variable name are all passed to the config manager, which
     * resolves the value.
     */
    private static final String IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_KEY = "mend.gh.ignore.pull.requests.in.issues.list";
    private static final String IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_ENV_VAR_NAME = "MEND_GH_IGNORE_PULL_REQUESTS_IN_ISSUES_LIST";
    private static final boolean IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_DEFAULT_VALUE = true;

    /**
     * Retry count and delay in milliseconds, used only by updateCheckRun (defaults 3 and 5000 ms).
     * No other call in this class passes retry settings to the base class.
     */
    private static final String MAX_RETRIES_UPDATE_CHECKRUN_KEY = "mend.gh.max.retries.update.checkrun";
    private static final String MAX_RETRIES_UPDATE_CHECKRUN_ENV_VAR_NAME = "MEND_GH_UPDATE_CHECKRUN_MAX_RETRIES";
    private static final int MAX_RETRIES_UPDATE_CHECKRUN_DEFAULT_VALUE = 3;

    private static final String RETRY_DELAY_UPDATE_CHECKRUN_MS_KEY = "mend.gh.delay.retry.update.checkrun";
    private static final String RETRY_DELAY_UPDATE_CHECKRUN_ENV_VAR_NAME = "MEND_GH_UPDATE_CHECKRUN_RETRY_DELAY_MS";
    private static final int RETRY_DELAY_UPDATE_CHECKRUN_DEFAULT_VALUE_MS = 5000;

    /**
     * Produces the app JWT for the Bearer-authenticated methods. It is constructed here from the
     * container rather than fetched from it, so each connector owns its own extractor.
     */
    private final JwtExtractor jwtExtractor;
    private final ConfigurationMgr config;
    private final JsonSerializer jsonSerializer;
    /**
     * These three values are captured once in the constructor. Unlike the API base URL they are
     * not re-read, so a change to them is only seen by a connector built afterwards.
     */
    private final boolean ignorePullRequestsInIssuesList;
    private final int maxRetries;
    private final int retryDelay;

    /**
     * The Java rules require super(ioc) first. config must then be assigned before the three
     * settings below are read, since each read goes through it. The serializer obtained here is
     * used only to parse error bodies in parseErrors.
     */
    public GhConnectorImpl(IocContainer ioc) {
        super(ioc);
        this.jwtExtractor = new JwtExtractor(ioc);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.ignorePullRequestsInIssuesList =
                config.getBoolean(IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_KEY, IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_DEFAULT_VALUE, IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_ENV_VAR_NAME);
        this.maxRetries = config.getInt(MAX_RETRIES_UPDATE_CHECKRUN_KEY, MAX_RETRIES_UPDATE_CHECKRUN_DEFAULT_VALUE, MAX_RETRIES_UPDATE_CHECKRUN_ENV_VAR_NAME);
        this.retryDelay = config.getInt(RETRY_DELAY_UPDATE_CHECKRUN_MS_KEY, RETRY_DELAY_UPDATE_CHECKRUN_DEFAULT_VALUE_MS, RETRY_DELAY_UPDATE_CHECKRUN_ENV_VAR_NAME);
    }

    @Override
    public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
        String githubApiUrl = getApiUrl();
        String oauthToken = null;
        String destinationUrl = githubApiUrl.replace("api.", "") + "/login/oauth/access_token?client_id=" + clientId + "&client_secret=" + clientSecret + "&code=" + code;
        try {
            // The POST has an empty body and no headers, so no JSON Accept is sent and the reply
            // comes back in the endpoint's default form-encoded shape. The parsing below expects
            // that shape.
            String response = postForString(logContext, "getOauthToken", new HashMap<>(), destinationUrl, "");
            if (response != null && response.contains("access_token")) {
                // Parsing assumes access_token is the first pair.
                // "access_token=abc&scope=repo&token_type=bearer" splits into three params, the
                // first splits into "access_token" and "abc", and "abc" is returned. A reply with
                // only one pair, or a first pair without exactly one "=", is logged and gives
                // null.
                String[] params = response.split("&");
                if (params.length > 1) {
                    String[] accessTokenParameter = params[0].split("=");
                    if (accessTokenParameter.length == 2) {
                        oauthToken = accessTokenParameter[1];
                    } else {
                        logger.error(logContext, "Failed to parse OAuth token param");
                    }
                } else {
                    logger.error(logContext, "Failed to parse OAuth response params");
                }
            } else if (response.contains("error")) {
                logger.error(logContext, "Failed to get OAuth. body: " + response);
            }
        } catch (Exception e) {
            logger.error(logContext, "Failed to OAuth token", e);
        }
        return oauthToken;
    }

    @Override
    public GhInstallationAccessToken getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId, String secretName) {
        GhInstallationAccessToken token = null;
        String githubApiUrl = getApiUrl();
        try {
            // The JWT authenticates as the app itself. A blank JWT stops the method before any
            // request is made and returns null.
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            if (StringUtils.isBlank(jwtToken)) {
                logger.error(logContext, "Failed to generate JWT token");
                return null;
            }
            String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/access_tokens";
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            // The POST has an empty body. An exception is logged and leaves token null, so the
            // caller sees null for both JWT and request failures.
            token = postForObject(logContext, "getInstallationAccessToken", headers, destinationUrl, "", GhInstallationAccessToken.class);
        } catch (Exception e) {
            logger.error(logContext, "Failed to get installation access token", e);
        }
        return token;
    }

    @Override
    public List<GhEmailDto> getUserEmail(LogContext logContext, String oauthToken) {
        String githubApiUrl = getApiUrl();
        List<GhEmailDto> emailsDto = null;
        // A blank OAuth token returns null without sending any request.
        if (StringUtils.isNotBlank(oauthToken)) {
            String destinationUrl = githubApiUrl + "/user/emails";
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
            headers.put(AUTHORIZATION_HEADER, "token " + oauthToken);
            emailsDto = getForList(logContext, "getUserEmail", headers, destinationUrl, GhEmailDto.class);
        }
        return emailsDto;
    }

    @Override
    public GhAccountDto getUserByName(LogContext logContext, String token, String name) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/users/" + name;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
        // The token is optional here. With null, the Authorization header is left out and the user
        // lookup is sent without credentials.
        if (token != null) {
            headers.put(AUTHORIZATION_HEADER, "token " + token);
        }
        return getForObject(logContext, "getUserByName", headers, destinationUrl, GhAccountDto.class);
    }

    @Override
    public List<GhIssueDto> getIssues(LogContext logContext, String token, String owner, String repository, Map<String, String> params) {
        String githubApiUrl = getApiUrl();
        // buildUrlParamsString URL-encodes the values but appends the keys as given. A null params
        // map adds nothing to the URL.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues" + buildUrlParamsString(logContext, params);
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        List<GhIssueDto> dtoList = getForList(logContext, "getIssues", headers, destinationUrl, GhIssueDto.class);

        // Filtering runs only when the setting is on and the fetch returned a list. Every entry
        // with a non-null pull_request is removed, whatever its labels; labels are gathered only
        // for the log line. Removal goes through the iterator, because removing from the list
        // inside a for-each would throw ConcurrentModificationException.
        if (ignorePullRequestsInIssuesList && dtoList != null) {
            Iterator<GhIssueDto> iterator = dtoList.iterator();
            while (iterator.hasNext()) {
                GhIssueDto issue = iterator.next();
                if (issue != null && issue.getPull_request() != null) {
                    // the issues API also returns pull requests; drop them from the list
                    String labels = "";
                    if (issue.getLabels() != null) {
                        // Label names are joined with ";", so labels "bug" and "security" give
                        // "bug;security". A null label list leaves the empty string.
                        labels = issue.getLabels().stream().map(GhLabelDto::getName).collect(Collectors.joining(";"));
                    }
                    logger.info(logContext, "Ignored pull request from issues list that had a reserved Mend label. Title: " + issue.getTitle() + ", number: " + issue.getNumber() + ", labels: " + labels);
                    iterator.remove();
                }
            }
        }

        return dtoList;
    }

    @Override
    public GhIssueSearchDto searchIssues(LogContext logContext, String token, String query) {
        String githubApiUrl = getApiUrl();
        // The query is appended without encoding, so the caller must pass a search string that is
        // already URL-safe.
        String destinationUrl = githubApiUrl + "/search/issues?q=" + query;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "searchIssues", headers, destinationUrl, GhIssueSearchDto.class);
    }

    @Override
    public GhIssueDto getIssue(LogContext logContext, String token, String owner, String repository, String issueNumber) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getIssue", headers, destinationUrl, GhIssueDto.class);
    }

    @Override
    public Pair<GhErrorsDto, GhIssueDto> createIssue(LogContext logContext, String token, String owner, String repository, GhCreateIssueDto request) {
        // Sanitizing writes back into the caller's request object before the URL and headers are
        // built. The caller's DTO therefore holds the sanitized body once this returns.
        request.setBody(GhMarkdownSanitizer.sanitize(request.getBody()));

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        // This POST variant returns the HttpResponse next to the parsed issue, which lets
        // handleHttpResponseErrors read the error body when no issue came back.
        Pair<HttpResponse, GhIssueDto> responsePair =
                postForObjectWithHttpResponse(logContext, "createIssue", headers, destinationUrl, request, GhIssueDto.class);

        return handleHttpResponseErrors(logContext, responsePair);
    }

    @Override
    public Pair<GhErrorsDto, GhIssueDto> updateIssue(LogContext logContext, String token, String owner, String repository, Integer issueNumber, GhUpdateIssueDto request) {
        // Same flow as createIssue, but it PATCHes the numbered issue; errors are turned into a
        // GhErrorsDto the same way.
        request.setBody(GhMarkdownSanitizer.sanitize(request.getBody()));

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        Pair<HttpResponse, GhIssueDto> responsePair =
                patchForObjectWithHttpResponse(logContext, "updateIssue", headers, destinationUrl, request, GhIssueDto.class);

        return handleHttpResponseErrors(logContext, responsePair);
    }


    @Override
    public GhIssueCommentDto createIssueComment(LogContext logContext, String token, String owner, String repository, Integer issueNumber, String comment) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber + "/comments";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // Among the comment methods, this is the only one that takes a plain string. It wraps the
        // sanitized text in a new request DTO, so nothing the caller holds is changed.
        GhCreateIssueCommentDto request = new GhCreateIssueCommentDto(GhMarkdownSanitizer.sanitize(comment));
        return postForObject(logContext, "createIssueComment", headers, destinationUrl, request, GhIssueCommentDto.class);
    }

    @Override
    public List<GhIssueCommentDto> getIssueComments(LogContext logContext, String token, String owner, String repository, Integer issueNumber) {
        String githubApiUrl = getApiUrl();
        // Asks for 100 comments per page, the largest page size the API allows.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber + "/comments?per_page=100";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getIssueComments", headers, destinationUrl, GhIssueCommentDto.class);
    }

    @Override
    public void deleteIssueComment(LogContext logContext, String token, String owner, String repository, String commentId) {
        // Issue comment ids are addressed under /issues/comments/ without an issue number. The
        // response code from the delete is not checked.
        String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/issues/comments/" + commentId;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        sendDeleteRequest(logContext, "deleteIssueComment", headers, destinationUrl);
    }

    @Override
    public GhIssueCommentDto updateIssueComment(LogContext logContext, String token, String owner, String repository, String commentId, GhUpdateIssueCommentDto update) {
        // The update DTO is sanitized in place before it is PATCHed.
        update.setBody(GhMarkdownSanitizer.sanitize(update.getBody()));

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/comments/" + commentId;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return patchForObject(logContext, "updateIssueComment", headers, destinationUrl, update, GhIssueCommentDto.class);
    }

    @Override
    public Pair<String, String> getFileContent(LogContext logContext, String token, String owner, String repository, String path, String branch) {
        String githubApiUrl = getApiUrl();
        // The file path is appended unencoded, so nested paths keep their slashes. A blank branch
        // leaves out ref, and the API then reads the repository's default branch.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
        if (StringUtils.isNotBlank(branch)) {
            destinationUrl += "?ref=" + branch;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_ACCEPT_RAW);
        headers.put("Authorization", "token " + token);
        // Returns the base class's pair of body and response code, so callers can use the code to
        // tell a missing file from a read that worked.
        return getForStringWithResponseCode(logContext, "getFileContent", headers, destinationUrl);
    }

    @Override
    public String getBlobContents(LogContext logContext, String token, String owner, String repository, String fileSha) {
        String githubApiUrl = getApiUrl();
        // Blobs are addressed by SHA, so no branch is needed. The raw Accept header makes the body
        // the file content itself.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/git/blobs/" + fileSha;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_ACCEPT_RAW);
        headers.put("Authorization", "token " + token);
        return getForString(logContext, "getBlobContents", headers, destinationUrl);
    }

    @Override
    public GhFileContentsDto getFile(LogContext logContext, String token, String owner, String repository, String path, String branch) {
        String githubApiUrl = getApiUrl();
        // No Accept header is set, so the JSON envelope with metadata such as the file SHA is
        // returned instead of the raw content.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
        if (StringUtils.isNotBlank(branch)){
            destinationUrl += "?ref=" + branch;
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        GhFileContentsDto fileContents = getForObject(logContext, "getFile", headers, destinationUrl, GhFileContentsDto.class);

        // A null result is logged and falls through to the final return null. Otherwise the DTO is
        // returned unchanged.
        if (fileContents == null) {
            logger.error(logContext, "failed to get file hash. owner: " + owner + ", repository: " + repository + ", path: " + path);
        } else {
            return fileContents;
        }
        return null;
    }

    @Override
    public GhFileDto createFile(LogContext logContext, String token, String owner, String repository, String path, GhCreateFileDto request) {
        // Create and update both PUT to the same contents path. In GitHub's contents API the body
        // decides which happens: an update carries the SHA of the file being replaced. The v3 JSON
        // media type is sent here as Content-Type, not Accept.
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return putForObject(logContext, "createFile", headers, destinationUrl, request, GhFileDto.class);
    }

    @Override
    public GhFileDto updateFile(LogContext logContext, String token, String owner, String repository, String path, GhUpdateFileDto request) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return putForObject(logContext, "updateFile", headers, destinationUrl, request, GhFileDto.class);
    }

    @Override
    public GhFileDto deleteFile(LogContext logContext, String token, String owner, String repository, String path, GhDeleteFileDto request) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // The contents endpoint takes a DELETE with a JSON body, so deleteForObject is used to
        // send the request DTO rather than a bodiless delete.
        return deleteForObject(logContext, "deleteFile", headers, destinationUrl, request, GhFileDto.class);
    }

    @Override
    public GhSearchFilesDto findFiles(LogContext logContext, String token, String owner, String repository, String fileName) {
        String githubApiUrl = getApiUrl();
        // In this code search query "+" stands for the space between the repo: and filename:
        // qualifiers. Owner "o1", repository "r1" and file "pom.xml" give
        // "?q=repo:o1/r1+filename:pom.xml". The file name is not encoded.
        String destinationUrl = githubApiUrl + "/search/code?q=repo:" + owner + "/" + repository + "+filename:" + fileName;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "findFiles", headers, destinationUrl, GhSearchFilesDto.class);
    }

    @Override
    public GhLabelDto createLabel(LogContext logContext, String token, String owner, String repository, GhLabelDto label) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return postForObject(logContext, "createLabel", headers, destinationUrl, label, GhLabelDto.class);
    }

    @Override
    public void renameLabel(LogContext logContext, String token, String owner, String repository, String oldLabel, GhRenameLabelDTO renameLabelDTO) {
        String githubApiUrl = getApiUrl();

        // Only spaces are escaped here, so "needs review" becomes "needs%20review". deleteLabel
        // and getLabel run the full urlEncode instead.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/" + oldLabel.replace(" ", "%20");
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_VND_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // The PATCH reply is parsed into a GhRenameLabelDTO and discarded, so the caller gets no
        // result from a rename.
        patchForObject(logContext, "renameLabel", headers, destinationUrl, renameLabelDTO, GhRenameLabelDTO.class);
    }

    @Override
    public void deleteLabel(LogContext logContext, String token, String owner, String repository, String name) {
        String githubApiUrl = getApiUrl();
        // The label name is fully encoded. "a+b c" becomes "a%2Bb%20c", and a null name encodes to
        // the empty string.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/" + urlEncode(logContext, name);
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        sendDeleteRequest(logContext, "deleteLabel", headers, destinationUrl);
    }

    @Override
    public GhLabelDto getLabel(LogContext logContext, String token, String owner, String repository, String name) {
        String githubApiUrl = config.getString(GITHUB_API_URL_KEY, GITHUB_API_URL_DEFAULT);
        // The label name goes through urlEncode exactly as in deleteLabel.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/" + urlEncode(logContext, name);
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getLabel", headers, destinationUrl, GhLabelDto.class);
    }

    @Override
    public void addLabels(LogContext logContext, String token, String owner, String repository, String issueNumber, GhLabelsDto labelsDto) {
        String githubApiUrl = getApiUrl();

        // A POST to the issue's labels path adds the given labels. The label list returned by the
        // API is discarded.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber + "/labels";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_VND_GITHUB_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        postForList(logContext, "addLabels", headers, destinationUrl, labelsDto, GhLabelDto.class);
    }

    @Override
    public GhRepositoryDto getRepository(LogContext logContext, String ghToken, String ownerName, String repositoryName) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + ownerName + "/" + repositoryName;

        Map<String, String> headers = new HashMap<>();
        // The topics preview media type is sent as Accept for the repository lookup.
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_REPOSITORY_TOPICS);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + ghToken);
        return getForObject(logContext, "getRepository", headers, destinationUrl, GhRepositoryDto.class);
    }

    @Override
    public GhCheckRunDto getSingleCheckRun(LogContext logContext, String token, String owner, String repository, String checkRunId) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs/" + checkRunId;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getSingleCheckRun", headers, destinationUrl, GhCheckRunDto.class);
    }

    @Override
    public GhCheckRunSearchDto getCommitCheckRuns(LogContext logContext, String token, String owner, String repository, String sha, String checkName) {
        String githubApiUrl = getApiUrl();
        // check_name is added only when it has non-whitespace text, and it is encoded, so "build &
        // test" becomes "build%20%26%20test".
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/commits/" + sha + "/check-runs?per_page=100"
                + (StringUtils.isBlankOrWhitespace(checkName) ? "" : "&check_name=" + urlEncode(logContext ,checkName));
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // Here getForList yields search envelopes rather than check runs. The two true flags go to
        // the base class unchanged, and the envelopes are merged below.
        List<GhCheckRunSearchDto> ghCheckRuns = getForList(logContext, "getCommitCheckRuns", headers, destinationUrl, GhCheckRunSearchDto.class, true, true);
        // The merged result starts at total 0 with an empty list, so a null or empty fetch still
        // returns a non-null object reporting no runs.
        GhCheckRunSearchDto ghCheckRun = new GhCheckRunSearchDto();
        ghCheckRun.setTotal_count(0);
        ghCheckRun.setCheck_runs(new ArrayList<>());
        if (ghCheckRuns != null) {
            for (GhCheckRunSearchDto ghCheckRunSearchDto : ghCheckRuns) {
                if (ghCheckRunSearchDto == null) {
                    continue;
                }
                // total_count is overwritten by each non-null envelope, so the last one wins,
                // while check runs accumulate. Two envelopes with count 150 and 100 and 50 runs
                // give total 150 and a list of 150 runs.
                ghCheckRun.setTotal_count(ghCheckRunSearchDto.getTotal_count());
                if (ghCheckRunSearchDto.getCheck_runs() != null) {
                    ghCheckRun.getCheck_runs().addAll(ghCheckRunSearchDto.getCheck_runs());
                }
            }
        }
        return ghCheckRun;
    }

    @Override
    public GhCheckRunDto createCheckRun(LogContext logContext, String token, String owner, String repository, GhCheckRunDto checkRun) {
        // The sanitizer is applied to the check run DTO before it is serialized; updateCheckRun
        // does the same.
        GhMarkdownSanitizer.sanitizeCheckRun(checkRun);

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return postForObject(logContext, "createCheckRun", headers, destinationUrl, checkRun, GhCheckRunDto.class);
    }

    @Override
    public Pair<HttpResponse, GhSarifUploadResponseDto> uploadCodeScanningSarif(LogContext logContext, String token, String owner, String repository, GhSarifUploadRequestDto sarifUploadRequest) {
        // The SARIF upload returns the raw HttpResponse pair, so the caller decides how to handle
        // status and errors. The request DTO is not sanitized.
        String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/code-scanning/sarifs";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_VND_GITHUB_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        return postForObjectWithHttpResponse(logContext, "uploadCodeScanningSarif", headers, destinationUrl, sarifUploadRequest, GhSarifUploadResponseDto.class);
    }

    @Override
    public GhCheckRunDto updateCheckRun(LogContext logContext, String token, String owner, String repository, String checkRunId, GhCheckRunDto checkRun) {
        GhMarkdownSanitizer.sanitizeCheckRun(checkRun);

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs/" + checkRunId;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // This is the only call in the class that passes retry settings. A true flag, maxRetries
        // and retryDelay (defaults 3 and 5000 ms) go to the base PATCH.
        return patchForObject(logContext, "updateCheckRun", headers, destinationUrl, checkRun, GhCheckRunDto.class, true, maxRetries, retryDelay);
    }

    @Override
    public GhCommentDto createPullRequestComment(LogContext logContext, String token, String owner, String repository, String pullNumber, GhCreatePullRequestCommentDto comment) {
        // The pull request review comment calls send no Accept header, so the API's default media
        // type applies.
        comment.setBody(GhMarkdownSanitizer.sanitize(comment.getBody()));
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/pulls/" + pullNumber + "/comments";
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return postForObject(logContext, "createPullRequestComment", headers, destinationUrl, comment, GhCommentDto.class);
    }

    @Override
    public GhCommentDto updatePullRequestComment(LogContext logContext, String token, String owner, String repository, String commentId, GhUpdatePullRequestCommentDto update) {
        update.setBody(GhMarkdownSanitizer.sanitize(update.getBody()));
        // Review comment ids are addressed under /pulls/comments/ without a pull request number.
        // Update and delete share the same path.
        String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/pulls/comments/" + commentId;
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return patchForObject(logContext, "updatePullRequestComment", headers, destinationUrl, update, GhCommentDto.class);
    }

    @Override
    public void deletePullRequestComment(LogContext logContext, String token, String owner, String repository, String commentId) {
        String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/pulls/comments/" + commentId;
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        sendDeleteRequest(logContext, "deletePullRequestComment", headers, destinationUrl);
    }

    @Override
    public List<GhCommentDto> getPullRequestComments(LogContext logContext, String token, String owner, String repository, String pullNumber) {
        String githubApiUrl = getApiUrl();
        // No page size is given, so the API's default page size applies.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/pulls/" + pullNumber + "/comments";
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getPullRequestComments", headers, destinationUrl, GhCommentDto.class);
    }

    @Override
    public String getRepositoryCollaborators(LogContext logContext, String token, String owner, String repoName) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/collaborators";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_HELLCAT);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // The collaborators reply is returned as the raw response string; the caller must parse
        // it.
        return getForString(logContext, "getRepositoryCollaborators", headers, destinationUrl);
    }

    @Override
    public Pair<String, List<GhContributorDto>> getRepositoryContributors(LogContext logContext, String token, String owner, String repoName) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/stats/contributors";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // The status code is returned next to the parsed list, so the caller can act on replies
        // that carry no list.
        return getForListWithStatusCode(logContext, "getRepositoryContributors", headers, destinationUrl, GhContributorDto.class);
    }

    @Override
    public List<GhInstallationDto> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
        // The result starts as an empty list, so an exception from the JWT step or the request
        // returns empty rather than null. A null from getForList itself is returned as is.
        List<GhInstallationDto> ghInstallations = new ArrayList<>();
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/app/installations";
        try {
            // The JWT is used without a blank check here. Any exception is caught below.
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            ghInstallations = getForList(logContext, "getAllAppInstallations", headers, destinationUrl, GhInstallationDto.class);
        } catch (Exception e) {
            logger.error(logContext, "Failed to get all installations info", e);
        }
        return ghInstallations;
    }

    @Override
    public Pair<Boolean, GhInstallationDto> getRepoInstallation(LogContext logContext, String ghAppId, String secretName, String owner, String repoName) {
        GhInstallationDto ghInstallation = null;
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/installation";
        try {
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            // The Boolean is false only when the JWT is null. An exception during the request
            // still returns true with a null installation, so true means the lookup was tried, not
            // that an installation was found.
            if (jwtToken == null) {
                logger.error(logContext, "Failed to get repo installation info, jwtToken is null");
                return new Pair<>(false, null);
            }
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            ghInstallation = getForObject(logContext, "getRepoInstallation", headers, destinationUrl, GhInstallationDto.class);
        } catch (Exception e) {
            logger.error(logContext, "Failed to get repo installation info", e);
        }
        return new Pair<>(true, ghInstallation);
    }

    @Override
    public GhInstallationDto getOrgInstallation(LogContext logContext, String ghAppId, String secretName, String org) {
        GhInstallationDto ghInstallation = null;
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/orgs/" + org + "/installation";
        try {
            // Exceptions from the JWT step or the lookup are logged and give null. The org name is
            // appended unencoded.
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            ghInstallation = getForObject(logContext, "getOrgInstallation", headers, destinationUrl, GhInstallationDto.class);
        } catch (Exception e) {
            logger.error(logContext, "Failed to get org installation info", e);
        }
        return ghInstallation;
    }

    @Override
    public GhInstallationDto getUserInstallation(LogContext logContext, String ghAppId, String secretName, String userName) {
        GhInstallationDto ghInstallation = null;
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/users/" + userName + "/installation";

        try {
            // Same pattern as getOrgInstallation, but for a user account; exceptions are logged
            // and give null.
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            ghInstallation = getForObject(logContext, "getUserInstallation", headers, destinationUrl, GhInstallationDto.class);
        } catch (Exception e) {
            logger.error(logContext, "Failed to get user installation info", e);
        }
        return ghInstallation;
    }

    @Override
    public GhInstallationDto getAppInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        String githubApiUrl = getApiUrl();
        String jwtToken;
        String destinationUrl = githubApiUrl + "/app/installations/" + installationId;

        try {
            // The installation media type is sent as Accept for this lookup and for delete,
            // suspend and unsuspend below. An exception is logged and gives null.
            jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            GhInstallationDto object = getForObject(logContext, "getAppInstallation", headers, destinationUrl, GhInstallationDto.class);
            return  object;
        } catch (Exception e) {
            logger.error(logContext, "Failed to get app installation: " + installationId, e);
        }
        return null;
    }

    @Override
    public GhOrganizationDto getOrgByName(LogContext logContext, String token, String name) {
        String githubApiUrl = getApiUrl();

        String destinationUrl = githubApiUrl + "/orgs/" + name;
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getOrgByName", headers, destinationUrl, GhOrganizationDto.class);
    }

    @Override
    public List<GhRepositoriesDto> getInstallationRepositories(LogContext logContext, String token) {
        String githubApiUrl = getApiUrl();

        String destinationUrl = githubApiUrl + "/installation/repositories?per_page=100";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getInstallationRepositories", headers, destinationUrl, GhRepositoriesDto.class, true, true);
    }

    @Override
    public void deleteAppInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/app/installations/" + installationId;
        try {
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            // The delete returns its status code as a string, and only codes starting with "2"
            // count as success: "204" passes and "404" is logged. The caller gets no result either
            // way.
            String responseCode = sendDeleteRequest(logContext, "deleteAppInstallation", headers, destinationUrl);
            if (!responseCode.startsWith("2")) {
                logger.error(logContext, "Failed to delete installation: " + installationId + ", responseCode: " + responseCode);
            }
        } catch (Exception e) {
            logger.error(logContext, "Failed to delete installation: " + installationId, e);
        }
    }

    @Override
    public void suspendAppInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        String githubApiUrl = getApiUrl();
        // Suspension is toggled on the /suspended sub-resource. A PUT with an empty body suspends,
        // and unsuspendAppInstallation sends a DELETE to the same path.
        String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/suspended";
        try {
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            String responseCode = putForString(logContext, "suspendAppInstallation", headers, destinationUrl, "");
            if (!responseCode.startsWith("2")) {
                logger.error(logContext, "Failed to suspend installation: " + installationId + ", responseCode: " + responseCode);
            }
        } catch (Exception e) {
            logger.error(logContext, "Failed to suspend installation: " + installationId, e);
        }
    }

    @Override
    public void unsuspendAppInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/suspended";
        try {
            String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            // The overload that sends a body is used here, with an empty string, and the code gets
            // the same "2" prefix check as deleteAppInstallation.
            String responseCode = sendDeleteRequest(logContext, "suspendAppInstallation", headers, destinationUrl, "");
            if (!responseCode.startsWith("2")) {
                logger.error(logContext, "Failed to unsuspend installation: " + installationId + ", responseCode: " + responseCode);
            }
        } catch (Exception e) {
            logger.error(logContext, "Failed to unsuspend installation: " + installationId, e);
        }
    }

    @Override
    public GhCommitDto getLastCommit(LogContext logContext, String token, String owner, String repoName, String branch) {
        String githubApiUrl = getApiUrl();
        // A branch name in the commits path resolves to that branch's head commit.
        // GhCommitDto.from then converts the fetched commit info.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits/" + branch;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        GhCommitInfoDto commitInfoDto = getForObject(logContext, "getLastCommit", headers, destinationUrl, GhCommitInfoDto.class);

        return GhCommitDto.from(commitInfoDto);
    }

    @Override
    public GhCommitInfoDto getCommit(LogContext logContext, String token, String owner, String repoName, String sha) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits/" + sha;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getCommit", headers, destinationUrl, GhCommitInfoDto.class);
    }

    @Override
    public List<GhCommitInfoDto> getCommits(LogContext logContext, String token, String owner, String repoName, String sha) {
        String githubApiUrl = getApiUrl();
        // Lists commits starting from sha, 35 per page. The false flag goes to getForList, unlike
        // the two-true form used for check runs and installation repositories.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits?sha=" + sha + "&per_page=35";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getCommits", headers, destinationUrl, GhCommitInfoDto.class, false);
    }

    @Override
    public List<GhCommitInfoDto> getPullRequestCommits(LogContext logContext, String token, String owner, String repoName, String pullRequestId, Integer perPage) {
        String githubApiUrl = getApiUrl();
        // per_page is added only when the caller gives a size; with null, the API default page
        // size applies.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls/" + pullRequestId + "/commits"
                + (perPage == null ? "" : "?per_page=" + perPage);

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getPullRequestCommits", headers, destinationUrl, GhCommitInfoDto.class, false);
    }

    @Override
    public GhTreeDto getTree(LogContext logContext, String token, String owner, String repoName, String sha) {
        String githubApiUrl = getApiUrl();
        // recursive=1 asks for the whole tree under the SHA in one response instead of only the
        // top level.
        String destinationUrl =  githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/trees/" + sha + "?recursive=1";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getTree", headers, destinationUrl, GhTreeDto.class);
    }

    @Override
    public List<GhHeadCommitBranchDto> getHeadCommitBranches(LogContext logContext, String token, String owner, String repoName, String commitId) {
        String githubApiUrl = getApiUrl();
        // The groot preview media type is required for the branches-where-head listing, so it is
        // sent as Accept.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits/" + commitId + "/branches-where-head";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_GROOT);
        return getForList(logContext, "getHeadCommitBranches", headers, destinationUrl, GhHeadCommitBranchDto.class);
    }

    @Override
    public GhCompareResultDto compareRefs(LogContext logContext, String token, String owner, String repoName, String ref1, String ref2) {
        String githubApiUrl = getApiUrl();
        // In the three-dot form ref1 is the base and ref2 the head, so the result describes what
        // ref2 has relative to its merge base with ref1.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/compare/" + ref1 + "..." + ref2;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "compareRefs", headers, destinationUrl, GhCompareResultDto.class);
    }

    @Override
    public GhRefDto getReference(LogContext logContext, String token, String owner, String repoName, String ref) {
        String githubApiUrl = getApiUrl();
        // The ref is appended to the refs path unencoded.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs/" + ref;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getReference", headers, destinationUrl, GhRefDto.class);
    }

    @Override
    public GhRefDto createReference(LogContext logContext, String token, String owner, String repoName, String ref, String sha) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // The request body is built from the ref name and SHA. The API reply is parsed as the same
        // GhRefDto type.
        GhRefDto request = new GhRefDto(ref, sha);

        return postForObject(logContext, "createReference", headers, destinationUrl, request, GhRefDto.class);
    }

    @Override
    public void deleteReference(LogContext logContext, String token, String owner, String repoName, String ref) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs/" + ref;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // A Content-Type is set although no body is sent, and the delete result is not checked.
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);

        sendDeleteRequest(logContext, "deleteReference", headers, destinationUrl);
    }


    @Override
    public GhPullRequestDto createPullRequest(LogContext logContext, String token, String owner, String repoName, GhCreatePullRequestDto createPullRequestDto) {
        // Both title and body are sanitized in place before the POST, and updatePullRequest does
        // the same before its PATCH.
        createPullRequestDto.setTitle(GhMarkdownSanitizer.sanitize(createPullRequestDto.getTitle()));
        createPullRequestDto.setBody(GhMarkdownSanitizer.sanitize(createPullRequestDto.getBody()));

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls";

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        return postForObject(logContext, "createPullRequest", headers, destinationUrl, createPullRequestDto, GhPullRequestDto.class);
    }

    @Override
    public GhPullRequestDto getPullRequest(LogContext logContext, String token, String owner, String repoName, String pullNumber) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls/" + pullNumber;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getPullRequest", headers, destinationUrl, GhPullRequestDto.class);
    }

    @Override
    public GhPullRequestDto updatePullRequest(LogContext logContext, String token, String owner, String repoName, String pullNumber, GhUpdatePullRequestDto updatePullRequestDto) {
        updatePullRequestDto.setTitle(GhMarkdownSanitizer.sanitize(updatePullRequestDto.getTitle()));
        updatePullRequestDto.setBody(GhMarkdownSanitizer.sanitize(updatePullRequestDto.getBody()));

        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls/" + pullNumber;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        return patchForObject(logContext, "updatePullRequest", headers, destinationUrl, updatePullRequestDto, GhPullRequestDto.class);
    }

    @Override
    public List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String token, String owner, String repoName, String state, String branchName) {
        // Passes null for numberToGet, which leaves out per_page and sets the flag given to
        // getForList to true.
        return getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, state, branchName, null);
    }

    @Override
    public List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String token, String owner, String repoName, String state, String branchName, Integer numberToGet) {
        String githubApiUrl = getApiUrl();
        // state "open", owner "o1", branch "fix-x" and numberToGet 1 give
        // "/pulls?state=open&head=o1:fix-x&sort=created&direction=desc&per_page=1". The head
        // filter always uses the repository owner as the branch owner.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls" + "?state=" + state + "&head=" + owner + ":" + branchName + "&sort=created&direction=desc" + (numberToGet == null ? "" : "&per_page=" + numberToGet);

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        // The flag passed to getForList is true only when no page size was asked for.
        return getForList(logContext, "getPullRequestsByStateAndHeadBranch", headers, destinationUrl, GhPullRequestDto.class, numberToGet == null);
    }

    @Override
    public List<GhPullRequestDto> getPullRequestsByStateAndHeadBaseBranch(LogContext logContext, String token, String owner, String repoName, String state, String headBranchName, String baseBranchName) {
        String githubApiUrl = getApiUrl();
        // The head branch is again qualified with the owner, and a base filter is added. No sort
        // or page size is set.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls" + "?state=" + state + "&head=" + owner + ":" + headBranchName  + "&base=" + baseBranchName;

        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);

        return getForList(logContext, "getPullRequestsByStateAndHeadBaseBranch", headers, destinationUrl, GhPullRequestDto.class);
    }

    @Override
    public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
        // Probes the app credentials against the installations listing. A JWT failure or a thrown
        // request error becomes an HttpResponse with a null first argument and a message, so these
        // failures come back as a value rather than an exception.
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/app/installations";
        String jwtToken;
        try {
            jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
        } catch (Exception e) {
            return new HttpResponse(null, "Failed to generate jwt token: " + e.getMessage());
        }

        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
        headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
        try {
            // The body is read as a plain Object and dropped; only the HttpResponse half of the
            // pair is returned.
            Pair<HttpResponse, Object> response = getForObjectWithHttpResponse(logContext, "validateConnection", headers, destinationUrl, Object.class);
            return response.getKey();
        } catch (Exception ex) {
            return new HttpResponse(null, "Failed to call GH API: " + ex.getMessage());
        }
    }

    @Override
    public GhAppDto getGhApp(LogContext logContext, String ghAppId, String secretName) {
        String githubApiUrl = getApiUrl();
        String jwtToken;
        String destinationUrl;

        try {
            jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
            // A blank JWT is logged and returns null before any request. A null app reply is
            // logged the same way, so null covers every failure path.
            if (StringUtils.isBlank(jwtToken)) {
                logger.error(logContext, "Failed to generate JWT token");
                return null;
            }
            destinationUrl = githubApiUrl + "/app";
            Map<String, String> headers = new HashMap<>();
            headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
            headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
            GhAppDto app = getForObject(logContext, "getGhApp", headers, destinationUrl, GhAppDto.class);
            if (app != null) {
                return app;
            } else {
                logger.error(logContext, "Github did not respond with any app properties. Get /app is null.");
            }
        } catch (Exception e) {
            logger.error(logContext, "Failed to get app properties from github", e);
        }
        return null;
    }

    @Override
    public GhBranchProtectionDto getBranchProtectionRules(LogContext logContext, String token, String owner, String repository, String branch) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/branches/" + branch + "/protection";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getBranchProtectionRules", headers, destinationUrl, GhBranchProtectionDto.class);
    }

    @Override
    public GhBranchProtectionDto updateBranchProtectionRules(LogContext logContext, String token, String owner, String repository,
                                                             String branch, GhUpdateBranchProtectionDto request) {
        String githubApiUrl = getApiUrl();
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/branches/" + branch + "/protection";
        Map<String, String> headers = new HashMap<>();
        headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        // Uses the base class's putForObjectWithNulls rather than putForObject. It shares the
        // /protection path with getBranchProtectionRules.
        return putForObjectWithNulls(logContext, "updateBranchProtectionRules", headers, destinationUrl, request, GhBranchProtectionDto.class);
    }

    @Override
    public boolean isGitHubCom() {
        String githubApiUrl = getApiUrl();
        // Checks the normalized base URL by prefix. The default gives true, and a base on any
        // other host gives false.
        return githubApiUrl.startsWith("https://api.github.com");
    }

    @Override
    public GhRateLimitsDto getRateLimits(LogContext logContext, String token) {
        String githubApiUrl = getApiUrl();
        // A plain token GET of the rate limit summary, with no Accept header.
        String destinationUrl = githubApiUrl + "/rate_limit";
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForObject(logContext, "getRateLimits", headers, destinationUrl, GhRateLimitsDto.class);
    }

    @Override
    public List<GhCustomPropertyDto> getRepositoryCustomProperties(LogContext logContext, String token, String owner, String repo) {
        String githubApiUrl = getApiUrl();
        // The custom property values come back as a list of GhCustomPropertyDto.
        String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repo + "/properties/values";
        Map<String, String> headers = new HashMap<>();
        headers.put(AUTHORIZATION_HEADER, "token " + token);
        return getForList(logContext, "getRepositoryCustomProperties", headers, destinationUrl, GhCustomPropertyDto.class);
    }

    /**
     * Builds the query string for getIssues. A "?" is added for any non-null map, then each pair
     * with "&". The final substring drops the last character, either the trailing "&" or the lone
     * "?" of an empty map. {state=open, labels=a b} gives "?state=open&labels=a%20b" (pair order
     * follows the map's iteration). Null gives "".
     */
    private String buildUrlParamsString(LogContext logContext, Map<String,String> params) {
        StringBuilder result = new StringBuilder("");
        if (params != null) {
            result.append("?");
            for (Map.Entry<String,String> param : params.entrySet()) {
                // Keys are appended unencoded, and only the value goes through urlEncode.
                result.append(param.getKey());
                result.append("=");
                result.append(urlEncode(logContext, param.getValue()));
                result.append("&");
            }
        }

        // drop the trailing '&' (or the lone '?' when there are no params)
        return result.length() > 0 ? result.substring(0, result.length() - 1) : "";
    }

    /**
     * Read on every call. A trailing slash is trimmed so that appending "/repos/..." does not
     * produce "//". Only one slash is removed, so a setting ending in "//" keeps one. The length
     * check leaves a lone "/" unchanged.
     */
    private String getApiUrl() {
        String githubApiUrl = config.getString(GITHUB_API_URL_KEY, GITHUB_API_URL_DEFAULT);
        if (githubApiUrl != null && githubApiUrl.length() > 1 && githubApiUrl.endsWith("/")) {
            githubApiUrl = githubApiUrl.substring(0, githubApiUrl.length() - 1);
        }
        return githubApiUrl;
    }

    private String urlEncode(LogContext logContext, String stringToEncode) {
        // A null value becomes the empty string, so callers never get the text "null" in a path or
        // query.
        if (stringToEncode == null) {
            return "";
        }
        String encodedString;
        try {
            // URLEncoder produces form encoding, where a space becomes "+". Replacing "+" with
            // "%20" gives path-safe output: "needs review" becomes "needs%20review". A literal "+"
            // in the input was already turned into "%2B", so the replace does not touch it.
            encodedString = URLEncoder.encode(stringToEncode, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            logger.error(logContext, "Failed to url encode string: " + stringToEncode, ex);
            encodedString = stringToEncode;
        }

        return encodedString;
    }

    /**
     * Turns a GitHub error body into GhErrorsDto. Null input, or a body that fails to deserialize,
     * gives null; the failure is logged with the body.
     */
    private GhErrorsDto parseErrors (LogContext logContext, String errorBody) {
        if (errorBody == null) {
            return null;
        }

        try {
            return jsonSerializer.deserialize(errorBody, GhErrorsDto.class);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to serialize Github error response: " + errorBody, ex);
            return null;
        }
    }

    /**
     * Three outcomes. An issue present gives (null, issue). A missing issue with an error body
     * gives (parsed errors, null), where the errors may themselves be null if parsing failed. A
     * missing issue with no error body gives (null, null), so callers must treat an all-null pair
     * as an unexplained failure.
     */
    private Pair<GhErrorsDto, GhIssueDto> handleHttpResponseErrors (LogContext logContext, Pair<HttpResponse, GhIssueDto> responsePair) {
        GhIssueDto responseIssue = responsePair.getValue();
        Pair<GhErrorsDto, GhIssueDto> returnPair = new Pair<>(null, null);

        if (responsePair.getValue() == null) {
            HttpResponse http = responsePair.getKey();
            // The HttpResponse is used only when no issue was parsed, and only its error body is
            // read.
            if (http.getErrorBody() != null) {
                return new Pair<>(parseErrors(logContext, http.getErrorBody()), null);
            }
        } else {
            returnPair = new Pair<>(null, responseIssue);
        }

        return returnPair;
    }
}
