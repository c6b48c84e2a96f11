/*
 * Builds REST calls against a GitLab-style API and maps the JSON replies onto DTOs through helpers
 * inherited from RestApiConnector. Most public methods follow one path: join the namespace and
 * project path into a single URL-encoded segment, append the resource path and any query string,
 * put the caller's token into a fresh header map, then hand off to getForObject, getForList,
 * postForObject, putForObject, postForString, putForString or sendDeleteRequest. The class keeps
 * no per-call state, so the base API URL and the token are passed on every call. The file methods,
 * and getFileContent, may first call getProject to learn the default branch, so one call can issue
 * two HTTP requests.
 */
package com.valsanor.bolt.gls.connector;

import com.valsanor.bolt.gls.connector.dto.BranchDto;
import com.valsanor.bolt.gls.connector.dto.BuildStatusDto;
import com.valsanor.bolt.gls.connector.dto.CommitDiffDto;
import com.valsanor.bolt.gls.connector.dto.CommitDto;
import com.valsanor.bolt.gls.connector.dto.CommitRefDto;
import com.valsanor.bolt.gls.connector.dto.CommitStatusesDto;
import com.valsanor.bolt.gls.connector.dto.DiscussionDto;
import com.valsanor.bolt.gls.connector.dto.IssueDto;
import com.valsanor.bolt.gls.connector.dto.JobDto;
import com.valsanor.bolt.gls.connector.dto.LabelDto;
import com.valsanor.bolt.gls.connector.dto.MemberDto;
import com.valsanor.bolt.gls.connector.dto.MergeRequestDto;
import com.valsanor.bolt.gls.connector.dto.NoteDto;
import com.valsanor.bolt.gls.connector.dto.PipelineDto;
import com.valsanor.bolt.gls.connector.dto.ProjectDto;
import com.valsanor.bolt.gls.connector.dto.ProjectHookDto;
import com.valsanor.bolt.gls.connector.dto.RenameLabelDto;
import com.valsanor.bolt.gls.connector.dto.RepositoryFileDto;
import com.valsanor.bolt.gls.connector.dto.TreeItemDto;
import com.valsanor.bolt.gls.connector.dto.UserDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateBuildStatusDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateFileDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateIssueDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateLabelDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateMergeRequestDto;
import com.valsanor.bolt.gls.connector.dto.request.CreateProjectHookDto;
import com.valsanor.bolt.gls.connector.dto.request.DeleteFileDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateFileDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateIssueDto;
import com.valsanor.bolt.gls.connector.dto.request.UpdateMergeRequestDto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each public method builds a new header map per call, so no request can see another call's token
 * or headers.
 */
public class GlsConnector extends RestApiConnector {
	/**
	 * Pattern for created_at timestamps that have milliseconds and an ISO offset such as Z or
	 * +02:00. Only getLatestCommitBuildStatus uses it.
	 */
	private static String dateFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	/**
	 * The caller's token is sent as the value of this header on every request, with no prefix
	 * added.
	 */
	private static final String AUTHORIZATION_HEADER = "PRIVATE-TOKEN";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	/**
	 * Base compared by prefix in isGitLabCloud; no request is sent to it directly.
	 */
	private static final String GITLAB_CLOUD_API_URL = "https://api.gitlab.com";

	public GlsConnector(
			IocContainer ioc) {
		// The container is only forwarded; this class holds nothing else from construction.
		super(ioc);
	}

	public boolean isGitLabCloud(String scmUrl) {
		// Null gives false rather than an exception. The match is a plain prefix test, so a base
		// URL with an extra path after this host still counts.
		return scmUrl != null && scmUrl.startsWith(GITLAB_CLOUD_API_URL);
	}

	public ProjectDto getProject(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath) {
		// Encoding the joined path turns both slashes into %2F, so the project becomes one path
		// segment for the overload below.
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		return getProject(logContext, scmUrl, token, projectNamespace);
	}

	public ProjectDto getProject(
			LogContext logContext,
			String scmUrl,
			String token,
			String projectUniqueIdentifier
	) {
		// projectUniqueIdentifier goes in unencoded, so callers must pass either a numeric id or a
		// path already encoded as one segment, as the overload above does.
		String destinationUrl = scmUrl +
				"/projects/" + projectUniqueIdentifier;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		ProjectDto projectDto = getForObject(logContext, "getProject", headers, destinationUrl, ProjectDto.class);
		return projectDto;
	}

