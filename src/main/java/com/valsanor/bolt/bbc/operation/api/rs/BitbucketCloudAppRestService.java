/*
 * Handles Bitbucket Cloud app registration over POST /bitbucketApp/registration. The handler
 * checks, in order: the JWT issuer, an installation for that client id that is not yet registered,
 * an environment matching the submitted identifier, and that no installation already holds the org
 * token. Each failed check returns a RegistrationResponseDto with an error text. A passing request
 * stores the submitted credentials with status SUCCESS and queues an install event on a static
 * webhook queue. Any other exception becomes "Internal Error", except queue failures, which are
 * only logged.
 */
package com.valsanor.bolt.bbc.operation.api.rs;

import com.valsanor.bolt.bbc.operation.api.resources.RegistrationParamsDto;
import com.valsanor.bolt.bbc.operation.api.resources.RegistrationResponseDto;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.webhook.BbcWebHookEventTypes;
import com.valsanor.bolt.webhook.WebHookMsg;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.queue.QueueFactory;
import com.valsanor.common.queue.QueueProducer;
import com.valsanor.common.utils.DateTimeUtils;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.SecurityContext;

import java.util.List;

@Path("/bitbucketApp")
public class BitbucketCloudAppRestService extends BaseRestService {

    private static final String WEBHOOK_QUEUE_NAME_KEY = "bolt4gh.webhook.queue.name";
    /**
     * Used when the configuration has no value for the key above.
     */
    private static final String WEBHOOK_QUEUE_NAME_DEFAULT_VALUE = "webhookbbc";

    /**
     * Static so every instance of this resource sends through one producer, created by the first
     * instance.
     */
    private static QueueProducer webHookQueue;
    private final JsonSerializer jsonSerializer;

    public BitbucketCloudAppRestService(@Context SecurityContext context) {
        super(context);
        this.jsonSerializer = ioc.get(JsonSerializer.class);

        // The constructor runs for each new resource instance; this check stops later instances
        // from creating another producer.
        if (webHookQueue == null) {
            var webhookQueueName = config.getString(WEBHOOK_QUEUE_NAME_KEY, WEBHOOK_QUEUE_NAME_DEFAULT_VALUE);
            QueueFactory queueFactory = ioc.get(QueueFactory.class);
            webHookQueue = queueFactory.getQueueProducer(webhookQueueName);
        }
    }

    @POST
    @Path("/registration")
    @Produces(MediaType.APPLICATION_JSON)
    public RegistrationResponseDto registrationGitHubApp(RegistrationParamsDto regParams) {

        var logContext = new ScmLogContext();
        // Starts from the principal name, which AuthorizationFilter set to the request's
        // log-context id.
        logContext.setLogContext(getLogCtx());
        logContext.setAction("registration");

        logger.info("Start handling BB app registration request");

        try {
            // validate jwt
            String clientId = scmWebhookService.getJwtIssuer(logContext, regParams.getJwt(), null);
            // A null issuer means the JWT did not validate; otherwise the issuer is the client id
            // used for every lookup below.
            if (clientId == null) {
                logger.error(logContext, "Failed to validate JWT token");
                return new RegistrationResponseDto("Invalid JWT");
            }
            logContext.setInstallationId(clientId);

            // validate bb installation exist
            var intsProperties = boltDataService.getBitbucketAppInstallationByClientId(clientId);
            if (intsProperties == null || intsProperties.isEmpty()) {
                logger.error(logContext, "Can't find BB installation");
                return new RegistrationResponseDto("Bitbucket Cloud installation does not exist");
            }
            // If several rows share the client id, only the first is used.
            BitbucketAppInstallationProperties intProperties = intsProperties.get(0);

            // validate installation status
            if (RegistrationStatus.SUCCESS == intProperties.getRegistrationStatus()) {
                logger.error(logContext, "Bitbucket Cloud installation already registered");
                return new RegistrationResponseDto("Installation already registered");
            }

            // validate WS and update the installation entry
            WssEnvProperties envProp = getWsEnvProp(logContext, regParams.getUniqueEnvIdentifier());
            if (envProp == null) {
                logger.error(logContext, "Can't find Mend environment " + regParams.getUniqueEnvIdentifier());
                return new RegistrationResponseDto("The license key was created in an unsupported Mend environment");
            }

            // True when any installation already stores this org token, so one org is bound to at
            // most one workspace.
            boolean isMultipleBbAccount = isMultipleBbAccounts(regParams.getOrgToken());
            if (isMultipleBbAccount) {
                logger.error(logContext, "The Mend org already has a different Bitbucket Cloud workspace integrated with it");
                return new RegistrationResponseDto("The Mend org already has a different Bitbucket Cloud workspace integrated with it");
            }

            // Saved before enqueueing, so if the queue send fails the installation stays SUCCESS
            // and the caller still sees success.
            saveUserSubmitParams(logContext, regParams, intProperties, envProp, RegistrationStatus.SUCCESS);

            // sending install event to queue
            enqueueInstallEvent(logContext, clientId, envProp);

        } catch (Exception ex) {
            // Covers lookups, the update and a non-numeric environment id thrown by
            // Integer.parseInt in saveUserSubmitParams.
            logger.error(logContext, "Fail to finish Bitbucket App registration ", ex);
            return new RegistrationResponseDto("Internal Error");
        }

        // A null error text signals success.
        return new RegistrationResponseDto(null);
    }

