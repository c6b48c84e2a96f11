/*
 * Handles deletion of an installation. It looks up a user by an id generated from the account and
 * a second user by installation, and continues only when both lookups return the same user. It
 * then removes the organisation's project and product attributes, deletes the organisation itself,
 * and strips the installation-id and user-id attributes from that user. If no organisation is
 * found, only an error is logged.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.HashMap;
import java.util.Map;

public class GlsDeleteEvent extends ScmEventImpl {
    public GlsDeleteEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    /**
     * Accepts every payload; handleEvent decides whether anything is deleted.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        InstallationPayload installationPayload = (InstallationPayload) payload;

        // Casting null succeeds, so this check is what stops a missing payload before getAccount
        // is dereferenced.
        if (installationPayload == null) {
            logger.error(logContext, "Delete event payload is empty, aborting installation deletion");
            return;
        }
        String uniqueUserId = generateUniqueUserId(installationPayload.getAccount().getId());
        User userByScmUserId = wsUserService.getUserByScmUserId(logContext, wssUrl, wsUserKey, uniqueUserId);
        User userByScmInstallationId = wsUserService.getUserByScmInstallId(logContext, wssUrl, wsUserKey, wsOrgToken);

        // Both lookups must find a user, and the users must share an id; otherwise nothing is
        // deleted and the event is ignored.
        if (userByScmUserId == null || userByScmInstallationId == null ||
                !userByScmUserId.getId().equals(userByScmInstallationId.getId())) {
            logger.debug(logContext, "Removed user is not a Mend user. Ignoring installation event.");
            return;
        }

        logger.info(logContext, "Start handling delete event");
        // The action and the organisation name are set on the log context before the deletions, so
        // their log lines carry both.
        logContext.setAction("deleted");
        Organization org = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wsUserKey, wsOrgToken);
        if(org != null) {
            String orgToken = org.getToken();
            logContext.setOrg(org.getName());
            // Project attributes and product entity attributes are removed first, then the
            // organisation is deleted.
            wsProjectService.deleteProjectAttributeByInstallationId(logContext, wssUrl, wsUserKey, orgToken);
            wsProductService.deleteProductEntityAttributesByPrefix(logContext, wssUrl, wsUserKey, orgToken, orgToken);
            wsOrgService.deleteOrganization(logContext, wssUrl, wsUserKey, orgToken, orgToken, orgToken, orgToken, true);
            // The keys are attribute types resolved for the current SCM type. The user-id value is
            // the same generated id used for the first lookup.
            Map<EntityAttributeType, String> userAttributesToDelete = new HashMap<>();
            userAttributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmService.getScmType()), wsOrgToken);
            userAttributesToDelete.put(EntityAttributeType.USER_ID.getScmType(scmService.getScmType()), uniqueUserId);
            wsUserService.deleteUserSpecificAttribute(logContext, wssUrl, wsUserKey, userByScmInstallationId.getId(),userAttributesToDelete);
        } else {
            logger.error(logContext, "Unable to identify domain by gls account id " + wsOrgToken + " attribute, deletion event is ignored");
        }
    }
}
