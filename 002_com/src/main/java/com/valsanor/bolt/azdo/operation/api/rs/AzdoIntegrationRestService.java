/*
 * Exposes three POST endpoints under /azdoIntegration that link an org token to Azure DevOps
 * collections, queue a resync of that link, or mark it removed. Each endpoint answers with a
 * RegistrationResponseDto whose error is null on success. Registration resolves the environment,
 * fetches an access token for the org, and turns it into a connected user and that user's
 * collections. It then checks that neither the user nor any collection belongs to another org,
 * writes the integration and new collection rows, attaches installation ids to the org and queues
 * a sync job. Sync and remove both act on the first integration stored for the org, and
 * triggerSyncJob refuses to queue while a sync record for that integration is returned.
 */
package com.valsanor.bolt.azdo.operation.api.rs;

import com.valsanor.bolt.azdo.operation.api.resources.RegistrationParamsDto;
import com.valsanor.bolt.azdo.operation.api.resources.RegistrationResponseDto;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.AzdoSyncManager;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.scheduler.InstallationSyncMessagePayload;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.th.AzdoIntegrationCollections;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.EntitySyncService;
import com.valsanor.bolt.service.OrganizationService;
import com.valsanor.common.environment.Environment;
import com.valsanor.common.environment.EnvironmentsProvider;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Path("/azdoIntegration")
public class AzdoIntegrationRestService extends BaseRestService {

    /**
     * Config key naming the queue that receives scheduled job messages; "scheduled-job" is used
     * when it is unset.
     */
    private static final String SCHEDULED_JOB_QUEUE_NAME_KEY = "bolt.scheduled.job.queue.name";
    private static final String SCHEDULED_JOB_QUEUE_NAME_DEFAULT_VALUE = "scheduled-job";
    
    private static final String INTEGRATION_SYNC_TIMEOUT_KEY = "bolt.azdo.integration.sync.timeout";
    /**
     * Default of 3 * 60 * 60 = 10800, read in the constructor and passed to entitySyncService.get
     * when deciding whether a sync for the integration is still in progress.
     */
    private static final int INTEGRATION_SYNC_TIMEOUT_DEFAULT_VALUE = 3 * 60 * 60;
    
    /**
     * Field initializers here run after BaseRestService's constructor has finished, so ioc and
     * config are already populated when these lookups execute.
     */
    protected OrganizationService wsOrgService = ioc.get(OrganizationService.class);

    private QueueProducer jobsQueue;
    private JsonSerializer jsonSerializer = ioc.get(JsonSerializer.class);

    private AzdoSyncManager azdoSyncManager;
    
    private EntitySyncService entitySyncService;
    private EnvironmentsProvider envProvider;

    private int integrationSyncTimeout;
    
