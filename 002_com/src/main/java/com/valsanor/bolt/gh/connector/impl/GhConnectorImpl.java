/*
 * Wraps the GitHub REST API for the rest of the program: each public method builds an endpoint URL
 * from the configured API base, fills a fresh header map with an Accept media type and
 * credentials, and hands the request to an HTTP helper inherited from RestApiConnector, which
 * returns a deserialized DTO, a list, a raw string or a response code. Two kinds of credentials
 * are used: app-level calls sign a JWT through JwtExtractor and send it as "Bearer", while
 * installation and OAuth calls send a ready token with the "token " prefix. Settings for pull
 * request filtering and check run retries are read once in the constructor and kept in final
 * fields. Failures are mostly logged and turned into null or an empty result. Issue create and
 * update calls instead return an errors/issue pair built by handleHttpResponseErrors.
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
import com.valsanor.bolt.gh.connector.dto.GhSearchFilesDto;
import com.valsanor.bolt.gh.connector.dto.GhTreeDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhCreatePullRequestDto;
import com.valsanor.bolt.gh.connector.dto.request.GhDeleteFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateBranchProtectionDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateFileDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdateIssueDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestCommentDto;
import com.valsanor.bolt.gh.connector.dto.request.GhUpdatePullRequestDto;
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
 * Stateless apart from the final fields set in the constructor. Each call builds its own header
 * map, so requests share nothing beyond configuration, the JSON serializer and the JWT generator.
 * The logger and every HTTP helper used here come from RestApiConnector.
 */
public class GhConnectorImpl extends RestApiConnector implements GhConnector {
	/**
	 * Configuration key for the API base URL, with the public GitHub API as the fallback when it
	 * is unset. getApiUrl strips a trailing slash from it before endpoint paths are appended.
	 */
	private static final String GITHUB_API_URL_KEY = "github.api.url";
	private static final String GITHUB_API_URL_DEFAULT = "https://api.github.com";
	/**
	 * Header names shared by every request map built below.
	 */
	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String ACCEPT_HEADER = "Accept";

	/**
	 * Plain JSON content type, the raw media type that makes GitHub return a file or blob body as
	 * bare text instead of a JSON wrapper, and the v3 JSON type sent on file writes and some
	 * reads.
	 */
	private static final String APPLICATION_JSON = "application/json";
	private static final String APPLICATION_ACCEPT_RAW = "application/vnd.github.VERSION.raw";
	private static final String APPLICATION_GITHUB_JSON = "application/vnd.github.v3+json";

	/**
	 * Accept value for the user, organization, issue list and issue search calls.
	 */
	private static final String GITHUB_ACCEPT_HEADER_VALUE = "application/vnd.github.nightshade-preview+json";

	// the following headers are still in preview
	private static final String GITHUB_ACCEPT_HEADER_ISSUE = "application/vnd.github.symmetra-preview+json";
	/**
	 * Each preview media type goes with one group of endpoints. mercy is used for repository
	 * details. machine-man is used for app-level JWT calls and installation repository listing.
	 * gambit is used for single installation get, delete, suspend and unsuspend. hellcat is used
	 * for collaborators, antiope for check runs and groot for branches-where-head.
	 */
	private static final String GITHUB_ACCEPT_HEADER_REPOSITORY_TOPICS = "application/vnd.github.mercy-preview+json";
	private static final String GITHUB_ACCEPT_HEADER_APP = "application/vnd.github.machine-man-preview+json";
	private static final String GITHUB_ACCEPT_HEADER_INSTALLATION = "application/vnd.github.gambit-preview+json";
	private static final String GITHUB_ACCEPT_HEADER_HELLCAT = "application/vnd.github.hellcat-preview+json";
	private static final String GITHUB_ACCEPT_HEADER_ANTIOPE = "application/vnd.github.antiope-preview+json";
	private static final String GITHUB_ACCEPT_HEADER_GROOT = "application/vnd.github.groot-preview+json";

	/**
	 * Accept value used only by renameLabel and addLabels.
	 */
	private static final String APPLICATION_VND_GITHUB_JSON = "application/vnd.github+json";
	/**
	 * Each setting is looked up by a configuration key, a default and an environment variable
	 * name. When this flag is true, getIssues drops entries that are pull requests.
	 */
	private static final String IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_KEY = "mend.gh.ignore.pull.requests.in.issues.list";
	private static final String IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_ENV_VAR_NAME = "MEND_GH_IGNORE_PULL_REQUESTS_IN_ISSUES_LIST";
	private static final boolean IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_DEFAULT_VALUE = true;
	/**
	 * Retry count and delay in milliseconds, passed only to the PATCH helper in updateCheckRun.
	 * The defaults are 3 retries and 5000 ms.
	 */
	private static final String MAX_RETRIES_UPDATE_CHECKRUN_KEY = "mend.gh.max.retries.update.checkrun";
	private static final String MAX_RETRIES_UPDATE_CHECKRUN_ENV_VAR_NAME = "MEND_GH_UPDATE_CHECKRUN_MAX_RETRIES";
	private static final int MAX_RETRIES_UPDATE_CHECKRUN_DEFAULT_VALUE = 3;
	private static final String RETRY_DELAY_UPDATE_CHECKRUN_MS_KEY = "mend.gh.delay.retry.update.checkrun";
	private static final String RETRY_DELAY_UPDATE_CHECKRUN_ENV_VAR_NAME = "MEND_GH_UPDATE_CHECKRUN_RETRY_DELAY_MS";
	private static final int RETRY_DELAY_UPDATE_CHECKRUN_DEFAULT_VALUE_MS = 5000;

