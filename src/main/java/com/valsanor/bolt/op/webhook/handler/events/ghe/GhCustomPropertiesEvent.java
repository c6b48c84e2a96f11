/*
 * Handles organization custom-property definition events by clearing per-repository cached
 * property values when the changed property is the one global settings map to products.
 * shouldHandleEvent must run first: it validates the payload, obtains the installation token,
 * checks the rate limit and loads global settings, storing the token and settings in fields that
 * handleEvent uses. It rejects the event when no mapping property is configured. In handleEvent, a
 * created definition is only logged, while an updated or deleted one clears that property's cache
 * entry for every repository the installation returns.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GhCustomPropertiesEvent extends ScmEventImpl {

    /**
     * Both fields are set in shouldHandleEvent; handleEvent reads globalSettings without a null
     * check.
     */
    private String ghAccessToken;
    private GlobalSettings globalSettings;

    public GhCustomPropertiesEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        CustomPropertiesPayload customPropertiesPayload = (CustomPropertiesPayload) payload;
        String owner = customPropertiesPayload.getOrganization().getName();
        logContext.setOwner(owner);
        String action = customPropertiesPayload.getAction();
        String propertyName = customPropertiesPayload.getDefinition().getName();

        logger.info(logContext, "Handling CustomProperties " + action  +" event");

        // Definitions of any other property fall through with no action.
        if(propertyName.equals(globalSettings.getCustomPropertyProductMapping()))
        {
            if(action.equals("created"))
            {
                logger.info(logContext, String.format("CustomProperty %s created in Organization %s, mend application will be updated for each repo in the next valid " +
                            "push or when setting the property value to it", propertyName, owner));
                return;
            }

            //Clear the CustomProperty values from Cache
            if(action.equals("updated") || action.equals("deleted")) {
                logger.info(logContext, String.format("CustomProperty %s %s in Organization %s, clearing the value for cache. mend application will be updated for " +
                        "each repo in the next valid or when setting the property value to it", propertyName, action, owner));

                // The repository list is fetched with the installation token obtained in
                // shouldHandleEvent.
                List<Repository> installationsRepositories = scmService.getInstallationRepositories(logContext, ghAccessToken);
                for (Repository repository : installationsRepositories) {
                    // The identifiers pair the organization name from the payload with each
                    // repository's name.
                    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner, repository.getName());
                    scmService.clearRepoCustomPropertiesCache(logContext, scmRepoIdentifiers, propertyName);
                }
            }
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        logger.info(logContext, "Start handling CustomProperties event");
        CustomPropertiesPayload customPropertiesPayload = (CustomPropertiesPayload) payload;

        if(!validatePayload(logContext, customPropertiesPayload))
        {
            return false;
        }



        String ghInstallId = customPropertiesPayload.getInstallation().getId();
        String ghAppId = config.getString("gh.application.id");
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        validateRateLimit(logContext, ghAccessToken, ghInstallId);
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, ghAccessToken, customPropertiesPayload.getScmOwnerIdentifiers());
        globalSettings = integrationSettings.getGlobalSettings();

        //If CustomPropertyProductMapping (property) was not set by user in global-conf skipping event
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        // Null, empty and whitespace-only values all count as unset here.
        if(StringUtils.isBlank(customPropertyProductMapping))
        {
            logger.info(logContext, "CustomPropertyProductMapping is empty in global setting, skipping event");
            return false;
        }

        return true;
    }

    /**
     * Checks the three payload objects that shouldHandleEvent and handleEvent dereference; the
     * first missing one is logged and the event is rejected.
     */
    private boolean validatePayload(ScmLogContext logContext, CustomPropertiesPayload payload) {

        if(payload.getInstallation() == null) {
            logger.error(logContext, "Installation is null in the payload");
            return false;
        }

        if(payload.getOrganization() == null) {
            logger.error(logContext, "Organization is null in the payload");
            return false;
        }

        if(payload.getDefinition() == null) {
            logger.error(logContext, "Definition is null in the payload");
            return false;
        }

        return true;
    }

}