    /**
     * Reads the queue name and sync timeout from config, opens a producer for that queue and
     * builds a new AzdoSyncManager from the shared container; every endpoint depends on these
     * being set.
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
    }
    
    @POST
    @Path("/registration")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto registration(RegistrationParamsDto regParams) {
        
        // Builds the log context from the caller's principal name and the masked org token; this
        // runs outside the try, so a missing or short org token surfaces as an exception from the
        // endpoint rather than as an error response.
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error;
        try {
            // An identifier with no matching environment stops registration before any cache or
            // database change.
            Environment envProp = envProvider.getByEnvIdentifier(regParams.getUniqueEnvIdentifier());
            if (envProp == null) {
                logger.error(logContext, "Unsupported environment: " + regParams.getUniqueEnvIdentifier());
                return new RegistrationResponseDto("Unsupported environment");
            }

            // The org's cached SCM data is cleared before every check below, so even a
            // registration that later fails has already dropped the cache.
            scmService.clearCacheOnIntegrationRemoval(logContext, regParams.getOrgToken());

            String wsOrgToken = regParams.getOrgToken();

            // Only the org token selects which access token is fetched; the two null arguments are
            // passed as they stand.
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, wsOrgToken);
            if (scmToken == null) {
                logger.error(logContext, "Could not get PAT from KeyVault");
                return new RegistrationResponseDto("Could not get PAT");
            }

            // A user without a non-blank id is treated the same as no user, since that id keys the
            // collection lookup and the stored integration.
            User user = scmService.getConnectedUser(logContext, scmToken);
            if (user == null || StringUtils.isBlankOrWhitespace(user.getId())) {
                logger.error(logContext, "Could not find user by PAT");
                return new RegistrationResponseDto("Invalid Personal Access Token. Please make sure that PAT settings are correct (refer to the official documentation)");
            }

            String azdoUserId = user.getId();

            // A null list is a failure, while an empty list passes on: validation then has nothing
            // to check and no collection rows are written.
            List<Installation> collections = scmService.getAllAppInstallations(logContext, azdoUserId, scmToken);
            if (collections == null) {
                logger.error(logContext, "Failed to get PAT collections");
                return new RegistrationResponseDto("Failed to get PAT collections");
            }

            // The pair's key is an error message, or null when validation passed; in that case its
            // value holds the ids of collections this org already owns.
            Pair<String, Set<String>> validationResponse = validateRequest(logContext, collections, azdoUserId, wsOrgToken);
            error = validationResponse.getKey();
            if (error != null) {
                return new RegistrationResponseDto(error);
            }

            Set<String> existingCollectionIds = validationResponse.getValue();

            // addEntityAttributes reads the org token and service user key from the saved
            // integration, and triggerSyncJob needs its id, so persistence must come first;
            // triggerSyncJob's result is ignored here, so an already running sync does not turn a
            // registration into an error.
            AzdoIntegrationProperties integrationProperties = addIntegrationToDB(logContext, collections, azdoUserId, existingCollectionIds, regParams, envProp);
            addEntityAttributes(logContext, collections, integrationProperties, envProp);
            triggerSyncJob(logContext, integrationProperties);

        } catch (Exception ex) {
            logger.error(logContext, "Failed to register AZDO integration", ex);
            error = "Unexpected exception";
        }

        // After a full run, error still holds the null validation key, so success is a response
        // with no error.
        return new RegistrationResponseDto(error);
    }
    
    @POST
    @Path("/sync")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto sync(RegistrationParamsDto regParams) {
        
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error = null;
        try {
            String wsOrgToken = regParams.getOrgToken();

            AzdoIntegrationProperties integrationProperties = null;
            // Only the first integration stored for the org is synced; any others returned are
            // ignored.
            List<AzdoIntegrationProperties> existingOrgIntegrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
            if (existingOrgIntegrations != null && !existingOrgIntegrations.isEmpty()) {
                integrationProperties = existingOrgIntegrations.get(0);
            }
            
            if (integrationProperties != null) {

                // False means a sync record already exists for this integration, which is reported
                // as an error instead of queuing a second job.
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
    @Path("/remove")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto remove(RegistrationParamsDto regParams) {

        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(getLogCtx());
        logContext.setOrg(regParams.getOrgToken().substring(0, 5) + "*****");

        String error = null;
        try {
            String wsOrgToken = regParams.getOrgToken();

            AzdoIntegrationProperties integrationProperties = null;
            // An org with no stored integration gets the error immediately, without any cache
            // clearing.
            List<AzdoIntegrationProperties> existingOrgIntegrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
            if (existingOrgIntegrations != null && !existingOrgIntegrations.isEmpty()) {
                integrationProperties = existingOrgIntegrations.get(0);
            } else {
                logger.error(logContext, "Could not find integration");
                return new RegistrationResponseDto("Could not find integration");
            }

            // Only active collections are removed, each through AzdoSyncManager with the flag set
            // to true; an exception partway through leaves the remaining collections and the
            // integration row unchanged.
            List<AzdoIntegrationCollections> dbCollections = dataService.getActiveAzdoCollectionsByIntegration(integrationProperties.getId());
            for (AzdoIntegrationCollections collection : dbCollections) {
                azdoSyncManager.removeCollectionFromDb(logContext, integrationProperties, collection, true);
            }

            // The cache is cleared only after every collection has been removed.
            scmService.clearCacheOnIntegrationRemoval(logContext, regParams.getOrgToken());

            // update integrationProperties
            integrationProperties.setRemovedDate(new Date());
            // The integration row is kept and only stamped with a removal date.
            dataService.update(integrationProperties);

        } catch (Exception ex) {
            logger.error(logContext, "Failed to remove integration", ex);
            error = "Unexpected exception";
        }

        return new RegistrationResponseDto(error);
    }
    
    /**
     * Returns an error message paired with null when the AZDO user or any collection is linked to
     * a different org; otherwise it returns null paired with the ids of collections already linked
     * to this org. For example, collections A and B, where A already belongs to this org, give
     * (null, {A}), and addIntegrationToDB then inserts only B.
     */
    private Pair<String, Set<String>> validateRequest(LogContext logContext, List<Installation> collections, String azdoUserId, String wsOrgToken) {
        List<AzdoIntegrationProperties> existingUserIntegrations = dataService.getAzdoIntegrationByAzdoUser(azdoUserId);
        for (AzdoIntegrationProperties integrationProperties : existingUserIntegrations) {
            // Integrations under the same org pass, which lets the same user register again.
            if (!wsOrgToken.equals(integrationProperties.getWsOrgToken())) {
                logger.error(logContext, "PAT user already exists in another Acme organization: " + integrationProperties.getWsOrgToken().substring(0, 5) + "*****, table id: " + integrationProperties.getId());
                return new Pair<>("PAT user already exists in another Initech organization", null);
            }
        }

        Set<String> existingCollectionIds = new HashSet<>();
        for (Installation collection : collections) {
            String collectionId = collection.getId();
            String collectionName = collection.getName();
            List<AzdoIntegrationProperties> existingCollectionIntegrations = dataService.getAzdoIntegrationByCollectionId(collectionId);
            for (AzdoIntegrationProperties integrationProperties : existingCollectionIntegrations) {
                if (!wsOrgToken.equals(integrationProperties.getWsOrgToken())) {
                    logger.error(logContext, "AZDO collection already exists in another Acme organization: " + integrationProperties.getWsOrgToken().substring(0, 5) + "*****, table id: " + integrationProperties.getId() + ", collectionId: " + collectionId + ", collectionName: " + collectionName);
                    return new Pair<>("AZDO collection `" + collectionName + "` already exists in another Acme organization", null);
                } else {
                    // A collection linked to this org by several integrations is recorded once,
                    // because the set drops duplicates.
                    existingCollectionIds.add(collectionId);
                }
            }
        }
        
        return new Pair<>(null, existingCollectionIds);
    }
    
