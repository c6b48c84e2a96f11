/*
 * Handles the deletion of an app installation. shouldHandleEvent checks the payload and account
 * and resolves the account's identifiers. In OFF mode it requires an organization found by account
 * id; in other modes it requires a non-blank org token and user key. The identifiers are kept in a
 * field that handleEvent reads, so the two run in order on one instance. handleEvent clears the
 * configuration repository cache for the configuration account and removes installation attributes
 * from the organization and from any user linked to the installation.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class GhDeleteEvent extends ScmEventImpl {

  /**
   * Cleanup flag read from this config key or the environment variable below, defaulting to false
   * when neither is set.
   */
  private static final String MEND_ENTITY_CLEANUP_ENABLED_NAME = "mend.entity.cleanup.enabled";
  private static final String MEND_ENTITY_CLEANUP_ENABLED_ENV_VAR_NAME = "MEND_ENTITY_CLEANUP_ENABLED";
  private static final boolean MEND_ENTITY_CLEANUP_ENABLED_DEFAULT_VALUE = false;
  private LorleRixIdentifiers lorleRixIdentifiers;
  private boolean mendEntityCleanupEnabled;

  public GhDeleteEvent(IocContainer iocContainer) {
    super(iocContainer);
    ConfigurationMgr configurationMgr = iocContainer.get(ConfigurationMgr.class);
    // Read once at construction and passed unchanged to removeInstallationEntityAttributes for
    // every deletion.
    this.mendEntityCleanupEnabled = configurationMgr.getBoolean(MEND_ENTITY_CLEANUP_ENABLED_NAME,
        MEND_ENTITY_CLEANUP_ENABLED_DEFAULT_VALUE, MEND_ENTITY_CLEANUP_ENABLED_ENV_VAR_NAME);
  }

  @Override
  public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
    logger.info(logContext, "Start handling delete event");
    logContext.setAction("deleted");

    InstallationPayload installationPayload = (InstallationPayload) payload;

    // The cast above accepts null, so a null payload reaches this check and is rejected with a log
    // entry.
    if (installationPayload == null) {
      logger.error(logContext, "Payload is empty - deletion event ignored");
      return false;
    }

    Installation installation = installationPayload.getInstallation();
    logContext.setInstallationId(installation.getId());

    Account account = installationPayload.getAccount();
    if (account == null || account.getId() == null) {
      logger.error(logContext, "Account is empty - deletion event ignored");
      return false;
    }
    logContext.setOwner(account.getName());

    // Prefixing with the org token scopes the account id. For example, "abc" and "7" give "abc_7".
    String uniqueAccountId = wsOrgToken + "_" + account.getId();

    this.lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
        LorleRixIdentifiersParameters.multiOrgGetByAccount(account.getName(), uniqueAccountId));
    if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
      logger.error(logContext, "Failed to get Mend identifiers");
      return false;
    }

    // In OFF mode the organization must be found by the scoped account id, and its name goes to
    // the log context. In any other mode the resolved org token and user key must both be
    // non-blank.
    if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.OFF) {
      Organization org = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wsUserKey, uniqueAccountId);
      if (org == null) {
        logger.error(logContext, "Unable to identify domain by gh account id: " + account.getId() + " - deletion event is ignored");
        return false;
      }
      logContext.setOrg(org.getName());
    } else if (StringUtils.isBlanks(lorleRixIdentifiers.getOrgToken(), lorleRixIdentifiers.getUserKey())) {
      logger.error(logContext, "Unable to identify Mend org by gh account id: " + account.getId() + " - deletion event ignored");
      return false;
    }

    return true;
  }

  @Override
  public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
    InstallationPayload installationPayload = (InstallationPayload) payload;
    Installation installation = installationPayload.getInstallation();
    Account account = installationPayload.getAccount();
    // These two ids use the inherited wsOrgToken field, because the local variable with the same
    // name is declared only below. They therefore match the id computed in shouldHandleEvent.
    String uniqueAccountId = wsOrgToken + "_" + account.getId();
    String uniqueInstallId = wsOrgToken + "_" + installation.getId();

    // From here on, the locals wsUserKey and wsOrgToken shadow the inherited fields. The calls
    // below use the values resolved in shouldHandleEvent.
    String wsUserKey = lorleRixIdentifiers.getUserKey();
    String wsOrgToken = lorleRixIdentifiers.getOrgToken();
    MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();
    // Only ONE_TO_ONE mode sets this flag; OFF, ERROR and any other mode leave it false.
    boolean isOneToOneMapping = (multiOrgMode == MultiOrgMode.ONE_TO_ONE);

    // clear the configuration repo cache when the configuration account's installation is deleted
    if (this.configurationAccountName.equalsIgnoreCase(account.getName())) {
      scmService.clearRepoCache(logContext, ScmOwnerIdentifiers.fromAccount(account).withRepoName(configurationRepoName));
    }

    // Gets the scoped install and account ids, the resolved org token and the cleanup flag read at
    // construction.
    orgManager.removeInstallationEntityAttributes(logContext, this.wssUrl, wsUserKey, uniqueInstallId, uniqueAccountId, account.getName(), wsOrgToken, isOneToOneMapping, mendEntityCleanupEnabled);

    // Finds the user linked to the scoped install id. If there is no such user, there is nothing
    // to delete.
    User user = wsUserService.getUserByScmInstallId(logContext, wssUrl, wsUserKey, uniqueInstallId);
    if (user != null) {
      Map<EntityAttributeType, String> userAttributesToDelete = new HashMap<>();
      // The attribute key depends on the SCM type in use, and the value is the scoped install id.
      userAttributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmService.getScmType()), uniqueInstallId);
      wsUserService.deleteUserSpecificAttribute(logContext, this.wssUrl, wsUserKey, user.getId(), userAttributesToDelete);
    }
  }
}
