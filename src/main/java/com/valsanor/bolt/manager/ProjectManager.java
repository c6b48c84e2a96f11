/*
 * Links source-control repositories to projects and products on the scanning platform, starts
 * scans and copies license policies to per-commit projects. Every createWsProject overload funnels
 * into one implementation. That implementation finds the project by repo id and branch, may move
 * it to a custom product, keeps names in step with the repo, or creates the product and project,
 * then writes commit, release and repo tags. performRepositoryScan walks an installation's
 * repositories and gets or creates each project. It builds a request through createScanRequest,
 * opens a check run whose timeout message goes out through createCheckRunCreatedMsg, and sends the
 * request. createWsCommitProject makes shadow-org commit projects and then calls
 * copyPoliciesFromBaseBranchProject. Configuration, services and the timeout queue producer are
 * all resolved once in the constructor.
 */
package com.valsanor.bolt.manager;

import com.valsanor.bolt.checkrun.timeout.CheckRunCreatedMsg;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanFileParams;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.EntityAttribute;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ProjectVitals;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.enums.PolicyContext;
import com.valsanor.bolt.service.AgentService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.bolt.service.ProductService;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.UserService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds service handles and configuration values fixed at construction; no per-request state is
 * kept in fields, so every public method receives the tokens, keys and repository it works on as
 * arguments.
 */
public class ProjectManager {

    /**
     * Git hook type written onto every request built by createScanRequest, whatever the SCM type
     * or branch.
     */
    private static final String BRANCH_GIT_HOOK_TYPE = "BRANCH";
    /**
     * Configuration key read into ghPrefix in the constructor; when the key is unset, the prefix
     * is "GH_".
     */
    private static final String WS_PREFIX_NAME_GH_ENTITIES_KEY = "ws.prefix.name.scm.entities";
    private static final String WS_PREFIX_NAME_GH_ENTITIES_DEFAULT = "GH_";

    /**
     * Configuration switch checked at the start of the main performRepositoryScan; with the
     * default of true, installation scans run unless configuration turns them off.
     */
    private static final String BOLT4GITHUB_SCAN_AT_INSTALLATION_KEY = "bolt4gh.scan.at.installation";
    private static final Boolean BOLT4GITHUB_SCAN_AT_INSTALLATION_DEFAULT_VALUE = true;

    /**
     * Key and default for defaultScannerConfig, which the constructor sets to the default first
     * and then to the configured value.
     */
    protected static final String DEFAULT_SCANNER_CONFIG_KEY = "bolt4gh.default.scanner.config";
    protected static final String DEFAULT_SCANNER_CONFIG_DEFAULT = "lorlerix.config";

    /**
     * Name of the queue whose producer receives a message for each created check run; the default
     * name applies when the key is unset.
     */
    private static final String CHECKRUN_TIMEOUT_QUEUE_NAME_KEY = "bolt4gh.checkrun.timeout.queue.name";
    private static final String CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE = "checkruntimeout";

    /**
     * Seconds before a queued check-run message becomes visible; the fallback is 15 * 60 = 900
     * seconds, and createCheckRun passes this value for every new check run.
     */
    public static final String MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY = "bolt4gh.checkrun.timeout.queue.message.visibility.delay.in.seconds";
    public static final int MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE = 15 * 60;

    /**
     * Preferred scan engine value that createScanRequest leaves in place instead of asking the
     * organization manager for one.
     */
    private static final String MEND_CLI_ENGINE_KEY = "Cli";

    protected Logger logger;
    protected String ghPrefix;
    protected ScmService scmService;

    protected ConfigurationMgr config;

    /**
     * Read once in the constructor; performRepositoryScan returns before touching any repository
     * when this is false.
     */
    private Boolean scanAtInstallation;

    private OrganizationService wsOrgService;
    private ProductService wsProductService;
    private ProjectService wsProjectService;
    private UserService wsUserService;
    protected AgentService wsAgentService;
    /**
     * Producer for the check-run timeout queue, created once from the configured name and shared
     * by every call to createCheckRunCreatedMsg.
     */
    private QueueProducer checkRunTimeoutQueue;
    /**
     * Visibility delay used for fresh check runs; it comes from configuration or falls back to 900
     * seconds.
     */
    private int messageVisibilityDelayInSeconds;
    private String defaultScannerConfig;
    /**
     * Used only by createScanRequest to find an organization's preferred scan engine.
     */
    private OrganizationManager orgManager;
    /**
     * Supplies the per-repository integration settings that performRepositoryScan reads for each
     * default branch.
     */
    private RepoConfigurationManager configMgr;

    /**
     * Resolves every collaborator from the container and reads all configuration here, so changes
     * to configuration values after construction are not seen by this instance.
     */
    public ProjectManager(IocContainer ioc) {
        this.defaultScannerConfig = DEFAULT_SCANNER_CONFIG_DEFAULT;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(ProjectManager.class);
        this.scmService = ioc.get(ScmService.class);

        this.wsOrgService = ioc.get(OrganizationService.class);
        this.wsProductService = ioc.get(ProductService.class);
        this.wsProjectService = ioc.get(ProjectService.class);
        this.wsUserService = ioc.get(UserService.class);
        this.wsAgentService = ioc.get(AgentService.class);

        this.config = ioc.get(ConfigurationMgr.class);
        this.orgManager = new OrganizationManager(ioc);
        this.configMgr = new RepoConfigurationManager(ioc);

        // Boolean switch with a default of true; a missing key therefore allows installation
        // scans.
        this.scanAtInstallation = this.config.getBoolean(
                BOLT4GITHUB_SCAN_AT_INSTALLATION_KEY,
                BOLT4GITHUB_SCAN_AT_INSTALLATION_DEFAULT_VALUE);
        this.ghPrefix = this.config.getString(
                WS_PREFIX_NAME_GH_ENTITIES_KEY,
                WS_PREFIX_NAME_GH_ENTITIES_DEFAULT);

        // The queue name is resolved before the producer is requested from the queue factory, so
        // the producer is bound to the configured name for the lifetime of this object.
        String checkRunTimeoutQueueName = this.config.getString(CHECKRUN_TIMEOUT_QUEUE_NAME_KEY, CHECKRUN_TIMEOUT_QUEUE_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        this.checkRunTimeoutQueue = queueFactory.getQueueProducer(checkRunTimeoutQueueName);
        // Integer delay with a 900-second fallback, stored for createCheckRun to pass as the base
        // delay.
        this.messageVisibilityDelayInSeconds = this.config.getInt(MESSAGE_VISIBILITY_DELAY_IN_SECONDS_KEY, MESSAGE_VISIBILITY_DELAY_IN_SECONDS_DEFAULT_VALUE);

        // Overwrites the constant assigned at the top of the constructor with the configured
        // scanner config name.
        this.defaultScannerConfig = this.config.getString(DEFAULT_SCANNER_CONFIG_KEY, DEFAULT_SCANNER_CONFIG_DEFAULT);
    }

    /**
     * Try to connect a user selected Mend project to the scm repo.
     * Sets the scm entity attributes on the selected project only if it is not already connected to the repo,
     * and removes them from the project previously connected to the repo.
     * Does not create a project when the user provided project token does not exist.
     */
    public boolean syncWsProjectWithUserSelectedToken(ScmLogContext logContext, String wssUrl, String userKey, Repository repo,
                                                      String uniqueExtension, String orgToken, String userProjectToken, String scmInstallId,
                                                      String accountId) {

        // The repo name is set on the caller's log context object, so later logs by the caller
        // also carry it.
        logContext.setRepo(repo.getName());
        if (StringUtils.isNotBlankOrWhitespace(userProjectToken)) {
            this.logger.debug(logContext, "Start sync Mend project with user provided project token " + userProjectToken + " for gh repo id " + repo.getId());
        }

        // Builds the ids that link projects to the repo. With extension "e1", repo id "123" and
        // install id "9", the repo id becomes "e1_123" and the install id "e1_9"; when the install
        // id is blank, the install id is just "e1". createWsProject prefixes repo ids the same
        // way, so both methods find the same project.
        String scmRepoId = repo.getId();
        String uniqueInstallId = scmInstallId;
        if (StringUtils.isNotBlank(uniqueExtension)) {
            scmRepoId = uniqueExtension + "_" + repo.getId();
            if (StringUtils.isNotBlankOrWhitespace(scmInstallId)) { // scmInstallId can be an empty string
                uniqueInstallId = uniqueExtension + "_" + scmInstallId;
            } else {
                uniqueInstallId = uniqueExtension;
            }
        }

        // get project connected to repo and branch
        Project currentProject = this.wsProjectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, scmRepoId, null);

        // handle the case where the user removed the token from the repo.
        if (StringUtils.isBlankOrWhitespace(userProjectToken)) {
            // remove entity attributes from old project if exists
            if (currentProject != null && wsProjectService.doesProjectHaveAttribute(logContext, wssUrl, userKey, currentProject, EntityAttributeType.NON_DEFAULT_PROJECT, "true")) {
                // Only a project carrying the NON_DEFAULT_PROJECT attribute set to "true" is
                // detached, so a default project linked by createWsProject keeps its attributes
                // when the user clears the token.
                this.logger.info(logContext, "Removing entity attributes from old non default project " + currentProject.getToken());
                this.wsProjectService.deleteProjectAttributes(logContext, wssUrl, userKey, currentProject);
            }
            // A blank token counts as success whether or not an attribute removal happened.
            return true;
        }

        // The selected project is already the linked one, so no attributes are rewritten.
        if (currentProject != null && userProjectToken.equals(currentProject.getToken())) {
            this.logger.info(logContext, "projectToken provided by the user already connected to repository.");
            return true;
        }

        // The user's token is resolved within orgToken before anything is detached; an unknown
        // token returns false and leaves the existing link intact.
        Project userProject = this.wsProjectService.getProjectByToken(logContext, wssUrl, userKey, orgToken, userProjectToken);
        if (userProject == null) {
            this.logger.warn(logContext, "projectToken " + userProjectToken + " provided by the user does not exist for org " + orgToken);
            return false;
        }

        // remove entity attributes from old project if exists
        if (currentProject != null) {
            // Detaching the old project before attaching the new one keeps one linked project per
            // repo id and branch-less lookup.
            this.logger.info(logContext, "Removing entity attributes from old project " + currentProject.getToken());
            this.wsProjectService.deleteProjectAttributes(logContext, wssUrl, userKey, currentProject);
        }

        this.logger.info(logContext, "Adding entity attributes to new project " + userProjectToken);
        // Owner comes from the repo's account name or, failing that, from the first part of an
        // "owner/name" full name.
        String repoOwner = getRepoOwner(repo);

        // The "true" argument marks the project as non-default, which is what lets the blank-token
        // branch above detach it later; the method returns whatever the attribute write reports.
        boolean success = this.wsProjectService.setProjectEntityAttributes(logContext, wssUrl, userKey, userProject, scmRepoId,
                repo.getName(), null, uniqueInstallId, null, repoOwner, "true", accountId,
                null);
        return success;
    }


