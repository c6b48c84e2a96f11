/*
 * Decides whether a newly created branch should be scanned and, if so, requests a scan for it.
 * shouldHandleEvent loads the installation record, an access token and the integration settings
 * into fields. It then accepts the event only for a release branch of a successfully registered
 * installation whose organization has integration enabled and whose repository is not ignored.
 * handleEvent depends on those fields, so it must follow a successful shouldHandleEvent on the
 * same instance. It stops if the .lorlerix file check fails, no last commit is found, SCA scanning
 * is off or no project is returned, and otherwise sends the scan through either the legacy request
 * path or createScaScan.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.ioccontainer.IocContainer;

import org.apache.commons.lang3.StringUtils;

public class CreateBranchEvent extends ScannableEvent {

    private final LorleRixIdentifiersService lorleRixIdentifiersService;
    /**
     * These four fields are filled by initializeProperties during shouldHandleEvent and read by
     * handleEvent and the private helpers. Each new event on the instance overwrites them.
     */
    private GitHubAppInstallationProperties installProp;
    private String ghAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;


    public CreateBranchEvent(IocContainer ioc) {
        super(ioc);
        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    }

    /**
     * Order matters here. initializeProperties must succeed first because isReleaseBranch reads
     * repoWsConf and the final ignore check reads globalSettings. A missing installation is
     * already rejected inside it, so the later registration check only sees a non-null record and
     * can fail on status alone. The token and settings are fetched before that status is known.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T model) {
        CreateBranchPayload createBranchPayload = (CreateBranchPayload) model;
        logger.info(logContext, "Start handling create branch event");
        if (!initializeProperties(logContext, createBranchPayload)) {
            return false;
        }
        // Release branch detection is delegated to the repository scan settings using the raw ref.
        // For a ref the settings do not treat as a release branch, the event ends here.
        if (!isReleaseBranch(createBranchPayload)) {
            logger.info(logContext, "This branch dose not a release branch - create branch event ignored");
            return false;
        }
        if (!isRegistrationSuccessful()) {
            logger.info(logContext,
                        "Installation " + createBranchPayload.getInstallation().getId() + " does not exist or registration process has not ended - create " +
                        "branch event ignored");
            return false;
        }
        if (!isIntegrationEnabled(logContext, createBranchPayload)) {
            logger.info(logContext, "Create branch hook blocked because Mend integration is disabled for the organization");
            return false;
        }
        // Returns true only when the repository is not ignored under the global settings.
        return !shouldIgnoreRepository(logContext, createBranchPayload.getRepository(), globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T model) {
        CreateBranchPayload createBranchPayload = (CreateBranchPayload) model;
        Repository repository = createBranchPayload.getRepository();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = createBranchPayload.getScmRepoBranchIdentifiers();
        String defaultBranch = repository.getDefaultBranch();
        String accountId = repository.getAccount().getId();
        String ghInstallId = createBranchPayload.getInstallation().getId();
        WssEnvProperties envProp = getWsEnvProp(ghInstallId);
        String wssToken = envProp.getWssAccessToken();
        String wssUrl = envProp.getEnvironmentUrl();
        String orgToken = installProp.getWsOrgToken();
        // The user key is looked up by the installation admin email and reused for the
        // entitlement, the SCA check, the project and the legacy scan request.
        String userKey = wsUserService.getUserKeys(logContext, wssUrl, envProp.getWssAccessToken(), installProp.getWsAdminEmail());
        boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
        ScmApplicationType scmApplicationType = getScmApplicationType(installProp.getGitHubAppId());
        OrganizationEntitlement entitlement =
                orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, StringUtils.EMPTY, orgToken);
        // When the repository has no .lorlerix file, validateMissingLorlerixFile returns
        // false and no scan is requested.
        if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, this.globalSettings, repoWsConf, scmApplicationType,
                                            defaultBranch, ghInstallId, isExistingUser, entitlement)) {
            logger.info(logContext, "No .lorlerix file found in repository - create branch event ignored");
            return;
        }
        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);
        Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers);
        // A missing commit and disabled SCA scanning end the event with the same error log. Both
        // are checked only after the product name and last commit have already been fetched.
        boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wssToken, userKey, orgToken, repoWsConf.getScanSettings());
        if (commit == null || !scanSca) {
            logger.error(logContext,
                         "The commit is either null or 'scanSca' is false. Therefore, the 'Create Branch' event has been ignored.");
            return;
        }
        // The shadow user key and org token are consumed only by the legacy request path below;
        // createScaScan is not given them.
        String shadowUserKey = getShadowUserKey(logContext, wssToken, wssUrl, installProp);
        String shadowOrgToken = getShadowOrgToken(installProp, envProp);
        Project wsProject = getWsProject(logContext, wssUrl, commit.getId(), ghInstallId, userKey, repository, accountId, defaultBranch,
                                         createBranchPayload.getRef(), customProductName);
        if (wsProject == null) {
            logger.error(logContext, "No project available, unable to create scan request - Create branch event ignored");
            return;
        }

        LorleRixIdentifiers lorleRixIdentifiers =
                lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
        boolean success;
        // newScaScanLogicEnabled selects one of two paths. The legacy path builds request params,
        // stamps them with the last commit id and the created ref, sends them, and counts success
        // once scanRequest returns. The other path takes success from the return value of
        // createScaScan.
        if (!newScaScanLogicEnabled) {
            ConnectorSourceControlScanRequestParams request =
                    createScanRequestParams(logContext, model, wsProject.getToken(), isExistingUser, shadowOrgToken, shadowUserKey, true, null,
                                            repoWsConf, envProp, installProp, lorleRixIdentifiers);
            // A null request returns early, so the shared failure log below is never reached on
            // this path.
            if (request == null) {
                logger.error(logContext, "Unable to create scan request - Create branch event ignored");
                return;
            }
            request.setCommitId(commit.getId());
            request.setBranchName(createBranchPayload.getRef());
            wsAgentService.scanRequest(logContext, wssUrl, userKey, envProp.getEnvironmentId(), request);
            success = true;
        } else {
            success = createScaScan(logContext, model, lorleRixIdentifiers, this.repoWsConf, true, wsProject, null, commit.getId(), null);
        }
        // Only the createScaScan path can reach this with success false.
        if (!success) {
            logger.error(logContext, "Unable to create scan request - Create branch event ignored");
        }
    }

    /**
     * Returns false only when no installation record exists. Otherwise it fetches a token with the
     * app id and secret name, and fills repoWsConf and globalSettings from the settings loaded for
     * the payload's repo-branch identifiers.
     */
    private boolean initializeProperties(ScmLogContext logContext, CreateBranchPayload createBranchPayload) {
        String ghInstallId = createBranchPayload.getInstallation().getId();
        installProp = getAppInstProp(ghInstallId);
        if (installProp == null) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist - create branch event ignored");
            return false;
        }
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, installProp.getGitHubAppId(), installProp.getSecretName());
        IntegrationSettings integrationSettings =
                configManager.getIntegrationSettings(logContext, ghAccessToken, createBranchPayload.getScmRepoBranchIdentifiers());
        repoWsConf = integrationSettings.getRepositorySettings();
        globalSettings = integrationSettings.getGlobalSettings();
        return true;
    }

    private boolean isReleaseBranch(CreateBranchPayload createBranchPayload) {
        return repoWsConf.getScanSettings().isReleaseBranch(createBranchPayload.getRef());
    }

    private boolean isRegistrationSuccessful() {
        return installProp != null && RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus());
    }

    /**
     * Fetches the environment properties itself; handleEvent fetches them again rather than
     * reusing them.
     */
    private boolean isIntegrationEnabled(ScmLogContext logContext, CreateBranchPayload createBranchPayload) {
        WssEnvProperties envProp = getWsEnvProp(createBranchPayload.getInstallation().getId());
        return orgManager.isIntegrationEnabled(logContext, envProp.getEnvironmentUrl(), envProp.getWssAccessToken(), installProp.getWsOrgToken());
    }

    /**
     * The project branch name comes from the scan settings, given the default branch and the
     * created ref, while the raw ref is passed separately as the branch. The organization token
     * and admin email come from the installation record set during shouldHandleEvent.
     */
    private Project getWsProject(ScmLogContext logContext, String wssUrl, String commitId, String ghInstallId, String userKey, Repository repository,
                                String accountId, String defaultBranch, String branch, String customProductName) {
        return projectManager.createWsProject(logContext, wssUrl, installProp.getWsAdminEmail(), userKey, repository, ghInstallId,
                                              installProp.getWsOrgToken(), null, accountId, null,
                                              repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch),
                                              branch, false, commitId, customProductName, repoWsConf);
    }
}
