/*
 * Turns a source-hosting server's REST API, plus a plugin servlet under the lorlerix path, into
 * typed Java calls for projects, repositories, branches, commits, file contents, build statuses,
 * code insight reports, issues and pull requests. Every public method follows one path: join the
 * caller's scmUrl to a fixed endpoint and the given identifiers, build a fresh header map with a
 * JSON content type and the credentials' authorization value, then hand off to a GET, POST, PUT or
 * DELETE helper inherited from RestApiConnector that maps the reply to a DTO. Calls share no state
 * beyond constants, so they may run in any order. The one exception is that annotations need the
 * report key returned by createCodeInsightReport first.
 */
package com.valsanor.bolt.bb.connector;

import com.valsanor.bolt.bb.connector.authentication.BbCredentials;
import com.valsanor.bolt.bb.connector.dto.AnnotationDto;
import com.valsanor.bolt.bb.connector.dto.AnnotationsDto;
import com.valsanor.bolt.bb.connector.dto.ApiResponseDto;
import com.valsanor.bolt.bb.connector.dto.ApplicationPropertiesDto;
import com.valsanor.bolt.bb.connector.dto.BbIssueDto;
import com.valsanor.bolt.bb.connector.dto.BranchDto;
import com.valsanor.bolt.bb.connector.dto.BranchesDto;
import com.valsanor.bolt.bb.connector.dto.BuildStatusDto;
import com.valsanor.bolt.bb.connector.dto.CodeInsightReportDto;
import com.valsanor.bolt.bb.connector.dto.CommitBuildStatusesDto;
import com.valsanor.bolt.bb.connector.dto.CommitChangesDto;
import com.valsanor.bolt.bb.connector.dto.CommitDto;
import com.valsanor.bolt.bb.connector.dto.CommitRefsDto;
import com.valsanor.bolt.bb.connector.dto.CommitsDto;
import com.valsanor.bolt.bb.connector.dto.ProjectDto;
import com.valsanor.bolt.bb.connector.dto.ProjectsDto;
import com.valsanor.bolt.bb.connector.dto.PullRequestDto;
import com.valsanor.bolt.bb.connector.dto.PullRequestsDto;
import com.valsanor.bolt.bb.connector.dto.RefDto;
import com.valsanor.bolt.bb.connector.dto.RepositoriesDto;
import com.valsanor.bolt.bb.connector.dto.RepositoryDto;
import com.valsanor.bolt.bb.connector.dto.request.BbCreateBranchDto;
import com.valsanor.bolt.bb.connector.dto.request.BbCreateIssueDto;
import com.valsanor.bolt.bb.connector.dto.request.BbCreatePullRequestDto;
import com.valsanor.bolt.bb.connector.dto.request.BbDeleteBranchDto;
import com.valsanor.bolt.bb.connector.dto.request.BbDeletePullRequestDto;
import com.valsanor.bolt.bb.connector.dto.request.BbGetIntegratedProjectRepositories;
import com.valsanor.bolt.bb.connector.dto.request.BbGetIntegratedProjects;
import com.valsanor.bolt.bb.connector.dto.request.BbGetIssues;
import com.valsanor.bolt.bb.connector.dto.request.BbUpdatePullRequestDto;
import com.valsanor.bolt.bb.connector.dto.request.BbUserDto;
import com.valsanor.common.http.HttpResponse;
import com.valsanor.common.http.RestApiConnector;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own. All HTTP work, logging and DTO mapping come from RestApiConnector,
 * and the IocContainer goes straight to its constructor.
 */
public class BbConnector extends RestApiConnector {

	private static final String AUTHORIZATION_HEADER = "Authorization";
	private static final String CONTENT_TYPE_HEADER = "Content-Type";
	private static final String APPLICATION_JSON = "application/json";
	/**
	 * Prefix of a multipart Content-Type. createFile and updateFile append a per-request boundary,
	 * so the header names the same boundary that separates their body parts.
	 */
	private static final String MULTIPART_FORM_DATA = "multipart/form-data; boundary=";
	/**
	 * Path prefix shared by the issue endpoints. getRepoVulnerabilitiesUrl appends the project key
	 * and repository, and createIssue, deleteIssue and getIssues all build on that result.
	 */
	private static final String END_POINT_URL_REPO_VULNERABILITIES= "/plugins/servlet/lorlerix/repository/";
	/**
	 * getCommitsChanges compares toCommitId against this value to decide whether the since
	 * parameter is added.
	 */
	private static final String REPO_NOT_EXIST_COMMIT_ID = "0000000000000000000000000000000000000000";


