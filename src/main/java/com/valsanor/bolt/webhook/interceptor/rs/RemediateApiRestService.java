/*
 * Exposes a JAX-RS resource under /remediate that serves remediation data for repositories, keyed
 * by SCM installation. The constructor pulls services from the IoC container and fixes two feature
 * flags. getRemediateFeed splits the repository name and resolves LorleRix identifiers by
 * installation id; depending on those flags, it asks RemediateManager for a feed and a merge
 * confidence JWT. getRepoSettings obtains an installation access token, loads integration settings
 * and runs the repository through config-repo, onboarding and ignore/include checks, answering
 * with an empty object at every failed step. The cache endpoints and the health check delegate
 * straight to RemediateManager or return at once.
 */
package com.valsanor.bolt.webhook.interceptor.rs;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.IssueManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.manager.UserManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

@Path("/remediate")
public class RemediateApiRestService {

    /**
     * The three issueless remediation constants form one setting: a configuration key, its default
     * and the environment variable name, all handed together to ConfigurationMgr.getBoolean.
     */
    private static final String BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME = "WS_ISSUELESS_REMEDIATION";
    private static final String BOLT_ISSUELESS_REMEDIATION_KEY = "bolt.issueless.remediation";
    private static final boolean BOLT_ISSUELESS_REMEDIATION_DEFAULT = true;
    /**
     * The same pattern for advanced merge confidence, whose default is off.
     */
    private static final String ADVANCED_MERGE_CONFIDENCE_ENV_VAR_NAME = "MEND_ADVANCED_MERGE_CONFIDENCE_ENABLED";
    private static final String ADVANCED_MERGE_CONFIDENCE_KEY = "mend.advanced.merge.confidence.enabled";
    private static final boolean ADVANCED_MERGE_CONFIDENCE_DEFAULT = false;

    private Logger logger;
    private JsonSerializer jsonSerializer;

    private ScmService scmService;
    protected BoltDataService boltDataService;
    /**
     * Both flags are read only in the constructor, so a changed setting takes effect only in a new
     * instance.
     */
    private boolean issuelessRemediationEnabled;
    private boolean advancedMergeConfidenceEnabled;
    private RemediateManager remediateManager;
    private IssueManager issueManager;
    protected UserManager userManager;
    private RepoConfigurationManager repoConfigManager;
    private LorleRixIdentifiersService lorleRixIdentifiersService;



    /**
     * Resolves shared services from the container and creates its own RemediateManager,
     * IssueManager, UserManager and RepoConfigurationManager, each given the same container.
     */
    public RemediateApiRestService(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RemediateApiRestService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.scmService = ioc.get(ScmService.class);
        this.boltDataService = ioc.get(BoltDataService.class);
        this.lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);

        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        this.scmService = ioc.get(ScmService.class);
        remediateManager = new RemediateManager(ioc);
        this.issueManager = new IssueManager(ioc);
        // getBoolean receives the key, the default and the environment variable name; the default
        // passed here is true.
        this.issuelessRemediationEnabled = config.getBoolean(BOLT_ISSUELESS_REMEDIATION_KEY,
                BOLT_ISSUELESS_REMEDIATION_DEFAULT, BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME);