	public List<ProjectDto> getAllProjects(
			LogContext logContext,
			String scmUrl,
			String token,
			String search
	) {
		// return only projects which user is a member of
		String destinationUrl = scmUrl +
				"/projects?membership=true" + (StringUtils.isNotBlankOrWhitespace(search) ? ("&search=" + urlEncode(logContext, search)) : "");
		// The search term is encoded and added only when it is non-blank; otherwise every
		// membership project is requested.
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<ProjectDto> projectDtos = getForList(logContext, "getAllProjects", headers, destinationUrl,
				ProjectDto.class);
		return projectDtos;
	}

	public List<ProjectDto> getGroupProjects(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace
	) {
		// Only the group is encoded here, so a nested group such as parent/child becomes
		// parent%2Fchild. include_subgroups adds projects from descendant groups to the list.
		String projectNamespace = urlEncode(logContext, namespace);
		String destinationUrl = scmUrl +
				"/groups/" + projectNamespace + "/projects?include_subgroups=true";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<ProjectDto> projectDtos = getForList(logContext, "getGroupProjects", headers, destinationUrl,
				ProjectDto.class);
		return projectDtos;
	}

	public Pair<String, String> getFileContent(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String filePath,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// A null branch costs an extra getProject request to read the default branch. If that
		// lookup returns null, branch stays null.
		String branch = branchName;
		if (branchName == null) {
			ProjectDto project = getProject(logContext, scmUrl, token, projectNamespace);
			if (project != null) {
				branch = project.getDefault_branch();
			}
		}
		// The file path is encoded as one segment, so docs/a b.md becomes docs%2Fa%20b.md. The
		// /raw suffix asks for the bare file content instead of a JSON wrapper.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/files/" + urlEncode(logContext, filePath) +
				"/raw?ref=" +
				branch;
		Map<String, String> headers = new HashMap<>();
		// Only the token header is set, because the reply is read as a plain string and not as
		// JSON.
		headers.put(AUTHORIZATION_HEADER, token);
		// Returns the pair exactly as getForStringWithResponseCode builds it, with no null check
		// or reshaping.
		Pair<String, String> response = getForStringWithResponseCode(logContext, "getFileContent", headers, destinationUrl);
		return response;
	}

	public RepositoryFileDto createFile(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String filePath,
			CreateFileDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// request must be non-null. A missing branch is written into the caller's own request
		// object, so the caller sees the default branch after the call.
		if (request.getBranch() == null) {
			ProjectDto project = getProject(logContext, scmUrl, token, projectNamespace);
			if (project != null) {
				request.setBranch(project.getDefault_branch());
			}
		}
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/files/" + urlEncode(logContext, filePath);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// The request DTO is sent as the JSON body. The file path travels only in the URL.
		return postForObject(logContext, "createFile", headers, destinationUrl, request, RepositoryFileDto.class);
	}

	public RepositoryFileDto updateFile(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String filePath,
			UpdateFileDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Same default-branch fill-in as createFile, and it also mutates the caller's request.
		if (request.getBranch() == null) {
			ProjectDto project = getProject(logContext, scmUrl, token, projectNamespace);
			if (project != null) {
				request.setBranch(project.getDefault_branch());
			}
		}
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/files/" + urlEncode(logContext, filePath);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// PUT on the same URL that createFile POSTs to; the verb alone tells the API whether to
		// create or update.
		return putForObject(logContext, "updateFile", headers, destinationUrl, request, RepositoryFileDto.class);
	}

	public String deleteFile(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String filePath,
			DeleteFileDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The branch must be set before the delete, because the request DTO travels as the DELETE
		// body.
		if (request.getBranch() == null) {
			ProjectDto project = getProject(logContext, scmUrl, token, projectNamespace);
			if (project != null) {
				request.setBranch(project.getDefault_branch());
			}
		}
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/repository/files/" +
				urlEncode(logContext, filePath);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// Unlike deleteBranch, this returns the string reply from the delete call to the caller.
		return sendDeleteRequest(logContext, "deleteFile", headers, destinationUrl, request);
	}

	public BranchDto createBranch(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String branchName,
			String commitId
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Both values go in the query string and the POST has no body. The branch name is encoded
		// but commitId is inserted as is.
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/repository/branches?branch=" +
				urlEncode(logContext, branchName) +
				"&ref=" +
				commitId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		BranchDto branchDto = postForObject(logContext, "createBranch", headers, destinationUrl, BranchDto.class);
		return branchDto;
	}

