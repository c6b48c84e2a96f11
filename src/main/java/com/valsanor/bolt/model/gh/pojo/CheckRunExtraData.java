/*
 * Gathers everything a check run's markdown may need beyond its type, filled in through its
 * setters by whoever builds the run. The constructors cover the common cases: a scan stopped by a
 * filter rule, a migration, a business unit sync, and a scan whose library hierarchy and locations
 * come from LorleRixScanResults. totalLibraryCount walks the stored hierarchy recursively and
 * counts every library in it. The lists that start empty (alerts and resolvedAlerts) can be
 * appended to at once; the other lists stay null until set.
 */
package com.valsanor.bolt.model.gh.pojo;

import com.valsanor.bolt.model.bu.sync.SyncSummary;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Issue;
import com.valsanor.bolt.model.iac.IaCScanResultsFile;
import com.valsanor.bolt.model.manual.scan.ManualScanResult;
import com.valsanor.bolt.model.migration.MigrationResult;
import com.valsanor.bolt.model.sast.SastScanResults;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.scaresults.ScaRepoResults;
import com.valsanor.bolt.model.scaresults.psb.PreStepBuilderResult;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.ScmApplicationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a check run's markdown is built from besides the check run type: the scan results, the
 * base-branch comparison and the settings that shape the text. Every field may stay unset.
 */
@Getter
@Setter
public class CheckRunExtraData {

    /**
     * Set only by the single-argument constructor or by its setter.
     */
    private ScmApplicationType scmApplicationType;
    private boolean existingUser;
    private boolean repoPublic;
    private boolean baseBranch;
    private boolean rerun;
    private String repo;
    private String branchName;
    /**
     * The branch the check run output file is pushed to.
     */
    private String branchRealName;
    private String baseBranchName;
    private String prId;
    private String commitUrl;
    private String projectToken;
    private String invalidProjectToken;
    private String errorMessage;
    private String mendOrgName;
    private String mendProjectName;
    /**
     * Name of the filter rule that stopped the scan, and what that rule adds (e.g. the push count).
     */
    private String ruleName;
    private String ruleExtraData;
    private String dailyUsageLimit;

    /**
     * Starts empty, not null, unlike repoHierarchy and repoLibLocations.
     */
    private List<Alert> alerts = new ArrayList<>();
    /**
     * Top-level libraries, each with its nested dependencies; totalLibraryCount walks this tree.
     */
    private List<Library> repoHierarchy;
    private List<Library> repoLibLocations;
    /**
     * A primitive, so it is 0 when never set.
     */
    private int numberOfAlertsToIgnore;
    private boolean showDiff;
    private String baseBranchCommitUrl;
    private String baseBranchCommitId;
    /**
     * Alerts of the base branch that this branch no longer has: CheckRunHiddenVulnerabilityAlert
     * and CheckRunHiddenLicenseAlert entries. Never null.
     */
    private List<Object> resolvedAlerts = new ArrayList<>();
    private int totalAlertsInBaseBranch;
    private CheckRun previousCheckRun;

    private CvssDisplayMode cvssDisplayMode;
    private IssueType issueType;
    private CheckRunStrictMode strictMode;
    private String strictModeCustomMessage;
    /**
     * Both issue maps stay null until they are set, so callers must check them before any lookup.
     */
    private Map<String, VulnerabilityIssue> vulnerabilityIssueMap;
    private Map<String, DependencyGroupedVulnerabilityIssue> dependencyGroupedVulnerabilityIssueMap;
    private List<Issue> publishedVulnerabilityScmIssues;
    private List<Issue> publishedLicenseScmIssues;

    /**
     * The SCA, SAST, IaC, migration, manual scan and sync results below all stay null unless they
     * are set.
     */
    private ScaRepoResults scaRepoResults;
    private PreStepBuilderResult psbResult;
    private String partialErrorsFailedDepManagers;
    private String partialWarningDepManagers;

    private SastScanResults sastScanResults;
    private List<IaCScanResultsFile> iacResultsFile;
    private List<String> skippedIaCIssueIdentifiers;
    private List<MigrationResult> migrationResult;
    private List<ManualScanResult> manualScanResults;
    private SyncSummary syncSummary;

    public CheckRunExtraData() {
    }

    /**
     * Leaves every other field at its default.
     */
    public CheckRunExtraData(ScmApplicationType scmApplicationType) {
        this.scmApplicationType = scmApplicationType;
    }

    /**
     * For a scan that a filter rule stopped: the rule's name and what the rule adds.
     */
    public CheckRunExtraData(String ruleName, String ruleExtraData) {
        this.ruleName = ruleName;
        this.ruleExtraData = ruleExtraData;
    }

    /**
     * For a configuration migration check run.
     */
    public CheckRunExtraData(String errorMessage, List<MigrationResult> migrationResult) {
        // This constructor and the two other two-argument constructors all take a String first, so
        // a call whose second argument is a bare null is ambiguous and will not compile; cast the
        // null.
        this.errorMessage = errorMessage;
        this.migrationResult = migrationResult;
    }

    /**
     * For a business unit sync check run.
     */
    public CheckRunExtraData(String errorMessage, SyncSummary syncSummary) {
        this.errorMessage = errorMessage;
        this.syncSummary = syncSummary;
    }

    /**
     * Takes the library hierarchy and locations of the scan; the alerts are set by whoever builds
     * the check run, since they differ between the vulnerability and the license check run.
     */
    public CheckRunExtraData(LorleRixScanResults lorleRixScanResults, String repo) {
        this.repo = repo;
        // A null result leaves repoHierarchy and repoLibLocations null, so totalLibraryCount
        // returns 0.
        if (lorleRixScanResults != null) {
            // The lists are stored as the getters return them; this class makes no copies.
            this.repoHierarchy = lorleRixScanResults.getLibHierarchies();
            this.repoLibLocations = lorleRixScanResults.getLibLocations();
        }
    }

    /**
     * Number of libraries in the repository's dependency hierarchy, nested dependencies included;
     * 0 when no hierarchy is set.
     */
    public int totalLibraryCount() {
        // Example: the hierarchy [A with dependencies [B, C with [D]], E] counts A, B, C, D and E,
        // giving 5.
        return countLibraries(repoHierarchy);
    }

    private static int countLibraries(List<Library> libraries) {
        // Each non-null library adds 1 for itself plus the count of its own dependency list,
        // recursing one level for each level of nesting.
        int count = 0;
        // A null list, whether at the top or as a dependency list, counts as 0.
        if (libraries != null) {
            for (Library library : libraries) {
                // Null entries are skipped and add nothing to the count.
                if (library != null) {
                    count += 1 + countLibraries(library.getDependencies());
                }
            }
        }
        return count;
    }
}
