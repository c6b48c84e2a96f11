/*
 * Decides whether a Bitbucket Cloud push webhook should lead to a scan and, if so, starts one.
 * shouldHandleEvent filters the push and gathers installation identifiers, an access token, the
 * fetched repository and the repository settings into inherited fields. handleEvent reads those
 * fields without checking them, so it must run after shouldHandleEvent returned true on the same
 * instance. Along the way the push's commits are collapsed into the head commit, which then
 * carries the whole before-to-after diff that the later configuration-file checks read. A scan
 * goes through either the legacy request path or the SCA scan path, chosen by an inherited flag;
 * pushes that shouldScan rejects get a neutral check run instead.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.IaCManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class BbcPushEvent extends BbcScannableEvent
{
    /**
     * Origin tag set on scan requests built by the legacy path.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-bitbucket-scanner";
    private static final String BB_APP_KEY = "bb.app.key";

    /**
     * Read from the bb.app.key setting at construction and sent with scan requests from both paths
     * as the SCM application id.
     */
    private final String appKey;
    /**
     * Prefix of branches that hold IaC scan results; pushes to them are not scanned. Defaults to
     * ws-iac-scan-results when the setting is absent.
     */
    private String iacScanResultsBranchName = config.getString("bolt.iac.scan.results.branch", "ws-iac-scan-results");
    private IaCManager iaCManager ;

    public BbcPushEvent(IocContainer ioc)
    {
        super(ioc);
        iaCManager =  new IaCManager(ioc);
        appKey = config.getString(BB_APP_KEY);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload)
    {
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext, "Start handling push event");

        // Tags the log context with installation, owner and repo before any check, so later log
        // lines carry them; it reads the payload's installation, repository and account directly.
        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();

        // Without both hashes there is no range for addCommitChangesToPayload to diff, so such
        // pushes, treated as branch creation, are skipped.
        if (pushEvent.getBefore() == null || pushEvent.getAfter() == null)
        {
            logger.info(logContext, "New branch creation - push ignored");
            return false;
        }

        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty())
        {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        }

        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null
                || pushEvent.getBranch() == null)
        {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // Pushes to the app's own configuration branches are skipped; the same two names are also
        // excluded by the rules in BbcScannableEvent.
        if (pushEvent.getBranch().equals("lorlerix/configure")
                || pushEvent.getBranch().equals("lorlerix/migrate-configuration"))
        {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }


        String installationId = pushEvent.getInstallation().getId();

        //get root configuration
        LorleRixIdentifiersParameters params = LorleRixIdentifiersParameters.byInstallationId(installationId);
        // Kept in a field because handleEvent reads tokens, user keys and the server URL from
        // these identifiers.
        this.lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, params);

        if (this.lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR)
        {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false;
        }

        // Only installations whose registration finished with SUCCESS go on; a null status also
        // ends here.
        if (!RegistrationStatus.SUCCESS.equals(this.lorleRixIdentifiers.getRegistrationStatus()))
        {
            logger.info(logContext, "Installation registration process has not ended - push ignored");
            return false;
        }

        // The installation token is kept in a field and reused by every later SCM call here and in
        // handleEvent.
        scmAccessToken = scmService
                .getInstallationAccessToken(logContext, installationId, null, null);
        if (StringUtils.isBlankOrWhitespace(scmAccessToken))
        {
            logger.error(logContext, "Failed to acquire access token - push ignored");
            return false;
        }

        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // Replaces the webhook's repository with the one fetched through the API and stores it
        // back on the payload, so handleEvent works on the fetched object.
        repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);
        if (repository == null)
        {
            logger.error(logContext, "Failed to get repository - push ignored");
            return false;
        }
        pushEvent.setRepository(repository);

        // Must run after the token and repository are set, since it fetches the diff with them,
        // and before hasValidRepoConfig, which inspects the merged head commit.
        addCommitChangesToPayload(logContext, pushEvent);

        // On success this also fills globalSettings and repoWsConf, which the ignore check below
        // and handleEvent depend on.
        if (!hasValidRepoConfig(logContext, pushEvent))
        {
            return false;
        }

        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    /**
     * Relies on state left by a successful shouldHandleEvent: lorleRixIdentifiers, scmAccessToken,
     * globalSettings and repoWsConf are read without null checks.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload)
    {
        PushPayload pushEvent = (PushPayload) payload;

        Repository repository = pushEvent.getRepository();
        String repoId = repository.getId();

        String installationId = pushEvent.getInstallation().getId();
        String owner = repository.getAccount().getName();
        String repoParent = repository.getParent().getName();
        String repoName = repository.getName();
        String defaultBranch = repository.getDefaultBranch();

        List<Commit> commits = pushEvent.getCommits();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();

        String accountId = repository.getAccount().getId();

        String shadowUserKey = lorleRixIdentifiers.getShadowUserKey();
        String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wsUserEmail = lorleRixIdentifiers.getAdminEmail();

        String wsUniqueEnvIdentifier = lorleRixIdentifiers.getSetupOrgToken();
        String sysAdminUserKey = lorleRixIdentifiers.getSysAdminUserKey();
        // Account, installation and parent ids are prefixed with the org token, e.g. org token tok
        // and account id 42 give tok_42.
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String uniqueInstallationId = wsOrgToken + "_" + installationId;
        String uniqueParentId = wsOrgToken + "_" + repository.getParent().getId();

        // Pushes whose branch starts with the IaC results prefix end here without any check run.
        if (branch.startsWith(iacScanResultsBranchName) && !pushEvent.getCommits().isEmpty()) {
            return;
        }
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        String repoConfigFileName = globalSettings.getRepoConfigFileName();
        // If the settings file already exists and this push added it, open configuration pull
        // requests and the configuration branch are removed; otherwise the repository must pass
        // the missing-file validation, given the default branch, or the push is dropped.
        if (repoWsConf.isFileExistsInRepository() && hasUserAddedConfFile(commits, repoConfigFileName))
        {
            pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(
                    logContext, scmAccessToken, scmRepoIdentifiers);
        }

        else if (!validateMissingLorlerixFile(logContext, scmAccessToken, scmRepoIdentifiers,
                globalSettings, repoWsConf, ScmApplicationType.LORLERIX_FOR_BITBUCKET_CLOUD,
                defaultBranch, null))
        {
            logger.info(logContext, "No .lorlerix file found in repository - push ignored");
            return;
        }

        // Decides from the pushed commits, branch, installation and settings whether this push is
        // scanned.
        boolean isPushToScan = shouldScan(logContext, scmAccessToken, scmRepoIdentifiers.withBranch(branch),null, pushEvent.getCommits(), installationId,
                repository, branch, repoWsConf, globalSettings);

        if (isPushToScan)
        {
            String checkRunId = null;

            // A check run is opened on the head commit before the project and scan exist; if it
            // can't be created the scan still goes ahead with a null check run id.
            CheckRun checkRun = createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, lorleRixIdentifiers.getWssEnvId(), installationId,
                    lorleRixIdentifiers.getOrgToken(), repoWsConf);
            if (checkRun != null) {
                checkRunId = checkRun.getId();
            }

            Project wsProject;
            String tempUserKey = wsUserKey;

            // Scan settings decide whether this branch gets its own project; if not, a per-commit
            // project is made under the shadow org, and tempUserKey switches to the shadow user
            // key so the legacy scan request uses the same user.
            boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings()
                    .shouldCreateWsProjectForBranch(defaultBranch, branch);

            if (!shouldCreateWsProjectForBranch)
            {
                tempUserKey = shadowUserKey;
                wsProject = projectManager
                        .createWsCommitProject(logContext, wssUrl,
                                tempUserKey, repoName, commitId,
                                uniqueInstallationId, null, repoParent,
                                shadowOrgToken, wsOrgToken,
                                wsUserKey, scmAccessToken, wsOrgToken,
                                repository, false,
                                repoWsConf.getScanSettings().isEnableLicenseViolations(),
                                repoWsConf, globalSettings);
            }
            else
            {
                // The branch part of the project name is resolved by the scan settings from the
                // default and pushed branches; the pushed branch is passed as well.
                String wsProjectBranchName = repoWsConf.getScanSettings()
                        .getBranchNameForWsProject(defaultBranch, branch);

                wsProject = projectManager
                        .createWsProject(logContext, wssUrl, wsUserEmail,
                                wsUserKey, repository,
                                uniqueInstallationId, wsOrgToken, wsOrgToken, uniqueParentId,
                                repoParent, wsProjectBranchName, branch, commitId, repoWsConf);
            }
            // Without a project there is no token to attach, so no scan is requested; the check
            // run opened above is left as it is.
            if (wsProject == null)
            {
                logger.error(logContext, "No project available, unable to create scan request - push ignored");
                return;
            }

            String cloneUrl = repository.getCloneUrl();
            boolean success = false;
            // When newScaScanLogicEnabled is false the legacy connector request is built and
            // submitted here; otherwise createScaScan builds and sends the scan from grouped
            // parameters.
            if (!this.newScaScanLogicEnabled)
            {
                // The negated branch-project flag is passed with the shadow org token and temp
                // user key, matching the commit-project case above.
                ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(logContext, wssUrl,
                        wsUserKey, tempUserKey, uniqueAccountId, branch, repoId,
                        cloneUrl, !shouldCreateWsProjectForBranch, shadowOrgToken, sysAdminUserKey
                        , repository.getExternalUrl());

                if (request != null)
                {
                    // success is set as soon as a request object exists, before it is filled and
                    // submitted.
                    success = true;
                    request.setRequestOrigin(REQUEST_ORIGIN);
                    request.setCommitUrl(pushEvent.getHeadCommit().getUrl());
                    request.setCommitId(pushEvent.getHeadCommit().getId());
                    request.setProjectToken(wsProject.getToken());
                    request.setRepository(repoName);
                    request.setUserEmail(wsUserEmail);
                    request.setInstallationId(installationId);
                    request.setScmApplicationId(appKey);
                    request.setCheckRunId(checkRunId);
                    request.setRequesterEmail(wsUserEmail);
                    request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                    request.setOwner(owner);
                    // Scanner settings are applied after the fields above and before submission,
                    // which uses the temp user key chosen earlier.
                    scanManager.setScannerSettings(logContext, request, repoWsConf);
                    scanManager.scanRequest(logContext, wssUrl, tempUserKey, wsUniqueEnvIdentifier, request);
                }
            }
            else
            {
            	// Only the check run id is optional; it stays null when no check run was created.
            	OptionalScanParams optionalScanParams = OptionalScanParams.builder()
            			.checkRunId(checkRunId)
            			.build();
            	
                success = scanManager.createScaScan(logContext, lorleRixIdentifiers, repoWsConf,
                        new MandatoryScanParams(shouldCreateWsProjectForBranch, wsProject, repoName, owner, branch,
                                repository.getExternalUrl(), cloneUrl, pushEvent.getHeadCommit().getId(),
                                pushEvent.getHeadCommit().getUrl(), appKey, installationId),optionalScanParams);
            }
            
            if (!success)
            {
                logger.error(logContext, "Unable to create scan request - push ignored");
            }
            
        }
        else
        {
            // A push that shouldScan rejects still gets a NEUTRAL vulnerability check run on its
            // head commit.
            scmService
                    .createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, commitId,
                            VulnerabilityCheckRunType.NEUTRAL, new CheckRunExtraData());
            logger.info(logContext, "Push event rules applied - push ignored");
        }
    }

    /**
     * Assumes the payload has an installation, a repository and an account; all three are
     * dereferenced.
     */
    protected void updateLogContext(ScmLogContext logContext, PushPayload pushEvent)
    {
        logContext.setInstallationId(pushEvent.getInstallation().getId());
        logContext.setOwner(pushEvent.getRepository().getAccount().getName());
        logContext.setRepo(pushEvent.getRepository().getName());
    }


    /**
     * Loads settings twice: a first global fetch can stop the flow early, then after an optional
     * cache clear the full integration settings are fetched and, if the flow continues, stored in
     * globalSettings and repoWsConf.
     */
    private boolean hasValidRepoConfig(LogContext logContext, PushPayload pushEvent)
    {
        Repository repository = pushEvent.getRepository();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();

        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        IntegrationSettings integrationSettings = configManager
                .getGlobalSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, false);
        if (integrationSettings.shouldStopWorkFlow())
        {
            return false;
        }
        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();
        // Second settings file watched alongside the configurable repository config file.
        String scaConfigFileName = "lorlerix.config";

        List<Commit> commits = pushEvent.getCommits();
        // Changes count only on the default branch: an add, delete or modify of the file there
        // sets the flag, e.g. editing lorlerix.config on a feature branch leaves it false.
        boolean scaConfigFileChanged = (branch.equals(defaultBranch)) && (hasUserAddedConfFile(commits, scaConfigFileName) ||
                hasUserDeletedConfFile(commits, scaConfigFileName)
                || hasUserModifiedConfFile(commits, scaConfigFileName));

        boolean configFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, repoConfigFileName) ||
                hasUserDeletedConfFile(commits, repoConfigFileName)
                || hasUserModifiedConfFile(commits, repoConfigFileName));

        // Clearing the cache before the next fetch makes it read the files as of this push rather
        // than cached values.
        if( configFileChanged || scaConfigFileChanged){
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }

        integrationSettings = configManager
                .getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, true, "");

        // Only changes to the repository config file get the FINISHED configuration check run, and
        // only when the settings fetch did not already create one.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated())
        {
            scmService
                    .createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                            integrationSettings.getRepositorySettings(),
                            commitId,
                            ConfigurationChangeCheckRunType.FINISHED, null);
        }

        // The second fetch can also stop the flow; the fields below then keep their earlier
        // values.
        if (integrationSettings.shouldStopWorkFlow())
        {
            return false;
        }

        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();

        return true;
    }

    /**
     * Fetches the diff between the before and after hashes, appends its added, modified and
     * removed paths to the head commit, then makes the head commit the only entry in the commit
     * list. Later file checks and shouldScan therefore see the whole push as one commit, and the
     * push's other commit objects are dropped.
     */
    protected void addCommitChangesToPayload(LogContext logContext, PushPayload pushEvent)
    {
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        Commit commitChanges = scmService
                .getChanges(logContext, scmAccessToken, scmRepoIdentifiers, 
                		pushEvent.getBefore(), pushEvent.getAfter());

        Commit headCommit = pushEvent.getHeadCommit();
        headCommit.getAdded().addAll(commitChanges.getAdded());
        headCommit.getModified().addAll(commitChanges.getModified());
        headCommit.getRemoved().addAll(commitChanges.getRemoved());

        pushEvent.getCommits().clear();
        pushEvent.getCommits().add(headCommit);
    }
}
