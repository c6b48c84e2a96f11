/*
 * Connects an organization to Azure DevOps, either with a personal access token through
 * /registration or through a Microsoft Entra OAuth flow, and also lets callers resync or remove
 * that connection. The OAuth flow is four requests that must arrive in order. /oauth/start parks
 * the request parameters behind a one-time ref. /oauth/authorize trades the ref for a state and
 * redirects to Microsoft with a PKCE challenge. /oauth/callback trades the state, exchanges the
 * code under a scope check and parks the grant behind a finish ref. /oauth/finish lets only the
 * initiator store the grant and register. Both connect paths end in register, which validates
 * collection ownership, persists the integration and its collections, attaches them to the
 * organization and enqueues a sync job; all pending OAuth state lives in the cache held by
 * oauthFlow.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.azdo.operation.api.resources.OauthFinishRequestDto;
import com.valsanor.bolt.azdo.operation.api.resources.OauthFinishResponseDto;
import com.valsanor.bolt.azdo.operation.api.resources.OauthStartResponseDto;
import com.valsanor.bolt.azdo.operation.api.resources.PendingAuthorization;
import com.valsanor.bolt.azdo.operation.api.resources.RegistrationParamsDto;
import com.valsanor.bolt.azdo.operation.api.resources.RegistrationResponseDto;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.ConnectMode;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.Refusal;
import com.valsanor.bolt.azdo.operation.api.rs.AzdoEntraScopeCheck.Verdict;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.AzdoSyncManager;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.scheduler.InstallationSyncMessagePayload;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.bolt.service.OauthGrant;
import com.valsanor.bolt.service.OauthOutcome;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.caching.Cache;
import com.valsanor.common.caching.CacheFactory;
import com.valsanor.common.caching.CacheType;
import com.valsanor.common.crypto.Crypto;
import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;

import java.net.URI;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The ioc, config, scmService, dataService and logger members used throughout are inherited from
 * BaseRestService; every field below is filled once, in the constructor or its initializers.
 */
@Path("/azdoIntegration")
public class AzdoIntegrationRestService extends BaseRestService {

    /**
     * Config key naming the queue that triggerSyncJob sends ScheduledJobMsg instances to; the jobs
     * queue producer is resolved from it once per instance.
     */
    private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.scheduled.job.queue.name";
    private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";

    private static final String INTEGRATION_SYNC_TIMEOUT_KEY = "bolt.azdo.integration.sync.timeout";
    /**
     * 3 * 60 * 60 = 10800, handed to entitySyncService.get in triggerSyncJob when checking whether
     * a sync for the integration is already recorded.
     */
    private static final int INTEGRATION_SYNC_TIMEOUT_DEFAULT_VALUE = 3 * 60 * 60;
    /**
     * With no config value and no environment variable this resolves to null, and oauthStart then
     * refuses every Entra request; authorizeUrlFor also derives the authorize link from this URI.
     */
    private static final String OAUTH_REDIRECT_URI_KEY = "bolt.azdo.entra.redirect.uri";
    private static final String OAUTH_REDIRECT_URI_ENV_VAR_NAME = "MEND_AZDO_ENTRA_REDIRECT_URI";
    /**
     * The return URL and allowed origins below are the two inputs of AzdoReturnUrlResolver, which
     * decides where platformRedirect sends the browser after the callback.
     */
    private static final String OAUTH_PLATFORM_RETURN_URL_KEY = "bolt.azdo.entra.platform.return.url";
    private static final String OAUTH_PLATFORM_RETURN_URL_ENV_VAR_NAME = "MEND_AZDO_ENTRA_PLATFORM_RETURN_URL";
    private static final String OAUTH_PLATFORM_RETURN_ORIGINS_KEY = "bolt.azdo.entra.platform.return.origins";
    private static final String OAUTH_PLATFORM_RETURN_ORIGINS_ENV_VAR_NAME = "MEND_AZDO_ENTRA_PLATFORM_RETURN_ORIGINS";
    /**
     * 10 * 60 = 600, the timeout given to the pending-authorization cache, so refs, states and
     * finish refs all share this lifetime; the cache holds at most 10000 entries.
     */
    private static final int OAUTH_PENDING_TIMEOUT = 10 * 60;
    private static final int OAUTH_PENDING_CACHE_MAX_SIZE = 10000;
    /**
     * Migration limits and connect limits are two separate org/project caps, both handed to
     * AzdoEntraScopeCheck, which receives the connect mode on each check.
     */
    private static final String MIGRATION_MAX_NEW_ORGS_KEY = "bolt.azdo.entra.migration.max.new.orgs";
    private static final int MIGRATION_MAX_NEW_ORGS_DEFAULT_VALUE = 15;
    private static final String MIGRATION_MAX_NEW_PROJECTS_KEY = "bolt.azdo.entra.migration.max.new.projects";
    private static final int MIGRATION_MAX_NEW_PROJECTS_DEFAULT_VALUE = 50;