    /**
     * Builds the same WebHookMsg shape used for webhook events, so the install reaches the
     * consumer as an INSTALL event; errors are logged, not rethrown.
     */
    private void enqueueInstallEvent(ScmLogContext logContext, String clientId, WssEnvProperties envProp) {
        try {
            var msg = new WebHookMsg();
            // Carries the request's log id so the consumer's logs line up with this request.
            msg.setLogCtx(logContext.getLogContext());
            var installationPayload = new InstallationPayload();
            installationPayload.setAction(BbcWebHookEventTypes.INSTALL.value());
            installationPayload.setInstallation(new Installation(clientId));
            // The payload holds only the action and the client id as the installation, serialized
            // to JSON text.
            msg.setPayload(jsonSerializer.serialize(installationPayload));
            msg.setWebHookEvent(BbcWebHookEventTypes.INSTALL.value());
            // Tells the consumer which environment the installation now belongs to.
            msg.setEnvId(envProp.getId());
            webHookQueue.sendMessage(msg);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to enqueue a BB install event", ex);
        }
    }

    private boolean isMultipleBbAccounts(String orgToken) {

        // Searches by org token across all installations, including ones in other workspaces.
        List<BitbucketAppInstallationProperties> properties = boltDataService.getBitbucketAppInstallationByWsOrg(orgToken);
        return properties.size() > 0;
    }

    private void saveUserSubmitParams(ScmLogContext logContext, RegistrationParamsDto regParams, BitbucketAppInstallationProperties intProperties,
                                      WssEnvProperties envProp, RegistrationStatus status) {
        intProperties.setWsServiceUserEmail(regParams.getServiceUserEmail());
        // The environment id is stored as text but saved as an int; for example "12" becomes 12,
        // while a non-numeric id throws.
        intProperties.setWsEnvPropertiesId(Integer.parseInt(envProp.getId()));
        intProperties.setWsOrgToken(regParams.getOrgToken());
        intProperties.setWsServiceUserKey(regParams.getServiceUserKey());
        intProperties.setWsShadowOrgToken(regParams.getShadowOrgToken());
        intProperties.setWsShadowServiceUserKey(regParams.getShadowUserKey());
        // Setting the status here is what makes a later attempt fail the already-registered check.
        intProperties.setRegistrationStatus(status);
        // The modified time is taken in UTC.
        intProperties.setModifiedDate(DateTimeUtils.getUtcDateTime());
        boltDataService.update(intProperties);
    }

    private WssEnvProperties getWsEnvProp(ScmLogContext logContext, String wssEvnIdentifier) {
        // Matches the submitted identifier against environmentId and takes the first row; a null
        // or empty result is logged and returns null, which the caller turns into the
        // unsupported-environment response.
        List<WssEnvProperties> envProperties = boltDataService.getEntitiesByField("environmentId",
                boltDataService.valueAsString(wssEvnIdentifier), WssEnvProperties.class);
        if (envProperties != null && !envProperties.isEmpty()) {
            return envProperties.get(0);
        }
        logger.error(logContext, "Can't find Mend environment " + wssEvnIdentifier);
        return null;
    }


}
