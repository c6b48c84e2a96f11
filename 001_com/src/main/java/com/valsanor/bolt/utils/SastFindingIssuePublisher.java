/*
 * Publishes one SCM issue per SAST finding by plugging finding-specific rules into the shared sync
 * loop of SastIssuePublisher. getLorleRixIssues builds the finding issues from the first scan
 * result and stores its suppressed findings. getExistingScmIssues groups the repository's SAST
 * issues by finding id, so both maps share keys. The base loop then calls shouldOpenIssue,
 * updateIssueTitle and shouldReopenIssue for each finding. Branch names live in the issue title,
 * so one issue can cover a finding seen on several branches.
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

  private final String issueLabelName;
  private final String newIssueLabelName;
  private final String manualScanLabelName;

  /**
   * Label names are read once from scmService here and returned unchanged by the getters below.
   * The logger set by the parent is replaced so that log lines carry this class.
   */
  public SastFindingIssuePublisher(IocContainer ioc) {
    super(ioc);
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(SastFindingIssuePublisher.class);
    this.issueLabelName = scmService.getSastVulnerabilityLabelName();
    this.newIssueLabelName = scmService.getNewSastVulnerabilityLabelName();
    this.manualScanLabelName = scmService.getManualSastScanLabelName();
  }

  @Override
  protected String getOldLabelName() {
    return this.issueLabelName;
  }

  @Override
  protected String getNewLabelName() {
    return this.newIssueLabelName;
  }

  /**
   * The manual-scan label is stripped from an existing issue's labels each time the base loop
   * updates that issue.
   */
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

  /**
   * Merges the scanned branch into the existing issue's branch list. Example: the existing title
   * lists main and the finding is on dev, so the branch set becomes main and dev and a fresh title
   * is built. Only the finding's first branch is checked, and the collected set drops duplicates.
   * When that branch is already listed, or the finding has no branch names, the existing title is
   * kept. In every case the finding's title is overwritten, so the markdown built next in
   * syncRepoIssues sees the final title.
   */
  @Override
  protected String updateIssueTitle(SastIssue lorleRixIssue, Issue existingScmIssue) {
    String issueTitle;
    if (ObjectUtils.isNotEmpty(lorleRixIssue.getBranchNames()) && ObjectUtils.isNotEmpty(existingScmIssue)) {
      List<String> existingIssueBranches = IssueUtils.getSastFindingIssueBranchNames(existingScmIssue.getTitle());
      String issueBranchName = lorleRixIssue.getBranchNames().stream().findFirst().orElse("");
      if (!existingIssueBranches.contains(issueBranchName)) {
        lorleRixIssue.setBranchNames(Stream.concat(existingIssueBranches.stream(), Stream.of(issueBranchName))
            .collect(Collectors.toSet()));
        issueTitle = lorleRixIssue.createIssueTitle();
        lorleRixIssue.setTitle(issueTitle);
        return issueTitle;
      }
    }
    issueTitle = existingScmIssue.getTitle();
    lorleRixIssue.setTitle(issueTitle);
    return issueTitle;
  }

  /**
   * Publishes any finding that is present and not suppressed. The issue settings are not consulted
   * here; the minimum severity is instead handed to IssueUtils when the issues are built in
   * getLorleRixIssues.
   */
  @Override
  protected boolean shouldOpenIssue(LogContext logContext, SastFindingIssue findingIssue,
                                    IssueSettings issueSettings) {
    return findingIssue != null
            && findingIssue.getFinding() != null
            && !findingIssue.getFinding().isSuppressed();
  }

  /**
   * The two flags differ only in the autoclosed suffix, so together they reduce to "state does not
   * start with open". Every matched finding issue that is closed is therefore reopened, whether
   * the tool or a person closed it.
   */
  @Override
  protected boolean shouldReopenIssue(Issue existingScmIssue) {
    boolean manuallyClosed = !existingScmIssue.getState().startsWith("open")
            && !existingScmIssue.getTitle().endsWith(" - autoclosed");

    boolean autoClosed = !existingScmIssue.getState().startsWith("open")
            && existingScmIssue.getTitle().endsWith(" - autoclosed");

    return autoClosed || manuallyClosed;
  }

  /**
   * Keys by finding id. These keys must match those returned by getLorleRixIssues, because
   * syncRepoIssues looks up, retains and closes issues by key.
   */
  @Override
  protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                          ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                          String originRepoLabelName) {
    List<Issue> existingScmIssuesList =
            scmService.getSastIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, originRepoLabelName);

    return IssueUtils.groupSastIssuesByFindingId(existingScmIssuesList);
  }

  @Override
  protected Map<String, SastFindingIssue> getLorleRixIssues(LogContext logContext, String scmAccessToken,
                                                               RepositorySettings repoSettings,
                                                               ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                               boolean isBaseBranch,
                                                               List<LorleRixScanResults> scanResults, String wssUrl,
                                                               String userKey, String orgToken) {
    // Only the first scan result is used. The suppressed set stored here is what the base class
    // checks when it decides whether to keep or close an issue. With no SAST results, the set
    // keeps its previous value and an empty map is returned.
    if (!scanResults.isEmpty() && scanResults.get(0).getSastScanResults() != null) {
      this.suppressedFindings = scanResults.get(0).getSastScanResults().getSuppressedFindings();
      return IssueUtils.getSastFindingIssues(scanResults.get(0).getSastScanResults(),
          repoSettings.getIssueSettingsSAST().getMinSeverityLevel(), scmRepoBranchIdentifiers);
    }
    return new HashMap<>();
  }

  /**
   * No comment is posted when an issue is closed or reopened.
   */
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
  protected boolean doesSupportIssueRepo() {
    return true;
  }

}
