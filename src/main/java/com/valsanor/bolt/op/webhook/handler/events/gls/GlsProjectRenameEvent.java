/*
 * Handles a repository rename by writing the payload repository's name onto each project linked to
 * it. Every payload is accepted. The configuration repository is skipped. For any other
 * repository, projects are found by the org-token-underscore-repository-id key and updated one by
 * one.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.ProjectRenamePayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

public class GlsProjectRenameEvent extends ScmEventImpl {

    public GlsProjectRenameEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        logContext.setAction("modified");
        logger.info(logContext, "Start handling modified user project rename team event");

        ProjectRenamePayload projectRenamePayload = (ProjectRenamePayload) payload;
        Repository repo = projectRenamePayload.getRepository();
        if (configurationRepoName.equals(repo.getName())) {
            logger.info(logContext, "Ignoring Mend configuration repository project rename event");
            return;
        }
        updateProjectEntityAttributes(logContext, repo);
    }

    private void updateProjectEntityAttributes(ScmLogContext logContext, Repository repo) {
        // For org token "org1" and repository id "42" the key is "org1_42", the same form
        // removeRepoActions deletes by.
        String uniqueRepoId = wsOrgToken + "_" + repo.getId();
        List<Project> projects = wsProjectService.getProjectsByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
        if (projects != null) {
            for (Project project : projects) {
                // Only the repository-name attribute is non-null; a null project list skips the
                // loop.
                wsProjectService.updateProjectEntityAttributes(logContext, wssUrl, wsUserKey, project, null, repo.getName(), null,
                        null, null, null, null, null, null);
            }
        }
    }
}
