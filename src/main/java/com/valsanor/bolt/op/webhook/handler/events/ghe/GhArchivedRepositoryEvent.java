/*
 * Sets or removes the repository-archived tag on the project that matches a repository webhook.
 * shouldHandleEvent runs first: it gets an installation access token, checks the rate limit, and
 * resolves identifiers from the org-token-prefixed account and installation ids, storing them in a
 * field. handleEvent then reads that field to find the project by repository id and to call the
 * tag service. An action of "archived" sets the tag to "true", and any other action deletes it.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.EnvironmentType;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

public class GhArchivedRepositoryEvent extends ScmEventImpl {
    /**
     * Taken from the container once and used by handleEvent for both setting and deleting the tag.
     */
    private final ProjectService wsProjectService;

    private LorleRixIdentifiers lorleRixIdentifiers;
    private String ghAccessToken;

    public GhArchivedRepositoryEvent(IocContainer ioc) {
        super(ioc);
        wsProjectService = ioc.get(ProjectService.class);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
        String id = repositoryPayload.getRepository().getId();

        // On-premise project ids carry the org token as a prefix, so org token "abc" and
        // repository id "42" are looked up as "abc_42".
        if (this.scmService.getEnvironmentType().equals(EnvironmentType.ON_PREMISE)) {
            id = this.wsOrgToken + "_" + id;
        }

        // lorleRixIdentifiers is only assigned in shouldHandleEvent, so that method must have
        // run and returned true first.
        Project project  = projectManager.getProject(logContext, this.wssUrl, this.lorleRixIdentifiers.getUserKey(), id, null);
        // Without a matching project nothing is tagged or untagged; the event is only logged.
        if(project == null){
            logger.error(logContext, "Project not found for repository id: " + id + " and branch: " + repositoryPayload.getRepository().getDefaultBranch());
            return;
        }

        // Only the exact action "archived" sets the tag; every other action, including a null one,
        // falls through to deletion.
        if ("archived".equals(((RepositoryPayload) payload).getAction())) {
          boolean tagCreated = this.wsProjectService.setProjectTag(logContext, this.lorleRixIdentifiers.getWssUrl(),
                this.lorleRixIdentifiers.getUserKey(), project.getToken(), EntityTagKey.REPO_ARCHIVED, "true");

            if(tagCreated)
                logger.info(logContext, "Project " + project.getName() + " tag archived set successfully");
            else
                logger.error(logContext, "Project " + project.getName() + " tag archived failed to be created");

        }else{
            boolean tagCreated = this.wsProjectService.deleteProjectTag(logContext, this.lorleRixIdentifiers.getWssUrl(),
                  this.lorleRixIdentifiers.getUserKey(), project.getToken(), EntityTagKey.REPO_ARCHIVED);

            if(tagCreated)
                logger.info(logContext, "Project " + project.getName() + " tag archived deleted successfully");
            else
                logger.error(logContext, "Project " + project.getName() + " tag archived failed to be deleted");
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
        Repository repository = repositoryPayload.getRepository();

        // The app id comes from configuration and the installation id from the payload; together
        // they are exchanged for the installation access token.
        String ghAppId = config.getString("gh.application.id");
        String ghInstallId = repositoryPayload.getInstallation().getId();

        this.ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        // A blank or whitespace-only token rejects the event before any rate-limit or identifier
        // work is done.
        if (StringUtils.isBlankOrWhitespace(this.ghAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - archived webhook ignored");
            return false;
        }

        validateRateLimit(logContext, this.ghAccessToken, ghInstallId);

        // Both ids get the org token prefix, so installation "7" under org token "abc" becomes
        // "abc_7".
        String uniqueGhInstallId = this.wsOrgToken + "_" + ghInstallId;
        final String accountId = repository.getAccount().getId();
        final String owner = repository.getAccount().getName();
        final String uniqueAccountId = this.wsOrgToken + "_" + accountId;

        this.lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgCreation(owner, uniqueAccountId, uniqueGhInstallId));
        // ERROR mode is the only result that rejects the event, and the identifiers are stored
        // even in that case.
        if (this.lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false;
        }

        return true;
    }
}