	public BbConnector(IocContainer ioc) {
		super(ioc);
	}

	public ProjectsDto searchProjectsByName(LogContext logContext,
											String scmUrl,
											BbCredentials credentials,
											String projectName) {

		// Only the project name is URL-encoded here. scmUrl is joined to the path with no
		// separator handling, here and in every other method, so a trailing slash on it would
		// produce a double slash in the URL.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects?name=" + StringUtils.urlEncode(projectName);
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// The helper's result is returned as is, with no null check, so whatever the helper yields
		// on failure reaches the caller unchanged.
		ProjectsDto projectDto = getForObject(logContext, "searchProjectsByName",headers, destinationUrl,
				ProjectsDto.class);
		return projectDto;
	}

	public RefDto getRepositoryDefaultBranch(LogContext logContext,
											String scmUrl,
											BbCredentials credentials,
											String scmProject,
											String repoName) {

		// Asks the server for the repository's default branch rather than assuming a name, and
		// maps the reply onto RefDto.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repoName + "/branches/default";
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		RefDto refDto = getForObject(logContext,"getRepositoryDefaultBranch",headers, destinationUrl, RefDto.class);
		return refDto;
	}

	public RepositoryDto getRepository(LogContext logContext,
                                       String scmUrl,
                                       BbCredentials credentials,
                                       String scmProject,
                                       String repoName) {

        String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repoName;
        Map<String,String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
        RepositoryDto refDto = getForObject(logContext,"getRepository",headers, destinationUrl, RepositoryDto.class);
        return refDto;
    }

    public List<ProjectDto> getIntegratedProjects(LogContext logContext,
                                                  String scmUrl,
                                                  BbCredentials credentials) {

        String destinationUrl = scmUrl + "/plugins/servlet/lorlerix/repositories";
        Map<String,String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
        // Both integrated-project calls POST to the same lorlerix servlet URL. Only the body
        // differs: BbGetIntegratedProjects here, or BbGetIntegratedProjectRepositories carrying a
        // project key. The body alone therefore selects what the servlet returns.
        List<ProjectDto> projectDtos = postForList(logContext,"getIntegratedProjects",headers, destinationUrl, new BbGetIntegratedProjects(), ProjectDto.class);
        return projectDtos;
    }

    public List<RepositoryDto> getIntegratedProjectRepositories(LogContext logContext,
                                                                String scmUrl,
                                                                BbCredentials credentials,
                                                                String projectKey) {

        String destinationUrl = scmUrl + "/plugins/servlet/lorlerix/repositories";
        Map<String,String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
        // The project key travels in the request body, not the URL, which is why this URL is
        // identical to the one in getIntegratedProjects.
        List<RepositoryDto> repositoriesDto = postForList(logContext,"getIntegratedProjectRepositories",headers, destinationUrl, new BbGetIntegratedProjectRepositories(projectKey), RepositoryDto.class);
        return repositoriesDto;
    }

	public RepositoriesDto findRepositories(LogContext logContext,
										  String scmUrl,
										  BbCredentials credentials,
										  String name) {

		// The name filter is added only for a non-blank name. A null, empty or whitespace-only
		// name lists repositories with no filter at all.
		String destinationUrl = scmUrl + "/rest/api/1.0/repos" + (StringUtils.isNotBlankOrWhitespace(name) ? ("?name="+  name) : "");
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		RepositoriesDto repositoriesDto = getForObject(logContext,"findRepositories",headers, destinationUrl, RepositoriesDto.class);
		return repositoriesDto;
	}

	public BuildStatusDto createBuildStatus(LogContext logContext,
                                            String scmUrl,
                                            BbCredentials credentials,
                                            String scmProject,
                                            String repoName,
                                            String commitId,
                                            BuildStatusDto buildStatus) {
		// The DTO's url field is both part of the posted status and the target of the first POST
		// below.
		String summaryUrl = buildStatus.getUrl();
		String destinationUrlToPublish = scmUrl + "/rest/build-status/1.0/commits/" + commitId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// The status is sent both to its own summary url and to the commit's build status endpoint;
		// the credentials only go along when the summary url is on the same server
		Map<String,String> summaryHeaders = headers;
		// The slash is appended so that a mere prefix match fails. With scmUrl S, summaryUrl S/x
		// keeps the authorization header, but Sx/y gets a fresh map with only the content type.
		if (summaryUrl == null || scmUrl == null || !summaryUrl.startsWith(scmUrl + "/")) {
			summaryHeaders = new HashMap<>();
			summaryHeaders.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		}
		// The summary is posted before the commit status. Both POSTs send the same DTO, their
		// responses are discarded, and the method returns the same object it was given.
		postForString(logContext, "createBuildStatusSummary",summaryHeaders, summaryUrl, buildStatus);
		postForString(logContext, "createBuildStatus",headers, destinationUrlToPublish, buildStatus);
		return buildStatus;
	}