        this.advancedMergeConfidenceEnabled = config.getBoolean(ADVANCED_MERGE_CONFIDENCE_KEY,
                ADVANCED_MERGE_CONFIDENCE_DEFAULT, ADVANCED_MERGE_CONFIDENCE_ENV_VAR_NAME);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        userManager = new UserManager(ioc);
        repoConfigManager = new RepoConfigurationManager(ioc);
    }

    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response handlePayloadRequest() {
        // Returns 200 with no body and touches no dependency, so it shows only that the resource
        // is deployed and reachable.
        return Response.status(200).build();
    }

    /**
     * Provides the remediation feed for a repository, whether issues should be queried and,
     * when advanced merge confidence is enabled, a merge confidence JWT.
     *
     * @param repoId         ID for this repository in the SCM
     * @param repoName       full repository name, "owner/repo"
     * @param accountId      account of the repository, used when repoName has no owner part
     * @param installationId use this id to generate a token when processing a GitHub App request
     * @return JSON object
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String getRemediateFeed(@QueryParam("repoId") String repoId,
                                   @QueryParam("repoName") String repoName,
                                   @QueryParam("accountId") String accountId,
                                   @QueryParam("installationId") String installationId) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setRepo(repoName);
        logContext.setOwner(accountId);
        logContext.setAction("GET_REMEDIATE_FEED");
        // Starting from the raw parameters means a repoName without a slash is used whole as the
        // repository name, with accountId as the owner.
        String repositoryName = repoName;
        String accountName = accountId;
        // The last slash-separated segment is the repository, and everything before the slash that
        // precedes it is the account. "acme/tools/lib" (length 14) gives repository "lib" and
        // account substring(0, 14 - 3 - 1 = 10) = "acme/tools". Because split drops trailing empty
        // strings, "org/" gives repository "org" and account substring(0, 4 - 3 - 1 = 0), an empty
        // string.
        if (repoName != null && repoName.contains("/")) {
            String[] repoNameParts = repoName.split("/");
            repositoryName = repoNameParts[repoNameParts.length - 1];
            accountName = repoName.substring(0, repoName.length() - repositoryName.length() - 1);
            logContext.setOwner(accountName);
            logContext.setRepo(repositoryName);
        } else {
            // A null repoName also lands here, leaving both names as passed.
            logger.warn(logContext,"repoName does not contain '/':"+repoName);
        }

        // Identifiers are looked up by installation id alone; the org token, server URL, app id,
        // secret name and user key taken from them feed the calls below.
        LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(
                logContext, LorleRixIdentifiersParameters.byInstallationId(installationId));
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String ghAppId = lorleRixIdentifiers.getScmAppId();
        String secretName = lorleRixIdentifiers.getScmSecretName();
        String wssUserKey = lorleRixIdentifiers.getUserKey();

        List<RemediateFeed> remediateFeed = null;
        // With the flag off the feed stays null; the two null arguments and the CVSS 3.0 display
        // mode are the same for every request.
        if (issuelessRemediationEnabled) {
             remediateFeed = remediateManager.getRemediateFeed(logContext, installationId, accountName, repoId, repositoryName, wssUrl, wssUserKey, wsOrgToken, null, null,
                    CvssDisplayMode.VER_3_0, issueManager, ghAppId, secretName);
        }

        String mcJwt = null;
        // The JWT is derived from the identifiers object as a whole, not from the parsed
        // repository names.
        if (advancedMergeConfidenceEnabled) {
            mcJwt = remediateManager.getMergeConfidenceJwt(logContext, lorleRixIdentifiers);
        }

        // shouldQueryIssues is the inverse of the issueless flag. When the flag is on, the caller
        // gets the feed and false; when it is off, remediation is null and the value is true.
        RemediateResponse response = new RemediateResponse(remediateFeed, !this.issuelessRemediationEnabled, mcJwt);
        return jsonSerializer.serialize(response);
    }

    /**
     * Get server cached object for Project key
     *
     * @param projectKey key of the cached project
     * @return JSON object
     */
    @GET
    @Path("/getProjectFromCache")
    @Produces(MediaType.APPLICATION_JSON)
    public String getProjectFromCache(@QueryParam("projectKey") String projectKey) {

        // Uses a fresh LogContext with no repository data, so log lines from the cache endpoints
        // carry no owner or repo.
        return jsonSerializer.serialize(remediateManager.getCachedObjectForProjectToken(new LogContext(), projectKey));
    }

    /**
     * Clear server cached object for Project key
     *
     * @param projectKey key of the cached project
     * @return JSON object
     */
    @GET
    @Path("/clearProjectFromCache")
    @Produces(MediaType.APPLICATION_JSON)
    public String clearProjectFromCache(@QueryParam("projectKey") String projectKey) {

        // Serializes whatever RemediateManager returns for the removal rather than a fixed status.
        return jsonSerializer.serialize(remediateManager.clearProjectFromCache(new LogContext(), projectKey));
    }


    /**
     * Get number of items in the cache
     *
     *  @return number of items in the cache
     */
    @GET
    @Path("/getCacheSize")
    @Produces(MediaType.APPLICATION_JSON)
    public int getCacheSize() {

        // Returned as a bare int rather than through jsonSerializer.
        return remediateManager.getCacheSize(new LogContext());
    }



    /**
     * Provide repositories LorleRix settings to remediate
     *
     * @param owner          repository owner
     * @param repository     repository name
     * @param installationId GitHub App Installation Id
     * @return repo settings for Remediate
     */
    @GET
    @Path("/getRepoSettings")
    @Produces(MediaType.APPLICATION_JSON)
    public String getRepoSettings(@QueryParam("owner") String owner,
                                  @QueryParam("repository") String repository,
                                  @QueryParam("installationId") String installationId) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setRepo(repository);
        logContext.setOwner(owner);
        logContext.setAction("GET_REPO_SETTINGS");
        // The token stays null when installationId is blank, and the blank check below then
        // returns empty settings, so a usable installation id is required in practice.
        String token = null;
        if (StringUtils.isNotBlank(installationId)) {
            // The installation row supplies the app id and secret name needed to obtain the access
            // token.
            GitHubAppInstallationProperties installProp = getAppInstProp(installationId);
            if (installProp == null) {
                logger.warn(logContext, "Installation " + installationId + " does not exist - get repo settings");
                return jsonSerializer.serialize(new Object()); //Empty settings
            }
            logger.info(logContext, "Get repo setting for Remediate for installation id " + installationId);
            token = scmService.getInstallationAccessToken(logContext, installationId, installProp.getGitHubAppId(), installProp.getSecretName());
        }
        // Any blank among owner, repository and token ends the request with empty settings before
        // any settings are fetched.
        if (StringUtils.isBlanks(owner, repository, token)) {
            logger.warn(logContext, String.format("Failed getting repo setting, missing owner %s or repository %s or install id %s", owner, repository, installationId));
            return jsonSerializer.serialize(new Object()); //Empty settings
        }
        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner,repository);
        // The configuration repository is recognised by name alone, ignoring case and owner, so a
        // repository with that name under any owner gets empty settings.
        if (scmService.getConfigurationRepoName().equalsIgnoreCase(repository)) {
            logger.info(logContext, "Config repo: " + owner + "/" + repository + " - remediate should ignore this repo - returning empty settings.");
            return jsonSerializer.serialize(new Object()); //Empty settings
        }

        IntegrationSettings integrationSettings =
                repoConfigManager.getIntegrationSettings(logContext, token, scmRepoIdentifiers, null, true, null, false);
        // Validation failure is checked before onboarding, and both before the ignore rules, which
        // need global settings from the same result.
        if (integrationSettings.shouldStopWorkFlow()) {
            logger.warn(logContext, "Error while retrieving repo settings for Remediate - validation error");
            return jsonSerializer.serialize(new Object()); //Empty settings
        }
        if (!integrationSettings.isOnboarded()) {
            logger.warn(logContext, "No repo settings found for Remediate - repository is not onboarded");
            return jsonSerializer.serialize(new Object()); //Empty settings
        }

        // Global settings may be null; shouldIgnoreRepository then ignores nothing.
        if (shouldIgnoreRepository(logContext, new Repository(owner, repository, null),
                integrationSettings.getGlobalSettings())) {
            return jsonSerializer.serialize(new Object()); //Empty settings
        }

        logger.info(logContext, "Extracted repo setting for Remediate");
        // Only the repository-level part of the integration settings is returned, not the global
        // settings.
        return jsonSerializer.serialize(integrationSettings.getRepositorySettings());
    }

    /**
     * Find GithubAppInst row matching given id
     *
     * @param ghInstallId GitHub app inst id
     * @return GitHubAppInstallationProperties
     */
    protected GitHubAppInstallationProperties getAppInstProp(String ghInstallId) {
        // Matches on the stored ghInstallationId field after converting the id with valueAsString.
        // If several rows match, the first one returned wins; no rows or a null list give null.
        List<GitHubAppInstallationProperties> instProperties = boltDataService.getEntitiesByField(
                "ghInstallationId",
                boltDataService.valueAsString(ghInstallId), GitHubAppInstallationProperties.class);
        if (instProperties != null && !instProperties.isEmpty()) {
            return instProperties.get(0);
        }
        return null;
    }

    protected WssEnvProperties getWsEnvProp(String ghInstallId, GitHubAppInstallationProperties installationProperties) {

        // Null properties or a blank environment id both yield null, so callers must handle a
        // missing environment.
        if (installationProperties == null) {
            return null;
        }
        String wsEnvId = installationProperties.getWsEnvPropertiesId();
        if (StringUtils.isNotBlank(wsEnvId)) {
            return boltDataService.getById(wsEnvId, WssEnvProperties.class);
        }

        return null;
    }

    /**
     * Checks run in a fixed order and stop at the first hit: ignore list, then include list, then
     * owner rules. A null globalSettings lets every check pass, so nothing is skipped.
     */
    private boolean shouldIgnoreRepository(LogContext logContext, Repository repository, GlobalSettings globalSettings) {
        if (globalSettings != null && globalSettings.getIgnoredRepos() != null && globalSettings.getIgnoredRepos().shouldIgnoreRepo(repository)) {
            logger.info(logContext, "Repository is in ignore list - remediate should be skipped");
            return true;
        }
        if (globalSettings != null && globalSettings.getIncludedRepos() != null && !globalSettings.getIncludedRepos().shouldIncludeRepo(repository)) {
            logger.info(logContext, "Repository is not in include list - remediate should be skipped");
            return true;
        }

        if (shouldIgnoreOwner(logContext, repository.getAccount(), globalSettings)) {
            return true;
        }
        return false;
    }

    private boolean shouldIgnoreOwner(LogContext logContext, Account account, GlobalSettings globalSettings) {
        String type = account.getType();
        String owner = account.getName();
        // The allowed-user check applies only to accounts with a non-null type other than
        // "Organization", and only when an exact-names collection is configured; a user account
        // absent from it is skipped. An organization, or an account with a null type, goes
        // straight on to the included-owners check.
        if (type != null && !type.equals("Organization") && globalSettings != null &&
                globalSettings.getAllowedUserAccounts() !=null &&
                        globalSettings.getAllowedUserAccounts().getExactNames() != null &&
                !globalSettings.getAllowedUserAccounts().getExactNames().contains(owner)) {
            logger.info(logContext, "Owner is not an allowed user - remediate should be skipped");
            return true;
        }
        // This applies to every account type: when an included-owners list exists, the owner must
        // satisfy it.
        if (globalSettings != null && globalSettings.getIncludedOwners() != null && !globalSettings.getIncludedOwners().shouldIncludeOwner(owner)) {
            logger.info(logContext, "Owner is not in include list - remediate should be skipped");
            return true;
        }
        return false;
    }


    /**
     * Inner helper class to structure the response with the remediation feed, shouldQueryIssues and the merge confidence JWT
     */
    private class RemediateResponse {

        /**
         * Filled only when issueless remediation is enabled; otherwise null.
         */
        private List<RemediateFeed> remediation;
        private boolean shouldQueryIssues;
        /**
         * Null unless advanced merge confidence is enabled.
         */
        private String mcJwt;

        public RemediateResponse(List<RemediateFeed> remediateFeed, boolean shouldQueryIssues, String mcJwt) {
            this.remediation = remediateFeed;
            this.shouldQueryIssues = shouldQueryIssues;
            this.mcJwt = mcJwt;
        }

        public List<RemediateFeed> getRemediation() {
            return remediation;
        }

        public void setRemediation(List<RemediateFeed> remediation) {
            this.remediation = remediation;
        }

        public boolean isShouldQueryIssues() {
            return shouldQueryIssues;
        }

        public void setShouldQueryIssues(boolean shouldQueryIssues) {
            this.shouldQueryIssues = shouldQueryIssues;
        }

        public String getMcJwt() {
            return this.mcJwt;
        }

        public void setMcJwt(String mcJwt) {
            this.mcJwt = mcJwt;
        }
    }


}
