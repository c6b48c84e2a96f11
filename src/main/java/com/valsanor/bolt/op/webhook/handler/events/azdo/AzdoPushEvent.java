/*
 * Decides whether an Azure Repos push should be scanned and then runs the scans for it.
 * shouldHandleEvent drops pushes with no commits, with missing repository data or to the app's
 * configuration branches. It then resolves the org identifiers, access token and installation,
 * adds each commit's file changes to the payload, and loads the global and repository settings.
 * handleEvent reads the fields set during that check. It routes pushes to the IaC results branch
 * elsewhere, may sync the project and trigger SAST on the default branch, and then either requests
 * an SCA scan through the legacy or the new path, or posts a neutral check run.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.IaCManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

/**
 * Handles Azure Repos push webhooks. shouldHandleEvent fills the scmAccessToken,
 * lorleRixIdentifiers, globalSettings and repoWsConf fields that handleEvent reads, so
 * handleEvent must run only after shouldHandleEvent returned true for the same payload.
 */
public class AzdoPushEvent extends AzdoScannableEvent {

    /**
     * Tag set as the request origin on scan requests built by the legacy scan path only; the new
     * path does not read it.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-azure-repos-scanner";
    private String iacScanResultsBranchName;
    private IaCManager iaCManager;

    public AzdoPushEvent(IocContainer ioc) {
        super(ioc);
        // Branch-name prefix that marks IaC scan results; the value comes from configuration, with
        // a built-in fallback when the key is absent.
        this.iacScanResultsBranchName = config.getString("bolt.iac.scan.results.branch", "ws-iac-scan-results");
        iaCManager = new IaCManager(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        // The cast throws ClassCastException if the event is given any payload type other than
        // PushPayload.
        PushPayload pushEvent = (PushPayload) payload;

        logger.info(logContext, "Start handling push event");
        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();

        // An empty commit list ends the check before any remote call is made, so no token or
        // settings are fetched for such pushes.
        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty()) {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        }

        // Verify account, repo, head commit and branch exist in the payload
        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null
                || pushEvent.getBranch() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // Ignore pushes to the app's own configuration branches
        if (pushEvent.getBranch().equals("lorlerix/configure") ||
                pushEvent.getBranch().equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }

        // The installation id serves as the collection id in every service lookup below.
        String collectionId = pushEvent.getInstallation().getId();

        // Get Ws identification info and save it on request context

        lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext,
                LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
        // ERROR mode means the identifiers could not be resolved, so the push is dropped before
        // any org attachment.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false;
        }

        Account account = pushEvent.getRepository().getAccount();
        String accountId = account.getId();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        // Account and installation ids are prefixed with the org token so they stay distinct
        // across orgs; for example, org token "T1" and account "A9" give "T1_A9".
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String uniqueInstallationId = wsOrgToken + "_" + collectionId;

        Organization org = wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId,
                account.getName(), uniqueInstallationId);
        // A null org ends the check without a log line here; any logging is left to
        // attachAppToWsOrg.
        if (org == null) {
            return false;
        }
        // From this point, log lines carry the org name.
        logContext.setOrg(org.getName());

        // Get SCM access token for installation
        scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, lorleRixIdentifiers.getOrgToken());
        if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - push ignored");
            return false;
        }

        // A RateLimitException thrown here propagates out of shouldHandleEvent, as its signature
        // declares, rather than returning false.
        validateRateLimit(logContext, scmAccessToken, collectionId);

        Installation installation = scmService.getInstallation(logContext, scmAccessToken, collectionId);
        if (installation.getName() == null) { //If null because of PAT
            logger.error(logContext, "Invalid PAT - push ignored");
            return false;
        }

        // Must run before hasValidRepoConfig, because the config-change checks there and in
        // handleEvent read the added, modified and removed lists that this call fills.
        addCommitChangesToPayload(logContext, pushEvent);

        if (!hasValidRepoConfig(logContext, pushEvent)) {
            return false;
        }

        // Verify that current configuration doesn't prohibit hub from scanning the current repository
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;

        // Acquire event related metadata, to be used later on
        Repository repository = pushEvent.getRepository();
        String repoId = repository.getId();

        String collectionId = pushEvent.getInstallation().getId();
        String owner = repository.getAccount().getName();
        String repoName = repository.getName();
        String defaultBranch = repository.getDefaultBranch();
        List<Commit> commits = pushEvent.getCommits();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();

        // fetch metadata from lorlerix context
        String accountId = repository.getAccount().getId();
        // The identifiers, scmAccessToken, repoWsConf and globalSettings used below are instance
        // fields filled during shouldHandleEvent, not values taken from this payload.
        String shadowUserKey = lorleRixIdentifiers.getShadowUserKey();
        String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String wssUrl = lorleRixIdentifiers.getWssUrl();
        String wsUserEmail = lorleRixIdentifiers.getAdminEmail();
        String wsUniqueEnvIdentifier = lorleRixIdentifiers.getSetupOrgToken();
        String sysAdminUserKey = lorleRixIdentifiers.getSysAdminUserKey();
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        String uniqueInstallationId = wsOrgToken + "_" + collectionId;

        sastManager.getSastUrl(wssUrl);

        // Pushes to the IaC scan results branch are handled separately
        if(branch.startsWith(iacScanResultsBranchName) && !pushEvent.getCommits().isEmpty()){
            iaCManager.handleIaCBranch(logContext, scmAccessToken, pushEvent, wssUrl, wsUserKey, repoWsConf, repository);
            return;
        }


        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        String repoConfigFileName = globalSettings.getRepoConfigFileName();

        // If the config file was added, close the configuration pull requests;
        // otherwise validate that the repository contains a valid '.lorlerix' file
        if (repoWsConf.isFileExistsInRepository() && hasUserAddedConfFile(commits, repoConfigFileName)) {
            pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, scmAccessToken,
                    scmRepoIdentifiers);
        } else if(!validateMissingLorlerixFile(logContext, scmAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                        ScmApplicationType.LORLERIX_FOR_AZURE_REPOS, defaultBranch, null)) {
            logger.info(logContext, "No .lorlerix file found in repository - push ignored");
            return;
        }
        String userProjectToken = repoWsConf.getScanSettings().getProjectToken();

        // Only pushes to the default branch sync the project with the token chosen in the
        // settings. A failed sync posts an INVALID_PROJECT_TOKEN check run carrying that token and
        // stops, so no SAST or SCA scan runs.
        if (branch.equals(defaultBranch)) {
            boolean projectSyncSuccessful = projectManager.syncWsProjectWithUserSelectedToken(logContext, wssUrl,
                    wsUserKey, repository, wsOrgToken, wsOrgToken, userProjectToken, collectionId, uniqueAccountId);
            if (!projectSyncSuccessful) {
                CheckRunExtraData extraData = new CheckRunExtraData();
                extraData.setInvalidProjectToken(userProjectToken);
                extraData.setScmApplicationType(ScmApplicationType.LORLERIX_FOR_AZURE_REPOS);
                scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                        commitId, VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN, extraData);
                return;
            }
        }

        // Check if we can trigger sast scans
        boolean sastEnabled = repoWsConf.getScanSettings().isEnableSAST();

        // The deprecated SAST settings are consulted only when the scan settings leave SAST off,
        // so either flag being true enables SAST.
        if (!sastEnabled) {
            //noinspection deprecation
            sastEnabled = repoWsConf.getSASTSettings().isEnableScan();
        }

        // Check if we can trigger sast scans
        String sastToken = null;
        // This branch comparison ignores case, unlike the exact match used for project sync, so a
        // push to "Main" with default "main" triggers SAST but not the sync.
        if (sastEnabled && defaultBranch.equalsIgnoreCase(branch)) {
            if (sastManager.shouldTriggerScan(logContext, repoId)) {
                logger.info(logContext, "SAST scans enabled. Retrieving SAST token");
                sastToken = sastManager.getSastToken(logContext, wssUrl, wsUserKey, wsOrgToken);
                if (StringUtils.isBlankOrWhitespace(sastToken)) {
                    logger.error(logContext, "Sast Token was null or empty. Skipping SAST scan.");
                } else {
                    // The SAST trigger is independent of the SCA decision below; a SAST scan can
                    // run even when shouldScan later returns false.
                    triggerSastScan(logContext, pushEvent.getHeadCommit().getUrl(), repository, defaultBranch, commitId, branch,
                            shadowOrgToken, wsOrgToken, wsUserEmail, wsUserKey, wssUrl, scmRepoIdentifiers, uniqueInstallationId);
                }
            } else {
                logger.info(logContext, "Skipping SAST scan");
            }
        }
        // shouldScan applies the push rules to the branch-scoped identifiers; a false result posts
        // a NEUTRAL check run instead of scanning.
        boolean isPushToScan = shouldScan(logContext, scmAccessToken, scmRepoIdentifiers.withBranch(branch),
                null, pushEvent.getCommits(), collectionId, repository, branch, repoWsConf, globalSettings);

        if (isPushToScan) {
            String checkRunId = null;
            // Publish 'Check' to check suite to give feedback the push has started
            // processing
            CheckRun checkRun = createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId,
                    lorleRixIdentifiers.getWssEnvId(), collectionId, lorleRixIdentifiers.getOrgToken(),
                    repoWsConf);
            // A failed check-run creation leaves checkRunId null, and the scan is still requested
            // without it.
            if (checkRun != null) {
                checkRunId = checkRun.getId();
             }

            // The key starts as the org user key and is switched to the shadow user key when no
            // branch project is created. The chosen key then creates the project and sends the
            // legacy scan request.
            String tempUserKey = wsUserKey;
            // Create WS project (if missing) per branch as controlled by configuration
            Project wsProject;
            boolean shouldCreateWsProjectForBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranch,
                    branch);

            // Spaces in the owner name become underscores for project naming, so "My Org" becomes
            // "My_Org"; the unmodified owner is still sent on the scan request.
            String modifiedOwnerName = owner.replace(" ", "_");
            if (!shouldCreateWsProjectForBranch) {
                tempUserKey = shadowUserKey;

                // Without a per-branch project, a commit-level project is created under the shadow
                // org token.
                wsProject = projectManager.createWsCommitProject(logContext, wssUrl,
                        tempUserKey,
                        repoName, commitId, uniqueInstallationId,
                        null, modifiedOwnerName, shadowOrgToken, wsOrgToken, wsUserKey,
                        scmAccessToken, wsOrgToken, repository,
                        false, repoWsConf.getScanSettings().isEnableLicenseViolations(),
                        collectionId, repoWsConf, globalSettings);
            } else {
                // The project branch name comes from the scan settings, given both the default
                // branch and the pushed branch.
                String wsProjectBranchName = repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch,
                        branch);
                wsProject = projectManager.createWsProject(logContext, wssUrl, wsUserEmail, tempUserKey, repository,
                        uniqueInstallationId, wsOrgToken, wsOrgToken, uniqueAccountId, modifiedOwnerName,
                        wsProjectBranchName, branch, commitId, repoWsConf);

            }
            // No project available, the scan request can't be created
            if (wsProject == null) {
                logger.error(logContext, "No project available, unable to create scan request - push ignored");
                return;
            }

            String cloneUrl = repository.getCloneUrl();

            boolean success = false;

            // A flag chooses between building a ConnectorSourceControlScanRequestParams by hand
            // and the createScaScan path, which reports its own success.
            if (!newScaScanLogicEnabled) {
                ConnectorSourceControlScanRequestParams request = scanManager.createScanRequest(logContext, wssUrl, wsUserKey, tempUserKey,
                        uniqueAccountId, branch, repoId, cloneUrl, !shouldCreateWsProjectForBranch,
                        shadowOrgToken, sysAdminUserKey, repository.getExternalUrl());
                String secretName;
                try {
                    // The secret name is the SHA-1 checksum of the org token. If hashing throws,
                    // the name is set to null, which blocks the request below.
                    secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
                } catch (Exception ex) {
                    logger.error(logContext, "Failed to calculate Mend org hash");
                    secretName = null;
                }

                // success becomes true only when a request was built and the secret name exists;
                // otherwise nothing is sent and the failure is logged after this block.
                if (request != null && secretName != null) {
                    success = true;
                    request.setRequestOrigin(REQUEST_ORIGIN);
                    request.setCommitUrl(pushEvent.getHeadCommit().getUrl());
                    request.setCommitId(pushEvent.getHeadCommit().getId());
                    request.setProjectToken(wsProject.getToken());
                    request.setRepository(repoName);
                    request.setUserEmail(wsUserEmail);
                    request.setInstallationId(uniqueInstallationId);

                    request.setCheckRunId(checkRunId);
                    request.setRequesterEmail(wsUserEmail);
                    request.setCloneSubmodules(repoWsConf.getScanSettings().isCloneSubmodules());
                    request.setOwner(owner);
                    request.setSecretName(secretName);
                    request.setCollectionName(scmService.getCollection(logContext, wsOrgToken, collectionId));

                    // Scanner settings from the repository config are applied to the request after
                    // all fields are set and before it is sent.
                    scanManager.setScannerSettings(logContext, request, repoWsConf);

                    scanManager.scanRequest(logContext, wssUrl, tempUserKey, wsUniqueEnvIdentifier, request);
                }
            } else {
                // The new path puts the fixed scan inputs into MandatoryScanParams and the
                // possibly null check-run id into OptionalScanParams.
                success = scanManager.createScaScan(
                        logContext,
                        lorleRixIdentifiers,
                        repoWsConf,
                        new MandatoryScanParams(
                                shouldCreateWsProjectForBranch,
                                wsProject,
                                repoName,
                                owner,
                                branch,
                                repository.getExternalUrl(),
                                cloneUrl,
                                pushEvent.getHeadCommit().getId(),
                                pushEvent.getHeadCommit().getUrl(),
                                null,
                                uniqueInstallationId
                        ),
                        OptionalScanParams.builder()
                                .checkRunId(checkRunId)
                                .build()
                );
            }

            // Both scan paths end here. A false result is only logged, and no failure check run is
            // posted.
            if (!success) {
                logger.error(logContext, "Unable to create scan request - push ignored");
            }

        } else {
            // A NEUTRAL check run on the head commit tells the user that the push was seen but not
            // scanned.
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                    commitId, VulnerabilityCheckRunType.NEUTRAL, new CheckRunExtraData());
            logger.info(logContext, "Push event rules applied - push ignored");
        }

    }

    /**
     * Sets the installation id, owner name and repository name on the log context so later log
     * lines carry them.
     */
    protected void updateLogContext(ScmLogContext logContext, PushPayload pushEvent) {
        logContext.setInstallationId(pushEvent.getInstallation().getId());
        logContext.setOwner(pushEvent.getRepository().getAccount().getName());
        logContext.setRepo(pushEvent.getRepository().getName());
    }