    private static final String CONNECT_MAX_ORGS_KEY = "bolt.azdo.entra.connect.max.orgs";
    private static final int CONNECT_MAX_ORGS_DEFAULT_VALUE = 30;
    private static final String CONNECT_MAX_PROJECTS_KEY = "bolt.azdo.entra.connect.max.projects";
    private static final int CONNECT_MAX_PROJECTS_DEFAULT_VALUE = 100;

    /**
     * User-facing messages returned by oauthFinish for, in order, a missing or reused finish ref,
     * a different finisher, and a failed store or registration.
     */
    private static final String FINISH_EXPIRED = "This Microsoft Entra sign-in has expired or was already used. Please connect again.";
    private static final String FINISH_NOT_INITIATOR = "Only the person who started this Microsoft Entra sign-in can finish it.";
    private static final String FINISH_FAILED = "Couldn't finish connecting with Microsoft Entra. Please try again.";

    /**
     * Config key for the key AzdoOauthFlow is built with; oauthStart treats a null ref from the
     * flow as missing configuration and its log points at this key.
     */
    private static final String MEMORY_ENCRYPTION_KEY = "azdo.private.key.memory.encryption.key";
    /**
     * Returned by oauthStart when connectMode cannot read the organization's capabilities, so a
     * new connection is refused rather than allowed.
     */
    private static final String CONNECT_MODE_UNAVAILABLE = "Couldn't check whether new Azure DevOps connections are allowed. Please try again.";
    private static final String NEW_CONNECTIONS_NOT_ALLOWED = "New Azure DevOps connections use the Mend Developer Platform.";

    /**
     * Used both to read organization capabilities in connectMode and to attach collections to the
     * organization in addEntityAttributes.
     */
    protected OrganizationService wsOrgService = ioc.get(OrganizationService.class);
    private QueueProducer jobsQueue;

    private JsonSerializer jsonSerializer = ioc.get(JsonSerializer.class);
    private AzdoSyncManager azdoSyncManager;
    private EntitySyncService entitySyncService;
    private EnvironmentsProvider envProvider;
    /**
     * Read from config in the constructor, falling back to 10800; see triggerSyncJob.
     */
    private int integrationSyncTimeout;

    /**
     * Holds every pending authorization in one cache and hands out the one-time ref, state and
     * finish keys that move a request from step to step.
     */
    private AzdoOauthFlow oauthFlow;
    private String oauthRedirectUri;
    private AzdoReturnUrlResolver returnUrlResolver;
    private AzdoEntraScopeCheck entraScopeCheck;

    /**
     * Each collaborator is resolved here so the endpoints only read fields; the redirect URI and
     * return settings may come from either config keys or environment variables.
     */
    public AzdoIntegrationRestService(@Context SecurityContext context) {
        super(context);
        String jobsQueueName = config.getString(SCHEDULED_JOB_QUEUE_NAME_KEY, SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE);
        integrationSyncTimeout = config.getInt(INTEGRATION_SYNC_TIMEOUT_KEY, INTEGRATION_SYNC_TIMEOUT_DEFAULT_VALUE);
        QueueFactory queueFactory = ioc.get(QueueFactory.class);
        jobsQueue = queueFactory.getQueueProducer(jobsQueueName);
        azdoSyncManager = new AzdoSyncManager(ioc);
        entitySyncService = ioc.get(EntitySyncService.class);
        envProvider = ioc.get(EnvironmentsProvider.class);
        oauthRedirectUri = config.getString(OAUTH_REDIRECT_URI_KEY, null, OAUTH_REDIRECT_URI_ENV_VAR_NAME);
        returnUrlResolver = new AzdoReturnUrlResolver(
                config.getString(OAUTH_PLATFORM_RETURN_URL_KEY, null, OAUTH_PLATFORM_RETURN_URL_ENV_VAR_NAME),
                config.getString(OAUTH_PLATFORM_RETURN_ORIGINS_KEY, null, OAUTH_PLATFORM_RETURN_ORIGINS_ENV_VAR_NAME));
        // A single cache instance backs all pending OAuth entries, so its size cap and timeout
        // apply across the start, authorize and finish keys alike.
        Cache<String> pendingCache = ioc.get(CacheFactory.class).createCache(CacheType.WSS, String.class,
                OAUTH_PENDING_CACHE_MAX_SIZE, OAUTH_PENDING_TIMEOUT);
        // The memory encryption key is read with no default, so it may be null when unset.
        oauthFlow = new AzdoOauthFlow(pendingCache, jsonSerializer, ioc.get(Crypto.class),
                config.getString(MEMORY_ENCRYPTION_KEY));
        AzdoEntraScopeCheck.Limits migrationLimits = new AzdoEntraScopeCheck.Limits(
                config.getInt(MIGRATION_MAX_NEW_ORGS_KEY, MIGRATION_MAX_NEW_ORGS_DEFAULT_VALUE),
                config.getInt(MIGRATION_MAX_NEW_PROJECTS_KEY, MIGRATION_MAX_NEW_PROJECTS_DEFAULT_VALUE));
        AzdoEntraScopeCheck.Limits connectLimits = new AzdoEntraScopeCheck.Limits(
                config.getInt(CONNECT_MAX_ORGS_KEY, CONNECT_MAX_ORGS_DEFAULT_VALUE),
                config.getInt(CONNECT_MAX_PROJECTS_KEY, CONNECT_MAX_PROJECTS_DEFAULT_VALUE));
        // The scope check receives both limit pairs at once; the mode passed to check at callback
        // time travels with each call.
        entraScopeCheck = new AzdoEntraScopeCheck(scmService, dataService, logger, migrationLimits, connectLimits);
    }

