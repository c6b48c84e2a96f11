/*
 * Shared steps for install-modification handlers: onboarding a newly added repository, scanning
 * its default branch, and unlinking a removed one. addRepoActions reloads the repository from the
 * SCM API and runs performNewRepoActions to initialize it. It calls scanRepo only when
 * initialization returned repositories to scan. scanRepo reads the repository's settings and
 * creates the linked project when the branch policy allows. It then creates a check run on the
 * last commit and submits a scan through the legacy request path or the SCA path, as
 * newScaScanLogicEnabled selects, marking the check run in progress on success. removeRepoActions
 * clears settings caches for the configuration repository and otherwise deletes project attributes
 * by repository key.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public abstract class GlsModifiedEventBase extends ScmEventImpl {

    /**
     * Set as the origin on scan requests built by the legacy path only.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-op-gitlab-scanner";

    public GlsModifiedEventBase(IocContainer iocContainer) {
        super(iocContainer);
    }

    protected void addRepoActions(ScmLogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                  int numberOfRepositories, OrganizationEntitlement entitlement) {
        // The repository is reloaded from the SCM API, so initialization and scanning work from
        // the API's copy rather than the caller's identifiers.
        Repository repoFromApi = scmService.getRepository(logContext, scmToken, scmRepoIdentifiers);
        boolean shouldScanRepo = performNewRepoActions(logContext, repoFromApi, entitlement);
        if (shouldScanRepo) {
            scanRepo(logContext, repoFromApi, numberOfRepositories);
        }
    }

    protected void scanRepo(ScmLogContext logContext, Repository scmRepo, int numberOfRepositories) {
        final ScmLogContext tmpLogContext;
        // When several repositories share one event, each gets its own copy of the log context
        // with its name and a counter suffix, e.g. context "abc" for the third repository becomes
        // "abc_3"; a count of 1 or less reuses the caller's context unchanged.
        if (numberOfRepositories > 1) {
            ScmLogContext lg = new ScmLogContext(logContext);
            lg.setRepo(scmRepo.getName());
            lg.setLogContext(logContext.getLogContext() + "_" + numberOfRepositories);
            tmpLogContext = lg;
        } else {
            tmpLogContext = logContext;
        }

        String uniqueAccountId = generateUniqueAccountId(scmRepo.getAccount());
        String scmRepoName = scmRepo.getName();
        String scmRepoOwner = scmRepo.getAccount().getName();
        String scmAccessToken = scmService.getInstallationAccessToken(tmpLogContext, null, null, null);

        String scmDefaultBranch = scmRepo.getDefaultBranch();
        // A blank or whitespace-only default branch falls back to "master", which is then used for
        // the branch policy, project creation, commit lookup and the scan.
        if (StringUtils.isBlankOrWhitespace(scmDefaultBranch)) {
            scmDefaultBranch = "master";
        }

        ScmRepoIdentifiers scmRepoIdentifiers = ScmRepoIdentifiers.fromRepo(scmRepo);
        IntegrationSettings settings = configManager.getIntegrationSettings(tmpLogContext, scmAccessToken, scmRepoIdentifiers);
        RepositorySettings repoWsConf = settings.getRepositorySettings();
        // The default branch is passed as both branch arguments; when this is false no project is
        // created and nothing below runs except the final branch checks.
        boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch, scmDefaultBranch);

        Project wsProject = null;
        if (shouldCreateWsProjectForBranch) {
            wsProject = projectManager.createWsProject(tmpLogContext, wssUrl, wsAdminEmail,  wsUserKey, scmRepo,
                    wsOrgToken, wsOrgToken, wsOrgToken, uniqueAccountId,
                    scmRepo.getAccount().getName(), null, scmDefaultBranch, repoWsConf);
        }

        // A project returned without an id is treated the same as a failed creation.
        if (wsProject != null && wsProject.getId() != null) {
            String scmRepoId = scmRepo.getId();
            String scmRequesterEmail = wsAdminEmail;
            String cloneUrl = scmRepo.getCloneUrl();

            // Scans target the newest commit on the default branch; when there is none only a
            // warning is logged.
            Commit commit = scmService.getLastCommit(tmpLogContext, scmAccessToken, scmRepoIdentifiers.withBranch(scmDefaultBranch));
            if (commit != null) {
                String scmCommitId = commit.getId();
                CheckRun checkRun = createCheckRun(tmpLogContext, scmAccessToken, scmRepoIdentifiers, scmCommitId,
                        null, null, null, repoWsConf);
                // Stays empty when no check run was created, and that empty id is what the scan
                // request and the final check-run update receive.
                String checkRunId = "";
                if (checkRun != null) {
                    checkRunId = checkRun.getId();
                }

                boolean success = false;

                if (!newScaScanLogicEnabled) {
                    ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(tmpLogContext, wssUrl, wsUserKey, wsUserKey, wsOrgToken,
                            scmDefaultBranch, scmRepoId, cloneUrl, false, null, null, scmRepo.getExternalUrl()
                    );

                    // On the legacy path success only means a request object was built; it is set
                    // before scanRequest runs and does not depend on that call.
                    if (request != null) {
                        success = true;
                        request.setRequestOrigin(REQUEST_ORIGIN);
                        request.setProjectToken(wsProject.getToken());
                        request.setCommitId(scmCommitId);
                        request.setRepository(scmRepoName);
                        request.setInstallationId(wsOrgToken);
                        request.setScmApplicationId(wsOrgToken);
                        request.setUserEmail(wsAdminEmail);
                        request.setRequesterEmail(scmRequesterEmail);
                        request.setCheckRunId(checkRunId);
                        request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                        request.setOwner(scmRepoOwner);

                        // Scanner settings are applied after the request fields are filled and
                        // before the request is submitted.
                        scanManager.setScannerSettings(tmpLogContext, request, repoWsConf);
                        scanManager.scanRequest(tmpLogContext, wssUrl, wsUserKey, request.getUserOrgToken(), request);
                    }
                } else {
                    // On the SCA path identifiers are resolved for this scan and success is
                    // whatever createScaScan returns.
                    LorleRixIdentifiers mendIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(tmpLogContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
                    success = scanManager.createScaScan(tmpLogContext, mendIdentifiers, repoWsConf, 
                            new MandatoryScanParams(true, wsProject, scmRepoName, scmRepoOwner, scmDefaultBranch, scmRepo.getExternalUrl(),
                                    cloneUrl, scmCommitId, null, wsOrgToken, wsOrgToken), 
                            OptionalScanParams.builder().checkRunId(checkRunId).build());
                }

                if (success) {
                    CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER);
                    // shouldCreateWsProjectForBranch is always true here, since wsProject is only
                    // assigned when it is.
                    data.setBaseBranch(shouldCreateWsProjectForBranch);
                    data.setProjectToken(wsProject.getToken());
                    // Moves the check run to IN_PROGRESS and records the project token with it.
                    scmService.updateCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                            scmCommitId, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, data);
                }
            } else {
                logger.warn(tmpLogContext, "Repository: " + scmRepo.getName() + " don't have commit to scan on");
            }
        } else if (shouldCreateWsProjectForBranch) {
             logger.error(tmpLogContext, "Failed to create project: " + scmRepo.getName());
        }
    }

    protected boolean performNewRepoActions(ScmLogContext logContext, Repository repository, OrganizationEntitlement entitlement) {
        boolean shouldScan = false;

        // Both the account name and the repository name must be non-blank; otherwise nothing is
        // initialized and false is returned.
        if (StringUtils.isNotBlanks(repository.getAccount().getName(), repository.getName())) {
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, null);
            // The single repository is wrapped in a list; a non-empty result from initializeRepo
            // is the signal that it should be scanned.
            List<Repository> reposToScan = orgManager.initializeRepo(logContext, repository.getAccount(), Arrays.asList(repository),
                    scmToken, wsAdminEmail, ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER, entitlement);

            shouldScan = (!reposToScan.isEmpty());
        } else {
            logger.error(logContext, "Unable to create a label & Mend pull request for a new repo: account name or repo name are empty");
        }

        return shouldScan;
    }
    
    protected void removeRepoActions(ScmLogContext logContext, Repository repo) {
        // The configuration repository is never unlinked; removing it instead clears the owner's
        // cached global and repository settings.
        if (configurationRepoName.equals(repo.getName())) {
            logger.info(logContext, "Ignoring Mend configuration repository un-installation event");
            scmService.clearGlobalSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(repo.getAccount()));
            scmService.clearRepoSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(repo.getAccount()));
            return;
        }

        // Same org-token-underscore-repository-id key the rename handlers look projects up by.
        String uniqueRepoId = wsOrgToken + "_" + repo.getId();
        wsProjectService.deleteProjectAttributeByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
    }
}