	public BuildStatusDto getBuildStatus(LogContext logContext,
                                         String scmUrl,
                                         BbCredentials credentials,
                                         String scmProject,
                                         String repoName,
                                         String commitId,
                                         String buildStatusKey) {
		// This endpoint is keyed by commit alone, so every status on the commit comes back and the
		// loop below picks one by key.
		String destinationUrlToPublish = scmUrl + "/rest/build-status/1.0/commits/" + commitId;
		BuildStatusDto buildStatus = null;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitBuildStatusesDto commitBuildStatusesDto = getForObject(logContext, "getBuildStatus", headers, destinationUrlToPublish, CommitBuildStatusesDto.class);
		// A null reply, a null list or no key match all give null. With duplicate keys the first
		// in server order wins. Example: statuses with keys A and B, queried with B, return the
		// second entry.
		if (commitBuildStatusesDto != null && commitBuildStatusesDto.getValues() != null) {
			for(BuildStatusDto buildStatusDto : commitBuildStatusesDto.getValues()) {
				if (buildStatusDto.getKey() != null && buildStatusDto.getKey().equals(buildStatusKey)) {
					buildStatus = buildStatusDto;
					break;
				}
			}
		}
		return buildStatus;
	}

	public String getBuildStatusSummary(LogContext logContext,
										String scmUrl,
										BbCredentials credentials,
										String scmProject,
										String repoName,
										String commitId) {
		String destinationUrlToPublish = scmUrl + "/plugins/servlet/lorlerix/commit/" + scmProject + "/" + repoName + "/" + commitId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// The body is a fixed JSON string naming the request type, and the reply is read as a raw
		// Map rather than a DTO.
		Map response = postForObject(logContext, "getBuildStatusSummary", headers, destinationUrlToPublish,"{\"requestType\": \"getBuildStatusSummary\"}", Map.class);
		// Returns the summary entry's string form only when the key is present with a non-null
		// value. A missing reply, a missing key or a null value all give null.
		if (response != null && response.containsKey("summary") && response.get("summary") != null) {
			return response.get("summary").toString();
		}
		return null;
	}

	public CommitDto getCommit(LogContext logContext,
							 String scmUrl,
							 BbCredentials credentials,
							 String scmProject,							 		  String repository,
							 String commitId) {
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repository  + "/commits/" + commitId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitDto commitDto = getForObject(logContext, "getCommit",headers, destinationUrl, CommitDto.class);
		return commitDto;
	}

	public CommitsDto getCommits(LogContext logContext,
							 String scmUrl,
							 BbCredentials credentials,
							 String scmProject,
							 String repository,
							 String branch,
							 int limit) {
		// until names the branch whose history is listed, and limit caps the count. Example:
		// branch main with limit 10 ends the URL with commits/?until=main&limit=10.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repository  + "/commits/?until=" + branch   + "&limit=" + limit;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitsDto commitsDto = getForObject(logContext, "getCommits",headers, destinationUrl, CommitsDto.class);
		return commitsDto;
	}

	public CommitRefsDto getCommitRefs(LogContext logContext,
								 String scmUrl,
								 BbCredentials credentials,
								 String scmProject,								 		  String repository,
								 String commitId) {
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repository  + "/branches/info/" + commitId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitRefsDto commitRefsDto = getForObject(logContext, "getCommitRefs",headers, destinationUrl, CommitRefsDto.class);
		return commitRefsDto;
	}
	public CommitChangesDto compareRefs(LogContext logContext,
										String scmUrl,
										BbCredentials credentials,
										String scmProject,
										String repository,
										String ref1,
										String ref2) {
		// ref1 fills the from parameter and ref2 fills the to parameter, so argument order
		// matters.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repository  + "/compare/changes?from=" + ref1   + "&to=" + ref2;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitChangesDto commitChangesDto = getForObject(logContext, "compareRefs",headers, destinationUrl, CommitChangesDto.class);
		return commitChangesDto;
	}

