/*
 * Serves the remediation client's HTTP calls: a remediation feed for one repository, the
 * repository's settings, inspection and clearing of the remediate manager's project cache, and a
 * trigger that enqueues a scheduled remediation job. The constructor resolves collaborators from
 * the IoC container and fixes three choices from configuration. These are whether issueless
 * remediation is on (forced on for Azure DevOps), whether a merge-confidence JWT is fetched, and
 * which queue receives scheduled jobs. Feed and settings requests first resolve per-organization
 * identifiers or an SCM access token according to the SCM type, then delegate to the managers.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.IssueManager;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.remediate.RemediateFeed;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.CvssDisplayMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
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

    private static final String BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME = "WS_ISSUELESS_REMEDIATION";
    private static final String BOLT_ISSUELESS_REMEDIATION_KEY = "bolt.issueless.remediation";
    /**
     * Issueless remediation is on unless configuration turns it off; the constructor also forces
     * it on for Azure DevOps.
     */
    private static final boolean BOLT_ISSUELESS_REMEDIATION_DEFAULT = true;
    private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.scheduled.job.queue.name";
    /**
     * Queue name used when the key is unset. The producer for it is created once in the
     * constructor.
     */
    private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";
    private static final String ADVANCED_MERGE_CONFIDENCE_ENV_VAR_NAME = "MEND_ADVANCED_MERGE_CONFIDENCE_ENABLED";
    private static final String  ADVANCED_MERGE_CONFIDENCE_KEY = "mend.advanced.merge.confidence.enabled";
    private static final boolean ADVANCED_MERGE_CONFIDENCE_DEFAULT = false;

    private IocContainer ioc;
    private Logger logger;
    private RemediateManager remediateManager;
    private RateLimitManager rateLimitManager;
    private IssueManager issueManager;
    private ScmService scmService;
    /**
     * When true, the feed is computed here and the response tells the caller not to query issues
     * itself.
     */
    private boolean issuelessRemediationEnabled;
    private boolean advancedMergeConfidenceEnabled;
    private JsonSerializer jsonSerializer;
    private LorleRixIdentifiersService lorleRixIdentifiersService;
    private String ghAppId;
    /**
     * Key name passed to the SCM service when fetching installation tokens. The feed path
     * substitutes the org token when this is blank.
     */
    private String secretName;
    private RepoConfigurationManager repoConfigManager;
    private QueueProducer jobsQueue;

    public RemediateApiRestService(IocContainer ioc) {
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(RemediateApiRestService.class);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        scmService = ioc.get(ScmService.class);
        remediateManager = new RemediateManager(ioc);
        rateLimitManager = new RateLimitManager(ioc);
        issueManager = new IssueManager(ioc);
        // Because of the OR with the SCM type, on Azure DevOps the flag is true even when
        // configuration sets it to false.
        issuelessRemediationEnabled =
                config.getBoolean(BOLT_ISSUELESS_REMEDIATION_KEY, BOLT_ISSUELESS_REMEDIATION_DEFAULT, BOLT_ISSUELESS_REMEDIATION_ENV_VAR_NAME)
                        || scmService.getScmType() == ScmType.AZURE_DEVOPS;
        advancedMergeConfidenceEnabled = config.getBoolean(ADVANCED_MERGE_CONFIDENCE_KEY, ADVANCED_MERGE_CONFIDENCE_DEFAULT, ADVANCED_MERGE_CONFIDENCE_ENV_VAR_NAME);
        jsonSerializer = ioc.get(JsonSerializer.class);
        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.ghAppId = config.getString("gh.application.id");
        secretName = config.getString("github.private.key");
        repoConfigManager = new RepoConfigurationManager(ioc);
        String jobsQueueName = config.getString(SCHEDULED_JOB_QUEUE_NAME_KEY, SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        // Obtained once here and shared by every scheduled-job request.
        jobsQueue = queueFactory.getQueueProducer(jobsQueueName);
    }

    @GET
    @Path("/healthcheck")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response handlePayloadRequest() {
        return Response.status(200).build();
    }

    /**
     * Builds the remediation feed for one repository. Identifiers are looked up by installation id
     * on Azure DevOps and Bitbucket Cloud, and by account for other SCM types. The feed and the
     * optional merge-confidence JWT are then wrapped in RemediateResponse.
     */
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRemediateFeed(@QueryParam("repoId") String repoId, @QueryParam("repoName") String repoName,
                                   @QueryParam("accountId") String accountId, @QueryParam("installationId") String installationId) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setRepo(repoName);
        logContext.setOwner(accountId);
        logContext.setAction("GET_REMEDIATE_FEED");
        LorleRixIdentifiers lorleRixIdentifiers;
        String wsOrgToken, wssUrl, wssUserKey, setupOrg;
        String repositoryName = repoName;
        String accountName = null;
        // Splits on the last slash, so an owner path that contains slashes is kept whole. For
        // "org/team/app", repositoryName is "app" and accountName is the first 12 - 3 - 1 = 8
        // characters, "org/team". Without a slash, accountName stays null and the whole value is
        // used as the repository name.
        if (repoName != null && repoName.contains("/")) {
            String[] repoNameParts = repoName.split("/");
            repositoryName = repoNameParts[repoNameParts.length - 1];
            accountName = repoName.substring(0, repoName.length() - repositoryName.length() - 1);
            logContext.setOwner(accountName);
            logContext.setRepo(repositoryName);
        } else {
            logger.warn(logContext, "repoName does not contain '/':" + repoName);
        }
       
        // On Azure DevOps and Bitbucket Cloud the org token also serves as the setup org. Other
        // SCM types use the separate setup org token from a multi-org lookup by account name and
        // id, where the name may be null as noted above.
        if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
            lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(installationId));
            setupOrg = lorleRixIdentifiers.getOrgToken();
        } else if (scmService.getScmType() == ScmType.BITBUCKET_CLOUD) {
            lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(installationId));
            setupOrg = lorleRixIdentifiers.getOrgToken();
        } else {
            lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgGetByAccount(accountName, accountId));
            setupOrg = lorleRixIdentifiers.getSetupOrgToken();
        }
        wsOrgToken = lorleRixIdentifiers.getOrgToken();
        wssUrl = lorleRixIdentifiers.getWssUrl();
        wssUserKey = lorleRixIdentifiers.getUserKey();
        List<RemediateFeed> remediateFeed = null;

        // With issueless remediation off, the feed stays null and shouldQueryIssues is sent as
        // true, so the caller queries issues itself.
        if (issuelessRemediationEnabled) {
            // The local variable shadows the field, so the fallback to the org token applies only
            // to this request and never changes the configured name.
            String secretName = this.secretName;
            if (StringUtils.isBlankOrWhitespace(secretName)) {
                secretName = wsOrgToken;
            }
            remediateFeed = remediateManager.getRemediateFeed(logContext, installationId, accountName, repoId, repositoryName,
                    wssUrl, wssUserKey, wsOrgToken, setupOrg, lorleRixIdentifiers, CvssDisplayMode.VER_3_0, issueManager,
                    ghAppId, secretName);
        }
        String mcJwt = null;
        // mcJwt stays null when advanced merge confidence is disabled.
        if (advancedMergeConfidenceEnabled){
            mcJwt = remediateManager.getMergeConfidenceJwt(logContext, lorleRixIdentifiers);
        }
        RemediateResponse response = new RemediateResponse(remediateFeed, !issuelessRemediationEnabled, mcJwt);
        return jsonSerializer.serialize(response);
    }

    @GET
    @Path("/getProjectFromCache")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getProjectFromCache(@QueryParam("projectKey") String projectKey) {
        // Cache endpoints take only a project key and run under a fresh LogContext with no
        // repository details.
        return jsonSerializer.serialize(remediateManager.getCachedObjectForProjectToken(new LogContext(), projectKey));
    }

    @GET
    @Path("/clearProjectFromCache")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String clearProjectFromCache(@QueryParam("projectKey") String projectKey) {
        return jsonSerializer.serialize(remediateManager.clearProjectFromCache(new LogContext(), projectKey));
    }

    @GET
    @Path("/getCacheSize")
    @Consumes(MediaType.APPLICATION_JSON)
    public int getCacheSize() {
        // Returns the count as a bare integer rather than a serialized JSON value.
        return remediateManager.getCacheSize(new LogContext());
    }

    /**
     * Returns the repository's settings as JSON, or a serialized empty Object whenever a step
     * rejects the request. The steps run in order: blank input, rate limit, configuration
     * repository, settings errors, onboarding, then the ignore and include filters.
     */
    @GET
    @Path("/getRepoSettings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String getRepoSettings(@QueryParam("owner") String owner, @QueryParam("repository") String repository, @QueryParam("installationId") String installationId) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setRepo(repository);
        logContext.setOwner(owner);
        logContext.setAction("GET_REPO_SETTINGS");
        // The token is fetched before the blank check, so a missing token is rejected in the same
        // way as a missing owner or repository.
        String token = getScmToken(logContext, installationId);

        if (StringUtils.isBlanks(owner, repository, token)) {
            return jsonSerializer.serialize(new Object());
        }

        try {
            // A RateLimitException ends the request with the empty result rather than an error
            // status, and is only logged as a warning.
            rateLimitManager.validateRateLimit(logContext, token, installationId);
        } catch (RateLimitException ex) {
            logger.warn(logContext, ex.getMessage());
            return jsonSerializer.serialize(new Object());
        }

        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(installationId, owner, repository);
        // The configuration repository never gets settings; the name comparison ignores case.
        if (scmService.getConfigurationRepoName().equalsIgnoreCase(repository)) {
            logger.info(logContext, "Config repo: " + owner + "/" + repository + " - remediate should ignore this repo - returning empty settings.");
            return jsonSerializer.serialize(new Object());
        }
        IntegrationSettings integrationSettings = repoConfigManager.getIntegrationSettings(logContext, token, scmRepoIdentifiers, null, false, null, false);

        // Checked before onboarding, so a settings validation error is logged as such even for a
        // repository that is not onboarded.
        if (integrationSettings.shouldStopWorkFlow()) {
            logger.warn(logContext, "Error while retrieving repo settings for Remediate - validation error");
            return jsonSerializer.serialize(new Object());
        }

        if (!integrationSettings.isOnboarded()) {
            logger.warn(logContext, "No repo settings found for Remediate - repository is not onboarded");
            return jsonSerializer.serialize(new Object());
        }

        // Runs last, because it needs the global settings that only the integration settings
        // lookup supplies.
        if (shouldIgnoreRepository(logContext, new Repository(owner, repository, null), integrationSettings.getGlobalSettings())) {
            return jsonSerializer.serialize(new Object());
        }
        logger.info(logContext, "Extracted repo setting for Remediate");
        return jsonSerializer.serialize(integrationSettings.getRepositorySettings());
    }

    @GET
    @Path("/scheduledJob")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response startScheduledJob(@QueryParam("timestamp") long timestamp, @QueryParam("jobType") String jobTypeQueryParam) {
        LogContext logContext = new LogContext();
        logger.info(logContext, "Received scheduled job request of type: " + jobTypeQueryParam + " at " + timestamp);

        String scmTypeAbbrev = scmService.getScmType().getValue();
        // Capitalizes the first character of the SCM type value and appends "RemediateJob". For
        // example, "abc" becomes "AbcRemediateJob", and JobType.getType resolves that name.
        JobType jobType = JobType.getType(scmTypeAbbrev.substring(0, 1).toUpperCase() + scmTypeAbbrev.substring(1) + "RemediateJob");
        // SaaS support:
        String envId = null;
        // Only SaaS messages carry an environment id, taken from the first environment the
        // provider returns. When that list is null or empty, the message is still sent with a null
        // id.
        if (scmService.getEnvironmentType().equals(EnvironmentType.SAAS)) {
            EnvironmentsProvider environmentsProvider = ioc.get(EnvironmentsProvider.class);
            List<Environment> environments = environmentsProvider.getAll();
            if (environments != null && !environments.isEmpty()) {
                envId = environments.get(0).getUniqueId();
            } else {
                logger.error("Failed to get environments list");
            }
        }

        ScheduledJobMsg msg = new ScheduledJobMsg();
        msg.setLogContext(logContext.getLogContext());
        msg.setJobType(jobType);
        msg.setEnvId(envId);
        logger.info(logContext, "Enqueuing scheduled job message. Type: "+ jobType);
        // Returns 200 once the message has been handed to the queue. This method does not wait for
        // the job to run.
        jobsQueue.sendMessage(msg);
        return Response.ok().build();
    }


    /**
     * Chooses how to request an installation token. On Azure DevOps, the org token found by
     * collection id is passed as the last argument. For other SCM types with an installation id,
     * the app id and key name are passed. With a blank installation id, all three arguments are
     * null.
     */
    private String getScmToken(LogContext logContext, String installationId) {
        String token;
        if (StringUtils.isNotBlank(installationId)) {
            if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(installationId));
                String wsOrgToken = lorleRixIdentifiers.getOrgToken();
                logger.info(logContext, "Get AZDO repo setting for Remediate");
                token = scmService.getInstallationAccessToken(logContext,  null, null, wsOrgToken);
            } else {
                logger.info(logContext, "Get GHE repo setting for Remediate");
                token = scmService.getInstallationAccessToken(logContext,installationId, ghAppId, secretName);
            }
        } else {
            logger.info(logContext, "Get repo setting for Remediate");
            token = scmService.getInstallationAccessToken(logContext, null, null, null);
        }
        return token;
    }

    /**
     * Applies the filters in order: ignore list, then include list, then the owner checks. The
     * first filter that rejects wins, and a null settings object or null list imposes no
     * restriction at that step.
     */
    private boolean shouldIgnoreRepository(LogContext logContext, Repository repository, GlobalSettings globalSettings) {
        if (globalSettings != null && globalSettings.getIgnoredRepos() != null &&
                globalSettings.getIgnoredRepos().shouldIgnoreRepo(repository)) {
            logger.info(logContext, "Repository is in ignore list - remediate should be skipped");
            return true;
        }

        if (globalSettings != null && globalSettings.getIncludedRepos() != null &&
                !globalSettings.getIncludedRepos().shouldIncludeRepo(repository)) {
            logger.info(logContext, "Repository is not in include list - remediate should be skipped");
            return true;
        }

        return shouldIgnoreOwner(logContext, repository.getAccount(), globalSettings);
    }

    /**
     * An account with a non-null type other than "Organization" is treated as a user account. It
     * must appear in the exact-names allow list when that list exists. After that, the owner
     * include list applies, if configured.
     */
    private boolean shouldIgnoreOwner(LogContext logContext, Account account, GlobalSettings globalSettings) {
        String type = account.getType();
        String owner = account.getName();
        if (type != null && !type.equals("Organization") &&
                globalSettings.getAllowedUserAccounts() != null &&
                globalSettings.getAllowedUserAccounts().getExactNames() != null
                && !globalSettings.getAllowedUserAccounts().getExactNames().contains(owner)) {
            logger.info(logContext, "Owner is not an allowed user - remediate should be skipped");
            return true;
        }
        if (globalSettings != null && globalSettings.getIncludedOwners() != null &&
                !globalSettings.getIncludedOwners().shouldIncludeOwner(owner)) {
            logger.info(logContext, "Owner is not in include list - remediate should be skipped");
            return true;
        }

        return false;
    }

    /**
     * Reply body for the feed endpoint. It carries the feed, the flag telling the caller whether
     * to query issues itself, and the merge-confidence JWT, which is null when that feature is
     * off.
     */
    private class RemediateResponse {
        private List<RemediateFeed> remediation;
        private boolean shouldQueryIssues;
        private String mcJwt;

        public RemediateResponse(List<RemediateFeed> remediateFeed, boolean shouldQueryIssues, final String mcJwt) {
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
            return mcJwt;
        }

        public void setMcJwt(String mcJwt) {
            this.mcJwt = mcJwt;
        }
    }
}
