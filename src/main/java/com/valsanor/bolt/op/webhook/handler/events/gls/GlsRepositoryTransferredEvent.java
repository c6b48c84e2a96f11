/*
 * Processes a repository-transferred webhook by comparing access before and after the move and
 * choosing one of three actions. Access counts as granted if the repository itself is authorised,
 * or if its owning account is authorised: the old account for "before" and the new account for
 * "after". If access held both before and after, stored project attributes are updated. If it held
 * only before, the repository's actions are removed, and if it holds only after, they are added.
 * Transfers into or out of the configuration repository are logged and otherwise ignored.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryTransferredPayload;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

public class GlsRepositoryTransferredEvent extends GlsModifiedEventBase {

    public GlsRepositoryTransferredEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // Every payload is accepted here, so all filtering happens inside handleEvent.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // The cast depends on the caller routing only transferred payloads to this handler; any
        // other model type throws ClassCastException.
        RepositoryTransferredPayload repositoryTransferredPayload = (RepositoryTransferredPayload) payload;

        logContext.setAction(repositoryTransferredPayload.getAction());
        // One installation token serves the three authorisation checks and all later SCM and
        // project calls in this event.
        String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        Repository repo = repositoryTransferredPayload.getRepository();
        logContext.setRepo(repo.getName());

        String newAccountName = repositoryTransferredPayload.getAccount().getName();
        String oldAccountName = repositoryTransferredPayload.getOldAccountName();
        String newRepoName = repo.getName();
        String oldRepoName = repositoryTransferredPayload.getOldRepositoryName();

        logger.info(logContext, "Start handling project transferred event. newAccountName: " + newAccountName
                + ", oldAccountName: " + oldAccountName + ", newRepoName: " + newRepoName + ", oldRepoName: " + oldRepoName);

        // The check uses both the old and the new name, so renaming a repository to or from the
        // configuration name is also ignored.
        if (!configurationRepoName.equals(newRepoName) && !configurationRepoName.equals(oldRepoName)) {
            boolean isProjectAuthorised = scmService.isUserAuthorised(logContext, scmToken, new ScmRepoIdentifiers(newAccountName, newRepoName));
            boolean isNewGroupAuthorised = scmService.isUserAuthorised(logContext, scmToken, new ScmOwnerIdentifiers(newAccountName));
            boolean isOldGroupAuthorised = scmService.isUserAuthorised(logContext, scmToken, new ScmOwnerIdentifiers(oldAccountName));

            // Repository-level authorisation counts for both states, so only the account checks
            // can differ. For example, with the repository unauthorised, the old account
            // authorised and the new one not, wasAuthorisedBefore is true and isAuthorisedNow is
            // false, so the actions are removed.
            boolean wasAuthorisedBefore = isProjectAuthorised || isOldGroupAuthorised;
            boolean isAuthorisedNow = isProjectAuthorised || isNewGroupAuthorised;

            if (wasAuthorisedBefore) {
                if (isAuthorisedNow) {
                    logger.info(logContext, "Updating entity attributed of transferred project.");
                    updateProjectEntityAttributes(logContext, scmToken, repo);
                } else {
                    logger.info(logContext, "Removing installation of transferred project.");
                    removeRepoActions(logContext, repo);
                }
            } else {
                if (isAuthorisedNow) {
                    // The entitlement is fetched only on the add path, because only addRepoActions
                    // needs it.
                    OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
                    logger.info(logContext, "Creating installation for transferred project.");
                    addRepoActions(logContext, scmToken, ScmRepoIdentifiers.fromRepo(repo), 0, entitlement);
                } else {
                    logger.info(logContext, "Project not authorised. Ignoring transfer event.");
                }
            }
        } else {
            logger.info(logContext, "Ignoring Mend configuration repository project transfer event");
        }
    }

    private void updateProjectEntityAttributes(ScmLogContext logContext, String scmToken, Repository repo) {
        // Projects are looked up by the org token joined to the SCM repository id with an
        // underscore, for example org token "abc" and id 42 give "abc_42".
        String uniqueRepoId = wsOrgToken + "_" + repo.getId();
        List<Project> projects = wsProjectService.getProjectsByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
        // A null result means no matching projects, and the method then does nothing.
        if (projects != null) {
            for (Project project : projects) {
                // The repository is re-read from the SCM inside the loop, once per project, so the
                // unique account id comes from the API's account data rather than the webhook
                // payload.
                Repository repoFromApi = scmService.getRepository(logContext, scmToken, ScmRepoIdentifiers.fromRepo(repo));
                String uniqueAccountId = generateUniqueAccountId(repoFromApi.getAccount());
                // Only the repository name, the new owner name and the unique account id are
                // passed; every other attribute position is null.
                wsProjectService.updateProjectEntityAttributes(logContext, wssUrl, wsUserKey, project, null, repo.getName(), null, null, null, repo.getAccount().getName(), null, uniqueAccountId, null);
            }
        }
    }
}
