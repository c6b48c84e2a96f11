/*
 * Reacts to repository edit webhooks by creating scanning projects for the repository's base
 * branches. shouldHandleEvent runs first and fills the instance fields with installation and
 * environment properties and an installation access token, and through validateConfig with the
 * global and repository settings; it also clears the cached repository data. handleEvent reads
 * only those fields, so it relies on shouldHandleEvent having run and returned true for the same
 * payload.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.RepositoryPayload;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.webhook.handler.WebhookHandlerModule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.ArrayList;
import java.util.List;

public class EditedRepositoryEvent extends GhEvent {

  /**
   * These fields carry state from shouldHandleEvent and validateConfig to handleEvent.
   */
  private WssEnvProperties envProp;
  private GitHubAppInstallationProperties installProp;
  private RepositorySettings repoWsConf;
  private GlobalSettings globalSettings;
  private String ghAccessToken;

  public EditedRepositoryEvent(IocContainer ioc) {
    super(ioc);
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
    Repository repository = repositoryPayload.getRepository();
    String installId = repositoryPayload.getInstallation().getId();
    String accountId = repository.getAccount().getId();

    String defaultBranch = repository.getDefaultBranch();
    String wssUrl = envProp.getEnvironmentUrl();
    String wssToken = envProp.getWssAccessToken();

    String userKey = userManager.getUserKey(logContext, wssUrl, wssToken, installId, null, false);
    String customProductName =
        getCustomProductName(
            logContext,
            ScmRepoIdentifiers.fromRepo(repository),
            repository,
            globalSettings,
            ghAccessToken);
    // With no configured base branches the default branch is the only target. For example, a
    // default branch main and no base branches gives one project call, while base branches dev and
    // release give two calls.
    List<String> branches = new ArrayList<String>();

    if (repoWsConf.getScanSettings().getBaseBranches().size() == 0) {
      branches.add(defaultBranch);
    } else {
      branches = new ArrayList<String>(repoWsConf.getScanSettings().getBaseBranches());
    }

    // One createWsProject call per branch; the project branch name comes from
    // getBranchNameForWsProject given the default branch and the loop branch.
    for (String base_branche : branches) {
      projectManager.createWsProject(
          logContext,
          wssUrl,
          installProp.getWsAdminEmail(),
          userKey,
          repository,
          installId,
          installProp.getWsOrgToken(),
          null,
          accountId,
          null,
          repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, base_branche),
          defaultBranch,
          false,
          null,
          customProductName,
          repoWsConf);
    }
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    RepositoryPayload repositoryPayload = (RepositoryPayload) payload;
    String installId = repositoryPayload.getInstallation().getId();
    installProp = getAppInstProp(installId);

    envProp = getWsEnvProp(installId);
    if (envProp == null) {
      logger.error(logContext, "getWsEnvProp returned null");
      return false;
    }

    String ghAppId = installProp.getGitHubAppId();
    String secretName = installProp.getSecretName();

    // Kept in a field because validateConfig and handleEvent both use it for SCM and settings
    // calls.
    ghAccessToken = scmService.getInstallationAccessToken(logContext, installId, ghAppId, secretName);

    //clear the cached data of the repository
    scmService.clearRepoCache(logContext, ScmRepoIdentifiers.fromRepo(repositoryPayload.getRepository()));

    // validateConfig returns true to mean stop, so a true result rejects the event; when it
    // returns false it has also filled globalSettings and repoWsConf.
    if (validateConfig(logContext, repositoryPayload)) {
      return false;
    }
    // Even with valid settings, only a payload reporting a topics change or an action equal to the
    // RENAMED value is accepted.
    return ((repositoryPayload.getChanges() != null && repositoryPayload.getChanges().getTopics() != null)
        || WebhookHandlerModule.ActionTypes.RENAMED.value().equals(repositoryPayload.getAction()));
  }

  /**
   * Returns true when processing should stop. Global settings are read first and can stop the flow
   * before the integration settings are loaded; the second load replaces the first result.
   */
  private boolean validateConfig(LogContext logContext, RepositoryPayload repositoryPayload) {
    Repository repository = repositoryPayload.getRepository();
    String ref = repository.getDefaultBranch();
    ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(repository);
    IntegrationSettings integrationSettings =
        configManager.getGlobalSettings(logContext,
            ghAccessToken,
            scmRepoIdentifiers,
            null,
            false);

    // Stop if the global settings say the workflow should not go on
    if (integrationSettings.shouldStopWorkFlow()) {
      return true;
    }
    String globalSettingsPath = integrationSettings.getGlobalSettings().getRepoConfigFileName();
    integrationSettings =
        configManager.getIntegrationSettings(logContext,
            ghAccessToken,
            scmRepoIdentifiers,
            null,
            true,
            "");

    // Create a check run on the head commit of the default branch if none was created yet
    if (!integrationSettings.wasConfigCheckRunCreated()) {
      // The check run goes on the last commit of the default branch; if no commit is found it gets
      // a null commit id.
      Commit headCommit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(ref));
      scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers,
          integrationSettings.getRepositorySettings(), headCommit != null ? headCommit.getId() : null,
          ConfigurationChangeCheckRunType.FINISHED, null);
    }

    // Stop if the integration settings say the workflow should not go on
    if (integrationSettings.shouldStopWorkFlow()) {
      return true;
    }

    // Reached only when neither settings read asked to stop, so handleEvent sees settings from the
    // second load.
    globalSettings = integrationSettings.getGlobalSettings();
    repoWsConf = integrationSettings.getRepositorySettings();
    return false;
  }
}
