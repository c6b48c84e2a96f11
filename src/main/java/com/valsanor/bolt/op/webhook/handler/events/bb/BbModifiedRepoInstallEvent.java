/*
 * Handles repositories being added to or removed from an installation in two phases.
 * shouldHandleEvent creates the user, attaches the app to the organization, and prunes the
 * payload's added-repo list in place. The configuration repo is always kept, every other repo is
 * dropped when settings say to stop the workflow, and the rest are filtered by
 * shouldIgnoreRepository. handleEvent then clears caches for a removed configuration repo and
 * deletes product and project data for other removed repos. For each remaining added repo it
 * initializes the repo, creates a project for the default branch when settings allow, creates a
 * check run and starts a scan on the last commit. Because the pruning is a side effect on the
 * payload, shouldHandleEvent must run before handleEvent.
 */
package com.valsanor.bolt.op.webhook.handler.events.bb;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.ModifyRepoInstallPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

public class BbModifiedRepoInstallEvent extends ScmEventImpl {

    /**
     * Set as the request origin on scan requests built by the older scan path only.
     */
    private final static String REQUEST_ORIGIN = "bolt-4-op-bitbucket-scanner";

    public BbModifiedRepoInstallEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logger.info(logContext, "Start handling modified repository installation event");
        logContext.setAction("modified");
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;

