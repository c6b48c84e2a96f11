/*
 * Handles a group rename by writing the account name onto each project linked to one of the
 * group's repositories. handleEvent fetches a token and lists the repositories owned by the
 * payload account's id. It skips the configuration repository and passes each other repository to
 * updateProjectEntityAttributes. That method finds the repository's projects by the
 * org-token-plus-repository-id key and updates them one by one.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.ProductRenamePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

public class GlsGroupRenameEvent extends ScmEventImpl {

    public GlsGroupRenameEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // Every payload is accepted; the only filtering, of the configuration repository, happens
        // inside handleEvent.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        logContext.setAction("modified");
        logger.info(logContext, "Start handling modified user project rename team event");

        ProductRenamePayload productRenamePayload = (ProductRenamePayload) payload;
        String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        List<Repository> addedRepos = scmService.getGroupRepositories(logContext, scmToken, new ScmOwnerIdentifiers(productRenamePayload.getAccount().getId()));

        if (!addedRepos.isEmpty()) {
            for (Repository repo: addedRepos) {
                // Set before the configuration-repository check so the ignore message is also
                // logged against this repository's name.
                logContext.setRepo(repo.getName());
                if (configurationRepoName.equals(repo.getName())) {
                    logger.info(logContext, "Ignoring Mend configuration repository group rename event");
                    continue;
                }
                updateProjectEntityAttributes(logContext, repo);
            }
        }
    }

    private void updateProjectEntityAttributes(ScmLogContext logContext, Repository repo) {
        // The key joins the org token and repository id with an underscore, e.g. token "org1" and
        // id "42" give "org1_42", the same form removeRepoActions and GlsProjectRenameEvent use.
        String uniqueRepoId = wsOrgToken + "_" + repo.getId();
        List<Project> projects = wsProjectService.getProjectsByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
        if (projects != null) {
            for (Project project : projects) {
                // The repository's account name is the only non-null attribute passed; a null
                // project list skips the loop entirely.
                wsProjectService.updateProjectEntityAttributes(logContext, wssUrl, wsUserKey, project, null, null, null,
                        null, null, repo.getAccount().getName(), null, null, null);
            }
        }
    }
}
