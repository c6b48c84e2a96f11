/*
 * Serves a POST endpoint that brings the projects of one repository up to date, with one project
 * per scanned base branch. The request body's full name is split into owner and repo before the
 * Authorization header is checked against a configured secret. After that, each step in turn
 * resolves the identifier settings, the account installation, an SCM token, the integration
 * settings and the repository, and returns an error response as soon as one of them comes back
 * empty. Each branch gets its own createWsProject call, and the response carries how many of those
 * calls returned a project.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.ProjectManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.interceptor.rs.dto.RepoAttributesSyncPayload;
import com.valsanor.bolt.op.webhook.interceptor.rs.dto.RepoAttributesSyncResponse;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * SyncRepoAttributesRestService is a REST service that syncs the Mend projects of a provided repository, one per scanned base branch
 */
@Path("/api/sync-repo-attributes")
public class SyncRepoAttributesRestService {
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String MEND_CONTROLLER_API_SECRET_KEY = "mend.controller.api.secret";
    private static final String MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME = "MEND_CONTROLLER_API_SECRET";
    private final Logger logger;
    private final JsonSerializer jsonSerializer;
    private final LorleRixIdentifiersService mendIdentifiersService;
    private final ProjectManager projectManager;
    private final RepoConfigurationManager repoConfigManager;
    private final ScmService scmService;
    private final ConfigurationMgr config;
    /**
     * Read once in the constructor, so changing the secret takes effect only when the service is
     * rebuilt.
     */
    private final String apiSecret;

