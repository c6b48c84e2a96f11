package com.valsanor.bolt.op.webhook.handler.events.bb;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.HashMap;
import java.util.Map;

public class BbDeleteEvent extends ScmEventImpl {

    public BbDeleteEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // Always true; the null-payload check is done in handleEvent instead.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {

        logger.info(logContext, "Start handling delete event");
        logContext.setAction("deleted");
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;

        // Casting null succeeds, so a missing payload reaches this check rather than failing at
        // the cast.
        if (modifiedRepoPayload != null) {
            //1. Find installation
            Organization org = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wsUserKey, wsOrgToken);
            if (org != null) {
                // From here on the organization's token, not the configured one, identifies the
                // organization in every call.
                String orgToken = org.getToken();
                logContext.setOrg(org.getName());
                //2. Remove installation id from all projects.
                wsProjectService.deleteProjectAttributeByInstallationId(logContext, wssUrl, wsUserKey, orgToken);
                //3. Remove auto generated products
                wsProductService.deleteProductEntityAttributesByPrefix(logContext, wssUrl, wsUserKey,orgToken, orgToken);
                //4. Delete organization
                wsOrgService.deleteOrganization(logContext,wssUrl, wsUserKey, orgToken, orgToken,orgToken,orgToken,true);
                //5. clean user attribute
                User user = wsUserService.getUserByScmInstallId(logContext, wssUrl, wsUserKey, orgToken);
                // A missing user is skipped silently, after the organization has already been
                // deleted.
                if (user != null) {
                    Map<EntityAttributeType, String> userAttributesToDelete = new HashMap<>();
                    // The key is the installation-id attribute type for the current SCM type, and
                    // the value is the organization token.
                    userAttributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmService.getScmType()), orgToken);
                    wsUserService.deleteUserSpecificAttribute(logContext,wssUrl, wsUserKey, user.getId(), userAttributesToDelete);
                }
            } else {
                logger.error(logContext, "Unable to identify domain by gh account id " + wsOrgToken + " attribute, deletion event is ignored");
            }
        } else {
            logger.error(logContext, "Delete event payload is empty, aborting installation deletion");
        }
    }
}