	public String getFileContent(LogContext logContext,
								 String scmUrl,
								 BbCredentials credentials,
								 String project,
								 String repo,
								 String path) {
		// No at parameter is sent here, unlike in the overload below that accepts a branch. The
		// body comes back as a plain string.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ project + "/repos/" + repo  + "/raw/" + path;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		String response = getForString(logContext, "getFileContent",headers, destinationUrl);
		return response;
	}

	public Pair<String,String> getFileContent(LogContext logContext,
								 String scmUrl,
								 BbCredentials credentials,
								 String project,
								 String repo,
								 String path,
								 String branchName){
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ project + "/repos/" + repo  + "/raw/" + path;
		// A null, empty or whitespace-only branch leaves out at, so this overload then requests
		// the same URL as the one above.
		if (StringUtils.isNotBlankOrWhitespace(branchName)) {
			destinationUrl += ("?at="+ branchName);
		}
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// Unlike the other overload, this one keeps the response code alongside the body in a
		// Pair, so callers can inspect the status as well as the content.
		Pair<String, String> response = getForStringWithResponseCode(logContext, "getFileContent",headers, destinationUrl);
		return response;
	}

	public String getFileLastCommitId(LogContext logContext,
								 String scmUrl,
								 BbCredentials credentials,
								 String project,
								 String repo,
								 String path) {
		// Lists commits filtered by the path and takes the id of the first entry the server
		// returns.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ project + "/repos/" + repo  + "/commits/?path=" + path;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// Starts empty, so a null reply, a null list or an empty list all return an empty string
		// rather than null.
		String commitId = "";
		CommitsDto commitsDto = getForObject(logContext, "getFileLastCommitId",headers, destinationUrl, CommitsDto.class);
		if (commitsDto != null && commitsDto.getValues() != null && !commitsDto.getValues().isEmpty()) {
			commitId = commitsDto.getValues().get(0).getId();
		}
		return commitId;
	}

	public ApiResponseDto createFile(LogContext logContext,
								 String scmUrl,
								 BbCredentials credentials,
								 String project,
								 String repo,
								 String path,
								 String branch,
								 String message,
								 String content) {

		// Each call builds a new boundary from a fixed dash prefix plus
		// StringUtils.getSaltString(16). The same string goes into the Content-Type header and
		// between the body parts, so the two must stay in step.
		String boundaryString = "------------------------" + StringUtils.getSaltString(16);
		// A PUT to the browse path writes the file. The path is appended exactly as given.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ project + "/repos/" + repo  + "/browse/" + path;
		Map<String,String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		headers.put(CONTENT_TYPE_HEADER, MULTIPART_FORM_DATA + boundaryString);
		// Hand-built multipart body. Each part opens with two dashes and the boundary, then a
		// Content-Disposition line naming the field, a blank line and the value, each line ending
		// in CRLF. The closing delimiter adds two trailing dashes. Parts go in the order message,
		// content, branch.
		String body = "--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"message\"\r\n\r\n" + message + "\r\n" +
				"--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"content\"\r\n\r\n" + content + "\r\n" +
				"--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"branch\"\r\n\r\n" + branch + "\r\n" +
				"--" + boundaryString + "--\r\n";


		// The two trailing boolean flags have the same values as in updateFile.
		return putForObject(logContext, "createFile",headers, destinationUrl, body, ApiResponseDto.class, true, false );
	}

	public ApiResponseDto updateFile(LogContext logContext,
									 String scmUrl,
									 BbCredentials credentials,
									 String project,
									 String repo,
									 String path,
									 String branch,
									 String message,
									 String content,
									 String lastCommitId) {

		String boundaryString = "------------------------" + StringUtils.getSaltString(16);
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ project + "/repos/" + repo  + "/browse/" + path;
		Map<String,String> headers = new HashMap<>();
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		headers.put(CONTENT_TYPE_HEADER, MULTIPART_FORM_DATA + boundaryString);
		// Same layout as createFile, plus a fourth sourceCommitId part holding lastCommitId.
		// getFileLastCommitId in this class returns such an id for a path.
		String body = "--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"message\"\r\n\r\n" + message + "\r\n" +
					"--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"content\"\r\n\r\n" + content + "\r\n" +
					"--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"branch\"\r\n\r\n" + branch + "\r\n" +
					"--" + boundaryString + "\r\n" + "Content-Disposition: form-data; name=\"sourceCommitId\"\r\n\r\n" + lastCommitId + "\r\n" +
                    "--" + boundaryString + "--\r\n";


		return putForObject(logContext, "updateFile",headers, destinationUrl, body, ApiResponseDto.class, true, false );
	}

