/*
 * Builds a security dashboard for one repository commit. createSecurityDashboardReport fills in a
 * missing repository id, names or default branch through the SCM service. It then picks a WS
 * project by repository and branch or by commit id, as the scan settings direct, and fetches the
 * project's alerts, inventory, library locations and hierarchy. The alerts are enriched in place
 * and passed to the SCM service, whose result is returned. triggerJob separately finds and runs
 * the CI/CD job for a commit and branch. Each failed lookup in the report path is logged and makes
 * the report null.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.model.ws.Library;
import com.valsanor.bolt.model.ws.Location;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectInventory;
import com.valsanor.bolt.model.ws.VulnerabilityAlert;
import com.valsanor.bolt.model.ws.VulnerabilityFix;
import com.valsanor.bolt.service.AlertService;
import com.valsanor.bolt.service.ArtifactService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This is the manager class for handling jobs of the security dashboard feature
 */
public class SecurityDashboardManager {

    protected ScmService scmService;
    protected Logger logger;
    protected ConfigurationMgr config;
    private ProjectService projectService;
    private ArtifactService artifactService;
    private AlertService alertService;
    private RepoConfigurationManager configMgr;

    /**
     * The constructor of the security dashboard manager
     *
     * @param ioc the ioc container from which the manager initializes the services
     */
    public SecurityDashboardManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SecurityDashboardManager.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.scmService = ioc.get(ScmService.class);
        this.projectService = ioc.get(ProjectService.class);
        this.artifactService = ioc.get(ArtifactService.class);
        this.alertService = ioc.get(AlertService.class);
        // Unlike the other collaborators, the repository configuration manager is built here from
        // the same container rather than fetched from it.
        this.configMgr = new RepoConfigurationManager(ioc);
    }

    /**
     * Runs the security dashboard job matched to this commit and branch; when no job id is found
     * nothing runs and nothing is logged.
     */
    public void triggerJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String jobId = scmService.getSecurityDashboardJobIdByCommitIdAndBranchName(logContext, token, scmRepoIdentifiers, commitId, branchName);
        if (jobId != null) {
            scmService.runCICDJob(logContext, token, scmRepoIdentifiers, jobId);
        }
    }

    /**
     * Returns null when the repository, default branch, project, alerts, inventory, locations or
     * hierarchy cannot be resolved. The user key that found the project is reused for every later
     * WS call on that project.
     */
    public String createSecurityDashboardReport(ScmLogContext logContext, String wsOrgToken, String wssUrl, String wssUserKey, String wssShadowUserKey, String scmToken,
                                                String repoId, String repoName, String ownerName, String branchName, String defaultBranchName, String commitId) {

        logger.info(logContext, "Starting to handle CREATE_SECURITY_DASHBOARD_REPORT request...");

        Repository repository = null;
        // Built from the owner and repo names as passed in, and rebuilt below when names are
        // filled in from the repository. It is reused for settings at 107 and 127.
        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(ownerName, repoName);
        // With no id, the repository is looked up by owner and name and only its id is taken; the
        // names stay as passed.
        if (StringUtils.isBlankOrWhitespace(repoId)) {
            repository = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);
            if (repository == null) {
                logger.error(logContext, "Could not find repository by ownerName: " + ownerName + ", repoName: " + repoName);
                return null;
            }
            repoId = repository.getId();
        } else if (StringUtils.isBlankOrWhitespace(repoName) || StringUtils.isBlankOrWhitespace(ownerName)) {
            // Reached only when an id is present; missing names are filled from the repository
            // found by id, and the identifiers are rebuilt so settings lookups use the filled
            // names.
            repository = scmService.getRepository(logContext, scmToken, repoId);
            if (repository == null) {
                logger.error(logContext, "Could not find repository by id: " + repoId);
                return null;
            }
            repoName = repository.getName();
            ownerName = repository.getAccount().getName();
            scmRepoIdentifiers = new ScmRepoIdentifiers(ownerName, repoName);
        }

        if (StringUtils.isBlankOrWhitespace(defaultBranchName)) {
            // Reuses a repository fetched above; a fetch by id happens only when id and both names
            // were given but the default branch is blank.
            if (repository == null) {
                repository = scmService.getRepository(logContext, scmToken, repoId);
                if (repository == null) {
                    logger.error(logContext, "Could not find repository by id: " + repoId);
                    return null;
                }
            }
            defaultBranchName = repository.getDefaultBranch();
        }

        // Final guard, e.g. for a repository whose stored default branch is itself blank.
        if (StringUtils.isBlanks(repoId, repoName, ownerName, defaultBranchName)) {
            logger.error(logContext, "Missing data, cannot proceed...");
            return null;
        }

        IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
        RepositorySettings repoWsConf = settings.getRepositorySettings();
        Project wsProject;
        String userKeyToUse;
        // If the scan settings give this branch its own WS project, it is found with the regular
        // user key under orgToken_repoId (org token abc and repo id 42 give abc_42). Otherwise it
        // is found by commit id with the shadow user key.
        if (repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranchName, branchName)) {
            logger.info(logContext, "Finding Mend project for default branch: " + branchName + ", ownerName: " +
                    ownerName + ", repoName: " + repoName);
            wsProject = projectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, wssUserKey, wsOrgToken + "_" + repoId,
                    repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranchName, branchName));
            userKeyToUse = wssUserKey;
        } else {
            logger.info(logContext, "Finding Mend project for commit id: " + commitId);
            wsProject = projectService.getProjectByCommitId(logContext, wssUrl, wssShadowUserKey, commitId);
            userKeyToUse = wssShadowUserKey;
        }
        if (wsProject == null) {
            logger.error(logContext, "Could not find project for branch: " + branchName + ", commitId: " + commitId);
            return null;
        }

        GlobalSettings globalSettings = scmService.getGlobalSettings(logContext, scmToken, scmRepoIdentifiers);
        // The ignored CVE set from global settings is handed to the alert query.
        List<Alert> alerts = alertService.getVulnerabilityAlerts(logContext, wssUrl, userKeyToUse, wsProject.getToken(), globalSettings.getIgnoredCves().getCvesSet());
        if (alerts == null) {
            logger.error(logContext, "failed to retrieve alerts for project token: " + wsProject.getToken());
            return null;
        }

        //Collect project inventory
        ProjectInventory projectInventory = projectService.getProjectInventory(logContext, wssUrl, userKeyToUse, wsProject.getToken(), true);
        // Inventory, locations and hierarchy are each required; a null aborts the report, while an
        // empty list just leaves alerts unenriched.
        if (projectInventory == null) {
            logger.error(logContext, "failed to retrieve project inventory for project token: " + wsProject.getToken());
            return null;
        }
        // Collect project all library locations
        List<Library> libraryLocations = artifactService.getProjectLibraryLocations(logContext, wssUrl, userKeyToUse, wsProject.getToken());
        if (libraryLocations == null) {
            logger.error(logContext, "failed to retrieve library locations for project token: " + wsProject.getToken());
            return null;
        }

        // Collect project library hierarchy
        List<Library> libraryHierarchy = artifactService.getProjectHierarchy(logContext, wssUrl, userKeyToUse, wsProject.getToken());
        if (libraryHierarchy == null) {
            logger.error(logContext, "failed to retrieve library hierarchy for project token: " + wsProject.getToken());
            return null;
        }
        // Mutates the alert objects in place, so the list given to the SCM service is the enriched
        // one.
        updateAlertsWithExtraData(alerts, libraryLocations, libraryHierarchy, projectInventory, repoName);

        return scmService.getSecurityDashboard(logContext, alerts);
    }

    private void updateAlertsWithExtraData(List<Alert> alerts, List<Library> libraryLocations,
                                           List<Library> libraryHierarchy, ProjectInventory projectInventory, String repoName) {
        // Keyed by library uuid; Collectors.toMap throws IllegalStateException if two location
        // entries share a uuid.
        Map<String, Library> libMap = libraryLocations.stream().collect(Collectors.toMap(Library::getKeyUuid, lib -> lib));
        //make map of top fixes to make library matching easier
        Map<String, VulnerabilityFix> topFixesMap = new HashMap<>();
        // Top fixes are keyed by library uuid plus vulnerability name, e.g. uuid u1 and name X
        // give u1_X, the same key built for each alert below. Null fixes are skipped, and a later
        // duplicate key overwrites an earlier one.
        for (Library library : projectInventory.getLibraries()) {
            for (VulnerabilityAlert vulnerabilityAlert : library.getVulnerabilities()) {
                if (vulnerabilityAlert.getTopFix() != null) {
                    topFixesMap.put(library.getKeyUuid() + "_" + vulnerabilityAlert.getName(), vulnerabilityAlert.getTopFix());
                }
            }
        }

        // Identity-based, so a Location object shared by several alerts is trimmed once. A repeat
        // pass would search the already shortened path for the repo name and, not finding it,
        // overwrite it with an empty string.
        Set<Location> shortenedLocations = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Alert alert : alerts) {
            Library lib = alert.getLibrary();
            VulnerabilityAlert vul = alert.getVulnerabilityAlert();
            //enrich alerts with library location
            if (libMap.containsKey(lib.getKeyUuid())) {
                // Only the first location of the matching library is used.
                List<Location> locations = libMap.get(lib.getKeyUuid()).getLocations();
                if (locations != null && !locations.isEmpty()) {
                    // Stays empty when the repo name is not in the path, so such a path is
                    // replaced by an empty string.
                    String dependencyFilePath = "";
                    Location location = locations.get(0);
                    String fullDependencyFilePath = location.getDependencyFile();
                    if (fullDependencyFilePath != null && shortenedLocations.add(location)) {
                        // Keeps what follows the last occurrence of the repo name and one
                        // separator. For repo app and path /tmp/x/app/lib/pom.xml the index is 7,
                        // and the substring from 7+3+1=11 is lib/pom.xml.
                        int index = fullDependencyFilePath.lastIndexOf(repoName);
                        if (index > -1) {
                            dependencyFilePath = fullDependencyFilePath.substring(index + repoName.length() + 1);
                        }
                        location.setDependencyFile(dependencyFilePath);
                    }
                    // The location object is added to the alert library's list whether or not it
                    // was trimmed in this pass.
                    lib.getLocations().add(location);
                }
            }
            String topFixKey = lib.getKeyUuid() + "_" + vul.getName();
            //enrich alerts with library top fix, taken from project inventory
            if (topFixesMap.containsKey(topFixKey)) {
                // The inventory's top fix replaces the alert's own only when one exists for this
                // key.
                vul.setTopFix(topFixesMap.get(topFixKey));
            }
            //enrich alerts with library dependency path
            List<Library> dependencyTree = new ArrayList<>();
            // The path is collected from the target up to the root, so reversing puts the root
            // first. Searching C in A→B→C collects [C,B,A] and stores [A,B,C]. A library absent
            // from the hierarchy gets an empty dependency list.
            getDependencyPath(libraryHierarchy, lib.getKeyUuid(), dependencyTree);
            Collections.reverse(dependencyTree);
            lib.setDependencies(dependencyTree);
        }
    }

    /**
     * Recursively searches in tree for a target library.
     * Collects dependency path if library is found.
     *
     * @param structure The tree to search through.
     * @param keyUuid   The uuid we are searching for.
     * @param paths     The library path we are collecting.
     * @return returns true if found any match of library in the tree.
     */
    private static boolean getDependencyPath(List<Library> structure, String keyUuid, List<Library> paths) {
        // Depth-first in list order, stopping at the first match. A library is added only after
        // its subtree reports success, so entries run from target to root.
        for (Library library : structure) {
            // if not a match jump to next directly
            if (!library.getKeyUuid().equals(keyUuid)) {
                // search for dependencies if not empty
                if (!library.getDependencies().isEmpty()) {
                    // call self to search for children if not a match
                    boolean isValidPath = getDependencyPath(library.getDependencies(), keyUuid, paths);
                    // Only ancestors on the path to the match are added; subtrees searched without
                    // success add nothing, because additions happen only on a true result.
                    if (isValidPath) {
                        paths.add(library);
                        return true;
                    }
                }
            } else {
                paths.add(library);
                return true;
            }
        }
        return false;
    }
}
