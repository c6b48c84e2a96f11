/*
 * Records a new GitHub App installation. handleEvent checks the payload and sender and fills the
 * log context. It resolves which app id and secret name to use, fetches an installation access
 * token, and looks up the sender to send a post-install email. It then stores a
 * GitHubAppInstallationProperties record in REGISTRATION status and links the webhook payload to
 * it, either by updating a stored payload named by payloadId or by saving the raw payload text as
 * a new record. shouldHandleEvent accepts every event, so all checks happen inside handleEvent.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubAppPrivateKey;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.DateTimeUtils;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class InstallationEvent extends GhEvent {
  private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
  private static final String GITHUB_WS_APPLICATION_ID_KEY = "github.ws.application.id";

  private String ghAppWsId;
  /**
   * Raw webhook body, stored only when no payloadId was given.
   */
  private String strGhPayload;
  /**
   * Id of an already stored payload record; when blank, a new payload record is created instead.
   */
  private String payloadId;
  private ConfigurationMgr config;

  public InstallationEvent(IocContainer ioc,
                           String ghAppWsId,
                           String strGhPayload,
                           String wsOrgToken,
                           String payloadId) {
    super(ioc);
    this.config = ioc.get(ConfigurationMgr.class);
    this.ghAppWsId = ghAppWsId;
    this.strGhPayload = strGhPayload;
    this.payloadId = payloadId;
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    return true;
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext,
                                            T payload) {
    logContext.setAction("created");
    InstallationPayload installationPayload = (InstallationPayload) payload;
    logger.info(logContext, "Start handling installation event");
    // The cast above accepts null, so this check still catches an absent payload.
    if (installationPayload == null) {
      logger.error(logContext, "Installation event payload is empty, aborting installation");
      return;
    }
    Installation installation = installationPayload.getInstallation();
    logContext.setInstallationId(installation.getId());
    Account sender = installationPayload.getSender();
    if (sender == null) {
      logger.error(logContext, "Sender is empty, aborting installation");
      return;
    }

    // Runs after the sender check because updateLog reads the sender name.
    updateLog(logContext, installationPayload);

    GitHubAppInstallationProperties instProperties = new GitHubAppInstallationProperties();
    // Must run before the token request, since it sets the app id and secret name used to get the
    // token.
    setGhSecretData(instProperties, this.ghAppWsId);

    String ghAppId = instProperties.getGitHubAppId();
    String secretName = instProperties.getSecretName();

    String token = scmService.getInstallationAccessToken(logContext,
        installation.getId(), ghAppId, secretName);
    if (StringUtils.isBlank(token)) {
      logger.error(logContext, "Unable to extract valid GH access token");
      return;
    }

    // Stays empty when the sender cannot be found; then no email is sent and both email fields are
    // saved empty.
    String email = "";
    Account ghUser = scmService.getUserByName(logContext, token, sender.getName());
    if (ghUser != null) {
      emailService.sendPostInstallEmailToUser(logContext, ghUser.getEmail(), installation.getId());
      email = ghUser.getEmail();
    }

    instProperties.setCreatedDate(DateTimeUtils.getUtcDateTime());
    instProperties.setGhInstallationId(installation.getId());
    instProperties.setInstallationUserEmail(email);
    instProperties.setRegistrationUserEmail(email);
    instProperties.setScmAccountId(installationPayload.getAccount().getId());
    instProperties.setRegistrationStatus(RegistrationStatus.REGISTRATION);
    // The returned object replaces the local one so its generated id can be checked; a blank id
    // means the save failed and the payload is not linked.
    instProperties = boltDataService.add(instProperties);

    if (StringUtils.isBlank(instProperties.getId())){
      logger.error(logContext, "Unable to save installation properties"  + installation.getId());
      return;
    }

    if (StringUtils.isNotBlank(this.payloadId)) {
      GitHubPayload dbPayload = boltDataService.getById(this.payloadId, GitHubPayload.class);
      dbPayload.setGhAppInstPropertiesId(instProperties.getId());
      dbPayload = boltDataService.update(dbPayload);
    } else {
      GitHubPayload instPayload = new GitHubPayload();

      instPayload.setCreatedDate(DateTimeUtils.getUtcDateTime());
      instPayload.setGhAppInstPropertiesId(instProperties.getId());
      // Emoji are stripped from the raw payload before it is stored.
      instPayload.setGhInstallationPayload(StringUtils.removeEmoji(this.strGhPayload));
      instPayload = boltDataService.add(instPayload);

      if (StringUtils.isBlank(instPayload.getId())){
        logger.error(logContext, "Unable to save installation payload instId" + instProperties.getId());
      }
    }
  }

  private void updateLog(ScmLogContext logContext, InstallationPayload installation) {
    logContext.setOwner(installation.getSender().getName());
    StringBuilder builder = new StringBuilder("Repositories:");
    // Leaves a trailing comma: repositories a and b give Repositories:a,b, as the repo field.
    for (Repository repository : installation.getRepositories()) {
      builder.append(repository.getName()).append(",");
    }
    logContext.setRepo(builder.toString());
  }

  /**
   * Starts from the configured secret name and app id, and replaces both with those of the first
   * private key record whose wsGitHubAppId matches, also saving that record's id. With a blank
   * ghAppWsId or no match, the configured values are kept.
   */
  private void setGhSecretData(GitHubAppInstallationProperties instProperties, String ghAppWsId){
    String secretName = this.config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);
    String ghAppId = this.config.getString(GITHUB_WS_APPLICATION_ID_KEY);

    if (StringUtils.isNotBlank(ghAppWsId)) {
      List<GitHubAppPrivateKey> privateKey =
          this.boltDataService.getEntitiesByField(
              "wsGitHubAppId",
              this.boltDataService.valueAsString(ghAppWsId),
              GitHubAppPrivateKey.class);

      if (privateKey != null && !privateKey.isEmpty()) {
        secretName = privateKey.get(0).getSecretName();
        ghAppId = privateKey.get(0).getGitHubAppId();
        instProperties.setGitHubPrivateKeyId(privateKey.get(0).getId());
      }
    }

    instProperties.setWsGitHubAppId(ghAppWsId);
    instProperties.setSecretName(secretName);
    instProperties.setGitHubAppId(ghAppId);
  }
}