    @POST
    @Path("/registration")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto registration(RegistrationParamsDto regParams) {
        // PAT registration runs register with oauth false, so the PAT auth type is cached and the
        // integration row is marked PAT.
        RegistrationResponseDto response = register(regParams, false);
        // Any error, including early ones such as an unsupported environment, rolls back the
        // credential change; false is the same flag oauthFinish passes as firstConnect for an org
        // that already had an integration.
        if (response.getError() != null) {
            scmService.forgetCredentialChange(new ScmLogContext(), regParams.getOrgToken(), false);
        }
        return response;
    }

    /**
     * Shared by the PAT and OAuth paths. It returns a response with a null error only when every
     * step succeeded. Steps run in a fixed order: environment, token, user, collections,
     * validation, then the writes. Nothing is persisted until validation passes.
     */
    private RegistrationResponseDto register(RegistrationParamsDto regParams, boolean oauth) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        // Logs carry only the first five characters of the org token followed by asterisks, the
        // same masking used by every endpoint here.
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error;
        try {
            Environment envProp = envProvider.getByEnvIdentifier(regParams.getUniqueEnvIdentifier());
            if (envProp == null) {
                logger.error(logContext, "Unsupported environment: " + regParams.getUniqueEnvIdentifier());
                return new RegistrationResponseDto("Unsupported environment");
            }

            // The org's cache is cleared before the token lookup below; only the PAT path records
            // an auth type here, because the OAuth path has already stored its grant in
            // oauthFinish.
            scmService.clearCacheOnRegistration(logContext, regParams.getOrgToken());
            if (!oauth) {
                scmService.cacheAuthType(logContext, regParams.getOrgToken(), "PAT");
            }

            // Get access token
            String wsOrgToken = regParams.getOrgToken();
            // Null here means no usable credential was found for the org, whichever way it was
            // stored.
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, wsOrgToken);
            if (scmToken == null) {
                logger.error(logContext, "Could not get PAT from KeyVault");
                return new RegistrationResponseDto("Could not get PAT");
            }

            // A null user or a blank id ends the request with a PAT-worded message, on the OAuth
            // path too.
            User user = scmService.getConnectedUser(logContext, scmToken);
            if (user == null || StringUtils.isBlankOrWhitespace(user.getId())) {
                logger.error(logContext, "Could not find user by PAT");
                return new RegistrationResponseDto(
                        "Invalid Personal Access Token. Please make sure that PAT settings are correct (refer to the official documentation)");
            }
            String azdoUserId = user.getId();

            // Get AZDO collections
            List<Installation> collections = scmService.getAllAppInstallations(logContext, azdoUserId, scmToken);
            if (collections == null) {
                logger.error(logContext, "Failed to get PAT collections");
                return new RegistrationResponseDto("Failed to get PAT collections");
            }

            // The pair's key is the error text and its value the ids already paired with this org;
            // a non-null key stops registration before any write.
            Pair<String, Set<String>> validationResponse = validateRequest(logContext, collections, azdoUserId, wsOrgToken);
            error = validationResponse.getKey();
            if (error != null) {
                return new RegistrationResponseDto(error);
            }
            Set<String> existingCollectionIds = validationResponse.getValue();

