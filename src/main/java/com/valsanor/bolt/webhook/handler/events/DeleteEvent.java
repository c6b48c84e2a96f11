/*
 * Handles deletion of a GitHub app installation. shouldHandleEvent accepts every event, so all the
 * branching happens in handleEvent. If the payload flags a removal, the installation is only
 * removed through scmService. Otherwise, when the account, environment and installation properties
 * are all present, the remote records are removed in order: project attributes, products for each
 * affected repository, the organization, and the user's installation id attribute. After that, the
 * registering user is emailed unless the registration used an existing organization. Either way,
 * the locally stored installation data is then deleted: push limits, stored payloads, and finally
 * the installation properties.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.InstallationPayload;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.GitHubPayload;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.EntityAttributeType;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeleteEvent extends GhEvent{

    public DeleteEvent(IocContainer iocContainer){
        super(iocContainer);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
       // There is no filtering here, so even a payload without an installation reaches
       // handleEvent.
       return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        logger.info(logContext, "Start handling delete event");
        // Tags later log lines with the "deleted" action.
        logContext.setAction("deleted");
        InstallationPayload installationPayload = (InstallationPayload) payload;
        // A null payload only logs an error, and nothing is deleted locally or remotely.
        if (installationPayload != null) {
            Installation installation = installationPayload.getInstallation();
            String installationId = installation.getId();
            // Both property lookups happen before any branch is chosen, and either may return
            // null.
            GitHubAppInstallationProperties appInstProp = getAppInstProp(installationId);
            WssEnvProperties envProp = getWsEnvProp(installationId);
            logContext.setInstallationId(installationId);
            Account account = installationPayload.getAccount();
            // A null removal flag counts as false and leads to the full remote cleanup path.
            if (installationPayload.getRemoveInstallation() != null && installationPayload.getRemoveInstallation()) {
                // Removal needs the app id and secret name. Without properties it is skipped, but
                // the local cleanup below still runs.
                if (appInstProp != null) {
                    scmService.removeInstallation(logContext, appInstProp.getGitHubAppId(), appInstProp.getSecretName(),
                            installationId);
                }
            } else {
                //Verify relevant properties (account and environment properties) are not null.
                if ((account != null) && (account.getId() != null) && (envProp != null) && (appInstProp != null)) {

                    String wssAccessToken = envProp.getWssAccessToken();
                    String wssUrl = envProp.getEnvironmentUrl();
                    String accountId = account.getId();
                    String accountName = account.getName();
                    logContext.setOwner(accountName);
                    String wssAdminEmail = appInstProp.getWsAdminEmail();
                    // Falls back to the registration user's email when the admin email is blank.
                    wssAdminEmail = StringUtils.isNotBlank(wssAdminEmail) ? wssAdminEmail : appInstProp.getRegistrationUserEmail();
                    // The organization is found by the SCM account id. When it is null, nothing
                    // remote is deleted and only an error is logged.
                    Organization org = wsOrgService.getOrgByScmAccountId(logContext, wssUrl, wssAccessToken, accountId);
                    if (org != null) {
                        String orgToken = org.getToken();
                        logContext.setOrg(org.getName());
                        // This user key authorises the project, product and user calls, while
                        // organization deletion uses the environment access token.
                        String wsUserKey = wsUserService.getUserKeys(logContext, wssUrl, wssAccessToken, wssAdminEmail);
                        //delete all the relevant objects in mend environment (projects, product, org)
                        boolean isExistingUser = RegistrationType.EXISTING_WS_ORG.equals(appInstProp.getRegistrationType());
                        // Returns the repository ids taken from project attributes tied to this
                        // installation. The product for each of them is deleted before the
                        // organization.
                        Set<String> repositoryIds = wsProjectService.deleteProjectAttributeByInstallationId(logContext, wssUrl, wsUserKey, installationId, EntityAttributeType.REPOSITORY_ID);
                        for (String repoId : repositoryIds) {
                            wsProductService.deleteProductByRepositoryId(logContext, wssUrl, wsUserKey, repoId);
                        }
                        // isExistingUser is passed on, so deleting an existing organization can
                        // differ from deleting one created at registration.
                        wsOrgService.deleteOrganization(logContext, wssUrl, wssAccessToken, orgToken, installationId, accountId, accountName, isExistingUser);
                        //search for user by scm-installation-id and delete its installation id attribute.
                        User user = wsUserService.getUserByScmInstallId(logContext, wssUrl, wsUserKey, installationId);
                        // When no user carries this installation id, the attribute step is
                        // skipped.
                        if (user != null) {
                            Map<EntityAttributeType, String> userAttributesToDelete = new HashMap<>();
                            // The attribute key is the installation id type resolved for the
                            // current SCM type, and it maps to this installation's id.
                            userAttributesToDelete.put(EntityAttributeType.INSTALLATION_ID.getScmType(scmService.getScmType()), installationId);
                            wsUserService.deleteUserSpecificAttribute(logContext, wssUrl, wsUserKey, user.getId(), userAttributesToDelete);
                        }
                        //Notify the registering user about the deletion.
                        if(!isExistingUser) {
                            // Only users registered with a new organization get the deletion
                            // email.
                            emailService.sendDeleteEmailToUser(logContext, appInstProp.getRegistrationUserEmail());
                        }

                    } else {
                        logger.error(logContext, "Unable to identify domain by gh account id " + accountId + " attribute, deletion event is ignored");
                    }
                }
            }
            // Runs for both branches, even when the remote cleanup was skipped for missing account
            // or properties.
            deleteGhFromDbInstallation(logContext, appInstProp, installationId);
        } else {
            logger.error(logContext, "Delete event payload is empty, aborting installation deletion");
        }
    }

    /**
     * Removes the stored installation data. Dependents go first, and the properties record whose
     * id they reference is removed last.
     */
    private void deleteGhFromDbInstallation(ScmLogContext logContext, GitHubAppInstallationProperties installation, String ghInstallationId) {
        if (installation != null) {
            //delete push limits
            this.deletePushLimits(logContext, installation.getId());
            //delete all stored payloads of the installation
            List<GitHubPayload> gitHubPayloads = boltDataService.getEntitiesByField("ghAppInstPropertiesId", installation.getId(), GitHubPayload.class);
            // Each stored payload for the installation is deleted one at a time by its id.
            for (GitHubPayload payload : gitHubPayloads) {
                boltDataService.delete(payload.getId(), GitHubPayload.class);
            }
            // Deleted last, after the push limits and payloads that reference its id.
            boltDataService.delete(installation.getId(), GitHubAppInstallationProperties.class);
        } else {
            // With no stored properties, nothing local is deleted and only an error is logged.
            logger.error(logContext, "Not found GH installation for delete " + ghInstallationId);
        }


    }
}
