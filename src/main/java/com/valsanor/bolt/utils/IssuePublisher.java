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
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * This class syncs scan alerts to SCM issues. Subclasses supply label names, titles, filters and
 * the lookup of alerts and existing issues. Both maps must use the same identifier strings, since
 * matching is done by key.
 */
public abstract class IssuePublisher<T extends LorleRixIssue> {

    /**
     * The kept issue's number is appended to this text.
     */
    protected static final String CLOSED_DUPLICATE_ISSUE_COMMENT_MARKDOWN = ":information_source: This issue was automatically closed by Mend because it is a duplicate of an existing issue: #";

    /**
     * The capture is the href of an anchor on the same line as "Found in HEAD commit:". '.' does
     * not cross newlines, and the greedy '.*' picks the last such anchor on that line when there
     * are several.
     */
    private static Pattern HEAD_COMMIT_URL_PATTERN = Pattern.compile("Found in HEAD commit:.*<a href=\"([^\"]*)\">");
    /**
     * Pause settings are in milliseconds because they are passed to Thread.sleep. The default 1200
     * waits 1.2 s after each API call of that kind.
     */
    private static final String ISSUE_CREATION_PAUSE = "issue.createion.pause";
    private static final int ISSUE_CREATION_PAUSE_DEFAULT_VALUE = 1200;
    private static final String ISSUE_UPDATE_PAUSE = "issue.update.pause";
    private static final int ISSUE_UPDATE_PAUSE_DEFAULT_VALUE = 1200;
    private static final String ISSUE_UPDATE_CONCURRENCY = "issue.update.concurrency";
    private static final int ISSUE_UPDATE_CONCURRENCY_DEFAULT_VALUE = 1;

    protected Logger logger;
    protected ScmService scmService;
    protected OrganizationService organizationService;
    protected ProjectService projectService;
    /**
     * Mend label names are kept lowercased with spaces removed, so custom labels can be checked
     * against them in the same form.
     */
    protected Set<String> blackListedCustomLabels;

    protected int issueCreationPause;
    protected int issueUpdatePause;
    protected int issueUpdateConcurrency;

    public IssuePublisher(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(IssuePublisher.class);
        this.scmService = ioc.get(ScmService.class);
        this.organizationService = ioc.get(OrganizationService.class);
        this.projectService = ioc.get(ProjectService.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.issueCreationPause = config.getInt(ISSUE_CREATION_PAUSE, ISSUE_CREATION_PAUSE_DEFAULT_VALUE);
        this.issueUpdatePause = config.getInt(ISSUE_UPDATE_PAUSE, ISSUE_UPDATE_PAUSE_DEFAULT_VALUE);
        // The value is clamped to at least 1, so a zero or negative setting still gives one
        // worker.
        this.issueUpdateConcurrency = Math.max(1, config.getInt(ISSUE_UPDATE_CONCURRENCY, ISSUE_UPDATE_CONCURRENCY_DEFAULT_VALUE));

        //create blacklist of labels. it is not allowed to add labels with the same name to the labels added from Mend
        this.blackListedCustomLabels = new HashSet<>();

        // Blacklist entries are lowercased with spaces removed, for example "My Label" becomes
        // "mylabel". Custom labels are normalized the same way before lookup, so casing and
        // spacing variants of Mend label names are rejected too. Names that are null are skipped.
        if (scmService.getNewSecurityVulnerabilityLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getNewSecurityVulnerabilityLabelName().toLowerCase().replace(" ", ""));
        }

        if (scmService.getSecurityVulnerabilityLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getSecurityVulnerabilityLabelName().toLowerCase().replace(" ", ""));
        }

