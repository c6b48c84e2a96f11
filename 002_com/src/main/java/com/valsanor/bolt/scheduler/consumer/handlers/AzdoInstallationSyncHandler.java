/*
 * Handles one Azure DevOps installation sync job. It first checks the queued message and its JSON
 * payload. If both pass, it builds an SCM log context, gets an access token from the org token,
 * lists the user's collections and hands them to a new AzdoSyncManager. The payload is the one
 * AzdoIntegrationSyncHandler enqueues, carrying the org token, user id and integration id. Any
 * failed check returns FAILED; otherwise the job returns SUCCESS.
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
     * Both dependencies are resolved once from the container in the constructor and reused for
     * every message.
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
        // Both base-class checks must hold, and the && skips the payload check when the message
        // itself is invalid.
        boolean messageValidationPassed = this.isValidMessage(logContext, msg) && this.hasPayload(logContext, msg);

        InstallationSyncMessagePayload payload = jsonSerializer.deserialize(msg.getPayload(), InstallationSyncMessagePayload.class);
        // All three payload fields must be non-blank for the sync to run.
        boolean payloadValidationPassed = this.isValidPayload(logContext, payload);
        if (messageValidationPassed && payloadValidationPassed) {
            ScmLogContext scmLogContext = new ScmLogContext();
            scmLogContext.setLogContext(logContext.getLogContext());
            scmLogContext.setInstallationId(payload.getIntegrationId());
            scmLogContext.setAction(this.getJobType().toString());
            // Only the first five characters of the org token reach the logs and the rest is
            // replaced by asterisks, so a token beginning abcde logs as abcde*****.
            scmLogContext.setOrg(payload.getWsOrgToken().substring(0, 5) + "*****");

            AzdoSyncManager syncManager = new AzdoSyncManager(ioc);
            logger.info(scmLogContext, "Azdo sync job started for user with Id: " + payload.getUserId());

            // The token is looked up from the org token alone, with the other two arguments null.
            // That same token is then used both to list the collections and to sync them, so these
            // three calls must run in this order.
            String azdoToken = scmService.getInstallationAccessToken(scmLogContext, null, null, payload.getWsOrgToken());
            List<Installation> azdoCollections = scmService.getAllAppInstallations(scmLogContext, payload.getUserId(), azdoToken);
            syncManager.syncCollections(scmLogContext, payload, azdoToken, azdoCollections);

            logger.info(scmLogContext, "Azdo sync job completed for user with Id: " + payload.getUserId());
            return HandleMessageResults.SUCCESS;
        }
        return HandleMessageResults.FAILED;
    }

    protected boolean isValidPayload(LogContext logContext, InstallationSyncMessagePayload payload) {
        if (StringUtils.isBlankOrWhitespace(payload.getUserId()) ||
                StringUtils.isBlankOrWhitespace(payload.getWsOrgToken()) ||
                StringUtils.isBlankOrWhitespace(payload.getIntegrationId())) {
            logger.error(logContext, "Handling Installation Sync failed because the payload did not contain the necessary fields.");
            return false;
        }
        return true;
    }
}
