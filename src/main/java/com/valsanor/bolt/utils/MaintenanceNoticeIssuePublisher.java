/*
 * Publishes one SCM issue per expiring access token listed in the scan's maintenance notices,
 * through the `IssuePublisher` hooks. Scan notices and existing issues are both keyed by the full
 * issue title, a fixed prefix plus the token name. The " - autoclosed" suffix is stripped from
 * existing titles so that closed issues still pair up. Every notice is published, `createLabel`
 * returns null, no statistics attribute type is reported and the issue repo option is not
 * supported. Fixed markdown comments are supplied for closing and reopening.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNotice;
import com.valsanor.bolt.model.scan.results.issues.maintenance.notice.MaintenanceNoticeIssue;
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
import java.util.stream.Collectors;

public class MaintenanceNoticeIssuePublisher extends IssuePublisher<MaintenanceNoticeIssue> {
    @Override
    protected String getOldLabelName() {
        return issueLabelName;
    }

    @Override
    protected String getNewLabelName() {
        return newIssueLabelName;
    }

    @Override
    protected Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return null;
    }

    @Override
    protected String getIssueTitle(MaintenanceNoticeIssue lorleRixIssue) {
        // Prepends the fixed prefix to the issue's own title.
        return getIssueTitle(lorleRixIssue.getTitle());
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, MaintenanceNoticeIssue lorleRixIssue, IssueSettings issueSettings) {
        // Every notice is published, so none is counted as ignored by settings.
        return true;
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getMaintenanceNoticeIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers);
        // `replaceAll` removes every occurrence of " - autoclosed", so "<prefix>tok - autoclosed"
        // is keyed as "<prefix>tok" and matches an open scan notice. Issues whose titles are equal
        // after stripping share one list.
        Map<String, List<Issue>> existingScmIssues = existingScmIssuesList.stream().collect(Collectors.groupingBy(i -> i.getTitle().replaceAll(" - autoclosed", "")));
        return existingScmIssues;
    }

    @Override
    protected Map<String, MaintenanceNoticeIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken, RepositorySettings repoSettings, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                                       List<LorleRixScanResults> scanResultsByBranch, String wssUrl, String wssUserKey, String orgToken) {
        // Only the first entry of `scanResultsByBranch` is read, and `get(0)` throws on an empty
        // list.
        Map<String, MaintenanceNoticeIssue> maintenanceNoticeIssues = getMaintenanceNoticeIssues(scanResultsByBranch.get(0).getMaintenanceNotices());
        return maintenanceNoticeIssues;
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
        // With null, no statistics entity attribute type is given for maintenance notices.
        return null;
    }
    @Override
    protected boolean doesSupportIssueRepo() {
        return false;
    }
    /**
     * `scmService` is read right after `super(ioc)`, so the base constructor must already have set
     * it.
     */
    public MaintenanceNoticeIssuePublisher(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(MaintenanceNoticeIssuePublisher.class);
        issueLabelName = scmService.getMaintenanceNoticeLabelName();
        newIssueLabelName = scmService.getNewMaintenanceNoticeLabelName();
    }

    /**
     * Keys by the prefixed token name, so notices for the same token collapse into the issue built
     * from the first one; later duplicates are dropped.
     */
    private Map<String, MaintenanceNoticeIssue> getMaintenanceNoticeIssues(List<MaintenanceNotice> maintenanceNotices) {
        Map<String, MaintenanceNoticeIssue> issues = new HashMap<>();

        for (MaintenanceNotice notice : maintenanceNotices) {
            String key = getIssueTitle(notice.getTokenName());
            MaintenanceNoticeIssue issue = issues.get(key);
            if(issue == null) {
                issue = new MaintenanceNoticeIssue(notice);
                issues.put(key, issue);
            }
        }
        return issues;
    }
    private String getIssueTitle(String name) {
        return ISSUE_TITLE + name;
    }

    private String issueLabelName;
    private String newIssueLabelName;
    /**
     * Used both for scan-side keys and for the titles matched against existing issues, so a change
     * here also changes which existing issues are paired.
     */
    private static final String ISSUE_TITLE = "Action required: PAT for Mend is about to expire - ";
    /**
     * The markdown returned by the close and reopen hooks and sent as the issue comment.
     */
    protected static final String CLOSED_ISSUE_COMMENT_MARKDOWN = ":heavy_check_mark: This issue was automatically closed by Mend because the errors have been resolved.";
    protected static final String REOPENED_ISSUE_COMMENT_MARKDOWN = ":information_source: This issue was automatically re-opened by Mend because new configuration errors were detected.";
}
