/*
 * Publishes one SCM issue that sums up a repository's SAST scan for a branch, reusing the shared
 * sync loop of SastIssuePublisher. getLorleRixIssues builds the repo issues from the first scan
 * result and stores its suppressed findings. getExistingScmIssues groups existing SAST issues by
 * title, so matching is done on title rather than finding id. Titles are never merged across
 * branches, and only issues the tool closed itself are reopened.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.sast.SastIssue;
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
  public static final String SPACE_BRACKET = " \\[";
  private String issueLabelName;
  private String newIssueLabelName;
  private String manualScanLabelName;

  /**
   * Label names are read once from scmService, and the logger set by the parent is replaced so
   * that log lines carry this class.
   */
  public SastRepoIssuePublisher(IocContainer ioc) {
    super(ioc);
    LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
    this.logger = loggerFactory.getLogger(SastRepoIssuePublisher.class);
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

  @Override
  protected String getLabelToRemoveOnPublish() {
    return manualScanLabelName;
  }

  @Override
  protected Label createLabel(LogContext logContext, String scmAccessToken,
                              ScmRepoIdentifiers scmRepoIdentifiers) {
    return scmService.createSastVulnerabilityLabel(logContext, scmAccessToken,
        scmRepoIdentifiers);
  }

  @Override
  protected String getIssueTitle(SastRepoIssue sastIssue) {
    return sastIssue.createIssueTitle();
  }

  /**
   * Keeps the title that getIssueTitle built, which the base loop has already set on the issue. An
   * existing repo issue is therefore updated to the scan's current title.
   */
  @Override
  protected String updateIssueTitle(SastIssue lorleRixIssue, Issue existingScmIssue) {
    return lorleRixIssue.getTitle();
  }

  /**
   * Any non-null vulnerability total passes, zero included, so a scan with no vulnerabilities
   * still creates or updates its repo issue.
   */
  @Override
  protected boolean shouldOpenIssue(LogContext logContext, SastRepoIssue sastIssue,
                                    IssueSettings issueSettings) {
    return sastIssue != null
            && sastIssue.getScanResults() != null
            && sastIssue.getScanResults().getTotalVulnerabilities() != null
            && sastIssue.getScanResults().getTotalVulnerabilities() >= 0;
  }

  /**
   * Only issues whose title ends with the autoclosed suffix are reopened. An issue closed by hand
   * stays closed, unlike in the finding publisher.
   */
  @Override
  protected boolean shouldReopenIssue(Issue existingScmIssue) {
    return !existingScmIssue.getState().startsWith("open")
            && existingScmIssue.getTitle().endsWith(" - autoclosed");
  }

  /**
   * Keys by title. These keys must match those returned by getSastRepoIssues, because the base
   * loop looks up, retains and closes issues by key.
   */
  @Override
  protected Map<String, List<Issue>> getExistingScmIssues(LogContext logContext,
                                                          String scmAccessToken,
                                                          ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                          String originRepoLabelName) {
    List<Issue> existingScmIssuesList = scmService.getSastIssues(logContext, scmAccessToken,
        scmRepoBranchIdentifiers, originRepoLabelName);

    return IssueUtils.groupSastIssuesByTitle(existingScmIssuesList);
  }

  @Override
  protected Map<String, SastRepoIssue> getLorleRixIssues(LogContext logContext,
                                                            String scmAccessToken,
                                                            RepositorySettings repoSettings,
                                                            ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                            boolean isBaseBranch,
                                                            List<LorleRixScanResults> scanResults,
                                                            String wssUrl, String wssUserKey,
                                                            String orgToken) {
    // Only the first scan result is read. With no SAST results, the suppressed set keeps its
    // previous value and the empty map means no repo issue is created or updated in this run.
    if (!scanResults.isEmpty() && scanResults.get(0).getSastScanResults() != null) {
      this.suppressedFindings = scanResults.get(0).getSastScanResults().getSuppressedFindings();
      return IssueUtils.getSastRepoIssues(scanResults.get(0).getSastScanResults(),
          scmRepoBranchIdentifiers);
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
