/*
 * Keeps scan alerts and source-control issues in step: a subclass supplies the alerts, the
 * existing issues, titles, label names and filter rules, and the shared flow in publishIssues does
 * the rest. That flow picks the target repo (the source repo, or a separate GitHub issue repo
 * tagged with an origin label) and makes sure the type label exists. It then loads existing issues
 * and current alerts, keyed by the same identifier, and creates, updates, reopens or closes issues
 * to match. A second fetch finds identifiers with more than one open issue and closes all but one.
 * A ScmIssueSyncSummary counts every action and drives cache clearing, a metric line and a
 * per-project statistic.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.logs.ApplicationLogContext;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.IssueRequestParams;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.ScmIssueSyncSummary;
import com.valsanor.bolt.model.scan.results.issues.LorleRixIssue;
import com.valsanor.bolt.model.scan.results.issues.sast.SastIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.repo.IssueSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Base definitions & methods for publishing alerts as issues in git repos.
 * There are various type of issues - dependency vulnerability, license scan, code scan, etc.
 *
 */
public abstract class IssuePublisher<T extends LorleRixIssue> {

    /**
     * Comment posted when a duplicate is closed; removeDuplicateScmIssues appends the number of
     * the issue that is kept, so the text ends as "#7" when issue 7 survives.
     */
    protected static final String CLOSED_DUPLICATE_ISSUE_COMMENT_MARKDOWN = ":information_source: This issue was automatically closed by Mend because it is a duplicate of an existing issue: #";
    /**
     * Because ".*" does not cross a newline and is greedy, group 1 is the href of the last anchor
     * on the same line as the marker. For example, a line holding "Found in HEAD commit: <a
     * href="U">" yields "U".
     */
    private static Pattern HEAD_COMMIT_URL_PATTERN = Pattern.compile("Found in HEAD commit:.*<a href=\"([^\"]*)\">");
    /**
     * Configuration key for the sleep, in milliseconds, taken after each create, update or close
     * call.
     */
    private static final String ISSUE_CREATION_PAUSE = "issue.createion.pause";
    /**
     * Fallback used when the configuration has no value for the pause key.
     */
    private static final int ISSUE_CREATION_PAUSE_DEFAULT_VALUE = 1200; // 1.2 sec
    /**
     * Built from IssuePublisher.class in the constructor, so subclasses log under the base class
     * name.
     */
    protected Logger logger;
    protected ScmService scmService;
    protected OrganizationService organizationService;
    protected ProjectService projectService;
    /**
     * Normalized (lower case, spaces removed) names of the built-in issue-type labels;
     * syncRepoIssues drops any user custom label whose normalized form is in this set.
     */
    protected Set<String> blackListedCustomLabels;
    /**
     * Milliseconds slept by pauseBetweenApiCalls; read once at construction.
     */
    private int issueCreationPause;

