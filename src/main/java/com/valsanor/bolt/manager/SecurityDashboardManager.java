/*
 * Builds a security dashboard report for a repository commit or branch, and can trigger the CI/CD
 * job for that dashboard. The report path first fills in any missing repository ID, owner, name or
 * default branch through the SCM service. It then picks the Mend project either by repository and
 * branch or by commit, and fetches that project's vulnerability alerts, inventory, library
 * locations and dependency hierarchy. The alerts are enriched in place with a shortened dependency
 * file path, top fixes and root-to-library dependency paths before the SCM service renders them.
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
import com.valsanor.common.exception.WsApiException;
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

public class SecurityDashboardManager {

    protected ScmService scmService;
    protected Logger logger;
    protected ConfigurationMgr config;
    private ProjectService projectService;
    private ArtifactService artifactService;
    private AlertService alertService;
    private RepoConfigurationManager configMgr;

    /**
     * Collaborators come from the IoC container, except the repository configuration manager,
     * which is created here for this instance.
     */
    public SecurityDashboardManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(SecurityDashboardManager.class);
        config = ioc.get(ConfigurationMgr.class);
        scmService = ioc.get(ScmService.class);
        projectService = ioc.get(ProjectService.class);
        artifactService = ioc.get(ArtifactService.class);
        alertService = ioc.get(AlertService.class);
        configMgr = new RepoConfigurationManager(ioc);
    }

    /**
     * When no job ID matches the commit and branch, nothing runs and no error is reported.
     */
    public void triggerJob(LogContext logContext, String token, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branchName) {
        String jobId = scmService.getSecurityDashboardJobIdByCommitIdAndBranchName(logContext, token, scmRepoIdentifiers, commitId, branchName);
        if (jobId != null) {
            scmService.runCICDJob(logContext, token, scmRepoIdentifiers, jobId);
        }
    }

    /**
     * Returns null on every failure path: repository not found, missing data after lookup, no
     * matching project, null alerts or inventory, or a WsApiException. Otherwise it returns
     * whatever the SCM service renders from the enriched alerts.
     */
    public String createSecurityDashboardReport(ScmLogContext logContext, String wsOrgToken, String wssUrl, String wssUserKey, String wssShadowUserKey, String scmToken, String repoId, String repoName, String ownerName, String branchName, String defaultBranchName, String commitId) {
        logger.info(logContext, "Starting to handle CREATE_SECURITY_DASHBOARD_REPORT request...");
        Repository repository = null;

        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(ownerName, repoName);
        // When repoId is blank, owner and name are used for the lookup; this branch does not check
        // them first.
        if (StringUtils.isBlankOrWhitespace(repoId)) {
            //we got only repository name, must get repository ID
            repository = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);
            if (repository == null) {
                logger.error(logContext, "Could not find repository by ownerName: " + ownerName +
                        ", repoName: " + repoName);
                return null;
            }
            repoId = repository.getId();
        } else if (StringUtils.isBlankOrWhitespace(repoName) || StringUtils.isBlankOrWhitespace(ownerName)) {
            //we got repository ID, must get repository name and owner name
            repository = scmService.getRepository(logContext, scmToken, repoId);
            if (repository == null) {
                logger.error(logContext, "Could not find repository by id: " + repoId);
                return null;
            }
            repoName = repository.getName();
            ownerName = repository.getAccount().getName();
            scmRepoIdentifiers = new ScmRepoIdentifiers(ownerName, repoName);
        }

        // Reuses a repository already fetched by either earlier branch, so the SCM lookup by ID
        // happens at most once across the whole method.
        if (StringUtils.isBlankOrWhitespace(defaultBranchName)) {
            //we got no default branch name, must get it from the repository
            if (repository == null) {
                repository = scmService.getRepository(logContext, scmToken, repoId);
                if (repository == null) {
                    logger.error(logContext, "Could not find repository by id: " + repoId);
                    return null;
                }
            }
            defaultBranchName = repository.getDefaultBranch();
        }

        // Final guard for values that lookups can still leave blank, for example a repository
        // whose default branch is empty.
        if (StringUtils.isBlanks(repoId, repoName, ownerName, defaultBranchName)) {
            logger.error(logContext, "Missing data, cannot proceed...");
            return null;
        }

        IntegrationSettings settings = configMgr.getIntegrationSettings(logContext, scmToken, scmRepoIdentifiers);
        RepositorySettings repoWsConf = settings.getRepositorySettings();

        Project wsProject = null;
        String userKeyToUse;
        // The two paths differ in both lookup and credential. A branch project is found by the key
        // orgToken + '_' + repoId (org "abc", repo "42" gives "abc_42") and the settings-mapped
        // branch name, using the regular user key. Otherwise the project is found by commit with
        // the shadow user key. userKeyToUse carries the chosen key into every later API call, so
        // they query the same project with matching credentials.
        if (repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranchName, branchName)) {
            logger.info(logContext, "Finding Mend project for default branch: " + branchName +
                    ", ownerName: " + ownerName + ", repoName: " + repoName);
            wsProject = projectService
                    .getProjectByRepositoryIdAndBranch(logContext, wssUrl, wssUserKey, wsOrgToken + '_' + repoId, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranchName, branchName));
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
        try {
            // CVEs in the global ignore set are passed to the alert query, so they are left out of
            // the dashboard.
            List<Alert> alerts = alertService.getVulnerabilityAlerts(logContext, wssUrl, userKeyToUse, wsProject.getToken(), globalSettings.getIgnoredCves().getCvesSet());
            if (alerts == null) {
                logger.error(logContext, "failed to retrieve alerts for project token: " + wsProject.getToken());
                return null;
            }

            ProjectInventory projectInventory = projectService.getProjectInventory(logContext, wssUrl, userKeyToUse, wsProject.getToken(), true);
            if (projectInventory == null) {
                logger.error(logContext, "failed to retrieve project inventory for project token: " + wsProject.getToken());
                return null;
            }

            List<Library> libraryLocations = artifactService.getProjectLibraryLocations(logContext, wssUrl, userKeyToUse, wsProject.getToken());
            List<Library> libraryHierarchy = artifactService.getProjectHierarchy(logContext, wssUrl, userKeyToUse, wsProject.getToken());
            // Mutates the alerts and their Library and VulnerabilityAlert objects in place;
            // nothing is returned.
            updateAlertsWithExtraData(alerts, libraryLocations, libraryHierarchy, projectInventory, repoName);

            return scmService.getSecurityDashboard(logContext, alerts);
        } catch (WsApiException e) {
            logger.error(logContext, "failed to retrieve Mend API data for security dashboard, project token: " + wsProject.getToken(), e);
            return null;
        }
    }

    private void updateAlertsWithExtraData(List<Alert> alerts, List<Library> libraryLocations, List<Library> libraryHierarchy, ProjectInventory projectInventory, String repoName) {
        // Collectors.toMap throws IllegalStateException if two location entries share a keyUuid.
        Map<String, Library> libMap = libraryLocations.stream()
                .collect(Collectors.toMap(Library::getKeyUuid, lib -> lib));

        // Keyed libraryKeyUuid + '_' + vulnerability name, the same form rebuilt per alert below.
        // A later library with the same key overwrites an earlier entry.
        Map<String, VulnerabilityFix> topFixesMap = new HashMap<>();
        for (Library library : projectInventory.getLibraries()) {
            for (VulnerabilityAlert vulnerabilityAlert : library.getVulnerabilities()) {
                if (vulnerabilityAlert.getTopFix() != null) {
                    topFixesMap.put(library.getKeyUuid() + '_' + vulnerabilityAlert.getName(), vulnerabilityAlert.getTopFix());
                }
            }
        }

        //merge files locations from project libraries/locations, top fixes from project inventory, and dependencies paths from project hierarchy
        Set<Location> shortenedLocations = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Alert alert : alerts) {
            //add locations of library from project libraries/locations
            Library lib = alert.getLibrary();
            VulnerabilityAlert vul = alert.getVulnerabilityAlert();
            if (libMap.containsKey(lib.getKeyUuid())) {
                List<Location> locations = libMap.get(lib.getKeyUuid()).getLocations();
                if (locations != null && !locations.isEmpty()) {
                    String dependencyFilePath = "";
                    // Only the first location of the library is used.
                    Location location = locations.get(0);
                    String fullDependencyFilePath = location.getDependencyFile();
                    // A null dependency file is left as is, but the location is still attached
                    // below.
                    if (fullDependencyFilePath != null && shortenedLocations.add(location)) {
                        // Example: "/work/myrepo/src/pom.xml" with repoName "myrepo" gives index
                        // 6, and the substring from 6 + 6 + 1 is "src/pom.xml". When repoName is
                        // absent, the path becomes the empty string.
                        int index = fullDependencyFilePath.lastIndexOf(repoName);
                        if (index > -1) {
                            dependencyFilePath = fullDependencyFilePath.substring(index + repoName.length() + 1);
                        }
                        location.setDependencyFile(dependencyFilePath);
                    }
                    lib.getLocations().add(location);
                }
            }

            //add the top fix info of library from project inventory
            String topFixKey = lib.getKeyUuid() + '_' + vul.getName();
            if (topFixesMap.containsKey(topFixKey)) {
                vul.setTopFix(topFixesMap.get(topFixKey));
            }

            //add the dependencies path of library from project hierarchy
            List<Library> dependencyTree = new ArrayList<>();
            getDependencyPath(libraryHierarchy, lib.getKeyUuid(), dependencyTree);
            Collections.reverse(dependencyTree);

            lib.setDependencies(dependencyTree);
        }
    }

    /**
     * Depth-first search in list order that stops at the first match. The target is appended when
     * found, and each ancestor is appended as the recursion unwinds. Example: for A→B→C, searching
     * C yields [C, B, A]. Nothing is appended on a failed branch, so paths holds only the
     * successful chain.
     */
    private static boolean getDependencyPath(List<Library> structure, String keyUuid, List<Library> paths) {
        for (Library library : structure) {
            if (!library.getKeyUuid().equals(keyUuid)) {
                if (!library.getDependencies().isEmpty()) {
                    boolean isValidPath = getDependencyPath(library.getDependencies(), keyUuid, paths);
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