	/**
	 * Builds app JWTs from an app id and a secret name. Every method that sends "Bearer"
	 * credentials goes through it.
	 */
	private final JwtExtractor jwtExtractor;
	private final ConfigurationMgr config;
	private final JsonSerializer jsonSerializer;
	/**
	 * Fixed for the life of the instance, so a configuration change only takes effect in a newly
	 * built connector.
	 */
	private final boolean ignorePullRequestsInIssuesList;
	private final int maxRetries;
	private final int retryDelay;

	/**
	 * The super call must come first because it sets up the inherited logger and HTTP helpers. The
	 * three settings are then resolved once from the same ConfigurationMgr that later supplies the
	 * API URL.
	 */
	public GhConnectorImpl(IocContainer ioc) {
		super(ioc);
		jwtExtractor = new JwtExtractor(ioc);
		jsonSerializer = ioc.get(JsonSerializer.class);
		config = ioc.get(ConfigurationMgr.class);
		ignorePullRequestsInIssuesList = config.getBoolean(IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_KEY,
				IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_DEFAULT_VALUE, IGNORE_PULL_REQUESTS_IN_ISSUES_LIST_ENV_VAR_NAME);
		maxRetries = config.getInt(MAX_RETRIES_UPDATE_CHECKRUN_KEY, MAX_RETRIES_UPDATE_CHECKRUN_DEFAULT_VALUE,
				MAX_RETRIES_UPDATE_CHECKRUN_ENV_VAR_NAME);
		retryDelay = config.getInt(RETRY_DELAY_UPDATE_CHECKRUN_MS_KEY, RETRY_DELAY_UPDATE_CHECKRUN_DEFAULT_VALUE_MS,
				RETRY_DELAY_UPDATE_CHECKRUN_ENV_VAR_NAME);
	}

	@Override
	public String getOauthToken(LogContext logContext, String clientId, String clientSecret, String code) {
		String githubApiUrl = getApiUrl();
		String oauthToken = null;
		// String.replace removes every "api." occurrence, so the default API host becomes the web
		// host that serves /login/oauth/access_token. Client id, secret and code are concatenated
		// without encoding, so they must already be URL-safe.
		String destinationUrl = githubApiUrl.replace("api.", "") + "/login/oauth/access_token?client_id=" + clientId
				+ "&client_secret=" + clientSecret + "&code=" + code;
		try {
			// The request is a POST with an empty body and no extra headers. Its answer is read as
			// form-encoded text, not as JSON.
			String response = postForString(logContext, "getOauthToken", new HashMap<>(), destinationUrl, "");
			// Success is detected only by the substring "access_token" anywhere in the body.
			if (response != null && response.contains("access_token")) {
				// Worked example: "access_token=abc&scope=repo&token_type=bearer" splits on '&'
				// into three parts. The first part, "access_token=abc", splits on '=' into exactly
				// two pieces, so "abc" is returned. This relies on the token being the first
				// parameter. A body with no '&' is rejected as unparseable.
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
			} else if (response != null && response.contains("error")) {
				logger.error(logContext, "Failed to get OAuth. body: " + response);
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to OAuth token", e);
		}
		return oauthToken;
	}

	@Override
	public String getInstallationAccessToken(LogContext logContext, String installationId, String ghAppId,
			String secretName) {
		String token = null;
		String githubApiUrl = getApiUrl();
		try {
			// The JWT proves the app's identity and is exchanged below for a token scoped to one
			// installation. A blank JWT stops here, returning null before any request is sent.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
			if (StringUtils.isBlank(jwtToken)) {
				logger.error(logContext, "Failed to generate JWT token");
				return null;
			}
			// The access token request is a POST with an empty body, sent with the machine-man
			// preview type and the JWT as Bearer credentials.
			String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/access_tokens";
			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);

			GhInstallationAccessToken ghInstallationAccessToken = postForObject(logContext,
					"getInstallationAccessToken", headers, destinationUrl, "", GhInstallationAccessToken.class);

			// A null response object leaves the token null. Together with the catch below, every
			// failure path ends in null rather than an exception.
			if (ghInstallationAccessToken != null) {
				token = ghInstallationAccessToken.getToken();
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to get installation access token", e);
		}
		return token;
	}

	@Override
	public List<GhEmailDto> getUserEmail(LogContext logContext, String oauthToken) {
		String githubApiUrl = getApiUrl();
		List<GhEmailDto> emailsDto = null;
		// A blank OAuth token skips the request, so a null result means either that no token was
		// given or that the list helper returned null.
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
		// The token is optional. Without it the lookup goes out unauthenticated.
		if (token != null) {
			headers.put(AUTHORIZATION_HEADER, "token " + token);
		}
		return getForObject(logContext, "getUserByName", headers, destinationUrl, GhAccountDto.class);
	}

	@Override
	public List<GhIssueDto> getIssues(LogContext logContext, String token, String owner, String repository,
			Map<String, String> params) {
		String githubApiUrl = getApiUrl();
		// The params map becomes the query string with URL-encoded values. A null map adds nothing
		// to the URL.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues"
				+ buildUrlParamsString(logContext, params);
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		List<GhIssueDto> dtoList = getForList(logContext, "getIssues", headers, destinationUrl, GhIssueDto.class);

		// GitHub's issue listing also returns pull requests. When the flag is on, the list is
		// filtered in place before it is returned.
		if (ignorePullRequestsInIssuesList && dtoList != null) {
			Iterator<GhIssueDto> iterator = dtoList.iterator();
			while (iterator.hasNext()) {
				GhIssueDto issue = iterator.next();
				// A non-null pull_request field is what marks an entry as a pull request. Null
				// entries are left in the list.
				if (issue != null && issue.getPull_request() != null) {
					String labels = "";
					if (issue.getLabels() != null) {
						// Label names are joined for the log line only. For example, labels "bug"
						// and "security" give "bug;security", and null labels give an empty
						// string.
						labels = issue.getLabels().stream().map(GhLabelDto::getName).collect(Collectors.joining(";"));
					}
					logger.info(logContext,
							"Ignored pull request from issues list that had a reserved Mend label. Title: "
									+ issue.getTitle() + ", number: " + issue.getNumber() + ", labels: " + labels);
					// Removing through the iterator is what lets the list shrink while it is being
					// walked. Calling list.remove inside a for-each would throw
					// ConcurrentModificationException. This step needs the helper's list to
					// support removal.
					iterator.remove();
				}
			}
		}

		return dtoList;
	}

	@Override
	public GhIssueSearchDto searchIssues(LogContext logContext, String token, String query) {
		String githubApiUrl = getApiUrl();
		// The query is appended exactly as given, so the caller must pass it already URL-encoded,
		// including any qualifiers.
		String destinationUrl = githubApiUrl + "/search/issues?q=" + query;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		return getForObject(logContext, "searchIssues", headers, destinationUrl, GhIssueSearchDto.class);
	}

	@Override
	public Pair<GhErrorsDto, GhIssueDto> createIssue(LogContext logContext, String token, String owner,
			String repository, GhCreateIssueDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		// The pair form of the POST helper keeps the HttpResponse alongside the body, so a
		// rejected create can still report GitHub's error details through
		// handleHttpResponseErrors.
		Pair<HttpResponse, GhIssueDto> responsePair = postForObjectWithHttpResponse(logContext, "createIssue", headers,
				destinationUrl, request, GhIssueDto.class);

		return handleHttpResponseErrors(logContext, responsePair);
	}

	@Override
	public Pair<GhErrorsDto, GhIssueDto> updateIssue(LogContext logContext, String token, String owner,
			String repository, Integer issueNumber, GhUpdateIssueDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		// This follows the same path as createIssue but uses PATCH on the numbered issue, and it
		// returns the same errors/issue pair.
		Pair<HttpResponse, GhIssueDto> responsePair = patchForObjectWithHttpResponse(logContext, "updateIssue",
				headers, destinationUrl, request, GhIssueDto.class);

		return handleHttpResponseErrors(logContext, responsePair);
	}

	@Override
	public GhIssueCommentDto createIssueComment(LogContext logContext, String token, String owner, String repository,
			Integer issueNumber, String comment) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber
				+ "/comments";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The bare comment text is wrapped in a request DTO, which the POST helper serializes as
		// the JSON body.
		GhCreateIssueCommentDto request = new GhCreateIssueCommentDto(comment);
		return postForObject(logContext, "createIssueComment", headers, destinationUrl, request,
				GhIssueCommentDto.class);
	}