        // This check has side effects: a user is created and the app is attached to the
        // organization before the method decides anything.
        wsUserService.createWsUser(logContext, wssUrl, wsUserKey, wsAdminEmail, null, null, wsOrgToken);
        Organization org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken,wsOrgToken,wsOrgToken,null);
        // With no organization the method returns false, and the added-repo list is left
        // unfiltered.
        if(org == null){
            logger.error(logContext, "Unable to identify domain by org token: " + wsOrgToken + " attribute, modified installation event ignored");
            return false;
        }

        logContext.setOrg(org.getName());
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();
        if (!addedRepos.isEmpty()) {
            // Only the first added repo's account is used to load global settings for the whole
            // list.
            ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(addedRepos.get(0).getAccount().getName());
            IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, scmAccessToken, scmOwnerIdentifiers);
            GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
            boolean shouldStopWorkFlow = integrationSettings.shouldStopWorkFlow();

            // removeIf changes the payload's own list, so the list must be mutable and the
            // filtered result is what handleEvent later iterates.
            addedRepos.removeIf(repository -> {
                // The configuration repo is kept even when the workflow is stopped.
                if (configurationRepoName.equals(repository.getName())) {
                    return false;
                }

                if (shouldStopWorkFlow) {
                    return true;
                }

                return shouldIgnoreRepository(logContext, repository, globalSettings);
            });
        }

        // Returns true even when every added repo was filtered out; handleEvent then only
        // processes removals.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        ModifyRepoInstallPayload modifiedRepoPayload = (ModifyRepoInstallPayload) payload;

        for (Repository repo: modifiedRepoPayload.getRemovedRepos()){
            // The id joins the organization token and the repo id, e.g. token "abc" and repo id
            // "42" give "abc_42".
            String uniqueRepoId = wsOrgToken + "_" + repo.getId();
            logContext.setRepo(repo.getName());
            // Removing the configuration repo only clears both settings caches; no product or
            // project data is deleted for it.
            if(configurationRepoName.equals(repo.getName())){
                logger.info(logContext, "Ignoring Mend configuration repository un-installation event");
                scmService.clearGlobalSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(repo.getAccount()));
                scmService.clearRepoSettingsCache(logContext, ScmOwnerIdentifiers.fromAccount(repo.getAccount()));
                continue;
            }
            wsProductService.deleteProductByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
            wsProjectService.deleteProjectAttributeByRepositoryId(logContext, wssUrl, wsUserKey, uniqueRepoId);
        }

        List<Repository> addedRepos = modifiedRepoPayload.getAddedRepos();
        if (!addedRepos.isEmpty()) {
            // The counter is incremented for every added repo, including ones whose initialization
            // fails, and is used only to suffix log contexts.
            int numberOfRepositories = 0;

            for (Repository scmRepo : addedRepos) {
                logContext.setRepo(scmRepo.getName());

                numberOfRepositories++;

                boolean isSuccess = false;
                Account account = scmRepo.getAccount();
                // A false result skips the repo entirely: no project, check run or scan.
                isSuccess = newRepoActions(logContext, account, scmRepo);

                if (isSuccess) {
                    // Built like the repo id above, but from the account id, and passed to project
                    // creation.
                    String uniqueAccountId = wsOrgToken + "_" + account.getId();
                    String scmRepoName = scmRepo.getName();
                    String scmDefaultBranch = scmRepo.getDefaultBranch();
                    String scmRepoOwner = scmRepo.getAccount().getName();

                    String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);
                    ScmRepoBranchIdentifiers scmRepoIdentifiers = ScmRepoBranchIdentifiers.fromRepo(scmRepo);
                    IntegrationSettings settings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers);
                    RepositorySettings repoWsConf = settings.getRepositorySettings();

                    // The default branch is passed as both arguments, so the decision concerns the
                    // default branch only.
                    boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch, scmDefaultBranch);

                    Project wsProject = null;
                    if (shouldCreateWsProjectForBranch) {
                        wsProject = projectManager.createWsProject(logContext, wssUrl, wsAdminEmail, wsUserKey,
                                scmRepo, wsOrgToken, wsOrgToken, wsOrgToken,
                                uniqueAccountId, account.getName(), null, scmDefaultBranch, repoWsConf);
                    }

                    // A null project or id covers both a skipped creation and a failed one; the
                    // else branch logs only the failure case.
                    if (wsProject != null && wsProject.getId() != null) {
                        String scmRepoId = scmRepo.getId();
                        String scmRequesterEmail = wsAdminEmail;
                        String cloneUrl = scmRepo.getCloneUrl();

                        // With no last commit, nothing is scanned and no check run is created;
                        // only an info line is logged.
                        Commit commit = scmService.getLastCommit(logContext, scmAccessToken, scmRepoIdentifiers);
                        if (commit != null) {
                            CheckRun checkRun = createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                                    commit.getId(), null, null, null, repoWsConf);
                            ScmLogContext tmpLogContext;
                            // From the second repo on, scans get a copied log context with the
                            // counter appended, e.g. the third repo's context ends in 3; the first
                            // repo reuses the original.
                            if (numberOfRepositories > 1) {
                                ScmLogContext lg = new ScmLogContext(logContext);
                                lg.setRepo(scmRepoName);
                                lg.setLogContext(logContext.getLogContext() + numberOfRepositories);
                                tmpLogContext = lg;
                            } else {
                                tmpLogContext = logContext;
                            }

                            // newScaScanLogicEnabled selects between building a scan request here
                            // and delegating to createScaScan.
                            if(!newScaScanLogicEnabled) { // Older SCA logic

                                ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(logContext,
                                        wssUrl, wsUserKey, wsUserKey, wsOrgToken, scmDefaultBranch, scmRepoId, cloneUrl, false,
                                        null, null, scmRepo.getExternalUrl());

                                // A null request skips the scan without logging, leaving the check
                                // run just created in place.
                                if (request != null) {
                                    request.setRequestOrigin(REQUEST_ORIGIN);
                                    request.setProjectToken(wsProject.getToken());
                                    request.setCommitId(commit.getId());
                                    request.setRepository(scmRepoName);
                                    request.setInstallationId(wsOrgToken);
                                    request.setScmApplicationId(wsOrgToken);
                                    request.setUserEmail(wsAdminEmail);
                                    request.setRequesterEmail(scmRequesterEmail);
                                    request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                                    request.setCheckRunId(checkRun.getId());
                                    request.setOwner(scmRepoOwner);

                                    // Scanner settings are applied after all request fields above
                                    // are set, so they are based on the completed request.
                                    scanManager.setScannerSettings(logContext, request, repoWsConf);

                                
                                    // The organization token passed is the one stored on the
                                    // request, not the configured field.
                                    scanManager.scanRequest(tmpLogContext, wssUrl, wsUserKey, request.getUserOrgToken(), request);
                                }
                            } else { // New SCA logic
                                // Identifiers come from a service call here, unlike the
                                // config-repo push handler, which builds them from fields.
                                LorleRixIdentifiers mendIdentifiers =
                                        wsIdentifiersService.getLorleRixIdentifiers(logContext, 
                                                LorleRixIdentifiersParameters.allIntegrationsBasic(null));
                                scanManager.createScaScan(tmpLogContext, mendIdentifiers, repoWsConf, 
                                        new MandatoryScanParams(true, wsProject, scmRepoName, scmRepoOwner, 
                                                scmDefaultBranch, scmRepo.getExternalUrl(), cloneUrl, commit.getId(), 
                                                commit.getUrl(), wsOrgToken, wsOrgToken), 
                                        OptionalScanParams.builder().checkRunId(checkRun.getId()).build());

                            }
                        } else {
                            logger.info(logContext, "Repository: " + scmRepo.getName() + " don't have commit to scan on");
                        }
                    } else {
                        // Logged only when creation was attempted, so repos whose settings skip
                        // project creation produce no message.
                        if (shouldCreateWsProjectForBranch) {
                            logger.info(logContext, "Failed to create project: " + scmRepo.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both names are non-blank and initializeRepo returns a non-empty list
     * for this single repo.
     */
    private boolean newRepoActions(ScmLogContext logContext, Account account, Repository repository) {
        boolean shouldScan = false;
        if(StringUtils.isNotBlanks(account.getName(),repository.getName())){
            // Unlike the other token requests in this class, this one passes the application id
            // and secret name.
            String ghToken =  scmService.getInstallationAccessToken(logContext, null, ghApplicationId, secretName);
            List<Repository> reposToScan = orgManager.initializeRepo(logContext, account, Arrays.asList(repository), ghToken, wsAdminEmail, ScmApplicationType.LORLERIX_FOR_BITBUCKET);
            shouldScan = !reposToScan.isEmpty();
        } else {
            logger.error(logContext, "Unable to create a label & Mend conf file for a new repo in an existing installation, installation id, account name or repo name is empty");
        }

        return shouldScan;
    }
}
