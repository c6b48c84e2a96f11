/*
 * Handles a change in which groups the installation covers: removed groups are unlinked, and the
 * repositories of added groups are onboarded and scanned. shouldHandleEvent must run first. It
 * rejects senders that are not the token user or cannot be connected. It also drops added groups
 * whose global settings stop the workflow or ignore the owner, editing the payload's list in
 * place. handleEvent then processes removals before additions, using the base class for
 * per-repository initialization and scanning.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.ModifyProductInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.ScmProduct;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Product;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class GlsModifiedGroupInstallEvent extends GlsModifiedEventBase {

    public GlsModifiedGroupInstallEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logContext.setAction("modified");
        logger.info(logContext, "Start handling modified user added/removed to/from product event");

        ModifyProductInstallPayload modifiedRepoPayload = (ModifyProductInstallPayload) payload;
        if (!isTokenUser(logContext, modifiedRepoPayload.getSender())) {
            logger.debug(logContext, "Added/removed user is not Mend user. Ignoring installation event.");
            return false;
        }

        // Runs only after the sender passed the token-user check; a false return rejects the whole
        // event.
        if (!connectBoltToLorleRixApp(logContext, modifiedRepoPayload.getSender().getId())) {
            logger.error(logContext, "Failed to create Mend user or organization. Ignoring installation event.");
            return false;
        }

        List<ScmProduct> addedGroups = modifiedRepoPayload.getAddedProducts();
        if (!addedGroups.isEmpty()) {
            String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);
            // removeIf edits the payload's own list, so that list must be mutable and handleEvent
            // later sees only the surviving groups; settings are looked up by group name here,
            // while repositories are later listed by group id.
            addedGroups.removeIf(group -> {
                IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext,
                        scmAccessToken, new ScmOwnerIdentifiers(group.getName()));
                // A workflow stop drops the group before its global settings are consulted.
                if (integrationSettings.shouldStopWorkFlow()) {
                    return true;
                }
                GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
                return shouldIgnoreOwner(logContext, group.getName(), "Organization", globalSettings);
            });
        }

        // Returns true even when every added group was filtered out, in which case handleEvent has
        // nothing to add.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        ModifyProductInstallPayload modifiedRepoPayload = (ModifyProductInstallPayload) payload;
        // Removals run before additions.
        removeProductRepositories(logContext, modifiedRepoPayload.getRemovedProducts());
        addRepositories(logContext, modifiedRepoPayload.getAddedProducts());
    }

    private void addRepositories(ScmLogContext logContext, List<ScmProduct> addedProducts) {
        // A null list means no groups were added; an empty one simply skips the loop.
        if (addedProducts == null) {
            return;
        }
        String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        for (ScmProduct product : addedProducts) {
            List<Repository> addedRepos = scmService.getGroupRepositories(logContext, scmToken, new ScmOwnerIdentifiers(product.getId()));
            if (!addedRepos.isEmpty()) {
                // Fetched once for each group that has repositories and shared by all of that
                // group's repositories.
                OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
                // The counter restarts for each group and counts only authorised repositories, so
                // the first one scanned in a group keeps the caller's log context and the second
                // gets a copy suffixed "_2".
                int numberOfRepositories = 0;
                for (Repository repo: addedRepos) {
                    logContext.setRepo(repo.getName());
                    if (!isUserAuthorised(logContext, scmToken, ScmRepoIdentifiers.fromRepo(repo))) {
                        logger.error(logContext, "User not authorised for repo - install event ignored");
                        continue;
                    }
                    numberOfRepositories++;
                    // The repository from the group listing is used directly here, not reloaded
                    // through addRepoActions as GlsModifiedRepoInstallEvent does.
                    boolean shouldScanRepo = performNewRepoActions(logContext, repo, entitlement);
                    if (shouldScanRepo) {
                        scanRepo(logContext, repo, numberOfRepositories);
                    }
                }
            }
        }
    }

    private void removeProductRepositories(ScmLogContext logContext, List<ScmProduct> removedProducts) {
        // Each removed group's projects lose their attributes first, then the group's product
        // does, if one with a non-blank token is found.
        for (ScmProduct scmProduct : removedProducts) {
            // The account key the group's projects were given: that of their namespace, the group.
            String accountId = generateUniqueAccountId(new Account(scmProduct.getId()));
            List<Project> projects = wsProjectService.getProjectsByAccountId(logContext, wssUrl, wsUserKey, accountId);
            for (Project project : projects) {
                wsProjectService.deleteProjectAttributes(logContext, wssUrl, wsUserKey, project);
            }
            Product product = wsProductService.getProductByAccountId(logContext, wssUrl, wsUserKey, accountId);
            if (product != null && StringUtils.isNotBlank(product.getToken())) {
                wsProductService.deleteProductAttributes(logContext, wssUrl, wsUserKey, product);
            }
        }
    }
}
