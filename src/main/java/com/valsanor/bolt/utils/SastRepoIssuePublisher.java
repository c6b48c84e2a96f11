/*
 * Publishes a single repository-level SAST summary issue through the SastIssuePublisher hooks, in
 * contrast to per-finding issues. Label names come from scmService in the constructor. Existing
 * SCM issues are matched by title, and the scan side is built from the first scan result's SAST
 * data only. Titles are never merged with existing ones. Only issues that were auto-closed are
 * reopened.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastRepoIssue;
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

public class SastRepoIssuePublisher extends SastIssuePublisher<SastRepoIssue> {
    public static final String COLON_SPACE = ": ";
    /**
     * The bracket is backslash-escaped, so used as a regular expression it matches a literal " [".
     */
    public static final String SPACE_BRACKET = " \\[";
    private String issueLabelName;
    private String newIssueLabelName;
    private String manualScanLabelName;

    public SastRepoIssuePublisher(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SastRepoIssuePublisher.class);
        issueLabelName = scmService.getSastVulnerabilityLabelName();
        newIssueLabelName = scmService.getNewSastVulnerabilityLabelName();
        manualScanLabelName = scmService.getManualSastScanLabelName();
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
    protected String getLabelToRemoveOnPublish() {
        return manualScanLabelName;
    }

    @Override
    protected Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return scmService.createSastVulnerabilityLabel(logContext, scmAccessToken, scmRepoIdentifiers);
    }

    @Override
    protected String updateIssueTitle(SastRepoIssue lorleRixIssue, Issue existingScmIssue) {
        // The scan-derived title is kept as is; the existing SCM issue's title is ignored.
        return lorleRixIssue.getTitle();
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, SastRepoIssue sastIssue, IssueSettings issueSettings) {
        // A total of zero still qualifies, so a summary issue is opened even when the scan found
        // no vulnerabilities. Only a missing issue, missing results or a null total prevents it.
        return sastIssue != null && sastIssue.getScanResults() != null && sastIssue.getScanResults().getTotalVulnerabilities() != null
                && sastIssue.getScanResults().getTotalVulnerabilities() >= 0;
    }

    @Override
    protected boolean shouldReopenIssue(Issue existingScmIssue) {
        // A closed issue is reopened only when its title ends with " - autoclosed"; an issue
        // closed without that suffix stays closed.
        return !existingScmIssue.getState().startsWith("open") &&
                existingScmIssue.getTitle().endsWith(" - autoclosed");
    }

    @Override
    protected void updateLorleRixIssue(SastRepoIssue lorleRixIssue, Integer issueId) {
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getSastIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, originRepoLabelName);
        // Grouping by title is what lets updateIssueTitle return the scan title unchanged and
        // still match the existing issue.
        return IssueUtils.groupSastIssuesByTitle(existingScmIssuesList);
    }

    @Override
    protected Map<String, SastRepoIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken, RepositorySettings repoSettings,
                                                              ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                              List<LorleRixScanResults> scanResults, String wssUrl, String wssUserKey, String orgToken) {
        // An empty scan list or missing SAST results yields an empty map, leaving
        // suppressedFindings unchanged. Unlike the per-finding publisher, no minimum severity is
        // passed.
        if (!scanResults.isEmpty() && scanResults.get(0).getSastScanResults() != null) {
            suppressedFindings = scanResults.get(0).getSastScanResults().getSuppressedFindings();
            return IssueUtils.getSastRepoIssues(scanResults.get(0).getSastScanResults(), scmRepoBranchIdentifiers);
        }
        return new HashMap<>();
    }

    @Override
    protected String getIssueClosedComment() {
        return null;
    }

    @Override
    protected String getIssueReopenedComment() {
        return null;
    }

    @Override
    protected EntityAttributeType getStatisticsEntityAttributeType() {
        return EntityAttributeType.SAST_ISSUES.getScmType(scmService.getScmType());
    }

    @Override
    protected boolean doesSupportIssueRepo(){
        return true;
    }

}
