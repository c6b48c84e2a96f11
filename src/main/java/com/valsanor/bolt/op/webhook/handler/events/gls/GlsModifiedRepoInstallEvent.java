/*
 * Handles repositories being added to or removed from the installation. shouldHandleEvent checks
 * the sender, connects to the app and loads the owner's global settings once, then filters the
 * payload's added-repository list in place. handleEvent must follow it: it removes repositories
 * first, then onboards the surviving additions through the base class's addRepoActions.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class GlsModifiedRepoInstallEvent extends GlsModifiedEventBase {

    public GlsModifiedRepoInstallEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logContext.setAction("modified");
        logger.info(logContext, "Start handling modified user added/removed to/from team event");

        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;
        // Project create and destroy actions skip the token-user check; every other action needs
        // the sender to be the token user.
        if (!"project_destroy".equals(modifiedRepoPayload.getAction()) &&
                !"project_create".equals(modifiedRepoPayload.getAction())) {
            if (!isTokenUser(logContext, modifiedRepoPayload.getSender())) {
                logger.debug(logContext, "Added/removed user is not a Mend user. Ignoring installation event.");
                return false;
            }
        }


        // Connecting is still required for every action, including create and destroy.
        if (!connectBoltToLorleRixApp(logContext, modifiedRepoPayload.getSender().getId())) {
            logger.error(logContext, "Failed to create Mend user or organization. Ignoring installation event.");
            return false;
        }

        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        // One settings lookup for the payload's owner serves every added repository below.
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext,
                scmAccessToken, modifiedRepoPayload.getScmOwnerIdentifiers());
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();

        List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();
        if (!addedRepos.isEmpty()) {
            // Filtering edits the payload's list in place, which handleEvent relies on; the
            // configuration repository is always kept, even when the workflow is stopped, while
            // any other repository is dropped on a stop or when the global settings say to ignore
            // it.
            addedRepos.removeIf(repository -> {
                if (configurationRepoName.equals(repository.getName())) {
                    return false;
                }
                if (shouldStopWorkFlow) {
                    return true;
                }
                return shouldIgnoreRepository(logContext, repository, globalSettings);
            });
        }

        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;
        // Removals run first, then additions.
        removeRepositories(logContext, modifiedRepoPayload.getRemovedRepos());
        addRepositories(logContext, modifiedRepoPayload.getAddedRepos());
    }

    private void addRepositories(ScmLogContext logContext, List<Repository> addedRepos) {
        if (!addedRepos.isEmpty()) {
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
            // Counts only authorised repositories, so the first one keeps the caller's log context
            // in scanRepo and later ones get numbered copies.
            int numberOfRepositories = 0;

            for (Repository repo : addedRepos) {
                logContext.setRepo(repo.getName());

                ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(repo);
                if (!isUserAuthorised(logContext, scmToken, scmRepoIdentifiers)) {
                    // Unauthorised repositories are skipped without using up a count.
                    logger.warn(logContext, "User not authorised for repo - install event ignored");
                    continue;
                }

                numberOfRepositories++;
                addRepoActions(logContext, scmToken, scmRepoIdentifiers, numberOfRepositories, entitlement);

            }
        }
    }

    private void removeRepositories(ScmLogContext logContext, List<Repository> removedRepos) {
        if (!removedRepos.isEmpty()) {
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
            for (Repository repo : removedRepos) {
                // Defaults to the payload repository; replaced only when the id has to be looked
                // up.
                Repository repoFromApi = repo;

                // Payload may lack the repository id; resolve it from the SCM API
                if (StringUtils.isBlankOrWhitespace(repo.getId())) {
                    ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(repo);
                    repoFromApi = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);

                    // If the lookup also fails the repository is skipped, since its projects are
                    // keyed by repository id.
                    if (repoFromApi == null) {
                        logger.error(logContext, "Cannot remove repository installation, repoId is empty." +
                                " Repository name: " + repo.getName() + ", account name: " + repo.getAccount().getName());
                        continue;
                    }
                }
                // The log context takes the payload repository's name, not the reloaded one's.
                logContext.setRepo(repo.getName());

                removeRepoActions(logContext, repoFromApi);
            }
        }
    }
}