    public BbIssueDto createIssue(LogContext logContext,
                                  String scmUrl,
                                  BbCredentials credentials,
								  String owner,
								  String repository,
                                  BbCreateIssueDto request) {
        // The owner argument fills the project-key segment of the issue URL. The request DTO is
        // POSTed as the issue body, and the created issue is returned.
        String destinationUrl = getRepoVulnerabilitiesUrl(scmUrl, owner, repository);
        Map<String,String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
        BbIssueDto responseIssue = postForObject(logContext,"createIssue",headers, destinationUrl, request, BbIssueDto.class);
        return responseIssue;
    }

	public void deleteIssue(LogContext logContext,
							String scmUrl,
							BbCredentials credentials,
							String owner,
							String repository,
							Integer issueId) {
		// The issue id becomes the last path segment under deleteSelectedIssues. The POST carries
		// no body object, and its reply is discarded.
		String destinationUrl = getRepoVulnerabilitiesUrl(scmUrl, owner, repository) + "/deleteSelectedIssues/" + issueId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		postForObject(logContext,"deleteIssue",headers, destinationUrl, Object.class);
	}


	public List<BbIssueDto> getIssues(LogContext logContext,
									  BbCredentials credentials,
									  String owner,
									  String repository,
									  String scmUrl,
									  BbGetIssues request) {
		// The parameter order differs from createIssue: credentials come before owner, and scmUrl
		// comes after repository.
		String destinationUrl = getRepoVulnerabilitiesUrl(scmUrl, owner, repository);
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		List<BbIssueDto> bbIssues = postForList(logContext, "getIssues", headers, destinationUrl, request, BbIssueDto.class);
		// A null list from the helper becomes an empty list, so callers can iterate without a null
		// check.
		if (bbIssues == null) {
			bbIssues = new ArrayList<>();
		}
		return bbIssues;
	}

	public CommitChangesDto getCommitsChanges(LogContext logContext,
											  BbCredentials credentials,
											  String owner,
											  String repository,
											  String scmUrl,
											  String fromCommitId,
											  String toCommitId,
											  int start,
											  int limit){
		// Example: fromCommitId abc, toCommitId def, start 0 and limit 25 give
		// commits/abc/changes?since=def&start=0&limit=25. With the all-zero toCommitId, the URL
		// becomes commits/abc/changes?start=0&limit=25.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + owner + "/repos/" + repository + "/commits/" + fromCommitId +"/changes?";
		// An all-zero commit id has no earlier commit to compare against
		if(!toCommitId.equals(REPO_NOT_EXIST_COMMIT_ID)){
			destinationUrl +=("since="+ toCommitId + "&");
		}
		// start and limit are always appended last, and the preceding text ends in either ? or &,
		// so the query string is well formed with or without since.
		destinationUrl += ( "start=" + start + "&limit=" + limit);
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		CommitChangesDto commitsDto = getForObject(logContext, "getCommitsChanges",headers, destinationUrl, CommitChangesDto.class);
		return commitsDto;
	}

	public String getRepoVulnerabilitiesUrl(String scmUrl, String projectKey,String repository ){
        // Returns the URL with no trailing slash, and deleteIssue appends further segments to it.
        // Example: scmUrl S, project P and repository R give
        // S/plugins/servlet/lorlerix/repository/P/R.
        return scmUrl + END_POINT_URL_REPO_VULNERABILITIES + projectKey + "/" + repository;
    }

