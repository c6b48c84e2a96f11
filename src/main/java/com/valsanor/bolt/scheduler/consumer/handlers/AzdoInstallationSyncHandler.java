/*
 * Handles the Azure DevOps installation sync job. After the message and its JSON payload pass
 * validation, it builds a log context for the installation and gets an access token for the
 * payload's org token. It then lists the collections visible to the payload's user and hands them,
 * with the payload and token, to a new AzdoSyncManager. A failed check or a blank token ends the
 * run with FAILED before any sync work starts. Otherwise the result is SUCCESS.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.AzdoSyncManager;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.scheduler.InstallationSyncMessagePayload;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class AzdoInstallationSyncHandler extends ScheduledJobHandler {

    /**
     * Resolved once from the container and used for both the token request and the collection
     * listing.
     */
    private ScmService scmService;
    private JsonSerializer jsonSerializer;

    public AzdoInstallationSyncHandler(IocContainer ioc) {
        super(ioc);
        this.scmService = ioc.get(ScmService.class);
        this.jsonSerializer = ioc.get(JsonSerializer.class);
    }

    @Override
    public JobType getJobType() {

        return JobType.AZDO_INSTALLATION_SYNC;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {

        // The short-circuit means hasPayload only runs for a message that already passed
        // isValidMessage, so a rejected message returns FAILED before the payload is deserialized.
        boolean messageValidationPassed = isValidMessage(logContext, msg) &&
                hasPayload(logContext, msg);
        if (!messageValidationPassed) {
            return HandleMessageResults.FAILED;
        }
        InstallationSyncMessagePayload payload =
                jsonSerializer.deserialize(msg.getPayload(), InstallationSyncMessagePayload.class);
        // Requires userId, wsOrgToken and integrationId to be non-blank. The masked org below and
        // the token request both read wsOrgToken, and the log context reads integrationId.
        boolean payloadValidationPassed = isValidPayload(logContext, payload);
        // If message has integration details, start sync
        if (messageValidationPassed && payloadValidationPassed) {
            // Build ScmLogContext
            ScmLogContext scmLogContext = new ScmLogContext();
            scmLogContext.setLogContext(logContext.getLogContext());
            scmLogContext.setInstallationId(payload.getIntegrationId());
            scmLogContext.setAction(getJobType().toString());
            // Logs only the first five characters of the org token followed by a fixed mask. For
            // example, a token beginning abcde appears as abcde*****. The token must therefore
            // have at least five characters at this point.
            scmLogContext.setOrg(payload.getWsOrgToken().substring(0, 5) + "*****");
            AzdoSyncManager syncManager = new AzdoSyncManager(ioc);
            logger.info(scmLogContext,
                    "Azdo sync job started for user with Id: " + payload.getUserId());
            String azdoToken = scmService.getInstallationAccessToken(scmLogContext, null, null,
                    payload.getWsOrgToken());
            // A null, empty or whitespace-only token stops the job here, so no collections are
            // fetched and the sync manager is never called.
            if (StringUtils.isBlankOrWhitespace(azdoToken)) {
                logger.error(scmLogContext,
                        "Failed to acquire access token - skipping installation sync");
                return HandleMessageResults.FAILED;
            }
            // Get the collections the user has access to and sync them with the stored ones
            List<Installation> azdoCollections =
                    scmService.getAllAppInstallations(scmLogContext, payload.getUserId(), azdoToken);
            // The manager receives the token together with the list fetched under that same token,
            // so the comparison reflects what this user can see right now.
            syncManager.syncCollections(scmLogContext, payload, azdoToken, azdoCollections);
            logger.info(scmLogContext,
                    "Azdo sync job completed for user with Id: " + payload.getUserId());
            return HandleMessageResults.SUCCESS;
        } else {
            return HandleMessageResults.FAILED;
        }
    }


    /**
     * One generic error is logged whichever of the three fields is blank, so the log does not say
     * which value was missing.
     */
    protected boolean isValidPayload(LogContext logContext, InstallationSyncMessagePayload payload) {

        if (!StringUtils.isBlankOrWhitespace(payload.getUserId())
                && !StringUtils.isBlankOrWhitespace(payload.getWsOrgToken())
                && !StringUtils.isBlankOrWhitespace(payload.getIntegrationId())) {
            return true;
        } else {
            logger.error(logContext,
                    "Handling Installation Sync failed because the payload did not contain the necessary fields.");
            return false;
        }
    }
}