    /**
     * Constructor
     * @param ioc IocContainer
     */
    public IssuePublisher(IocContainer ioc) {
        // All collaborators come from the container at construction, so they must be registered
        // before any publisher is created.
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(IssuePublisher.class);
        this.scmService = ioc.get(ScmService.class);
        this.organizationService = ioc.get(OrganizationService.class);
        this.projectService = ioc.get(ProjectService.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        // Read once here, so changing the configured pause later does not affect publishers that
        // already exist.
        this.issueCreationPause = config.getInt(ISSUE_CREATION_PAUSE, ISSUE_CREATION_PAUSE_DEFAULT_VALUE);
        // Each non-null built-in label name is stored normalized so that matching ignores case and
        // spaces. For example, a label "My Label" is stored as "mylabel", and a custom label "MY
        // LABEL" is then rejected.
        this.blackListedCustomLabels = new HashSet<>();

        if (scmService.getNewSecurityVulnerabilityLabelName() != null) {
            blackListedCustomLabels.add(scmService.getNewSecurityVulnerabilityLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getSecurityVulnerabilityLabelName() != null) {
            blackListedCustomLabels.add(scmService.getSecurityVulnerabilityLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewLicenseViolationLabelName() != null) {
            blackListedCustomLabels.add(scmService.getNewLicenseViolationLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getLicenseViolationLabelName() != null) {
            blackListedCustomLabels.add(scmService.getLicenseViolationLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewIaCViolationLabelName() != null) {
            blackListedCustomLabels.add(scmService.getNewIaCViolationLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getIaCViolationLabelName() != null) {
            blackListedCustomLabels.add(scmService.getIaCViolationLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewConfigErrorLabelName() != null) {
            blackListedCustomLabels.add(scmService.getNewConfigErrorLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getConfigErrorLabelName() != null) {
            blackListedCustomLabels.add(scmService.getConfigErrorLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewMaintenanceNoticeLabelName() != null) {
            blackListedCustomLabels.add(scmService.getNewMaintenanceNoticeLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getMaintenanceNoticeLabelName() != null) {
            blackListedCustomLabels.add(scmService.getMaintenanceNoticeLabelName().toLowerCase().replace(" ", ""));
        }
    }

    /**
     * ENTRY POINT! Handles publishing of issues in a repo.
     * @param logContext logging context
     * @param scmAccessToken SCM token
     * @param scmRepoBranchIdentifiers source repo details
     * @param scanResultsByBranch scan results, by branch
     * @param repoSettings repository settings
     * @return aggregated white source issues
     */
    public Map<String, T> publishIssues(final LogContext logContext, final String scmAccessToken,
                                        final ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                        final List<LorleRixScanResults> scanResultsByBranch,
                                        boolean isBaseBranch, boolean isExistingUser, String commitUrl, String wssUrl,
                                        String wssUserKey, String projectToken, RepositorySettings repoSettings) {
        // Convenience overload: passes null for orgToken and issueRepo, so an issue repo, if
        // configured, is looked up by name.
        return publishIssues(logContext, scmAccessToken, scmRepoBranchIdentifiers, scanResultsByBranch,
                isBaseBranch, isExistingUser, commitUrl, wssUrl, wssUserKey,
                projectToken, repoSettings, null, null);
    }

    /**
     * Full entry point. The steps must run in this order: label setup before any issue write,
     * existing issues before the sync, and a fresh fetch after the sync so duplicates created
     * during it are seen. The returned map holds every alert, including those ignored by settings.
     */
    public Map<String, T> publishIssues(final LogContext logContext, final String scmAccessToken,
                                        final ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                        final List<LorleRixScanResults> scanResultsByBranch,
                                        boolean isBaseBranch, boolean isExistingUser, String commitUrl, String wssUrl,
                                        String wssUserKey, String projectToken, RepositorySettings repoSettings, String orgToken, Repository issueRepo) {
        //Configure scm identifiers of repo to write the issues to
        ScmRepoBranchIdentifiers issueRepoIdentifiers = scmRepoBranchIdentifiers;
        // Stays null unless issues are redirected to a separate repo; a null value is passed on to
        // the fetch and sync steps unchanged.
        String originRepoLabelName = null;
        // Redirection happens only when the subclass opts in, the SCM is GitHub and an issue repo
        // name is set. Otherwise issues go to the source repo.
        if (doesSupportIssueRepo() && ScmType.GITHUB.equals(scmService.getScmType()) &&
                StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            // Read from repoSettings, so repoSettings and its issue settings must be non-null
            // here.
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            if (issueRepo == null) {
                // An issue repo passed in by the caller skips this lookup; the lookup keeps the
                // source repo's owner and changes only the repo name.
                issueRepo = scmService.getRepository(logContext, scmAccessToken, issueRepoIdentifiers.withRepoName(issueRepoName));
            }
            if (issueRepo != null) {
                // From here on, labels, existing issues and writes use the issue repo. Alerts and
                // cache clearing still use the source repo identifiers.
                issueRepoIdentifiers = ScmRepoBranchIdentifiers.fromRepo(issueRepo);
                // Tags issues with their source repo inside the shared issue repo. For example,
                // source repo "api" gives the label "origin-api".
                originRepoLabelName = "origin-" + scmRepoBranchIdentifiers.getRepoName();
                // Created before the sync because new issues in the issue repo carry this label.
                createIssueRepoOriginLabelIfNotExist(logContext, scmAccessToken, issueRepoIdentifiers, originRepoLabelName);
            } else {
                // When the issue repo is missing, the run falls back to the source repo with no
                // origin label instead of failing.
                logger.error(logContext,
                        "Issue Repo is configured, but we can't find a configured repo in the organization " +
                                "with the name: " + issueRepoName);
            }
        }
        //Check that specific issue type label exists and rename or create
        createLabelIfNotExist(logContext, scmAccessToken, issueRepoIdentifiers);
        //Get the existing associated scm issues
        Map<String, List<Issue>> existingScmIssues = getExistingScmIssues(logContext, scmAccessToken,
                issueRepoIdentifiers, originRepoLabelName);
        //Get the most updated version of the LorleRix alerts
        Map<String, T> lorleRixIssues = getLorleRixIssues(logContext, scmAccessToken, repoSettings,
                scmRepoBranchIdentifiers, isBaseBranch, scanResultsByBranch, wssUrl, wssUserKey, orgToken);
        // Counts every alert returned, including those later ignored by settings.
        logger.info(logContext, "Found " + lorleRixIssues.size() + " unique alerts in "
                + scanResultsByBranch.size() + " base branches");

        // publish/close issues and clear repo cache if needed
        ScmIssueSyncSummary scmIssueSyncSummary = syncRepoIssues(logContext, scmAccessToken, issueRepoIdentifiers, lorleRixIssues,
                existingScmIssues, commitUrl, isExistingUser, repoSettings, originRepoLabelName, scmRepoBranchIdentifiers.getBranchName());
        // Cache clearing after the sync runs only when something was created, updated or closed;
        // skipped and ignored alerts alone do not trigger it.
        if (shouldClearCache(scmIssueSyncSummary)) {
            clearCache(logContext, scmRepoBranchIdentifiers);
        }

        // find and remove the duplicate issues and clear cache if needed
        Map<String, List<Issue>> existingScmIssuesAfterSync = getExistingScmIssues(logContext, scmAccessToken, issueRepoIdentifiers, originRepoLabelName);
        // Uses the post-sync fetch so issues created moments ago are also checked for duplicates.
        // Its counts go into the same summary that is logged below.
        removeDuplicateScmIssues(logContext, scmAccessToken, issueRepoIdentifiers, existingScmIssuesAfterSync, scmIssueSyncSummary);
        // Cleared again, separately from the sync step, because closing duplicates changes the
        // repo's issue state after the first clear.
        if (scmIssueSyncSummary.getDuplicates().getTotal() > 0) { // another round trip if duplicates were detected
            clearCache(logContext, scmRepoBranchIdentifiers);
        }

        // Metric and statistic failures are handled inside, so the alert map is returned even when
        // reporting fails.
        logAndCollectMetric(logContext, wssUrl, wssUserKey, projectToken, scmIssueSyncSummary);
        // Keyed by the same identifiers that were used to match existing issues.
        return lorleRixIssues;
    }

    /**
     * Legacy label name; createLabelIfNotExist renames it to getNewLabelName when the new one is
     * missing.
     */
    protected abstract String getOldLabelName();

    /**
     * Current type label. It is checked or created at the start of each run and added to the label
     * list of every create, update and close request by createIssueParams.
     */
    protected abstract String getNewLabelName();

    //Labels to remove from an issue once we decide to publish it
    protected String getLabelToRemoveOnPublish() {
        // Default null means no label is stripped. A non-null value is removed, case-insensitively
        // after trimming, from an existing issue's labels when that issue is updated or reopened.
        return null;
    }

    /**
     * Called only when neither the new nor the old label exists; a null return only skips the
     * success log.
     */
    protected abstract Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers);

    /**
     * The result is stored on the alert and compared with the existing issue's title to decide
     * whether an update is needed.
     */
    protected abstract String getIssueTitle(T lorleRixIssue);

    /**
     * False marks the alert as ignored: no issue is created or updated for it, and an open issue
     * with the same identifier is closed.
     */
    protected abstract boolean shouldOpenIssue(LogContext logContext, T lorleRixIssue, IssueSettings issueSettings);

    /**
     * Must use the same keys as getLorleRixIssues. A key may map to several issues; the first is
     * the one matched and updated, while all of them are checked for closing and duplicates.
     */
    protected abstract Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken,
                                                                     ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName);

    /**
     * Keys must match those of getExistingScmIssues, since matching, closing and duplicate
     * detection all rely on key equality.
     */
    protected abstract Map<String, T> getLorleRixIssues(LogContext logContext, String scmAccessToken,
                                                           RepositorySettings repoSettings, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                           boolean isBaseBranch, List<LorleRixScanResults> scanResultsByBranch,
                                                           String wssUrl, String wssUserKey, String orgToken);

    /**
     * Comment attached when an issue is closed because its alert is gone or ignored.
     */
    protected abstract String getIssueClosedComment();

    /**
     * Comment attached only when an existing closed issue is reopened during the sync.
     */
    protected abstract String getIssueReopenedComment();

    /**
     * Selects the project attribute that receives the published-issue total in
     * logAndCollectMetric.
     */
    protected abstract EntityAttributeType getStatisticsEntityAttributeType();

    /**
     * Must be true, together with GitHub and a configured repo name, for issues to go to a
     * separate issue repo.
     */
    protected abstract boolean doesSupportIssueRepo();

    /**
     * No-op by default; called with the source repo identifiers after a sync that changed issues
     * and after duplicates are closed.
     */
    protected void clearCache(LogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers) {
    }

    protected Label createIssueRepoOriginLabel(final LogContext logContext, final String scmAccessToken,
                                               final ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
        // Extension point: subclasses may override how the origin label is created; by default it
        // is delegated to the SCM service.
        return scmService.createIssueRepoOriginLabel(logContext, scmAccessToken, scmIssueRepoIdentifiers, issueRepoOriginLabel);
    }
    /**
     * Ensures the current type label exists. If it is already present nothing happens; otherwise
     * an existing old label is renamed, and only when neither exists is a new label created by the
     * subclass.
     */
    protected void createLabelIfNotExist(final LogContext logContext, final String scmAccessToken,
                                         final ScmRepoIdentifiers scmRepoIdentifiers) {
        String oldIssueLabelName = getOldLabelName();
        String newIssueLabelName = getNewLabelName();

        // Checked first so a repo that already has the new label is never renamed or given a
        // second label.
        if (scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, newIssueLabelName)) {
            return;
        }
        if(scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, oldIssueLabelName)) {
            logger.info(logContext, "Renaming label \"" + oldIssueLabelName + "\" to \"" + newIssueLabelName + "\"");
            // Renaming, rather than creating, keeps the label on issues that already carry the old
            // name.
            scmService.renameLabel(logContext, scmAccessToken, scmRepoIdentifiers, oldIssueLabelName, newIssueLabelName);
        }
        else {
            logger.warn(logContext, "Label `" + newIssueLabelName + "` does not exist, creating it...");
            Label label = createLabel(logContext, scmAccessToken, scmRepoIdentifiers);
            if (label != null) {
                logger.info(logContext, "Label `" + newIssueLabelName + "` created successfully");
            }
        }
    }

    /**
     * Creates a user-supplied label only when missing; a null result is logged as nothing more
     * than a missing success message.
     */
    protected void createCustomLabelIfNotExist(final LogContext logContext, final String scmAccessToken,
                                               final ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
        if (!scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, labelName)) {
            logger.warn(logContext, "Custom Label `" + labelName + "` does not exist, creating it...");
            Label label = scmService.createLabel(logContext, scmAccessToken, scmRepoIdentifiers, labelName);
            if (label != null) {
                logger.info(logContext, "Custom Label `" + labelName + "` created successfully");
            }
        }
    }

    /**
     * Same check-then-create shape as the custom label method, but creation goes through the
     * overridable createIssueRepoOriginLabel.
     */
    protected void createIssueRepoOriginLabelIfNotExist(final LogContext logContext, final String scmAccessToken,
                                                        final ScmRepoIdentifiers scmIssueRepoIdentifiers,
                                                        String originRepoLabel) {
        if (!scmService.isLabelExist(logContext, scmAccessToken, scmIssueRepoIdentifiers, originRepoLabel)) {
            logger.info(logContext, "IssueRepo label `" + originRepoLabel + "` does not exist. creating it...");
            Label label = createIssueRepoOriginLabel(logContext, scmAccessToken, scmIssueRepoIdentifiers, originRepoLabel);
            if (label != null) {
                logger.info(logContext, "IssueRepo label `" + originRepoLabel + "` created successfully");
            }
        }
    }

    /**
     * Compares the latest white source scan results to existing scm alerts and opens/closes issues accordingly.
     * @param logContext logging context
     * @param scmAccessToken scm token
     * @param scmRepoIdentifiers identifiers of repo to sync
     * @param lorleRixIssues Aggregated dependency issues
     * @param existingScmIssues Existing issues in the scm account/repo
     * @param repoSettings repository settings
     * @return creation/deletion/skip summary
     */
    protected ScmIssueSyncSummary syncRepoIssues(final LogContext logContext, final String scmAccessToken,
                                                 final ScmRepoIdentifiers scmRepoIdentifiers,
                                                 final Map<String, T> lorleRixIssues,
                                                 final Map<String, List<Issue>> existingScmIssues,
                                                 String commitUrl, boolean isExistingUser,
                                                 RepositorySettings repoSettings, String originRepoLabelName, String branchName) {
        // Accumulates totals and error counts for created, updated, skipped, closed and ignored
        // items; duplicates are added later by removeDuplicateScmIssues.
        ScmIssueSyncSummary scmIssueSyncSummary = new ScmIssueSyncSummary();
        IssueSettings issueSettings = repoSettings.getIssueSettings();
        boolean confidential = issueSettings.isOpenConfidentialIssues();
        // Alerts rejected by shouldOpenIssue; the close pass below uses this to close their open
        // issues even though they are still in lorleRixIssues.
        Map<String, T> issuesIgnoredBySettings = new HashMap<>();
        // Assignees rejected by the SCM are removed from this list during the loop, so later
        // requests in the same run leave them out.
        List<String> validAssignees = issueSettings.getAssignees();
        List<String> customLabels = issueSettings.getCustomLabels();

        // Blank labels and labels that collide with a built-in type label are dropped; the
        // comparison uses the same normalization as the constructor. toList needs Java 16 or
        // later.
        List<String> validCustomLabels = customLabels.stream().filter(label -> StringUtils.isNotBlankOrWhitespace(label)
                && !blackListedCustomLabels.contains(label.toLowerCase().replace(" ", ""))).toList();
        // Created up front so that every create and update request below can reference them.
        for (String label : validCustomLabels) {
            createCustomLabelIfNotExist(logContext, scmAccessToken, scmRepoIdentifiers, label);
        }

        // For each of the last base branch report, open new issues or update existing issues
        for (Map.Entry<String, T> lorleRixIssueEntry : lorleRixIssues.entrySet()) {
            String issueIdentifier = lorleRixIssueEntry.getKey();
            T lorleRixIssue = lorleRixIssueEntry.getValue();

            // Ignored alerts are recorded before any SCM call, so they cost no API request or
            // pause.
            boolean shouldPublishIssue = shouldOpenIssue(logContext, lorleRixIssue, issueSettings);
            if (!shouldPublishIssue) {
                //This issue is being ignored by user settings, will not create or close
                issuesIgnoredBySettings.put(issueIdentifier, lorleRixIssue);
                scmIssueSyncSummary.getIgnoredLorleRixIssues().incrementTotal();
                continue;
            }

            // These flags are set on the alert before its title and markdown are built below.
            if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
                ((DependencyGroupedVulnerabilityIssue)lorleRixIssue).setEnableLeastVulnerablePackage(repoSettings.getLeastVulnerablePackageSettings().isEnabled());
                ((DependencyGroupedVulnerabilityIssue)lorleRixIssue).setLogContext(logContext);
            }
            String issueTitle = getIssueTitle(lorleRixIssue);
            // Stored on the alert so the title used for comparison and the one sent to the SCM are
            // the same.
            lorleRixIssue.setTitle(issueTitle);
            // Only the first issue listed under the identifier is considered here; any others are
            // handled by the close and duplicate passes.
            Issue existingScmIssue = getScmIssue(logContext, issueIdentifier, existingScmIssues);
            if (existingScmIssue != null) {
                //Issue exists in both LorleRix and the scm
                //Check if issue was closed manually or not - if not - aka autoclosed, should reopen
                String existingCommitUrl = getHeadCommitUrlFromIssueBody(logContext, existingScmIssue.getBody());
                // Closed state is told apart by title suffix. State "closed" with title "X -
                // autoclosed" is auto-closed; state "closed" with title "X" is manually closed;
                // any state starting with "open" sets neither.
                boolean manuallyClosed = !existingScmIssue.getState().startsWith("open") && !existingScmIssue.getTitle().endsWith(" - autoclosed");
                boolean autoClosed = !existingScmIssue.getState().startsWith("open") && existingScmIssue.getTitle().endsWith(" - autoclosed");
                // Auto-closed issues always reopen; manually closed ones reopen only for SAST
                // alerts, so other alert types stay closed when a user closed them.
                boolean reopenClosedIssue = autoClosed || (manuallyClosed && lorleRixIssue instanceof SastIssue);
                //Check if body or title was updated, to decide if need to update it in scm
                String issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue, existingCommitUrl, isExistingUser);
                boolean shouldUpdateIssue = shouldUpdateIssue(logContext, existingScmIssue, issueTitle, issueBody);

                // Skipped issues are counted separately and still count toward the published total
                // in logAndCollectMetric.
                if(!shouldUpdateIssue && !reopenClosedIssue) {
                    //Nothing to update and the issue should not be reopened - skip
                    logger.info(logContext, "Issue creation skipped - already exists. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getSkippedExisting().incrementTotal();
                    continue;
                }

                //Either reopen, update title/body or both
                String comment = reopenClosedIssue ? getIssueReopenedComment() : null;
                // The existing labels are carried over so an update does not drop labels already
                // on the issue; the type label is added if absent.
                IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, validAssignees,
                        issueTitle, issueBody, confidential, reopenClosedIssue, comment, existingScmIssue.getLabels());
                issueRequestParams.setClosedManually(manuallyClosed);
                //Keep the Azure DevOps specific fields of the existing issue
                issueRequestParams.setAzdoDevelopmentProcess(existingScmIssue.getAzdoDevelopmentProcess());
                // Copied so the update request matches the existing issue's Azure DevOps process
                // and type-change flag; the type-change flag alone also forces an update in
                // shouldUpdateIssue.
                issueRequestParams.setShouldChangeIssueType(existingScmIssue.isShouldChangeIssueType());
                // Adds each custom label missing from the issue without creating duplicates, for
                // example [bug] plus [team-a, bug] gives [bug, team-a].
                for (String label : validCustomLabels) {
                    if (!issueRequestParams.getLabels().contains(label)) {
                        issueRequestParams.getLabels().add(label);
                    }
                }
                // The getter is called again inside the lambda, once per label; subclasses must
                // return the same value on each call.
                if(getLabelToRemoveOnPublish() != null) {
                    issueRequestParams.getLabels().removeIf(l -> l.trim().equalsIgnoreCase(getLabelToRemoveOnPublish()));
                }

                // The key of the returned pair is treated as the set of assignees the SCM
                // rejected; the value is the updated issue, or null on failure.
                Pair<Set<String>, Issue> updatePair = scmService.updateIssue(logContext, scmAccessToken, existingScmIssue.getNumber(), issueRequestParams);
                Set<String> assigneeBlacklist = updatePair.getKey();
                //if any assignees were rejected, mark them so we can avoid using them in future API calls
                for (String assignee : assigneeBlacklist) {
                    validAssignees.remove(assignee);
                    logger.warn(logContext, "There was a problem with issue assignee username '" + assignee +
                            "'. Please ensure this user has proper permissions to the repo "
                            + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
                }
                Issue updatedIssue = updatePair.getValue();
                // A failed update is counted as an error but the loop goes on, and the pause below
                // still runs.
                if (updatedIssue == null) {
                    logger.error(logContext, "Failed to update issue. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementErrors();
                } else {
                    logger.info(logContext, "Existing issue body and/or title updated. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementTotal();
                }
                // Sleeps after every update attempt, successful or not, to space out SCM API
                // calls.
                pauseBetweenApiCalls();

            } else {
                //Must open a new issue
                String issueBody;
                // A markdown failure on a new alert skips it without touching any counter and
                // without a pause.
                try {
                    // Uses the current commitUrl because there is no earlier body to take a link
                    // from.
                    issueBody = scmService.createIssueMarkdown(logContext, lorleRixIssue, commitUrl, isExistingUser);
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to create issue markdown! issueIdentifier: " + issueIdentifier, ex);
                    continue;
                }
                List<Label> labelList = null;
                // Set only when issues go to a separate issue repo, so the new issue can be traced
                // to its source repo.
                if (StringUtils.isNotBlankOrWhitespace(originRepoLabelName)) {//set up the label with origin repo name
                    Label originRepoLabel = new Label();
                    originRepoLabel.setName(originRepoLabelName);
                    labelList = new ArrayList<>();
                    labelList.add(originRepoLabel);
                }
                // A new issue is never marked as reopened and carries no comment; labels start as
                // the origin label, if any, plus the type label.
                IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, validAssignees,
                        issueTitle, issueBody, confidential, false,
                        null, labelList);
                // Custom labels are appended without a duplicate check, since a new issue's label
                // list holds only the origin and type labels at this point.
                issueRequestParams.getLabels().addAll(validCustomLabels);
                // Same pair contract as the update call: rejected assignees as the key, created
                // issue or null as the value.
                Pair<Set<String>, Issue> createPair = scmService.createIssue(logContext, scmAccessToken, issueRequestParams);
                Set<String> assigneeBlacklist = createPair.getKey();
                //if any assignees were rejected, mark them so we can avoid using them in future API calls
                for (String assignee : assigneeBlacklist) {
                    validAssignees.remove(assignee);
                    logger.warn(logContext, "There was a problem with issue assignee username '" + assignee +
                            "'. Please ensure this user has proper permissions to the repo "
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
                // Runs after every create attempt, so with the 1200 ms default, 50 new alerts add
                // about one minute.
                pauseBetweenApiCalls();
            }
        }

        //Close any existing scm issues to ones that don't exist in wss alerts anymore
        if (repoSettings.getScanSettings().getBaseBranches() != null) {
            // Every issue under each identifier is checked, not only the first one matched above.
            for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
                String issueIdentifier = issueEntry.getKey();
                for (Issue existingScmIssue : issueEntry.getValue()) {
                    boolean shouldCloseIssue = shouldCloseIssue(issueIdentifier, existingScmIssue, lorleRixIssues, issuesIgnoredBySettings, repoSettings, branchName);
                    if (!shouldCloseIssue) {
                        continue;
                    }
                    // The existing title, body and labels are resent with the close comment, and
                    // the assignee list from the settings is used.
                    IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, issueSettings.getAssignees(),
                            existingScmIssue.getTitle(), existingScmIssue.getBody(), confidential,
                            false, getIssueClosedComment(), existingScmIssue.getLabels());
                    // A null result is treated as a failed close; the issue then stays in its
                    // current state until a later run.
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
        // Duplicates are still zero here; publishIssues adds them through
        // removeDuplicateScmIssues.
        return scmIssueSyncSummary;
    }

    /**
     * For each identifier, keeps the first open issue in list order and closes every later open
     * one with a comment pointing to it. For example, [#5 closed, #7 open, #9 open] keeps #7 and
     * closes #9 with a comment ending "#7".
     */
    private void removeDuplicateScmIssues(LogContext logContext, String scmAccessToken,
                                          ScmRepoIdentifiers scmRepoIdentifiers, Map<String, List<Issue>> existingScmIssues,
                                          ScmIssueSyncSummary scmIssueSyncSummary) {
        for (List<Issue> scmIssues : existingScmIssues.values()) {
            // A single issue or an empty list cannot contain duplicates.
            if (scmIssues.size() <= 1) {
                continue;
            }
            Issue openIssue = null;
            for (Issue scmIssue : scmIssues) {
                // Closed issues are neither kept nor closed again; only open ones take part.
                if (!scmIssue.getState().startsWith("open")) {
                    continue;
                }
                if (openIssue == null) {
                    openIssue = scmIssue;
                    continue;
                }
                // close duplicate issue
                String issueComment = CLOSED_DUPLICATE_ISSUE_COMMENT_MARKDOWN + openIssue.getNumber();
                // No assignees are sent and confidential is false for the duplicate close; the
                // existing labels are kept and the type label is added.
                IssueRequestParams issueRequestParams = createIssueParams(scmRepoIdentifiers, null,
                        scmIssue.getTitle(), scmIssue.getBody(), false,
                        false, issueComment, scmIssue.getLabels());
                Issue closedIssue = scmService.closeIssue(logContext, scmAccessToken, scmIssue.getNumber(), issueRequestParams);
                if (closedIssue == null) {
                    logger.error(logContext, "Failed to close duplicate issue. Title: " + scmIssue.getTitle());
                    scmIssueSyncSummary.getDuplicates().incrementErrors();
                } else {
                    logger.info(logContext, "Closed duplicate issue. Title: " + closedIssue.getTitle());
                    scmIssueSyncSummary.getDuplicates().incrementTotal();
                }
                pauseBetweenApiCalls();
            }
        }
    }

    /**
     * Check whether an existing open scm issue should be updated
     * @param logContext logging context
     * @param existingScmIssue the current scm implementation of the issue
     * @param newTitle Most up to date white source issue title
     * @param newBody Most up to date white source issue body
     * @return true if needs update
     */
    protected boolean shouldUpdateIssue(LogContext logContext, Issue existingScmIssue, String newTitle, String newBody) {

        // Returns true when the type-change flag is set. Otherwise the issue must be open or end
        // with " - autoclosed", and then either the title differs (this check is skipped on
        // Bitbucket) or the bodies differ. For example, an open issue whose title matches but
        // whose body text changed returns true; a manually closed issue returns false unless the
        // flag is set.
        return existingScmIssue.isShouldChangeIssueType() || ((existingScmIssue.getState().startsWith("open") || existingScmIssue.getTitle().endsWith(" - autoclosed"))
                && ((scmService.getScmType() != ScmType.BITBUCKET && !newTitle.equals(existingScmIssue.getTitle()))
                || (!compareIssueBody(logContext, newBody, existingScmIssue.getBody()))));

    }

    /**
     * Returns true only when both bodies are non-null and equal after cleaning; a null on either
     * side counts as a difference, so shouldUpdateIssue treats it as needing an update.
     */
    private boolean compareIssueBody(LogContext logContext, String newBody, String oldBody) {
        if (newBody == null) {
            logger.warn(logContext, "Issue new body is null");
            return false;
        }
        if (oldBody == null) {
            logger.warn(logContext, "Issue old body is null");
            return false;
        }
        String cleanOldBody = cleanString(logContext, oldBody);
        String cleanNewBody = cleanString(logContext, newBody);
        return cleanNewBody.equals(cleanOldBody);
    }

    /**
     * Cleaning applies only on Azure DevOps; for other SCMs the string is compared exactly as
     * stored.
     */
    private String cleanString(LogContext logContext, String str) {
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            // drop quotes, spaces, semicolons and HTML comments before comparing
            return str.replaceAll("[\"' ;]", "")
                    .replaceAll("<!--[^>]*-->", "")
                    .trim();
        } else return str;
    }

    /**
     * Scan markdown to extract commit url
     * @param logContext logging context
     * @param issueBody markdown to scan
     * @return found url, or null
     */
    private String getHeadCommitUrlFromIssueBody(LogContext logContext, String issueBody) {
        // Any failure is logged and gives null, just like a missing marker, so the update then
        // proceeds without a commit link.
        try {
            if (issueBody == null) {
                return null;
            }
            Matcher matcher = HEAD_COMMIT_URL_PATTERN.matcher(issueBody);
            if (!matcher.find()) {
                return null;
            }
            return matcher.group(1);

        } catch (Exception ex) {
            logger.error(logContext, "Failed to extract commit url from issue body", ex);
            return null;
        }
    }

    /**
     * Get the alert match within existing scm issues
     * @param logContext logging context
     * @param existingScmIssues All existing scm issues
     * @return The existing matching scm issue, or null
     */
    protected Issue getScmIssue(LogContext logContext, String issueIdentifier,
                                Map<String, List<Issue>> existingScmIssues) {
        if (existingScmIssues.containsKey(issueIdentifier)) {
            logger.info(logContext, "Issue exists in scm. issueIdentifier: " + issueIdentifier);
            // When several issues share the identifier, the first one in the list is returned; the
            // map is expected not to hold an empty list for a present key.
            return existingScmIssues.get(issueIdentifier).get(0);

        } else {
            return null;
        }
    }

    /**
     * Prepare parameters object for various methods for updating/creating/closing existing scm issues
     * @param scmRepoIdentifiers source repo details
     * @param reopen true if reopening existing scm issue
     * @param comment if closing/reopening existing scm issue
     * @return The issue parameters object
     */
    protected IssueRequestParams createIssueParams(ScmRepoIdentifiers scmRepoIdentifiers,
                                                   List<String> assignees, String issueTitle,
                                                   String alertMessage, boolean confidential, boolean reopen, String comment, List<Label> existingLabels) {
        // Shared builder for create, update, close and duplicate-close requests; only the
        // arguments differ between them.
        IssueRequestParams params = new IssueRequestParams();

        params.setCollectionId(scmRepoIdentifiers.getCollectionId());
        params.setOwner(scmRepoIdentifiers.getOwnerName());
        params.setOwnerId(scmRepoIdentifiers.getOwnerId());
        params.setRepository(scmRepoIdentifiers.getRepoName());
        // Duplicate closes pass null, so no assignees are added.
        if (assignees != null) {
            params.getAssignees().addAll(assignees);
        }
        params.setIssueBody(alertMessage);
        params.setTitle(issueTitle);
        // Built as a new list each time; the type label is appended only if absent. For example,
        // existing [bug, old] with type label N gives [bug, old, N], while [N] stays [N].
        List<String> labelsParam = new ArrayList<>();

        if (existingLabels != null) {
            List<String> existingLabelStrings = existingLabels.stream().map(Label::getName).collect(Collectors.toList());
            labelsParam.addAll(existingLabelStrings);
        }
        if (!labelsParam.contains(getNewLabelName())) {
            labelsParam.add(getNewLabelName());
        }
        params.setLabels(labelsParam);
        // The reopen flag and comment are set as passed, so a plain update gets reopen false and a
        // null comment.
        params.setConfidential(confidential);
        params.setReopened(reopen);
        params.setComment(comment);
        return params;
    }

    /**
     * Check whether an existing open scm issue should be closed
     * @param existingScmIssue The scm issue
     * @param lorleRixIssues The new issues from current scan
     * @param issuesIgnoredBySettings Which issues are marked as ignored due to repo settings
     * @return true if should be closed
     */
    private boolean shouldCloseIssue(String issueIdentifier, Issue existingScmIssue, Map<String, T> lorleRixIssues,
                                     Map<String, T> issuesIgnoredBySettings, RepositorySettings repoSettings, String branchName) {
        // Closes only open issues whose identifier is either missing from this run's alerts or was
        // ignored by settings; the last two parameters do not affect the result.
        boolean isOpen = existingScmIssue.getState().startsWith("open");
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        return isOpen && (!isCurrentlyProcessed || issuesIgnoredBySettings.containsKey(issueIdentifier));
    }

    protected void pauseBetweenApiCalls() {
        try {
            // Runs on the calling thread, so each API call in syncRepoIssues and the duplicate
            // pass blocks for the full pause.
            Thread.sleep(issueCreationPause);
        } catch (Exception ex) {
            // A failed sleep is only logged, and the sync continues without waiting.
            logger.warn("pauseBetweenApiCalls (" + issueCreationPause + "ms) failed!", ex);
        }
    }

    /**
     * Writes one semicolon-separated summary line, sends it as a metric, and stores the count of
     * published issues on the project.
     */
    private void logAndCollectMetric(LogContext logContext, String wssUrl, String wssUserKey, String projectToken, ScmIssueSyncSummary syncSummary) {

        // Key order is fixed, for example
        // "CREATED_ISSUES=2;IGNORED_ALERTS=1;...;ERROR_UPDATING_ISSUES=0". IGNORED_ISSUES reports
        // the skipped-existing count.
        String logMessage = "CREATED_ISSUES=" + syncSummary.getCreated().getTotal() +
                ";IGNORED_ALERTS=" + syncSummary.getIgnoredLorleRixIssues().getTotal() +
                ";IGNORED_ISSUES=" + syncSummary.getSkippedExisting().getTotal() +
                ";CLOSED_ISSUES=" + syncSummary.getClosed().getTotal() +
                ";CLOSED_DUPLICATE_ISSUES=" + syncSummary.getDuplicates().getTotal() +
                ";UPDATED_ISSUES=" + syncSummary.getUpdated().getTotal() +
                ";ERROR_CREATING_ISSUES=" + syncSummary.getCreated().getErrors() +
                ";ERROR_CLOSING_ISSUES=" + syncSummary.getClosed().getErrors() +
                ";ERROR_CLOSING_DUPLICATE_ISSUES=" + syncSummary.getDuplicates().getErrors() +
                ";ERROR_UPDATING_ISSUES=" + syncSummary.getUpdated().getErrors();

        logger.info(logContext, logMessage);

        try {
            // If logContext is not an ApplicationLogContext, the cast throws and the metric is
            // dropped silently by the empty catch.
            ApplicationLogContext ctx = (ApplicationLogContext) logContext;
            String extraIdentifiers = "ORG=" + ctx.getOrg() + ";PRODUCT_NAME=" + ctx.getProductName() +
                    ";PROJECT_NAME=" + ctx.getProjectName() + ";OWNER=" + ctx.getOwner() + ";REPO=" + ctx.getRepo();
            // Any failure in metric collection is swallowed, so it never affects the publish
            // result or the statistic below.
            organizationService.collectMetric(ctx, wssUrl, wssUserKey, null, logMessage, ctx.getOrgToken(), extraIdentifiers);
        } catch (Exception ignored) {}

        // Save the total published issues
        EntityAttributeType entityAttributeType = getStatisticsEntityAttributeType();
        // Without a project token the statistic is not saved, but the log line and metric are
        // still sent.
        if (projectToken != null) {
            try {
                // Counts issues that exist and stay live after the sync: 3 created, 2 updated and
                // 5 skipped give 10. Closed and duplicate issues are not included.
                int totalIssues = syncSummary.getCreated().getTotal() + syncSummary.getUpdated().getTotal() + syncSummary.getSkippedExisting().getTotal();
                projectService.setSingleEntityAttribute(logContext, wssUrl,
                        wssUserKey, projectToken, entityAttributeType, Integer.toString(totalIssues));

            } catch (Exception ex) {
                // Logged only; the failure does not reach publishIssues.
                logger.error(logContext, "Failed to save issue publisher entity attribute", ex);
            }
        }
    }

    private boolean shouldClearCache(ScmIssueSyncSummary syncSummary) {
        // Skipped, ignored and duplicate counts do not trigger clearing here; duplicates get their
        // own check in publishIssues.
        return syncSummary.getClosed().getTotal() > 0 || syncSummary.getCreated().getTotal() > 0 || syncSummary.getUpdated().getTotal() > 0;
    }

}