    /**
     * Reuses the first integration stored for the org, overwriting its service user, shadow
     * fields, AZDO user and modified date while keeping its creation date and environment id.
     * Otherwise it creates a new row bound to the request's environment. The entity returned by
     * update or add supplies the id used for the collection rows.
     */
    private AzdoIntegrationProperties addIntegrationToDB(LogContext logContext, List<Installation> collections, String azdoUserId, Set<String> existingCollectionIds, RegistrationParamsDto regParams, Environment envProp) {
        String wsOrgToken = regParams.getOrgToken();
        AzdoIntegrationProperties integrationProperties = null;
        List<AzdoIntegrationProperties> existingOrgIntegrations = dataService.getAzdoIntegrationByWsOrg(wsOrgToken);
        if (existingOrgIntegrations != null && !existingOrgIntegrations.isEmpty()) {
            integrationProperties = existingOrgIntegrations.get(0);
        }

        if (integrationProperties != null) {
            integrationProperties.setWsServiceUserKey(regParams.getServiceUserKey());
            integrationProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
            integrationProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
            integrationProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
            integrationProperties.setModifiedDate(new Date());
            integrationProperties.setAzdoUserId(azdoUserId);

            integrationProperties = dataService.update(integrationProperties);
        } else {
            integrationProperties = new AzdoIntegrationProperties();
            integrationProperties.setWsOrgToken(wsOrgToken);
            integrationProperties.setWsServiceUserKey(regParams.getServiceUserKey());
            integrationProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
            integrationProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
            integrationProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
            integrationProperties.setCreatedDate(new Date());
            integrationProperties.setModifiedDate(new Date());
            integrationProperties.setAzdoUserId(azdoUserId);
            integrationProperties.setWsEnvPropertiesId(envProp.getUniqueId());

            integrationProperties = dataService.add(integrationProperties);
        }

        Integer integrationId = integrationProperties.getId();

        for (Installation collection : collections) {

            String collectionId = collection.getId();
            String collectionName = collection.getName();

            // Collections found by validateRequest already have rows, so only new ones are
            // inserted, each tied to the integration id.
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
     * Builds one id per collection as org token, underscore, collection id, so token T and
     * collection 42 give T_42. It attaches all of them, existing collections included, using the
     * environment URL and the integration's service user key.
     */
    private void addEntityAttributes(LogContext logContext, List<Installation> collections, AzdoIntegrationProperties integrationProperties, Environment envProperties) {
        String wsUrl = envProperties.getUrl();
        String wsOrgToken = integrationProperties.getWsOrgToken();
        String userKey = integrationProperties.getWsServiceUserKey();
        List<String> installationIds = collections.stream().map(collection -> wsOrgToken + "_" + collection.getId()).collect(Collectors.toList());

        // add entity attributes
        wsOrgService.attachAppToWsOrg(logContext, wsUrl, userKey, wsOrgToken, installationIds);
    }
    
    /**
     * Returns false without queuing when entitySyncService returns a record for this integration
     * within integrationSyncTimeout. Otherwise it records the sync and then sends the job message,
     * so the record exists before the job reaches the queue.
     */
    private boolean triggerSyncJob(LogContext logContext, AzdoIntegrationProperties integrationProperties) {
        if (this.entitySyncService.get(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, integrationProperties.getId(), integrationSyncTimeout) != null) {
            logger.warn(logContext, "Skipping sync for integration " + integrationProperties.getId());
            return false;
        }

        this.entitySyncService.add(logContext, EntitySyncService.EntityType.AZDO_INTEGRATION, integrationProperties.getId());
        
        ScheduledJobMsg installationMsg = new ScheduledJobMsg();
        installationMsg.setLogContext(logContext.getLogContext());
        installationMsg.setJobType(JobType.AZDO_INSTALLATION_SYNC);
        // The payload is JSON of the org token, AZDO user id and integration id; the environment
        // id is sent as text, so it must be non-null for toString.
        installationMsg.setPayload(jsonSerializer.serialize(new InstallationSyncMessagePayload(
                integrationProperties.getWsOrgToken(), integrationProperties.getAzdoUserId(), integrationProperties.getId())));
        installationMsg.setEnvId(integrationProperties.getWsEnvPropertiesId().toString());

        logger.info(logContext, "Enqueuing AzdoInstallationSyncJob Message.");
        jobsQueue.sendMessage(installationMsg);
        return true;
    }
}