	public BranchDto getBranch(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/branches/" + urlEncode(logContext, branchName);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		BranchDto branchDto = getForObject(logContext, "getBranch", headers, destinationUrl, BranchDto.class);
		return branchDto;
	}

	public void deleteBranch(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/branches/" + urlEncode(logContext, branchName);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// The reply of the delete is discarded, so callers learn of problems only through whatever
		// the inherited helper does.
		sendDeleteRequest(logContext, "deleteBranch", headers, destinationUrl);
	}

	public MergeRequestDto createMergeRequest(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateMergeRequestDto createPullRequestDto
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The whole CreateMergeRequestDto becomes the JSON body. Only the project is taken from
		// the URL.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/merge_requests";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		MergeRequestDto mergeRequestDto = postForObject(logContext, "createMergeRequest", headers, destinationUrl,
				createPullRequestDto, MergeRequestDto.class);
		return mergeRequestDto;
	}

	public MergeRequestDto updateMergeRequest(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String mergeRequestInternalId,
			UpdateMergeRequestDto createPullRequestDto
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// mergeRequestInternalId is inserted unencoded, so it must be the project-scoped number
		// and not a global id.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/merge_requests/" + mergeRequestInternalId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		MergeRequestDto mergeRequestDto = putForObject(logContext, "updateMergeRequest", headers, destinationUrl,
				createPullRequestDto, MergeRequestDto.class);
		return mergeRequestDto;
	}

	public List<CommitDto> getMergeRequestCommits(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String mergeRequestInternalId
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/merge_requests/" + mergeRequestInternalId + "/commits";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// Passes true as the extra argument to getForList, as getTree does. getCommits passes
		// false, and the other list calls use the shorter overload.
		return getForList(logContext, "getMergeRequestCommits", headers, destinationUrl, CommitDto.class, true);
	}

	public List<MergeRequestDto> getProjectMergeRequestsByStateAndSourceBranch(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String state,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// state is inserted as is, while the source branch is encoded. Sorting by created_at desc
		// puts the newest merge request first in the list.
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/merge_requests?state=" +
				state +
				"&order_by=created_at&sort=desc" +
				"&source_branch=" + urlEncode(logContext, branchName);
		Map<String, String> headers = new HashMap<>();
		// No content-type header is set here, since this GET sends no body.
		headers.put(AUTHORIZATION_HEADER, token);
		List<MergeRequestDto> mergeRequestDtos =
				getForList(logContext, "getProjectMergeRequestsByStateAndSourceBranch", headers, destinationUrl, MergeRequestDto.class);
		return mergeRequestDtos;
	}

	public IssueDto createIssue(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateIssueDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/issues";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		IssueDto responseIssue = postForObject(logContext, "createIssue", headers, destinationUrl, request, IssueDto.class);
		return responseIssue;
	}

	public NoteDto createIssueNote(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			Integer issueNumber,
			String note
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The note text goes in the query string, encoded, rather than in a JSON body. A note with
		// spaces therefore arrives as body=a%20b.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/issues/" + issueNumber + "/notes?body=" +
				urlEncode(logContext, note);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// The created note is returned; callers that only add a note ignore it.
		return postForObject(logContext, "createIssueNote", headers, destinationUrl, NoteDto.class);
	}

	public IssueDto updateIssue(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			Integer issueNumber,
			UpdateIssueDto request
	) {
		// issueNumber is an Integer appended by string concatenation, so it is the project-scoped
		// issue number used in the path.
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/issues/" + issueNumber;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		IssueDto responseIssue = putForObject(logContext, "updateIssue", headers, destinationUrl, request, IssueDto.class);
		return responseIssue;
	}

	public List<IssueDto> getProjectIssues(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String label,
			String title
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The labels filter is always present. A null label encodes to an empty string, which
		// gives labels= with no value.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/issues?labels=" + urlEncode(logContext, label);
		if (StringUtils.isNotBlankOrWhitespace(title)) {
			// Title search is added only for a non-blank title, and in=title limits matching to
			// titles. For title "Login bug" the suffix is &search=Login%20bug&in=title.
			destinationUrl += "&search=" + urlEncode(logContext, title) + "&in=title";
		}
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<IssueDto> glIssues = getForList(logContext, "getProjectIssues", headers, destinationUrl, IssueDto.class);
		// A null list becomes an empty one, so callers can iterate without a null check.
		if (glIssues == null) {
			glIssues = new ArrayList<>();
		}
		return glIssues;
	}

	public List<TreeItemDto> getTree(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String ref
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// recursive=1 asks for every entry under the ref, not just the top level. ref is inserted
		// unencoded.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/tree?ref=" + ref + "&recursive=1";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return getForList(logContext, "getTree", headers, destinationUrl, TreeItemDto.class, true);
	}

	public CommitDto getLastCommit(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The branch name is encoded as the commit reference, so the single-commit endpoint
		// resolves it to that branch's head commit.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + urlEncode(logContext, branchName);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		CommitDto commitDto = getForObject(logContext, "getLastCommit", headers, destinationUrl, CommitDto.class);
		return commitDto;
	}

	public CommitDto getCommit(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String ref
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Same endpoint as getLastCommit, but ref is not encoded here, so it should be a sha or a
		// name without characters that need escaping.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + ref;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return getForObject(logContext, "getCommit", headers, destinationUrl, CommitDto.class);
	}

	public List<CommitDto> getCommits(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String ref
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits?ref_name=" + ref;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<CommitDto> commitDtos = getForList(logContext, "getCommits", headers, destinationUrl, CommitDto.class, false);
		return commitDtos;
	}

	public List<CommitRefDto> getCommitRefs(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId,
			String type
			/* null, tag, branch */
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// A null type leaves off the query string entirely. tag or branch is appended as ?type=tag
		// or ?type=branch.
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/repository/commits/" + commitId + "/refs" + (type == null ? "" : ("?type=" + type));
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<CommitRefDto> refs = getForList(logContext, "getCommitRefs", headers, destinationUrl, CommitRefDto.class);
		return refs;
	}

	public CommitDto getMergeBase(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String ref1,
			String ref2
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Both refs go in the repeated refs[] parameter, unencoded, and the reply is read as a
		// single commit.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/merge_base?refs[]=" +
				ref1 +
				"&refs[]=" +
				ref2;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		CommitDto commitDto = getForObject(logContext, "getMergeBase", headers, destinationUrl, CommitDto.class);
		return commitDto;
	}

	public BuildStatusDto getLatestCommitBuildStatus(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId,
			String buildStatusName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + commitId + "/statuses";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// Starting at the smallest possible date means the first status whose name matches always
		// counts as newer.
		Date latestBuildStatusDate = new Date(Long.MIN_VALUE);
		BuildStatusDto latestBuildStatusDto = null;
		// Every status for the commit is fetched. Name filtering and choosing the newest happen
		// locally below.
		List<BuildStatusDto> buildStatusDtos =
				getForList(logContext, "getLatestCommitBuildStatus", headers, destinationUrl, BuildStatusDto.class);
		if (buildStatusDtos != null) {
			for (BuildStatusDto buildStatusDto : buildStatusDtos) {
				Date buildStatusDate = DateTimeUtils.parseDate(buildStatusDto.getCreated_at(), dateFormat);
				if (buildStatusDate == null) {
					logger.warn(logContext,
							"failed to parse build status date: " + buildStatusDto.getCreated_at());
					// -Long.MAX_VALUE is one millisecond after the starting sentinel. A matching
					// status with an unparsable date can therefore still be returned, but any
					// matching status with a parsed date beats it.
					buildStatusDate = new Date(-Long.MAX_VALUE);
				}
				// buildStatusName must be non-null, because equals is called on it. Entries with a
				// null name are skipped. The test is strictly after, so on equal dates the entry
				// listed first is kept. For example, two "build" statuses at 10:00 and 10:05
				// return the 10:05 one.
				if ((buildStatusDto.getName() != null) &&
						((buildStatusName.equals(buildStatusDto.getName()))) &&
						(buildStatusDate.after(latestBuildStatusDate))) {
					latestBuildStatusDate = buildStatusDate;
					latestBuildStatusDto = buildStatusDto;
				}
			}
		}
		// Null when the list is null, empty, or has no status with that name.
		return latestBuildStatusDto;
	}

	public BuildStatusDto createBuildStatus(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateBuildStatusDto createBuildStatusDto
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The sha is read from the DTO for the path, and the same DTO is also sent as the JSON
		// body.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/statuses/" + createBuildStatusDto.getSha();
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		BuildStatusDto buildStatusDto =
				postForObject(logContext, "createBuildStatus", headers, destinationUrl, createBuildStatusDto, BuildStatusDto.class);
		return buildStatusDto;
	}

	public List<CommitStatusesDto> getCommitStatuses(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateBuildStatusDto createBuildStatusDto
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Only the sha of the CreateBuildStatusDto is used. Its other fields play no part in this
		// GET.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + createBuildStatusDto.getSha() + "/statuses";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<CommitStatusesDto> commitStatuses =
				getForList(logContext, "getCommitStatuses", headers, destinationUrl, CommitStatusesDto.class);
		// A null list becomes an empty one, as in getCommitDiff and getCommitDiscussions.
		if (commitStatuses == null) {
			commitStatuses = new ArrayList<>();
		}
		return commitStatuses;
	}

	public List<CommitDiffDto> getCommitDiff(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + commitId + "/diff";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<CommitDiffDto> diffs = getForList(logContext, "getCommitDiff", headers, destinationUrl, CommitDiffDto.class);
		// An empty list covers both a commit with no changes and a null reply.
		if (diffs == null) {
			diffs = new ArrayList<>();
		}
		return diffs;
	}

	public List<DiscussionDto> getCommitDiscussions(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// commitId is inserted unencoded, as in every commit-scoped path in this class.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + commitId + "/discussions";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<DiscussionDto> comments =
				getForList(logContext, "getCommitDiscussions", headers, destinationUrl, DiscussionDto.class);
		if (comments == null) {
			comments = new ArrayList<>();
		}
		return comments;
	}

	public void createCommitComment(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId,
			String comment
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/repository/commits/" + commitId + "/comments";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// The comment text is sent as a one-key JSON object under note. The string reply is
		// discarded.
		Map<String, String> commentObj = new HashMap<>();
		commentObj.put("note", comment);
		postForString(logContext, "createCommitComment", headers, destinationUrl, commentObj);
	}

	public void updateDiscussionNote(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId,
			String discussionId,
			long noteId,
			String comment
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Both the discussion id and the note id are needed, because the note is addressed inside
		// its discussion thread.
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/repository/commits/" +
				commitId +
				"/discussions/" +
				discussionId +
				"/notes/" +
				noteId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		Map<String, String> commentObj = new HashMap<>();
		// This endpoint takes the text under body, whereas createCommitComment uses note.
		commentObj.put("body", comment);
		putForString(logContext, "updateDiscussionNote", headers, destinationUrl, commentObj);
	}

	public LabelDto createLabel(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateLabelDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/labels";
		// Adds a leading # only when it is missing, so ff0000 becomes #ff0000 and #ff0000 is left
		// unchanged. The caller's request object is changed in place.
		if (request != null && request.getColor() != null && !request.getColor().startsWith("#")) {
			request.setColor("#" + request.getColor());
		}
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		LabelDto labelDto = postForObject(logContext, "createLabel", headers, destinationUrl, request, LabelDto.class);
		return labelDto;
	}

	public void deleteLabel(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String labelName) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The label is chosen by its encoded name in the query string, not by its id in the path
		// as in renameLabel.
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/labels?name=" +
				urlEncode(logContext, labelName);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		sendDeleteRequest(logContext, "deleteLabel", headers, destinationUrl);
	}

	public List<LabelDto> getLabels(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/labels";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		List<LabelDto> labelDtos = getForList(logContext, "getLabels", headers, destinationUrl, LabelDto.class);
		return labelDtos;
	}

	public UserDto getConnectedUser(
			LogContext logContext,
			String scmUrl,
			String token) {
		// This returns the account that owns the token, because /user takes no user id.
		String destinationUrl = scmUrl + "/user";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		UserDto userDto = getForObject(logContext, "getConnectedUser", headers, destinationUrl, UserDto.class);
		return userDto;
	}

	public MemberDto getProjectMember(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			Long userId) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// userId is appended as is, and the namespace+project path picks which project's
		// membership is read.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/members/" + userId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		MemberDto memberDto = getForObject(logContext, "getProjectMember", headers, destinationUrl, MemberDto.class);
		return memberDto;
	}

	public MemberDto getGroupMember(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			Long userId,
			boolean includeInheritedMembers
	) {
		// Only the group path is encoded; there is no project part here.
		String encodedNamespace = urlEncode(logContext, namespace);
		String destinationUrl = scmUrl +
				"/groups/" + encodedNamespace +
				"/members/" +
				(includeInheritedMembers ? "all/" : "") +
				userId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		MemberDto memberDto = getForObject(logContext, "getGroupMember", headers, destinationUrl, MemberDto.class);
		return memberDto;
	}

	public void createProjectHook(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			CreateProjectHookDto request
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/hooks";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		// Stays null unless the hook request carries a non-blank token. Otherwise that token is
		// passed to postForString as the one value to hide.
		List<String> tokensToHide = null;
		if (request != null && StringUtils.isNotBlankOrWhitespace(request.getToken())) {
			tokensToHide = List.of(request.getToken());
		}
		postForString(logContext, "createProjectHook", headers, destinationUrl, request, tokensToHide);
	}

	public List<ProjectHookDto> getProjectHooks(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/hooks";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return getForList(logContext, "getProjectHooks", headers, destinationUrl, ProjectHookDto.class);
	}

	public List<PipelineDto> getProjectPipelinesByCommitIdAndBranchName(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String commitId,
			String branchName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// Stays empty for a blank branch, so pipelines are filtered by commit alone. Otherwise the
		// branch is encoded into &ref=.
		String ref = "";
		if (StringUtils.isNotBlankOrWhitespace(branchName)) {
			ref = "&ref=" + urlEncode(logContext, branchName);
		}
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/pipelines?sha=" + commitId + ref;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return getForList(logContext, "getProjectPipelinesByCommitIdAndBranchName", headers, destinationUrl, PipelineDto.class);
	}

	public List<JobDto> getPipelineJobs(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			long pipelineId,
			String scope
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		String destinationUrl = scmUrl +
				"/projects/" +
				projectNamespace +
				"/pipelines/" +
				pipelineId +
				"/jobs" +
				(StringUtils.isBlankOrWhitespace(scope) ? "" : "?scope=" + scope);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return getForList(logContext, "getPipelineJobs", headers, destinationUrl, JobDto.class);
	}

	public JobDto playJob(
			LogContext logContext,
			String scmUrl,
			String token,
			String namespace,
			String projectPath,
			String jobId
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The POST has no body. jobId is a String inserted as is, and the job's state after the
		// request comes back as a JobDto.
		String destinationUrl = scmUrl +
				"/projects/" + projectNamespace + "/jobs/" + jobId + "/play";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		return postForObject(logContext, "playJob", headers, destinationUrl, JobDto.class);
	}

	public void renameLabel(
			LogContext logContext,
			String scmUrl,
			String scmToken,
			String namespace,
			String projectPath,
			LabelDto oldLabel,
			String newName
	) {
		String projectNamespace = getUrlEncodedNamespacedProjectPath(logContext, namespace, projectPath);
		// The label is addressed by the id of the old label, so the old label must come from a
		// prior read such as getLabels.
		String destinationUrl =
				scmUrl + "/projects/" + projectNamespace + "/labels/" + oldLabel.getId();
		// The PUT body is built from the old label plus the new name. The returned LabelDto is
		// ignored.
		RenameLabelDto renameLabelDto = new RenameLabelDto(oldLabel, newName);
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, scmToken);
		putForObject(logContext, "renameLabel", headers, destinationUrl, renameLabelDto, LabelDto.class);
	}

	public HttpResponse validateConnection(
			LogContext logContext,
			String scmUrl,
			String token
	) {
		// Same endpoint as getConnectedUser, but the body is read as a plain Object and discarded.
		// Only the HTTP response is kept.
		String destinationUrl = scmUrl + "/user";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, token);
		Pair<HttpResponse, Object> response =
				getForObjectWithHttpResponse(logContext, "validateConnection", headers,
						destinationUrl, Object.class);
		// Returns only the key of the pair, the HttpResponse, so callers check the connection from
		// its status.
		return response.getKey();
	}

	// ------------------------------------------------------------------------------------------------------
	// Private Methods

	private String getUrlEncodedNamespacedProjectPath(LogContext logContext, String namespace, String projectPath) {
		// The join happens before encoding, so group/sub plus app becomes group%2Fsub%2Fapp, one
		// segment that names the project.
		String projectNamespace = namespace + "/" + projectPath;
		return urlEncode(logContext, projectNamespace);
	}

	private String urlEncode(LogContext logContext, String stringToEncode) {
		// Null becomes an empty string, so a missing value leaves an empty query value or path
		// segment rather than the text null.
		if (stringToEncode == null) {
			return "";
		}
		String encodedString;
		try {
			// URLEncoder uses form encoding, which writes spaces as +. Replacing + with %20 makes
			// them valid in paths and queries. A literal + in the input is already %2B at this
			// point, so it is not changed: "a b+c" becomes "a%20b%2Bc".
			encodedString = URLEncoder.encode(stringToEncode, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is a charset every Java runtime must support, so this branch is not reached in
			// practice. If it were, the raw string would be used unencoded.
			logger.error(logContext, "Failed to url encode string: " + stringToEncode, ex);
			encodedString = stringToEncode;
		}
		return encodedString;
	}

}
