/*
 * Supplies the IaC-violation parts that the IssuePublisher base class needs to manage SCM issues:
 * label names and label creation, issue titles, the lookup of existing issues, and the violations
 * found by the scan. Existing SCM issues come back grouped by their title, and getIssueTitle
 * builds that title from a violation's file path and name. Every violation is eligible for an
 * issue. No closed or reopened comment text is supplied, and no statistics attribute type is
 * given.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.iac.violations.IaCIssue;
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

/**
 * this class responsible to manage SCM open issues for IaC violations.
 */
public class IaCIssuePublisher extends IssuePublisher<IaCIssue> {

    private String newIssueLabelName;
    private String issueLabelName;
    /**
     * constructor.
     * @param ioc - container of all services used here
     */
    public IaCIssuePublisher(IocContainer ioc) {
        // scmService is an inherited field, so the label names can only be read after super(ioc)
        // has run. Both names are fixed for the life of the publisher.
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(LicenseIssuePublisher.class);
        issueLabelName = scmService.getIaCViolationLabelName();
        newIssueLabelName = scmService.getNewIaCViolationLabelName();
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
    protected Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        Label label =
                scmService.createIaCViolationLabel(logContext, scmAccessToken, scmRepoIdentifiers);
        return label;
    }

    @Override
    protected String getIssueTitle(IaCIssue iacIssue) {
        return IaCIssue.computeUniqueTitle(iacIssue.getFilepath(), iacIssue.getName());
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, IaCIssue LorleRixIssue, IssueSettings issueSettings) {
        // Returns true for every violation, so the issue settings passed in are never consulted.
        return true;
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getIaCIssues(logContext, scmAccessToken,
                scmRepoBranchIdentifiers, originRepoLabelName);
        // The keys are issue titles, and a list is kept per title because several SCM issues may
        // share one title.
        Map<String, List<Issue>> existingScmIssues = IssueUtils.groupScmIssuesByTitle(existingScmIssuesList);
        return existingScmIssues;
    }

    @Override
    protected Map<String, IaCIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken,
                                                      RepositorySettings repoSettings, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                      List<LorleRixScanResults> scanResults, String wssUrl, String wssUserKey, String orgToken) {
        // Only the first scan result is read, whatever the branch count. An empty list, or a first
        // result with no IaC results, yields an empty mutable map rather than null.
        if(scanResults.size() > 0 && scanResults.get(0).getIacScanResults() != null) {
            return IssueUtils.getIaCViolationIssues(scanResults.get(0).getIacScanResults());
        }
        return new HashMap<>();
    }

    @Override
    protected String getIssueClosedComment() {
        // Returns null, so this publisher provides no text for closed issues;
        // getIssueReopenedComment does the same for reopened ones.
        return null;
    }

    @Override
    protected String getIssueReopenedComment() {
        return null;
    }

    @Override
    protected EntityAttributeType getStatisticsEntityAttributeType() {
        // Returns null, meaning no statistics entity attribute type is reported for IaC issues.
        return null;
    }

    @Override
    protected boolean doesSupportIssueRepo() {
        return true;
    }
}
