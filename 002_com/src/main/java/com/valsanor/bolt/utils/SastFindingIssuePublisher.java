/*
 * Supplies the SAST-finding rules that the `syncRepoIssues` loop in `SastIssuePublisher` calls
 * back into. The three label names are read once from `scmService` in the constructor. Existing
 * SCM issues are grouped by finding id, and scan results become finding issues keyed the same way,
 * so the loop can pair them. When a finding reappears on a branch that its existing issue does not
 * list yet, the branch is merged into that issue's title. Any existing issue that is no longer
 * open is reopened.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastIssue;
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
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class SastFindingIssuePublisher extends SastIssuePublisher<SastFindingIssue> {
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
    protected String getIssueTitle(SastFindingIssue sastIssue) {
        return sastIssue.createIssueTitle();
    }

    @Override
    protected String updateIssueTitle(SastIssue lorleRixIssue, Issue existingScmIssue) {
        // Branch merging only happens when the finding carries branch names; otherwise the
        // existing issue's title is kept as it is.
        if (ObjectUtils.isNotEmpty(lorleRixIssue.getBranchNames())) {
            List<String> existingIssueBranches = IssueUtils.getSastFindingIssueBranchNames(existingScmIssue);
            // Only the first element the collection yields is compared with the branches already
            // listed on the existing issue.
            String issueBranchName = lorleRixIssue.getBranchNames().stream().findFirst().orElse("");

            // Example: the existing issue lists main and dev, and this scan runs on feature; the
            // branch set becomes {main, dev, feature} and `createIssueTitle` rebuilds the title
            // from it. If the branch is already listed, the existing title is reused, so no title
            // change is sent.
            if (!existingIssueBranches.contains(issueBranchName)) {
                // Collecting into a set collapses duplicate branch names, and `Collectors.toSet`
                // guarantees no iteration order for the rebuilt list.
                lorleRixIssue.setBranchNames(Stream.concat(existingIssueBranches.stream(), Stream.of(issueBranchName)).collect(Collectors.toSet()));
                String issueTitle = lorleRixIssue.createIssueTitle();
                lorleRixIssue.setTitle(issueTitle);
                return issueTitle;
            }
        }

        // Both paths also store the returned title on `lorleRixIssue`, since the base loop reads
        // the issue later to build the body.
        String issueTitle = existingScmIssue.getTitle();
        lorleRixIssue.setTitle(issueTitle);
        return issueTitle;
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, SastFindingIssue findingIssue, IssueSettings issueSettings) {
        // A null issue, a missing finding or a suppressed finding returns false. The base loop
        // then counts the finding as ignored, and the close pass closes any open issue with the
        // same key.
        return findingIssue != null && findingIssue.getFinding() != null && !findingIssue.getFinding().isSuppressed();
    }

    @Override
    protected boolean shouldReopenIssue(Issue existingScmIssue) {
        // An issue counts as closed when its state does not start with "open"; the " - autoclosed"
        // title suffix only splits closed issues into these two kinds.
        boolean manuallyClosed = !existingScmIssue.getState().startsWith("open") && !existingScmIssue.getTitle().endsWith(" - autoclosed");
        boolean autoClosed = !existingScmIssue.getState().startsWith("open") && existingScmIssue.getTitle().endsWith(" - autoclosed");

        // The two flags together cover every non-open issue, so any closed issue is reopened when
        // its finding is reported again, however it was closed.
        return autoClosed || manuallyClosed;
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getSastIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, originRepoLabelName);
        // Keys must match the identifiers returned by getLorleRixIssues, because the base class
        // looks existing issues up by those keys.
        return IssueUtils.groupSastIssuesByFindingId(existingScmIssuesList);
    }

    @Override
    protected Map<String, SastFindingIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken, RepositorySettings repoSettings,
                                                                 ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                                 List<LorleRixScanResults> scanResults, String wssUrl, String userKey, String orgToken) {
        // Only the first scan result's SAST results are used. An empty list or missing SAST
        // results gives an empty map, so nothing is created or updated, and the close pass treats
        // open issues as no longer found unless they are retained for another branch.
        if (!scanResults.isEmpty() && scanResults.get(0).getSastScanResults() != null) {
            return IssueUtils.getSastFindingIssues(scanResults.get(0).getSastScanResults(),
                    repoSettings.getIssueSettingsSAST().getMinSeverityLevel(), scmRepoBranchIdentifiers);
        }
        // A mutable `HashMap` is returned rather than a shared empty map.
        return new HashMap<>();
    }

    @Override
    protected String getIssueClosedComment() {
        // With null, neither a close nor a reopen request carries a comment for SAST finding
        // issues.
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
    protected boolean doesSupportIssueRepo() {
        return true;
    }
    /**
     * `scmService` is read right after `super(ioc)`, so the base constructor must already have set
     * it.
     */
    public SastFindingIssuePublisher(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SastFindingIssuePublisher.class);
        issueLabelName = scmService.getSastVulnerabilityLabelName();
        newIssueLabelName = scmService.getNewSastVulnerabilityLabelName();
        manualScanLabelName = scmService.getManualSastScanLabelName();
    }

    private final String issueLabelName;
    private final String newIssueLabelName;
    private final String manualScanLabelName;
}