        if (scmService.getNewLicenseViolationLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getNewLicenseViolationLabelName().toLowerCase().replace(" ", ""));
        }

        if (scmService.getLicenseViolationLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getLicenseViolationLabelName().toLowerCase().replace(" ", ""));
        }

        if (scmService.getNewIaCViolationLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getNewIaCViolationLabelName().toLowerCase().replace(" ", ""));
        }

        if (scmService.getIaCViolationLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getIaCViolationLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewConfigErrorLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getNewConfigErrorLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getConfigErrorLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getConfigErrorLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getNewMaintenanceNoticeLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getNewMaintenanceNoticeLabelName().toLowerCase().replace(" ", ""));
        }
        if (scmService.getMaintenanceNoticeLabelName() != null) {
            this.blackListedCustomLabels.add(this.scmService.getMaintenanceNoticeLabelName().toLowerCase().replace(" ", ""));
        }
    }

    /**
     * Publish issues
     *
     * @param logContext                - logging information
     * @param scmAccessTokenSupplier    - function for getting the scm access token
     * @param scmRepoBranchIdentifiers  - Scm identifiers (from organization service)
     * @param scanResultsByBranch       - list of scan results per each base branch
     * @param isBaseBranch              - True if we are scanning the base branch itself ( for percentage splitting )
     * @param isExistingUser            - true if the user existed before Mend App installation
     * @param commitUrl                 - URL of the head commit ( for comments )
     * @param wssUrl                    - URL of the LorleRix server
     * @param wssUserKey                - user key of the LorleRix server
     * @param projectToken              - Project token ( for updating the project with the
     *                                    number of created, updated and existing issues )
     * @param repoSettings              - Repository settings
     * @return - issues map<key, WSS object that created that issue>
     */
    public Map<String, T> publishIssues(LogContext logContext,
                                        Supplier<String> scmAccessTokenSupplier,
                                        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                        List<LorleRixScanResults> scanResultsByBranch,
                                        boolean isBaseBranch,
                                        boolean isExistingUser,
                                        String commitUrl,
                                        String wssUrl,
                                        String wssUserKey,
                                        String projectToken,
                                        RepositorySettings repoSettings) {

        // No org token or issue repository is passed. If an issue repo name is configured, it is
        // looked up by name.
        return publishIssues(logContext, scmAccessTokenSupplier, scmRepoBranchIdentifiers,
                scanResultsByBranch, isBaseBranch, isExistingUser, commitUrl, wssUrl, wssUserKey, projectToken, repoSettings, null, null);
    }

    /**
     * Publish issues
     *
     * @param logContext               - logging information
     * @param scmAccessTokenSupplier   - function for getting the scm access token
     * @param scmRepoBranchIdentifiers - Scm identifiers (from organization service)
     * @param scanResultsByBranch      - list of scan results per each base branch
     * @param isBaseBranch             - True if we are scanning the base branch itself ( for percentage splitting )
     * @param isExistingUser           - true if the user existed before Mend App installation
     * @param commitUrl                - URL of the head commit ( for comments )
     * @param wssUrl                   - URL of the LorleRix server
     * @param wssUserKey               - user key of the LorleRix server
     * @param projectToken             - Project token ( for updating the project with the
     *                                 number of created, updated and existing issues )
     * @param repoSettings             - Repository settings
     * @param orgToken                 - Organization token
     * @param issueRepo                - Github repository for issues (may be null)
     * @return - issues map<key, WSS object that created that issue>
     */
    public Map<String, T> publishIssues(LogContext logContext,
                                        Supplier<String> scmAccessTokenSupplier,
                                        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                        List<LorleRixScanResults> scanResultsByBranch,
                                        boolean isBaseBranch,
                                        boolean isExistingUser,
                                        String commitUrl,
                                        String wssUrl,
                                        String wssUserKey,
                                        String projectToken,
                                        RepositorySettings repoSettings,
                                        String orgToken,
                                        Repository issueRepo) {

        // This token is used only for the setup steps below. Sync and duplicate handling fetch
        // their own.
        String scmAccessToken = scmAccessTokenSupplier.get();

        ScmRepoBranchIdentifiers issueRepoIdentifiers = scmRepoBranchIdentifiers;
        String originRepoLabelName = null;

        // Check if issue repo is available for this scm, and enabled in the settings
        if (doesSupportIssueRepo() && ScmType.GITHUB.equals(this.scmService.getScmType()) && StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            // Get the configured repo
            if (issueRepo == null) {
                // The caller may pass the repository to skip this lookup. The lookup keeps the
                // owner from the scanned repo identifiers and swaps only the repo name.
                issueRepo = this.scmService.getRepository(logContext, scmAccessToken, issueRepoIdentifiers.withRepoName(issueRepoName));
            }

            // Set issue repo identifiers
            if (issueRepo != null) {
                issueRepoIdentifiers = ScmRepoBranchIdentifiers.fromRepo(issueRepo);
                // Issues from several repositories share the issue repo, so each one carries a
                // label naming its source. For example, repo "api" yields "origin-api". The same
                // name scopes the lookup of existing issues.
                originRepoLabelName = "origin-" + scmRepoBranchIdentifiers.getRepoName();

                // Check if issuerepo-origin label exists and create it if it doesn't
                createIssueRepoOriginLabelIfNotExist(logContext, scmAccessToken, issueRepoIdentifiers, originRepoLabelName);
            } else {
                // When the configured repo is not found, issues go to the scanned repository
                // itself and no origin label is used.
                this.logger.error(logContext, "Issue Repo is configured, but we can't find a configured repo in the organization with the name: " + issueRepoName);
            }
        }

        createLabelIfNotExist(logContext, scmAccessToken, issueRepoIdentifiers);

        // get a map of issue identifiers and existing scm issue objects
        Map<String, List<Issue>> existingScmIssues = this.getExistingScmIssues(logContext, scmAccessToken, issueRepoIdentifiers, originRepoLabelName);

        // Alerts are collected for the scanned repository, even when issues are published to a
        // separate issue repository.
        Map<String, T> lorleRixIssues = this.getLorleRixIssues(logContext, scmAccessToken, repoSettings,
                scmRepoBranchIdentifiers, isBaseBranch, scanResultsByBranch, wssUrl, wssUserKey, orgToken);

        this.logger.info(logContext, "Found " + lorleRixIssues.size() + " unique alerts in " + scanResultsByBranch.size() + " base branches");

        // The supplier is passed on so each API call fetches the token again instead of reusing
        // the one read at the start.
        ScmIssueSyncSummary scmIssueSyncSummary = this.syncRepoIssues(logContext, scmAccessTokenSupplier, issueRepoIdentifiers,
                lorleRixIssues, existingScmIssues, commitUrl, isExistingUser, repoSettings, originRepoLabelName, scmRepoBranchIdentifiers.getBranchName());

        // we may have made changes to cached issue collections, so we explicitly clear the cache
        if (shouldClearCache(scmIssueSyncSummary)) {
            this.clearCache(logContext, scmRepoBranchIdentifiers);
        }

        // check for duplicates after creating/closing/updating issues, and remove duplicates
        Map<String, List<Issue>> existingScmIssuesAfterSync = this.getExistingScmIssues(logContext, scmAccessTokenSupplier.get(), issueRepoIdentifiers, originRepoLabelName);
        this.removeDuplicateScmIssues(logContext, scmAccessTokenSupplier, issueRepoIdentifiers, existingScmIssuesAfterSync, scmIssueSyncSummary);

        // The total counts successful duplicate closes only, so the cache is cleared again only if
        // something was actually closed.
        if (scmIssueSyncSummary.getDuplicates().getTotal() > 0) {
            // we may have removed duplicate issues, so check if we need to clear cache again
            this.clearCache(logContext, scmRepoBranchIdentifiers);
        }

        this.logAndCollectMetric(logContext, wssUrl, wssUserKey, projectToken, scmIssueSyncSummary);

        return lorleRixIssues;
    }

    /**
     * The name of the label that needs to be renamed
     *
     * @return label name
     */
    protected abstract String getOldLabelName();

    /**
     * What is the final name of the label that will be created
     *
     * @return label name
     */
    protected abstract String getNewLabelName();
    /**
     * Get the label name to remove when updating an issue (optional)
     *
     * @return label name or null
     */
    protected String getLabelToRemoveOnPublish() {
        // Null means no label is removed when updating an issue.
        return null;
    }

    /**
     * Create the label according to the issue type
     *
     * @param logContext         - logging information
     * @param scmAccessToken     - scm token, needed for REST api calls
     * @param scmRepoIdentifiers - scm object identifiers
     * @return created label
     */
    protected abstract Label createLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers);

    /**
     * The title of the issue
     *
     * @param issue - issue object
     * @return issue title
     */
    protected abstract String getIssueTitle(T issue);

    /**
     * Check if we should open an issue, based on the repository settings
     *
     * @param logContext    - logging information
     * @param lorleRix   - Issue object
     * @param issueSettings - Repository settings
     * @return true if we should open this issue
     */
    protected abstract boolean shouldOpenIssue(LogContext logContext, T lorleRix, IssueSettings issueSettings);

    /**
     * Get existing issues from the scm, match them according to the issue type to unique identifiers
     *
     * @param logContext                - logging information
     * @param scmAccessToken            - scm token, needed for REST api calls
     * @param scmRepoBranchIdentifiers  - Scm identifiers (from organization service)
     * @param originRepoLabelName       - Origin repository label Name (If existing)
     * @return - map of unique identifiers and scm issues
     */
    protected abstract Map<String, List<Issue>> getExistingScmIssues(LogContext logContext, String scmAccessToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String originRepoLabelName);

    /**
     * This method will return the lorlerix issues we may want to open
     *
     * @param logContext               - logging information
     * @param scmAccessToken           - scm token, needed for REST api calls
     * @param repoSettings             - Repository settings
     * @param scmRepoBranchIdentifiers - Scm identifiers (from organization service)
     * @param isBaseBranch             - True if we are scanning the base branch itself ( for percentage splitting )
     * @param scanResultsByBranch      - list of scan results per each base branch
     * @param wssUrl                   - URL of the LorleRix server
     * @param wssUserKey               - user key of the LorleRix server
     * @param orgToken                 - Organization token
     * @return - map of unique identifiers and lorlerix issues
     */
    protected abstract Map<String, T> getLorleRixIssues(LogContext logContext,
                                                           String scmAccessToken,
                                                           RepositorySettings repoSettings,
                                                           ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
                                                           boolean isBaseBranch,
                                                           List<LorleRixScanResults> scanResultsByBranch,
                                                           String wssUrl,
                                                           String wssUserKey,
                                                           String orgToken);

    /**
     * What is the comment we should add when we want to close the issue
     *
     * @return comment string
     */
    protected abstract String getIssueClosedComment();

    /**
     * What is the comment we should add when we want to re-open the issue
     *
     * @return comment string
     */
    protected abstract String getIssueReopenedComment();

    /**
     * The enum for the statistics tracking how many open issues we publish each run
     *
     * @return enum value
     */
    protected abstract EntityAttributeType getStatisticsEntityAttributeType();

    /**
     * Indicates whether or not the type of issue that occurs in this class should be sent to a special issue repo, if enabled in settings
     *
     * @return - boolean, true if this type supports issue repo, false otherwise
     */
    protected abstract boolean doesSupportIssueRepo();

    /**
     * This hook does nothing by default. Subclasses that cache SCM issues override it.
     */
    protected void clearCache(LogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers) {

    }

    /**
     * This hook lets subclasses change how the origin label is created in the issue repo.
     */
    protected Label createIssueRepoOriginLabel(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String issueRepoOriginLabel) {
        return this.scmService.createIssueRepoOriginLabel(logContext, scmAccessToken, scmIssueRepoIdentifiers, issueRepoOriginLabel);
    }

    /**
     * If the new label already exists, nothing is done. Otherwise an existing old label is renamed
     * rather than replaced, and only when neither exists is a new one created.
     */
    protected void createLabelIfNotExist(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        String oldIssueLabelName = this.getOldLabelName();
        String newIssueLabelName = this.getNewLabelName();

        if (this.scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, newIssueLabelName)) {
            return;
        }

        if (this.scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, oldIssueLabelName)) {
            this.logger.info(logContext, "Renaming label \"" + oldIssueLabelName + "\" to \"" + newIssueLabelName + "\"");
            this.scmService.renameLabel(logContext, scmAccessToken, scmRepoIdentifiers, oldIssueLabelName, newIssueLabelName);
        } else {
            this.logger.warn(logContext, "Label `" + newIssueLabelName + "` does not exist, creating it...");
            Label label = this.createLabel(logContext, scmAccessToken, scmRepoIdentifiers);
            // A null label means creation failed. This is only reflected by the missing success
            // log, and publishing continues.
            if (label != null) {
                this.logger.info(logContext, "Label `" + newIssueLabelName + "` created successfully");
            }
        }
    }

    protected void createCustomLabelIfNotExist(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, String labelName) {
        if (!this.scmService.isLabelExist(logContext, scmAccessToken, scmRepoIdentifiers, labelName)) {
            this.logger.warn(logContext, "Custom Label `" + labelName + "` does not exist, creating it...");
            Label label = this.scmService.createLabel(logContext, scmAccessToken, scmRepoIdentifiers, labelName);
            if (label != null) {
                this.logger.info(logContext, "Custom Label `" + labelName + "` created successfully");
            }
        }
    }

    /**
     * Creation is skipped when the label already exists, so reruns do not duplicate it.
     */
    protected void createIssueRepoOriginLabelIfNotExist(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmIssueRepoIdentifiers, String originRepoLabel) {
        if (!this.scmService.isLabelExist(logContext, scmAccessToken, scmIssueRepoIdentifiers, originRepoLabel)) {
            this.logger.info(logContext, "IssueRepo label `" + originRepoLabel + "` does not exist. creating it...");
            Label label = this.createIssueRepoOriginLabel(logContext, scmAccessToken, scmIssueRepoIdentifiers, originRepoLabel);
            if (label != null) {
                this.logger.info(logContext, "IssueRepo label `" + originRepoLabel + "` created successfully");
            }
        }
    }

    /**
     * Open issues in scm according to what we found in lorlerix
     *
     * @param logContext          - logging information
     * @param scmAccessToken      - scm token, needed for REST api calls
     * @param scmRepoIdentifiers  - Scm identifiers (from organization service)
     * @param lorleRixIssues   - map of unique identifiers and lorlerix issues
     * @param existingScmIssues   - map of unique identifiers and scm issues
     * @param commitUrl           - URL of the head commit ( for comments )
     * @param isExistingUser      - true if the user existed before Mend App installation
     * @param repoSettings        - Repository settings
     * @param originRepoLabelName - Origin repository label Name (If exists)
     * @param branchName          - the Current branch Name
     * @return - summary object
     */
    protected ScmIssueSyncSummary syncRepoIssues(LogContext logContext,
                                                 Supplier<String> scmAccessToken,
                                                 ScmRepoIdentifiers scmRepoIdentifiers,
                                                 Map<String, T> lorleRixIssues,
                                                 Map<String, List<Issue>> existingScmIssues,
                                                 String commitUrl,
                                                 boolean isExistingUser,
                                                 RepositorySettings repoSettings,
                                                 String originRepoLabelName,
                                                 String branchName) {

        ScmIssueSyncSummary scmIssueSyncSummary = new ScmIssueSyncSummary();

        IssueSettings issueSettings = repoSettings.getIssueSettings();
        boolean confidential = issueSettings.isOpenConfidentialIssues();
        Map<String, T> issuesIgnoredBySettings = new HashMap<>();

        // This is the settings' own list, not a copy. Assignees rejected by the SCM are removed
        // from it so that later create and update calls in this run omit them. The closing step
        // reads the same list through issueSettings.getAssignees(), so it sees the pruned version.
        List<String> validAssignees = issueSettings.getAssignees();

        // create new custom labels if needed
        List<String> customLabels = issueSettings.getCustomLabels();

        // filter front end labels in settings and remove invalid ones
        // filtering backend labels that overlap or look like labels Mend uses
        List<String> validCustomLabels = customLabels.stream()
                .filter((label) -> StringUtils.isNotBlankOrWhitespace(label) &&
                        !this.blackListedCustomLabels.contains(label.toLowerCase().replace(" ", "")))
                .toList();

        // Custom labels are created before any issue is published so they already exist when
        // attached to created or updated issues.
        for (String label : validCustomLabels) {
            createCustomLabelIfNotExist(logContext, scmAccessToken.get(), scmRepoIdentifiers, label);
        }

        for (Map.Entry<String, T> lorleRixIssueEntry : lorleRixIssues.entrySet()) {
            String issueIdentifier = lorleRixIssueEntry.getKey();
            T lorleRixIssue = lorleRixIssueEntry.getValue();

            // check if we should open this type of issue according to settings
            boolean shouldPublishIssue = this.shouldOpenIssue(logContext, lorleRixIssue, issueSettings);
            // Filtered alerts are remembered so the closing pass below closes any issue opened for
            // them earlier, instead of treating them as still active.
            if (!shouldPublishIssue) {
                issuesIgnoredBySettings.put(issueIdentifier, lorleRixIssue);
                scmIssueSyncSummary.getIgnoredLorleRixIssues().incrementTotal();
                continue;
            }

            // These settings must be set before the title and markdown are built below, since both
            // read the issue object.
            if (lorleRixIssue instanceof DependencyGroupedVulnerabilityIssue) {
                ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).setEnableLeastVulnerablePackage(repoSettings.getLeastVulnerablePackageSettings().isEnabled());
                ((DependencyGroupedVulnerabilityIssue) lorleRixIssue).setLogContext(logContext);
            }

            String issueTitle = this.getIssueTitle(lorleRixIssue);
            lorleRixIssue.setTitle(issueTitle);

            // Only the first issue listed under the identifier is created or updated here. Extra
            // issues for the same identifier are left to removeDuplicateScmIssues after the sync.
            Issue existingScmIssue = this.getScmIssue(logContext, issueIdentifier, existingScmIssues);
            if (existingScmIssue != null) {

                // if we found an existing issue we may want to update it
                String existingCommitUrl = this.getHeadCommitUrlFromIssueBody(logContext, existingScmIssue.getBody());
                // An issue counts as manually closed when it is not open and its title lacks the "
                // - autoclosed" suffix, and as auto-closed when it is not open and has that
                // suffix. The title suffix is the only signal used to tell the two apart.
                boolean manuallyClosed = !existingScmIssue.getState().startsWith("open") && !existingScmIssue.getTitle().endsWith(" - autoclosed");
                boolean autoClosed = !existingScmIssue.getState().startsWith("open") && existingScmIssue.getTitle().endsWith(" - autoclosed");
                // Auto-closed issues are always reopened when the alert is found again. Manually
                // closed issues are reopened only for SAST findings. Other manually closed issues
                // stay closed and are touched only if shouldUpdateIssue requests a type change.
                boolean reopenClosedIssue = autoClosed || (manuallyClosed && lorleRixIssue instanceof SastIssue);
                // The body is rebuilt with the head commit URL already stored in the existing
                // issue rather than the current commitUrl. A new commit alone therefore does not
                // make the body differ and trigger an update.
                String issueBody = this.scmService.createIssueMarkdown(logContext, lorleRixIssue, existingCommitUrl, isExistingUser);
                boolean shouldUpdateIssue = shouldUpdateIssue(logContext, existingScmIssue, issueTitle, issueBody);

                if (!shouldUpdateIssue && !reopenClosedIssue) {
                    this.logger.info(logContext, "Issue creation skipped - already exists. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getSkippedExisting().incrementTotal();
                    continue;
                }

                // The reopen comment is added only when the issue is being reopened. Plain updates
                // carry no comment.
                String comment = reopenClosedIssue ? getIssueReopenedComment() : null;
                IssueRequestParams issueRequestParams = this.createIssueParams(scmRepoIdentifiers, validAssignees,
                        issueTitle, issueBody, confidential, reopenClosedIssue, comment, existingScmIssue.getLabels());
                // The manual-close state and the existing issue's process and type-change flags
                // are copied so the SCM service can act on them during the update.
                issueRequestParams.setClosedManually(manuallyClosed);
                issueRequestParams.setAzdoDevelopmentProcess(existingScmIssue.getAzdoDevelopmentProcess());
                issueRequestParams.setShouldChangeIssueType(existingScmIssue.isShouldChangeIssueType());
                // add missing new custom labels to issue
                for (String label : validCustomLabels) {
                    // Existing labels are kept and missing custom labels are appended once. Labels
                    // dropped from settings are not removed from existing issues.
                    if (!issueRequestParams.getLabels().contains(label)) {
                        issueRequestParams.getLabels().add(label);
                    }
                }
                // Removal compares trimmed names case-insensitively and runs after custom labels
                // are merged in. A custom label equal to this name is therefore also removed.
                if (getLabelToRemoveOnPublish() != null) {
                    issueRequestParams.getLabels().removeIf(l ->
                        l.trim().equalsIgnoreCase(getLabelToRemoveOnPublish()));
                }
                // The pair's key holds assignees the SCM rejected, and its value is the updated
                // issue, or null on failure.
                Pair<Set<String>, Issue> updatePair = this.scmService.updateIssue(logContext, scmAccessToken.get(), existingScmIssue.getNumber(), issueRequestParams);

                Set<String> assigneeBlacklist = updatePair.getKey();
                for (String assignee : assigneeBlacklist) {
                    validAssignees.remove(assignee);
                    this.logger.warn(logContext, "There was a problem with issue assignee username '" + assignee + "'. Please ensure this user has proper " +
                            "permissions to the repo " + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
                }

                Issue updatedIssue = updatePair.getValue();

                // A failed update is counted as an error, and the loop moves on to the next alert.
                if (updatedIssue == null) {
                    this.logger.error(logContext, "Failed to update issue. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementErrors();
                } else {
                    this.logger.info(logContext, "Existing issue body and/or title updated. issueIdentifier: " + issueIdentifier);
                    scmIssueSyncSummary.getUpdated().incrementTotal();
                }

                // The pause follows every update attempt, whether it succeeded or not.
                this.pauseBetweenApiCalls(this.issueUpdatePause);
                continue;
            }

            // create the issue body
            String issueBody;
            // A markdown failure skips only this alert. It is neither created nor counted in the
            // summary.
            try {
                issueBody = this.scmService.createIssueMarkdown(logContext, lorleRixIssue, commitUrl, isExistingUser);
            } catch (Exception ex) {
                this.logger.error(logContext, "Failed to create issue markdown! issueIdentifier: " + issueIdentifier, ex);
                continue;
            }

            List<Label> labelList = null;
            // A null list means the new issue gets only the Mend label and custom labels.
            if (StringUtils.isNotBlankOrWhitespace(originRepoLabelName)) { // Initialise labels if issuerepo-origin label needs to be added
                Label originRepoLabel = new Label();
                originRepoLabel.setName(originRepoLabelName);
                labelList = new ArrayList<>();
                labelList.add(originRepoLabel);
            }

            IssueRequestParams issueRequestParams = this.createIssueParams(scmRepoIdentifiers, validAssignees,
                    issueTitle, issueBody, confidential, false, null, labelList);

            // add new custom labels to new issue
            issueRequestParams.getLabels().addAll(validCustomLabels);

            Pair<Set<String>, Issue> createPair = this.scmService.createIssue(logContext, scmAccessToken.get(), issueRequestParams);
            Set<String> assigneeBlacklist = createPair.getKey();
            for (String assignee : assigneeBlacklist) {
                validAssignees.remove(assignee);
                this.logger.warn(logContext, "There was a problem with issue assignee username '" + assignee + "'. Please ensure this user has proper " +
                        "permissions to the repo " + scmRepoIdentifiers.getOwnerName() + "/" + scmRepoIdentifiers.getRepoName() + ".");
            }


            Issue newIssue = createPair.getValue();
            // Only successfully created issues are linked back to their alert.
            if (newIssue == null) {
                this.logger.error(logContext, "Failed to create issue. issueIdentifier: " + issueIdentifier);
                scmIssueSyncSummary.getCreated().incrementErrors();
            } else {
                lorleRixIssue.setScmIssue(newIssue);
                this.logger.info(logContext, "Published issue. issueIdentifier: " + issueIdentifier);
                scmIssueSyncSummary.getCreated().incrementTotal();
            }

            // The pause follows every create attempt, whether it succeeded or not.
            this.pauseBetweenApiCalls(this.issueCreationPause);
        }

        // Closing runs only when base branches are configured. A null list skips the closing pass
        // entirely, while an empty list still enters it.
        if (repoSettings.getScanSettings().getBaseBranches() != null) {
            for (Map.Entry<String, List<Issue>> issueEntry : existingScmIssues.entrySet()) {
                String issueIdentifier = issueEntry.getKey();

                // Every issue under an identifier is checked, including duplicates, so stale
                // duplicates are closed as well.
                for (Issue existingScmIssue : issueEntry.getValue()) {
                    boolean shouldCloseIssue = this.shouldCloseIssue(issueIdentifier, existingScmIssue,
                            lorleRixIssues, issuesIgnoredBySettings, repoSettings, branchName);
                    if (!shouldCloseIssue) {
                        continue;
                    }

                    // close the issue
                    IssueRequestParams issueRequestParams = this.createIssueParams(scmRepoIdentifiers, issueSettings.getAssignees(),
                            existingScmIssue.getTitle(), existingScmIssue.getBody(), confidential, false,
                            this.getIssueClosedComment(), existingScmIssue.getLabels());

                    // A failed close is only logged and counted. The issue stays open until a
                    // later run.
                    Issue closedIssue = this.scmService.closeIssue(logContext, scmAccessToken.get(), existingScmIssue.getNumber(), issueRequestParams, false);
                    if (closedIssue == null) {
                        this.logger.error(logContext, "Failed to close issue. Title: " + existingScmIssue.getTitle());
                        scmIssueSyncSummary.getClosed().incrementErrors();
                    } else {
                        this.logger.info(logContext, "Closed issue. Title: " + closedIssue.getTitle());
                        scmIssueSyncSummary.getClosed().incrementTotal();
                    }

                    this.pauseBetweenApiCalls(this.issueUpdatePause);
                }
            }
        }

        return scmIssueSyncSummary;
    }

    /**
     * For each identifier with more than one issue, the first open issue in list order is kept and
     * every later open issue is closed with a comment pointing to it. For example, if #12 and #15
     * are open in that order, #15 is closed with the comment ending "#12". Closed issues are never
     * touched.
     */
    private void removeDuplicateScmIssues(LogContext logContext, Supplier<String> scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, Map<String, List<Issue>> existingScmIssues, ScmIssueSyncSummary scmIssueSyncSummary) {

        for (List<Issue> scmIssues : existingScmIssues.values()) {
            if (scmIssues.size() <= 1) {
                // no duplicates
                continue;
            }

            Issue openIssue = null;
            for (Issue scmIssue : scmIssues) {
                if (!scmIssue.getState().startsWith("open")) {
                    // skip closed issues
                    continue;
                }
                if (openIssue == null) {
                    // keep the first open issue
                    openIssue = scmIssue;
                } else {
                    // close the issue
                    String issueComment = CLOSED_DUPLICATE_ISSUE_COMMENT_MARKDOWN + openIssue.getNumber();
                    // No assignees are passed and the confidential flag is false when closing a
                    // duplicate, whatever the repository settings say.
                    IssueRequestParams issueRequestParams = this.createIssueParams(scmRepoIdentifiers, null,
                            scmIssue.getTitle(), scmIssue.getBody(), false, false,
                            issueComment, scmIssue.getLabels());
                    Issue closedIssue = this.scmService.closeIssue(logContext, scmAccessToken.get(), scmIssue.getNumber(), issueRequestParams, false);
                    if (closedIssue == null) {
                        this.logger.error(logContext, "Failed to close duplicate issue. Title: " + scmIssue.getTitle());
                        scmIssueSyncSummary.getDuplicates().incrementErrors();
                    } else {
                        this.logger.info(logContext, "Closed duplicate issue. Title: " + closedIssue.getTitle());
                        scmIssueSyncSummary.getDuplicates().incrementTotal();
                    }

                    this.pauseBetweenApiCalls(this.issueUpdatePause);
                }
            }
        }
    }

    /**
     * Decide if we should update the scm issue
     *
     * @param logContext       - logging information
     * @param existingScmIssue - issue object from scm
     * @param newTitle         - new issue title
     * @param newBody          - new issue body
     * @return - true if we should update the issue, false otherwise
     */
    protected boolean shouldUpdateIssue(LogContext logContext, Issue existingScmIssue, String newTitle, String newBody) {
        // An update is forced when the issue type must change. Otherwise only open or auto-closed
        // issues are updated, and only if the title or the normalized body differs. Titles are not
        // compared on Bitbucket, so a title change alone never updates there.
        return existingScmIssue.isShouldChangeIssueType() || ((existingScmIssue.getState().startsWith("open") || existingScmIssue.getTitle().endsWith(" - autoclosed")) && (
                (this.scmService.getScmType() != ScmType.BITBUCKET && !compareTitles(newTitle, existingScmIssue.getTitle())) ||
                        !compareIssueBody(logContext, newBody, existingScmIssue.getBody())
        ));
    }

    private boolean compareTitles(String newTitle, String oldTitle) {
        if (newTitle != null && oldTitle != null) {
            return this.scmService.normalizeBodyForComparison(newTitle).equals(this.scmService.normalizeBodyForComparison(oldTitle));
        } else {
            // This is reached only when at least one title is null. It is true only when both are
            // null.
            return newTitle == oldTitle;
        }
    }

    private boolean compareIssueBody(LogContext logContext, String newBody, String oldBody) {
        // A missing body on either side counts as different, so the issue is updated.
        if (newBody == null) {
            this.logger.warn(logContext, "Issue new body is null");
            return false;
        }
        if (oldBody == null) {
            this.logger.warn(logContext, "Issue old body is null");
            return false;
        }
        String cleanOldBody = cleanString(logContext, oldBody);
        String cleanNewBody = cleanString(logContext, newBody);
        return cleanNewBody.equals(cleanOldBody);
    }

    private String cleanString(LogContext logContext, String str) {
        if (this.scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            // On Azure DevOps, quotes, apostrophes, spaces and semicolons are stripped before HTML
            // comments are removed. For example, `<!-- x --> a;b` becomes `<!--x-->ab` and then
            // `ab`. A comment containing '>' is not removed.
            return str.replaceAll("[\"' ;]", "").replaceAll("<!--[^>]*-->", "").trim();
        } else {
            return this.scmService.normalizeBodyForComparison(str);
        }
    }

    /**
     * Try to find the commit url from the issue body
     *
     * @param logContext - logging information
     * @param issueBody  - issue body
     * @return - the url of the head commit
     */
    private String getHeadCommitUrlFromIssueBody(LogContext logContext, String issueBody) {
        // Any failure yields null, and the rebuilt body is then made without the previous head
        // commit URL.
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
            this.logger.error(logContext, "Failed to extract commit url from issue body", ex);
            return null;
        }
    }

    /**
     * Check if an issue object exists in the top issue
     *
     * @param logContext         - logging information
     * @param issueIdentifier    - issue identifier
     * @param existingScmIssues- collection of existing scm issues
     * @return - issue object
     */
    protected Issue getScmIssue(LogContext logContext, String issueIdentifier, Map<String, List<Issue>> existingScmIssues) {
        // The first issue in the list is returned, so lists in the map must not be empty.
        if (existingScmIssues.containsKey(issueIdentifier)) {
            this.logger.info(logContext, "Issue exists in scm. issueIdentifier: " + issueIdentifier);
            return existingScmIssues.get(issueIdentifier).get(0);
        }

        return null;
    }

    /**
     * Create the object we will use to create or update the issue
     *
     * @param scmRepoIdentifiers - scm object identifiers
     * @param assignees          - list of assignees to add to issue
     * @param issueTitle         - new title of the issue
     * @param alertMessage       - new body of the issue
     * @param confidential       - indicates if the issue is confidential
     * @param reopen             - indicate if this issue is meant to be reopened (if it is closed)
     * @param comment            - optional comment to be added
     * @param existingLabels     - labels already on the issue (may be null)
     * @return the issue object
     */
    protected IssueRequestParams createIssueParams(ScmRepoIdentifiers scmRepoIdentifiers, List<String> assignees,
                                                   String issueTitle, String alertMessage, boolean confidential,
                                                   boolean reopen, String comment, List<Label> existingLabels) {
        // Existing labels are copied first and the Mend label is appended once. The returned label
        // list is a mutable ArrayList that callers extend.
        IssueRequestParams params = new IssueRequestParams();
        params.setCollectionId(scmRepoIdentifiers.getCollectionId());
        params.setOwner(scmRepoIdentifiers.getOwnerName());
        params.setOwnerId(scmRepoIdentifiers.getOwnerId());
        params.setRepository(scmRepoIdentifiers.getRepoName());
        if (assignees != null) {
            params.getAssignees().addAll(assignees);
        }

        params.setIssueBody(alertMessage);
        params.setTitle(issueTitle);

        List<String> labelsParam = new ArrayList<>();
        if (existingLabels != null) { // should apply the previous labels
            List<String> existingLabelStrings = existingLabels.stream().map(Label::getName).collect(Collectors.toList());
            labelsParam.addAll(existingLabelStrings);
        }
        
        // The Mend label is added only if it is missing, so it never appears twice.
        if(!labelsParam.contains(getNewLabelName())) {
        	labelsParam.add(this.getNewLabelName());
        }
        
        params.setLabels(labelsParam);
        params.setConfidential(confidential);
        params.setReopened(reopen);
        params.setComment(comment);

        return params;
    }

    /**
     * Check if we should close a certain scm issue
     *  @param issueIdentifier         - identifier of the issue
     * @param existingScmIssue        - scm issue to consider closing
     * @param lorleRixIssues       - collection of alerts from LorleRix
     * @param issuesIgnoredBySettings - issues that should not be published according to settings
     * @param repoSettings            - settings for the current repository
     * @param branchName              - the branch name
     * @return - true if we should close the issue
     */
    private boolean shouldCloseIssue(String issueIdentifier, Issue existingScmIssue,
                                     Map<String, T> lorleRixIssues, Map<String, T> issuesIgnoredBySettings,
                                     RepositorySettings repoSettings, String branchName) {
        // we can close an issue if it's opened
        boolean isOpen = existingScmIssue.getState().startsWith("open");

        // and it doesn't appear in found alerts
        boolean isCurrentlyProcessed = lorleRixIssues.containsKey(issueIdentifier);
        // An issue is closed only if it is open and either its identifier is absent from this
        // run's alerts, or the alert was found but filtered out by settings. For example, an alert
        // skipped by shouldOpenIssue still closes its previously opened issue.
        return isOpen && (!isCurrentlyProcessed || issuesIgnoredBySettings.containsKey(issueIdentifier));
    }

    /**
     * Interruptions and other failures of the sleep are logged and the run continues without the
     * pause.
     */
    protected void pauseBetweenApiCalls(int pauseMs) {
        try {
            Thread.sleep(pauseMs);
        } catch (Exception ex) {
            this.logger.warn("pauseBetweenApiCalls (" + pauseMs + "ms) failed!", ex);
        }
    }

    /**
     * Collect and organization service metrics
     *
     * @param logContext        - logging information
     * @param wssUrl            - URL of the LorleRix server
     * @param wssUserKey        - user key of the LorleRix server
     * @param projectToken      - Project token ( for updating the project with the
     *                          number of created, updated and existing issues )
     * @param scmIssueSyncSummary - summary of the results of the synchronized scm repo issues
     */
    private void logAndCollectMetric(LogContext logContext, String wssUrl,
                                     String wssUserKey, String projectToken,
                                     ScmIssueSyncSummary scmIssueSyncSummary) {

        // create log message describing the issue publishing process
        String logMessage = "CREATED_ISSUES=" + scmIssueSyncSummary.getCreated().getTotal()
                + ";IGNORED_ALERTS=" + scmIssueSyncSummary.getIgnoredLorleRixIssues().getTotal()
                + ";IGNORED_ISSUES=" + scmIssueSyncSummary.getSkippedExisting().getTotal()
                + ";CLOSED_ISSUES=" + scmIssueSyncSummary.getClosed().getTotal()
                + ";CLOSED_DUPLICATE_ISSUES=" + scmIssueSyncSummary.getDuplicates().getTotal()
                + ";UPDATED_ISSUES=" + scmIssueSyncSummary.getUpdated().getTotal()
                + ";ERROR_CREATING_ISSUES=" + scmIssueSyncSummary.getCreated().getErrors()
                + ";ERROR_CLOSING_ISSUES=" + scmIssueSyncSummary.getClosed().getErrors()
                + ";ERROR_CLOSING_DUPLICATE_ISSUES=" + scmIssueSyncSummary.getDuplicates().getErrors()
                + ";ERROR_UPDATING_ISSUES=" + scmIssueSyncSummary.getUpdated().getErrors();

        // log message in the server
        this.logger.info(logContext, logMessage);

        // send metric to the organization service
        try {
            // A LogContext that is not an ApplicationLogContext fails the cast. The metric is then
            // skipped silently, like any other failure in this block.
            ApplicationLogContext ctx = (ApplicationLogContext) logContext;
            String extraIdentifiers = "ORG=" + ctx.getOrg()
                    + ";PRODUCT_NAME=" + ctx.getProductName()
                    + ";PROJECT_NAME=" + ctx.getProjectName()
                    + ";OWNER=" + ctx.getOwner()
                    + ";REPO=" + ctx.getRepo();
            this.organizationService.collectMetric(ctx, wssUrl, wssUserKey, null, logMessage, ctx.getOrgToken(), extraIdentifiers);
        } catch (Exception e) {
            // nothing to do here
        }

        // save metrics to Project entity in WSS
        EntityAttributeType entityAttributeType = this.getStatisticsEntityAttributeType();
        // The stored count covers created, updated and skipped-existing issues. For example, 3 + 2
        // + 5 gives "10". Closed, duplicate, ignored and failed ones are left out.
        if (projectToken != null) {
            try {
                // only collecting open issues - this includes skipped issues, created issues and updated issues
                int totalIssues = scmIssueSyncSummary.getCreated().getTotal()
                        + scmIssueSyncSummary.getUpdated().getTotal()
                        + scmIssueSyncSummary.getSkippedExisting().getTotal();

                this.projectService.setSingleEntityAttribute(logContext, wssUrl,
                        wssUserKey, projectToken, entityAttributeType, Integer.toString(totalIssues));
            } catch (Exception ex) {
                this.logger.error(logContext, "Failed to save issue publisher entity attribute", ex);
            }
        }
    }

    /**
     * Any successful create, update or close means cached issue collections may be stale.
     */
    private boolean shouldClearCache(ScmIssueSyncSummary scmIssueSyncSummary) {
        return scmIssueSyncSummary.getClosed().getTotal() > 0 || scmIssueSyncSummary.getCreated().getTotal() > 0 ||
                scmIssueSyncSummary.getUpdated().getTotal() > 0;
    }
}
