/*
 * Marks or unmarks the scanning project of a repository when the repository is archived or
 * unarchived. shouldHandleEvent loads the environment properties into wsEnvProp and rejects the
 * event if they are missing or lack a token or URL. handleEvent then uses them to find the project
 * by repository id and set or remove the REPO_ARCHIVED tag.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.EntityTagKey;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.ProjectService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

public class GhArchivedRepositoryEvent extends GhEvent {
  private final ProjectService wsProjectService;
  /**
   * Set by shouldHandleEvent and read by handleEvent, so the two must run in that order for the
   * same payload.
   */
  private WssEnvProperties wsEnvProp;

  public GhArchivedRepositoryEvent(IocContainer ioc) {
    super(ioc);
    wsProjectService = ioc.get(ProjectService.class);
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
    String id = repositoryPayload.getRepository().getId();
    String installationId = repositoryPayload.getInstallation().getId();
    String environmentUrl = wsEnvProp.getEnvironmentUrl();
    String wssAccessToken = wsEnvProp.getWssAccessToken();

    // Looked up by repository id with a null branch; with no project there is nothing to tag, so
    // the event ends after logging.
    Project project =
        projectManager.getProject(
            logContext, environmentUrl, wssAccessToken, id, null);
    if (project == null) {
      logger.error(
          logContext,
          "Project not found for repository id: " + id
              + " and branch: " + repositoryPayload.getRepository()
              .getDefaultBranch());
      return;
    }
    String userKey = userManager.getUserKey(logContext,environmentUrl, wssAccessToken,
        installationId, null, false);
    // Only the action archived sets the tag to true; any other action removes it.
    if ("archived".equals(((RepositoryPayload)payload).getAction())) {
      boolean tagCreated = wsProjectService.setProjectTag(logContext, environmentUrl, userKey,
          project.getToken(), EntityTagKey.REPO_ARCHIVED, "true");
      if (tagCreated){
        logger.info(logContext,"Project " + project.getName() + " tag" +
            " archived set successfully");
      }else {
        logger.error(logContext,"Project " + project.getName() + " tag " +
            "archived failed to be created");
      }
    }else {
      // Here tagCreated holds whether the deletion succeeded.
      boolean tagCreated = wsProjectService.deleteProjectTag(logContext, environmentUrl, userKey,
          project.getToken(), EntityTagKey.REPO_ARCHIVED);
      if (tagCreated){
        logger.info(logContext,"Project " + project.getName() + " tag" +
            " archived deleted successfully");
      }else {
        logger.error(logContext,"Project " + project.getName() + " tag " +
            "archived failed to be deleted");
      }
    }


  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
    String ghInstallId = repositoryPayload.getInstallation().getId();
    wsEnvProp = getWsEnvProp(ghInstallId);

    // Blank values count as missing, so handleEvent is not approved with an empty token or URL.
    if (wsEnvProp == null || StringUtils.isBlank(wsEnvProp.getWssAccessToken())
        || StringUtils.isBlank(wsEnvProp.getEnvironmentUrl())){
      logger.error(logContext, "Wss access token or environment url is blank for gh install id: "
          + ghInstallId);
      return false;
    }


    return true;
  }
}