	public String createCodeInsightReport(LogContext logContext,
											String scmUrl,
											BbCredentials credentials,
											String projectKey,
											String repoName,
											String commitId,
											CodeInsightReportDto codeInsightReportDto){
		boolean reportCreated = false;
		String destinationUrl = scmUrl + "/rest/insights/1.0/projects/"+ projectKey + "/repos/" + repoName + "/commits/" + commitId + "/reports/";
		// The key comes from the commit id alone, so repeated calls for one commit target the same
		// report URL. Example: commit abc123 gives report_abc123.
		String reportKey = getCodeInsightReportKey(commitId);
		destinationUrl += reportKey;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		String httpResponse = putForString(logContext, "createCodeInsightReport",headers, destinationUrl, codeInsightReportDto );
		// Success is judged only by a non-blank response body. A blank or null reply is logged as
		// a failure and makes the method return null instead of the key.
		if(StringUtils.isNotBlankOrWhitespace(httpResponse)){
			logger.info(logContext, "Code insight report for commit " + commitId + " was created");
			reportCreated = true;
		}else {
			logger.error(logContext, "Failed to create code insight report for commit " + commitId);
		}
		// The returned key is what createAnnotationsToReport expects as reportKey. A null return
		// means there is no report to annotate.
		if(reportCreated){
			return reportKey;
		}else{
			return null;
		}
	}

	public void createAnnotationsToReport(LogContext logContext,
												String scmUrl,
												BbCredentials credentials,
												String projectKey,
												String repoName,
												String commitId,
												List<AnnotationDto> annotationDtoList,
												String reportKey){

		// Annotations attach to the report made by createCodeInsightReport, so that call must
		// succeed first and its returned key be passed in here.
		String destinationUrl = scmUrl + "/rest/insights/1.0/projects/"+ projectKey + "/repos/" + repoName + "/commits/" + commitId + "/reports/" + reportKey + "/annotations";
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// An empty list sends nothing, though the URL and headers are still built. Otherwise all
		// annotations go in a single POST wrapped in AnnotationsDto.
		if(!annotationDtoList.isEmpty()){
			AnnotationsDto annotationsDto = new AnnotationsDto();
			annotationsDto.setAnnotations(annotationDtoList);
			postForString(logContext, "createAnnotationsToReport",headers, destinationUrl, annotationsDto);
		}

	}

	public List<PullRequestDto> getPullRequests(LogContext logContext,
												String scmUrl,
												BbCredentials credentials,
												String scmProject,
												String repository,
												String direction,
												String at,
												String state) {
		// direction, at and state are passed through as given, and order is always NEWEST.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/"+ scmProject + "/repos/" + repository  + "/pull-requests?direction=" + direction + "&at=" + at   + "&state=" + state + "&order=NEWEST";
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		PullRequestsDto pullRequestsDto = getForObject(logContext,"getPullRequests",headers, destinationUrl, PullRequestsDto.class);

		// Returns the DTO's values list. A null reply gives null rather than an empty list, unlike
		// getIssues.
		if (pullRequestsDto != null) {
			return pullRequestsDto.getValues();
		}

		return null;
	}

	public PullRequestDto createPullRequest(LogContext logContext,
											String scmUrl,
											BbCredentials credentials,
											String scmProject,
											String repository,
											BbCreatePullRequestDto createPullRequestDto) {
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + scmProject + "/repos/" + repository + "/pull-requests";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		PullRequestDto pullRequestDto = postForObject(logContext,"createPullRequest",headers, destinationUrl, createPullRequestDto, PullRequestDto.class);
		return pullRequestDto;
	}

	public List<BbUserDto> getDefaultReviewers(LogContext logContext,
											   String scmUrl,
											   BbCredentials credentials,
											   String scmProject,
											   String repository,
											   String branchName,
											   String baseBranchName,
											   String repositoryId) {
		// Both branch names get the refs/heads/ prefix, so plain names such as feature-x are
		// expected. The same repositoryId fills both sourceRepoId and targetRepoId, so source and
		// target are one repository.
		String destinationUrl = scmUrl + "/rest/default-reviewers/1.0/projects/" + scmProject + "/repos/" + repository
				+ "/reviewers?sourceRefId=refs/heads/" + branchName + "&targetRefId=refs/heads/" + baseBranchName
				+ "&sourceRepoId=" + repositoryId + "&targetRepoId=" + repositoryId;
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		return getForList(logContext,"getDefaultReviewers",headers, destinationUrl, BbUserDto.class);
	}

	public PullRequestDto updatePullRequest(LogContext logContext,
                                            String scmUrl,
                                            BbCredentials credentials,
                                            String scmProject,
                                            String repository,
                                            Integer pullRequestId,
                                            BbUpdatePullRequestDto updatePullRequestDto) {
        // A PUT to the pull request's own URL, with the update DTO as the whole body.
        String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + scmProject + "/repos/" + repository + "/pull-requests/" + pullRequestId;
        Map<String, String> headers = new HashMap<>();
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
        PullRequestDto pullRequestDto = putForObject(logContext,"updatePullRequest",headers, destinationUrl, updatePullRequestDto, PullRequestDto.class);
        return pullRequestDto;
    }

