/*
 * Reacts to a webhook that reports changed custom property values on a repository. If the property
 * named by the global product-mapping setting is among the new values, it caches the resulting
 * product name and re-creates the repository's base-branch projects under that product.
 * shouldHandleEvent must run first: it validates the payload, skips the configuration repository,
 * gets an installation access token, checks the rate limit and loads the settings fields that
 * handleEvent then reads. Events are skipped when the mapping setting is blank.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CustomProperty;
import com.valsanor.bolt.model.gh.CustomPropertyValuesPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.RepositoryProject;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.utils.IssueUtils;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GhCustomPropertyValuesEvent extends ScmEventImpl {

    /**
     * Set for each event in shouldHandleEvent and used there for the rate-limit check and the
     * settings lookup.
     */
    private String ghAccessToken;
    /**
     * Written by shouldHandleEvent and read by handleEvent, so both calls must run in that order
     * on the same instance for one event.
     */
    private RepositorySettings repoWsConf;
    private GlobalSettings globalSettings;

    public GhCustomPropertyValuesEvent(IocContainer iocContainer) {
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
        String customPropertyProductMapping = globalSettings.getCustomPropertyProductMapping();
        // Takes the first new value whose name equals the mapping property name. If none matches,
        // the event does nothing. The mapping is known to be non-blank here because
        // shouldHandleEvent returned true.
        CustomProperty customPropertyNewValue = customPropertyValuesPayload.getNewPropertyValues().stream().filter(propertyValue -> customPropertyProductMapping.equals(propertyValue.getName())).findFirst().orElse(null);
        if (customPropertyNewValue != null) {
            //fall back to the repository's value when the new value is empty
            String propertyValueFromRepo = customPropertyValuesPayload.getRepository().getCustomProperties().get(customPropertyNewValue.getName());
            // Example: a new value of "" with a repository value of "Payments" gives "Payments". A
            // new value of "Billing" is used whatever the repository holds.
            String productName = StringUtils.isNotEmpty(customPropertyNewValue.getValue()) ? customPropertyNewValue.getValue() : propertyValueFromRepo;
            Repository repository = customPropertyValuesPayload.getRepository();
            String installId = customPropertyValuesPayload.getInstallation().getId();
            String accountId = repository.getAccount().getId();
            final String defaultBranch = repository.getDefaultBranch();
            // The org token and an underscore prefix the install and account ids. For example,
            // token "abc" and install "42" give "abc_42". These unique ids are used for the
            // identifier lookup and for project creation.
            final String uniqueGhInstallId = wsOrgToken + "_" + installId;
            final String uniqueAccountId = wsOrgToken + "_" + accountId;
            LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                    LorleRixIdentifiersParameters.multiOrgCreation(owner, uniqueAccountId, uniqueGhInstallId));
            // ERROR mode returns before the cache or any project is touched.
            if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                logger.error(logContext, "Failed to get Mend identifiers");
                return;
            }
            String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
            logger.info(logContext, String.format("CustomPropertyValues changed, updating the cache and updating mend application with the new product - %s", productName));
            // Stores the chosen product name under the owner/repo pair and the property name.
            scmService.setRepoCustomPropertiesCache(logContext,
                    scmRepoIdentifiers,
                    customPropertyNewValue.getName(),
                    productName);
            // Base-branch projects are looked up under the key setupOrgToken + "_" + repository
            // id, with the default branch.
            List<RepositoryProject> baseBranchProjects = wsProjectService.getBaseBranchProjects(logContext, wssUrl, wsUserKey,
                    setupOrgToken + "_" + repository.getId(), null, repoWsConf, defaultBranch);
            for (RepositoryProject project : baseBranchProjects) {
                projectManager.createWsProject(logContext, wssUrl, wsAdminEmail, wsUserKey, repository, uniqueGhInstallId,
                        wsOrgToken, setupOrgToken, uniqueAccountId, owner,
                        project.getBranchName().equals(IssueUtils.DEFAULT_BRANCH_PLACEHOLDER) ? null : project.getBranchName(),
                        defaultBranch, true, "", productName, true, repoWsConf);
            }
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        logger.info(logContext, "Start handling CustomPropertyValues event");

        CustomPropertyValuesPayload customPropertyValuesPayload = (CustomPropertyValuesPayload) payload;

        // Must pass before the getters below dereference the installation, organization or
        // repository.
        if (!validatePayload(logContext, customPropertyValuesPayload)) {
            return false;
        }

        // The configuration repository never maps to a product, so its property changes stop here.
        if (customPropertyValuesPayload.getRepository().getName().equals(configurationRepoName)) {
            logger.info(logContext, "Property was set to config repo, ignoring event");
            return false;
        }

        String ghInstallId = customPropertyValuesPayload.getInstallation().getId();
        final String ghAppId = config.getString("gh.application.id");
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        // Can throw RateLimitException, which shouldHandleEvent declares, before any settings are
        // fetched.
        validateRateLimit(logContext, ghAccessToken, ghInstallId);

        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, customPropertyValuesPayload.getScmRepoBranchIdentifiers());
        repoWsConf = integrationSettings.getRepositorySettings();
        globalSettings = integrationSettings.getGlobalSettings();
        // handleEvent matches property names against this mapping, so a blank mapping means there
        // is nothing to match.
        if (StringUtils.isBlank(globalSettings.getCustomPropertyProductMapping())) {
            logger.info(logContext, "CustomPropertyProductMapping is empty in global setting, skipping event");
            return false;
        }
        return true;
    }

    /**
     * Returns false on the first missing top-level part and logs which one. Nested values, such as
     * the repository's account or its custom properties map, are not checked.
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
