/*
 * Supplies the license-violation parts to the IssuePublisher base class: label names and label
 * creation, issue titles built from the library name, existing SCM license issues grouped by
 * library, and the texts for closing and reopening comments. Scan results arrive one per branch.
 * The license issues from each branch are collected into one map keyed by issue identifier, and
 * when an identifier appears on several branches, the first issue object is kept and gains the
 * other branches' names. The statistics attribute type follows the SCM type reported by
 * scmService.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.license.violations.LicenseIssue;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicenseIssuePublisher extends IssuePublisher<LicenseIssue> {

    /**
     * Returned by getIssueClosedComment. The leading :heavy_check_mark: is an emoji shortcode that
     * is rendered when the SCM displays markdown.
     */
    protected static final String CLOSED_ISSUE_COMMENT_MARKDOWN =
            ":heavy_check_mark: This issue was automatically closed by Mend because the library containing the" +
                    " license policy violation in the specific branch(es) is either no longer part of the Mend inventory " +
                    "or it has a new license which no longer violates the organization’s policies.";
    /**
     * Returned by getIssueReopenedComment, and it opens with an information emoji shortcode.
     */
    protected static final String REOPENED_ISSUE_COMMENT_MARKDOWN =
            ":information_source: This issue was automatically re-opened by Mend because the library containing the " +
                    "license policy violation in the specific branch(es) has been detected in the Mend inventory.";

    private String issueLabelName;
    private String newIssueLabelName;

    /**
     * constructor.
     * @param ioc - container of all services used here
     */
    public LicenseIssuePublisher(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(LicenseIssuePublisher.class);
        issueLabelName = scmService.getLicenseViolationLabelName();
        // Both label names are read from scmService, which is only usable once super(ioc) has run.
        newIssueLabelName = scmService.getNewLicenseViolationLabelName();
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
    protected String getIssueTitle(LicenseIssue licenseIssue) {
        // The title depends only on the library name, so two violations in the same library get
        // the same title.
        String title = "License Policy Violation detected in " + licenseIssue.getLibrary().getName();
        return title;
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, LicenseIssue licenseIssue, IssueSettings issueSettings) {
        // Every license issue is opened; the issue settings are not consulted.
        return true;
    }

    @Override
    protected Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Label label =
                scmService.createLicenseViolationLabel(logContext, scmAccessToken, scmRepoIdentifiers);
        return label;
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getLicenseIssues(logContext, scmAccessToken,
                scmRepoBranchIdentifiers, originRepoLabelName);
        // Existing issues are grouped by library rather than by title, matching the library-based
        // titles built above.
        Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByLibrary(existingScmIssuesList);
        return existingScmIssues;
    }

    @Override
    protected Map<String, LicenseIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken,
                                                             RepositorySettings repoSettings, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                             List<LorleRixScanResults> scanResultsByBranch, String wssUrl, String wssUserKey, String orgToken) {

        String repoName = scmRepoBranchIdentifiers.getRepoName();
        // The branch from the identifiers is passed to IssueUtils as the default branch name for
        // every per-branch result.
        String defaultBranchName = scmRepoBranchIdentifiers.getBranchName();
        Map<String, LicenseIssue> licenseIssues = getLicenseIssues(scanResultsByBranch, repoName, defaultBranchName);
        return licenseIssues;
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
        // The attribute type is chosen according to the SCM type that scmService reports.
        return EntityAttributeType.LICENSE_ISSUES.getScmType(scmService.getScmType());
    }

    private Map<String, LicenseIssue> getLicenseIssues(List<LorleRixScanResults> scanResultsByBranch, String repoName, String defaultBranchName) {
        // Starts empty, so an empty scanResultsByBranch yields an empty map.
        Map<String, LicenseIssue> mergedLicenseIssues = new HashMap<>();
        for (LorleRixScanResults scanResultByBranch : scanResultsByBranch) {
            Map<String, LicenseIssue> licenseIssues = IssueUtils.getLicenseIssues(scanResultByBranch, repoName, defaultBranchName);
            mergeLicenseIssues(mergedLicenseIssues, licenseIssues);
        }
        return mergedLicenseIssues;
    }

    private void mergeLicenseIssues(Map<String, LicenseIssue> mergedLicenseIssues, Map<String, LicenseIssue> additionalLicenseIssues) {
        for (Map.Entry<String, LicenseIssue> licenseIssue : additionalLicenseIssues.entrySet()) {
            String issueIdentifier = licenseIssue.getKey();
            LicenseIssue licenseIssueToMerge = licenseIssue.getValue();
            // The first issue seen for an identifier wins, and later ones only add their branch
            // names. For example, an issue found in the results for main and then dev ends up as
            // the main object, holding both branch names.
            if (mergedLicenseIssues.containsKey(issueIdentifier)) {
                mergeLicenseIssue(mergedLicenseIssues.get(issueIdentifier), licenseIssueToMerge);
            } else {
                mergedLicenseIssues.put(issueIdentifier, licenseIssueToMerge);
            }
        }
    }

    private void mergeLicenseIssue(LicenseIssue mergedLicenseIssue, LicenseIssue licenseIssueToMerge) {
        // Adds the later issue's branch names to the kept issue's own collection in place; nothing
        // else from the later issue is kept.
        mergedLicenseIssue.getBranchNames().addAll(licenseIssueToMerge.getBranchNames());
    }

    @Override
    protected boolean doesSupportIssueRepo() {
        // Returns true, so this publisher takes part in issue-repository handling.
        return true;
    }
}
