/*
 * Holds the sync loop shared by the SAST finding and repository publishers. Subclasses supply the
 * scanned issues, the existing SCM issues keyed the same way, and the rules for titles and
 * reopening. syncRepoIssues runs three passes in a fixed order: create or update each scanned
 * issue; trim the current branch from titles of multi-branch finding issues that were not found;
 * then close open issues that were neither found nor retained, or that settings filtered out.
 * Counts of created, updated, skipped, ignored and closed issues, with their errors, are gathered
 * in one ScmIssueSyncSummary.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.scan.results.issues.ScmIssueSyncSummary;
import com.valsanor.bolt.model.scan.results.issues.sast.SastIssue;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SastIssueSettings;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SastIssuePublisher<T extends SastIssue> extends IssuePublisher<T> {

  /**
   * Starts empty and is replaced by the subclasses' getLorleRixIssues. shouldRetainSastIssue reads
   * whichever set was stored last.
   */
  protected Set<String> suppressedFindings;

  public SastIssuePublisher(IocContainer ioc) {
    super(ioc);
    this.suppressedFindings = new HashSet<>();
  }

  @Override
  protected ScmIssueSyncSummary syncRepoIssues(LogContext logContext, String scmAccessToken,
                                               ScmRepoIdentifiers scmRepoIdentifiers, Map<String, T> lorleRixIssues,
                                               Map<String, List<Issue>> existingScmIssues, String commitUrl,
                                               boolean isExistingUser, RepositorySettings repoSettings,
                                               String originRepoLabelName, String branchName) {
    ScmIssueSyncSummary scmIssueSyncSummary = new ScmIssueSyncSummary();
    IssueSettings issueSettings = repoSettings.getIssueSettings();
    boolean confidential = issueSettings.isOpenConfidentialIssues();
    // Filled by the first pass and read by the closing pass. An issue filtered out by settings is
    // therefore closed even though its key is among the scanned issues.
    Map<String, T> issuesIgnoredBySettings = new HashMap<>();

    List<String> validAssignees = issueSettings.getAssignees();

    List<String> customLabels = issueSettings.getCustomLabels();
    // Blank labels are dropped, as are labels that match the blacklist after lowercasing and
    // removing spaces; for example "My Label" is checked as "mylabel". Each remaining label is
    // created in the repo before any issue refers to it.
    List<String> validCustomLabels = customLabels.stream()
        .filter(label -> StringUtils.isNotBlankOrWhitespace(label)
            && !blackListedCustomLabels.contains(label.toLowerCase().replace(" ", "")))
        .toList();
    for (String label : validCustomLabels) {
      createCustomLabelIfNotExist(logContext, scmAccessToken, scmRepoIdentifiers, label);
    }

    // create or update issues
    for (Map.Entry<String, T> lorleRixIssueEntry : lorleRixIssues.entrySet()) {
      String issueIdentifier = lorleRixIssueEntry.getKey();
      T lorleRixIssue = lorleRixIssueEntry.getValue();

      // Ignored issues skip every SCM call in this loop but are still seen by the closing pass.
      boolean shouldPublishIssue = shouldOpenIssue(logContext, lorleRixIssue, issueSettings);
      if (!shouldPublishIssue) {
        issuesIgnoredBySettings.put(issueIdentifier, lorleRixIssue);
        scmIssueSyncSummary.getIgnoredLorleRixIssues().incrementTotal();
        continue;
      }

      String issueTitle = getIssueTitle(lorleRixIssue);
      // The title is set before the lookup, so updateIssueTitle and the markdown start from the
      // freshly built title.
      lorleRixIssue.setTitle(issueTitle);

      Issue existingScmIssue = getScmIssue(logContext, issueIdentifier, existingScmIssues);
      if (existingScmIssue != null) {
        // For finding issues this may add the current branch to the title. The returned value
        // replaces the title built above and is what gets compared and sent.
        issueTitle = updateIssueTitle(lorleRixIssue, existingScmIssue);

        boolean reopenClosedIssue = shouldReopenIssue(existingScmIssue);

        String issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue,
            commitUrl, isExistingUser);

        boolean shouldUpdateIssue = shouldUpdateIssue(logContext, existingScmIssue, issueTitle,
            issueBody);

        // An existing issue is left alone only when its title and body need no update and it needs
        // no reopening.
        if (!shouldUpdateIssue && !reopenClosedIssue) {
          logger.info(logContext, "Issue creation skipped - already exists. issueIdentifier: "
              + issueIdentifier);
          scmIssueSyncSummary.getSkippedExisting().incrementTotal();
          continue;
        }

        // SastFindingIssuePublisher and SastRepoIssuePublisher both return null here, so no reopen
        // comment is sent.
        String comment =
            reopenClosedIssue ? getIssueReopenedComment() : null;

        IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers,
            validAssignees, issueTitle, issueBody, confidential, reopenClosedIssue, comment,
            existingScmIssue.getLabels());
        // Closed and without the autoclosed suffix, the same test SastFindingIssuePublisher uses.
        boolean manuallyClosed = !existingScmIssue.getState().startsWith("open")
                && !existingScmIssue.getTitle().endsWith(" - autoclosed");
        issueRequestParams.setClosedManually(manuallyClosed);
        issueRequestParams.setAzdoDevelopmentProcess(existingScmIssue.getAzdoDevelopmentProcess());
        issueRequestParams.setShouldChangeIssueType(existingScmIssue.isShouldChangeIssueType());
        // Custom labels are appended to the issue's existing labels, skipping any that are already
        // present.
        for (String label : validCustomLabels) {
          if (!issueRequestParams.getLabels().contains(label)) {
            issueRequestParams.getLabels().add(label);
          }
        }
        // The label is compared after trimming and ignoring case. The getter is called again for
        // each label inside the predicate.
        if (getLabelToRemoveOnPublish() != null) {
          issueRequestParams.getLabels().removeIf(l -> l.trim().equalsIgnoreCase(getLabelToRemoveOnPublish()));
        }
        Pair<Set<String>, Issue> updatePair =
            scmService.updateIssue(logContext, scmAccessToken, existingScmIssue.getNumber(),
                issueRequestParams);
        // Assignees the SCM rejected are removed from validAssignees, so later issues in this run
        // are not assigned to them.
        Set<String> assigneeBlacklist = updatePair.getKey();
        for (String assignee : assigneeBlacklist) {
          validAssignees.remove(assignee);
          logger.warn(logContext, "There was a problem with issue assignee username '" + assignee
              + "'. Please ensure this user has proper permissions to the repo "
              + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
        }
        Issue updatedIssue = updatePair.getValue();
        // A null issue marks a failed update. It is counted as an error and the loop moves on to
        // the next issue.
        if (updatedIssue == null) {
          logger.error(logContext, "Failed to update issue. issueIdentifier: " + issueIdentifier);
          scmIssueSyncSummary.getUpdated().incrementErrors();
        } else {
          logger.info(logContext,
              "Existing issue body and/or title updated. issueIdentifier: " + issueIdentifier);
          scmIssueSyncSummary.getUpdated().incrementTotal();
        }
        pauseBetweenApiCalls();
      } else {
        String issueBody;
        try {
          issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue, commitUrl,
              isExistingUser);
        } catch (Exception ex) {
          logger.error(logContext, "Failed to create issue markdown! issueIdentifier: "
              + issueIdentifier, ex);
          continue;
        }

        List<Label> labelList = null;
        // The origin repo label is attached only for a non-blank name; otherwise labelList stays
        // null.
        if (StringUtils.isNotBlankOrWhitespace(originRepoLabelName)) {
          Label originRepoLabel = new Label();
          originRepoLabel.setName(originRepoLabelName);
          labelList = new ArrayList<>();
          labelList.add(originRepoLabel);
        }

        IssueRequestParams issueRequestParams =
            createIssueParams(scmRepoIdentifiers, validAssignees, issueTitle, issueBody,
                confidential, false, null, labelList);
        issueRequestParams.getLabels().addAll(validCustomLabels);
        Pair<Set<String>, Issue> createPair =
            scmService.createIssue(logContext, scmAccessToken, issueRequestParams);
        Set<String> assigneeBlacklist = createPair.getKey();
        for (String assignee : assigneeBlacklist) {
          validAssignees.remove(assignee);
          logger.warn(logContext, "There was a problem with issue assignee username '" + assignee
              + "'. Please ensure this user has proper permissions to the repo "
              + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
        }
        Issue newIssue = createPair.getValue();
        if (newIssue == null) {
          logger.error(logContext, "Failed to create issue. issueIdentifier: " + issueIdentifier);
          scmIssueSyncSummary.getCreated().incrementErrors();
        } else {
          logger.info(logContext, "Published issue. issueIdentifier: " + issueIdentifier);
          scmIssueSyncSummary.getCreated().incrementTotal();
        }
        pauseBetweenApiCalls();
      }
    }

    //update titles
    for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
      // This pass runs before the closing pass. Once the current branch is removed from a title,
      // shouldRetainSastIssue no longer finds it there, so the issue stays open for its other
      // branches unless its finding is suppressed.
      String issueIdentifier = issueEntry.getKey();
      for (Issue existingScmIssue : issueEntry.getValue()) {
        boolean shouldUpdateTitle = shouldRemoveBranchFromIssueTitle(issueIdentifier, existingScmIssue,
                lorleRixIssues, repoSettings, branchName);
        if (shouldUpdateTitle) {
          String adjustedTitle = removeBranchNameFromTitle(branchName, existingScmIssue.getTitle());
          // The in-memory title is changed as well, so the closing pass below works with the
          // trimmed title.
          existingScmIssue.setTitle(adjustedTitle);
          IssueRequestParams issueRequestParams =
                  createIssueParams(scmRepoIdentifiers, validAssignees, adjustedTitle, existingScmIssue.getBody(),
                          confidential, false, null, existingScmIssue.getLabels());
          Pair<Set<String>, Issue> updatePair =
                  scmService.updateIssue(logContext, scmAccessToken, existingScmIssue.getNumber(),
                          issueRequestParams);

          Issue updatedIssue = updatePair.getValue();
          if (updatedIssue == null) {
            logger.error(logContext,
                    "Failed to update issue. issueIdentifier: " + issueIdentifier);
            scmIssueSyncSummary.getUpdated().incrementErrors();
          } else {
            logger.info(logContext,
                    "Existing issue title updated. issueIdentifier: " + issueIdentifier);
            scmIssueSyncSummary.getUpdated().incrementTotal();
          }
          pauseBetweenApiCalls();
        }
      }
    }

    // close issues that were not processed
    for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
      String issueIdentifier = issueEntry.getKey();
      for (Issue existingScmIssue : issueEntry.getValue()) {
        boolean shouldCloseIssue = shouldCloseIssue(issueIdentifier, existingScmIssue,
                lorleRixIssues, issuesIgnoredBySettings, repoSettings, branchName);
        if (!shouldCloseIssue) {
          continue;
        }

        // Closing passes the settings' assignees rather than the trimmed validAssignees list,
        // together with the issue's current title, body and labels.
        IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers,
            issueSettings.getAssignees(), existingScmIssue.getTitle(),
            existingScmIssue.getBody(), confidential, false, getIssueClosedComment(),
            existingScmIssue.getLabels());
        Issue closedIssue = scmService.closeIssue(logContext, scmAccessToken,
            existingScmIssue.getNumber(), issueRequestParams);

        // A null result counts as a close error; the remaining issues are still processed.
        if (closedIssue == null) {
          logger.error(logContext, "Failed to close issue. Title: " + existingScmIssue.getTitle());
          scmIssueSyncSummary.getClosed().incrementErrors();
        } else {
          logger.info(logContext, "Closed issue. Title: " + closedIssue.getTitle());
          scmIssueSyncSummary.getClosed().incrementTotal();
        }
        pauseBetweenApiCalls();
      }
    }

    return scmIssueSyncSummary;
  }

  /**
   * Returns the title sent when an existing issue is updated.
   */
  protected abstract String updateIssueTitle(SastIssue lorleRixIssue, Issue existingScmIssue);

  /**
   * Decides whether a matched existing issue is reopened by its update.
   */
  protected abstract boolean shouldReopenIssue(Issue existingScmIssue);

  /**
   * Closes an open issue in two cases: its key is absent from this scan and it is not retained, or
   * settings filtered it out. Example with per-finding issues: an open issue whose title lists
   * only main, and which is missing from a scan of main, is not retained and is closed. The same
   * issue missing from a scan of dev is retained, because dev is not in its title.
   */
  private boolean shouldCloseIssue(String issueIdentifier, Issue existingScmIssue,
                                   Map<String, T> lorleRixIssues,
                                   Map<String, T> issuesIgnoredBySettings,
                                   RepositorySettings repoSettings, String branchName) {
    boolean isOpen = existingScmIssue.getState().startsWith("open");
    boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
    boolean retainSastIssue = shouldRetainSastIssue(existingScmIssue, issueIdentifier, branchName,
            repoSettings.getIssueSettingsSAST());

    return isOpen
        && ((!isCurrentlyProcessed && !retainSastIssue) || issuesIgnoredBySettings.containsKey(issueIdentifier));
  }

  /**
   * The repo issue type takes precedence over issue-per-finding. A repo issue is kept when the
   * branch parsed from its title, defaulting to an empty string, differs from the current branch.
   * A per-finding issue is kept when its title does not list the current branch and its finding is
   * not suppressed, so issues of suppressed findings are closed once absent from the scan. Every
   * other case returns false.
   */
  private boolean shouldRetainSastIssue(Issue existingScmIssue, String issueIdentifier, String branchName,
                                        SastIssueSettings issueSettings) {
    if ("repo".equals(issueSettings.getIssueType())) {
      boolean isRepoIssue = IssueUtils.isSastRepoIssue(existingScmIssue.getTitle());
      return isRepoIssue && !IssueUtils.getSastRepoIssueBranchName(existingScmIssue, "").equals(branchName);
    } else if (issueSettings.isIssuePerFinding()) {
      boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());
      if (isFindingIssue) {
        boolean hasFindingIssueBranchName = IssueUtils.getSastFindingIssueBranchNames(existingScmIssue.getTitle()).contains(branchName);
        boolean isSuppressed = suppressedFindings.contains(issueIdentifier);
        return !hasFindingIssueBranchName && !isSuppressed;
      }
    }
    return false;
  }

  /**
   * Only open per-finding issues that are absent from this scan qualify, and only when the title
   * lists the current branch among at least two names. When the current branch is the only name,
   * the closing pass closes the issue instead.
   */
  private boolean shouldRemoveBranchFromIssueTitle(String issueIdentifier, Issue existingScmIssue,
                                                   Map<String, T> lorleRixIssues,
                                                   RepositorySettings repoSettings, String branchName) {
    boolean isOpen = existingScmIssue.getState().startsWith("open");
    boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
    boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());
    if (isOpen
            && !isCurrentlyProcessed
            && isFindingIssue
            && repoSettings.getIssueSettingsSAST().isIssuePerFinding()) {
      List<String> findingIssueBranchNames = IssueUtils.getSastFindingIssueBranchNames(existingScmIssue.getTitle());
      return findingIssueBranchNames.contains(branchName) && findingIssueBranchNames.size() > 1;
    }
    return false;
  }

  /**
   * Removes one branch name from a bracketed, comma-separated list. Removing dev from
   * "[main,dev,feat]": ",dev," becomes ",," and then ",", giving "[main,feat]". Removing main:
   * "[main," becomes "[," and then "[", giving "[dev,feat]". Only exact names between brackets or
   * commas match, so dev leaves devel untouched.
   */
  private String removeBranchNameFromTitle(String branchName, String title) {
    String newTitle = title.replace("[" + branchName + ",", "[,")
        .replace("," + branchName + ",", ",,")
        .replace("," + branchName + "]", ",]");
    newTitle = newTitle.replace(",,", ",");
    newTitle = newTitle.replace("[,", "[");
    newTitle = newTitle.replace(",]", "]");
    return newTitle;
  }
}