	public void deletePullRequest(LogContext logContext,
								  String scmUrl,
								  BbCredentials credentials,
								  String scmProject,
								  String repository,
								  Integer pullRequestId,
								  Integer versionId) {
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + scmProject + "/repos/" + repository + "/pull-requests/" + pullRequestId;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// The version id travels in the DELETE body through BbDeletePullRequestDto, not in the
		// URL.
		BbDeletePullRequestDto bbDeletePullRequestDto = new BbDeletePullRequestDto(versionId);
		sendDeleteRequest(logContext,"deletePullRequest", headers, destinationUrl, bbDeletePullRequestDto);
	}

	public BranchDto getBranch(LogContext logContext,
							   String scmUrl,
							   BbCredentials credentials,
							   String scmProject,
							   String repository,
							   String branchName) {
		// filterText narrows the listing, but the loop below keeps only an exact displayId match.
		// So a listed branch develop is skipped when branchName is dev.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + scmProject + "/repos/" + repository + "/branches?filterText=" + branchName;
		BranchDto branch = null;
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		BranchesDto branchesDto = getForObject(logContext,"getBranch",headers, destinationUrl, BranchesDto.class);
		// A null reply, a null list or no exact match all give null. The first exact match ends
		// the loop.
		if (branchesDto != null && branchesDto.getValues() != null) {
			for(BranchDto branchDto : branchesDto.getValues()) {
				if (branchDto.getDisplayId() != null && branchDto.getDisplayId().equals(branchName)) {
					branch = branchDto;
					break;
				}
			}
		}
		return branch;
	}

	public BranchDto createBranch(LogContext logContext,
								  String scmUrl,
								  BbCredentials credentials,
								  String scmProject,
								  String repository,
								  BbCreateBranchDto createBranchDto) {
		// Creation uses the branches collection of the core API, while deleteBranch uses the
		// separate branch-utils path.
		String destinationUrl = scmUrl + "/rest/api/1.0/projects/" + scmProject + "/repos/" + repository + "/branches";
		Map<String, String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		BranchDto branchDto = postForObject(logContext,"createBranch",headers, destinationUrl, createBranchDto, BranchDto.class);
		return branchDto;
	}

	public void deleteBranch(LogContext logContext,
							 String scmUrl,
							 BbCredentials credentials,
							 String scmProject,
							 String repository,
							 BbDeleteBranchDto deleteBranchDto) {
		String destinationUrl = scmUrl + "/rest/branch-utils/1.0/projects/" + scmProject + "/repos/" + repository + "/branches";
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		// The branch to delete is named by the DTO in the DELETE body. The URL names only the
		// repository.
		sendDeleteRequest(logContext,"deleteBranch", headers, destinationUrl, deleteBranchDto);
	}

	public HttpResponse validateConnection(LogContext logContext,
										   String scmUrl,
										   BbCredentials credentials) {

		// limit=1 keeps the probe small. Only the HTTP outcome matters, so the body is read as
		// Object and dropped.
		String destinationUrl = scmUrl + "/rest/api/1.0/repos?limit=1";
		Map<String,String> headers = new HashMap<>();
		headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
		headers.put(AUTHORIZATION_HEADER, credentials.getAuthorizationHeaderValue());
		Pair<HttpResponse, Object> response =  getForObjectWithHttpResponse(logContext,"validateConnection",headers, destinationUrl, Object.class);
		// Only the HttpResponse half of the pair is returned to the caller.
		return response.getKey();
	}

	public ApplicationPropertiesDto getApplicationProperties(LogContext logContext,
                                       String scmUrl) {

        String destinationUrl = scmUrl + "/rest/api/1.0/application-properties";
        Map<String,String> headers = new HashMap<>();
        // This is the only call that sends no Authorization header, and the method takes no
        // credentials at all.
        headers.put(CONTENT_TYPE_HEADER, APPLICATION_JSON);
        return getForObject(logContext,"getApplicationProperties",headers, destinationUrl, ApplicationPropertiesDto.class);
    }

    private String getCodeInsightReportKey(String commitId) {
		// A fixed prefix plus the commit id. createCodeInsightReport uses this same value in the
		// report URL and as its return value.
		return "report_" + commitId;
	}
}
