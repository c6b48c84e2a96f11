/*
 * Decides whether a GitHub Enterprise push webhook should be processed and then drives the scans
 * for it. shouldHandleEvent filters the payload, gets an installation token and loads the global
 * and repository settings through hasValidRepoConfig. It stores the token and both settings
 * objects in instance fields. handleEvent reads those fields, so it must be called on the same
 * instance after shouldHandleEvent has returned true. handleEvent then routes the push to the IaC
 * results branch handler, SARIF ingestion, a SAST scan and an SCA scan in that order, and creates
 * GitHub check runs for each outcome.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.BlastManager;
import com.valsanor.bolt.manager.ContainerManager;
import com.valsanor.bolt.manager.IaCManager;
import com.valsanor.bolt.manager.ReachabilityManager;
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
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * One instance carries per-push state (token, settings) between shouldHandleEvent and handleEvent,
 * so a single instance should not serve two pushes at once.
 */
public class GhPushEvent extends GhScannableEvent {

    /**
     * Config key for the GitHub App id, read again in both entry points rather than cached.
     */
    protected static final String GH_APPLICATION_ID = "gh.application.id";
    /**
     * Config key naming the IaC results branch prefix; handleEvent compares the pushed branch with
     * it by prefix, not equality.
     */
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY = "github.iac.scan.results.branch";
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE = "ws-iac-scan-results";
    private static final String GHE_REQUEST_ORIGIN = "bolt-4-op-github-scanner";
    /**
     * Set only in shouldHandleEvent and reused by handleEvent, createNeutralCheckRuns and
     * hasValidRepoConfig for every GitHub API call of the same push.
     */
    private String ghAccessToken;
    /**
     * Field initializers run after the superclass constructor returns, so this relies on the
     * inherited config being populated by then; the flag defaults to false when the key is absent.
     */
    protected boolean blastEnabled = config.getBoolean("sarif.handler.enabled", false);
    /**
     * Stays null when blastEnabled is false; it is only dereferenced inside the blastEnabled
     * branch of handleEvent.
     */
    protected BlastManager blastManager;
    private String iacScanResultsBranchName;
    private IaCManager iaCManager;
    private SastManager sastManager;
    /**
     * Filled only when hasValidRepoConfig reaches its end; on any earlier false return the
     * previous values, or null, remain.
     */
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;
    private final ContainerManager containerManager;
    private final ReachabilityManager reachabilityManager;

    /**
     * Builds the managers once per instance; the BLAST manager exists only when SARIF handling is
     * switched on.
     */
    public GhPushEvent(IocContainer ioc) {
        super(ioc);
        if (blastEnabled) {
            blastManager = new BlastManager(ioc);
        }

        // With no override the prefix is "ws-iac-scan-results", so a push to
        // "ws-iac-scan-results-main" also counts as an IaC results push.
        iacScanResultsBranchName = config.getString(GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY, GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE);
        iaCManager = new IaCManager(ioc);
        sastManager = new SastManager(ioc);
        containerManager = new ContainerManager(ioc);
        reachabilityManager = new ReachabilityManager(ioc);
    }


