/*
 * Publishes one SCM issue per SAST finding by supplying the hooks of SastIssuePublisher. Label
 * names are read from scmService once in the constructor and handed back by the getters. Existing
 * SCM issues are grouped by finding id, while the scan side is built only from the first scan
 * result, which also refreshes the inherited suppressedFindings. updateIssueTitle merges the
 * branch names already recorded on the matched SCM issue into the scan-derived issue, and
 * regenerates the title only when that merge changed something.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastFindingIssue;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;

public class SastFindingIssuePublisher extends SastIssuePublisher<SastFindingIssue> {
    private final String issueLabelName;
    private final String newIssueLabelName;
    private final String manualScanLabelName;

    public SastFindingIssuePublisher(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SastFindingIssuePublisher.class);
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
    protected String updateIssueTitle(SastFindingIssue lorleRixIssue, Issue existingScmIssue) {
        // The existing title is the default, so an issue whose branch lists gain nothing keeps its
        // current title.
        String issueTitle = existingScmIssue.getTitle();
        // Only the first element of each branch set is considered, so an incoming issue is treated
        // as carrying at most one base branch and one feature branch.
        Optional<String> baseBranch = lorleRixIssue.getBranchNames().stream().findFirst();
        Optional<String> featureBranch = lorleRixIssue.getFeatureBranchNames().stream().findFirst();
        // ObjectUtils.isNotEmpty on a plain object is a non-null check here.
        if ((baseBranch.isPresent() || featureBranch.isPresent()) && ObjectUtils.isNotEmpty(existingScmIssue)) {
            // Copied into an ArrayList because the next step removes from it.
            List<String> existingBaseBranches = new ArrayList<>(IssueUtils.getSastFindingIssueBaseBranchNames(existingScmIssue.getTitle(), existingScmIssue.getBody()));
            List<String> existingFeatureBranches = IssueUtils.getFindingFeatureBranchNamesFromIssueBody(existingScmIssue.getBody());
            // A feature branch that was previously listed as a base branch is moved out of the
            // base list, and that alone counts as a change. For example, existing base [main, dev]
            // with incoming feature dev leaves base [main] and sets updated.
            boolean updated = featureBranch.map(existingBaseBranches::remove).orElse(false);
            // A new base branch is appended to the existing ones. For example, existing [main]
            // with incoming release yields {main, release} and a new title. Otherwise the incoming
            // set is replaced by the existing list unchanged.
            if(baseBranch.isPresent() && !existingBaseBranches.contains(baseBranch.get())){
                lorleRixIssue.setBranchNames(
                        Stream.concat(existingBaseBranches.stream(), Stream.of(baseBranch.get()))
                                .collect(Collectors.toSet()));
                updated =true;
            }
            else{
               lorleRixIssue.setBranchNames(new HashSet<>(existingBaseBranches));
            }
            // Same merge for feature branches, using the list parsed from the existing issue body.
            if(featureBranch.isPresent() && !existingFeatureBranches.contains(featureBranch.get())){
                lorleRixIssue.setFeatureBranchNames(
                        Stream.concat(existingFeatureBranches.stream(),Stream.of(featureBranch.get()))
                                .collect(Collectors.toSet()));
                updated=true;
            }
            else{
                lorleRixIssue.setFeatureBranchNames(new HashSet<>(existingFeatureBranches));
            }
            // createIssueTitle runs after both setters, so the new title reflects the merged sets.
            if (updated) {
                issueTitle = lorleRixIssue.createIssueTitle();
            }
        }
        // The chosen title is also stored on the scan-side issue, whichever branch was taken.
        lorleRixIssue.setTitle(issueTitle);
        return issueTitle;
    }

    @Override
    protected boolean shouldOpenIssue(LogContext logContext, SastFindingIssue findingIssue, IssueSettings issueSettings) {
        // Suppressed findings and issues without a finding never qualify for opening.
        return findingIssue != null && findingIssue.getFinding() != null && !findingIssue.getFinding().isSuppressed();
    }

    @Override
    protected boolean shouldReopenIssue(Issue existingScmIssue) {
        // Together the two flags cover every state not starting with "open", so any closed finding
        // issue is reopened whatever its title suffix.
        var manuallyClosed = !existingScmIssue.getState().startsWith("open") &&
                !existingScmIssue.getTitle().endsWith(" - autoclosed");
        var autoClosed = !existingScmIssue.getState().startsWith("open") &&
                existingScmIssue.getTitle().endsWith(" - autoclosed");
        return autoClosed || manuallyClosed;
    }

    @Override
    protected void updateLorleRixIssue(SastFindingIssue lorleRixIssue, Integer issueId) {
        // A null id leaves the issue untouched; otherwise the same id is written as a string to
        // both the finding and the issue.
        if(issueId != null) {
            lorleRixIssue.getFinding().setIssueId(String.valueOf(issueId));
            lorleRixIssue.setIssueId(String.valueOf(issueId));
        }
    }

    @Override
    protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName) {
        List<Issue> existingScmIssuesList = scmService.getSastIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, originRepoLabelName);
        // Keyed by finding id, so the keys line up with those produced by getLorleRixIssues.
        return IssueUtils.groupSastIssuesByFindingId(existingScmIssuesList);
    }

    @Override
    protected Map<String, SastFindingIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken, RepositorySettings repoSettings,
                                                                 ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, boolean isBaseBranch,
                                                                 List<LorleRixScanResults> scanResults, String wssUrl, String userKey, String orgToken) {
        // Only the first scan result is read. An empty list or one without SAST results gives an
        // empty map and leaves suppressedFindings as it was.
        if (!scanResults.isEmpty() && scanResults.get(0).getSastScanResults() != null) {
            suppressedFindings = scanResults.get(0).getSastScanResults().getSuppressedFindings();
            // The minimum severity comes from the repository's SAST issue settings.
            return  IssueUtils.getSastFindingIssues(scanResults.get(0).getSastScanResults(), repoSettings.getIssueSettingsSAST().getMinSeverityLevel(),
                    scmRepoBranchIdentifiers, isBaseBranch);
        }
        return new HashMap<>();
    }

    @Override
    protected String getIssueClosedComment() {
        // No text is supplied for a close comment.
        return null;
    }

    @Override
    protected String getIssueReopenedComment() {
        return null;
    }

    @Override
    protected EntityAttributeType getStatisticsEntityAttributeType() {
        // Maps the generic SAST issue attribute to the variant for the current SCM type.
        return EntityAttributeType.SAST_ISSUES.getScmType(scmService.getScmType());
    }

    @Override
    protected boolean doesSupportIssueRepo(){
        return true;
    }

}
