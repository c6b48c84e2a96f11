/*
 * Collects one project's scan data (vulnerability alerts, license policy violations, library
 * hierarchy and locations, workflow rules, suggested fixes), and on base branches the same data
 * for each base-branch project. It then hands these per-branch results to the vulnerability,
 * dependency-grouped or license issue publisher. Publishing runs only when the repository, or an
 * optional GITHUB issue repository, has its issue tab open and the repository is not archived; a
 * project webhook is created first if missing. Vulnerability issues get transitive remediation
 * data, a fix version for the direct dependency that pulls in a vulnerable package, taken from a
 * suggested fix or from a lookup through the artifact service. That lookup is cached in a static
 * in-memory cache shared by every instance.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scan.results.issues.IssueLibrary;
import com.valsanor.bolt.model.scan.results.issues.IssuePackage;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.DependencyGroupedVulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssue;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssueFix;
import com.valsanor.bolt.model.scan.results.issues.vulnerabilities.VulnerabilityIssuePackageFix;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.IssueType;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyIssue;
import com.valsanor.bolt.model.ws.policies.PolicyViolation;
import com.valsanor.bolt.model.ws.suggestedFix.RmdVulnerability;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.service.AlertService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.EmailProducerService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.DependencyGroupedVulnerabilityIssuePublisher;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.bolt.utils.LicenseIssuePublisher;
import com.valsanor.bolt.utils.VulnerabilityIssuePublisher;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class IssueManager {

    /**
     * Config key, default and environment variable name for the switch that turns on transitive
     * remediation; the constructor reads it once, so a running instance keeps the value it started
     * with.
     */
    private static final String TRANSITIVE_REMEDIATION_ENABLED_KEY = "bolt4scm.transitive.remediation.enabled";
    private static final String TRANSITIVE_REMEDIATION_ENABLED_ENV_VAR_NAME = "WS_TRANSITIVE_REMEDIATION";
    private static final boolean TRANSITIVE_REMEDIATION_ENABLED_DEFAULT = false;
    /**
     * Semicolon-separated package types for which transitive remediation runs; each entry is
     * trimmed and upper-cased, so " npm ; Python" becomes NPM and PYTHON, and an empty entry such
     * as the middle of "NPM;;PYTHON" adds an empty string.
     */
    private static final String TRANSITIVE_REMEDIATION_PACKAGE_TYPES_KEY = "bolt4scm.transitive.remediation.package.types";
    private static final String TRANSITIVE_REMEDIATION_PACKAGE_TYPES_DEFAULT = "NPM;PYTHON";
    private static final String TRANSITIVE_REMEDIATION_PACKAGE_TYPES_ENV_VAR_NAME = "WS_TRANSITIVE_REMEDIATION_PACKAGE_TYPES";

    /**
     * Settings for the direct-dependency fix version cache: whether to create it, whether cache
     * keys leave out the transitive package version, the maximum entry count, and two lifetimes in
     * seconds.
     */
    private static final String SHOULD_CACHE_DIRECT_FIX_VER_KEY = "bolt.direct.dep.fix.ver.should.cache";
    private static final boolean SHOULD_CACHE_DIRECT_FIX_DEFAULT_VALUE = true;
    private static final String SHOULD_CONSOLIDATE_API_CALLS_KEY = "bolt.direct.dep.fix.ver.consolidate.api.calls";
    private static final boolean SHOULD_CONSOLIDATE_API_CALLS_DEFAULT_VALUE = true;
    private static final String CACHE_MAX_SIZE_KEY = "bolt.direct.dep.fix.ver.cache.size";
    private static final int CACHE_MAX_SIZE_DEFAULT_VALUE = 5000;
    private static final String CACHE_TIME_TO_LIVE_KEY = "bolt.direct.dep.fix.ver.cache.time.to.live.in.seconds";
    private static final int CACHE_TIME_TO_LIVE_DEFAULT_VALUE = 60*60*24; // 1 DAY cache
    private static final String CACHE_TIME_TO_LIVE_EMPTY_RESPONSE_KEY = "bolt.direct.dep.fix.ver.empty.response.cache.time.to.live.in.seconds";
    /**
     * 7200 seconds, used only for entries holding NO_VALUE so an empty lookup is retried sooner
     * than a found version (86400 seconds by default).
     */
    private static final int CACHE_TIME_TO_LIVE_EMPTY_RESPONSE_DEFAULT_VALUE = 60*60*2; // 2 HOURS cache
    /**
     * Compared with the issue-level fix origin type in logVulIssues.
     */
    private static final String LORLERIX_EXPERT = "LORLERIX_EXPERT";


    /**
     * Whether direct dependency fix versions may be looked up for check runs on feature branches
     * and on base branches; the single-scan getters pick one flag by isBaseBranch, with feature
     * branches off and base branches on by default.
     */
    private static final String SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_KEY = "mend.should.calculate.smartfix.on.feature.branches";
    private static final boolean SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_DEFAULT_VALUE = false;
    private static final String SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_ENV_VAR_NAME = "MEND_SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCH_CHECK_RUNS";
    private static final String SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_KEY = "mend.should.calculate.smartfix.on.base.branches";
    private static final boolean SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_DEFAULT_VALUE = true;
    private static final String SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_ENV_VAR_NAME = "MEND_SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCH_CHECK_RUNS";

    /**
     * Sentinel returned by getDirectDepFixVerFromAPI when the service answers with an empty list;
     * it is cached with the shorter lifetime and treated like a missing fix version when issues
     * are enriched.
     */
    private static final String NO_VALUE = "no_value";
    /**
     * Guards the one-time creation of the static cache when several instances are constructed at
     * once.
     */
    private static final Object lock = new Object();

    /**
     * Shared by every instance because it is static; it stays null when caching is off, and then
     * getDirectDepFixVer calls the API on every request.
     */
    private static Cache<String> directDependencyFixCache;

    /**
     * When true, makeApiRequests logs each vulnerability alert it receives.
     */
    private static final String MEND_LOG_SCAN_RESULTS_KEY = "mend.log.scan.results";
    private static final String MEND_LOG_SCAN_RESULTS_ENV_VAR_NAME = "MEND_LOG_SCAN_RESULTS";
    private static final boolean MEND_LOG_SCAN_RESULTS_DEFAULT = false;

    /**
     * When true, PYTHON is added to the transitive remediation package types even if the
     * configured list leaves it out.
     */
    private static final String MEND_PYTHON_FIRST_FIX_ENABLED_KEY = "mend.python.firstfix.enabled";
    private static final String MEND_PYTHON_FIRST_FIX_ENABLED_ENV_VAR_NAME = "MEND_PYTHON_FIRSTFIX_ENABLED";
    private static final boolean MEND_PYTHON_FIRST_FIX_ENABLED_DEFAULT = false;

    // services
    private Logger logger;
    private ScmService scmService;
    private EmailProducerService emailService;
    private ArtifactService artifactService;
    private AlertService alertService;
    private ProjectService projectService;

    // issue publisher
    private VulnerabilityIssuePublisher vulnerabilityIssuePublisher;
    private DependencyGroupedVulnerabilityIssuePublisher depGroupedVulnIssuePublisher;
    private LicenseIssuePublisher licenseIssuePublisher;

    private boolean transitiveRemediationEnabled;
    /**
     * Upper-cased package types; membership is tested against the upper-cased package type of each
     * package fix.
     */
    private Set<String> transitiveRemediationPackageTypes;

    // used for the direct dependency fix version cache
    private boolean shouldConsolidateApiCalls;
    /**
     * Lifetime in seconds for cached NO_VALUE entries; found versions are stored with a null
     * lifetime argument.
     */
    private int emptyResponseTimeToLive;

    /**
     * Copied from config so makeApiRequests can check it per call without reading configuration
     * again.
     */
    private boolean logScanResults;

    private boolean shouldCalculateSmartFixOnFeatureBranchCheckRuns;
    private boolean shouldCalculateSmartFixOnBaseBranchCheckRuns;

    /**
     * Resolves the services from the container, builds the three publishers (the two vulnerability
     * publishers receive this manager) and reads all configuration once.
     */
    public IssueManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(IssueManager.class);

        this.scmService = ioc.get(ScmService.class);
        this.emailService = ioc.get(EmailProducerService.class);
        this.artifactService = ioc.get(ArtifactService.class);
        this.alertService = ioc.get(AlertService.class);
        this.projectService = ioc.get(ProjectService.class);

        this.vulnerabilityIssuePublisher = new VulnerabilityIssuePublisher(ioc, this);
        this.depGroupedVulnIssuePublisher = new DependencyGroupedVulnerabilityIssuePublisher(ioc, this);
        this.licenseIssuePublisher = new LicenseIssuePublisher(ioc);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.transitiveRemediationEnabled = config.getBoolean(
                TRANSITIVE_REMEDIATION_ENABLED_KEY, TRANSITIVE_REMEDIATION_ENABLED_DEFAULT, TRANSITIVE_REMEDIATION_ENABLED_ENV_VAR_NAME);
        String transitivePackageTypes = config.getString(
                TRANSITIVE_REMEDIATION_PACKAGE_TYPES_KEY, TRANSITIVE_REMEDIATION_PACKAGE_TYPES_DEFAULT, TRANSITIVE_REMEDIATION_PACKAGE_TYPES_ENV_VAR_NAME);

        this.transitiveRemediationPackageTypes = new HashSet<>();
        // A blank setting leaves the set empty, which turns transitive remediation off for every
        // package type unless the Python first-fix flag adds PYTHON below.
        if (StringUtils.isNotBlankOrWhitespace(transitivePackageTypes)) {
            for (String packageType : transitivePackageTypes.split(";")) {
                this.transitiveRemediationPackageTypes.add(packageType.trim().toUpperCase());
            }
        }

        boolean pythonFirstFixEnabled = config.getBoolean(
                MEND_PYTHON_FIRST_FIX_ENABLED_KEY, MEND_PYTHON_FIRST_FIX_ENABLED_DEFAULT, MEND_PYTHON_FIRST_FIX_ENABLED_ENV_VAR_NAME
        );

        if (pythonFirstFixEnabled) {
            this.logger.info("MEND_PYTHON_FIRSTFIX_ENABLED=true");
            this.transitiveRemediationPackageTypes.add("PYTHON");
        }

        // caching for direct fix versions
        this.shouldConsolidateApiCalls = config.getBoolean(SHOULD_CONSOLIDATE_API_CALLS_KEY, SHOULD_CONSOLIDATE_API_CALLS_DEFAULT_VALUE);
        // These two are read even when caching is off; they only matter once a cache exists.
        this.emptyResponseTimeToLive = config.getInt(CACHE_TIME_TO_LIVE_EMPTY_RESPONSE_KEY, CACHE_TIME_TO_LIVE_EMPTY_RESPONSE_DEFAULT_VALUE);
        boolean shouldCache = config.getBoolean(SHOULD_CACHE_DIRECT_FIX_VER_KEY, SHOULD_CACHE_DIRECT_FIX_DEFAULT_VALUE);
        // The null test inside the lock means only the first instance to get here builds the
        // cache; later instances reuse it.
        if (shouldCache) {
            synchronized (lock) {
                if (directDependencyFixCache == null) {
                    initializeCache(ioc);
                }
            }
        }

        // Read after the cache setup; it only controls alert logging in makeApiRequests.
        this.logScanResults = config.getBoolean(MEND_LOG_SCAN_RESULTS_KEY, MEND_LOG_SCAN_RESULTS_DEFAULT, MEND_LOG_SCAN_RESULTS_ENV_VAR_NAME);

        this.shouldCalculateSmartFixOnFeatureBranchCheckRuns = config.getBoolean(SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_KEY,
                SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_DEFAULT_VALUE, SHOULD_CALCULATE_SMARTFIX_ON_FEATURE_BRANCHES_ENV_VAR_NAME);

        this.shouldCalculateSmartFixOnBaseBranchCheckRuns = config.getBoolean(SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_KEY,
                SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_DEFAULT_VALUE, SHOULD_CALCULATE_SMARTFIX_ON_BASE_BRANCHES_ENV_VAR_NAME);
    }

    /**
     * Builds the static cache from configuration, re-reading the caching switch so a direct call
     * with caching off leaves the field as it is. With caching on it assigns the field without
     * checking it, so a call while a cache already exists replaces that cache and its entries; the
     * constructor guards against this with its own null check.
     */
    public static void initializeCache(IocContainer ioc) {
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        boolean shouldCache = config.getBoolean(SHOULD_CACHE_DIRECT_FIX_VER_KEY, SHOULD_CACHE_DIRECT_FIX_DEFAULT_VALUE);
        if (shouldCache) {
            CacheFactory cacheFactory = ioc.get(CacheFactory.class);
            int cacheMaxSize = config.getInt(CACHE_MAX_SIZE_KEY, CACHE_MAX_SIZE_DEFAULT_VALUE);
            int timeToLive = config.getInt(CACHE_TIME_TO_LIVE_KEY, CACHE_TIME_TO_LIVE_DEFAULT_VALUE);
            directDependencyFixCache = cacheFactory.createCache(CacheType.IN_MEMORY, String.class, cacheMaxSize, timeToLive);
        }
    }

    /**
     * Main publishing path. It builds the per-branch results (the given scan first, then on base
     * branches one fresh result per base-branch project), ensures the webhook, and publishes
     * vulnerability and/or license issues against the repository's default branch. Returns the
     * vulnerability issues the publishers report, or null when vulnerability publishing is off or
     * yields null, the repository is archived, or no issue tab is open.
     */
    public Map<String, VulnerabilityIssue> publishIssues(ScmLogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, String wssUrl, String wssUserKey,
                                                         LorleRixScanResults lorleRixScanResults, String commitUrl, String userEmail,
                                                         boolean isBaseBranch, boolean isExistingUser, ScmApplicationType applicationType,
                                                         String projectToken, String productToken, String orgToken,
                                                         boolean shouldPublishVulnerabilityIssues, boolean shouldPublishLicenseIssues,
                                                         IntegrationSettings integrationSettings, String repoId,
                                                         LorleRixIdentifiers lorleRixIdentifiers) {
        Map<String, VulnerabilityIssue> vulIssues = null;

        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // The repository supplies the default branch used both to find base-branch projects and as
        // the branch every publisher targets.
        Repository repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);

        // Aggregation and its API calls run before the issue tab check, so they happen even when
        // nothing ends up published.
        List<LorleRixScanResults> scanResultsByBranch = aggregateScanResultsByBranch(logContext, integrationSettings, wssUrl, wssUserKey,
                lorleRixScanResults, repoId, projectToken, productToken, orgToken, isBaseBranch,
                shouldPublishVulnerabilityIssues, shouldPublishLicenseIssues, lorleRixIdentifiers, null,
                globalSettings.isEnableCascadingPolicies(), repoSettings.getLeastVulnerablePackageSettings().isEnabled(),
                repository.getDefaultBranch());

        // Create the project webhook if does not exist.
        createProjectWebhookIfNotExist(logContext, scmAccessToken, scmRepoIdentifiers);

        Repository issueRepo = null;
        boolean issueRepoEnabled = false;
        // Issue repo is an optional feature
        if (ScmType.GITHUB.equals(scmService.getScmType()) && StringUtils.isNotBlankOrWhitespace(repoSettings.getIssueSettings().getIssueRepoName())) {
            String issueRepoName = repoSettings.getIssueSettings().getIssueRepoName();
            // The issue repository is looked up under the same owner with only the repo name
            // replaced; if it is not found, issueRepo stays null and issueRepoEnabled false, and
            // the publishers receive null.
            issueRepo = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers.withRepoName(issueRepoName));
            if (issueRepo != null) {
                issueRepoEnabled = true;
            }
        }

        // Only process alerts if issue tab is enabled in remote repository settings && repository does not archived
        if ((repository.isIssueTabOpen() != null && repository.isIssueTabOpen())
                || (issueRepoEnabled && issueRepo.isIssueTabOpen() != null && issueRepo.isIssueTabOpen())) {
            // A null isIssueTabOpen counts as closed, and the issue repository's tab counts only
            // when that repository was found. An archived repository returns null without the
            // closed-tab email.
            Boolean isArchived = repository.isArchived();
            if (isArchived != null && isArchived) {
                logger.warn(logContext, "Issue synchronization skipped for archived repository.");
                return null;
            }
            if (shouldPublishVulnerabilityIssues) {
                logger.info(logContext, "Publishing security vulnerability issues");

                // Grouping by dependency is used only when the issue type is DEPENDENCY and the
                // SCM is one of these four; any other combination publishes one issue per
                // vulnerability.
                if (IssueType.DEPENDENCY == repoSettings.getIssueSettings().getIssueType()
                        && (ScmType.GITHUB.equals(scmService.getScmType())
                        || ScmType.GITLAB_SERVER.equals(scmService.getScmType())
                        || ScmType.AZURE_DEVOPS.equals(scmService.getScmType())
                        || ScmType.BITBUCKET_CLOUD.equals(scmService.getScmType()))) {
                    // The token is passed as a supplier, and the publisher gets the repository
                    // identifiers pointed at the default branch.
                    Map<String, DependencyGroupedVulnerabilityIssue> depGroupedVulnIssues = depGroupedVulnIssuePublisher.publishIssues(logContext,
                            () -> scmAccessToken, scmRepoIdentifiers.withBranch(repository.getDefaultBranch()), scanResultsByBranch, isBaseBranch, isExistingUser, commitUrl,
                            wssUrl, wssUserKey, projectToken, repoSettings, orgToken, issueRepo);
                    // The grouped result is flattened into one map; when two groups hold the same
                    // key, putAll keeps the entry from the group visited later. A null result
                    // leaves vulIssues null.
                    if (depGroupedVulnIssues != null) {
                        vulIssues = new HashMap<>();
                        for (DependencyGroupedVulnerabilityIssue depIssue : depGroupedVulnIssues.values()) {
                            vulIssues.putAll(depIssue.getVulnerabilityIssues());
                        }
                    }
                } else {
                    vulIssues = vulnerabilityIssuePublisher.publishIssues(logContext,
                            () -> scmAccessToken, scmRepoIdentifiers.withBranch(repository.getDefaultBranch()), scanResultsByBranch, isBaseBranch, isExistingUser,
                            commitUrl, wssUrl, wssUserKey, projectToken, repoSettings, orgToken, issueRepo);
                }
            }

            if (shouldPublishLicenseIssues) {
                logger.info(logContext, "Publishing license violation issues");
                // License publishing gets null where the vulnerability publishers get orgToken,
                // and its result is not kept.
                licenseIssuePublisher.publishIssues(logContext, () -> scmAccessToken, scmRepoIdentifiers.withBranch(repository.getDefaultBranch()),
                        scanResultsByBranch, isBaseBranch, isExistingUser, commitUrl, wssUrl, wssUserKey,
                        projectToken, repoSettings, null, issueRepo);
            }

            // Builds a summary from the returned issues; it does nothing when vulIssues is null,
            // for example when only license issues were published.
            logVulIssues(logContext, vulIssues, lorleRixScanResults);

        } else {
            logger.warn(logContext, "Issue tab is closed, don't process alerts");

            // Notifies the user by email that issues cannot be created because the issue tab is
            // closed.
            emailService.sendUserIssueNotEnableEmail(logContext, userEmail, scmRepoIdentifiers.getOwnerName(), scmRepoIdentifiers.getRepoName(), applicationType);
        }

        return vulIssues;
    }

    /**
     * Builds issues from this one scan only, with no base-branch aggregation and no alert calls.
     * Transitive remediation is then added, and direct dependency lookups may run only if the
     * config flag for this branch kind allows them. The scan must be non-null, since List.of
     * rejects null elements.
     */
    public Map<String, VulnerabilityIssue> getVulnerabilityIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken, String repoName,
                                                                  String defaultBranchName, boolean isBaseBranch, CvssDisplayMode cvssDisplayMode,
                                                                  LorleRixScanResults lorleRixScanResults, RepositorySettings repoSettings) {
        Map<String, VulnerabilityIssue> issues = IssueUtils.getVulnerabilityIssues(repoSettings, List.of(lorleRixScanResults), repoName, defaultBranchName,
                cvssDisplayMode);
        addTransitiveRemediationDataToIssues(logContext, wssUrl, wssUserKey, orgToken, issues.values(),
                lorleRixScanResults.getSuggestedFixes(),
                isBaseBranch ? this.shouldCalculateSmartFixOnBaseBranchCheckRuns : this.shouldCalculateSmartFixOnFeatureBranchCheckRuns);
        return issues;
    }

    /**
     * Same flow as the single-scan vulnerability getter, but issues are grouped by dependency and
     * the transitive remediation step is applied inside each group.
     */
    public Map<String, DependencyGroupedVulnerabilityIssue> getDependencyGroupedVulnerabilityIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken,
                                                                                                    String repoName, String defaultBranchName, boolean isBaseBranch,
                                                                                                    CvssDisplayMode cvssDisplayMode, LorleRixScanResults lorleRixScanResults,
                                                                                                    RepositorySettings repoSettings) {
        Map<String, DependencyGroupedVulnerabilityIssue> issues = IssueUtils.getDependencyGroupedVulnerabilityIssues(logContext, repoSettings, List.of(lorleRixScanResults),
                repoName, defaultBranchName, cvssDisplayMode);
        addTransitiveRemediationDataToDependencyGroupedIssues(logContext, wssUrl, wssUserKey, orgToken, issues.values(), lorleRixScanResults.getSuggestedFixes(),
                isBaseBranch ? this.shouldCalculateSmartFixOnBaseBranchCheckRuns : this.shouldCalculateSmartFixOnFeatureBranchCheckRuns);
        return issues;
    }

    /**
     * Overload with no current scan and no project token, so the issues come only from the
     * base-branch projects that aggregateScanResultsByBranch fetches or receives.
     */
    public Map<String, VulnerabilityIssue> getVulnerabilityIssues(ScmLogContext logContext, String wssUrl, String wssUserKey, String repoId, String productToken, String orgToken,
                                                                  String repoName, String defaultBranchName, CvssDisplayMode cvssDisplayMode,
                                                                  LorleRixIdentifiers lorleRixIdentifiers, RepositorySettings repoSettings,
                                                                  RemediateManager remediateManager, List<RepositoryProject> baseBranchProjects,
                                                                  IntegrationSettings integrationSettings) {
        return getVulnerabilityIssues(logContext, wssUrl, wssUserKey, null, repoId, null, productToken, orgToken, repoName, defaultBranchName, cvssDisplayMode,
                lorleRixIdentifiers, repoSettings, remediateManager, baseBranchProjects, integrationSettings);
    }

    /**
     * Always treats the branch as a base branch and asks only for vulnerability data. The new
     * issues API flag is off, and suggested fixes are fetched when least-vulnerable-package
     * settings are enabled. Base-branch projects come from baseBranchProjects when given,
     * otherwise they are looked up for defaultBranchName.
     */
    public Map<String, VulnerabilityIssue> getVulnerabilityIssues(ScmLogContext logContext, String wssUrl, String wssUserKey, LorleRixScanResults lorleRixScanResults,
                                                                  String repoId, String projectToken, String productToken, String orgToken,
                                                                  String repoName, String defaultBranchName, CvssDisplayMode cvssDisplayMode,
                                                                  LorleRixIdentifiers lorleRixIdentifiers, RepositorySettings repoSettings,
                                                                  RemediateManager remediateManager, List<RepositoryProject> baseBranchProjects,
                                                                  IntegrationSettings integrationSettings) {

        List<LorleRixScanResults> scanResultsByBranch = aggregateScanResultsByBranch(logContext, integrationSettings, wssUrl, wssUserKey,
                lorleRixScanResults, repoId, projectToken, productToken, orgToken, true, true, false, lorleRixIdentifiers,
                baseBranchProjects, false, repoSettings.getLeastVulnerablePackageSettings().isEnabled(), defaultBranchName);

        // merge all the suggested fixes in a new list.
        List<SuggestedFix> suggestedFixes = scanResultsByBranch.stream()
                .map(LorleRixScanResults::getSuggestedFixes)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

        // Issues are built from every branch result together, so the same vulnerability found on
        // several base branches is combined by IssueUtils under its key.
        Map<String, VulnerabilityIssue> issues = IssueUtils.getVulnerabilityIssues(repoSettings, scanResultsByBranch, repoName, defaultBranchName, cvssDisplayMode);

        // This overload always allows direct dependency lookups, unlike the single-scan getters;
        // remediate feed data is then added to the same issue objects.
        addTransitiveRemediationDataToIssues(logContext, wssUrl, wssUserKey, orgToken, issues.values(), suggestedFixes);
        remediateManager.addRemediateFeedToIssues(issues.values());

        return issues;
    }

    /**
     * Fetches everything one project's scan needs and packs it into a result for branchName;
     * branchRealName is used only in the alert log. Vulnerability alerts are null when
     * vulnerability publishing is off and license alerts are null when license publishing is off.
     * Workflow rules are loaded only on base branches with vulnerability publishing, otherwise an
     * empty list. Suggested fixes are loaded only when isSuggestedFixReady and isBaseBranch are
     * both true, otherwise null. The library hierarchy and locations are always fetched.
     */
    public LorleRixScanResults makeApiRequests(ScmLogContext logContext, GlobalSettings globalSettings,
                                                  String wssUrl, String wssUserKey, String orgToken,
                                                  String productToken, String projectToken,
                                                  boolean shouldPublishVulnerabilityIssues, boolean shouldPublishLicenseIssues,
                                                  boolean isBaseBranch,
                                                  LorleRixIdentifiers lorleRixIdentifiers, String branchName,
                                                  boolean queryNewIssuesApi, boolean isSuggestedFixReady,
                                                  boolean reachability, String branchRealName) {

        List<Alert> vulAlerts = getVulnerabilityAlerts(logContext, globalSettings, wssUrl, wssUserKey, projectToken, shouldPublishVulnerabilityIssues, reachability);

        if (logScanResults) {
            logAlerts(logContext, branchRealName, vulAlerts);
        }

        // Fetched before license alerts because the new issues API path keeps only policy issues
        // whose library appears in this hierarchy.
        List<Library> libHierarchy = artifactService.getProjectHierarchy(logContext, wssUrl, wssUserKey, projectToken);

        List<Alert> licenseAlerts = getLicenseViolationAlerts(logContext, wssUrl, wssUserKey, projectToken,
                libHierarchy, shouldPublishLicenseIssues, queryNewIssuesApi);

        List<Library> libLocations = artifactService.getProjectLibraryLocations(logContext, wssUrl, wssUserKey, projectToken);

        List<IntegrationWorkflowRule> workflowRules = getIntegrationWorkflowRules(logContext, wssUrl, wssUserKey, orgToken, productToken, projectToken, isBaseBranch,
                shouldPublishVulnerabilityIssues, lorleRixIdentifiers);

        List<SuggestedFix> suggestedFixes = null;
        if (isSuggestedFixReady && isBaseBranch) {
            suggestedFixes = alertService.getSuggestedFixes(logContext, wssUrl, wssUserKey, projectToken);
        }

        return new LorleRixScanResults(licenseAlerts, vulAlerts, libHierarchy, libLocations, workflowRules, projectToken, branchName, suggestedFixes);
    }

    /**
     * Logs one line per alert with owner and repo from the log context plus branch, library and
     * vulnerability fields; a null list logs nothing.
     */
    public void logAlerts(ScmLogContext logContext, String branchName, List<Alert> vulAlerts) {
        if (vulAlerts != null ) {
            for(Alert vulAlert : vulAlerts) {
                Library library = vulAlert.getLibrary();
                VulnerabilityAlert vulnerabilityAlert = vulAlert.getVulnerabilityAlert();
                // Blank CVSS 3 or 4 scores and a null or empty CWE list print as N/A; several CWE
                // references are joined with commas.
                logger.info(logContext,
                        String.format("Mend Alert received: [GH_ORG=%s; REPO=%s; BRANCH=%s; LIBRARY=%s; PACKAGE=%s; VERSION=%s; TYPE=%s; VULNERABILITY=%s; SCORE_CVSS_3=%s; SCORE_CVSS_4=%s; ALERT_STATUS=%s; DATE=%s; MODIFIED_DATE=%s; CWE=%s]",
                                logContext.getOwner(), logContext.getRepo(), branchName, library.getArtifactId(), library.getName(), library.getVersionId(), library.getLanguages(),
                                vulnerabilityAlert.getName(), StringUtils.isNotBlank(vulnerabilityAlert.getCvss3Score()) ? vulnerabilityAlert.getCvss3Score() : "N/A",
                                StringUtils.isNotBlank(vulnerabilityAlert.getCvss4Score()) ? vulnerabilityAlert.getCvss4Score() : "N/A", vulAlert.getAlertStatus(),
                                vulAlert.getDate(), vulAlert.getModifiedDate(), vulnerabilityAlert.getCweReferences() != null && !vulnerabilityAlert.getCweReferences().isEmpty() ? String.join(",", vulnerabilityAlert.getCweReferences()) : "N/A"));
            }
        }
    }

    /**
     * Overload that always allows direct dependency lookups.
     */
    public void addTransitiveRemediationDataToDependencyGroupedIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken,
                                                                      Collection<DependencyGroupedVulnerabilityIssue> issues, List<SuggestedFix> suggestedFixes) {
        addTransitiveRemediationDataToDependencyGroupedIssues(logContext, wssUrl, wssUserKey, orgToken, issues, suggestedFixes, true);
    }

    /**
     * Runs the per-issue enrichment for each dependency group with the same suggested-fix list;
     * the key id map is rebuilt for each group.
     */
    public void addTransitiveRemediationDataToDependencyGroupedIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken,
                                                                      Collection<DependencyGroupedVulnerabilityIssue> issues,
                                                                      List<SuggestedFix> suggestedFixes, boolean calculateSmartFix) {
        for (DependencyGroupedVulnerabilityIssue dependencyGroupedVulnerabilityIssue : issues) {
            addTransitiveRemediationDataToIssues(logContext, wssUrl, wssUserKey, orgToken, dependencyGroupedVulnerabilityIssue.getVulnerabilityIssues().values(),
                    suggestedFixes, calculateSmartFix);
        }
    }

    /**
     * Overload that always allows direct dependency lookups.
     */
    public void addTransitiveRemediationDataToIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken, Collection<VulnerabilityIssue> issues, List<SuggestedFix> suggestedFixes) {
        addTransitiveRemediationDataToIssues(logContext, wssUrl, wssUserKey, orgToken, issues, suggestedFixes, true);
    }

    /**
     * Enriches issue packages in place. Each issue is matched to a suggested fix by the key id of
     * its first package's direct dependency, and issues with neither an issue-level fix nor a
     * suggested fix are skipped. With a suggested fix, every package fix is replaced by one seeded
     * from the old resolution and carrying version vulnerability data. When transitive remediation
     * covers the package type, a direct dependency fix version comes from the suggested fix or a
     * lookup and is stored on the package fix with the direct dependency's name and version.
     */
    public void addTransitiveRemediationDataToIssues(LogContext logContext, String wssUrl, String wssUserKey, String orgToken, Collection<VulnerabilityIssue> issues,
                                                     List<SuggestedFix> suggestedFixes, boolean calculateSmartFix) {
        // Declared outside the loops and reassigned for every package before use.
        String cleanOldFixVersion;
        String newMinimalFixVersion;
        // For each direct key id only the first suggested fix is kept; later ones with the same id
        // are ignored by putIfAbsent.
        Map<Integer, SuggestedFix> directKeyIdToSuggestedFix = getDirectKeyIdToSuggestedFix(suggestedFixes);
        for (VulnerabilityIssue vulnerabilityIssue : issues) {
            VulnerabilityIssueFix topFix = vulnerabilityIssue.getFix();
            SuggestedFix suggestedFix = getSuggestedFixForPackage(vulnerabilityIssue, directKeyIdToSuggestedFix);
            Boolean suggestedFixEnabled = suggestedFix != null;

            // An issue with no top fix can still be handled through a suggested fix; its old fix
            // version is then the empty string, which cleanFixVersion returns unchanged.
            if (topFix == null && !suggestedFixEnabled) {
                continue;
            }
            String oldFixVersion = (topFix == null) ? "" : topFix.getResolution();

            for (IssueLibrary issueLib : vulnerabilityIssue.getLibraries()) {
                // Only package libraries carry fixes and dependency trees; other library kinds are
                // skipped.
                if (!(issueLib instanceof IssuePackage)) {
                    continue;
                }
                IssuePackage issuePackage = (IssuePackage) issueLib;
                String suggestedVersion = null;
                Boolean hasSuggestedFix = false;

                VulnerabilityIssuePackageFix packageFix = issuePackage.getFix();

                if (suggestedFixEnabled) {
                    // Sets the issue's failed and remediation-enabled flags from the suggested
                    // fix. It runs for every package though it depends only on the issue, and it
                    // must run before hasSuggestedFix reads isRemediationEnabled.
                    isLeastVulnerablePackageRemediationEnabled(vulnerabilityIssue, suggestedFix);
                    suggestedVersion = suggestedFix.getSuggestedRmdVersionVulnerabilities().getVersion();
                    // True only when the package has a dependency tree, the direct dependency's
                    // version differs from the suggested one, and remediation stays enabled.
                    // Example: direct dependency at 1.2.0, suggested 1.4.0, issue absent from
                    // 1.4.0's vulnerabilities gives true; a suggested 1.2.0 gives false.
                    hasSuggestedFix = !issuePackage.getDependencyTree().isEmpty()
                            && (!issuePackage.getDependencyTree().get(0).getVersionId().equals(suggestedVersion)) && vulnerabilityIssue.isRemediationEnabled();
                    // Replaces any existing package fix; both of the last two constructor
                    // arguments are the issue's old resolution.
                    issuePackage.setFix(new VulnerabilityIssuePackageFix(IssueUtils.convertType(issuePackage.getType()), issuePackage.getPackageName(),
                            issuePackage.getVersion(),
                            oldFixVersion, oldFixVersion));
                    packageFix = issuePackage.getFix();
                    packageFix.setCurrentVersionVulnerabilities(suggestedFix.getCurrentRmdVersionVulnerabilities());
                    packageFix.setSuggestedVersionVulnerabilities(suggestedFix.getSuggestedRmdVersionVulnerabilities());
                    packageFix.setLatestVersionVulnerabilities(suggestedFix.getLatestRmdVersionVulnerabilities());
                }

                // Without a package fix there is no new minimal version, and the old version is
                // cleaned without stripping a package-name prefix.
                if (packageFix == null) {
                    newMinimalFixVersion = null;
                    cleanOldFixVersion = cleanFixVersion(oldFixVersion, null);
                } else {
                    newMinimalFixVersion = packageFix.getMinFixVersion();
                    cleanOldFixVersion = cleanFixVersion(oldFixVersion, packageFix.getPackageName());
                }

                // Only logs the difference and changes nothing. Example: old "v2.0.1, 3.0.0"
                // cleans to "2.0.1", which matches a new minimal "2.0.1", so nothing is logged; a
                // null new version always differs.
                if (!cleanOldFixVersion.equalsIgnoreCase(newMinimalFixVersion)) {
                    logger.info("newMinimalFixVersion differs from the oldFixVersion. vulName: " + vulnerabilityIssue.getIdentifier()
                            + ", packageType: " + issuePackage.getType() + ", packageGroup: " + issuePackage.getGroupId()
                            + ", packageName: " + issuePackage.getPackageName() + ", packageVersion: " + issuePackage.getVersion()
                            + ", oldFixVer: " + oldFixVersion + ", newFixVer: " + newMinimalFixVersion);
                }

                // Needs the global switch, a package fix, a minimal version other than "no_fix",
                // and a package type in the configured set, compared upper-case.
                if (transitiveRemediationEnabled && packageFix != null &&
                        !"no_fix".equals(newMinimalFixVersion) &&
                        transitiveRemediationPackageTypes.contains(packageFix.getPackageType().toUpperCase())) {
                    // Direct dependency (a tree of one or none) without a suggested fix: the
                    // issue-level resolution takes the new minimal version when there is one, and
                    // no lookup happens. topFix is non-null here because issues without both a top
                    // fix and a suggested fix were skipped; with several such packages the last
                    // non-null version wins.
                    if (issuePackage.getDependencyTree().size() <= 1 && !suggestedFixEnabled) {
                        if (newMinimalFixVersion != null) {
                            topFix.setResolution(newMinimalFixVersion);
                        }
                        continue;
                    }

                    // A suggested fix that fails hasSuggestedFix leaves the package with its
                    // suggested-fix data but no direct dependency fix. This also covers an empty
                    // tree, so the get(0) below only runs on a non-empty tree.
                    if (suggestedFixEnabled && !hasSuggestedFix) {
                        continue;
                    }

                    // The first tree entry is the direct dependency. Its name is the group id, or
                    // group and artifact joined by a colon for Maven packages, such as
                    // "org.example:lib".
                    Library directDependency = issuePackage.getDependencyTree().get(0);
                    String directDepName = directDependency.getGroupId();
                    String directDepVer = directDependency.getVersionId();
                    if (issuePackage.isMaven()) {
                        directDepName = directDependency.getGroupId() + ":" + directDependency.getArtifactId();
                    }

                    String packageType = packageFix.getPackageType();
                    String transitivePackageName = packageFix.getPackageName();
                    String transitivePackageVersion = packageFix.getPackageVersion();
                    String transitivePackageMinimalAffectedVersion = packageFix.getMinimalAffectedVersion();
                    // A blank minimal affected version falls back to the installed transitive
                    // version, and that is the transitive version the lookup receives.
                    if (StringUtils.isBlankOrWhitespace(transitivePackageMinimalAffectedVersion)) {
                        transitivePackageMinimalAffectedVersion = transitivePackageVersion;
                    }
                    String directDependencyFixVersion = null;

                    // A usable suggested fix wins and its version is used as is with no lookup.
                    // Without a suggested fix the lookup runs only when calculateSmartFix is true,
                    // otherwise the value stays null.
                    if (suggestedFixEnabled) {
                        if (hasSuggestedFix) {
                            directDependencyFixVersion = suggestedVersion;
                        } else {
                            directDependencyFixVersion = null;
                        }
                    } else if (calculateSmartFix) {
                        directDependencyFixVersion = getDirectDepFixVer(logContext, wssUrl, wssUserKey, orgToken, newMinimalFixVersion,
                                directDepName, directDepVer, packageType, transitivePackageName, transitivePackageMinimalAffectedVersion);
                    }

                    // Blank, null and NO_VALUE results all count as not found, and the package fix
                    // then gets no direct package data.
                    if (StringUtils.isNotBlankOrWhitespace(directDependencyFixVersion) && !NO_VALUE.equals(directDependencyFixVersion)) {
                        logger.info(logContext, "Found transitive remediation. packageType: " + packageType
                                + ", directDepName: " + directDepName + " , directDepVer: " + directDepVer
                                + ", transitivePackageName: " + transitivePackageName + ", transitivePackageVersion: " + transitivePackageVersion
                                + " , newMinimalFixVersion: " + newMinimalFixVersion
                                + ", directDependencyFixVersion: " + directDependencyFixVersion);
                        packageFix.setDirectPackageMinFixVersion(directDependencyFixVersion);
                        packageFix.setDirectPackageName(directDepName);
                        packageFix.setDirectPackageVersion(directDepVer);
                    } else {
                        logger.info(logContext, "Did not find transitive remediation. packageType: " + packageType
                                + ", directDepName: " + directDepName + " , directDepVer: " + directDepVer
                                + ", transitivePackageName: " + transitivePackageName + ", transitivePackageVersion: " + transitivePackageVersion
                                + " , newMinimalFixVersion: " + newMinimalFixVersion);
                    }
                }
            }
        }
    }

    /**
     * Returns a direct dependency fix version, from the cache when possible. With no cache every
     * call goes to the API. A null API result is not cached, so the next request asks again, while
     * NO_VALUE is cached with the shorter empty-response lifetime.
     */
    private String getDirectDepFixVer(LogContext logContext, String wssUrl, String wssUserKey, String orgToken,
                                      String newMinimalFixVersion, String directDepName, String directDepVer,
                                      String packageType, String transitivePackageName, String transitivePackageVersion) {

        if (directDependencyFixCache == null) {
            return getDirectDepFixVerFromAPI(logContext, wssUrl, wssUserKey, orgToken, newMinimalFixVersion, directDepName,
                    directDepVer, packageType, transitivePackageName, transitivePackageVersion);
        }

        // With consolidation on, the transitive version is left out, so different installed
        // versions of one package share an entry, for example directDepFixVer_NPM_a_1.0.0_b_2.3.4.
        // With it off, transitive version 2.0.0 gives directDepFixVer_NPM_a_1.0.0_b_2.0.0_2.3.4.
        // The value kept is the answer to whichever version was looked up first.
        String cacheKey = "directDepFixVer_" + packageType + "_" + directDepName + "_" + directDepVer + "_" +
                transitivePackageName + (shouldConsolidateApiCalls ? "" : "_" + transitivePackageVersion) + "_" + newMinimalFixVersion;
        String directDependencyFixVersion = directDependencyFixCache.get(logContext, cacheKey);
        if (directDependencyFixVersion == null) {
            directDependencyFixVersion = getDirectDepFixVerFromAPI(logContext, wssUrl, wssUserKey, orgToken, newMinimalFixVersion, directDepName, directDepVer, packageType,
                    transitivePackageName, transitivePackageVersion);
            if (directDependencyFixVersion != null) {
                Integer timeToLive = null;
                if (NO_VALUE.equals(directDependencyFixVersion)) {
                    timeToLive = emptyResponseTimeToLive;
                }
                directDependencyFixCache.put(logContext, cacheKey, directDependencyFixVersion, timeToLive);
            }
        }
        return directDependencyFixVersion;
    }

    /**
     * Three outcomes: null when the service returns null, NO_VALUE when it returns an empty list,
     * otherwise the version id of the first library in the list.
     */
    private String getDirectDepFixVerFromAPI(LogContext logContext, String wssUrl, String wssUserKey, String orgToken,
                                              String newMinimalFixVersion, String directDepName, String directDepVer,
                                              String packageType, String transitivePackageName, String transitivePackageVersion) {
        List<Library> libraries = artifactService.getDirectDependencyVersion(logContext, wssUrl, wssUserKey, orgToken,
                packageType, directDepName, directDepVer, transitivePackageName, transitivePackageVersion, newMinimalFixVersion);
        if (libraries == null) {
            return null;
        }
        if (libraries.isEmpty()) {
            return NO_VALUE;
        }
        return libraries.get(0).getVersionId();
    }

    /**
     * Cleans a fix version string.
     * For a given fix version string, the method:
     * - Trims the string from start and end.
     * - Sets the string to lower case.
     * - Takes the first version range.
     * - Removes the package name prefix.
     * - Removes a leading "v".
     *
     * @param fixVersion  version fix string.
     * @param packageName name of the package.
     * @return clean version fix string.
     */
    private String cleanFixVersion(String fixVersion, String packageName) {
        // fixVersion must be non-null; callers pass the empty string when the issue has no top
        // fix.
        fixVersion = fixVersion.toLowerCase().trim();
        // Only the first entry of a comma- or semicolon-separated list is kept, so "1.2.3; 2.0.0"
        // becomes "1.2.3".
        fixVersion = fixVersion.split(",|;")[0].trim();
        // For a range written "a - b" the upper end is kept, so "1.0.0 - 1.2.5" gives "1.2.5"; the
        // list split runs first, so "1.0 - 1.2, 2.0 - 2.1" gives "1.2".
        if (fixVersion.contains(" - ")) {
            fixVersion = fixVersion.split(" \\- ")[1].trim();
        }
        if (packageName != null) {
            // The prefix is the lower-cased name plus a dash: package "Lodash" with
            // "lodash-4.17.21" gives "4.17.21".
            String packageNamePrefix = packageName.toLowerCase() + "-";
            if (fixVersion.startsWith(packageNamePrefix)) {
                fixVersion = fixVersion.split(packageNamePrefix)[1].trim();
            }
        }

        // Removes one leading "v" after the prefix step, so "pkg-v1.2.0" for package "pkg" becomes
        // "1.2.0".
        if (fixVersion.startsWith("v")) {
            fixVersion = fixVersion.substring(1);
        }
        return fixVersion.trim();
    }

    /**
     * Logs one summary line about vulnerable direct and transitive dependencies. Counters add one
     * per package per issue, while the sets count distinct package names, so a package hit by
     * three vulnerabilities adds 3 to a counter and 1 to a set size. Any exception is caught and
     * logged as a warning so a failed summary does not stop publishing.
     */
    private void logVulIssues(LogContext logContext, Map<String, VulnerabilityIssue> vulIssues, LorleRixScanResults lorleRixScanResults) {
        try {
            if (vulIssues == null) { return; }
            // Stays -1 when the scan has no library hierarchy; otherwise it is the number of
            // top-level libraries.
            int totalDirDep = -1;
            Set<String> vulDirDep = new HashSet<>();
            Set<String> vulTransDep = new HashSet<>();
            Set<String> vulDirDepWithFix = new HashSet<>();
            Set<String> vulTransDepWithDirectFix = new HashSet<>();
            Set<String> vulTransDepWithFix = new HashSet<>();
            int dirDepVul = 0;
            int dirDepFixes = 0;
            int transDepVul = 0;
            int transDepFixes = 0;
            int transDepDirectFixes = 0;
            if (lorleRixScanResults.getLibHierarchies() != null) {
                totalDirDep = lorleRixScanResults.getLibHierarchies().size();
            }
            for (VulnerabilityIssue vulnerabilityIssue : vulIssues.values()) {
                for (IssueLibrary issueLibrary : vulnerabilityIssue.getLibraries()) {
                    if (!(issueLibrary instanceof IssuePackage)) {
                        continue;
                    }
                    IssuePackage issuePackage = (IssuePackage) issueLibrary;
                    String libId = issuePackage.getName();
                    // A package counts as fixed if it has a minimum fix version, or if the issue's
                    // fix originates from LORLERIX_EXPERT.
                    boolean fixExists = (issuePackage.getFix() != null && issuePackage.getFix().getMinFixVersion() != null) ||
                            (vulnerabilityIssue.getFix() != null && LORLERIX_EXPERT.equals(vulnerabilityIssue.getFix().getOriginType()));
                    // A tree of exactly one entry means the package is itself the direct
                    // dependency; any other size, zero included, counts as transitive.
                    if (issuePackage.getDependencyTree().size() == 1) {
                        dirDepVul++;
                        vulDirDep.add(libId);
                        if (fixExists) {
                            dirDepFixes++;
                            vulDirDepWithFix.add(libId);
                        }
                    } else {
                        transDepVul++;
                        vulTransDep.add(libId);
                        if (fixExists) {
                            transDepFixes++;
                            vulTransDepWithFix.add(libId);
                        }
                        // Counted only for transitive packages, and only when the enrichment step
                        // stored a direct package fix version on the package fix.
                        if (issuePackage.getFix() != null && issuePackage.getFix().getDirectPackageMinFixVersion() != null) {
                            transDepDirectFixes++;
                            vulTransDepWithDirectFix.add(libId);
                        }
                    }
                }
            }
            logger.info(logContext, "Security Scan Summary [" +
                    "TOTAL_DIRECT_DEPENDENCIES=" +  totalDirDep +
                    ";VULNERABLE_DIRECT_DEPENDENCIES=" +  vulDirDep.size() +
                    ";DIRECT_DEPENDENCY_VULNERABILITIES=" +  dirDepVul +
                    ";VULNERABLE_TRANSITIVE_DEPENDENCIES=" +  vulTransDep.size() +
                    ";TRANSITIVE_DEPENDENCY_VULNERABILITIES=" +  transDepVul +
                    ";VULNERABLE_DIRECT_DEPENDENCIES_WITH_FIX=" +  vulDirDepWithFix.size() +
                    ";DIRECT_DEPENDENCY_FIXES=" +  dirDepFixes +
                    ";VULNERABLE_TRANSITIVE_DEPENDENCIES_WITH_FIX=" +  vulTransDepWithFix.size() +
                    ";TRANSITIVE_DEPENDENCY_FIXES=" +  transDepFixes +
                    ";VULNERABLE_TRANSITIVE_DEPENDENCIES_WITH_DIRECT_FIX=" +  vulTransDepWithDirectFix.size() +
                    ";TRANSITIVE_DEPENDENCY_DIRECT_FIXES=" +  transDepDirectFixes +
                    "]");
        } catch (Exception ex) {
            logger.warn(logContext, "Failed to calculate security scan summary");
        }
    }

    /**
     * Creates the project webhook only when the SCM reports that none exists.
     */
    private void createProjectWebhookIfNotExist(LogContext logContext, String ghAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        if (!scmService.doesProjectWebhookExist(logContext, ghAccessToken, scmRepoIdentifiers)) {
            logger.warn(logContext, "Project webhook does not exist, creating it...");
            scmService.createProjectWebhook(logContext, ghAccessToken, scmRepoIdentifiers);
        }
    }

    /**
     * Returns the given scan, if any, followed by one freshly fetched scan per base-branch project
     * when isBaseBranch is true; otherwise only the given scan, possibly an empty list. Projects
     * come from baseBranchProjects when supplied, otherwise from the project service for the
     * default branch. Each project is fetched with reachability off,
     * isLeastVulnerablePackageEnabled as the suggested-fix switch, and its branch name as both
     * branch and log name.
     */
    private List<LorleRixScanResults> aggregateScanResultsByBranch(ScmLogContext logContext, IntegrationSettings integrationSettings,
                                                                      String wssUrl, String wssUserKey, LorleRixScanResults lorleRixScanResults, String repoId,
                                                                      String projectToken, String productToken, String orgToken, boolean isBaseBranch,
                                                                      boolean shouldPublishVulnerabilityIssues, boolean shouldPublishLicenseIssues,
                                                                      LorleRixIdentifiers lorleRixIdentifiers, List<RepositoryProject> baseBranchProjects,
                                                                      boolean queryNewIssuesApi, boolean isLeastVulnerablePackageEnabled, String defaultBranch) {
        List<LorleRixScanResults> scanResultsByBranch = new ArrayList<>();
        if (lorleRixScanResults != null) {
            scanResultsByBranch.add(lorleRixScanResults);
        }
        if (isBaseBranch) {
            List<RepositoryProject> projects;
            if (baseBranchProjects == null) {
                RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
                projects = projectService.getBaseBranchProjects(logContext, wssUrl, wssUserKey, repoId, projectToken, repoSettings,
                        defaultBranch);
            } else {
                projects = baseBranchProjects;
            }
            if (projects != null) {
                GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
                for (RepositoryProject project : projects) {
                    String baseBranchName = project.getBranchName();
                    String baseBranchProjectToken = project.getToken();
                    LorleRixScanResults baseBranchResults = makeApiRequests(logContext, globalSettings, wssUrl, wssUserKey, orgToken,
                            productToken, baseBranchProjectToken, shouldPublishVulnerabilityIssues, shouldPublishLicenseIssues,
                            isBaseBranch, lorleRixIdentifiers, baseBranchName,
                            queryNewIssuesApi, isLeastVulnerablePackageEnabled, false, baseBranchName);
                    scanResultsByBranch.add(baseBranchResults);
                }
            }
        }
        return scanResultsByBranch;
    }

    /**
     * Returns null, not an empty list, when vulnerability publishing is off; the global ignored
     * CVE set is passed to the alert service.
     */
    private List<Alert> getVulnerabilityAlerts(LogContext logContext, GlobalSettings globalSettings,
                                               String wssUrl, String wssToken, String projectToken,
                                               boolean shouldPublishVulnerabilityIssues, boolean reachability) {
        if (!shouldPublishVulnerabilityIssues) {
            return null;
        }
        return alertService.getVulnerabilityAlerts(logContext, wssUrl, wssToken, projectToken, globalSettings.getIgnoredCves().getCvesSet(), reachability);
    }

    /**
     * Returns null when license publishing is off; the new issues API path builds alerts from
     * policy issues, otherwise license policy alerts are filtered.
     */
    public List<Alert> getLicenseViolationAlerts(LogContext logContext, String wssUrl, String wssToken,
                                                 String projectToken, List<Library> libHierarchy,
                                                 boolean shouldPublishLicenseIssues, boolean queryNewIssuesApi) {
        if (!shouldPublishLicenseIssues) {
            return null;
        }

        if (queryNewIssuesApi) {
            return getLicensePolicyIssues(logContext, wssUrl, wssToken, projectToken, libHierarchy);
        }

        return getLicensePolicyAlerts(logContext, wssUrl, wssToken, projectToken);
    }

    /**
     * Keeps only policy alerts whose trimmed description starts with "[License]" and removes that
     * tag, so " [License] GPL banned" becomes "GPL banned". Other alerts, including those with no
     * description, are removed in place from the service's list.
     */
    private List<Alert> getLicensePolicyAlerts(LogContext logContext, String wssUrl, String wssToken, String projectToken) {
        List<Alert> policyAlerts = alertService.getPolicyAlerts(logContext, wssUrl, wssToken, projectToken);
        if (policyAlerts != null) {
            Iterator<Alert> iterator = policyAlerts.iterator();
            while (iterator.hasNext()) {
                Alert alert = iterator.next();
                String description = alert.getDescription();
                if (description != null && description.trim().startsWith("[License]")) {
                    String newDesc = description.replace("[License]", "").trim();
                    alert.setDescription(newDesc);
                } else {
                    iterator.remove();
                }
            }
        }
        return policyAlerts;
    }

    /**
     * Builds one alert per library from open LICENSE violations of enabled policies, limited to
     * libraries present in the project. If no hierarchy was passed, library info is fetched just
     * for the libraries named by valid policy issues.
     */
    private List<Alert> getLicensePolicyIssues(LogContext logContext, String wssUrl, String wssToken, String projectToken,
                                               List<Library> libHierarchy) {
        List<PolicyIssue> policyIssues = alertService.getPolicyIssues(logContext, wssUrl, wssToken, projectToken);
        List<Library> projectLibs = libHierarchy;
        if (libHierarchy == null) {
            Set<String> policyIssueLibs = new HashSet<>();
            if (policyIssues != null) {
                policyIssues.forEach(policyIssue -> {
                    if (isPolicyIssueValid(policyIssue)) {
                        policyIssueLibs.add(policyIssue.getLibrary().getKeyUuid());
                    }
                });
            }
            projectLibs = artifactService.getProjectLibrariesInfo(logContext, wssUrl, wssToken, projectToken, policyIssueLibs);
        }
        Set<String> existingLibs = getLibKeyUuidsFromLibHierarchy(projectLibs);
        // Keyed by library key uuid so several policy issues on one library merge into a single
        // alert.
        Map<String, Alert> policyAlerts = new HashMap<>();
        if (policyIssues != null) {
            for (PolicyIssue policyIssue : policyIssues ) {
                Policy policy = policyIssue.getPolicy();
                List<PolicyViolation> policyViolations = policyIssue.getPolicyViolations();
                Library library = policyIssue.getLibrary();

                boolean isIssueValid = isPolicyIssueValid(policyIssue);

                if (isIssueValid && existingLibs.contains(library.getKeyUuid())) {

                    String libId = library.getKeyUuid();
                    Alert alert = new Alert();
                    alert.setLibrary(library);
                    alert.setDescription(null);
                    // Clears the licenses on the policy issue's library object, which then holds
                    // only open license violations, each tagged with the violating policy's name.
                    library.getLicenses().clear();

                    for (PolicyViolation policyViolation : policyViolations) {
                        if ("LICENSE".equals(policyViolation.getViolationType()) && "OPEN".equals(policyViolation.getStatus()) &&
                                policyViolation.getLicense() != null) {
                            policyViolation.getLicense().setViolatedPolicyName(policy.getName());
                            library.getLicenses().add(policyViolation.getLicense());
                        }
                    }
                    // A library with no open license violation under this policy adds no alert.
                    if (!library.getLicenses().isEmpty()) {
                        // A later policy issue on the same library appends its licenses to the
                        // first alert's library and its own alert is dropped. Policies A and B
                        // each flagging MIT on one library give one alert with two license
                        // entries.
                        if (policyAlerts.containsKey(libId)) {
                            policyAlerts.get(libId).getLibrary().getLicenses().addAll(alert.getLibrary().getLicenses());
                        } else {
                            policyAlerts.put(libId, alert);
                        }
                    }
                }
            }
        }

        return new ArrayList<>(policyAlerts.values());
    }

    /**
     * Valid means non-null violations, a non-null and enabled policy, and a non-null library.
     */
    private boolean isPolicyIssueValid(PolicyIssue policyIssue) {
        Policy policy = policyIssue.getPolicy();
        List<PolicyViolation> policyViolations = policyIssue.getPolicyViolations();
        Library library = policyIssue.getLibrary();

        return (policyViolations != null && policy != null && policy.isEnabled() && library != null);
    }

    /**
     * Collects the key uuids of every library in the tree, nested dependencies included, by
     * recursion; a null list gives an empty set.
     */
    private Set<String> getLibKeyUuidsFromLibHierarchy(List<Library> libHierarchy) {
        if (libHierarchy == null) {
            return new HashSet<>();
        }
        HashSet<String> uuids = new HashSet<>();
        for (Library library : libHierarchy) {
            uuids.add(library.getKeyUuid());
            if (library.getDependencies() != null) {
                uuids.addAll(getLibKeyUuidsFromLibHierarchy(library.getDependencies()));
            }
        }
        return uuids;
    }

    /**
     * Rules are loaded only on base branches with vulnerability publishing; other cases get an
     * empty list. When multi-org mode is anything but OFF and the scoped lookup gives null or
     * nothing, it retries with the setup org token and service user key and no product or project
     * scope.
     */
    private List<IntegrationWorkflowRule> getIntegrationWorkflowRules(LogContext logContext, String wssUrl, String wssUserKey,
                                                                      String orgToken, String productToken, String projectToken,
                                                                      boolean isBaseBranch, boolean shouldPublishVulnerabilityIssues,
                                                                      LorleRixIdentifiers lorleRixIdentifiers) {
        if (shouldPublishVulnerabilityIssues && isBaseBranch) {
            List<IntegrationWorkflowRule> integrationWorkflowRules = artifactService.getScopedIntegrationWorkflowRules(logContext, wssUrl, wssUserKey,
                    orgToken, productToken, projectToken);
            if (lorleRixIdentifiers != null && lorleRixIdentifiers.getMultiOrgMode() != MultiOrgMode.OFF && (integrationWorkflowRules == null || integrationWorkflowRules.isEmpty())) {
                integrationWorkflowRules = artifactService.getScopedIntegrationWorkflowRules(logContext, wssUrl, lorleRixIdentifiers.getServiceUserKey(),
                        lorleRixIdentifiers.getSetupOrgToken(), null, null);
            }
            return integrationWorkflowRules;
        }
        return new ArrayList<>();
    }

    /**
     * Maps a direct dependency key id to its first suggested fix; null input gives an empty map,
     * and then getSuggestedFixForPackage returns null for every issue.
     */
    private Map<Integer, SuggestedFix> getDirectKeyIdToSuggestedFix(List<SuggestedFix> suggestedFixes) {
        Map<Integer, SuggestedFix> directKeyIdToSuggestedFix = new HashMap<>();
        if (suggestedFixes == null) {
            return directKeyIdToSuggestedFix;
        }
        for (SuggestedFix suggestedFix : suggestedFixes) {
            directKeyIdToSuggestedFix.putIfAbsent(suggestedFix.getDirectKeyId(), suggestedFix);
        }
        return directKeyIdToSuggestedFix;
    }

    /**
     * Updates the issue and returns nothing. A failed fix marks the suggested fix as failed; this
     * flag is only ever set to true here. Remediation is disabled when the suggested version
     * equals the current one, or when the suggested version's vulnerabilities still include this
     * issue's identifier. Example: issue X, current 1.0, suggested 1.5 still listing X gives
     * remediation off.
     */
    private void isLeastVulnerablePackageRemediationEnabled(VulnerabilityIssue vulnerabilityIssue, SuggestedFix suggestedFix) {
        if (suggestedFix.isFailed()) {
            vulnerabilityIssue.setSuggestedFixFailed(true);
        }
        if (suggestedFix.getCurrentRmdVersionVulnerabilities().getVersion().equals(suggestedFix.getSuggestedRmdVersionVulnerabilities().getVersion())) {
            vulnerabilityIssue.setRemediationEnabled(false);
            return;
        }
        boolean isRemediationEnabled = true;
        for (RmdVulnerability vulnerability : suggestedFix.getSuggestedRmdVersionVulnerabilities().getVulnerabilities()) {
            if (vulnerability.getName().equals(vulnerabilityIssue.getIdentifier())) {
                isRemediationEnabled = false;
                break;
            }
        }
        vulnerabilityIssue.setRemediationEnabled(isRemediationEnabled);
    }

    /**
     * Only the issue's first library is used. If it is a package with a non-empty dependency tree,
     * the fix keyed by its direct dependency's key id is returned, else null. The caller applies
     * that one fix to every package of the issue.
     */
    private SuggestedFix getSuggestedFixForPackage(VulnerabilityIssue vulnerabilityIssue, Map<Integer, SuggestedFix> directKeyIdToSuggestedFix) {
        List<IssueLibrary> libraries = vulnerabilityIssue.getLibraries();
        if (libraries.isEmpty() || directKeyIdToSuggestedFix.isEmpty() || !(libraries.get(0) instanceof IssuePackage)) {
            return null;
        }
        IssuePackage issuePackage = (IssuePackage) libraries.get(0);
        List<Library> dependencyTree = issuePackage.getDependencyTree();
        if (dependencyTree != null && !dependencyTree.isEmpty()) {
            Integer directKeId = dependencyTree.get(0).getKeyId();
            SuggestedFix suggestedFix = directKeyIdToSuggestedFix.get(directKeId);
            return suggestedFix;
        }
        return null;
    }
}