    /**
     * Thin lookup by repo id and branch; callers must pass the already-prefixed repo id, since no
     * extension is applied here.
     */
    public Project getProject(ScmLogContext logContext, String wssUrl, String userKey,
                              String scmRepoId, String branch) {
        return wsProjectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, scmRepoId, branch);
    }

    /**
     * Shortest overload: createGroups false, commitId, customProductName and releaseName null,
     * shouldSyncCustomProductName false. The chain ends in the full overload, which always gets
     * createIfMissing true from these shorter forms.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   RepositorySettings repoSettings) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, false, null, null, repoSettings);
    }

    /**
     * Same defaults as the shortest overload, but forwards a commit id so the commit attribute and
     * tags are written on the project.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   String commitId,
                                   RepositorySettings repoSettings) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, false, commitId, null, repoSettings);
    }

    /**
     * Lets the caller choose group creation and a custom product name while keeping
     * product-mapping sync off and no release name.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   boolean createGroups,
                                   String commitId,
                                   String customProductName,
                                   RepositorySettings repoSettings) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, createGroups, commitId, customProductName, false, repoSettings, null);
    }

    /**
     * Adds the switch that lets a blank or empty custom product name move a project back to its
     * default product; release name stays null.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   boolean createGroups,
                                   String commitId,
                                   String customProductName,
                                   boolean shouldSyncCustomProductName,
                                   RepositorySettings repoSettings) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, createGroups, commitId, customProductName, shouldSyncCustomProductName, repoSettings, null);
    }

    /**
     * Forwards a release name with product-mapping sync off, so release tags are written but a
     * null custom name never triggers a product move.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   boolean createGroups,
                                   String commitId,
                                   String customProductName,
                                   RepositorySettings repoSettings,
                                   String releaseName) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, createGroups, commitId, customProductName, false, repoSettings, releaseName);
    }

    /**
     * Fixes createIfMissing to true, so every shorter overload creates the product and project
     * when none is linked yet.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   boolean createGroups,
                                   String commitId,
                                   String customProductName,
                                   boolean shouldSyncCustomProductName,
                                   RepositorySettings repoSettings,
                                   String releaseName) {
        return createWsProject(logContext, wssUrl, userEmail, userKey, repo, scmInstallId, orgToken, uniqueExtension, accountId, productName, branchName, branchNameForTags, createGroups, commitId, customProductName, shouldSyncCustomProductName, repoSettings, releaseName, true);
    }

    /**
     * Order matters: the product-mapping move happens first, then the existing project is renamed
     * or a new one is created, and only a project with an id gets its tags and attributes. Returns
     * null when the mapping product cannot be obtained, when no project exists and creation is off
     * or fails.
     */
    public Project createWsProject(ScmLogContext logContext,
                                   String wssUrl,
                                   String userEmail,
                                   String userKey,
                                   Repository repo,
                                   String scmInstallId,
                                   String orgToken,
                                   String uniqueExtension,
                                   String accountId,
                                   String productName,
                                   String branchName,
                                   String branchNameForTags,
                                   boolean createGroups,
                                   String commitId,
                                   String customProductName,
                                   boolean shouldSyncCustomProductName,
                                   RepositorySettings repoSettings,
                                   String releaseName,
                                   boolean createIfMissing) {
        logContext.setRepo(repo.getName());
        this.logger.debug(logContext, "Start creating Mend project for gh repo id " + repo.getId());
        // The repo id gets the same extension prefix as in syncWsProjectWithUserSelectedToken,
        // e.g. "e1_123", so lookups by repo id match projects linked there.
        String scmRepoId = repo.getId();

        if (StringUtils.isNotBlank(uniqueExtension)) {
            scmRepoId = uniqueExtension + "_" + repo.getId();
        }

        boolean isProductPerRepo = false;
        // A blank product name means one product per repository, named after the repo; the flag is
        // passed to product creation and also gates the product rename further down.
        if (StringUtils.isBlank(productName)) {
            productName = repo.getName();
            isProductPerRepo = true;
        }

        String productInstallationId = null;

        // Only for these two SCM types is the installation id handed to product creation; for all
        // others it stays null.
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS || scmService.getScmType() == ScmType.BITBUCKET_CLOUD) {
            productInstallationId = scmInstallId;
        }

        // branchName may be null, as performRepositoryScan passes, in which case the lookup is by
        // repo id alone.
        Project wsProject = this.wsProjectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, scmRepoId, branchName);

        // The sync decision needs the existing project and its product name, so it runs after the
        // lookup; when it returns true the project is known to be non-null with a token.
        boolean shouldSyncProductMapping = shouldSyncProductMapping(logContext, wsProject, customProductName, shouldSyncCustomProductName, productName);
        if (shouldSyncProductMapping) {
            // The target product for the custom name is obtained through the same call used for
            // new repos; a null product aborts the whole method before any tags are written.
            Product product = wsProductService.createScmProduct(logContext, wssUrl, userKey, orgToken, productName, scmRepoId, accountId, isProductPerRepo, createGroups, productInstallationId, customProductName);
            if (product == null) {
                this.logger.error(logContext, "Unable to create custom product for repo " + repo.getFullName() + ", customProductName: " + customProductName);
                return null;
            }

            // A failed move is only logged; the method continues with the project as it was found.
            boolean success = this.wsProjectService.changeProjectAssignment(logContext, wssUrl, userKey, orgToken, wsProject.getToken(), product.getToken());
            if (!success) {
                this.logger.error(logContext, "Failed to move project to new product. Project token: " + wsProject.getToken() + ", old product: " +
                        wsProject.getProduct().getName() + ", new product: " + customProductName);
            }
        }

        /*
        * If project already exists - check if we need to rename it.
        * */
        if (wsProject != null) {
            this.logger.info(logContext, "Found existing project " + wsProject.getName());
            /*
            * Keeping project name in sync with repo name
            * */
            String projectName = this.wsProjectService.getProjectName(logContext, repo.getName(), branchName);
            // Renaming needs saved settings with repo-name sync on, a non-blank repo name and a
            // user email, which renameProject takes as an argument.
            if (repoSettings != null && repoSettings.getScanSettings().isRepoNameSync() && StringUtils.isNotBlank(repo.getName()) && StringUtils.isNotBlank(userEmail)) {
                // Base-branch projects are checked only when the main project's name differed; if
                // the main project already matches, they are left as they are.
                if (!projectName.equals(wsProject.getName())) {
                    this.logger.info(logContext, "Updating project name to match repository name. " +
                            "ProjectId: " + wsProject.getId() +
                            " Old projectName: " + wsProject.getName() +
                            ", new projectName: " + projectName);
                    this.wsProjectService.renameProject(logContext, wssUrl, userEmail, userKey, wsProject.getToken(), projectName);

                    // rename the base branch projects of the repo as well
                    List<RepositoryProject> baseBranchProjects = this.wsProjectService.getBaseBranchProjects(logContext, wssUrl, userKey, scmRepoId, wsProject.getToken(), repoSettings, repo.getDefaultBranch());
                    if (baseBranchProjects != null) {
                        for (RepositoryProject baseBranchProject : baseBranchProjects) {
                            // Each base-branch project gets its expected name built from its own
                            // branch, reusing the same variable.
                            projectName = this.wsProjectService.getProjectName(logContext, repo.getName(), baseBranchProject.getBranchName());
                            if (!projectName.equals(baseBranchProject.getName())) {
                                this.logger.info(logContext, "Updating base branch project name to match repository name. " +
                                        "ProjectId: " + baseBranchProject.getId() +
                                        " Old projectName: " + baseBranchProject.getName() +
                                        ", new projectName: " + projectName);
                                this.wsProjectService.renameProject(logContext, wssUrl, userEmail, userKey, baseBranchProject.getToken(), projectName);
                            }
                        }
                    }
                }
            }

            /*
            * Keeping product name in sync with repo name (only if stays default naming)
            * */
            Product wsProduct = wsProject.getProduct();
            // Full product name derived by the product service from productName, which is the repo
            // name in the product-per-repo case.
            String productNameFull = this.wsProductService.getProductName(logContext, productName);
            if (repoSettings != null && repoSettings.getScanSettings().isRepoNameSync()) {
                // Only a default per-repo product is renamed; a custom product name or a
                // caller-given shared product name leaves the product name untouched.
                if (customProductName == null && isProductPerRepo) {
                    if (wsProduct != null && StringUtils.isNotBlank(wsProduct.getName())) {
                        if (!productNameFull.equals(wsProduct.getName())) {
                            this.logger.info(logContext, "Updating product name to match repository name. " +
                                    "ProductId: " + wsProduct.getId() +
                                    " Old productName: " + wsProduct.getName() +
                                    ", new productName: " + productNameFull);
                            this.wsProductService.renameProduct(logContext, wssUrl, userEmail, userKey, wsProduct.getToken(), productNameFull);
                        }
                    }
                }
            }
        } else {
            // With creation disabled, a missing project only produces a warning and the method
            // returns null.
            if (createIfMissing) {
                // Product first, then project: the project is created only when the product came
                // back with a token, and failure at either step leaves wsProject null.
                Product product = wsProductService.createScmProduct(logContext, wssUrl, userKey, orgToken, productName, scmRepoId, accountId, isProductPerRepo, createGroups, productInstallationId, customProductName);
                if (product != null) {
                    String productToken = product.getToken();
                    if (productToken != null) {
                        // New projects are named after the repo directly, not through
                        // getProjectName.
                        String projectName = repo.getName();
                        String repoParent = getRepoOwner(repo);
                        if (projectName == null) {
                            projectName = repo.getName();
                        }
                        // Both the lookup branch and the tag branch are given to the new project,
                        // along with the repo's external URL.
                        Project newProject = this.wsProjectService.createScmProject(logContext, wssUrl, userKey, productToken, orgToken, scmRepoId,
                                projectName, scmInstallId, repoParent, accountId, branchName, branchNameForTags, repo.getExternalUrl());
                        if (newProject != null) {
                            // A project returned without an id is dropped, so wsProject stays
                            // null.
                            if (newProject.getId() != null) {
                                // The created product is attached to the returned project so
                                // callers can read it without another lookup.
                                newProject.setProduct(product);
                                wsProject = newProject;
                                this.logger.info(logContext, "Creating Mend project for gh repo id " + repo.getId() + " with token " + wsProject.getToken());
                            }
                        }
                    }
                } else {
                    this.logger.error(logContext, "Unable to create product for repo " + repo.getFullName());
                }
            } else {
                this.logger.warn(logContext, "Mend project does not exist for repo " + repo.getFullName() + " and creation is disabled");
            }
        }

        // Post-processing applies to both found and newly created projects, but only when the
        // project has a non-blank id.
        if (wsProject != null && StringUtils.isNotBlankOrWhitespace(wsProject.getId())) {
            // A commit id is stored three ways: as an entity attribute whose key depends on the
            // SCM type, as the commit tag, and as a CTX tag holding the log context string.
            if (StringUtils.isNotBlankOrWhitespace(commitId)) {
                EntityAttributeType entityAttributeType = EntityAttributeType.COMMIT_ID.getScmType(this.scmService.getScmType());
                this.wsProjectService.setSingleEntityAttributeByProjectId(logContext, wssUrl, userKey, wsProject.getId(), entityAttributeType, commitId);
                this.wsProjectService.setProjectCommitTag(logContext, wssUrl, userKey, wsProject, commitId);
                this.wsProjectService.setProjectTag(logContext, wssUrl, userKey, wsProject.getToken(), EntityTagKey.CTX, logContext.getLogContext());
            }

            // For a release, the tag branch name is stored as the release tag and the release name
            // as its title.
            if (StringUtils.isNotBlankOrWhitespace(releaseName)) {
                this.logger.info(logContext, "Setting release tags for project");
                this.wsProjectService.setProjectTag(logContext, wssUrl, userKey, wsProject.getToken(), EntityTagKey.RELEASE_TAG, branchNameForTags);
                this.wsProjectService.setProjectTag(logContext, wssUrl, userKey, wsProject.getToken(), EntityTagKey.RELEASE_TITLE, releaseName);
            }

            // Repo tags are written on every call, existing or new project; a failed write only
            // logs a warning.
            boolean success = this.wsProjectService.setProjectRepoTags(logContext, wssUrl, userKey, wsProject, getRepoOwner(repo), repo.getName(), branchNameForTags, null, repo.getExternalUrl());

            if (!success) {
                this.logger.warn(logContext, "Failed to update the project tags for project: " + wsProject.getName());
            }

            // Attribute sync is wrapped so that an exception there still lets the found or created
            // project be returned.
            try {
                this.logger.info(logContext, "Syncing project attributes for project: " + wsProject.getName());
                this.wsProjectService.syncProjectAttributes(logContext, wssUrl, userKey, wsProject, repo.getName(), getRepoOwner(repo));
            } catch (Exception e) {
                this.logger.error(logContext, "Failed to sync project attributes for project: " + wsProject.getName(), e);
            }
        }

        return wsProject;
    }

    /**
     * Decides whether the project must move product. A null custom name with sync off means no
     * move, as does a missing project or product name. A blank name moves back unless the existing
     * name ends with the default: "GH_app" with default "app" stays, "Team A" moves. A non-blank
     * name moves unless it matches ignoring case: "Team A" against "team a" stays.
     */
    private boolean shouldSyncProductMapping(LogContext ctx, Project wsProject, String customProductName,
                                             boolean shouldSyncCustomProductName, String defaultProductName) {
        if (customProductName == null && !shouldSyncCustomProductName) {
            return false;
        }

        if (wsProject == null || wsProject.getToken() == null || wsProject.getProduct() == null || wsProject.getProduct().getName() == null) {
            return false;
        }

        boolean shouldSyncProductMapping = false;
        String existingProductName = wsProject.getProduct().getName();

        // An empty custom name reaches here only when it is non-null or sync is on, which is the
        // "mapping removed" case produced by getCustomProductName.
        if (StringUtils.isBlankOrWhitespace(customProductName)) {
            shouldSyncProductMapping = !existingProductName.endsWith(defaultProductName);
            if (shouldSyncProductMapping) {
                this.logger.info(ctx, "Custom product mapping removed from repo, reverting to default product name." +
                        " Existing product: " + existingProductName + ", default product name suffix: " + defaultProductName);
            }
        } else {
            shouldSyncProductMapping = !customProductName.equalsIgnoreCase(existingProductName);
            if (shouldSyncProductMapping) {
                this.logger.info(ctx, "Custom product mapping added to repo." +
                        " Existing product: " + existingProductName + ", new product name: " + customProductName);
            }
        }
        return shouldSyncProductMapping;
    }

    /**
     * Overload for a non-base-branch commit with no collection id.
     */
    public Project createWsCommitProject(ScmLogContext logContext,
                                         String wssUrl,
                                         String shadowUserKey,
                                         String scmRepoName,
                                         String scmCommitId,
                                         String scmInstallId,
                                         String checkRunId,
                                         String repoParent,
                                         String shadowOrgToken,
                                         String orgToken,
                                         String userKey,
                                         String scmAccessToken,
                                         String uniqueExtension,
                                         Repository repo,
                                         boolean isLicenseViolationsEnabled,
                                         RepositorySettings repoSettings,
                                         GlobalSettings globalSettings) {
        return createWsCommitProject(logContext, wssUrl, shadowUserKey, scmRepoName, scmCommitId, scmInstallId, checkRunId, repoParent, shadowOrgToken, orgToken, userKey, scmAccessToken, uniqueExtension, repo, false, isLicenseViolationsEnabled, repoSettings, globalSettings);
    }

    /**
     * Overload that passes a null collection id, which ScmRepoIdentifiers.fromRepo then receives
     * when policies are copied.
     */
    public Project createWsCommitProject(ScmLogContext logContext,
                                         String wssUrl,
                                         String shadowUserKey,
                                         String scmRepoName,
                                         String scmCommitId,
                                         String scmInstallId,
                                         String checkRunId,
                                         String repoParent,
                                         String shadowOrgToken,
                                         String orgToken,
                                         String userKey,
                                         String scmAccessToken,
                                         String uniqueExtension,
                                         Repository repo,
                                         boolean isBaseBranch,
                                         boolean isLicenseViolationsEnabled,
                                         RepositorySettings repoSettings,
                                         GlobalSettings globalSettings) {
        return createWsCommitProject(logContext, wssUrl, shadowUserKey, scmRepoName, scmCommitId, scmInstallId, checkRunId, repoParent, shadowOrgToken, orgToken, userKey, scmAccessToken, uniqueExtension, repo, isBaseBranch, isLicenseViolationsEnabled, null, repoSettings, globalSettings);
    }

    /**
     * Looks up the commit project in the shadow org and, only when it has to create one, copies
     * the base branch's license policies into it. globalSettings must be non-null on the creation
     * path, since its cascading flag is read there.
     */
    public Project createWsCommitProject(ScmLogContext logContext,
                                         String wssUrl,
                                         String shadowUserKey,
                                         String scmRepoName,
                                         String scmCommitId,
                                         String scmInstallId,
                                         String checkRunId,
                                         String repoParent,
                                         String shadowOrgToken,
                                         String orgToken,
                                         String userKey,
                                         String scmAccessToken,
                                         String uniqueExtension,
                                         Repository repo,
                                         boolean isBaseBranch,
                                         boolean isLicenseViolationsEnabled,
                                         String collectionId,
                                         RepositorySettings repoSettings,
                                         GlobalSettings globalSettings) {
        this.logger.debug(logContext, "Start creating Mend project for commit " + scmCommitId);

        // The lookup uses the shadow user key; an existing project is returned as is, without
        // copying policies again.
        Project wsProject = this.wsProjectService.getProjectByCommitId(logContext, wssUrl, shadowUserKey, scmCommitId);
        if (wsProject != null) {
            this.logger.warn(logContext, "Found existing project " + wsProject.getName());
        } else {
            List<Product> products = this.wsProductService.getAllProducts(logContext, wssUrl, shadowUserKey, shadowOrgToken);
            // Picks the first shadow-org product whose name contains "SHADOW_", and otherwise the
            // first product in the list.
            Optional<Product> shadowProduct = products.stream()
                    .filter(p -> p.getName().contains("SHADOW_"))
                    .findFirst();

            // An empty product list means no project can be created, and the method returns null.
            if (!products.isEmpty()) {
                String productToken = shadowProduct.isPresent() ? shadowProduct.get().getToken() : products.get(0).getToken();
                Project newProject = this.wsProjectService.createCommitProject(logContext, wssUrl, shadowUserKey, productToken, shadowOrgToken, null, scmRepoName, scmCommitId, scmInstallId, checkRunId, repoParent, isBaseBranch);
                // Policies are copied only after a project with an id exists, because they are
                // added to it by token.
                if (newProject != null && newProject.getId() != null) {
                    wsProject = newProject;
                    this.logger.debug(logContext, "Created Mend project for commit " + scmCommitId + " with token " + wsProject.getToken());
                    copyPoliciesFromBaseBranchProject(logContext, wssUrl, shadowOrgToken, shadowUserKey, userKey, newProject, scmCommitId,
                            orgToken, scmAccessToken, uniqueExtension, repo, isLicenseViolationsEnabled, collectionId, repoSettings,
                            globalSettings.isEnableCascadingPolicies());
                } else {
                    this.logger.error(logContext, "Unable to create commit project");
                }
            } else {
                this.logger.error(logContext, "Unable to identify default product");
            }
        }

        return wsProject;
    }

    /**
     * Resolves the project through its vitals and reports true when any of its entity attributes
     * has the SCM-specific IS_BASE_BRANCH key, whatever that attribute's value. Missing vitals or
     * attributes give false.
     */
    public boolean isCommitProjectBaseBranch(ScmLogContext logContext, String wssUrl, String userKey, String projectToken) {
        ProjectVitals projectVitals = wsProjectService.getProjectVitals(logContext, wssUrl, userKey, projectToken);
        if (projectVitals != null) {
            Project project = projectVitals.toProject();
            List<EntityAttribute> projectEntityAttributes = wsProjectService.getProjectEntityAttributes(logContext, wssUrl, userKey, project);
            if (projectEntityAttributes != null) {
                String baseBranchAttributeKey = EntityAttributeType.IS_BASE_BRANCH.getScmType(scmService.getScmType()).getValue();
                for (EntityAttribute entityAttribute : projectEntityAttributes) {
                    if (baseBranchAttributeKey.equals(entityAttribute.getAttributeKey())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Deprecated
    public void performRepositoryScan(ScmLogContext logContext,
                                      String wssUrl,
                                      String userKey,
                                      String envIdentifier,
                                      String orgToken,
                                      String userEmail,
                                      Account account,
                                      String ghToken,
                                      String ghInstallId,
                                      List<Repository> repositories,
                                      String requestOrigin,
                                      String ghAppId,
                                      String secretName,
                                      String uniqueExtension,
                                      String productName,
                                      boolean isExistingUser,
                                      String collectionId,
                                      String setupOrgToken,
                                      String sysAdminUserKey,
                                      LorleRixIdentifiers wsIdentifiers) {
        // Takes the main-organization user key and admin email from the identifiers object, which
        // therefore must be non-null.
        performRepositoryScan(logContext, wssUrl, userKey, envIdentifier,
                orgToken, userEmail, account, ghToken, ghInstallId,
                repositories, requestOrigin, ghAppId, secretName,
                uniqueExtension, productName, isExistingUser, collectionId,
                setupOrgToken, sysAdminUserKey, wsIdentifiers.getUserKey(), wsIdentifiers.getAdminEmail());
    }

    @Deprecated
    public void performRepositoryScan(ScmLogContext logContext,
                                      String wssUrl,
                                      String userKey,
                                      String envIdentifier,
                                      String orgToken,
                                      String userEmail,
                                      Account account,
                                      String ghToken,
                                      String ghInstallId,
                                      List<Repository> repositories,
                                      String requestOrigin,
                                      String ghAppId,
                                      String secretName,
                                      String uniqueExtension,
                                      String productName,
                                      boolean isExistingUser,
                                      String sysAdminUserKey) {
        // Passes null for collection id, setup org token and both main-organization values.
        performRepositoryScan(logContext, wssUrl, userKey, envIdentifier, orgToken,
                userEmail, account, ghToken, ghInstallId, repositories,
                requestOrigin, ghAppId, secretName, uniqueExtension, productName,
                isExistingUser, null, null, sysAdminUserKey, null, null);
    }

    @Deprecated
    public void performRepositoryScan(ScmLogContext logContext,
                                      String wssUrl,
                                      String userKey,
                                      String envIdentifier,
                                      String orgToken,
                                      String userEmail,
                                      Account account,
                                      String ghToken,
                                      String ghInstallId,
                                      List<Repository> repositories,
                                      String requestOrigin,
                                      String ghAppId,
                                      String secretName,
                                      String uniqueExtension,
                                      String productName,
                                      boolean isExistingUser,
                                      String setupOrgToken,
                                      String sysAdminUserKey) {
        // Like the overload above, but keeps the setup org token; the collection id and
        // main-organization values stay null.
        performRepositoryScan(logContext, wssUrl, userKey, envIdentifier, orgToken,
                userEmail, account, ghToken, ghInstallId, repositories,
                requestOrigin, ghAppId, secretName, uniqueExtension, productName,
                isExistingUser, null, setupOrgToken, sysAdminUserKey, null, null);
    }

    /**
     * Scans the repositories of the installation.
     * For each repo, gets or creates the Mend project, reads the repository settings
     * and sends a scan request for the default branch.
     */
    @Deprecated
    public void performRepositoryScan(ScmLogContext logContext,
                                      String wssUrl,
                                      String userKey,
                                      String envIdentifier,
                                      String orgToken,
                                      String userEmail,
                                      Account account,
                                      String ghToken,
                                      String ghInstallId,
                                      List<Repository> repositories,
                                      String requestOrigin,
                                      String ghAppId,
                                      String secretName,
                                      String uniqueExtension,
                                      String productName,
                                      boolean isExistingUser,
                                      String collectionId,
                                      String setupOrgToken,
                                      String sysAdminUserKey,
                                      String mainOrgUserKey,
                                      String mainOrgUserEmail) {
        // Counts repositories processed so far; from the second one on, it makes each repo's log
        // context distinct.
        int numberOfRepositories = 0;

        // Disabled installation scans return before any repository is read.
        if (!this.scanAtInstallation) {
            this.logger.warn(logContext, "Scan at installation flag set to false");
            return;
        }

        for (Repository ghRepository : repositories) {
            numberOfRepositories++;

            ConnectorSourceControlScanRequestParams request = null;

            // Get default branch
            String defaultBranch = this.scmService.getDefaultBranch(logContext, ghToken, ghRepository.getFullName());

            // The account id is reset from the account on every iteration, so the environment
            // prefix added below is never applied twice.
            String accountId = account.getId();
            String repoId = ghRepository.getId();
            String repoName = ghRepository.getName();
            String repoExternalUrl = ghRepository.getExternalUrl();

            // Identifiers use the account name as owner and the default branch, and drive
            // settings, commit and check-run calls for this repo.
            final ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = new ScmRepoBranchIdentifiers(collectionId, account.getName(), repoName, defaultBranch);

            // use the repo clone url unless the account has an html url to build it from
            String cloneUrl;
            // Without an account HTML URL the repo's own clone URL is used; otherwise it is built
            // as that URL plus "/" + repo name + ".git", e.g. repo "app" gives ".../app.git".
            if (account.getHtmlUrl() == null) {
                cloneUrl = ghRepository.getCloneUrl();
            } else {
                cloneUrl = account.getHtmlUrl() + "/" + repoName + ".git";
            }

            String uniqueGhInstallId = ghInstallId;
            // Whether to prefix is decided by uniqueExtension, but the prefix is envIdentifier,
            // e.g. env "e1" and install id "9" give "e1_9".
            if (StringUtils.isNotBlank(uniqueExtension)) {
                uniqueGhInstallId = envIdentifier + "_" + ghInstallId;
                // set account id attribute according to env identifier
                accountId = envIdentifier + "_" + accountId;
            }

            // Settings are read per repository for its default branch; a repo without settings is
            // skipped by the check below.
            IntegrationSettings settings = this.configMgr.getIntegrationSettings(logContext, ghToken, scmRepoBranchIdentifiers);
            RepositorySettings repoWsConf = settings.getRepositorySettings();

            // This skips only this repository; repositories after this one are still
            // processed.
            if (repoWsConf == null) {
                this.logger.error(logContext, "Unable to get repository settings");
                continue;
            }
            ScannerSettings scannerSettings = repoWsConf.getScanSettings();

            // Only GitHub honours the SCA switch here. Like the check above, it skips only this
            // repository.
            if (this.scmService.getScmType() == ScmType.GITHUB && !scannerSettings.isEnableSCA()) {
                this.logger.info(logContext, "SCA is disabled in the configuration for this repository - Skipping scanning this repo");
                continue;
            }

            /* Get or Create WS project. */
            Project wsProject = null;

            // The default branch is passed as both arguments; the result decides whether a project
            // is created and whether a missing request is logged as an error.
            boolean shouldCreateWsProjectForBranch = scannerSettings.shouldCreateWsProjectForBranch(defaultBranch, defaultBranch);

            // Without an org token no project is created, so no request or check run follows for
            // this repo.
            if (orgToken != null) {
                if (shouldCreateWsProjectForBranch) {
                    // Global settings are fetched only when a project will be created, since they
                    // feed only the custom product name.
                    GlobalSettings globalSettings = scmService.getGlobalSettings(logContext, ghToken, scmRepoBranchIdentifiers);
                    String customProductName = getCustomProductName(logContext, scmRepoBranchIdentifiers, ghRepository, globalSettings, ghToken);

                    // A null branch name makes the project lookup branch-less, while the default
                    // branch is used for tags; groups are not created and no commit id is written
                    // yet.
                    wsProject = createWsProject(logContext, wssUrl, userEmail, userKey, ghRepository, uniqueGhInstallId, orgToken, uniqueExtension, accountId, productName, null, defaultBranch, false, null, customProductName, repoWsConf);
                }
            } else {
                this.logger.error(logContext, "Org token is empty, unable to create a new project");
            }

            String checkRunId = null;
            String commitId = null;

            if (wsProject != null) {
                // The caller's email is the fallback requester when no user is linked to the
                // installation id.
                String wsAdminEmail = userEmail;
                // Prefer the email of the user linked to the installation, if there is one
                User user = this.wsUserService.getUserByScmInstallId(logContext, wssUrl, userKey, uniqueGhInstallId);
                if (user != null) {
                    wsAdminEmail = user.getEmail();
                }

                // Reachability and the org's capabilities are passed to createScanRequest, where
                // they set the request's feature flags.
                boolean enableReachability = repoWsConf.getScanSettings().isEnableReachability();
                OrganizationCapabilities organizationCapabilities = this.wsOrgService.getOrganizationCapabilities(logContext, wssUrl, orgToken, userKey);
                // Built as a non-shadow request with no commit or check run; the commit id and
                // check run id are filled in below once the last commit is known.
                request = createScanRequest(logContext, wssUrl, userKey, null, wsAdminEmail, ghAppId, accountId, defaultBranch, false, repoId, wsProject.getToken(), cloneUrl, ghInstallId, null, null, secretName, null, enableReachability, organizationCapabilities, sysAdminUserKey, mainOrgUserKey, mainOrgUserEmail, repoExternalUrl);
                if (request != null) {
                    // Replaces the email set in createScanRequest with the chosen requester email,
                    // along with owner, repo and origin.
                    request.setRequesterEmail(wsAdminEmail);
                    request.setOwner(account.getName());
                    request.setRepository(repoName);
                    request.setRequestOrigin(requestOrigin);
                    request.setSetupOrgToken(setupOrgToken);
                    // Only existing users get the repository's scanner configuration copied onto
                    // the request; new users keep the request's own defaults.
                    if (isExistingUser) {
                        request.setConfigMode(scannerSettings.getConfigMode().toString());
                        request.setConfigProperties(scannerSettings.getUaConfig());
                        request.setHostRules(repoWsConf.getHostRules());
                        request.setSkipScanningStage(repoWsConf.getScanSettings().getSkipScanningStage());
                        request.setVersioning(repoWsConf.getScanSettings().getVersioning());
                        request.setEnableIaC(scannerSettings.isEnableIaC());
                        request.setStrictMode(repoWsConf.getStrictMode().getValue());
                        // Dependency manager files are loaded through a cache key; when the
                        // settings cannot be found, the request is sent without them.
                        String dependencyManagerSettingsCacheKey = repoWsConf.getDependencyManagerSettingsCacheKey();
                        if (dependencyManagerSettingsCacheKey != null) {
                            DependencyManagerSettings dependencyManagerSettings = this.scmService.getDependencyManagerSettings(logContext, dependencyManagerSettingsCacheKey);
                            if (dependencyManagerSettings != null) {
                                request.setDependencyManagerFiles(dependencyManagerSettings.getFiles());
                            } else {
                                this.logger.warn(logContext, "Failed to retrieve dependency manager settings for cache key: " + dependencyManagerSettingsCacheKey);
                            }
                        }
                    }

                    Commit lastCommit = this.scmService.getLastCommit(logContext, ghToken, scmRepoBranchIdentifiers);
                    // Without a last commit the request is still sent, but with no commit id and
                    // no check run.
                    if (lastCommit != null) {
                        commitId = lastCommit.getId();
                        request.setCommitId(commitId);
                        request.setCommitUrl(lastCommit.getUrl());

                        /* Create check run */
                        CheckRun checkRun = createCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser, repoWsConf);
                        // A check run without an id or a null one leaves checkRunId null, which
                        // skips the in-progress update after sending.
                        checkRunId = checkRun != null ? checkRun.getId() : null;
                        request.setCheckRunId(checkRunId);
                    }
                }
            } else if (shouldCreateWsProjectForBranch) {
                // A missing project is an error only when one was expected for the default branch.
                this.logger.error(logContext, "Unable to create Mend project, push event is ignored");
            }

            if (request != null) {
                LogContext tmpLogContext;
                // From the second repository on, a copy of the log context gets the repo name and
                // the counter appended, e.g. context "abc" on the third repo becomes "abc3"; the
                // first repo uses the caller's context.
                if (numberOfRepositories > 1) {
                    ScmLogContext lg = new ScmLogContext(logContext);
                    lg.setRepo(repoName);
                    lg.setLogContext(logContext.getLogContext() + numberOfRepositories);
                    tmpLogContext = lg;
                } else {
                    tmpLogContext = logContext;
                }

                // The scan request is sent before the check run is marked in progress.
                wsAgentService.scanRequest(tmpLogContext, wssUrl, userKey, envIdentifier, request);

                // if there was problem with commitId or checkRunId no use to continue
                if (commitId != null && checkRunId != null) {
                    // A request exists only when the project was created, which needs
                    // shouldCreateWsProjectForBranch to be true, so the base-branch flag here is
                    // always true.
                    CheckRunExtraData data = new CheckRunExtraData();
                    data.setExistingUser(isExistingUser);
                    data.setBaseBranch(shouldCreateWsProjectForBranch);
                    data.setRepoPublic((!ghRepository.isPrivate()));
                    data.setProjectToken(wsProject.getToken());

                    // mark the check-run as in progress
                    this.scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, repoWsConf,
                            commitId, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, data);
                }
            } else {
                // When no request was built, an error is logged only if a project was expected;
                // repos skipped earlier by settings stay silent.
                if (shouldCreateWsProjectForBranch) {
                    // if there was problem with commitId or checkRunId no use to update Check run
                    if (commitId != null && checkRunId != null) {
                        this.scmService.updateCheckRun(logContext, ghToken, scmRepoBranchIdentifiers, repoWsConf,
                                commitId, checkRunId, VulnerabilityCheckRunType.NEUTRAL, null);
                    }
                    this.logger.error(logContext, "Unable to create scan request, push event is ignored");
                }
            }
        }
    }

    /* The scan request specify what repository we want to scan, which project to use
     * (the WS project we previously get or created) and the credential used to fetch the source files from gh. */
    public ConnectorSourceControlScanRequestParams createScanRequest(ScmLogContext ctx, String wssUrl, String wssToken, String shadowUserKey, String wsAdminEmail, String ghAppId,
                                                                     String ghAccountId, String branch, boolean shadowOrg, String ghRepoId, String projToken,
                                                                     String cloneUrl, String ghInstallId, String commitId, String createdCheckRunId, String secretName, String shadowOrgToken,
                                                                     boolean enableReachability, OrganizationCapabilities organizationCapabilities, String sysAdminUserKey, String mainOrgUserKey,
                                                                     String mainOrgUserEmail, String repoExternalUrl) {
        // Returns null unless the admin email, account id, repo id, project token and clone URL
        // are all non-blank; the branch, commit and check-run values may be null.
        this.logger.debug(ctx, "Start creating scan request");
        ConnectorSourceControlScanRequestParams request = null;

        if (StringUtils.isNotBlanks(wsAdminEmail, ghAccountId, ghRepoId, projToken, cloneUrl)) {
            request = new ConnectorSourceControlScanRequestParams();
            request.setBranchName(branch);
            request.setUserEmail(wsAdminEmail);
            // Every request is a branch-type request, whatever the shadowOrg flag.
            request.setGitHookType(BRANCH_GIT_HOOK_TYPE);
            request.setSecretName(secretName);
            request.setScmApplicationId(ghAppId);
            request.setCommitId(commitId);
            request.setCheckRunId(createdCheckRunId);
            // Feature flags come from the reachability switch and the org's capabilities, applied
            // by the organization service.
            this.wsOrgService.setFeatureFlags(request, enableReachability, organizationCapabilities);
            request.setMainOrgUserKey(mainOrgUserKey);
            request.setMainOrgUserEmail(mainOrgUserEmail);

            // The SOURCE_URL scan tag holds only the host and path of the repo's external URL and
            // is added only when that URL is non-blank.
            if (StringUtils.isNotBlankOrWhitespace(repoExternalUrl)) {
                Map<String, String> scanTags = new HashMap<>();
                scanTags.put(EntityTagKey.SOURCE_URL.getValue(), StringUtils.extractHostAndPathFromUrl(repoExternalUrl));
                request.setScanTags(scanTags);
            }

            // The organization is found by the SCM account id using wssToken, and its name is set
            // on the caller's log context.
            Organization org = this.wsOrgService.getOrgByScmAccountId(ctx, wssUrl, wssToken, ghAccountId);
            if (org != null) {
                String orgToken = org.getToken();
                ctx.setOrg(org.getName());
                // The user org token is set only when the org and its token exist; otherwise it
                // stays unset, and a non-shadow request copies that unset value as its org token.
                if (orgToken != null) {
                    request.setUserOrgToken(orgToken);
                    try {
                        // The org's preferred engine is looked up only on SaaS, with a sysadmin
                        // key, and when the request's engine is not already "Cli"; any exception
                        // leaves the engine unchanged.
                        if (this.scmService.getEnvironmentType() == EnvironmentType.SAAS && sysAdminUserKey != null && !MEND_CLI_ENGINE_KEY.equals(request.getPreferredScanEngine())) {
                            request.setPreferredScanEngine(this.orgManager.getOrgPreferredScanEngineType(ctx, wssUrl, sysAdminUserKey, org));
                        }
                    } catch (Exception e) {
                        this.logger.error(ctx, "Error occurred while setting PreferredScanEngine (default engine will be used due to " +
                                " insufficient privileges for sysAdminUserKey.): " + e.getMessage());
                    }
                }
            } else {
                this.logger.error(ctx, "Failed to find Mend org by SCM account id: " + ghAccountId +
                        ". Scan will fail. cloneUrl: " + cloneUrl);
            }

            // Non-shadow requests run with wssToken against the org resolved above.
            if (!shadowOrg) {
                request.setAccessToken(wssToken);
                // use the org found by the scm account id
                request.setOrgToken(request.getUserOrgToken());
            } else {
                // in this case we are creating the scan request for the shadow
                // so the accessToken will be the shadow user token as well
                // and the orgToken will be the shadow org token.
                request.setAccessToken(shadowUserKey);
                request.setOrgToken(shadowOrgToken);
            }

            // Installation id and project token are set on both shadow and non-shadow requests.
            request.setInstallationId(ghInstallId);
            request.setProjectToken(projToken);

            // add the source file to scan
            ConnectorSourceControlScanFileParams file = new ConnectorSourceControlScanFileParams(cloneUrl, "SOURCE");
            // The clone URL is appended to the request's file list as its only SOURCE entry, which
            // tells the scanner what to fetch.
            request.getFiles().add(file);

            this.logger.debug(ctx, "Finished creating scan request");
        } else {
            this.logger.error(ctx, "Missing mandatory params for creating a valid scan request");
        }

        return request;
    }

    /**
     * Create a check run for the commit.
     * If the check run was created, a message is sent to the check run timeout queue.
     */
    public CheckRun createCheckRun(LogContext logContext, String ghToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                   String ghAppId, String ghInstallId, String secretName, boolean isExistingUser,
                                   RepositorySettings repoSettings) {
        // Creation is left to the SCM service; with no previous run the base visibility delay
        // applies and the second delay is 0.
        CheckRun checkRun = scmService.createCheckRun(logContext, ghToken, scmRepoIdentifiers, repoSettings, commitId);
        return createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName,
                isExistingUser, null, null, messageVisibilityDelayInSeconds, 0);
    }

    /**
     * Returns the given check run unchanged whether or not a message was queued; a null check run
     * or one without an id queues nothing.
     */
    public CheckRun createCheckRunCreatedMsg(LogContext logContext, CheckRun checkRun,
                                             ScmRepoIdentifiers scmRepoIdentifiers,
                                             String commitId, String ghAppId,
                                             String ghInstallId, String secretName, boolean isExistingUser,
                                             CheckRunExtraData data, CheckRunMarkdownType markdownType, int messageVisibilityDelay,
                                             int prevCheckRunMessageVisibilityDelay) {
        // only a created check run is sent to the timeout queue
        if (checkRun != null && checkRun.getId() != null) {
            CheckRunCreatedMsg checkRunCreatedMsg = new CheckRunCreatedMsg();
            checkRunCreatedMsg.setAppId(ghAppId);
            checkRunCreatedMsg.setInstallationId(ghInstallId);
            checkRunCreatedMsg.setSecretName(secretName);
            checkRunCreatedMsg.setCheckRunId(checkRun.getId());
            checkRunCreatedMsg.setCommitId(commitId);
            // The log context string travels with the message, so the timeout handler can log
            // under the same context.
            checkRunCreatedMsg.setLogCtx(logContext.getLogContext());
            checkRunCreatedMsg.setOwner(scmRepoIdentifiers.getOwnerName());
            checkRunCreatedMsg.setRepoName(scmRepoIdentifiers.getRepoName());
            checkRunCreatedMsg.setExistingUser(isExistingUser);
            // The environment id is filled with the app id, the same value as the app id field.
            checkRunCreatedMsg.setEnvId(ghAppId);
            // Extra data adds the previous check run, branch and pull request id; without it those
            // fields stay unset.
            if (data != null) {
                checkRunCreatedMsg.setPreviousCheckRun(data.getPreviousCheckRun());
                checkRunCreatedMsg.setBranchName(data.getBranchName());
                checkRunCreatedMsg.setPrId(data.getPrId());
            }
            if (markdownType != null) {
                // Only SAST markdown types set the message type to "sastScanCheckRun"; other types
                // leave it unset.
                if (markdownType instanceof SastCheckRunType) {
                    checkRunCreatedMsg.setType("sastScanCheckRun");
                }
            }
            // A message that carries a previous check run uses the second delay; others use the
            // first. From createCheckRun, data is null, so a 900-second default applies.
            if (data != null && data.getPreviousCheckRun() != null) {
                checkRunTimeoutQueue.sendMessage(checkRunCreatedMsg, prevCheckRunMessageVisibilityDelay);
            } else {
                checkRunTimeoutQueue.sendMessage(checkRunCreatedMsg, messageVisibilityDelay);
            }
        }

        return checkRun;
    }

    /**
     * Account name wins; otherwise "org/app" gives "org". A full name with any other number of
     * slash-separated parts, such as "a/b/c", or a blank one gives null.
     */
    private String getRepoOwner(Repository repo) {
        String repoParent = null;
        if (repo.getAccount() != null) {
            repoParent = repo.getAccount().getName();
        } else if (StringUtils.isNotBlank(repo.getFullName())) {
            String[] separatedFullName = repo.getFullName().split("/");
            if (separatedFullName.length == 2) {
                repoParent = separatedFullName[0];
            }
        }
        return repoParent;
    }

    private void copyPoliciesFromBaseBranchProject(
            ScmLogContext logContext,
            String wssUrl,
            String shadowOrgToken,
            String shadowUserKey,
            String userKey,
            Project commitProject,
            String commitId,
            String orgToken,
            String scmAccessToken,
            String uniqueExtension,
            Repository repo,
            boolean isLicenseViolationsEnabled,
            String collectionId,
            RepositorySettings repoSettings,
            boolean enableCascadingPolicies) {
        // Identifiers are built before the license check, from the collection id and repo, and are
        // used only for the common-commit lookup below.
        ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(collectionId, repo);
        // If license violations are disabled, there's no reason to copy policies
        if (!isLicenseViolationsEnabled) {
            return;
        }

        this.logger.info(logContext, "Getting base branch project policies in order to copy to shadow project");
        // The first user in the shadow org supplies the email set as owner on every copied policy;
        // no users means nothing is copied.
        List<User> shadowOrgUsers = this.wsUserService.getAllUsers(logContext, wssUrl, shadowUserKey, shadowOrgToken);
        if (shadowOrgUsers == null || shadowOrgUsers.isEmpty()) {
            this.logger.error(logContext, "Could not find shadow user email");
            return;
        }

        String shadowUserEmail = shadowOrgUsers.get(0).getEmail();

        // Time spent finding policies is measured from here to just before copying starts and is
        // reported in the final log line.
        long startTime = System.currentTimeMillis();

        String uniqueRepoId = repo.getId();
        // The account id is prefixed with its type when one is set: type "User" and id "7" give
        // "User_7"; with extension "e1" the ids become "e1_User_7" and "e1_123".
        String uniqueAccountId =
                (StringUtils.isBlankOrWhitespace(repo.getAccount().getType()) ? "" : (repo.getAccount().getType() + "_")) + repo.getAccount().getId();
        if (StringUtils.isNotBlank(uniqueExtension)) {
            uniqueRepoId = uniqueExtension + "_" + uniqueRepoId;
            uniqueAccountId = uniqueExtension + "_" + uniqueAccountId;
        }

        // Base branches come from the scan settings; without settings null is passed to the
        // common-commit lookup.
        Set<String> baseBranches = null;
        if (repoSettings != null) {
            baseBranches = repoSettings.getScanSettings().getBaseBranches();
        }

        // The result's value is cast to Commit; its base branch name selects which branch project
        // holds the policies.
        Commit baseBranchCommit = (Commit) this.scmService
                .getCommonCommitWithBaseBranch(logContext, scmAccessToken, scmRepoIdentifiers, commitId, baseBranches)
                .getValue();
        Project wsProject = null;
        String baseBranchName = null;
        if (baseBranchCommit != null) {
            baseBranchName = baseBranchCommit.getBaseBranchName();
            wsProject = this.wsProjectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, uniqueRepoId, baseBranchName);
        }
        // When no branch-specific project is found, the repo's branch-less project is used
        // instead.
        if (wsProject == null) {
            wsProject = this.wsProjectService.getProjectByRepositoryIdAndBranch(logContext, wssUrl, userKey, uniqueRepoId, null);
        }

        // A missing project is only a warning: the per-level path can still gather org and product
        // policies, while the aggregated path then yields none.
        if (wsProject == null) {
            this.logger.warn(logContext, "Could not find base branch project. " + "repoId: " + uniqueRepoId +
                    ", baseBranchName: " + (baseBranchName != null ? baseBranchName : "null"));
        }

        List<Policy> policiesToCreateInShadowProject;
        // If the Mend instance is older than 21.6.1, fetch the policies manually from each level.
        // Otherwise, get the policies of the base branch project, since this endpoint
        // returns all policies which apply to the project, including from higher levels.
        if (!doesAppSupportAggregatedPoliciesApi(logContext, wssUrl)) {
            // The per-level path needs the prefixed repo and account ids and the org token to find
            // the org and product policies.
            policiesToCreateInShadowProject = getProjectPolicies(logContext, wsProject, shadowUserEmail, wssUrl, userKey, uniqueRepoId, uniqueAccountId, orgToken);
        } else {
            policiesToCreateInShadowProject = getProjectPolicies(logContext, wsProject, shadowUserEmail, wssUrl, userKey);
        }

        // An empty filtered list ends the method before any copy is attempted or timed.
        List<Policy> filteredPoliciesToCopy = filterRelevantPoliciesToCopy(policiesToCreateInShadowProject, enableCascadingPolicies);
        if (filteredPoliciesToCopy.isEmpty()) {
            this.logger.info(logContext, "No relevant policies found. Not copying any policies to shadow org.");
            return;
        }

        long timeToGetPolicies = System.currentTimeMillis() - startTime;

        this.logger.info(logContext, "Staring to copy policies to shadow project");
        startTime = System.currentTimeMillis();
        int policiesCopied = 0;
        int policyErrors = 0;

        // Sort the policies by descending priority
        filteredPoliciesToCopy.sort(Comparator.comparing(Policy::getPriority, Comparator.reverseOrder()));

        // Each policy is added to the commit project with the shadow user key; a failed add is
        // counted and the loop carries on with the rest.
        for (Policy policy : filteredPoliciesToCopy) {
            this.logger.info(logContext, "Copying policy to shadow project with policy id: " + policy.getName());

            Policy copiedPolicy = this.wsProjectService.addProjectPolicy(logContext, wssUrl, shadowUserKey, commitProject.getToken(), policy);
            // A null result or one without an id counts as a failed copy.
            if (copiedPolicy == null || copiedPolicy.getId() == null) {
                policyErrors++;
                this.logger.error(logContext, "Failed to copy policy: " + policy.getName());
            } else {
                policiesCopied++;
            }
        }

        long timeToCopyPolicies = System.currentTimeMillis() - startTime;

        // The summary line reports counts and both durations in milliseconds in one bracketed
        // key=value block.
        this.logger.info(logContext, "Finished copying policies to shadow project." +
                " [POLICIES_COPIED=" + policiesCopied + ";POLICY_COPY_ERRORS=" + policyErrors +
                ";TIME_TO_GET_POLICIES=" + timeToGetPolicies + ";TIME_TO_COPY_POLICIES=" + timeToCopyPolicies + "]");
    }

    /**
     * Compares the platform's version against "21.6.1" through the agent service; at or above it
     * the aggregated policy lookup is used.
     */
    private boolean doesAppSupportAggregatedPoliciesApi(LogContext logContext, String wssUrl) {
        return this.wsAgentService.isAppVersionGreaterOrEqualsTo(logContext, wssUrl, "21.6.1");
    }

    /*
        Fetch the policies manually from each level.
        Used only when the Mend instance is older than 21.6.1.
    */
    private List<Policy> getProjectPolicies(ScmLogContext logContext, Project wsProject, String shadowUserEmail, String wssUrl,
                                            String userKey, String uniqueRepoId, String uniqueAccountId, String orgToken) {
        // Policies are added level by level (org, product, project), each level offset above the priorities of the previous one
        List<Policy> policiesToCreateInShadowProject = new ArrayList<>();
        // Priorities are threaded through the levels. Org priorities 1 and 3 stay 1 and 3 and give
        // offset 4; a product priority 2 becomes 6 and gives 7; a project priority 1 becomes 8.
        int maxPriority = 0;

        // Policies from the repos organization
        List<Policy> orgPolicies = this.wsOrgService.getOrganizationPolicies(logContext, wssUrl, userKey, orgToken);
        this.logger.info(logContext, "Policies found in base branch org: " + (orgPolicies == null ? "null" : orgPolicies.size()));
        maxPriority = addPoliciesToList(logContext, orgPolicies, policiesToCreateInShadowProject, shadowUserEmail, maxPriority);

        // Policies from the repos product
        Product wsProduct = this.wsProductService.getProductByRepoId(logContext, wssUrl, userKey, uniqueRepoId);
        // The product is found by prefixed repo id, and failing that by prefixed account id.
        if (wsProduct == null) {
            wsProduct = this.wsProductService.getProductByAccountId(logContext, wssUrl, userKey, uniqueAccountId);
        }

        if (wsProduct == null) {
            this.logger.warn(logContext, "Could not find base branch product. " + "repoId: " + uniqueRepoId +
                    ", uniqueAccountId: " + uniqueAccountId);
        } else {
            List<Policy> productPolicies = this.wsProductService.getProductPolicies(logContext, wssUrl, userKey, wsProduct.getToken());
            this.logger.info(logContext, "Policies found in base branch product: " + (productPolicies == null ? "null" : productPolicies.size()));
            maxPriority = addPoliciesToList(logContext, productPolicies, policiesToCreateInShadowProject, shadowUserEmail, maxPriority);
        }

        // Policies from the base branch
        if (wsProject != null) {
            // The false argument asks for the project's own policies only, since org and product
            // levels were fetched separately above.
            List<Policy> projectPolicies = this.wsProjectService.getProjectPolicies(logContext, wssUrl, userKey, wsProject.getToken(), false);
            this.logger.info(logContext, "Policies found in base branch project: " + (projectPolicies == null ? "null" : projectPolicies.size()));
            // The maxPriority isn't used after the base branch policies are added, so we can ignore the return value
            addPoliciesToList(logContext, projectPolicies, policiesToCreateInShadowProject, shadowUserEmail, maxPriority);
        }

        return policiesToCreateInShadowProject;
    }

    /**
     * With no base branch project there is nothing to aggregate, so an empty mutable list is
     * returned.
     */
    private List<Policy> getProjectPolicies(ScmLogContext logContext, Project wsProject, String shadowUserEmail, String wssUrl, String userKey) {
        if (wsProject == null) {
            return new ArrayList<>();
        }

        List<Policy> policyList = new ArrayList<>();

        // The aggregation returns policies from all relevant levels, so the base branch project endpoint is enough.
        // The policies are split by context level so each level gets its own priority range.
        List<Policy> aggregatedProjectPolicies = this.wsProjectService.getProjectPolicies(logContext, wssUrl, userKey, wsProject.getToken(), true);
        this.logger.info(logContext, "Aggregated policies found in base branch project: " + (aggregatedProjectPolicies == null ? "null" : aggregatedProjectPolicies.size()));

        if (aggregatedProjectPolicies != null) {
            // Policies are grouped by their context string, which addContextPolicies matches
            // against enum names.
            Map<String, List<Policy>> policiesByContext = aggregatedProjectPolicies.stream()
                    .collect(Collectors.groupingBy(Policy::getPolicyContext));

            int priorityOffset = 0;

            // Levels are added from broadest to narrowest, global account, domain, product, then
            // project, each placed above the priorities of the level before.
            priorityOffset = addContextPolicies(logContext, PolicyContext.GLOBAL_ACCOUNT, shadowUserEmail, policiesByContext, policyList, priorityOffset);
            priorityOffset = addContextPolicies(logContext, PolicyContext.DOMAIN, shadowUserEmail, policiesByContext, policyList, priorityOffset);
            priorityOffset = addContextPolicies(logContext, PolicyContext.PRODUCT, shadowUserEmail, policiesByContext, policyList, priorityOffset);
            addContextPolicies(logContext, PolicyContext.PROJECT, shadowUserEmail, policiesByContext, policyList, priorityOffset);
        }

        return policyList;
    }

    /**
     * Missing contexts leave the offset unchanged, so the next level starts where the last present
     * level ended.
     */
    private int addContextPolicies(LogContext logContext, PolicyContext policyContext, String shadowUserEmail,
                                   Map<String, List<Policy>> policiesByContext, List<Policy> policyList, int priorityOffset) {
        String contextName = policyContext.name();
        List<Policy> contextPolicies = policiesByContext.get(contextName);
        if (contextPolicies != null) {
            this.logger.info(logContext, "Policies found in base branch project (context=" + contextName + "): " + contextPolicies.size());
            return addPoliciesToList(logContext, contextPolicies, policyList, shadowUserEmail, priorityOffset);
        }
        return priorityOffset;
    }

    /**
     * Keeps policies whose trimmed name starts with "[License]", and, when cascading is enabled,
     * license-filter policies that create issues in the common issue tracker.
     */
    private List<Policy> filterRelevantPoliciesToCopy(List<Policy> policiesToCopy, boolean enableCascadingPolicies) {
        return policiesToCopy.stream()
                .filter(policy -> {
                    return (policy.getName() != null && policy.getName().trim().startsWith("[License]"))
                            || (enableCascadingPolicies
                            && "LICENSE".equals(policy.getFilter().getType())
                            && "CREATE_ISSUE".equals(policy.getAction().getType())
                            && "COMMON_ISSUE_TRACKER".equals(policy.getAction().getIssueSettings().getIssueTrackerType()));
                }).collect(Collectors.toList());
    }

    /**
     * Changes the given policy objects in place and appends them: each priority is shifted by the
     * offset, the id is cleared, the context becomes PROJECT and the owner is set. With offset 4
     * and priorities 2 and 5 they become 6 and 9 and 10 is returned; a null or empty list returns
     * the offset unchanged.
     */
    private int addPoliciesToList(LogContext logContext, List<Policy> policiesToAdd, List<Policy> existingPolicies, String userEmail, int priorityOffset) {
        if (policiesToAdd == null || policiesToAdd.isEmpty()) {
            return priorityOffset;
        }
        // One owner object with the shadow email is shared by every policy in this call.
        User policyOwner = new User();
        policyOwner.setEmail(userEmail);
        int maxPriority = priorityOffset;
        for (Policy policy : policiesToAdd) {
            int newPriority = policy.getPriority() + priorityOffset;
            if (newPriority > maxPriority) {
                maxPriority = newPriority;
            }
            // cleared so the policy is added as a new one
            policy.setId(null);
            policy.setPriority(newPriority);
            policy.setPolicyContext("PROJECT");
            policy.setOwner(policyOwner);
            existingPolicies.add(policy);
        }

        // Returning one past the highest priority makes the next level start strictly above this
        // one.
        return maxPriority + 1;
    }

    /**
     * The custom property named in global settings wins when its value is non-blank. A blank or
     * missing value gives null; without a property name but with custom mapping enabled, it gives
     * the mapped name or "". With neither, it returns null. The null-versus-empty difference
     * matters in shouldSyncProductMapping.
     */
    protected String getCustomProductName(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers, Repository repository,
                                          GlobalSettings globalSettings, String ghAccessToken) {
        String customProductName = null;
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        if (StringUtils.isNotBlankOrWhitespace(customPropertyProductMapping)) {
            CustomProperty customProperty = scmService.getRepoCustomProperty(logContext, ghAccessToken, scmRepoIdentifiers, customPropertyProductMapping);
            if (customProperty != null && StringUtils.isNotBlankOrWhitespace(customProperty.getValue())) {
                // A valid custom property takes priority over the custom product mapping.
                return customProperty.getValue();
            }
            // A missing or empty custom property is not an error; no custom product name is used.
        } else if (globalSettings.isEnableCustomProductMapping()) {
            // A null mapped name becomes "", which createWsProject's sync check treats as "mapping
            // removed" instead of "no mapping".
            customProductName = Optional.ofNullable(scmService.getRepoCustomMappedProductName(logContext, ghAccessToken, scmRepoIdentifiers, repository)).orElse("");
        }
        return customProductName;
    }
}
