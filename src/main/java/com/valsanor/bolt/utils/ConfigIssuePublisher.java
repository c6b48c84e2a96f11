/*
 * Adapts the generic issue publisher to configuration file errors. Settings errors from the first
 * scan result are grouped into one issue per file, each titled with a fixed prefix followed by the
 * file name and branch. Existing config-error issues are fetched from the SCM service, filtered to
 * the current branch and keyed by title with " - autoclosed" removed, so they line up with the
 * generated keys. Most hooks return fixed values: every config issue is opened, no statistics
 * attribute type is given and no separate issue repository is supported.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.config.ConfigIssue;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConfigIssuePublisher extends IssuePublisher<ConfigIssue> {

	protected static final String CLOSED_ISSUE_COMMENT_MARKDOWN = ":heavy_check_mark: This issue was automatically closed by Mend because the errors have been resolved.";
	protected static final String REOPENED_ISSUE_COMMENT_MARKDOWN = ":information_source: This issue was automatically re-opened by Mend because new configuration errors were detected.";

	/**
	 * Both label names are read once in the constructor from scmService. That call uses the
	 * inherited service, so it has to follow super(ioc).
	 */
	private String issueLabelName;
	private String newIssueLabelName;

	public ConfigIssuePublisher(IocContainer ioc) {
		super(ioc);
		LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
		logger = loggerFactory.getLogger(ConfigIssuePublisher.class);
		issueLabelName = scmService.getConfigErrorLabelName();
		newIssueLabelName = scmService.getNewConfigErrorLabelName();
	}
	
	@Override
	protected String getOldLabelName() {
		return issueLabelName;
	}
	
	@Override
	protected String getNewLabelName() {
		return newIssueLabelName;
	}

	@Override
	protected String getIssueTitle(ConfigIssue issue) {
		return getIssueTitle(issue.getFileName());
	}

	@Override
	protected boolean shouldOpenIssue(LogContext logContext, ConfigIssue issue, IssueSettings issueSettings) {
		// Always true; the issue settings are not consulted for configuration errors.
		return true;
	}

	@Override
	protected Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
		Label label = scmService.createConfigErrorLabel(logContext, scmAccessToken, scmRepoIdentifiers);
		return label;
	}

	@Override
	protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
		List<Issue> existingScmIssuesList = scmService.getConfigErrorIssues(logContext, scmAccessToken,
				scmRepoBranchIdentifiers);
		// With a blank branch name, titles containing "@" are dropped. Otherwise only titles
		// containing "@" plus the branch name are kept; for example, with branch "main", a title
		// ending "@main" stays and one ending "@dev" goes.
		String defaultBranchName = scmRepoBranchIdentifiers.getBranchName();
		boolean isBranchNameEmpty = StringUtils.isBlankOrWhitespace(defaultBranchName);
		existingScmIssuesList
				.removeIf(s -> (isBranchNameEmpty && s.getTitle().contains("@")) || (!isBranchNameEmpty && !s.getTitle().contains("@" + defaultBranchName)));

		Map<String, List<Issue>> existingScmIssues = existingScmIssuesList.stream()
				.collect(Collectors.groupingBy(i -> i.getTitle().replaceAll(" - autoclosed", "")));

		return existingScmIssues;
	}

	@Override
	protected Map<String, ConfigIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken, RepositorySettings repoSettings,
			ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
			List<LorleRixScanResults> scanResultsByBranch, final String wssUrl, final String wssUserKey, final String orgToken) {
		// Only the first element of the scan results is read, so an empty list throws
		// IndexOutOfBoundsException. The remaining parameters are not used here.
		Map<String, ConfigIssue> configIssues = getConfigIssues(scanResultsByBranch.get(0).getSettingsErrors());
		return configIssues;
	}

	@Override
	protected String getIssueClosedComment() {
		return CLOSED_ISSUE_COMMENT_MARKDOWN;
	}

	@Override
	protected String getIssueReopenedComment() {
		return REOPENED_ISSUE_COMMENT_MARKDOWN;
	}

	@Override
	protected EntityAttributeType getStatisticsEntityAttributeType() {
		return null;
	}

	@Override
	protected boolean doesSupportIssueRepo() {
		return false;
	}

	@Override
	protected void clearCache(LogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers) {
		scmService.clearConfigIssuesCache(logContext, scmRepoIdentifiers);
	}

	private Map<String, ConfigIssue> getConfigIssues(List<SettingsError> settingsErrors) {
		Map<String, ConfigIssue> issues = new HashMap<>();

		for (SettingsError settingsError : settingsErrors) {
			// The key is the full title built from the same value stored as the file name. It
			// therefore equals the title returned for this ConfigIssue and the grouping keys of
			// existing issues.
			String key = getIssueTitle(settingsError.getFilePathWithBranch());
			ConfigIssue configIssue = issues.get(key);
			if (configIssue == null) {
				configIssue = new ConfigIssue();
				configIssue.setFileName(settingsError.getFilePathWithBranch());
				configIssue.setFullFilePath(settingsError.getFileFullPath());
				// The flag starts from the first error for the file; later errors can only raise
				// it to true, never clear it.
				configIssue.setShouldStopWorkFlow(settingsError.shouldStopWorkflow());
				issues.put(key, configIssue);
			}
			// Messages are appended in input order, and duplicates are kept.
			configIssue.getErrors().add(settingsError.getErrorMessage());
			if (settingsError.shouldStopWorkflow()) { // stop is forwarded if any error stops
				configIssue.setShouldStopWorkFlow(true);
			}
		}
		return issues;
	}
	
	private String getIssueTitle(String fileName) {
		 // The fixed prefix ends with " - ", and the file name is appended as given, branch suffix
		 // included.
		 return "Action Required: Fix Mend Configuration File - " + fileName;
	}
}