    /**
     * Runs the cheap payload checks first and acquires a token only afterwards. It returns false
     * for a missing or empty commit list, a missing repository, account or head commit, either
     * configuration branch, a blank token, or a settings load that says to stop. Otherwise the
     * result is the inverse of shouldIgnoreRepository.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        PushPayload pushEvent = (PushPayload) payload;

        logger.info(logContext, "Start handling push event");
        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();

        String ghAppId = config.getString(GH_APPLICATION_ID);
        String ghInstallId = pushEvent.getInstallation().getId();

        // A push with a null or empty commit list is dropped here, which also lets handleEvent
        // read the commit list without a further emptiness guard.
        if ((pushEvent.getCommits() == null) || (pushEvent.getCommits().isEmpty())) {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        }

        if ((repository == null) || (repository.getAccount() == null) || (pushEvent.getHeadCommit() == null)) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // Pushes to the two branches "lorlerix/configure" and "lorlerix/migrate-configuration" are
        // dropped by exact name match.
        if (pushEvent.getBranch().equals("lorlerix/configure") || pushEvent.getBranch().equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }

        // The token is kept in the field so that handleEvent can use it without fetching it again.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        if (StringUtils.isBlankOrWhitespace(ghAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - push ignored");
            return false;
        }

        // Needs the token just acquired, so it cannot move above the token fetch; the method
        // signature allows a RateLimitException to propagate to the caller.
        validateRateLimit(logContext, ghAccessToken, ghInstallId);

        // Besides validating, this call fills globalSettings and repoWsConf; the ignore check on
        // the next line reads globalSettings, so the order matters.
        if (!hasValidRepoConfig(logContext, pushEvent)) {
            return false;
        }
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    /**
     * Expects shouldHandleEvent to have returned true first, because it reads the ghAccessToken,
     * globalSettings and repoWsConf fields without null checks. Each exit is an early return.
     * ERROR identifiers, an IaC results branch, a missing config file, a failed project sync, SCA
     * turned off, a push that does not trigger a scan, a delayed reachability scan or no project
     * all stop processing.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        Repository repository = pushEvent.getRepository();
        String ghAppId = config.getString(GH_APPLICATION_ID);

        // The installation id becomes part of a composite key scoped by the organisation token.
        String ghInstallId = pushEvent.getInstallation().getId();
        // This uses the inherited wsOrgToken field, not the local read from lorleRixIdentifiers
        // below. With a token "abc" and installation "42" the value is "abc_42".
        String uniqueGhInstallId = wsOrgToken + "_" + ghInstallId;

        String owner = repository.getAccount().getName();
        String repoName = repository.getName();
        String defaultBranch = repository.getDefaultBranch();

        List<Commit> commits = pushEvent.getCommits();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        String accountId = repository.getAccount().getId();
        // Same composite pattern for the account: with token "abc" and account id "7" this gives
        // "abc_7".
        String uniqueAccountId = wsOrgToken + "_" + accountId;

        // Resolves the org, user and shadow keys for this owner; every scan step below draws its
        // tokens from this object.
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters
                .multiOrgCreation(owner, uniqueAccountId, uniqueGhInstallId));

        // Only the ERROR mode stops here; OFF, ONE_TO_ONE and MANY_TO_ONE all continue.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return;
        }
        // wsUserKey and wsOrgToken here still name the inherited fields, because the locals with
        // those names are declared further down.
        wsOrgService.attachAppToWsOrg(logContext, wssUrl, wsUserKey, wsOrgToken, uniqueAccountId, owner, uniqueGhInstallId);

        // From this line on, wsUserKey is the key from lorleRixIdentifiers, not the inherited
        // field.
        String wsUserKey = lorleRixIdentifiers.getUserKey();
        String userEmail = lorleRixIdentifiers.getAdminEmail();

        // If push is to the iac scan results branch
        if (branch.startsWith(iacScanResultsBranchName) && !pushEvent.getCommits().isEmpty()) {
            // An IaC results push is handled only by the IaC manager; the return skips SARIF, SAST
            // and SCA.
            iaCManager.handleIaCBranch(logContext, ghAccessToken, pushEvent, wssUrl, wsUserKey, repoWsConf, repository);
            return;
        }

        // handle SARIF files added or modified in the push
        if (blastEnabled) {
            // Collects SARIF paths that the commits of this push added or modified; deleted files
            // are not included.
            Set<String> affectedSarifFiles = getAddedOrModifiedFiles(commits, ".sarif");
            if (!affectedSarifFiles.isEmpty()) {
                // The BLAST scan does not end processing, so the same push still goes on to SAST
                // and SCA.
                blastManager.triggerScannerBlastScan(logContext, owner, repository, branch, ghAppId, ghInstallId, commitId, repository.getAccount().getId(),
                        pushEvent.getCloneUrl(), affectedSarifFiles);
            }
        }
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        String repoConfigFileName = globalSettings.getRepoConfigFileName();
        // this.wsOrgToken is written out because a local wsOrgToken is declared further down; the
        // fourth argument is an empty string.
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "",
                this.wsOrgToken);

        // When the config file exists and this push added it, the open configuration pull requests
        // and branch are removed and the missing-file validation is skipped. Otherwise a failed
        // validation ends processing.
        if (repoWsConf.isFileExistsInRepository() && hasUserAddedConfFile(commits, repoConfigFileName)) {
            // Configuration file was added, so the configuration pull requests are no longer needed
            pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, ghAccessToken, scmRepoIdentifiers);
        } else if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, defaultBranch, ghInstallId, entitlement)) {
            // Validate the .lorlerix file existence
            logger.info(logContext, "No .lorlerix file found in repository - push ignored");
            return;
        }

        String setupOrgToken = lorleRixIdentifiers.getSetupOrgToken();
        // This local shadows the inherited field, so every later wsOrgToken (SCA check, container
        // labels, project creation) uses the identifiers' org token.
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String shadowUserKey = lorleRixIdentifiers.getShadowUserKey();
        String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
        MultiOrgMode multiOrgMode = lorleRixIdentifiers.getMultiOrgMode();

        // Continuous sync of project token
        String userProjectToken = repoWsConf.getScanSettings().getProjectToken();
        // Only pushes to the default branch sync the project token from repository settings; on
        // failure an INVALID_PROJECT_TOKEN check run is posted on the head commit and the push
        // stops.
        if (branch.equals(defaultBranch)) {
            // sync with WS is performed only on default branch with a chosen project
            boolean projectSyncSuccessful = projectManager.syncWsProjectWithUserSelectedToken(logContext, wssUrl, wsUserKey, repository, setupOrgToken, wsOrgToken,
                    userProjectToken, ghInstallId, uniqueAccountId);
            if (!projectSyncSuccessful) {
                CheckRunExtraData extraData = new CheckRunExtraData();
                extraData.setInvalidProjectToken(userProjectToken);
                extraData.setScmApplicationType(ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE);
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId,
                        VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN, extraData);
                return;
            }
        }

        // Branch protection is applied only when the global mode is "newInstallations" and this
        // push added the repository config file.
        if ((globalSettings.getBranchProtectionRule() != null) && (globalSettings.getBranchProtectionRule().getMode() != null)
                && (globalSettings.getBranchProtectionRule().getMode().equals("newInstallations"))
                && hasUserAddedConfFile(commits, repoConfigFileName)) {
            // Null base branches skip protection entirely, while an empty list falls back to the
            // default branch: base branches [] with default "main" protect ["main"].
            if ((repoWsConf.getScanSettings().getBaseBranches() != null)) {
                List<String> branches = new ArrayList<>();
                if (repoWsConf.getScanSettings().getBaseBranches().size() == 0) {
                    branches.add(defaultBranch);
                } else {
                    branches = new ArrayList<>(repoWsConf.getScanSettings().getBaseBranches());
                }

                List<String> rules = new ArrayList<>();
                // The required check name follows the same naming switch that the check runs use,
                // so protection points at the check that is actually posted.
                rules.add(repoWsConf.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check");
                scmService.updateBranchProtection(logContext, ghAccessToken, scmRepoIdentifiers, branches, rules);
            }
        }

        // Computed once and shared by the SAST scan, the reachability delay and project creation
        // below.
        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);

        // SAST scan runs only when the pushed branch is a SAST base branch
        if (repoWsConf.isSastEnabled(repository, globalSettings)) {
            // SAST runs only when the SAST settings treat the pushed branch as a base branch for
            // this default branch.
            if (repoWsConf.getSASTSettings().isBaseBranch(defaultBranch, branch)) {
                // The pushed branch is passed both as the branch and as the base branch, because
                // on a base-branch push they are the same.
                SastCheckRunType checkRunType = performSastScan(logContext, lorleRixIdentifiers, repoWsConf, globalSettings, sastManager, ghAccessToken,
                        ghInstallId, repository, scmRepoIdentifiers, commitId, branch, // base/default branch name
                        branch,
                        pushEvent.getHeadCommit().getUrl(), commits, customProductName, null);

                CheckRunExtraData data = new CheckRunExtraData();
                data.setBranchName(branch);
                data.setBaseBranchName(branch);
                // A check run is posted for any result type; only an IN_PROGRESS result also
                // queues the check-run-created message with the configured visibility delays.
                CheckRun checkRun = scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunType,
                        data);

                if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                    projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId,
                            ghInstallId, secretName, true, data, checkRunType, messageVisibilityDelayInSeconds,
                            prevCheckrunMessageVisibilityDelayInSeconds);
                }
            }
        }
        // SCA
        boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wsUserKey, wsUserKey, wsOrgToken);
        if (!scanSca) {
            return;
        }

        // Decides between a base-branch project in the main org and a per-commit project in the
        // shadow org further down.
        boolean isBaseBranch = repoWsConf.getScanSettings().shouldCreateWsProjectForBranch(defaultBranch, branch);

        // Labels are keyed by org token plus repository id, for example "abc_99" for token "abc"
        // and repository 99.
        containerManager.createContainersLabels(logContext, ghAccessToken, wssUrl, wsUserKey, repoWsConf, scmRepoIdentifiers, isBaseBranch, pushEvent.getCloneUrl(),
                wsOrgToken + "_" + repository.getId());

        // check if push includes files to trigger scan
        Pair<Boolean, BaseRule> shouldScanBaseRulePair = shouldScanBaseRulePair(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(branch),
                pushEvent.getBefore(), pushEvent.getCommits(), ghInstallId, repository, branch, repoWsConf, globalSettings);
        // A null rule result is treated the same as a false one, as a push that does not need
        // scanning.
        boolean isPushToScan = shouldScanBaseRulePair != null && shouldScanBaseRulePair.getKey();

        if (isPushToScan) {
            //Check if need to delay Reachability scan
            boolean delayReachabilityScan = reachabilityManager.handleScanDelay(logContext, uniqueAccountId, pushEvent,
                    lorleRixIdentifiers, customProductName, isBaseBranch, shouldScanBaseRulePair, repoWsConf, true);
            if (delayReachabilityScan) {
                createNeutralCheckRuns(logContext, ghAccessToken, scmRepoIdentifiers, commitId, isBaseBranch, ghInstallId, ghAppId, secretName);

                return;
            }
        } else {
            // Pushes that match no trigger rule still get check runs, so the commit is not left
            // without a status.
            createNeutralCheckRuns(logContext, ghAccessToken, scmRepoIdentifiers, commitId, isBaseBranch, ghInstallId, ghAppId, secretName);
            logger.info(logContext, "Push event rules applied - push ignored");
            return;
        }

        // Create Gh Checkrun
        String checkRunId = null;
        // checkRunId stays null when no check run comes back; it is still passed to the scan
        // request and to the final update.
        CheckRun checkRun = createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName, repoWsConf);
        if (checkRun != null) {
            checkRunId = checkRun.getId();
        }

        // Create ws project name by rules
        Project wsProject = null;
        // tempUserKey and shadowOrg start as the main org values; only non-base branches switch
        // them to the shadow pair, and the scan request below uses whichever is set.
        String tempUserKey = wsUserKey;
        String shadowOrg = null;
        if (StringUtils.isNotBlank(branch)) {
            // Non-base branches get a commit project in the shadow org, built with both shadow and
            // main tokens.
            if (!isBaseBranch) {
                // Create WS per branch project and receive project info and org
                tempUserKey = shadowUserKey;
                shadowOrg = shadowOrgToken;
                wsProject = projectManager.createWsCommitProject(logContext, wssUrl, tempUserKey, repoName, commitId, ghInstallId, null, owner,
                        shadowOrgToken, wsOrgToken, wsUserKey, ghAccessToken, setupOrgToken,
                        repository, repoWsConf.getScanSettings().isEnableLicenseViolations(),
                        repoWsConf, globalSettings);
            } else {
                // MANY_TO_ONE passes the owner and true. Other modes pass false, and the owner is
                // passed only outside ONE_TO_ONE, where it is null.
                if (multiOrgMode == MultiOrgMode.MANY_TO_ONE) {
                    wsProject = projectManager
                            .createWsProject(logContext, wssUrl, userEmail, tempUserKey, repository, uniqueGhInstallId, wsOrgToken, setupOrgToken,
                                    uniqueAccountId, owner, repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch), branch,
                                    true, commitId, customProductName, repoWsConf);
                } else {
                    wsProject = projectManager
                            .createWsProject(logContext, wssUrl, userEmail, tempUserKey, repository, uniqueGhInstallId, wsOrgToken, setupOrgToken,
                                    uniqueAccountId, multiOrgMode == MultiOrgMode.ONE_TO_ONE ? null : owner,
                                    repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch), branch, false,
                                    commitId, customProductName, repoWsConf);
                }
            }
        } else {
            // A blank branch leaves wsProject null, so the check just below ends the push.
            logger.error(logContext, "Unable to extract branch name from payload");
        }

        if (wsProject == null) {
            logger.error(logContext, "No project available, unable to create scan request - push ignored");
            return;
        }

        //SCA scan is created here
        boolean success = false;
        // newScaScanLogicEnabled picks between building a connector scan request here and
        // delegating to createScaScan.
        if (!newScaScanLogicEnabled) {

            // The setup org token is passed only when multi-org mode is not OFF.
            ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject, tempUserKey, shadowOrg, checkRunId, repoWsConf,
                    multiOrgMode != MultiOrgMode.OFF ? setupOrgToken : null);

            // A null request leaves success false, so the check run created above is not moved to
            // IN_PROGRESS.
            if (request != null) {
                success = true;
                scanManager.setScannerSettings(logContext, request, repoWsConf);
                wsAgentService.scanRequest(logContext, wssUrl, tempUserKey, setupOrgToken, request);
            }
        } else {
            success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, isBaseBranch, wsProject, checkRunId);
        }

        // On success the check run is moved to IN_PROGRESS and carries the project token and the
        // base-branch flag.
        if (success) {
            CheckRunExtraData data = new CheckRunExtraData(ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE);
            data.setBaseBranch(isBaseBranch);
            data.setProjectToken(wsProject.getToken());
            scmService.updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunId,
                    VulnerabilityCheckRunType.IN_PROGRESS, data);
        } else {
            logger.error(logContext, "Unable to create scan request - push ignored");
        }
    }

    /**
     * Posts check runs for a push that will not be scanned now. For a non-base branch whose common
     * commit with a base branch is behind by more than one, it copies the state of the last check
     * run there. Otherwise it posts NEUTRAL runs. The vulnerability run is always created once,
     * and the license run at most once, only when license violations are enabled.
     */
    protected void createNeutralCheckRuns(ScmLogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, String commitId,
                                          boolean isBaseBranch, String ghInstallId, String ghAppId, String secretName) {
        CheckRunExtraData data = new CheckRunExtraData();
        boolean createdCheckRun = false;
        boolean createdLicenseCheckRun = false;

        // Base-branch pushes skip the lookup and fall through to the NEUTRAL check runs.
        if (!isBaseBranch) {
            Pair<?, Commit> commonCommitWithBaseBranchPair = scmService
                    .getCommonCommitWithBaseBranch(logContext, scmAccessToken, scmRepoIdentifiers, commitId,
                            repoWsConf.getScanSettings().getBaseBranches());
            // The returned pair is dereferenced directly, so the service must return a pair; only
            // its value may be null.
            Commit commonCommitWithBaseBranch = commonCommitWithBaseBranchPair.getValue();
            // Only a behind-by count above one qualifies: 2 reuses a previous run, while 0 or 1
            // falls through to NEUTRAL.
            if ((commonCommitWithBaseBranch != null) && (commonCommitWithBaseBranch.getBehindBy() != null)
                    && (commonCommitWithBaseBranch.getBehindBy() > 1)) {
                String baseBranchCommit = commonCommitWithBaseBranch.getId();
                // Looks up the last check run that belongs to the base-branch commit found above.
                CheckRun previousCheckRun = scmService.getLastCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, commitId, true, null,
                        baseBranchCommit);
                CheckRun previousLicenseCheckRun = null;
                if (previousCheckRun != null) {
                    // The license run is looked up by name on the previous run's head SHA; the
                    // name follows the check-name switch in repository settings.
                    if (repoWsConf.getScanSettings().isEnableLicenseViolations()) {
                        previousLicenseCheckRun = scmService.getCheckRunByName(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                                previousCheckRun.getHeadSha(),
                                repoWsConf.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check");
                    }
                }
                // A previous run still in progress yields an IN_PROGRESS run that references it,
                // and both flags are set, so no NEUTRAL license run follows.
                if ((previousCheckRun != null) && (previousCheckRun.getStatus() == CheckRunStatusType.IN_PROGRESS)) {
                    data.setPreviousCheckRun(previousCheckRun);
                    createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId,
                            ghAppId, ghInstallId, secretName, repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS, data);
                    createdCheckRun = true;
                    createdLicenseCheckRun = true;
                } else {
                    // Only a completed run concluded as FAILURE or SUCCESS is copied; any other
                    // conclusion leaves the flag unset and leads to NEUTRAL.
                    if ((previousCheckRun != null) && (previousCheckRun.getStatus() == CheckRunStatusType.COMPLETED)
                            && Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS)
                            .contains(previousCheckRun.getConclusion())) {
                        logger.info(logContext, "Using prev check run status instead of creating a neutral check run");
                        data.setPreviousCheckRun(previousCheckRun);
                        scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                                repoWsConf, commitId, VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdCheckRun = true;
                    }
                    if ((previousLicenseCheckRun != null)
                            && (previousLicenseCheckRun.getStatus() == CheckRunStatusType.COMPLETED)
                            && Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS)
                            .contains(previousLicenseCheckRun.getConclusion())) {
                        logger.info(logContext, "Using prev license check run status instead of creating a neutral check run");
                        // The same data object is reused, so this overwrites the previous run set
                        // for the vulnerability check; that check run has already been created at
                        // this point.
                        data.setPreviousCheckRun(previousLicenseCheckRun);
                        scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers,
                                repoWsConf, commitId, LicenseCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdLicenseCheckRun = true;
                    }
                }
            }
        }
        // Reached for base branches, for shallow divergence, and for previous runs that could not
        // be reused.
        if (!createdCheckRun) {
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                    commitId, VulnerabilityCheckRunType.NEUTRAL, data);
        }

        // The NEUTRAL license run also needs license violations to be enabled, and it gets a
        // fresh, empty data object.
        if (!createdLicenseCheckRun && repoWsConf.getScanSettings().isEnableLicenseViolations()) {
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf,
                    commitId, LicenseCheckRunType.NEUTRAL, new CheckRunExtraData());
        }
    }

    /**
     * Dereferences the installation, repository and account without checks, so they must be
     * non-null when it is called.
     */
    protected void updateLogContext(ScmLogContext logContext, PushPayload pushEvent) {
        logContext.setInstallationId(pushEvent.getInstallation().getId());
        logContext.setOwner(pushEvent.getRepository().getAccount().getName());
        logContext.setRepo(pushEvent.getRepository().getName());
    }

    /**
     * Loads global settings first, then repository settings, and reloads them when config or
     * package manager files changed in a default-branch push. It returns false whenever a loaded
     * result says to stop. The fields are written only on the final true path.
     */
    private boolean hasValidRepoConfig(LogContext logContext, PushPayload pushEvent) {
        Repository repository = pushEvent.getRepository();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();

        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        // The global settings load stops the workflow before any repository config is read.
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, false);

        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();
        integrationSettings.getGlobalSettings();
        String mendSASTCLIConfig = ".mendsastcli-config.json";

        String scaConfigFileName = "lorlerix.config";

        List<Commit> commits = pushEvent.getCommits();

        // Each of the three flags is true only on the default branch, and only if some commit
        // added, deleted or modified that exact file name.
        boolean configSASTCLIChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, mendSASTCLIConfig)
                || hasUserDeletedConfFile(commits, mendSASTCLIConfig) || hasUserModifiedConfFile(commits, mendSASTCLIConfig));
        boolean configFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, repoConfigFileName)
                || hasUserDeletedConfFile(commits, repoConfigFileName) || hasUserModifiedConfFile(commits, repoConfigFileName));
        boolean scaConfigFileChanged = branch.equals(defaultBranch) && (hasUserAddedConfFile(commits, scaConfigFileName)
                || hasUserDeletedConfFile(commits, scaConfigFileName) || hasUserModifiedConfFile(commits, scaConfigFileName));

        // Clearing the cache makes the repository settings load below read the changed files
        // instead of a cached copy.
        if (configFileChanged || configSASTCLIChanged || scaConfigFileChanged) {
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }
        // This invocation is for repo config
        integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence, "");

        // A FINISHED configuration check run is posted only when the repository config file
        // changed and the loader has not already created one.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated()) {
        scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers,
                integrationSettings.getRepositorySettings(),
                commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        // A package manager change clears the cache and reloads again, posting a FINISHED
        // configuration check run if none was created, even when no config file changed.
        if (hasUserChangedPackageManagerFiles(logContext, scmRepoIdentifiers, commits, integrationSettings.getRepositorySettings())) {
            logger.info(logContext, "Package manager files have changed, clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
            integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence, "");
            if (!integrationSettings.wasConfigCheckRunCreated()) {
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers,
                        integrationSettings.getRepositorySettings(),
                        commitId, ConfigurationChangeCheckRunType.FINISHED, null);
            }

            if (integrationSettings.shouldStopWorkFlow()) {
                return false;
            }
        }

        // Both fields come from the last settings object loaded, so a reload after a package
        // manager change replaces the earlier values.
        this.globalSettings = integrationSettings.getGlobalSettings();
        this.repoWsConf = integrationSettings.getRepositorySettings();
        return true;
    }
}
