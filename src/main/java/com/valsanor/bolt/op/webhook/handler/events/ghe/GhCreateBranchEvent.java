/*
 * Handles a branch-creation webhook by starting an SCA scan of the new branch when it is a release
 * branch. shouldHandleEvent must run first: it obtains the installation token, loads integration
 * settings, rejects non-release branches, checks the rate limit and repository ignore rules, and
 * stores the token and both settings objects in fields that handleEvent reads. handleEvent
 * resolves the organization identifiers for the account, requires the repository's Lorlerix file,
 * a last commit and SCA scanning to be enabled, and obtains a project whose owner and flags depend
 * on the multi-org mode. It then sends the scan request either through the agent service or
 * through createScaScan, depending on newScaScanLogicEnabled.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.CreateBranchPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

public class GhCreateBranchEvent extends ScmEventImpl {
    /**
     * These three fields are filled by shouldHandleEvent and used by handleEvent on the same
     * instance.
     */
    private String ghAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    public GhCreateBranchEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        CreateBranchPayload createBranchPayload = (CreateBranchPayload) payload;
        Repository repository = createBranchPayload.getRepository();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = createBranchPayload.getScmRepoBranchIdentifiers();
        String defaultBranch = repository.getDefaultBranch();

        String accountId = repository.getAccount().getId();
        String ghInstallId = createBranchPayload.getInstallation().getId();
        // Prefixing with wsOrgToken keeps ids apart across organizations: org token "T" and
        // installation "42" give "T_42".
        String uniqueGhInstallId = wsOrgToken + "_" + ghInstallId;
        String owner = repository.getAccount().getName();
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        //Get Org details for the account
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));
        // From here on, wsUserKey is the key returned for this account's organization.
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String userEmail = lorleRixIdentifiers.getAdminEmail();
        // The created ref is used as the branch name for the project and for the scan request.
        String branch = createBranchPayload.getRef();


        ScmApplicationType scmApplicationType = ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE;
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
        // A false result ends handling, so branches of repositories without the Lorlerix file are
        // never scanned.
        if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,scmApplicationType, defaultBranch, ghInstallId, entitlement))
        {
            logger.info(logContext, "No .lorlerix file found in repository - create branch event ignored");
            return;
        }

        Commit commit = scmService.getLastCommit(logContext,ghAccessToken,scmRepoIdentifiers);
        boolean scanSca = orgManager.isScanSca(logContext, this.wssUrl, wsUserKey, wsUserKey, this.wsOrgToken);
        // Both conditions must hold; a missing last commit or disabled SCA scanning stops the
        // event before any project is created.
        if (commit == null || !scanSca) {
            logger.error(logContext, "The commit is either null or 'scanSca' is false. Therefore, the 'Create Branch' event has been ignored.");
            return;
        }

        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);
        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
        Project wsProject;
        MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();
        // MANY_TO_ONE passes the owner and a true flag; any other mode passes false, with the
        // owner for OFF and null for ONE_TO_ONE.
        if(multiOrgMode==MultiOrgMode.MANY_TO_ONE) {

            wsProject = projectManager.createWsProject(logContext, this.wssUrl, userEmail,
                    wsUserKey, repository, uniqueGhInstallId, this.wsOrgToken, setupOrgToken, uniqueAccountId, owner, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch,branch), branch, true, commit.getId(), customProductName, repoWsConf);
        }
        else {
            wsProject = projectManager.createWsProject(logContext, this.wssUrl, userEmail,
                    wsUserKey, repository, uniqueGhInstallId, this.wsOrgToken, setupOrgToken, uniqueAccountId,
                    multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : owner, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch), branch, false, commit.getId(), customProductName, repoWsConf);
        }

        if(wsProject==null)
        {
            logger.error(logContext, "No project available, unable to create scan request - create branch event ignored");
            return;
        }

        //Creating new scan request to be sent to lorlerix
        boolean success = false;
        if(!newScaScanLogicEnabled)
        {
            // The setup organization token is forwarded only when multi-org mode is not OFF.
            ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject, wsUserKey, null, null, repoWsConf, multiOrgMode !=MultiOrgMode.OFF ? setupOrgToken : null);
            if(request!=null)
            {
                success=true;
                scanManager.setScannerSettings(logContext, request, repoWsConf);
                // The commit id and branch are set on the request after the scanner settings and
                // before it is sent to the agent.
                request.setCommitId(commit.getId());
                request.setBranchName(createBranchPayload.getRef());

                //Creating scan request on lorlerix agent
                wsAgentService.scanRequest(logContext, this.wssUrl, wsUserKey,
                        setupOrgToken, request);
            }
        }
        else
        {
            // The newer path receives the same project and commit id, and its boolean result
            // decides whether the failure is logged.
            success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf,true,wsProject, null, commit.getId());
        }
        if(!success) {
            logger.error(logContext,"Unable to create scan request - push ignored");
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        CreateBranchPayload createBranchPayload = (CreateBranchPayload) payload;

        logger.info(logContext, "Start handling create branch event");
        Repository repository = createBranchPayload.getRepository();
        String ghAppId = config.getString("gh.application.id");
        String ghInstallId = createBranchPayload.getInstallation().getId();
        // The installation id is read before this check, so a payload without an installation
        // fails before reaching it.
        if (repository == null || repository.getAccount() == null) {
            logger.error(logContext, "Unable to extract account and repo info - create branch event ignored");
            return false;
        }
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        // A blank or whitespace-only token rejects the event before any settings are loaded.
        if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - create branch event ignored");
            return false;
        }

        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, createBranchPayload.getScmRepoBranchIdentifiers());
        repoWsConf = integrationSettings.getRepositorySettings();
        // Only refs the scan settings accept as release branches continue, so the rate-limit check
        // below is skipped for any other branch.
        if(!repoWsConf.getScanSettings().isReleaseBranch(createBranchPayload.getRef()))
        {
            logger.info(logContext,"This branch dose Not a release branch - Create branch event ignored");
            return false;
        }

        validateRateLimit(logContext, ghAccessToken, ghInstallId);
        globalSettings = integrationSettings.getGlobalSettings();
        // The ignore rules are applied last, using the global settings stored for handleEvent.
        if (shouldIgnoreRepository(logContext, repository, globalSettings)) {
            return false;
        }
        return true;
    }

}