    public SyncRepoAttributesRestService(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(SyncRepoAttributesRestService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
        this.mendIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        this.scmService = ioc.get(ScmService.class);
        this.config = ioc.get(ConfigurationMgr.class);
        this.projectManager = new ProjectManager(ioc);
        this.repoConfigManager = new RepoConfigurationManager(ioc);
        // Looked up with a null default and the environment variable name as fallback; if neither
        // is set, every request fails authentication.
        this.apiSecret = config.getString(MEND_CONTROLLER_API_SECRET_KEY, null, MEND_CONTROLLER_API_SECRET_ENV_VAR_NAME);
    }

    /**
     * A malformed full name gets a 400 before authentication runs, while a bad secret gets a 401
     * with no body.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response syncRepoAttributes(@Context HttpHeaders headers, String payloadStr) {
        // A payload without fullName makes the split below throw instead of returning 400.
        RepoAttributesSyncPayload payload = jsonSerializer.deserialize(payloadStr, RepoAttributesSyncPayload.class);
        String fullName = payload.getFullName();
        ScmLogContext logContext = new ScmLogContext();
        // For example "org1/app" gives owner "org1" and repo "app", "org1/app/x" ignores "x", and
        // "app" gives one part and a 400.
        String[] fullNameParts = fullName.split("/");
        if (fullNameParts.length < 2) {
            String error = "Full repository name was in an unsupported format: " + fullName;
            logger.error(logContext, error);
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(RepoAttributesSyncResponse.builder().errorMessage(error).build())
                    .build();
        }
        String ownerName = fullNameParts[0];
        String repoName = fullNameParts[1];
        logContext.setOwner(ownerName);
        logContext.setRepo(repoName);
        logContext.setAction("SYNC_REPO_ATTRIBUTES");

        String authenticationError = authenticateRequest(headers);
        if (authenticationError != null) {
            logger.error(logContext, "Failed to authenticate request: " + authenticationError);
            return Response.status(Response.Status.UNAUTHORIZED).build();
        }

        // These identifiers supply the app id and secret name for the token, and the URL, tokens,
        // keys and mode used to create the projects.
        LorleRixIdentifiers mendIdentifiers = mendIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
        ScmRepoIdentifiers repoIdentifiers = new ScmRepoIdentifiers(ownerName, repoName);
        String installationId = scmService.getAccountInstallationId(logContext, repoIdentifiers);
        if (installationId == null) {
            String error = "No installation found for account: " + ownerName;
            logger.error(logContext, error);
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(RepoAttributesSyncResponse.builder().errorMessage(error).build())
                    .build();
        }
        // The token request needs the installation id found above, so the order of these lookups
        // matters.
        String scmToken = scmService.getInstallationAccessToken(logContext, installationId, mendIdentifiers.getScmAppId(), mendIdentifiers.getScmSecretName());
        if (scmToken == null) {
            String error = "No scm token found for account: " + ownerName;
            logger.error(logContext, error);
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(RepoAttributesSyncResponse.builder().errorMessage(error).build())
                    .build();
        }

        // Missing settings give a 500, while a missing installation, token or repository gives a
        // 404.
        IntegrationSettings integrationSettings = repoConfigManager.getIntegrationSettings(logContext, scmToken, repoIdentifiers);
        if (integrationSettings == null || integrationSettings.getRepositorySettings() == null) {
            String error = "Failed to get repository settings";
            logger.error(logContext, error);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(RepoAttributesSyncResponse.builder().errorMessage(error).build())
                    .build();
        }
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        Repository repository = scmService.getRepository(logContext, scmToken, repoIdentifiers);
        if (repository == null) {
            String error = "Failed to get repository from SCM";
            logger.error(logContext, error);
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(RepoAttributesSyncResponse.builder().errorMessage(error).build())
                    .build();
        }
        // Base branches from the scan settings win; with none configured, only the repository's
        // default branch is synced, e.g. {main, release} gives two passes and an empty set gives
        // [default]. Order follows the set's iteration.
        List<String> branches = new ArrayList<>();
        Set<String> baseBranches = repoSettings.getScanSettings().getBaseBranches();
        if (baseBranches != null && !baseBranches.isEmpty()) {
            branches.addAll(baseBranches);
        } else {
            branches.add(repository.getDefaultBranch());
        }

        String wssUrl = mendIdentifiers.getWssUrl();
        String wsOrgToken = mendIdentifiers.getOrgToken();
        String wsUserKey = mendIdentifiers.getUserKey();
        String wsAdminEmail = mendIdentifiers.getAdminEmail();
        String setupOrgToken = mendIdentifiers.getSetupOrgToken();
        MultiOrgMode multiOrgMode = mendIdentifiers.getMultiOrgMode();
        // Both ids are prefixed with the setup org token, e.g. token "T" and installation "42"
        // give "T_42".
        String uniqueInstallationId = setupOrgToken + "_" + installationId;
        String uniqueAccountId = setupOrgToken + "_" + repository.getAccount().getId();

        // Only non-null results count, and an exception only skips its branch, so the reply is 200
        // even when every branch fails and syncedProjects is 0.
        int syncedProjects = 0;
        for (String branch : branches) {
            // The project's branch name comes from the scan settings, given both the default
            // branch and the branch being synced.
            String branchNameForProject = repoSettings.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), branch);
            try {
                // The only mode-dependent argument is whether multiOrgMode is MANY_TO_ONE; the
                // remaining trailing arguments are fixed nulls and false.
                Project mendProject = projectManager.createWsProject(logContext, wssUrl, wsAdminEmail, wsUserKey, repository, uniqueInstallationId, wsOrgToken, setupOrgToken, uniqueAccountId, ownerName,
                        branchNameForProject, branch, multiOrgMode == MultiOrgMode.MANY_TO_ONE, null, null, false, repoSettings, null, false);
                if (mendProject != null) {
                    syncedProjects++;
                }
            } catch (Exception ex) {
                // Only the branch name is logged, not the exception.
                logger.warn(logContext, "Failed to sync Mend project for branch: " + branch);
            }
        }
        // The success body is serialized to a string here, while the error responses above pass
        // the response object to the entity directly.
        return Response.status(Response.Status.OK).entity(
                jsonSerializer.serialize(RepoAttributesSyncResponse.builder().syncedProjects(syncedProjects).build())).build();
    }

    /**
     * Authenticates the request using the API secret
     * @param headers the headers of the request
     * @return null if the request is authenticated, otherwise an error message indicating why the request is not authenticated
     */
    private String authenticateRequest(HttpHeaders headers) {
        if (apiSecret == null) {
            return "No API secret configured";
        }
        String authorizationHeader = headers.getHeaderString(AUTHORIZATION_HEADER);
        if (authorizationHeader == null) {
            return "No authorization header found";
        }
        // The whole header value must equal the secret, with no scheme prefix removed; the
        // constant-time comparison keeps timing independent of how many leading characters match.
        if (!StringUtils.equalsInConstantTime(authorizationHeader, apiSecret)) {
            return "Invalid authorization header";
        }
        return null;
    }
}
