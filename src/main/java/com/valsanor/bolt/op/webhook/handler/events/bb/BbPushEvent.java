/*
 * Handles a Bitbucket push webhook in two stages on the same instance. shouldHandleEvent filters
 * the push and, through hasValidRepoConfig, stores the global and repository settings in fields.
 * handleEvent then reads those fields, so it needs a successful shouldHandleEvent call first, or
 * they stay null. handleEvent diffs the pushed commit range and sends IaC result branches to
 * IaCManager. Otherwise it may trigger a SARIF scan, checks the config file, syncs the project on
 * the default branch, and then either starts a scan with a check run or posts a neutral check run.
 */
package com.valsanor.bolt.op.webhook.handler.events.bb;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.BlastManager;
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
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.MandatoryScanParams;
import com.valsanor.bolt.model.ws.OptionalScanParams;
import com.valsanor.bolt.model.ws.Organization;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class BbPushEvent extends BbScannableEvent {

    /**
     * Set as the origin on every scan request built on the legacy scan path in handleEvent.
     */
    private static final String REQUEST_ORIGIN = "bolt-4-op-bitbucket-scanner";

    /**
     * Read from sarif.handler.enabled, which defaults to false; blastManager is only built when
     * this is true and is only used behind this flag.
     */
    protected boolean blastEnabled;
    protected BlastManager blastManager;

    /**
     * Filled only by hasValidRepoConfig when it returns true, and read by shouldHandleEvent's
     * ignore check and throughout handleEvent.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repositorySettings;
    private IaCManager iaCManager;
    private String iacScanResultsBranchName;

    public BbPushEvent(IocContainer ioc) {
        super(ioc);
        this.blastEnabled = this.config.getBoolean("sarif.handler.enabled", false);
        if (this.blastEnabled) {
            this.blastManager = new BlastManager(ioc);
        }
        // Used as a prefix: any pushed branch whose name starts with this value,
        // ws-iac-scan-results by default, is handed to IaCManager instead of being scanned.
        this.iacScanResultsBranchName = this.config.getString("bolt.iac.scan.results.branch", "ws-iac-scan-results");
        this.iaCManager = new IaCManager(ioc);
    }

    /**
     * Returns true only when the branch is not a configuration branch, an organization is found,
     * the repository config is valid and the repository is not ignored; as side effects it sets
     * the org name on logContext and loads the settings fields.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext, "Start handling push event");

        // Exact-name checks skip the two configuration branches before any remote call is made.
        if (pushEvent.getBranch().equals("lorlerix/configure")
                || pushEvent.getBranch().equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }

        // The org token fills three separate parameters; a null organization stops handling.
        Organization org = this.wsOrgService.attachAppToWsOrg(logContext,
                this.wssUrl, this.wsUserKey, this.wsOrgToken, this.wsOrgToken, this.wsOrgToken, null);
        if (org == null) {
            logger.error(logContext, "Unable to identify domain by org token attribute, push event ignored");
            return false;
        }

        logContext.setOrg(org.getName());

        Repository repository = pushEvent.getRepository();
        String scmAccessToken = this.scmService.getInstallationAccessToken(logContext, null, null, null);

        // Besides validating, this call stores globalSettings and repositorySettings, which the
        // next line needs.
        if (!hasValidRepoConfig(logContext, pushEvent, scmAccessToken)) {
            return false;
        }

        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    /**
     * Assumes shouldHandleEvent returned true on this instance, since repositorySettings and
     * globalSettings are read without null checks.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        Repository repository = pushEvent.getRepository();

        String scmRepoName = repository.getName();
        String scmRepoId = repository.getId();
        String scmBranch = pushEvent.getBranch();
        String scmDefaultBranch = repository.getDefaultBranch();
        String scmRepoOwner = repository.getAccount().getName();
        // The requester recorded on scan requests is the configured admin email, not a value taken
        // from the payload.
        String pusherUsername = this.wsAdminEmail;
        String scmCommitId = pushEvent.getHeadCommit().getId();
        // Assumes the payload lists at least one commit; get(0) throws IndexOutOfBoundsException
        // on an empty list.
        String toCommitId = pushEvent.getCommits().get(0).getId();

        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        String scmAccessToken = this.scmService.getInstallationAccessToken(logContext, null, null, null);

        // Changes between the head commit and the first listed commit come back as one Commit,
        // wrapped in a one-element list so the list-based file helpers can use it.
        Commit commit = this.scmService.getChanges(logContext, scmAccessToken, scmRepoIdentifiers, scmCommitId, toCommitId);
        List<Commit> commits = Collections.singletonList(commit);

        // For IaC result branches, the payload's commit list is replaced in place with the single
        // diff commit so IaCManager sees the combined change set, and the scan path is skipped.
        if (scmBranch.startsWith(this.iacScanResultsBranchName)) {
            if (!pushEvent.getCommits().isEmpty()) {
                pushEvent.getCommits().clear();
                pushEvent.getCommits().addAll(commits);
                this.iaCManager.handleIaCBranch(logContext, scmAccessToken, pushEvent, this.wssUrl, this.wsOrgToken, this.repositorySettings, repository);
                return;
            }
        }

        // Sarif Scan Handler
        if (this.blastEnabled) {
            // Only files ending in .sarif that were added or modified in the diff are passed on,
            // and no scan is triggered when there are none.
            Set<String> affectedSarifFiles = getAddedOrModifiedFiles(commits, ".sarif");
            if (!affectedSarifFiles.isEmpty()) {
                this.blastManager.triggerScannerBlastScan(logContext, scmRepoOwner,
                        repository, scmBranch, commit.getId(),
                        repository.getAccount().getId(), pushEvent.getCloneUrl(), affectedSarifFiles);
            }
        }

        // If the config file exists and this push added it, open configuration pull requests are
        // closed and the configuration branch is deleted, and processing continues. Only when that
        // does not apply is the missing-file check run, and its failure ends handling.
        if (this.repositorySettings.isFileExistsInRepository() && hasUserAddedConfFile(commits, this.globalSettings.getRepoConfigFileName())) {
            this.pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, scmAccessToken, scmRepoIdentifiers);
        } else if (!validateMissingLorlerixFile(logContext, scmAccessToken, scmRepoIdentifiers,
                globalSettings, repositorySettings, ScmApplicationType.LORLERIX_FOR_BITBUCKET, scmDefaultBranch, null)) {
            logger.info(logContext, "No .lorlerix file found in repository - push ignored");
            return;
        }

        String userProjectToken = repositorySettings.getScanSettings().getProjectToken();
        // Combines the org token and the account id with an underscore, e.g. token abc and account
        // 42 give abc_42.
        String uniqueAccountId = this.wsOrgToken + "_" + repository.getAccount().getId();

        // Project sync runs only for pushes to the default branch; on failure a check run carrying
        // the rejected token is posted and no scan starts.
        if (scmBranch.equals(scmDefaultBranch)) {
            boolean projectSyncSuccessful = this.projectManager.syncWsProjectWithUserSelectedToken(logContext, this.wssUrl, this.wsUserKey,
                    repository, this.wsOrgToken, this.wsOrgToken, userProjectToken, null, uniqueAccountId);
            if (!projectSyncSuccessful) {
                CheckRunExtraData extraData = new CheckRunExtraData();
                extraData.setInvalidProjectToken(userProjectToken);
                this.scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repositorySettings, scmCommitId, VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN, extraData);
                return;
            }
        }

        // The repository identifiers are narrowed to the pushed branch for this decision only; the
        // later calls still use the unnarrowed identifiers.
        boolean isPushToScan = shouldScan(logContext, scmAccessToken, scmRepoIdentifiers.withBranch(scmBranch), null,
                Collections.singletonList(commit), null, repository, scmBranch, repositorySettings, globalSettings);

        if (isPushToScan) {
            // The check run is created before the project so its id can be attached to the commit
            // project and the scan request.
            CheckRun checkRun = createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, scmCommitId, null, null, null, repositorySettings);

            boolean shouldCreateWsProjectForBranch = repositorySettings.getScanSettings().shouldCreateWsProjectForBranch(scmDefaultBranch, scmBranch);

            String tempUserKey;
            Project wsProject;
            // Without a branch project, a commit project is made under the shadow user key and
            // shadow org token; otherwise a branch project under the user key, named from the
            // settings. tempUserKey records which key submits the scan.
            if (!shouldCreateWsProjectForBranch) {
                tempUserKey = shadowUserKey;
                wsProject = this.projectManager.createWsCommitProject(logContext, this.wssUrl, tempUserKey, scmRepoName,
                        scmCommitId, this.wsOrgToken, checkRun.getId(), null, shadowOrgToken, this.wsOrgToken, this.wsUserKey, scmAccessToken,
                        this.wsOrgToken, repository, repositorySettings.getScanSettings().isEnableLicenseViolations(), repositorySettings, globalSettings);
            } else {
                tempUserKey = this.wsUserKey;
                wsProject = this.projectManager.createWsProject(logContext, this.wssUrl, this.wsAdminEmail, tempUserKey, repository,
                        this.wsOrgToken, this.wsOrgToken, this.wsOrgToken, uniqueAccountId, scmRepoOwner,
                        repositorySettings.getScanSettings().getBranchNameForWsProject(scmDefaultBranch, scmBranch),
                        scmBranch, scmCommitId, repositorySettings);
            }

            String cloneUrl = repository.getCloneUrl();

            // Chooses between the legacy scan request and the newer SCA scan call; the flag passed
            // as !shouldCreateWsProjectForBranch marks the commit-project case.
            if (!this.newScaScanLogicEnabled) {
                ConnectorSourceControlScanRequestParams request = this.scanManager
                        .createScanRequest(logContext, this.wssUrl, this.wsUserKey, tempUserKey, this.wsOrgToken, scmBranch, scmRepoId,
                                cloneUrl, !shouldCreateWsProjectForBranch, this.shadowOrgToken, null, repository.getExternalUrl());

                // A null request means nothing is submitted, and the check run created above is
                // left as it is.
                if (request != null) {
                    request.setRequestOrigin(REQUEST_ORIGIN);
                    request.setCommitUrl(pushEvent.getHeadCommit().getUrl());
                    request.setCommitId(scmCommitId);
                    request.setProjectToken(wsProject.getToken());
                    request.setRepository(scmRepoName);
                    request.setUserEmail(this.wsAdminEmail);
                    request.setInstallationId(this.wsOrgToken);
                    request.setScmApplicationId(this.wsOrgToken);
                    request.setCheckRunId(checkRun.getId());
                    request.setRequesterEmail(pusherUsername);
                    request.setCloneSubmodules(repositorySettings.getScanSettings().isCloneSubmodules());
                    request.setOwner(scmRepoOwner);

                    this.scanManager.setScannerSettings(logContext, request, repositorySettings);
                    // The scan is submitted under the org token carried on the request itself.
                    this.scanManager.scanRequest(logContext, this.wssUrl, tempUserKey, request.getUserOrgToken(), request);
                }
            } else {
                // The newer path resolves identifiers and passes the project, repository, branch
                // and commit data in one parameter object, with the check run id as an optional
                // parameter.
                LorleRixIdentifiers mendIdentifiers = this.wsIdentifiersService.getLorleRixIdentifiers(logContext,
                        LorleRixIdentifiersParameters.allIntegrationsBasic(null));
                this.scanManager.createScaScan(logContext, mendIdentifiers, repositorySettings,
                        new MandatoryScanParams(
                                shouldCreateWsProjectForBranch, wsProject, scmRepoName, scmRepoOwner, scmBranch, repository.getExternalUrl(),
                                cloneUrl, scmCommitId, pushEvent.getHeadCommit().getUrl(),
                                this.wsOrgToken, this.wsOrgToken),
                        OptionalScanParams.builder().checkRunId(checkRun.getId()).build());
            }

        } else {
            // When the push rules decline the scan, a neutral check run is posted on the head
            // commit.
            this.scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repositorySettings,
                    scmCommitId, VulnerabilityCheckRunType.NEUTRAL, new CheckRunExtraData());
            logger.info(logContext, "Push event rules applied - push ignored");
        }
    }

    /**
     * Loads settings twice: a first read that can stop the workflow early, then a reload after
     * clearing the repo settings cache if a config file changed in this push. The fields are
     * assigned only when the method returns true; on false they keep any earlier values.
     */
    private boolean hasValidRepoConfig(LogContext logContext, PushPayload pushEvent, String accessToken) {
        Repository repository = pushEvent.getRepository();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String latestCommitId = pushEvent.getCommits().get(0).getId();
        String branch = pushEvent.getBranch();
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        IntegrationSettings integrationSettings = this.configManager.getGlobalSettings(logContext, accessToken, scmRepoIdentifiers, commitId, false);

        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();
        // The SCA config file has this fixed name and is tracked alongside the configurable
        // repository config file.
        String scaConfigFileName = "lorlerix.config";

        Commit commit = this.scmService.getChanges(logContext, accessToken, scmRepoIdentifiers, commitId, latestCommitId);
        List<Commit> commits = Collections.singletonList(commit);

        // Only pushes to the default branch count as config changes; on other branches both flags
        // are false and the cache is kept.
        boolean scaConfigFileChanged = branch.equals(defaultBranch) &&
                (hasUserAddedConfFile(commits, scaConfigFileName) ||
                        hasUserDeletedConfFile(commits, scaConfigFileName) ||
                        hasUserModifiedConfFile(commits, scaConfigFileName));

        boolean configFileChanged = branch.equals(defaultBranch) &&
                (hasUserAddedConfFile(commits, repoConfigFileName) ||
                        hasUserDeletedConfFile(commits, repoConfigFileName) ||
                        hasUserModifiedConfFile(commits, repoConfigFileName));

        if (configFileChanged || scaConfigFileChanged) {
            // Cleared before the reload below so that it reads the changed config file rather than
            // cached settings.
            this.scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }

        integrationSettings = this.configManager.getIntegrationSettings(logContext, accessToken, scmRepoIdentifiers, commitId, true, defaultBranch);

        // E.g. a default-branch push that modifies the repo config file posts a FINISHED
        // configuration check run, unless the settings report one was already created.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated()) {
            this.scmService.createCheckRun(logContext, accessToken, scmRepoIdentifiers, integrationSettings.getRepositorySettings(),
                    commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        this.globalSettings = integrationSettings.getGlobalSettings();
        this.repositorySettings = integrationSettings.getRepositorySettings();
        return true;
    }

}