            // Persist integration to DB - add the integration and all collections belonging
            // to azdoUserId
            AzdoIntegrationProperties integrationProperties =
                    addIntegrationToDB(logContext, collections, azdoUserId, existingCollectionIds, regParams, envProp, oauth);
            // Attributes are attached before the sync job is queued, so the job starts after the
            // organization knows every collection.
            addEntityAttributes(logContext, collections, integrationProperties, envProp);

            triggerSyncJob(logContext, integrationProperties);

        } catch (Exception ex) {
            logger.error(logContext, "Failed to register AZDO integration", ex);
            error = "Unexpected exception";
        }
        return new RegistrationResponseDto(error);
    }

    @POST
    @Path("/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto sync(RegistrationParamsDto regParams) {
        // Resyncs the org's first integration row only; an org with none gets an error instead of
        // a new integration.
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error = null;
        try {
            // Get existing integration
            String wsOrgToken = regParams.getOrgToken();
            AzdoIntegrationProperties integrationProperties = null;
            List<AzdoIntegrationProperties> existingOrgIntegrations =
                    dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
            if (existingOrgIntegrations != null && !existingOrgIntegrations.isEmpty()) {
                integrationProperties = existingOrgIntegrations.get(0);
            }

            if (integrationProperties != null) {
                // A false result means a sync record is still held for this integration, reported
                // to the caller as already running.
                boolean success = triggerSyncJob(logContext, integrationProperties);
                if (!success) {
                    error = "Sync process already running!";
                }
            } else {
                error = "Could not find integration";
            }
        } catch (Exception ex) {
            logger.error(logContext, "Failed to trigger sync process", ex);
            error = "Unexpected exception";
        }

        return new RegistrationResponseDto(error);
    }

    @POST
    @Path("/oauth/start")
    @Produces(MediaType.APPLICATION_JSON)
    public OauthStartResponseDto oauthStart(RegistrationParamsDto regParams) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");
        if (StringUtils.isBlankOrWhitespace(oauthRedirectUri)) {
            logger.error(logContext, "Entra redirect URI is not configured, cannot start an authorization");
            return new OauthStartResponseDto("Entra OAuth is not configured on this environment");
        }
        if (envProvider.getByEnvIdentifier(regParams.getUniqueEnvIdentifier()) == null) {
            logger.error(logContext, "Unsupported environment: " + regParams.getUniqueEnvIdentifier());
            return new OauthStartResponseDto("Unsupported environment");
        }
        // Only organizations with no integration yet are gated by the connect mode; reconnecting
        // an existing integration skips the capability lookup.
        if (!hasIntegration(regParams.getOrgToken())) {
            ConnectMode mode = connectMode(logContext, regParams);
            // BLOCK_NEW and UNAVAILABLE refuse the start; any other mode returned by
            // ConnectMode.of lets the flow continue.
            if (mode == ConnectMode.BLOCK_NEW) {
                logger.warn(logContext, "New Azure DevOps connections are not allowed for this organization");
                return new OauthStartResponseDto(NEW_CONNECTIONS_NOT_ALLOWED);
            }
            if (mode == ConnectMode.UNAVAILABLE) {
                return new OauthStartResponseDto(CONNECT_MODE_UNAVAILABLE);
            }
        }
        // The request parameters are held under a fresh ref; null means the flow could not store
        // them.
        String ref = oauthFlow.start(logContext, regParams);
        if (ref == null) {
            logger.error(logContext, "Could not hold the Entra consent reference (is the memory encryption key set?)");
            return new OauthStartResponseDto("Entra OAuth is not configured on this environment");
        }
        // The caller gets the authorize URL rather than a redirect; the browser later opens it as
        // a GET to /oauth/authorize.
        return new OauthStartResponseDto(authorizeUrlFor(ref), null);
    }

    @GET
    @Path("/oauth/authorize")
    public Response oauthAuthorize(@QueryParam("ref") String ref) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        // The ref is consumed, so a second visit with the same ref finds nothing and gets 400.
        PendingAuthorization pending = oauthFlow.consumeRef(logContext, ref);
        if (pending == null) {
            logger.error(logContext, "Unknown or already used Entra consent reference");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // A new state replaces the ref as the key for the same pending authorization; Microsoft
        // echoes it back to /oauth/callback.
        String state = oauthFlow.bindState(logContext, pending);
        if (state == null) {
            logger.error(logContext, "Could not hold the Entra OAuth state");
            return Response.serverError().build();
        }
        // Only the challenge derived from the code verifier is sent to Microsoft; the verifier
        // stays in the pending entry for the code exchange in oauthCallback.
        String authorizeUrl = scmService.buildOauthAuthorizeUrl(
                logContext, state, AzdoOauthFlow.codeChallenge(pending.getCodeVerifier()), oauthRedirectUri);
        // 303 See Other sends the browser on to Microsoft with a GET.
        return Response.seeOther(URI.create(authorizeUrl)).build();
    }

    @GET
    @Path("/oauth/callback")
    public Response oauthCallback(@QueryParam("code") String code, @QueryParam("state") String state,
                                  @QueryParam("error") String error) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        // The state is consumed before the error and code checks, so even a denied or failed
        // callback cannot be replayed.
        PendingAuthorization pending = oauthFlow.consumeState(logContext, state);
        if (pending == null) {
            logger.error(logContext, "Unknown or already used Entra OAuth state");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        logContext.setOrg(pending.getOrgToken().substring(0, 5) + "*****");
        // An error parameter from Microsoft takes precedence over any code and sends the user back
        // with status denied.
        if (StringUtils.isNotBlankOrWhitespace(error)) {
            logger.error(logContext, "Microsoft refused the authorization: " + error);
            return platformRedirect(pending, "denied");
        }
        if (StringUtils.isBlankOrWhitespace(code)) {
            logger.error(logContext, "Microsoft returned no authorization code");
            return platformRedirect(pending, "failed");
        }
        // PendingAuthorization is passed where RegistrationParamsDto is expected, so the connect
        // mode is re-read from the capabilities at callback time.
        ConnectMode mode = connectMode(logContext, pending);
        // A one-element array lets the lambda hand back the refusal, since a lambda cannot assign
        // a local variable.
        Refusal[] refusal = new Refusal[1];
        // The exchange calls the lambda with the access token, and the verdict's outcome becomes
        // the grant outcome, so the scope check decides whether the grant is accepted.
        OauthGrant grant =
                scmService.exchangeOauthCode(logContext, code, pending.getCodeVerifier(), oauthRedirectUri,
                        accessToken -> {
                            Verdict verdict =
                                    entraScopeCheck.check(logContext, accessToken, pending.getOrgToken(), mode);
                            refusal[0] = verdict.refusal();
                            return verdict.outcome();
                        });
        // A scope mismatch carries the refusal code as the reason when the check supplied one, and
        // a null reason otherwise.
        if (grant.outcome() == OauthOutcome.SCOPE_MISMATCH) {
            return platformRedirect(pending, "scope_mismatch",
                    refusal[0] == null ? null : refusal[0].code(), null);
        }
        if (grant.outcome() != OauthOutcome.ACCEPTED) {
            return platformRedirect(pending, "failed");
        }
        // Hold the grant and bring the consumer back; registration happens on /oauth/finish, which only the
        // user who started the authorization can complete.
        pending.setGrant(grant.tokens());
        // A third one-time key now points to the same pending entry, this time including the
        // grant.
        String finishRef = oauthFlow.parkForFinish(logContext, pending);
        if (finishRef == null) {
            logger.error(logContext, "Could not hold the Entra grant for the finish step");
            return platformRedirect(pending, "failed");
        }
        // The finish status hands the finish ref to the return page, which must post it back to
        // /oauth/finish.
        return platformRedirect(pending, "finish", null, finishRef);
    }

    @POST
    @Path("/oauth/finish")
    @Produces(MediaType.APPLICATION_JSON)
    public OauthFinishResponseDto oauthFinish(OauthFinishRequestDto request) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        // The finish ref is consumed here, so even a request rejected by startedBy cannot retry
        // with the same ref.
        PendingAuthorization pending = oauthFlow.consumeFinish(logContext, request.ref());
        if (pending == null) {
            logger.warn(logContext, "Unknown, expired or already used Entra finish reference");
            return new OauthFinishResponseDto(FINISH_EXPIRED);
        }
        logContext.setOrg(pending.getOrgToken().substring(0, 5) + "*****");
        if (!startedBy(pending, request)) {
            logger.warn(logContext, "Entra connect finished by someone other than the user who started it");
            return new OauthFinishResponseDto(FINISH_NOT_INITIATOR);
        }
        // Computed before storing and registering, because register creates the integration and
        // would make every later check report an existing one.
        boolean firstConnect = !hasIntegration(pending.getOrgToken());
        if (!scmService.storeOauthGrant(logContext, pending.getOrgToken(), pending.getGrant())) {
            scmService.forgetCredentialChange(logContext, pending.getOrgToken(), firstConnect);
            return new OauthFinishResponseDto(FINISH_FAILED);
        }
        // The pending entry doubles as registration parameters, with oauth true so the row is
        // marked OAUTH and no PAT auth type is cached.
        RegistrationResponseDto response = register(pending, true);
        if (response.getError() != null) {
            logger.error(logContext, "Entra authorization succeeded but registration failed: " + response.getError());
            // Roll back the stored credential change; firstConnect tells whether the org had no integration before.
            scmService.forgetCredentialChange(logContext, pending.getOrgToken(), firstConnect);
            return new OauthFinishResponseDto(FINISH_FAILED);
        }
        return new OauthFinishResponseDto(null);
    }

    /**
     * The org token must match exactly and the email case-insensitively; a pending entry with no
     * integrator email never matches, so finish is refused.
     */
    private static boolean startedBy(PendingAuthorization pending, OauthFinishRequestDto request) {
        return pending.getOrgToken().equals(request.orgToken())
                && pending.getIntegratorEmail() != null
                && pending.getIntegratorEmail().equalsIgnoreCase(request.userEmail());
    }

    @POST
    @Path("/remove")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto remove(RegistrationParamsDto regParams) {
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error = null;
        try {
            // Get existing integration
            String wsOrgToken = regParams.getOrgToken();
            AzdoIntegrationProperties integrationProperties = null;
            List<AzdoIntegrationProperties> existingOrgIntegrations =
                    dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
            if (existingOrgIntegrations == null || existingOrgIntegrations.isEmpty()) {
                // Integration doesn't exist - continue
                logger.info(logContext, "No integration to remove");
                return new RegistrationResponseDto(null);
            }

            // Only the first integration row for the org is retired, matching the row /sync and
            // register pick.
            integrationProperties = existingOrgIntegrations.get(0);

            // Remove all active collections belonging to the integration
            List<AzdoIntegrationCollections> dbCollections =
                    dataService.getActiveAzdoCollectionsByIntegration(integrationProperties.getId());
            // Each active collection goes through azdoSyncManager with the flag true before the
            // integration itself is marked.
            for (AzdoIntegrationCollections collection : dbCollections) {
                azdoSyncManager.removeCollectionFromDb(logContext, integrationProperties, collection, true);
            }

            // Set removed date
            integrationProperties.setRemovedDate(new Date());
            dataService.update(integrationProperties);

            // Org caches are cleared last, after the database changes succeed.
            scmService.clearCacheOnIntegrationRemoval(logContext, regParams.getOrgToken());

        } catch (Exception ex) {
            logger.error(logContext, "Failed to remove integration", ex);
            error = "Unexpected exception";
        }

        return new RegistrationResponseDto(error);
    }

    /**
     * Validates the request.
     *
     * @param logContext      the log context
     * @param collections     the collections
     * @param azdoUserId      the AZDO user id
     * @param wsOrgToken      the LorleRix org token
     * @return a pair in which the 1st value is an error, or null if no error was encountered, and the 2nd value is a
     * set of the existing collection ids (not null on success) that do not have to be added to DB.
     */
    private Pair<String, Set<String>> validateRequest(LogContext logContext,
                                                      List<Installation> collections,
                                                      String azdoUserId,
                                                      String wsOrgToken) {
        // Validate that the PAT is not used by an integration in another org
        List<AzdoIntegrationProperties> existingUserIntegrations = dataService.getAzdoIntegrationByAzdoUser(azdoUserId);
        for (AzdoIntegrationProperties integrationProperties : existingUserIntegrations) {
            if (!wsOrgToken.equals(integrationProperties.getWsOrgToken())) {
                logger.error(logContext, "PAT user already exists in another Mend organization: " +
                        integrationProperties.getWsOrgToken().substring(0, 5) + "*****, table id: " +
                        integrationProperties.getId());
                return new Pair<>("PAT user already exists in another LorleRix organization", null);
            }
        }

        // Validate that none of the collections are associated with an integration of another org
        Set<String> existingCollectionIds = new HashSet<>();
        // Every collection is checked against existing integrations; collections with no rows
        // anywhere are simply new and not added to the set.
        for (Installation collection : collections) {

            String collectionId = collection.getId();
            String collectionName = collection.getName();

            // Get integrations associated with this collectionId
            List<AzdoIntegrationProperties> existingCollectionIntegrations =
                    dataService.getAzdoIntegrationByCollectionId(collectionId);
            // A collection held by another org aborts the whole registration even if earlier
            // collections were fine; one held by this org is remembered so addIntegrationToDB
            // skips it.
            for (AzdoIntegrationProperties integrationProperties : existingCollectionIntegrations) {
                if (!wsOrgToken.equals(integrationProperties.getWsOrgToken())) {
                    logger.error(logContext, "AZDO collection already exists in another Mend organization: " +
                            integrationProperties.getWsOrgToken().substring(0, 5) + "*****, table id: " +
                            integrationProperties.getId() +
                            ", collectionId: " + collectionId +
                            ", collectionName: " + collectionName);
                    return new Pair<>("AZDO collection `" + collectionName +
                            "` already exists in another Mend organization", null);
                } else {
                    // The collection is already paired with an integration of this org,
                    // so its id is kept to avoid adding it to DB again.
                    existingCollectionIds.add(collectionId);
                }
            }
        }

        return new Pair<>(null, existingCollectionIds);
    }

    /**
     * Replaces the last path segment of the redirect URI, so one ending in /oauth/callback yields
     * the same path ending in /oauth/authorize?ref= followed by the ref.
     */
    private String authorizeUrlFor(String ref) {
        return oauthRedirectUri.substring(0, oauthRedirectUri.lastIndexOf('/')) + "/authorize?ref=" + ref;
    }

    /**
     * True when at least one integration row is returned for the org token.
     */
    private boolean hasIntegration(String wsOrgToken) {
        List<AzdoIntegrationProperties> integrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        return integrations != null && !integrations.isEmpty();
    }

    /**
     * Any failure maps to UNAVAILABLE: an unknown environment yields null capabilities. An
     * exception is caught, and that includes a capability value that is not a String failing the
     * cast.
     */
    private ConnectMode connectMode(LogContext logContext, RegistrationParamsDto params) {
        Environment env = envProvider.getByEnvIdentifier(params.getUniqueEnvIdentifier());
        try {
            OrganizationCapabilities capabilities = env == null ? null :
                    wsOrgService.getOrganizationCapabilities(
                            logContext, env.getUrl(), params.getOrgToken(), params.getServiceUserKey());
            if (capabilities == null || capabilities.getCapabilities() == null) {
                logger.warn(logContext, "Could not read the Entra connect mode, refusing new connections");
                return ConnectMode.UNAVAILABLE;
            }
            // Whatever ConnectMode.of makes of the azdoEntraConnectMode capability, including when
            // the capability is absent, is returned unchanged.
            return ConnectMode.of((String) capabilities.getCapabilities().get("azdoEntraConnectMode"));
        } catch (Exception ex) {
            logger.warn(logContext, "Could not read the Entra connect mode, refusing new connections: "
                    + ex.getClass().getSimpleName());
            return ConnectMode.UNAVAILABLE;
        }
    }

    private Response platformRedirect(PendingAuthorization pending, String status) {
        return platformRedirect(pending, status, null, null);
    }

    /**
     * With a target from the resolver the browser gets 303 to it; with none the response is 200
     * whose body is just the status word.
     */
    private Response platformRedirect(PendingAuthorization pending, String status, String reason, String ref) {
        String target = returnUrlResolver.resolve(pending.getReturnUrl(), status, reason, ref);
        if (target == null) {
            return Response.ok(status).build();
        }
        return Response.seeOther(URI.create(target)).build();
    }

    /**
     * Persists the LorleRix integration to DB (without adding the entity attributes) - add the integration and all paired `collections`.
     * @param logContext log context
     * @param collections collections list
     * @param azdoUserId azdo user id
     * @param existingCollectionIds list of collection ids that are already paired
     *                              with integration inside the AzdoIntegrationCollections table.
     * @param regParams registration params dto
     * @param envProp env properties
     * @param oauth whether the integration authenticates with OAuth rather than a PAT
     * @return persisted AzdoIntegrationProperties object.
     */
    private AzdoIntegrationProperties addIntegrationToDB(LogContext logContext,
                                                         List<Installation> collections,
                                                         String azdoUserId,
                                                         Set<String> existingCollectionIds,
                                                         RegistrationParamsDto regParams,
                                                         Environment envProp,
                                                         boolean oauth) {

        // Updates the org's first integration if one exists, otherwise inserts one, then inserts a
        // row for each collection not already paired.
        String wsOrgToken = regParams.getOrgToken();
        String authType = oauth ? "OAUTH" : "PAT";

        // Get existing integration
        AzdoIntegrationProperties integrationProperties = null;
        List<AzdoIntegrationProperties> existingOrgIntegrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        if (existingOrgIntegrations != null && !existingOrgIntegrations.isEmpty()) {
            integrationProperties = existingOrgIntegrations.get(0);
        }

        // An existing row gets new service user, shadow, Azure DevOps user and auth type values,
        // but keeps its created date, org token and environment id.
        if (integrationProperties != null) {
            // Update service user
            integrationProperties.setWsServiceUserKey(regParams.getServiceUserKey());
            integrationProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
            integrationProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
            integrationProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
            integrationProperties.setModifiedDate(new Date());
            integrationProperties.setAzdoUserId(azdoUserId);
            integrationProperties.setAuthType(authType);

            // The returned entity replaces the local one so its id is read from what the data
            // service persisted.
            integrationProperties = dataService.update(integrationProperties);
        } else {
            // Persist integration to DB
            integrationProperties = new AzdoIntegrationProperties();
            integrationProperties.setWsOrgToken(wsOrgToken);
            integrationProperties.setWsServiceUserKey(regParams.getServiceUserKey());
            integrationProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
            integrationProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
            integrationProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
            integrationProperties.setCreatedDate(new Date());
            integrationProperties.setModifiedDate(new Date());
            integrationProperties.setAzdoUserId(azdoUserId);
            integrationProperties.setWsEnvPropertiesId(Integer.valueOf(envProp.getUniqueId()));
            integrationProperties.setAuthType(authType);

            integrationProperties = dataService.add(integrationProperties);
        }

        // Add all collections belonging to integrationProperties - if not existing in db of course
        Integer integrationId = Integer.valueOf(integrationProperties.getId());
        for (Installation collection : collections) {

            String collectionId = collection.getId();
            String collectionName = collection.getName();

            // Ids from validateRequest are skipped so a re-registration does not duplicate
            // collection rows.
            if (existingCollectionIds.contains(collectionId)) {
                logger.info(logContext, "Skipping adding existing collection to DB: " + collectionName + ", id: " + collectionId);
                continue;
            }

            AzdoIntegrationCollections integrationCollection = new AzdoIntegrationCollections();
            integrationCollection.setAzdoIntegrationId(integrationId);
            integrationCollection.setCreatedDate(new Date());
            integrationCollection.setAzdoCollectionId(collectionId);
            integrationCollection.setAzdoCollectionName(collectionName);

            dataService.add(integrationCollection);
        }

        return integrationProperties;
    }

    /**
     * Adds or updates collections as attributes to the service account
     * @param logContext log context object
     * @param collections collection list
     * @param integrationProperties integration properties object
     * @param envProperties environment properties object
     */
    private void addEntityAttributes(LogContext logContext,
                                     List<Installation> collections,
                                     AzdoIntegrationProperties integrationProperties,
                                     Environment envProperties) {
        // Attach collections to the WS org, each as <wsOrgToken>_<collectionId>
        String wsUrl = envProperties.getUrl();
        String wsOrgToken = integrationProperties.getWsOrgToken();
        String userKey = integrationProperties.getWsServiceUserKey();
        // Each id is the org token, an underscore and the collection id, so collection 7 of org
        // token T becomes T_7.
        List<String> installationIds = collections.stream()
                .map(collection -> wsOrgToken + "_" + collection.getId())
                .collect(Collectors.toList());
        wsOrgService.attachAppToWsOrg(logContext, wsUrl, userKey, wsOrgToken, installationIds);
    }

    /**
     * Trigger a sync job.
     * @param logContext log context object.
     * @param integrationProperties integration properties object.
     * @return false if a sync for the integration is already running, true otherwise.
     */
    private boolean triggerSyncJob(LogContext logContext, AzdoIntegrationProperties integrationProperties) {

        // A non-null record means a sync is already recorded for this integration within
        // integrationSyncTimeout, so no job is queued.
        if (entitySyncService.get(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION,
                integrationProperties.getId(), integrationSyncTimeout) != null) {
            logger.warn(logContext, "Skipping sync for integration " + integrationProperties.getId());
            return false;
        }

        // The record is added before the message is sent, so a second trigger during the sync sees
        // it and skips.
        entitySyncService.add(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, integrationProperties.getId());

        // Send AZDO installation sync message
        ScheduledJobMsg installationMsg = new ScheduledJobMsg();
        installationMsg.setLogContext(logContext.getLogContext());
        installationMsg.setJobType(JobType.AZDO_INSTALLATION_SYNC);
        // The payload carries the org token, Azure DevOps user id and integration id as serialized
        // JSON, so the job can find the integration on its own.
        installationMsg.setPayload(jsonSerializer.serialize(new InstallationSyncMessagePayload(
                integrationProperties.getWsOrgToken(), integrationProperties.getAzdoUserId(), integrationProperties.getId())));
        // The job is routed to the integration's stored environment id, written when the row was
        // first created.
        installationMsg.setEnvId(integrationProperties.getWsEnvPropertiesId().toString());

        logger.info(logContext, "Enqueuing AzdoInstallationSyncJob Message.");
        jobsQueue.sendMessage(installationMsg);
        return true;
    }
}