    /**
     * Reads the global settings first to learn the repo config file name. If that file or
     * "lorlerix.config" changed on the default branch, it clears the settings cache before
     * reading the repository settings, so the read reflects this push. Swapping the order would
     * validate cached settings.
     */
    private boolean hasValidRepoConfig(LogContext logContext, PushPayload pushEvent) {
        Repository repository = pushEvent.getRepository();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, scmAccessToken, scmRepoIdentifiers,
                commitId, false);
        // Stops when the global settings alone already call for ending the workflow, before any
        // cache is cleared.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();
        // This second config file name is fixed, unlike the repo config name taken from the global
        // settings.
        String scaConfigFileName = "lorlerix.config";
        List<Commit> commits = pushEvent.getCommits();

        // Counts only on the default branch. For example, a push to "feature" that edits the
        // config file leaves both flags false, so the cache is kept.
        boolean configFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, repoConfigFileName) ||
                hasUserDeletedConfFile(commits, repoConfigFileName) || hasUserModifiedConfFile(commits, repoConfigFileName));

        boolean scaConfigFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, scaConfigFileName) ||
                hasUserDeletedConfFile(commits, scaConfigFileName) || hasUserModifiedConfFile(commits, scaConfigFileName));

        if (configFileChanged || scaConfigFileChanged) {
            // Clear cache when a config file was added, deleted or modified
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }

        // Validate repository settings
        integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken,
                scmRepoIdentifiers, commitId, validateConfigFileExistence, "");

        // The FINISHED configuration check run is posted only for changes to the repo config file,
        // not the fixed one, and only if the settings read did not already create a config check
        // run.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                    integrationSettings.getRepositorySettings(), commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        // This stop check runs after the check run above, so a finished-configuration check run
        // can be posted even when the workflow then stops.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        // These two fields are assigned only when the method returns true, which is what
        // handleEvent relies on.
        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();
        return true;
    }

    /**
     * Fetches the changes for each commit in the payload and appends them to that commit's added,
     * modified and removed lists.
     */
    protected void addCommitChangesToPayload(LogContext logContext, PushPayload pushEvent) {
        for (Commit commit : pushEvent.getCommits()) {
            Commit commitChanges = scmService.getChanges(logContext, scmAccessToken, pushEvent.getScmRepoBranchIdentifiers(),
                    commit.getId(), null);
            if (commitChanges == null) {
                logger.warn(logContext, "Failed to get changes for commit: " + commit.getId());
                // A commit whose changes cannot be fetched is skipped with a warning, leaving its
                // file lists as they came in and its message unfilled.
                continue;
            }
            commit.getAdded().addAll(commitChanges.getAdded());
            commit.getModified().addAll(commitChanges.getModified());
            commit.getRemoved().addAll(commitChanges.getRemoved());

            // Fetch the commit message when the payload doesn't include it
            if (commit.getMessage() == null) {
                Commit fullCommit = scmService.getCommit(logContext, scmAccessToken,
                        pushEvent.getScmRepoBranchIdentifiers(), commit.getId());
                if (fullCommit != null) {
                    commit.setMessage(fullCommit.getMessage());
                }
            }
        }
        Commit headCommit = pushEvent.getHeadCommit();
        // The head commit URL is filled from a full commit lookup when missing, since the SAST
        // trigger and both scan paths send it as the commit URL.
        if (headCommit.getUrl() == null) {
            Commit fullCommit = scmService.getCommit(logContext, scmAccessToken, pushEvent.getScmRepoBranchIdentifiers(),
                    headCommit.getId());
            if (fullCommit != null) {
                headCommit.setUrl(fullCommit.getUrl());
            }
        }
    }


}
