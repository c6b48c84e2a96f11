/*
 * Processes a push to an IaC scan-results branch. It reads the JSON results file from the pushed
 * commit, optionally publishes issues for the violations, creates a check run on the scanned
 * commit and then deletes the branch. handleIaCBranch is the only public method and calls the
 * private helpers in that order. parseIacResultsFile returns null on a parse failure, which stops
 * the flow before the check run and the deletion, while an empty result still produces a check
 * run. Violations to skip come from closed issues, found either in the scanned repository or, on
 * GitHub, in a configured issues repository.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.iac.IaCScanResultsFile;
import com.valsanor.bolt.model.markdown.checkrun.IaCViolationCheckRunType;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.IaCIssuePublisher;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class IaCManager {

	protected static final String GH_APPLICATION_ID = "gh.application.id";

	private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY = "github.iac.scan.results.branch";
	private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE = "ws-iac-scan-results";

	private Logger logger;
	private ScmService scmService;
	private IaCIssuePublisher iacIssuePublisher;
	private JsonSerializer jsonSerializer;
	/**
	 * Configured results branch name, defaulting to ws-iac-scan-results; here it only appears in
	 * the warning about a missing context segment.
	 */
	private String iacScanResultsBranchName;

	/**
	 * Collaborators come from the IoC container, except the issue publisher, which is built here
	 * from that same container.
	 */
	public IaCManager(IocContainer ioc) {
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		this.logger = loggerFactory.getLogger(IaCManager.class);
		this.scmService = ioc.get(ScmService.class);
		this.iacIssuePublisher = new IaCIssuePublisher(ioc);
		ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
		iacScanResultsBranchName = config.getString(GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY,
				GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE);
		jsonSerializer = ioc.get(JsonSerializer.class);
	}

	public void handleIaCBranch(ScmLogContext logContext, String scmAccessToken, PushPayload pushEvent, String wssUrl,
			String wssUserKey, RepositorySettings repoSettings, Repository repository) {
		String branchName = pushEvent.getBranch();
		List<Commit> commits = pushEvent.getCommits();
		ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
		// The branch is expected as prefix/segment/context: ws-iac-scan-results/main/abc123 splits
		// into three parts, so abc123 becomes both the commit id for the check run and the log
		// context.
		String[] parts = branchName.split("/");
		String commitId;
		// With fewer than three parts or an empty third part, the head commit id is used instead
		// and the log context is left unchanged.
		if (parts.length < 3 || parts[2].length() < 1) {
			logger.warn(logContext,
					"Push event expected a log context as part of the branch name " + iacScanResultsBranchName + "/CONTEXT");
			commitId = pushEvent.getHeadCommit().getId();
		}
		else {
			commitId = parts[parts.length - 1];
			logContext.setLogContext(parts[parts.length - 1]);
			logger.info(logContext, "Started handling IaC results branch");
		}
		List<IaCScanResultsFile> iacResultsFile = parseIacResultsFile(logContext, scmAccessToken, scmRepoIdentifiers,
				commits);
		// Null means the results file could not be parsed; returning here also skips the check run
		// and leaves the branch in place.
		if (iacResultsFile == null) {
			return;
		}
		// publish issues
		if (repoSettings.getIssueSettings().isIacIssues()) {
			// Publishing is skipped only when the issue tab is known to be closed; a null
			// repository or an unknown tab state still publishes.
			if (repository != null && repository.isIssueTabOpen() != null && !repository.isIssueTabOpen()) {
				logger.warn(logContext, "The issue tab is closed for the repository. Skipping publishing IaC issues.");
			}
			else {
				publishIssues(logContext, scmAccessToken, scmRepoIdentifiers, iacResultsFile, wssUrl, wssUserKey,
						repoSettings);
			}
		}

		createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, iacResultsFile, repoSettings,
				branchName);

		// delete the branch
		scmService.deleteBranch(logContext, scmAccessToken, scmRepoIdentifiers);

	}

	/**
	 * Looks only at the first commit, so the commit list must not be empty, and reads only the
	 * first file ending in .json, with added files listed before modified ones.
	 */
	private List<IaCScanResultsFile> parseIacResultsFile(LogContext logContext, String scmAccessToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, List<Commit> commits) {
		List<String> files = new LinkedList<>();

		files.addAll(commits.get(0).getAdded());
		files.addAll(commits.get(0).getModified());

		List<String> jsonFiles = files.stream().filter(filename -> filename.endsWith(".json"))
				.collect(Collectors.toList());

		if (jsonFiles.isEmpty()) {
			logger.error(logContext,
					"No scan result files were added to an IaC scan branch. At least 1 scan result json file is expected.");
			return new ArrayList<>();
		}

		FileRequestParams fileParams = new FileRequestParams(scmRepoBranchIdentifiers, jsonFiles.get(0));
		// The contents API is tried first against the branch; if it yields null, the blob is
		// fetched using the first commit's id.
		String resultsContent = (String) scmService.getFileContent(logContext, scmAccessToken, fileParams).getValue();

		if (resultsContent == null) {
			logger.info(logContext, "Failed to retrieve IaC results file using the contents API, trying to get blob");
			fileParams.setCommitId(commits.get(0).getId());
			resultsContent = scmService.getBlobContents(logContext, scmAccessToken, fileParams);
		}

		// Blank content or an empty JSON array, written as [] or [ ], counts as no violations and
		// returns an empty list rather than null, so the check run is still created.
		if (resultsContent == null || resultsContent.trim().equals("") || resultsContent.trim().equals("[]")
				|| resultsContent.trim().equals("[ ]")) {
			logger.info(logContext, "IaC Scan Results file has no results. No violations were found.");
			return new ArrayList<>();
		}
		else {
			try {
				// The file may hold an array of result objects or a single object; the single
				// object is wrapped so the caller always gets a list.
				if (resultsContent.trim().startsWith("[")) {
					return jsonSerializer.deserializeList(resultsContent, IaCScanResultsFile.class);
				}
				else {
					IaCScanResultsFile iacResultsFile = jsonSerializer.deserialize(resultsContent,
							IaCScanResultsFile.class);
					return Collections.singletonList(iacResultsFile);
				}
			}
			catch (Exception e) {
				logger.error(logContext,
						"There was an problem parsing the file " + jsonFiles.get(0) + " in the push event handler.",
						e);
				// Any deserialization failure returns null, which the caller treats as a signal to
				// stop all further steps.
				return null;
			}
		}
	}

	/**
	 * Wraps all result files in one scan results object because the publisher takes a list of
	 * those; the boolean flags and null arguments are passed as fixed values.
	 */
	private void publishIssues(LogContext logContext, String scmAccessToken,
			ScmRepoBranchIdentifiers scmRepoIdentifiers, List<IaCScanResultsFile> iacResultsFile, String wssUrl,
			String wssUserKey, RepositorySettings repoSettings) {
		List<LorleRixScanResults> scanResults = new ArrayList<>();
		LorleRixScanResults lorleRixScanResults = new LorleRixScanResults();
		lorleRixScanResults.setIacScanResults(iacResultsFile);
		scanResults.add(lorleRixScanResults);
		iacIssuePublisher.publishIssues(logContext, scmAccessToken, scmRepoIdentifiers, scanResults, true, true, null,
				wssUrl, wssUserKey, null, repoSettings);
	}

	private void createCheckRun(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
			String commitId, List<IaCScanResultsFile> iacResultsFile, RepositorySettings repoSettings,
			String branchName) {
		CheckRunExtraData extraData = new CheckRunExtraData();
		extraData.setIacResultsFile(iacResultsFile);

		String[] branchNameSplit = branchName.split("/");
		// Drops the first segment (the prefix) and the last (the context) to recover the scanned
		// branch, so a/feature/x/abc123 gives feature/x. With two segments or fewer, the range
		// runs from 1 to 1 and the name becomes the empty string.
		String[] resultParts = Arrays.copyOfRange(branchNameSplit, 1, Math.max(1, branchNameSplit.length - 1));
		extraData.setBranchName(String.join("/", resultParts));

		List<String> skippedIaCIssues = getIacSkippedIssues(logContext, scmAccessToken, scmRepoIdentifiers,
				repoSettings);

		extraData.setSkippedIaCIssueIdentifiers(skippedIaCIssues);
		IaCViolationCheckRunType checkRunType;
		// Violations are reported only if some remain after removing those whose issues were
		// closed by hand.
		if (IssueUtils.getUnskippedIaCViolationIssues(iacResultsFile, skippedIaCIssues).isEmpty()) {
			checkRunType = IaCViolationCheckRunType.NO_VIOLATIONS;
		}
		else {
			checkRunType = IaCViolationCheckRunType.FOUND_VIOLATIONS;
		}

		scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, checkRunType,
				extraData);
	}

	/**
	 * Returns the trimmed titles of closed issues, which are passed on as identifiers of
	 * violations to skip.
	 */
	private List<String> getIacSkippedIssues(LogContext logContext, String scmAccessToken,
			ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings) {
		// By default the issues are looked up in the scanned repository
		ScmRepoIdentifiers issueRepoIdentifiers = scmRepoIdentifiers;
		String originRepoLabelName = null;

		// On GitHub, a separate issues repository may be configured
		if (ScmType.GITHUB.equals(scmService.getScmType())
				&& StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
			// Use the issues repo name in the repo identifiers, if provided
			String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
			// For example, scanning repository app with issue repository tracker searches tracker
			// for issues labelled origin-app.
			issueRepoIdentifiers = issueRepoIdentifiers.withRepoName(issueRepoName);

			// Issues in that repo are filtered by the origin label of the scanned repo
			originRepoLabelName = "origin-" + scmRepoIdentifiers.getRepoName();
		}

		List<Issue> existingScmIssues = scmService.getIaCIssues(logContext, scmAccessToken, issueRepoIdentifiers,
				originRepoLabelName);

		List<String> iacIssuesToSkip = new ArrayList<>();
		for (Issue issue : existingScmIssues) {
			// A closed issue that was not autoclosed marks its violation as skipped
			if (!issue.getState().startsWith("open") && !issue.getTitle().endsWith(" - autoclosed")) {
				iacIssuesToSkip.add(StringUtils.trim(issue.getTitle()));
			}
		}
		return iacIssuesToSkip;
	}
}
