/*
 * Reconciles SAST issues reported by a scan with the issues already in the SCM repository, for one
 * repository and branch. `syncRepoIssues` first creates any missing custom labels. It then walks
 * the scan issues: each one is ignored through a subclass check, updated or reopened when an
 * existing issue shares its key, or created, and every request is followed by
 * `pauseBetweenApiCalls`. When base branches are configured, a second pass removes the scanned
 * branch from multi-branch finding titles, and a third pass closes open issues whose finding
 * disappeared or is now ignored, unless they belong to another branch. Each outcome is counted in
 * the returned `ScmIssueSyncSummary`.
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
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public abstract class SastIssuePublisher<T extends SastIssue> extends IssuePublisher<T> {
    @Override
    protected ScmIssueSyncSummary syncRepoIssues(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                 Map<String, T> lorleRixIssues, Map<String, List<Issue>> existingScmIssues,
                                                 String commitUrl, boolean isExistingUser, RepositorySettings repoSettings,
                                                 String originRepoLabelName, String branchName) {
        ScmIssueSyncSummary scmIssueSyncSummary = new ScmIssueSyncSummary();
        IssueSettings issueSettings = repoSettings.getIssueSettings();
        boolean confidential = issueSettings.isOpenConfidentialIssues();
        // Holds the keys of issues rejected by `shouldOpenIssue`. The close pass closes any open
        // existing issue with one of these keys, even when the scan still reports it.
        Map<String, T> issuesIgnoredBySettings = new HashMap<>();

        // Assignees that the SCM rejects are removed from this list in place, so later requests in
        // the same sync no longer send them.
        List<String> validAssignees = issueSettings.getAssignees();
        List<String> customLabels = issueSettings.getCustomLabels();

        // Valid custom labels are non-blank and not blacklisted (compared lower-cased, without spaces)
        List<String> validCustomLabels = customLabels.stream()
                .filter(customLabel -> StringUtils.isNotBlankOrWhitespace(customLabel) && !blackListedCustomLabels.contains(customLabel.toLowerCase().replace(" ", "")))
                .toList();

        // The labels are created once, before the loop, so both the update path and the create
        // path can attach them.
        for (String label : validCustomLabels) {
            createCustomLabelIfNotExist(logContext, scmAccessToken, scmRepoIdentifiers, label);
        }

        for (Map.Entry<String, T> lorleRixIssueEntry : lorleRixIssues.entrySet()) {
            String issueIdentifier = lorleRixIssueEntry.getKey();
            T lorleRixIssue = lorleRixIssueEntry.getValue();
            boolean shouldPublishIssue = shouldOpenIssue(logContext, lorleRixIssue, issueSettings);
            if (!shouldPublishIssue) {
                issuesIgnoredBySettings.put(issueIdentifier, lorleRixIssue);
                scmIssueSyncSummary.getIgnoredLorleRixIssues().incrementTotal();
                continue;
            }

            // The title is set before the lookup; for an existing issue, `updateIssueTitle` may
            // replace it before the markdown body is built.
            String issueTitle = getIssueTitle(lorleRixIssue);
            lorleRixIssue.setTitle(issueTitle);

            Issue existingScmIssue = getScmIssue(logContext, issueIdentifier, existingScmIssues);

            if (existingScmIssue != null) {
                // This call must come before `createIssueMarkdown`, which receives `lorleRixIssue`
                // carrying the title the subclass stored.
                issueTitle = updateIssueTitle(lorleRixIssue, existingScmIssue);

                boolean reopenClosedIssue = shouldReopenIssue(existingScmIssue);

                String issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue, commitUrl, isExistingUser);
                boolean shouldUpdateIssue = shouldUpdateIssue(logContext, existingScmIssue, issueTitle, issueBody);

                // An existing issue is skipped only when `shouldUpdateIssue` reports no change and
                // it needs no reopening; otherwise one `updateIssue` call covers both.
                if (!shouldUpdateIssue && !reopenClosedIssue) {
                    logger.info(logContext, "Issue creation skipped - already exists. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getSkippedExisting().incrementTotal();
                    continue;
                }

                // The reopen comment comes from the subclass and may be null.
                String comment = reopenClosedIssue ? getIssueReopenedComment() : null;
                // The request starts from the issue's current labels, so labels already on the
                // issue are kept.
                IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, validAssignees, issueTitle, issueBody, confidential, reopenClosedIssue, comment, existingScmIssue.getLabels());

                // A non-open state without the " - autoclosed" title suffix is flagged as closed
                // by hand.
                boolean manuallyClosed = !existingScmIssue.getState().startsWith("open") && !existingScmIssue.getTitle().endsWith(" - autoclosed");
                issueRequestParams.setClosedManually(manuallyClosed);
                issueRequestParams.setAzdoDevelopmentProcess(existingScmIssue.getAzdoDevelopmentProcess());
                issueRequestParams.setShouldChangeIssueType(existingScmIssue.isShouldChangeIssueType());

                // Only custom labels not already present are added, so repeated syncs do not
                // duplicate them.
                for (String label : validCustomLabels) {
                    if (!issueRequestParams.getLabels().contains(label)) {
                        issueRequestParams.getLabels().add(label);
                    }
                }

                // The match trims and ignores case, so a stored label with surrounding spaces or
                // different capitals is still removed.
                if (getLabelToRemoveOnPublish() != null) { // Remove label if needed
                    issueRequestParams.getLabels().removeIf(l -> l.trim().equalsIgnoreCase(getLabelToRemoveOnPublish()));
                }

                // The pair's key holds the assignee names the SCM rejected, and its value is the
                // updated issue, or null when the update failed.
                Pair<Set<String>, Issue> updatePair = scmService.updateIssue(logContext, scmAccessToken, existingScmIssue.getNumber(), issueRequestParams);

                Set<String> assigneeBlacklist = updatePair.getKey();
                for (String assignee : assigneeBlacklist) {
                    validAssignees.remove(assignee);
                    logger.warn(logContext, "There was a problem with issue assignee username '" + assignee + "'. Please ensure this user has proper permissions to the repo " + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
                }

                Issue updatedIssue = updatePair.getValue();
                if (updatedIssue == null) {
                    logger.error(logContext, "Failed to update issue. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementErrors();
                } else {
                    logger.info(logContext, "Existing issue body and/or title updated. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementTotal();
                }

                // Runs after every update attempt, whether it succeeded or failed.
                pauseBetweenApiCalls();
            } else {
                // issue does not exist, create issue
                String issueBody;

                // On the create path a failure to build the markdown skips only this issue, and no
                // summary counter changes.
                try {
                    issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue, commitUrl, isExistingUser);
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to create issue markdown! issueIdentifier: " + issueIdentifier, ex);
                    continue;
                }
                // `labelList` stays null when `originRepoLabelName` is blank.
                List<Label> labelList = null;
                if (StringUtils.isNotBlankOrWhitespace(originRepoLabelName)) {
                    Label originRepoLabel = new Label();
                    originRepoLabel.setName(originRepoLabelName);
                    labelList = new ArrayList<>();
                    labelList.add((originRepoLabel));
                }

                IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, validAssignees, issueTitle, issueBody, confidential, false, null, labelList);
                // Here all custom labels are appended at once; the update path adds only those not
                // yet present.
                issueRequestParams.getLabels().addAll(validCustomLabels);

                // The returned pair has the same shape as in the update path: rejected assignees
                // and the new issue, or null.
                Pair<Set<String>, Issue> createPair = scmService.createIssue(logContext, scmAccessToken, issueRequestParams);

                Set<String> assigneeBlacklist = createPair.getKey();
                for (String assignee : assigneeBlacklist) {
                    validAssignees.remove(assignee);
                    logger.warn(logContext, "There was a problem with issue assignee username '" + assignee + "'. Please ensure this user has proper permissions to the repo " + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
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

        // Any non-null base-branch setting enables both passes, including an empty list.
        if (repoSettings.getScanSettings().getBaseBranches() != null) {
            // Only consider updating and closing existing issues where the repo is using a base branch.

            for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
                String issueIdentifier = issueEntry.getKey();

                // One key can map to several existing issues, and each one is checked on its own.
                for (Issue existingScmIssue : issueEntry.getValue()) {
                    boolean shouldUpdateTitle = shouldRemoveBranchFromIssueTitle(issueIdentifier, existingScmIssue, lorleRixIssues, repoSettings, branchName);
                    if (shouldUpdateTitle) {
                        String adjustedTitle = removeBranchNameFromTitle(branchName, existingScmIssue.getTitle());
                        // The title is also set on the in-memory issue, so the close pass below
                        // sees the trimmed title.
                        existingScmIssue.setTitle(adjustedTitle);

                        // Body and labels are sent unchanged, without reopening and without a
                        // comment; only the title differs.
                        IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, validAssignees, adjustedTitle, existingScmIssue.getBody(), confidential, false, null, existingScmIssue.getLabels());
                        Pair<Set<String>, Issue> updatePair = scmService.updateIssue(logContext, scmAccessToken, existingScmIssue.getNumber(), issueRequestParams);

                        Issue updatedIssue = updatePair.getValue();
                        if (updatedIssue == null) {
                            logger.error(logContext, "Failed to update issue. issueIdentifier: " + issueIdentifier);
                            scmIssueSyncSummary.getUpdated().incrementErrors();
                        } else {
                            logger.info(logContext, "Existing issue title updated. issueIdentifier: " + issueIdentifier);
                            scmIssueSyncSummary.getUpdated().incrementTotal();
                        }

                        pauseBetweenApiCalls();
                    }
                }
            }

            // This pass runs after title trimming, so it sees the titles updated above.
            for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
                String issueIdentifier = issueEntry.getKey();
                for (Issue existingScmIssue : issueEntry.getValue()) {
                    boolean shouldCloseIssue = shouldCloseIssue(issueIdentifier, existingScmIssue, lorleRixIssues, issuesIgnoredBySettings, repoSettings, branchName);

                    if (shouldCloseIssue) {
                        // Assignees are read again from `issueSettings`, and the subclass's closed
                        // comment is sent, which is null for SAST findings.
                        IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, issueSettings.getAssignees(), existingScmIssue.getTitle(), existingScmIssue.getBody(), confidential, false, getIssueClosedComment(), existingScmIssue.getLabels());
                        Issue closedIssue = scmService.closeIssue(logContext, scmAccessToken, existingScmIssue.getNumber(), issueRequestParams);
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
            }
        }

        return scmIssueSyncSummary;
    }

    /**
     * Returns the title to send for an existing issue and must also set it on lorleRixIssue.
     */
    protected abstract String updateIssueTitle(SastIssue lorleRixIssue, Issue existingScmIssue);

    /**
     * True makes the update request reopen the issue and carry `getIssueReopenedComment`.
     */
    protected abstract boolean shouldReopenIssue(Issue existingScmIssue);

    /**
     * Example: an open issue whose key is missing from this scan and that is not retained gets
     * closed. An open issue whose key was ignored by settings is closed even when retention
     * applies. An issue that is not open is never closed again.
     */
    private boolean shouldCloseIssue(String issueIdentifier, Issue existingScmIssue, Map<String, T> lorleRixIssues,
                                     Map<String, T> issuesIgnoredBySettings, RepositorySettings repoSettings, String branchName) {
        boolean isOpen = existingScmIssue.getState().startsWith("open");
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        String sastIssueType = repoSettings.getIssueSettingsSAST().getIssueType();
        boolean retainSastIssue = shouldRetainSastIssue(existingScmIssue, branchName, sastIssueType);

        return isOpen && ((!isCurrentlyProcessed && !retainSastIssue) || issuesIgnoredBySettings.containsKey(issueIdentifier));
    }

    /**
     * Keeps issues that belong to other branches. For the "repo" type, this is a repo issue whose
     * branch differs from the scanned one. For the "finding" type, it is a finding issue whose
     * branch names lack the scanned branch. Any other type retains nothing.
     */
    private boolean shouldRetainSastIssue(Issue existingScmIssue, String branchName, String sastIssueType) {
        if ("repo".equals(sastIssueType)) {
            boolean isRepoIssue = IssueUtils.isSastRepoIssue(existingScmIssue.getTitle());
            return isRepoIssue && !IssueUtils.getSastRepoIssueBranchName(existingScmIssue, "").equals(branchName);
        } else if ("finding".equals(sastIssueType)) {
            boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());
            return isFindingIssue && !IssueUtils.getSastFindingIssueBranchNames(existingScmIssue).contains(branchName);
        }

        return false;
    }

    /**
     * Applies only to open finding issues that this scan did not report, and only when the SAST
     * issue type is "finding".
     */
    private boolean shouldRemoveBranchFromIssueTitle(String issueIdentifier, Issue existingScmIssue, Map<String, T> lorleRixIssues,
                                                     RepositorySettings repoSettings, String branchName) {
        boolean isOpen = existingScmIssue.getState().startsWith("open");
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        String sastIssueType = repoSettings.getIssueSettingsSAST().getIssueType();
        boolean isFindingIssue = IssueUtils.isSastFindingIssue(existingScmIssue.getTitle());

        if (isOpen && !isCurrentlyProcessed && "finding".equals(sastIssueType) && isFindingIssue) {
            List<String> findingIssueBranchNames = IssueUtils.getSastFindingIssueBranchNames(existingScmIssue);
            boolean branchMatch = findingIssueBranchNames.contains(branchName);

            // Only titles listing more than one branch are updated; a single-branch issue is left to the close logic.
            return branchMatch && findingIssueBranchNames.size() > 1;
        }

        return false;
    }

    /**
     * Removes the branch name as a whole list element, together with its separator. For example,
     * "[a,b,c]" without b becomes "[a,c]", and "[a,b]" without a becomes "[b]".
     */
    private String removeBranchNameFromTitle(String branchName, String title) {
        // Quoting makes regex characters in a branch name, such as "." or "+", match literally.
        String quotedBranchName = Pattern.quote(branchName);
        // Removes the name when it follows "[" or "," and is followed by ",", which is any
        // position except the last. For example, "[main,dev]" without main becomes "[dev]". The
        // lookbehind stops a partial match inside a longer name, such as dev inside "xdev".
        String newTitle = title.replaceAll("(?<=[\\[,])" + quotedBranchName + ",", "");
        // The last-element form is tried only when the first pattern changed nothing: ",dev"
        // before "]" is dropped, so "[main,dev]" becomes "[main]". A single "[dev]" matches
        // neither pattern and is returned unchanged.
        if (newTitle.equals(title)) {
            newTitle = title.replaceAll("," + quotedBranchName + "(?=\\])", "");
        }

        return newTitle;
    }

    /**
     * Keeps only the base constructor's setup; subclasses set their own logger and label names
     * after calling it.
     */
    public SastIssuePublisher(IocContainer ioc) {
        super(ioc);
    }
}
