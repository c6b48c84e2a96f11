/*
 * Decides whether a push webhook for a GitLab-server integration should be processed, then runs
 * the follow-up work for it: IaC result branches, SARIF-triggered BLAST scans,
 * configuration-change check runs, default-branch project sync, SAST, and the SCA scan with its
 * check runs. shouldHandleEvent must run, and return true, before handleEvent on the same
 * instance, because its call to hasValidRepoConfig fills globalSettings and repoWsConf.
 * handleEvent and createNeutralCheckRuns read those fields without reloading them. When rules or a
 * reachability delay stop a scan, createNeutralCheckRuns still posts check runs, reusing earlier
 * results where it finds them.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.BlastManager;
import com.valsanor.bolt.manager.IaCManager;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.List;
import java.util.Set;

public class GlsPushEvent extends GlsScannableEvent {

    /**
     * Set as the request origin on each scan request built by the older SCA path in handleEvent.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-op-gitlab-scanner";

    /**
     * Read from configuration with a default of false. Field initializers run after the superclass
     * constructor, where config must already be set, and before the constructor body, so the flag
     * is known when the constructor decides whether to build blastManager.
     */
    protected boolean blastEnabled = config.getBoolean("sarif.handler.enabled",false);

    /**
     * Stays null unless blastEnabled is true, so every use of it must sit behind that flag, as in
     * handleEvent.
     */
    protected BlastManager blastManager;

    /**
     * Written only by hasValidRepoConfig and only when it returns true. Until a call returns true
     * they are null, and afterwards they keep the last stored values until the next successful
     * call.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    /**
     * Branch-name prefix for IaC scan-result branches, defaulting to "ws-iac-scan-results". A push
     * to "ws-iac-scan-results-main" therefore goes only to the IaC manager.
     */
    private String iacScanResultsBranchName;
    private IaCManager iaCManager;

    private SastManager sastManager;
    
    /**
     * Builds the managers from the container. The IaC and SAST managers are always created, while
     * the BLAST manager is created only when the flag is enabled.
     */
    public GlsPushEvent(IocContainer iocContainer) {
        super(iocContainer);

        if (blastEnabled) {
            this.blastManager = new BlastManager(iocContainer);
        }

        this.iacScanResultsBranchName = config.getString("bolt.iac.scan.results.branch","ws-iac-scan-results");

        this.iaCManager = new IaCManager(iocContainer);

        this.sastManager = new SastManager(iocContainer);
    }

    
    /**
     * Applies gate checks in order and returns false at the first one that fails. The order
     * matters: the repository, account and head commit are null-checked before hasValidRepoConfig
     * dereferences them, and shouldIgnoreRepository reads the globalSettings field that
     * hasValidRepoConfig has just filled. Passing checks still have side effects: the log context
     * gains owner and repo, the user and organisation connection is created, the settings cache
     * may be cleared, and a configuration check run may be posted.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        final PushPayload pushEvent = (PushPayload) payload;

        logger.info(logContext, "Start handling push event");

        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        updateLogContext(logContext, scmRepoIdentifiers);

        // The token is requested with all three extra arguments null. handleEvent requests it
        // again the same way rather than receiving it from here.
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        if (!isUserAuthorised(logContext, scmAccessToken, scmRepoIdentifiers)) {
            logger.debug(logContext, "User not authorised for repo - push ignored");
            return false;
        }

        // A null commit list and an empty one are handled alike. Both end handling before any
        // settings are loaded or any connection is made.
        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty()) {
            logger.info(logContext, "There are no Commits - push ignored");
            return false;
        }
        
        //Null checks
        if (pushEvent.getRepository() == null || pushEvent.getRepository().getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // The connected user's id is what connectBoltToLorleRixApp uses to create or link the user
        // and organisation.
        User connectedUser = scmService.getConnectedUser(logContext, scmAccessToken);

        if (!connectBoltToLorleRixApp(logContext, connectedUser.getId())) {
            logger.error(logContext, "Failed to create Mend user or organization - push ignored.");
            return false;
        }

        // Exact string matches on the pushed branch. A branch such as "lorlerix/configure-2" is
        // not ignored here.
        if (pushEvent.getBranch().equals("lorlerix/configure") ||
            pushEvent.getBranch().equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }

        // Besides validating, this loads the settings and stores globalSettings and repoWsConf,
        // which the rest of this class depends on.
        if (!hasValidRepoConfig(logContext, pushEvent, scmAccessToken)) {
        	return false;
        }
        Repository repository = pushEvent.getRepository();
        
        // Uses the globalSettings field stored by hasValidRepoConfig just above.
        if (shouldIgnoreRepository(logContext, repository, globalSettings)) {
            return false;
        }

        return true;
    }

    
    /**
     * Runs the push through fixed stages, several of which can end it early. An IaC result branch
     * is handed off alone. Then come BLAST, the configuration-change check run, the config-file
     * validation and the default-branch project sync, whose failure stops the push. SAST follows,
     * and finally the rule-based SCA decision: either a scan with an in-progress check run, or
     * neutral check runs.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        final PushPayload pushEvent = (PushPayload) payload;

        final String scmRepoName = pushEvent.getRepository().getName();
        final String scmRepoOwner = pushEvent.getRepository().getAccount().getName();

        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // The repository is fetched from the SCM service, so its id, default branch, clone URL and
        // external URL come from there rather than from the payload.
        final Repository repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);
        final String scmRepoId = repository.getId();

        final String scmBranch = pushEvent.getBranch();
        final String scmDefaultBranch = repository.getDefaultBranch();

        // Used only as the requester email on the older-path scan request.
        String pusherUsername = wsAdminEmail;

        String scmCommitId = pushEvent.getHeadCommit().getId();

        List<Commit> commits = pushEvent.getCommits();

        //Mend IAC scan results
        if (scmBranch.startsWith(iacScanResultsBranchName) && !pushEvent.getCommits().isEmpty()) {
            // Branches starting with the IaC prefix are passed whole to the IaC manager. Nothing
            // after this, including SAST and SCA, runs for them.
            iaCManager.handleIaCBranch(logContext, scmAccessToken, pushEvent, wssUrl, wsUserKey, repoWsConf, repository);
            return;
        }
        //BLAST handling
        if (blastEnabled) {
            // Collects the paths of added or modified files ending in ".sarif" across all pushed
            // commits. A BLAST scan starts only when at least one is found, and it does not stop
            // the rest of the flow.
            Set<String> affectedSarifFiles = getAddedOrModifiedFiles(commits, ".sarif");

            if (!affectedSarifFiles.isEmpty()) {
                blastManager.triggerScannerBlastScan(logContext, scmRepoOwner, repository, scmBranch, scmCommitId,
                        repository.getAccount().getId(), pushEvent.getCloneUrl(), affectedSarifFiles);
            }
        }

        // Here a change to lorlerix.config or to the repo config file counts on any branch. Such a
        // change clears the settings cache and posts a FINISHED configuration check run, with no
        // check of whether one was already created.
        String repoConfigFileName = globalSettings.getRepoConfigFileName();
        boolean scaConfigFileChanged = hasUserAddedConfFile(commits, "lorlerix.config") || hasUserDeletedConfFile(commits, "lorlerix.config") ||
                hasUserModifiedConfFile(commits, "lorlerix.config");
        if (scaConfigFileChanged ||
                hasUserAddedConfFile(commits, repoConfigFileName) || hasUserDeletedConfFile(commits, repoConfigFileName) ||
                hasUserModifiedConfFile(commits, repoConfigFileName)) {
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, scmCommitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        // The entitlement is used only by the missing-config-file validation below.
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);

        // When the repo config file exists and this push added it, open configuration pull
        // requests are closed and the configuration branch is deleted. Otherwise
        // validateMissingLorlerixFile decides whether to go on, and false ends handling.
        if (repoWsConf.isFileExistsInRepository() && hasUserAddedConfFile(commits, repoConfigFileName)) {
            pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, scmAccessToken, scmRepoIdentifiers);
        }
        else {
            if (!validateMissingLorlerixFile(logContext, scmAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                                                ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER, scmDefaultBranch, null, entitlement)) {
                logger.info(logContext, "No .lorlerix file found in repository - push ignored");
                return;
            }
        }

        String userProjectToken = repoWsConf.getScanSettings().getProjectToken();
        // Passed to both the default-branch project sync and the base-branch project creation
        // below.
        final String uniqueAccountId = generateUniqueAccountId(repository.getAccount());

        // default branch logic
        if (scmBranch.equals(scmDefaultBranch)){
            // On the default branch the project is synced with the token chosen in repo settings.
            // If the sync fails, an INVALID_PROJECT_TOKEN check run carrying that token is posted,
            // and handling stops before SAST and SCA.
            boolean projectSyncSuccessful = projectManager.syncWsProjectWithUserSelectedToken(logContext, wssUrl, wsUserKey, repository,
                    wsOrgToken, wsOrgToken, userProjectToken,null,
                    uniqueAccountId);
            if (!projectSyncSuccessful){
                CheckRunExtraData extraData = new CheckRunExtraData();
                extraData.setInvalidProjectToken(userProjectToken);
                extraData.setScmApplicationType(ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER);
                scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                        repoWsConf, scmCommitId, VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN, extraData);
                return;
            }
        }

        // SAST 
        if (repoWsConf.isSastEnabled(repository, globalSettings) && repoWsConf.getSASTSettings().isBaseBranch(scmDefaultBranch, scmBranch) ) {
            // SAST runs when it is enabled and the SAST settings treat the pushed branch as a base
            // branch. The pushed branch is passed as both branch and base branch, and the
            // resulting check run records it under both names. SCA still follows.
            LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
            SastCheckRunType sastCheckRun = performSastScan(logContext, wsIdentifiers, repoWsConf, globalSettings, sastManager, scmAccessToken, repository, scmRepoIdentifiers, scmCommitId, scmBranch, scmBranch, pushEvent.getHeadCommit().getUrl(), commits);
            CheckRunExtraData data = new CheckRunExtraData();
            data.setBranchName(scmBranch);
            data.setBaseBranchName(scmBranch);
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, scmCommitId, sastCheckRun, data);
        }

        // Drives three later choices: a branch project versus a commit project, which user key is
        // used, and whether createNeutralCheckRuns looks for earlier check runs.
        boolean isBaseBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch, scmBranch);
        
        // The rules see the branch-scoped identifiers, the pre-push commit id and the commits. A
        // null result is treated the same as a decision not to scan.
        Pair<Boolean, BaseRule> shouldScanBaseRulePair = shouldScanBaseRulePair(logContext, scmAccessToken, scmRepoIdentifiers.withBranch(scmBranch), pushEvent.getBefore(), pushEvent.getCommits(), wsOrgToken,
                                                                                      repository, scmBranch, repoWsConf, globalSettings);
        boolean isPushToScan = shouldScanBaseRulePair != null && shouldScanBaseRulePair.getKey();
        
        if (isPushToScan) {
                    
            LorleRixIdentifiers mendIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.allIntegrationsBasic(null));
            // Return neutral check run and Delay scan due to base branch scanning
            boolean delayReachabilityScan = reachabilityManager.handleScanDelay(logContext, wsOrgToken, pushEvent, mendIdentifiers, null, isBaseBranch, shouldScanBaseRulePair, repoWsConf,
                                                                            true);
                
            // When the reachability manager delays the scan, neutral check runs are posted and
            // handling returns before any check run or project is created.
            if (delayReachabilityScan) {
                createNeutralCheckRuns(logContext, scmAccessToken, scmRepoIdentifiers, scmCommitId, isBaseBranch);
                return;
            }

            // This check run's id goes into the scan request and is later moved to IN_PROGRESS
            // when the scan is submitted.
            CheckRun checkRun = createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                    pushEvent.getHeadCommit().getId(), null, null,null, repoWsConf);

            String tempUserKey;
            Project wsProject;

            // Non-base branches use the shadow user key and a commit project, passing the first
            // path segment of the owner ("group/sub" gives "group"). Base branches use the main
            // user key and a project named by getBranchNameForWsProject.
            if (!isBaseBranch){
                tempUserKey = shadowUserKey;
                wsProject = projectManager.createWsCommitProject(logContext, wssUrl, tempUserKey, scmRepoName, scmCommitId, wsOrgToken,
                        null, scmRepoOwner.split("/")[0], shadowOrgToken,
                        wsOrgToken, wsUserKey, scmAccessToken, wsOrgToken, repository, repoWsConf.getScanSettings().isEnableLicenseViolations(), repoWsConf, globalSettings);
            }
            else {
                tempUserKey = wsUserKey;
                wsProject = projectManager.createWsProject(logContext, wssUrl, wsAdminEmail,  tempUserKey,
                        repository, wsOrgToken, wsOrgToken, wsOrgToken, uniqueAccountId,
                        scmRepoOwner, repoWsConf.getScanSettings().getBranchNameForWsProject(scmDefaultBranch, scmBranch), scmBranch, scmCommitId, repoWsConf);
            }

            boolean success = false;
            String cloneUrl = repository.getCloneUrl();

            // There are two SCA paths. The older one builds and sends a request itself, and a null
            // request leaves success false, so the check run is not moved to IN_PROGRESS. The
            // newer one returns its result from createScaScan.
            if (!newScaScanLogicEnabled) {
                ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(logContext, wssUrl, wsUserKey,
                        tempUserKey, wsOrgToken, scmBranch, scmRepoId, cloneUrl,
                        !isBaseBranch, shadowOrgToken, null, repository.getExternalUrl());



                if (request != null) {
                    // Here success means that a request was built; the result of sending it is not
                    // consulted.
                    success = true;

                    request.setRequestOrigin(REQUEST_ORIGIN);

                    request.setCommitUrl(pushEvent.getHeadCommit().getUrl());
                    request.setCommitId(pushEvent.getHeadCommit().getId());

                    request.setProjectToken(wsProject.getToken());
                    request.setRepository(scmRepoName);
                    request.setUserEmail(wsAdminEmail);

                    request.setInstallationId(wsOrgToken);
                    request.setScmApplicationId(wsOrgToken);

                    request.setCheckRunId(checkRun.getId());
                    request.setRequesterEmail(pusherUsername);
                    request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                    request.setOwner(scmRepoOwner);

                    // Scanner settings from the repo configuration are applied after the fields
                    // above are set and just before the request is sent.
                    scanManager.setScannerSettings(logContext, request, repoWsConf);

                    scanManager.scanRequest(logContext, wssUrl, tempUserKey, request.getUserOrgToken(), request);
                }
            }
            else {
                success = scanManager.createScaScan(logContext, mendIdentifiers, repoWsConf, new MandatoryScanParams(Boolean.valueOf(isBaseBranch),
                        wsProject, scmRepoName, scmRepoOwner, scmBranch, repository.getExternalUrl(), cloneUrl,
                        pushEvent.getHeadCommit().getId(), pushEvent.getHeadCommit().getUrl(), wsOrgToken, wsOrgToken),
                        OptionalScanParams.builder().checkRunId(checkRun.getId()).build());
            }

            // Moves the check run created earlier to IN_PROGRESS, recording the base-branch flag
            // and the project token.
            if (success) {
                CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_GITLAB_SERVER);
                data.setBaseBranch(isBaseBranch);
                data.setProjectToken(wsProject.getToken());
                scmService.updateCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                        scmCommitId, checkRun.getId(), VulnerabilityCheckRunType.IN_PROGRESS, data);
            }
        } else {
            // Reached when the rules decline the scan. The commit still gets neutral check runs
            // instead of none.
            createNeutralCheckRuns(logContext, scmAccessToken, scmRepoIdentifiers, scmCommitId, isBaseBranch);
            logger.info(logContext, "Push event rules applied - push ignored");
        }

    }

    /**
     * For a base branch, this posts a NEUTRAL vulnerability check run, plus a NEUTRAL license run
     * when license violations are enabled. For other branches it first finds the commit shared
     * with the base branches and the last check run there. If that run is in progress, it posts an
     * IN_PROGRESS run and no license run. If that run, or the license run, completed with FAILURE,
     * it posts PREV_CHECK_RUN_STATUS in place of that neutral run. One data object is shared, so a
     * neutral vulnerability run can carry the previous license run.
     */
    private void createNeutralCheckRuns(ScmLogContext logContext, String scmAccessToken,
                                        ScmRepoIdentifiers scmRepoIdentifiers, String commitId, boolean isBaseBranch) {
        boolean createdCheckRun = false;
        boolean createdLicenseCheckRun = false;
        CheckRunExtraData data = new CheckRunExtraData();

        if (!isBaseBranch) {
            // The commit is the second value of the returned pair. A null commit skips all
            // lookups, and only neutral runs are posted.
            Commit commonCommitWithBaseBranch = scmService.getCommonCommitWithBaseBranch(logContext, scmAccessToken,
                    scmRepoIdentifiers, commitId, repoWsConf.getScanSettings().getBaseBranches()).getValue();

            if (commonCommitWithBaseBranch != null) {
                String baseBranchCommit = commonCommitWithBaseBranch.getId();
                // Looks up the last check run for this commit against the base-branch commit found
                // above.
                CheckRun previousCheckRun = scmService.getLastCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                        commitId, true, null, baseBranchCommit);
                CheckRun previousLicenseCheckRun = null;
                // The license check is only looked up when a vulnerability check exists, and it is
                // looked up on that check's head commit. Its name depends on the LorleRix/Mend
                // naming setting.
                if (previousCheckRun != null && repoWsConf.getScanSettings().isEnableLicenseViolations()) {
                    previousLicenseCheckRun = scmService.getCheckRunByName(logContext, scmAccessToken, scmRepoIdentifiers,
                            repoWsConf, previousCheckRun.getHeadSha(),
                            repoWsConf.isUseLorleRixCheckNames()? "LorleRix License Check" : "Mend License Check");
                }
                // Both flags are set here, so no license check run is posted for this commit even
                // when license violations are enabled.
                if (previousCheckRun != null && previousCheckRun.getStatus() == CheckRunStatusType.IN_PROGRESS){
                    data.setPreviousCheckRun(previousCheckRun);
                    createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, null,
                            null, null,
                            repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS, data);
                    createdCheckRun = true;
                    createdLicenseCheckRun = true;
                }
                else {
                    if (previousCheckRun != null && previousCheckRun.getStatus() == CheckRunStatusType.COMPLETED && previousCheckRun.getConclusion() == CheckRunConclusionType.FAILURE) {
                        logger.info(logContext, "Using prev check run status instead of creating a neutral check run");
                        data.setPreviousCheckRun(previousCheckRun);
                        scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                                repoWsConf, commitId, VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdCheckRun = true;
                    }
                    // Checked independently of the vulnerability run, so a failed license run is
                    // reused even when the vulnerability run gets a neutral one.
                    if (previousLicenseCheckRun != null && previousLicenseCheckRun.getStatus() == CheckRunStatusType.COMPLETED && previousLicenseCheckRun.getConclusion() == CheckRunConclusionType.FAILURE){
                        logger.info(logContext, "Using prev license check run status instead of creating a neutral check run");
                        data.setPreviousCheckRun(previousLicenseCheckRun);
                        scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                                repoWsConf, commitId, LicenseCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdLicenseCheckRun = true;
                    }
                }
            }
        }
        if (!createdCheckRun) {
            //create check run + ignored
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, commitId, VulnerabilityCheckRunType.NEUTRAL, data);
        }
        // The license run gets a fresh data object, unlike the vulnerability run above.
        if (!createdLicenseCheckRun && repoWsConf.getScanSettings().isEnableLicenseViolations()) {
            //create license check run + ignored
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, commitId, LicenseCheckRunType.NEUTRAL, new CheckRunExtraData());
        }
    }



    /**
     * Puts owner and repo on the log context, so later log lines from this event carry them.
     */
    protected void updateLogContext(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers) {
        logContext.setOwner(scmRepoIdentifiers.getOwnerName());
        logContext.setRepo(scmRepoIdentifiers.getRepoName());
    }
    
    /**
     * Loads settings twice. The first load checks for a stop and reads the repo config file name.
     * Then config-file changes in the pushed commits clear the cache, and a second load reflects
     * them, posting a configuration check run if needed. Only when neither load stops the workflow
     * are the two fields stored and true returned.
     */
    private boolean hasValidRepoConfig(LogContext logContext, PushPayload pushEvent, String accessToken){
    	Repository repository = pushEvent.getRepository();
    	String repositoryOwner = repository.getAccount().getName();
        String repositoryName = repository.getName();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        
        // The final false argument marks this as the first load, made before any cache clear. Its
        // result is replaced by the second load.
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, accessToken, scmRepoIdentifiers, commitId, false);
        
        if (integrationSettings.shouldStopWorkFlow()) {
        	return false;
        }

        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();

        List<Commit> commits = pushEvent.getCommits();
        boolean scaConfigFileChanged = hasUserAddedConfFile(commits, "lorlerix.config") || hasUserDeletedConfFile(commits, "lorlerix.config") ||
                hasUserModifiedConfFile(commits, "lorlerix.config");
        boolean sastConfigFileChanged = hasUserAddedConfFile(commits, ".mendsastcli-config.json") || hasUserDeletedConfFile(commits, ".mendsastcli-config.json") ||
                hasUserModifiedConfFile(commits, ".mendsastcli-config.json");
        // The repo config file only counts as changed on the default branch, while
        // lorlerix.config and the SAST config file count on any branch.
        boolean configFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, repoConfigFileName) || hasUserDeletedConfFile(commits, repoConfigFileName) ||
                hasUserModifiedConfFile(commits, repoConfigFileName));

        if (scaConfigFileChanged || sastConfigFileChanged || configFileChanged){
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }

        // Reloaded after any cache clear so that files changed in this push are read fresh. The
        // default branch is passed along.
        integrationSettings = configManager.getIntegrationSettings(logContext, accessToken, scmRepoIdentifiers, commitId, true, defaultBranch);

        // Posted only for repo config file changes on the default branch, and only if loading the
        // settings did not already create a configuration check run.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, accessToken, scmRepoIdentifiers, integrationSettings.getRepositorySettings(), commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }
        
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }
        
        this.globalSettings = integrationSettings.getGlobalSettings();
        this.repoWsConf = integrationSettings.getRepositorySettings();
        return true;
    }
}