	@Override
	public Pair<String, String> getFileContent(LogContext logContext, String token, String owner, String repository,
			String path, String branch) {
		String githubApiUrl = getApiUrl();
		// The path is appended unencoded, so nested files keep their slashes as directory
		// separators.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
		if (StringUtils.isNotBlank(branch)) {
			// A blank branch leaves off ref, so GitHub reads the repository's default branch. A
			// non-blank branch is appended without encoding.
			destinationUrl += "?ref=" + branch;
		}
		Map<String, String> headers = new HashMap<>();
		// The raw media type makes the body the file's own text. The string comes back paired with
		// the HTTP response code from the helper.
		headers.put(ACCEPT_HEADER, APPLICATION_ACCEPT_RAW);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForStringWithResponseCode(logContext, "getFileContent", headers, destinationUrl);
	}

	@Override
	public String getBlobContents(LogContext logContext, String token, String owner, String repository,
			String fileSha) {
		String githubApiUrl = getApiUrl();
		// Fetches a blob by its SHA, with the raw media type so the content comes back as plain
		// text instead of base64 JSON.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/git/blobs/" + fileSha;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_ACCEPT_RAW);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForString(logContext, "getBlobContents", headers, destinationUrl);
	}

	@Override
	public GhFileContentsDto getFile(LogContext logContext, String token, String owner, String repository, String path,
			String branch) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;

		if (StringUtils.isNotBlank(branch)) {
			destinationUrl += "?ref=" + branch;
		}

		Map<String, String> headers = new HashMap<>();
		// No Accept header is set, so GitHub answers with its default JSON contents object, which
		// is deserialized into GhFileContentsDto.
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		GhFileContentsDto fileContents = getForObject(logContext, "getFile", headers, destinationUrl,
				GhFileContentsDto.class);
		// Both a failed request and a missing object end in null. Only the null case is logged
		// here, with owner, repository and path.
		if (fileContents != null) {
			return fileContents;
		}

