/*
 * Responds to organization custom property definition events by clearing per-repository cached
 * values of the property named in the global custom property product mapping. shouldHandleEvent
 * must run first, because it stores the environment record, installation record, access token and
 * global settings in fields. It rejects the event when the environment record is missing,
 * registration has not succeeded, integration is disabled, the payload lacks organization or
 * definition, or no mapping is configured. handleEvent then acts only when the definition name
 * equals that mapping.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CustomPropertiesPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomPropertiesEvent extends GhEvent {

    /**
     * All four fields are written by shouldHandleEvent and read by handleEvent, so handleEvent on
     * an instance whose check did not reach them sees null.
     */
    private WssEnvProperties envProp;
    private GitHubAppInstallationProperties installProp;
    private String ghAccessToken;
    private GlobalSettings globalSettings;

    public CustomPropertiesEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T model) {
        CustomPropertiesPayload customPropertiesPayload = (CustomPropertiesPayload) model;
        // The organization name becomes the log owner and the owner part of each repository
        // identifier built below. This relies on validatePayload having rejected a null
        // organization or definition.
        String owner = customPropertiesPayload.getOrganization().getName();
        logContext.setOwner(owner);
        String action = customPropertiesPayload.getAction();
        String propertyName = customPropertiesPayload.getDefinition().getName();

        logger.info(logContext, "Handling CustomProperties " + action + " event");

        // Names are compared exactly and case-sensitively. For example, with a mapping of product
        // and a definition named team, nothing happens. Actions other than created, updated and
        // deleted fall through with no effect.
        if (propertyName.equals(globalSettings.getCustomPropertyProductMapping())) {
            // A created definition only produces a log line; no cache is touched.
            if (action.equals("created")) {
                logger.info(logContext, String.format(
                        "CustomProperty %s created in Organization %s, mend application will be updated for each repo in the next valid push or when " +
                        "setting the property value to it", propertyName, owner));
            }
            else if (action.equals("updated") || action.equals("deleted")) {
                logger.info(logContext, String.format(
                        "CustomProperty %s %s in Organization %s, clearing the value for cache. mend application will be updated for each repo in the " +
                        "next valid or when setting the property value to it", propertyName, action, owner));
                // Every repository returned for the installation token has its cache entry for
                // this property cleared, with one clear call per repository.
                List<Repository> installationsRepositories = scmService.getInstallationRepositories(logContext, ghAccessToken);
                for (Repository repository : installationsRepositories) {
                    ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner, repository.getName());
                    scmService.clearRepoCustomPropertiesCache(logContext, scmRepoIdentifiers, propertyName);
                }
            }
        }

    }

    /**
     * The environment record is checked before the installation record. The access token and
     * global settings are fetched only after the integration check and payload validation pass.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T model) {
        logger.info(logContext, "Start handling CustomProperties event");
        CustomPropertiesPayload customPropertiesPayload = (CustomPropertiesPayload) model;
        String ghInstallId = customPropertiesPayload.getInstallation().getId();
        this.envProp = getWsEnvProp(ghInstallId);
        if (this.envProp == null) {
            logger.error(logContext, "getWsEnvProp returned null");
            return false;
        }
        this.installProp = getAppInstProp(ghInstallId);
        if (installProp == null || !RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus())) {
            logger.info(logContext,
                    "Installation " + ghInstallId + " does not exist or registration process has not ended - event ignored");
            return false;
        }
        String wssToken = this.envProp.getWssAccessToken();
        String wssUrl = this.envProp.getEnvironmentUrl();
        if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, installProp.getWsOrgToken())) {
            logger.info(logContext, "Mend integration is disabled for the organization");
            return false;
        }

        if (!validatePayload(logContext, customPropertiesPayload)) {
            return false;
        }

        String ghAppId = installProp.getGitHubAppId();
        String secretName = installProp.getSecretName();
        this.ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);

        //get global properties
        IntegrationSettings integrationSettings =
                configManager.getGlobalSettings(logContext, this.ghAccessToken, customPropertiesPayload.getScmOwnerIdentifiers());
        this.globalSettings = integrationSettings.getGlobalSettings();
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        // A blank mapping, such as an empty string or only spaces, skips the event before
        // handleEvent would compare the definition name against it.
        if (StringUtils.isBlank(customPropertyProductMapping)) {
            logger.info(logContext, "CustomPropertyProductMapping is empty in global setting, skipping event");
            return false;
        }
        return true;
    }

    /**
     * Checks only that organization and definition are present; the action and the definition name
     * are not validated here.
     */
    private boolean validatePayload(ScmLogContext logContext, CustomPropertiesPayload customPropertiesPayload) {
        if (customPropertiesPayload.getOrganization() == null) {
            logger.error(logContext, "Organization is null in the payload");
            return false;
        }
        if (customPropertiesPayload.getDefinition() == null) {
            logger.error(logContext, "Definition is null in the payload");
            return false;
        }
        return true;
    }
}
