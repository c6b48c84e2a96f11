/*
 * Handles removal of an app installation. shouldHandleEvent checks that the payload carries an
 * installation id and resolves the identifiers for it into a field that handleEvent then reads.
 * handleEvent deletes installation-scoped attributes from projects, products and, if found, the
 * organization. It then stamps a removal date on the stored installation record.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BbcDeleteEvent extends ScmEventImpl {
    /**
     * Taken from the IoC container in the constructor; used only to find and update the
     * installation record.
     */
    private final BoltDataService dataService;
    /**
     * Written by shouldHandleEvent and read by handleEvent, so the two calls must run in that
     * order on the same instance.
     */
    private LorleRixIdentifiers lorleRixIdentifiers;

    public BbcDeleteEvent(IocContainer ioc) {
        super(ioc);
        dataService = ioc.get(BoltDataService.class);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logger.info(logContext, "Start handling delete event");
        // Set before the checks so even the rejection logs carry the action.
        logContext.setAction("deleted");

        InstallationPayload installationPayload = (InstallationPayload) payload;

        // A missing installation or a null id ends handling; no identifier lookup is made.
        if (installationPayload.getInstallation() == null ||
                installationPayload.getInstallation().getId() == null) {
            logger.error(logContext, "clientId is empty - delete event ignored");
            return false;
        }

        String installationId = installationPayload.getInstallation().getId();
        logContext.setInstallationId(installationId);

        lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.
                byInstallationId(installationId));

        // Only ERROR mode is rejected; unlike the config push handler, registration status is not
        // checked here.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers - delete event ignored");
            return false;
        }

        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        InstallationPayload installationPayload = (InstallationPayload) payload;
        String installationId = installationPayload.getInstallation().getId();
        String accountId = lorleRixIdentifiers.getScmUserId();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        // Example: org token "T", installation id "42" and account id "7" give "T_42" and "T_7";
        // these prefixed values are what the deletions below match on.
        String uniqueInstallationId = wsOrgToken + "_" + installationId;
        String uniqueAccountId = wsOrgToken + "_" + accountId;

        wsProjectService.deleteProjectAttributeByInstallationId(logContext, wssUrl, wsUserKey,
                uniqueInstallationId);

        wsProductService.deleteProductAttributesByInstallationId(logContext, wssUrl, wsUserKey,
                uniqueInstallationId, EntityAttributeType.ACCOUNT_ID);

        // If no organization is returned, only the org-level attribute removal is skipped; the
        // project and product deletions above have already run and the record below is still
        // updated.
        Organization organization = wsOrgService.getOrgByToken(logContext, wssUrl,
                wsUserKey, wsOrgToken);

        if (organization != null) {
            Map<EntityAttributeType, String> attributesToDelete = new HashMap<>();

            // For Organization - we will delete ACCOUNT_ID and INSTALLATION_ID
            ScmType scmType = scmService.getScmType();
            // The account_id is stored as unique to org
            attributesToDelete.put(EntityAttributeType.ACCOUNT_ID.getScmType(scmType), uniqueAccountId);
            // Keys are the attribute types mapped to the current SCM type, and both entries are
            // removed in a single call.
            attributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmType), uniqueInstallationId);

            wsOrgService.deleteOrganizationSpecificAttribute(logContext, wssUrl, wsUserKey, organization.getId(),
                    attributesToDelete);
        }
        // Records are looked up by client id using the installation id; a null or empty result
        // only logs a warning.
        List<BitbucketAppInstallationProperties> bbAppInstallations = dataService.getBitbucketAppInstallationByClientId(installationId);
        if (bbAppInstallations == null || bbAppInstallations.isEmpty()) {
            logger.warn(logContext, "BB installation not found in DB. installation id: " + installationId);
        } else {
            // should be only one
            BitbucketAppInstallationProperties bbInstallation = bbAppInstallations.get(0);
            // Only the first record is stamped; the record is kept with a removal date and
            // persisted through update.
            bbInstallation.setRemovedDate(new Date());
            dataService.update(bbInstallation);
        }
    }
}