		logger.error(logContext, "failed to get file hash. owner: " + owner + ", repository: " + repository + ", path: "
				+ path);
		return null;
	}

	@Override
	public GhFileDto createFile(LogContext logContext, String token, String owner, String repository, String path,
			GhCreateFileDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
		Map<String, String> headers = new HashMap<>();
		// The file write calls send a Content-Type but no Accept header. Creating a file is a PUT
		// to the contents path.
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return putForObject(logContext, "createFile", headers, destinationUrl, request, GhFileDto.class);
	}

	@Override
	public GhFileDto updateFile(LogContext logContext, String token, String owner, String repository, String path,
			GhUpdateFileDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Uses the same endpoint and verb as createFile. Only the request DTO differs.
		return putForObject(logContext, "updateFile", headers, destinationUrl, request, GhFileDto.class);
	}

	@Override
	public GhFileDto deleteFile(LogContext logContext, String token, String owner, String repository, String path,
			GhDeleteFileDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/contents/" + path;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// This DELETE carries a JSON body, which the contents endpoint expects.
		return deleteForObject(logContext, "deleteFile", headers, destinationUrl, request, GhFileDto.class);
	}

	@Override
	public GhSearchFilesDto findFiles(LogContext logContext, String token, String owner, String repository,
			String fileName) {
		String githubApiUrl = getApiUrl();
		// Builds a code search query. For example, owner "o", repository "r" and file "pom.xml"
		// give "q=repo:o/r+filename:pom.xml", where '+' decodes to the space that separates the
		// two qualifiers. fileName is not encoded.
		String destinationUrl = githubApiUrl + "/search/code?q=repo:" + owner + "/" + repository + "+filename:" + fileName;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "findFiles", headers, destinationUrl, GhSearchFilesDto.class);
	}

	@Override
	public GhLabelDto createLabel(LogContext logContext, String token, String owner, String repository,
			GhLabelDto label) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Posts the label DTO as the request body and returns the label GitHub created.
		return postForObject(logContext, "createLabel", headers, destinationUrl, label, GhLabelDto.class);
	}

	@Override
	public void renameLabel(LogContext logContext, String token, String owner, String repository, String oldLabel,
			GhRenameLabelDTO renameLabelDTO) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/"
				+ oldLabel.replace(" ", "%20");
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_VND_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The patched label returned by the helper is discarded.
		patchForObject(logContext, "renameLabel", headers, destinationUrl, renameLabelDTO, GhRenameLabelDTO.class);
	}

	@Override
	public void deleteLabel(LogContext logContext, String token, String owner, String repository, String name) {
		String githubApiUrl = getApiUrl();
		// The label name is fully percent-encoded, so spaces and symbols survive as one path
		// segment. A null name becomes an empty segment.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/"
				+ urlEncode(logContext, name);
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ISSUE);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The response code of the delete is not checked.
		sendDeleteRequest(logContext, "deleteLabel", headers, destinationUrl);
	}

	@Override
	public GhLabelDto getLabel(LogContext logContext, String token, String owner, String repository, String name) {
		String githubApiUrl = config.getString(GITHUB_API_URL_KEY, GITHUB_API_URL_DEFAULT);
		// The name is encoded the same way as in deleteLabel.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/labels/"
				+ urlEncode(logContext, name);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getLabel", headers, destinationUrl, GhLabelDto.class);
	}

	@Override
	public void addLabels(LogContext logContext, String token, String owner, String repository, String issueNumber,
			GhLabelsDto labelsDto) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/issues/" + issueNumber
				+ "/labels";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_VND_GITHUB_JSON);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Posts the labels to add to the issue. The resulting label list is deserialized but not
		// returned.
		postForList(logContext, "addLabels", headers, destinationUrl, labelsDto, GhLabelDto.class);
	}

	@Override
	public GhRepositoryDto getRepository(LogContext logContext, String ghToken, String ownerName,
			String repositoryName) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + ownerName + "/" + repositoryName;
		Map<String, String> headers = new HashMap<>();
		// The mercy preview type is sent on this call only.
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_REPOSITORY_TOPICS);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + ghToken);
		return getForObject(logContext, "getRepository", headers, destinationUrl, GhRepositoryDto.class);
	}

	@Override
	public GhCheckRunDto getSingleCheckRun(LogContext logContext, String token, String owner, String repository,
			String checkRunId) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs/" + checkRunId;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getSingleCheckRun", headers, destinationUrl, GhCheckRunDto.class);
	}

	@Override
	public GhCheckRunSearchDto getCommitCheckRuns(LogContext logContext, String token, String owner, String repository,
			String sha, String checkName) {
		String githubApiUrl = getApiUrl();
		// Asks for up to 100 check runs per page. A check name of "build test" adds
		// "&check_name=build%20test", and a blank or whitespace-only name adds no filter, so every
		// check run on the commit is listed.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/commits/" + sha
				+ "/check-runs?per_page=100"
				+ (StringUtils.isBlankOrWhitespace(checkName) ? "" : "&check_name=" + urlEncode(logContext, checkName));
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Each element is a search result with its own count and runs. The two trailing flags are
		// passed through to the inherited list helper, and the loop below merges the elements into
		// one result.
		List<GhCheckRunSearchDto> ghCheckRuns = getForList(logContext, "getCommitCheckRuns", headers, destinationUrl,
				GhCheckRunSearchDto.class, true, true);

		// The merged result starts at zero runs with an empty list, so the method never returns
		// null, even when the helper returns null.
		GhCheckRunSearchDto ghCheckRun = new GhCheckRunSearchDto();
		ghCheckRun.setTotal_count(0);
		ghCheckRun.setCheck_runs(new ArrayList<>());

		if (ghCheckRuns != null) {
			for (GhCheckRunSearchDto ghCheckRunSearchDto : ghCheckRuns) {
				if (ghCheckRunSearchDto == null) {
					continue;
				}
				// The count is overwritten by each non-null element, not summed, so the last one
				// wins. For example, two elements that each report 130, holding 100 and 30 runs,
				// give a total of 130 and a list of 130 runs.
				ghCheckRun.setTotal_count(ghCheckRunSearchDto.getTotal_count());
				if (ghCheckRunSearchDto.getCheck_runs() != null) {
					ghCheckRun.getCheck_runs().addAll(ghCheckRunSearchDto.getCheck_runs());
				}
			}
		}

		return ghCheckRun;
	}

	@Override
	public GhCheckRunDto createCheckRun(LogContext logContext, String token, String owner, String repository,
			GhCheckRunDto checkRun) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Posts the new check run's DTO and returns GitHub's copy, which includes its id.
		return postForObject(logContext, "createCheckRun", headers, destinationUrl, checkRun, GhCheckRunDto.class);
	}

	@Override
	public GhCheckRunDto updateCheckRun(LogContext logContext, String token, String owner, String repository,
			String checkRunId, GhCheckRunDto checkRun) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/check-runs/" + checkRunId;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_ANTIOPE);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// This is the only call that passes the configured retry count and delay in milliseconds,
		// along with an extra flag, to the PATCH helper.
		return patchForObject(logContext, "updateCheckRun", headers, destinationUrl, checkRun, GhCheckRunDto.class,
				true, maxRetries, retryDelay);
	}

	@Override
	public void createPullRequestComment(LogContext logContext, String token, String owner, String repository,
			String pullNumber, GhCreatePullRequestCommentDto comment) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/pulls/" + pullNumber
				+ "/comments";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Posted without an Accept header. The response string is discarded.
		postForString(logContext, "createPullRequestComment", headers, destinationUrl, comment);
	}

	@Override
	public GhCommentDto updatePullRequestComment(LogContext logContext, String token, String owner, String repository,
			String commentId, GhUpdatePullRequestCommentDto update) {
		// Existing comments are addressed by their own id under /pulls/comments, not under a pull
		// request number.
		String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/pulls/comments/" + commentId;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return patchForObject(logContext, "updatePullRequestComment", headers, destinationUrl, update,
				GhCommentDto.class);
	}

	@Override
	public void deletePullRequestComment(LogContext logContext, String token, String owner, String repository,
			String commentId) {
		String destinationUrl = getApiUrl() + "/repos/" + owner + "/" + repository + "/pulls/comments/" + commentId;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The delete's response code is ignored.
		sendDeleteRequest(logContext, "deletePullRequestComment", headers, destinationUrl);
	}

	@Override
	public List<GhCommentDto> getPullRequestComments(LogContext logContext, String token, String owner,
			String repository, String pullNumber) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/pulls/" + pullNumber
				+ "/comments";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Lists review comments under the numbered pull request.
		return getForList(logContext, "getPullRequestComments", headers, destinationUrl, GhCommentDto.class);
	}

	@Override
	public String getRepositoryCollaborators(LogContext logContext, String token, String owner, String repoName) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/collaborators";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_HELLCAT);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The collaborators JSON is returned as an undecoded string with the hellcat preview type.
		return getForString(logContext, "getRepositoryCollaborators", headers, destinationUrl);
	}

	@Override
	public Pair<String, List<GhContributorDto>> getRepositoryContributors(LogContext logContext, String token,
			String owner, String repoName) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/stats/contributors";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Contributor statistics come back as a list paired with the response status, so the
		// caller can look at the code as well as the data.
		return getForListWithStatusCode(logContext, "getRepositoryContributors", headers, destinationUrl,
				GhContributorDto.class);
	}

	@Override
	public List<GhInstallationDto> getAllAppInstallations(LogContext logContext, String ghAppId, String secretName) {
		// Starts as an empty list, so a thrown exception returns an empty list. Otherwise the
		// result is whatever the list helper returned.
		List<GhInstallationDto> ghInstallations = new ArrayList<>();
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/app/installations";

		try {
			// Unlike getInstallationAccessToken, this method does not check for a blank JWT before
			// sending the request.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			ghInstallations = getForList(logContext, "getAllAppInstallations", headers, destinationUrl,
					GhInstallationDto.class);
		} catch (Exception e) {
			logger.error(logContext, "Failed to get all installations info", e);
		}

		return ghInstallations;
	}

	@Override
	public Pair<Boolean, GhInstallationDto> getRepoInstallation(LogContext logContext, String ghAppId,
			String secretName, String owner, String repoName) {
		GhInstallationDto ghInstallation = null;
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/installation";

		try {
			// The Boolean in the result is false only when no JWT could be generated.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
			if (jwtToken == null) {
				logger.error(logContext, "Failed to get repo installation info, jwtToken is null");
				return new Pair<>(false, null);
			}

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			ghInstallation = getForObject(logContext, "getRepoInstallation", headers, destinationUrl,
					GhInstallationDto.class);
		} catch (Exception e) {
			logger.error(logContext, "Failed to get repo installation info", e);
		}

		// True is returned even when the request failed or threw, with a null installation in that
		// case. The flag therefore reports JWT generation, not whether an installation exists.
		return new Pair<>(true, ghInstallation);
	}

	@Override
	public GhInstallationDto getOrgInstallation(LogContext logContext, String ghAppId, String secretName, String org) {
		GhInstallationDto ghInstallation = null;
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/orgs/" + org + "/installation";

		try {
			// Any exception, from JWT generation or the request, is logged and leaves the result
			// null.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			ghInstallation = getForObject(logContext, "getOrgInstallation", headers, destinationUrl,
					GhInstallationDto.class);
		} catch (Exception e) {
			logger.error(logContext, "Failed to get org installation info", e);
		}

		return ghInstallation;
	}

	@Override
	public GhInstallationDto getUserInstallation(LogContext logContext, String ghAppId, String secretName,
			String userName) {
		GhInstallationDto ghInstallation = null;
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/users/" + userName + "/installation";

		try {
			// Same flow as getOrgInstallation, but for a user account.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			ghInstallation = getForObject(logContext, "getUserInstallation", headers, destinationUrl,
					GhInstallationDto.class);
		} catch (Exception e) {
			logger.error(logContext, "Failed to get user installation info", e);
		}

		return ghInstallation;
	}

	@Override
	public GhInstallationDto getAppInstallation(LogContext logContext, String ghAppId, String secretName,
			String installationId) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/app/installations/" + installationId;

		try {
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			// Uses the gambit preview type. Any exception returns null after logging the
			// installation id.
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			GhInstallationDto object = getForObject(logContext, "getAppInstallation", headers, destinationUrl,
					GhInstallationDto.class);
			return object;
		} catch (Exception e) {
			logger.error(logContext, "Failed to get app installation: " + installationId, e);
			return null;
		}
	}

	@Override
	public GhOrganizationDto getOrgByName(LogContext logContext, String token, String name) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/orgs/" + name;
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_VALUE);
		// Looks up the organization with an installation or OAuth token, not the app JWT.
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getOrgByName", headers, destinationUrl, GhOrganizationDto.class);
	}

	@Override
	public List<GhRepositoriesDto> getInstallationRepositories(LogContext logContext, String token) {
		String githubApiUrl = getApiUrl();
		// we only get repositories that the app is installed on
		String destinationUrl = githubApiUrl + "/installation/repositories?per_page=100";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Authenticated with an installation token, so GitHub lists only the repositories that
		// installation can reach. The two trailing flags go unchanged to the list helper.
		return getForList(logContext, "getInstallationRepositories", headers, destinationUrl,
				GhRepositoriesDto.class, true, true);
	}

	@Override
	public void deleteAppInstallation(LogContext logContext, String ghAppId, String secretName, String installationId) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/app/installations/" + installationId;

		try {
			// Deleting an installation requires app-level JWT credentials.
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			String responseCode = sendDeleteRequest(logContext, "deleteAppInstallation", headers, destinationUrl);

			// Success is judged by the first digit of the code string. For example, "204" passes,
			// while "404" is logged with the installation id.
			if (!responseCode.startsWith("2")) {
				logger.error(logContext,
						"Failed to delete installation: " + installationId + ", responseCode: " + responseCode);
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to delete installation: " + installationId, e);
		}
	}

	@Override
	public void suspendAppInstallation(LogContext logContext, String ghAppId, String secretName,
			String installationId) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/suspended";

		try {
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			// Suspending is a PUT with an empty body to the /suspended sub-path.
			String responseCode = putForString(logContext, "suspendAppInstallation", headers, destinationUrl, "");

			if (!responseCode.startsWith("2")) {
				logger.error(logContext,
						"Failed to suspend installation: " + installationId + ", responseCode: " + responseCode);
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to suspend installation: " + installationId, e);
		}
	}

	@Override
	public void unsuspendAppInstallation(LogContext logContext, String ghAppId, String secretName,
			String installationId) {
		String githubApiUrl = getApiUrl();
		// Unsuspending uses the same /suspended path as suspendAppInstallation, but sends a DELETE
		// with an empty body.
		String destinationUrl = githubApiUrl + "/app/installations/" + installationId + "/suspended";

		try {
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);

			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_INSTALLATION);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			// Failure is judged by the same leading "2" test as in deleteAppInstallation.
			String responseCode = sendDeleteRequest(logContext, "suspendAppInstallation", headers, destinationUrl, "");

			if (!responseCode.startsWith("2")) {
				logger.error(logContext,
						"Failed to unsuspend installation: " + installationId + ", responseCode: " + responseCode);
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to unsuspend installation: " + installationId, e);
		}
	}

	@Override
	public GhCommitDto getLastCommit(LogContext logContext, String token, String owner, String repoName, String branch) {
		String githubApiUrl = getApiUrl();
		// A branch name in the commits path resolves to that branch's tip commit, which is then
		// converted by GhCommitDto.from.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits/" + branch;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		GhCommitInfoDto commitInfoDto = getForObject(logContext, "getLastCommit", headers, destinationUrl,
				GhCommitInfoDto.class);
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
	public List<GhCommitInfoDto> getCommits(LogContext logContext, String token, String owner, String repoName,
			String sha) {
		String githubApiUrl = getApiUrl();
		// Lists commits reachable from sha, 35 per page, with the list helper's flag set to false.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits?sha=" + sha
				+ "&per_page=35";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForList(logContext, "getCommits", headers, destinationUrl, GhCommitInfoDto.class, false);
	}

	@Override
	public List<GhCommitInfoDto> getPullRequestCommits(LogContext logContext, String token, String owner,
			String repoName, String pullRequestId, Integer perPage) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls/" + pullRequestId
				+ "/commits" + (perPage == null ? "" : "?per_page=" + perPage);
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForList(logContext, "getPullRequestCommits", headers, destinationUrl, GhCommitInfoDto.class, false);
	}

	@Override
	public GhTreeDto getTree(LogContext logContext, String token, String owner, String repoName, String sha) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/trees/" + sha
				+ "?recursive=1";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getTree", headers, destinationUrl, GhTreeDto.class);
	}

	@Override
	public List<GhHeadCommitBranchDto> getHeadCommitBranches(LogContext logContext, String token, String owner,
			String repoName, String commitId) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/commits/" + commitId
				+ "/branches-where-head";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_GROOT);
		return getForList(logContext, "getHeadCommitBranches", headers, destinationUrl, GhHeadCommitBranchDto.class);
	}

	@Override
	public GhCompareResultDto compareRefs(LogContext logContext, String token, String owner, String repoName,
			String ref1, String ref2) {
		String githubApiUrl = getApiUrl();
		// The refs are joined with three dots. For example, "main" and "feature" produce
		// "/compare/main...feature".
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/compare/" + ref1 + "..." + ref2;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "compareRefs", headers, destinationUrl, GhCompareResultDto.class);
	}

	@Override
	public GhRefDto getReference(LogContext logContext, String token, String owner, String repoName, String ref) {
		String githubApiUrl = getApiUrl();
		// ref is appended as a path under git/refs. A caller passing "heads/feature", for example,
		// reads that branch's ref.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs/" + ref;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getReference", headers, destinationUrl, GhRefDto.class);
	}

	@Override
	public GhRefDto createReference(LogContext logContext, String token, String owner, String repoName, String ref,
			String sha) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The new ref name and target SHA form the POST body.
		GhRefDto request = new GhRefDto(ref, sha);
		return postForObject(logContext, "createReference", headers, destinationUrl, request, GhRefDto.class);
	}

	@Override
	public void deleteReference(LogContext logContext, String token, String owner, String repoName, String ref) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/git/refs/" + ref;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		// The delete's response code is not checked.
		sendDeleteRequest(logContext, "deleteReference", headers, destinationUrl);
	}

	@Override
	public GhPullRequestDto createPullRequest(LogContext logContext, String token, String owner, String repoName,
			GhCreatePullRequestDto createPullRequestDto) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		// No Accept header is set. The created pull request is deserialized from the response.
		return postForObject(logContext, "createPullRequest", headers, destinationUrl, createPullRequestDto,
				GhPullRequestDto.class);
	}

	@Override
	public GhPullRequestDto updatePullRequest(LogContext logContext, String token, String owner, String repoName,
			String pullNumber, GhUpdatePullRequestDto updatePullRequestDto) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls/" + pullNumber;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);

		// Updates the numbered pull request with PATCH.
		return patchForObject(logContext, "updatePullRequest", headers, destinationUrl, updatePullRequestDto,
				GhPullRequestDto.class);
	}

	@Override
	public List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String token, String owner,
			String repoName, String state, String branchName) {
		// Delegates with a null count, which means no page size in the URL and a true flag for the
		// list helper.
		return getPullRequestsByStateAndHeadBranch(logContext, token, owner, repoName, state, branchName, null);
	}

	@Override
	public List<GhPullRequestDto> getPullRequestsByStateAndHeadBranch(LogContext logContext, String token, String owner,
			String repoName, String state, String branchName, Integer numberToGet) {
		String githubApiUrl = getApiUrl();
		// head is qualified as owner:branch, and results are sorted newest first. With numberToGet
		// set to 1, for example, the single item on the page is the most recently created matching
		// pull request.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls?state=" + state + "&head="
				+ owner + ":" + branchName + "&sort=created&direction=desc"
				+ (numberToGet == null ? "" : "&per_page=" + numberToGet);
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// The flag is true only when no page size was requested, and false when numberToGet limits
		// the page.
		return getForList(logContext, "getPullRequestsByStateAndHeadBranch", headers, destinationUrl,
				GhPullRequestDto.class, numberToGet == null);
	}

	@Override
	public List<GhPullRequestDto> getPullRequestsByStateAndHeadBaseBranch(LogContext logContext, String token,
			String owner, String repoName, String state, String headBranchName, String baseBranchName) {
		String githubApiUrl = getApiUrl();
		// Filters by state, by head qualified with the owner, and by base branch. None of the
		// values are encoded.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repoName + "/pulls?state=" + state + "&head="
				+ owner + ":" + headBranchName + "&base=" + baseBranchName;
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForList(logContext, "getPullRequestsByStateAndHeadBaseBranch", headers, destinationUrl,
				GhPullRequestDto.class);
	}

	@Override
	public HttpResponse validateConnection(LogContext logContext, String ghAppId, String secretName) {
		String githubApiUrl = getApiUrl();
		// Listing the app's installations is the probe. A successful answer shows that the JWT and
		// the API URL both work.
		String destinationUrl = githubApiUrl + "/app/installations";
		String jwtToken = null;
		try {
			jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
		} catch (Exception e) {
			// A JWT failure is reported as an HttpResponse with a null first argument and a
			// message, instead of being thrown.
			return new HttpResponse(null, "Failed to generate jwt token: " + e.getMessage());
		}
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
		headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);

		try {
			// The body is read as a plain Object because only the HttpResponse half of the pair is
			// returned.
			Pair<HttpResponse, Object> response = getForObjectWithHttpResponse(logContext, "validateConnection",
					headers, destinationUrl, Object.class);
			return response.getKey();
		} catch (Exception ex) {
			// A failed call is reported in the same shape as a JWT failure, with the exception
			// message included.
			return new HttpResponse(null, "Failed to call GH API: " + ex.getMessage());
		}
	}

	@Override
	public GhAppDto getGhApp(LogContext logContext, String ghAppId, String secretName) {
		String githubApiUrl = getApiUrl();
		try {
			String jwtToken = jwtExtractor.generateJwtToken(logContext, ghAppId, secretName);
			// A blank JWT returns null without calling the API.
			if (StringUtils.isBlank(jwtToken)) {
				logger.error(logContext, "Failed to generate JWT token");
				return null;
			}

			String destinationUrl = githubApiUrl + "/app";
			Map<String, String> headers = new HashMap<>();
			headers.put(ACCEPT_HEADER, GITHUB_ACCEPT_HEADER_APP);
			headers.put(AUTHORIZATION_HEADER, "Bearer " + jwtToken);
			// A null answer and an exception both end in null, each with its own log line.
			GhAppDto app = getForObject(logContext, "getGhApp", headers, destinationUrl, GhAppDto.class);
			if (app != null) {
				return app;
			} else {
				logger.error(logContext, "Github did not respond with any app properties. Get /app is null.");
				return null;
			}
		} catch (Exception e) {
			logger.error(logContext, "Failed to get app properties from github", e);
			return null;
		}
	}

	@Override
	public GhBranchProtectionDto getBranchProtectionRules(LogContext logContext, String token, String owner,
			String repository, String branch) {
		String githubApiUrl = getApiUrl();
		// The branch name goes unencoded into the path of the protection endpoint.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/branches/" + branch
				+ "/protection";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getBranchProtectionRules", headers, destinationUrl,
				GhBranchProtectionDto.class);
	}

	@Override
	public GhBranchProtectionDto updateBranchProtectionRules(LogContext logContext, String token, String owner,
			String repository, String branch, GhUpdateBranchProtectionDto request) {
		String githubApiUrl = getApiUrl();
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repository + "/branches/" + branch
				+ "/protection";
		Map<String, String> headers = new HashMap<>();
		headers.put(ACCEPT_HEADER, APPLICATION_GITHUB_JSON);
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		// Uses putForObjectWithNulls, a different PUT helper from the one the file methods use, to
		// send the protection settings.
		return putForObjectWithNulls(logContext, "updateBranchProtectionRules", headers, destinationUrl, request,
				GhBranchProtectionDto.class);
	}

	@Override
	public boolean isGitHubCom() {
		String githubApiUrl = getApiUrl();
		// A plain prefix test on the trimmed base URL. Any other configured host returns false.
		return githubApiUrl.startsWith("https://api.github.com");
	}

	@Override
	public GhRateLimitsDto getRateLimits(LogContext logContext, String token) {
		String githubApiUrl = getApiUrl();
		// Reads the rate limit status for the given token.
		String destinationUrl = githubApiUrl + "/rate_limit";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForObject(logContext, "getRateLimits", headers, destinationUrl, GhRateLimitsDto.class);
	}

	@Override
	public List<GhCustomPropertyDto> getRepositoryCustomProperties(LogContext logContext, String token, String owner, String repo) {
		String githubApiUrl = getApiUrl();
		// Returns the repository's custom property values as a list.
		String destinationUrl = githubApiUrl + "/repos/" + owner + "/" + repo + "/properties/values";
		Map<String, String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, "token " + token);
		return getForList(logContext, "getRepositoryCustomProperties", headers, destinationUrl, GhCustomPropertyDto.class);
	}

	/**
	 * Worked example: a map holding state=open and labels="a b" gives "?state=open&labels=a%20b",
	 * with the pairs in the map's iteration order. Keys are appended unencoded, and a null value
	 * becomes "k=".
	 */
	private String buildUrlParamsString(LogContext logContext, Map<String, String> params) {
		StringBuilder result = new StringBuilder("");

		if (params != null) {
			// The '?' is added even for an empty map. The final trim then removes it.
			result.append("?");
			for (Map.Entry<String, String> param : params.entrySet()) {
				result.append(param.getKey());
				result.append("=");
				result.append(urlEncode(logContext, param.getValue()));
				result.append("&");
			}
		}

		// drop the trailing '&' (or the lone '?' when there are no params)
		return result.length() == 0 ? "" : result.substring(0, result.length() - 1);
	}

	/**
	 * Looked up on every call instead of cached in a field. All endpoints except getLabel build
	 * their URL from this value.
	 */
	private String getApiUrl() {
		String githubApiUrl = config.getString(GITHUB_API_URL_KEY, GITHUB_API_URL_DEFAULT);
		// Exactly one trailing slash is removed, so "x/" becomes "x" and "x//" becomes "x/". A
		// lone "/" is kept, and null is returned unchanged.
		if (githubApiUrl != null && githubApiUrl.length() > 1 && githubApiUrl.endsWith("/")) {
			githubApiUrl = githubApiUrl.substring(0, githubApiUrl.length() - 1);
		}
		return githubApiUrl;
	}

	private String urlEncode(LogContext logContext, String stringToEncode) {
		// A null input yields an empty string, so callers can concatenate the result without a
		// check.
		if (stringToEncode == null) {
			return "";
		}

		String encodedString;
		try {
			// URLEncoder applies form encoding, which turns spaces into '+'. Replacing '+'
			// afterwards gives path-safe "%20" without touching real pluses, which were already
			// encoded. For example, "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
			encodedString = URLEncoder.encode(stringToEncode, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			// If the encoding fails, the raw string is used unchanged after logging.
			logger.error(logContext, "Failed to url encode string: " + stringToEncode, ex);
			encodedString = stringToEncode;
		}
		return encodedString;
	}

	/**
	 * Turns GitHub's JSON error body into GhErrorsDto. A null body and a body that fails to
	 * deserialize both give null, and only the second is logged.
	 */
	private GhErrorsDto parseErrors(LogContext logContext, String errorBody) {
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
	 * Three outcomes are possible. An issue in the response gives (null, issue). No issue but an
	 * error body gives (parsed errors, null), where the parsed errors may be null. No issue and no
	 * error body gives (null, null).
	 */
	private Pair<GhErrorsDto, GhIssueDto> handleHttpResponseErrors(LogContext logContext,
			Pair<HttpResponse, GhIssueDto> responsePair) {
		GhIssueDto responseIssue = responsePair.getValue();
		Pair<GhErrorsDto, GhIssueDto> returnPair = new Pair<>(null, null);

		if (responsePair.getValue() == null) {
			HttpResponse http = responsePair.getKey();
			// An error body takes priority over the (null, null) default. Its parse result is
			// returned even when parsing yields null.
			if (http.getErrorBody() != null) {
				return new Pair<>(parseErrors(logContext, http.getErrorBody()), null);
			}
		} else {
			returnPair = new Pair<>(null, responseIssue);
		}

		return returnPair;
	}

}
