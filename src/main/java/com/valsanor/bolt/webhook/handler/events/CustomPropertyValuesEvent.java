/*
 * Handles a webhook event that reports changed custom property values on a repository, and moves
 * the repository's projects to the product named by one chosen property. shouldHandleEvent runs
 * first and acts as both filter and loader. It validates the payload, skips the configuration
 * repository, loads the environment and installation properties, requires a SUCCESS registration
 * and an enabled integration, fetches an installation access token and reads the integration
 * settings. It stores installProp, envProp, repoWsConf, globalSettings and ghAccessToken in
 * instance fields. handleEvent reads those fields, so it must run on the same instance, and only
 * after shouldHandleEvent has returned true.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomPropertyValuesEvent extends GhEvent {

    /**
     * Set by shouldHandleEvent, and kept only when its registration status is SUCCESS. It supplies
     * the admin email and org token for project creation in handleEvent.
     */
    private GitHubAppInstallationProperties installProp;
    private String ghAccessToken;
    /**
     * Repository settings taken from the integration settings. They are passed both to the base
     * branch project lookup and to each project creation call.
     */
    private RepositorySettings repoWsConf;
    /**
     * Global settings whose custom property product mapping names the repository property that
     * carries the product name.
     */
    private GlobalSettings globalSettings;
    /**
     * Assigned before any other check in shouldHandleEvent, so it may be set even when the event
     * is later rejected. It supplies the environment URL and access token.
     */
    private WssEnvProperties envProp;


    public CustomPropertyValuesEvent(IocContainer iocContainer) {
        super(iocContainer);
    }


    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        CustomPropertyValuesPayload customPropertyValuesPayload = (CustomPropertyValuesPayload) payload;
        String owner = customPropertyValuesPayload.getOrganization().getName();
        String repo = customPropertyValuesPayload.getRepository().getName();
        logContext.setOwner(owner);
        logContext.setRepo(repo);
        ScmRepoIdentifiers scmRepoIdentifiers = new ScmRepoIdentifiers(owner, repo);
        logger.info(logContext, "Handling CustomPropertyValues event");
        // The name of the property to watch, not a value. shouldHandleEvent has already rejected a
        // blank mapping.
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        // Takes the first changed property whose name equals the mapping. It stays null when this
        // change did not touch that property, and then handleEvent does nothing.
        CustomProperty customPropertyNewValue =
                     customPropertyValuesPayload.getNewPropertyValues().stream()
                            .filter(propertyValue -> customPropertyProductMapping.equals(propertyValue.getName()))
                            .findFirst().orElse(null);

        if (customPropertyNewValue != null) {
            // The value the payload's repository object holds for the same property, used only as
            // a fallback.
            String propertyValueFromRepo = customPropertyValuesPayload.getRepository().getCustomProperties().get(customPropertyNewValue.getName());
            // A new value of "Payments" gives "Payments". A null or empty new value falls back to
            // the repository's value, which may itself be null.
            String productName = (StringUtils.isNotEmpty(customPropertyNewValue.getValue())) ? customPropertyNewValue.getValue() : propertyValueFromRepo;
            Repository repository = customPropertyValuesPayload.getRepository();
            String installId = customPropertyValuesPayload.getInstallation().getId();
            String accountId = repository.getAccount().getId();
            String defaultBranch = repository.getDefaultBranch();
            String wssUrl = envProp.getEnvironmentUrl();
            String wssToken = envProp.getWssAccessToken();
            String userKey = userManager.getUserKey(logContext, wssUrl, wssToken, installId, null, false);
            logger.info(logContext, String.format("CustomPropertyValues changed, updating the cache and updating mend application with the new product - %s", productName));
            // The cache is updated before any project is touched, so it holds the new product even
            // if a project call later fails.
            scmService.setRepoCustomPropertiesCache(logContext, scmRepoIdentifiers, customPropertyNewValue.getName(), productName);
            // Looks up the repository's base branch projects by repository id, with the default
            // branch as the reference.
            List<RepositoryProject> baseBranchesProjects = wsProjectService.getBaseBranchProjects(logContext, wssUrl, userKey, repository.getId(), null, repoWsConf, defaultBranch);
            // Each base branch project is created again under productName. A project whose branch
            // name equals the default branch placeholder passes null as its branch, and any other
            // branch passes its own name.
            for (RepositoryProject project : baseBranchesProjects) {
                projectManager.createWsProject(logContext, wssUrl, installProp.getWsAdminEmail(), userKey, repository, installId,
                        installProp.getWsOrgToken(), null, accountId, null, project.getBranchName().equals(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER) ? null : project.getBranchName(),
                        defaultBranch, false, null, productName, true, repoWsConf);
            }
        }

    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {

        // Every false return below is logged, so the log shows why an event was dropped.
        logger.info(logContext, "Start handling CustomPropertyValues event");

        CustomPropertyValuesPayload customPropertyValuesPayload = (CustomPropertyValuesPayload) payload;

        // Rejects the event if the installation, organization, repository or new property values
        // are missing.
        if (!validatePayload(logContext, customPropertyValuesPayload)) return false;

        //If the property was set to mend config repo, we should ignore.
        if (customPropertyValuesPayload.getRepository().getName().equals(this.configurationRepoName)) {
            logger.info(logContext, "Property was set to config repo, ignoring event");
            return false;
        }

        String ghInstallId = customPropertyValuesPayload.getInstallation().getId();
        // Without environment properties there is no URL or token for the checks that follow.
        envProp = getWsEnvProp(ghInstallId);
        if (envProp == null)
        {
            logger.error(logContext, "getWsEnvProp returned null");
            return false;
        }
        // A missing installation, or one whose registration has not reached SUCCESS, falls through
        // to the else branch and is ignored.
        installProp = getAppInstProp(ghInstallId);
        if ((installProp != null) && RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus())) {
            //At this point we know we have a valid mend integration.
            String wssToken = envProp.getWssAccessToken();
            String wssUrl = envProp.getEnvironmentUrl();
            //Check if mend integration is enabled and return if not.
            if (!orgManager.isIntegrationEnabled(logContext,wssUrl,wssToken, installProp.getWsOrgToken()))
            {
                logger.info(logContext, "Mend integration is disabled for the organization");
                return false;
            }
            //At this point we know integration is enabled and we can fetch all properties.

            //get relevant settings for the check.
            this.ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId,
                                         installProp.getGitHubAppId(), installProp.getSecretName());
            // Settings are read with the freshly fetched installation token for the branch
            // identifiers in the payload.
            IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext,
                                          this.ghAccessToken, customPropertyValuesPayload.getScmRepoBranchIdentifiers());
            this.repoWsConf = integrationSettings.getRepositorySettings();
            this.globalSettings = integrationSettings.getGlobalSettings();
            // With no mapping there is no property for handleEvent to match, so the event is
            // dropped early.
            if (StringUtils.isBlank(this.globalSettings.getCustomPropertyProductMapping())) {
                logger.info(logContext, "CustomPropertyProductMapping is empty in global setting, skipping event");
                return false;
            }
            // True only after installProp, envProp, ghAccessToken, repoWsConf and globalSettings
            // have all been assigned.
            return true;
        } else {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - event ignored");
            return false;
        }
    }

    /**
     * Checks run in a fixed order, and only the first missing part is logged. Nested values such
     * as the repository's custom properties map are not checked here.
     */
    private boolean validatePayload(ScmLogContext logContext, CustomPropertyValuesPayload payload) {
        if (payload.getInstallation() == null) {
            logger.error(logContext, "Installation is null in the payload");
            return false;
        }

        if (payload.getOrganization() == null) {
            logger.error(logContext, "Organization is null in the payload");
            return false;
        }

        if (payload.getRepository() == null) {
            logger.error(logContext, "Repository is null in the payload");
            return false;
        }

        if (payload.getNewPropertyValues() == null) {
            logger.error(logContext, "Custom Properties new values is null in the payload");
            return false;
        }

        return true;
    }

}
