/*
 * Decides whether a GitHub push webhook is acted on, then drives the follow-up work: routing IaC
 * result branches, housekeeping for configuration files, SAST, container labelling and the SCA
 * scan request, ending in check runs on the head commit. shouldHandleEvent runs the gates and, as
 * side effects, fills the instance fields installProp, ghAccessToken, globalSettings and
 * repoWsConf. handleEvent reads those fields, so it must run after a shouldHandleEvent that
 * returned true for the same payload on the same instance. The file-change helpers match the
 * added, removed and modified path lists of the pushed commits by suffix, and they feed both
 * settings-cache clearing and the config-file branch of handleEvent. When no scan is sent,
 * createNeutralCheckRuns reports a neutral result or one inherited from a base-branch commit.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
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
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsFile;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.OrganizationCapabilities;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;

import java.util.Arrays;
import java.util.List;

/**
 * Holds per-push state in mutable fields that shouldHandleEvent overwrites on every call, so
 * helpers such as isBaseBranch and getWsProject only give correct answers for the payload most
 * recently checked.
 */
public class PushEvent extends ScannableEvent {

    /**
     * Gap from dailyUsageLimit at which the scan-limit alert email is sent. With a limit of 20,
     * the email goes out when the push count equals 19, and only at that exact value because the
     * check is an equality.
     */
    private static final int SEND_EMAIL_SCAN_LIMIT_ALERT = 1;

    private static final String GITHUB_FREE_APPLICATION_ID_KEY = "github.free.application.id";
    private static final String GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE = "YOUR_GITHUB_APP_ID";
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY = "github.iac.scan.results.branch";
    private static final String GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE = "ws-iac-scan-results";

    /**
     * Read from config when the instance is built, with the default value used when the key is
     * absent.
     */
    private String freeGitAppId = config.getString(GITHUB_FREE_APPLICATION_ID_KEY, GITHUB_FREE_APPLICATION_ID_DEFAULT_VALUE);
    /**
     * Set by shouldHandleEvent from the installation id in the payload and reused by handleEvent
     * and every helper that needs the org token, app id or registration details.
     */
    private GitHubAppInstallationProperties installProp;
    /**
     * Obtained in shouldHandleEvent before validateConfig runs, because validateConfig and every
     * later SCM call use it to read the repository.
     */
    private String ghAccessToken;
    /**
     * Used as a prefix, not an exact name: handleEvent tests it with startsWith, so a branch named
     * this value plus any suffix also goes to the IaC manager.
     */
    private String iacScanResultsBranchName = config.getString(GITHUB_IAC_SCAN_RESULTS_BRANCH_KEY,
            GITHUB_IAC_SCAN_RESULTS_BRANCH_DEFAULT_VALUE);
    private IaCManager iaCManager;
    private SastManager sastManager;
    private ContainerManager containerManager;
    /**
     * Assigned together with repoWsConf, only when validateConfig completes without asking to
     * stop.
     */
    private GlobalSettings globalSettings;
    /**
     * Most of handleEvent, isBaseBranch and createNeutralCheckRuns dereference this, so they
     * depend on a prior successful validateConfig.
     */
    private RepositorySettings repoWsConf;
    private final ReachabilityManager reachabilityManager;
    private final LorleRixIdentifiersService lorleRixIdentifiersService;

    /**
     * The field initialisers for freeGitAppId and iacScanResultsBranchName run right after
     * super(ioc) and before these assignments, so they read config as the superclass left it. Each
     * manager is built from the same container, while the identifiers service is fetched from it.
     */
    public PushEvent(IocContainer ioc) {
        super(ioc);
        iaCManager = new IaCManager(ioc);
        sastManager = new SastManager(ioc);
        reachabilityManager = new ReachabilityManager(ioc);
        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
        containerManager = new ContainerManager(ioc);
    }

    /**
     * Returns true only when every gate passes, in this order: installation registered with
     * SUCCESS, at least one commit, repository, account and head commit present, integration
     * enabled for the org, branch not a configuration branch, configuration valid, and repository
     * not ignored. Each false return is logged, and on the way it stores installProp,
     * ghAccessToken and the settings fields.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext, "Start handling push event");

        // Tags later log lines for this push with the installation id, owner and repository name.
        updateLogContext(logContext, pushEvent);

        String ghInstallId = pushEvent.getInstallation().getId();
        installProp = getAppInstProp(ghInstallId);
        Repository repository = pushEvent.getRepository();
        // A missing installation record, or any registration status other than SUCCESS, ignores
        // the push before any remote settings are read.
        if (installProp == null || !RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus())) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended" +
                    " - push ignored");
            return false;
        }

        // A null or empty commit list ends handling here. handleEvent and the file-change helpers
        // iterate the commits, so this gate keeps them from running with nothing to inspect.
        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty()) {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        }

        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // validate Mend integration enabled for the organization
        WssEnvProperties envProp = getWsEnvProp(ghInstallId);
        // The environment URL and access token read here address the org integration check below.
        String wssToken = envProp.getWssAccessToken();
        String wssUrl = envProp.getEnvironmentUrl();
        if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, installProp.getWsOrgToken())) {
            logger.info(logContext, "Push hook blocked because Mend integration is disabled for the organization");
            return false;
        }

        // Matched by exact name, so only these two branch names are skipped; a push to
        // "lorlerix/configure-2" still passes this gate.
        if (pushEvent.getBranch().equals("lorlerix/configure") || pushEvent.getBranch().equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - push ignored");
            return false;
        }

        // initialize access token
        String ghAppId = installProp.getGitHubAppId();
        String secretName = installProp.getSecretName();
        // Fetched before validateConfig because the settings lookups there pass ghAccessToken to
        // read files from the repository.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);

        // validateConfig returns true to mean "stop", so a true result rejects the push. A false
        // result has also set globalSettings and repoWsConf for handleEvent and for
        // shouldIgnoreRepository below.
        if (validateConfig(logContext, pushEvent)) {
            return false;
        }

        // skip repositories that should be ignored
        if (shouldIgnoreRepository(logContext, repository, globalSettings)) {
            return false;
        }
        return true;
    }

    /**
     * Steps in order: IaC branch shortcut, config-file handling, project-token sync, optional
     * SAST, SCA gate, container labels, push-rule filter, then either a scan request with an
     * in-progress check run or neutral check runs. Several steps return early; each return skips
     * every step after it.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;

        Repository repository = pushEvent.getRepository();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        String owner = repository.getAccount().getName();
        String repoName = repository.getName();
        String commitId = pushEvent.getHeadCommit().getId();
        String defaultBranch = repository.getDefaultBranch();

        String ghInstallId = pushEvent.getInstallation().getId();
        String ghAppId = installProp.getGitHubAppId();
        String secretName = installProp.getSecretName();
        // Only EXISTING_WS_ORG registrations get the project-token sync below, and the flag is
        // carried into check-run data and the scan request.
        boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;

        List<Commit> commits = pushEvent.getCommits();
        String branch = pushEvent.getBranch();
        // Decided by the repository scan settings loaded in shouldHandleEvent, so it can differ
        // from a plain comparison with the default branch.
        boolean isBaseBranch = isBaseBranch(defaultBranch, branch);

        WssEnvProperties envProp = getWsEnvProp(ghInstallId);
        String wssToken = envProp.getWssAccessToken();
        String wssUrl = envProp.getEnvironmentUrl();

        // Pushes to the IaC scan results branch are handled by the IaC manager only
        if (branch.startsWith(iacScanResultsBranchName) && !pushEvent.getCommits().isEmpty()) {
            // Returns right after delegating, so no SAST, SCA or check-run logic runs for pushes
            // to that branch.
            iaCManager.handleIaCBranch(logContext, ghAccessToken, pushEvent, wssUrl, wssToken, repoWsConf, repository);
            return;
        }

        String repoConfigFileName = globalSettings.getRepoConfigFileName();
        ScmApplicationType scmApplicationType = getScmApplicationType(ghAppId);
        String userKey = userManager.getUserKey(logContext, wssUrl, wssToken, ghInstallId, null, false);
        String orgToken = installProp.getWsOrgToken();
        // Within this method the entitlement is only passed to validateMissingLorlerixFile.
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, "", orgToken);

        // Validate whether config file exist and create no file check run if needed
        if (repoWsConf.isFileExistsInRepository() && hasUserAddedConfFile(commits, repoConfigFileName)) {
            // Close all open pull request for .lorlerix file adding
            pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, ghAccessToken, scmRepoIdentifiers);

        } else if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf, scmApplicationType,
                defaultBranch, ghInstallId, isExistingUser, entitlement)) {
            // Reached when the config file is absent from the repository, or present but not added
            // in this push, and validateMissingLorlerixFile returned false. An added file instead
            // closes the open configuration pull requests and handling continues.
            logger.info(logContext, "No .lorlerix file found in repository - push ignored");
            return;
        }

        // Validate project token if necessary
        ScannerSettings scanSettings = repoWsConf.getScanSettings();
        String userProjectToken = scanSettings.getProjectToken();
        String accountId = repository.getAccount().getId();
        // Only existing organisations pushing to the default branch sync the project with the
        // token from the repository settings. A failed sync posts an INVALID_PROJECT_TOKEN check
        // run carrying the rejected token and returns, so neither SAST nor SCA runs for that push.
        if (isExistingUser && branch.equals(defaultBranch)) {
            boolean projectSyncSuccessful = projectManager.syncWsProjectWithUserSelectedToken(logContext, wssUrl, userKey, repository, null, orgToken,
                    userProjectToken, ghInstallId, accountId);
            if (!projectSyncSuccessful) {
                CheckRunExtraData extraData = new CheckRunExtraData();
                extraData.setInvalidProjectToken(userProjectToken);
                extraData.setScmApplicationType(ScmApplicationType.LORLERIX_FOR_GITHUB_COM);
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, VulnerabilityCheckRunType.INVALID_PROJECT_TOKEN, extraData);
                return;
            }
        }

        // Computed once and reused by SAST, the reachability delay check and project creation.
        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);

        // SAST needs both the repository and global switch and the SAST settings' own base-branch
        // rule. The pushed branch is passed as both the branch and the base branch, to the scan
        // and to the check-run data.
        if (repoWsConf.isSastEnabled(repository, globalSettings) && repoWsConf.getSASTSettings().isBaseBranch(defaultBranch, branch)) {
            logger.info(logContext, "SAST scans enabled. Creating SAST check-run");
            SastCheckRunType checkRunType = performSastScan(logContext, installProp, repoWsConf, globalSettings, sastManager,

                    ghAccessToken, ghInstallId, repository, scmRepoIdentifiers, commitId, branch, branch, pushEvent.getHeadCommit().getUrl(), commits, customProductName, null);

            CheckRunExtraData data = new CheckRunExtraData();
            data.setBranchName(branch);
            data.setBaseBranchName(branch);
            CheckRun checkRun = scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunType, data);
            // Only an IN_PROGRESS result gets the follow-up check-run message, queued with the two
            // visibility delays. Any other result type is left as the check run created just
            // above.
            if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser, data,
                        checkRunType, messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
            }
        }

        // Skip the SCA flow when SCA scanning is not enabled
        boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wssToken, userKey, orgToken, repoWsConf.getScanSettings());
        // Every step after this point, container labelling included, runs only when SCA scanning
        // is enabled for the org and repository.
        if (!scanSca) {
            return;
        }

        // process container images:
        containerManager.createContainersLabels(logContext, ghAccessToken, wssUrl, userKey, repoWsConf, scmRepoIdentifiers, isBaseBranch, pushEvent.getCloneUrl(), repository.getId());

        // should scan according to push commits rules
        Pair<Boolean, BaseRule> filterPushResult = shouldScan(logContext, installProp, ghAccessToken, scmRepoIdentifiers.withBranch(branch),
                pushEvent.getBefore(), pushEvent.getCommits(), ghInstallId, repository, branch, repoWsConf, globalSettings);

        // A null filter result counts as "do not scan" and ends in the neutral-check-run branch at
        // the bottom.
        boolean isPushToScan = filterPushResult != null && filterPushResult.getKey();

        if (isPushToScan) {
            // process push flow and push scan request for agent.
            String shadowUserKey = getShadowUserKey(logContext, wssToken, wssUrl, installProp);
            String shadowOrgToken = getShadowOrgToken(installProp, envProp);
            String environmentId = envProp.getEnvironmentId();
            LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));

            // A delayed scan gets neutral check runs and returns before addToPushLimitCount, so
            // deferred pushes do not use up the daily push count.
            boolean delayScan = reachabilityManager.handleScanDelay(logContext, accountId, pushEvent, lorleRixIdentifiers,
                    customProductName, isBaseBranch, filterPushResult, repoWsConf, false);
            if (delayScan) {
                String pushLimit = getPushLimit(repoName, ghInstallId);
                String ruleName = getRuleName(filterPushResult);
                createNeutralCheckRuns(logContext, scmRepoIdentifiers, commitId, pushLimit, ruleName, isBaseBranch, ghAppId, ghInstallId,
                        secretName, isExistingUser);
                return;
            }

            // Counted only for pushes that will try to scan. With dailyUsageLimit 10, the alert
            // email goes out when this returns 9; any other value sends nothing.
            int pushCount = addToPushLimitCount(repoName, ghInstallId);
            if (pushCount == dailyUsageLimit - SEND_EMAIL_SCAN_LIMIT_ALERT) {
                emailService.sendScanLimitAlertEmailToUser(logContext, installProp.getRegistrationUserEmail(), owner, repoName, dailyUsageLimit);
            }
            // A null project stops the push before any check run exists, so nothing is left in
            // progress.
            Project wsProject = getWsProject(logContext, isBaseBranch, wssUrl, shadowUserKey, repoName, commitId, ghInstallId, shadowOrgToken, userKey, repository, accountId, defaultBranch, branch, customProductName);
            if (wsProject == null) {
                logger.error(logContext, "No project available, unable to create scan request - push ignored");
                return;
            }

            // Carries the project token, branch, base-branch and visibility flags used to render
            // the check run.
            CheckRunExtraData extraData = getCheckRunExtraData(repository, isExistingUser, branch, scmApplicationType, isBaseBranch, wsProject);
            // Created before the scan request so that its id travels with the request. On failure
            // below, this same check run is updated instead of a new one being created.
            CheckRun checkRun = createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, commitId, ghAppId, ghInstallId,
                    secretName, isExistingUser, extraData, repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS);
            String checkRunId = checkRun.getId();

            boolean success = false;
            // newScaScanLogicEnabled chooses between the connector request sent to the agent and
            // createScaScan. In the connector path, success is set as soon as request params
            // exist, before scanRequest is called.
            if (!newScaScanLogicEnabled) {
                ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject.getToken(),
                        isExistingUser, shadowOrgToken, shadowUserKey, isBaseBranch, checkRunId, repoWsConf, envProp, installProp, lorleRixIdentifiers);
                if (request != null) {
                    success = true;
                    // Which key submits the request depends on the base-branch flag, so base and
                    // non-base pushes can be sent under different users.
                    String tmpUserKey = scanManager.tmpUserKey(userKey, shadowUserKey, isBaseBranch);
                    wsAgentService.scanRequest(logContext, wssUrl, tmpUserKey, environmentId, request);
                }
            } else {
                // performing the scan with the new SCA scan logic
                success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, isBaseBranch, wsProject, checkRunId);
            }


            // On failure the in-progress check run becomes NEUTRAL with the rule name and the
            // current usage count. A neutral license check run is also created when license
            // violations are enabled.
            if (!success) {
                String pushLimit = null;
                PushLimit repoPushLimit = findRepoPushLimit(repoName, ghInstallId);
                if (repoPushLimit != null) {
                    pushLimit = repoPushLimit.getUsageCount().toString();
                }
                String ruleName = filterPushResult.getValue().getRuleName();
                CheckRunExtraData data = new CheckRunExtraData(ruleName, pushLimit);
                scmService.updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, checkRunId, VulnerabilityCheckRunType.NEUTRAL, data);
                if (scanSettings.isEnableLicenseViolations()) {
                    scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, LicenseCheckRunType.NEUTRAL, new CheckRunExtraData());
                }
                logger.error(logContext, "Unable to create scan request - push ignored");
            }
        } else {
            // Filtered-out pushes: the rule name and the push count may both be null here and are
            // passed on as such.
            String pushLimit = getPushLimit(repoName, ghInstallId);
            String ruleName = getRuleName(filterPushResult);
            createNeutralCheckRuns(logContext, scmRepoIdentifiers, commitId, pushLimit, ruleName, isBaseBranch, ghAppId, ghInstallId,
                    secretName, isExistingUser);
            logger.info(logContext, "Push event rules applied - push ignored");
        }
    }

    /**
     * Returns false without a remote call when the entitlement is null or lacks LLM. Otherwise the
     * answer comes from the organisation capabilities fetched from the service.
     */
    private boolean isLlmSnippetsEnabled(ScmLogContext logContext, OrganizationEntitlement entitlement, String wssUrl, String orgToken, String userKey) {
        boolean llmEntitlement = entitlement != null && entitlement.hasLLM();
        if (!llmEntitlement) {
            return false;
        }

        OrganizationCapabilities organizationCapabilities = wsOrgService.getOrganizationCapabilities(logContext, wssUrl, orgToken, userKey);
        boolean isEnableMLSnippetsInPlatform = wsOrgService.isEnableMLSnippetsInPlatform(organizationCapabilities);
        logger.debug(logContext, "LLM capabilities: " + organizationCapabilities + ", enableMLSnippetsInPlatform: " + isEnableMLSnippetsInPlatform);

        return isEnableMLSnippetsInPlatform;
    }

    /**
     * Non-base branches get a commit-scoped project under the shadow user and org token, which
     * also receives the license flag and full settings. Base branches get a branch project whose
     * name comes from getBranchNameForWsProject(defaultBranch, branch). Both read installProp and
     * repoWsConf from the fields.
     */
    private Project getWsProject(ScmLogContext logContext, boolean isBaseBranch, String wssUrl, String shadowUserKey, String repoName, String commitId, String ghInstallId, String shadowOrgToken, String userKey, Repository repository, String accountId, String defaultBranch, String branch, String customProductName) {
        Project wsProject;
        if (!isBaseBranch) {
            wsProject = projectManager.createWsCommitProject(logContext, wssUrl, shadowUserKey, repoName, commitId, ghInstallId, null, null, shadowOrgToken, installProp.getWsOrgToken(), userKey, ghAccessToken, null, repository, repoWsConf.getScanSettings().isEnableLicenseViolations(), repoWsConf, globalSettings);
        } else {
            wsProject = projectManager.createWsProject(logContext, wssUrl, installProp.getWsAdminEmail(), userKey, repository, ghInstallId, installProp.getWsOrgToken(), null, accountId, null,
                    repoWsConf.getScanSettings().getBranchNameForWsProject(defaultBranch, branch), branch, false, commitId, customProductName, repoWsConf);
        }
        return wsProject;
    }

    /**
     * Builds and sends an agent scan request flagged as LLM for the head commit, deriving again
     * from the payload the same identifiers handleEvent uses. The request has no check run id and
     * no check run is created, and it needs installProp, ghAccessToken, globalSettings and
     * repoWsConf already set.
     */
    private void sendLlmScanRequest(ScmLogContext logContext, WssEnvProperties envProp, Repository repository, PushPayload pushEvent, String wssToken) {
        logger.info(logContext, "Generating LLM scan request");
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        String wssUrl = envProp.getEnvironmentUrl();
        String shadowUserKey = getShadowUserKey(logContext, wssToken, wssUrl, installProp);
        String ghInstallId = pushEvent.getInstallation().getId();
        String userKey = userManager.getUserKey(logContext, wssUrl, wssToken, ghInstallId, null, false);
        String branch = pushEvent.getBranch();
        String defaultBranch = repository.getDefaultBranch();
        boolean isBaseBranch = isBaseBranch(defaultBranch, branch);
        String environmentId = envProp.getEnvironmentId();
        String commitId = pushEvent.getHeadCommit().getId();
        String shadowOrgToken = getShadowOrgToken(installProp, envProp);
        String accountId = repository.getAccount().getId();
        String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);
        boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
        LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));

        Project wsProject = getWsProject(logContext, isBaseBranch, wssUrl, shadowUserKey, repository.getName(), commitId, ghInstallId, shadowOrgToken, userKey, repository, accountId, defaultBranch, branch, customProductName);
        ConnectorSourceControlScanRequestParams request  = getRequestParamsWithLlmParams(logContext, envProp, repository, pushEvent, wssUrl, userKey, wsProject, isExistingUser, shadowOrgToken, shadowUserKey, isBaseBranch, null, lorleRixIdentifiers);
        String tmpUserKey = scanManager.tmpUserKey(userKey, shadowUserKey, isBaseBranch);
        wsAgentService.scanRequest(logContext, wssUrl, tmpUserKey, environmentId, request);
    }

    /**
     * Two projects are involved: wsProject supplies the token for the base request, while the
     * project looked up by repository id supplies the uuid and name for the LLM fields. The lookup
     * happens first, so its result is ready when the fields are set.
     */
    private ConnectorSourceControlScanRequestParams getRequestParamsWithLlmParams(ScmLogContext logContext, WssEnvProperties envProp, Repository repository, PushPayload pushEvent, String wssUrl, String userKey, Project wsProject, boolean isExistingUser, String shadowOrgToken, String shadowUserKey, boolean isBaseBranch, String checkRunId, LorleRixIdentifiers lorleRixIdentifiers) {
        Project project = projectManager.getProject(logContext, wssUrl, userKey, repository.getId(), null);

        ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, pushEvent, wsProject.getToken(),
                isExistingUser, shadowOrgToken, shadowUserKey, isBaseBranch, checkRunId, repoWsConf, envProp, installProp, lorleRixIdentifiers);

        setRequestLlmParams(pushEvent, request, project, lorleRixIdentifiers);

        return request;
    }

    /**
     * Overwrites fields on a request already built by createScanRequestParams: it marks the
     * request as LLM, sets the payload's before commit, the looked-up project's uuid and name, and
     * the admin email from the identifiers.
     */
    private void setRequestLlmParams(PushPayload pushEvent, ConnectorSourceControlScanRequestParams request, Project project, LorleRixIdentifiers lorleRixIdentifiers) {
        request.setLlmScan(true);
        request.setBeforeCommitId(pushEvent.getBefore());
        request.setProjectUuid(project.getUuid());
        request.setAdminEmail(lorleRixIdentifiers.getAdminEmail());
        request.setProjectName(project.getName());
    }

    /**
     * The public flag is the inverse of isPrivate, so a private repository gives repoPublic false.
     * The project token comes from the project just created or found.
     */
    private static CheckRunExtraData getCheckRunExtraData(Repository repository, boolean isExistingUser, String branch, ScmApplicationType scmApplicationType, boolean isBaseBranch, Project wsProject) {
        CheckRunExtraData extraData = new CheckRunExtraData(scmApplicationType);
        extraData.setExistingUser(isExistingUser);
        extraData.setBaseBranch(isBaseBranch);
        extraData.setRepoPublic(!repository.isPrivate());
        extraData.setProjectToken(wsProject.getToken());
        extraData.setBranchName(branch);
        return extraData;
    }

    /**
     * Base-branch status comes from the scan settings' shouldCreateWsProjectForBranch rule, so any
     * branch those settings mark for its own project counts, not only the default branch.
     */
    private boolean isBaseBranch(String defaultBranch, String branch) {
        ScannerSettings scanSettings = repoWsConf.getScanSettings();
        return scanSettings.shouldCreateWsProjectForBranch(defaultBranch, branch);
    }

    /**
     * Null when there is no filter result or the result holds no rule; callers pass that null into
     * the check-run data.
     */
    private static String getRuleName(Pair<Boolean, BaseRule> filterPushResult) {
        String ruleName = null;
        if (filterPushResult != null && filterPushResult.getValue() != null) {
            ruleName = filterPushResult.getValue().getRuleName();
        }
        return ruleName;
    }

    /**
     * Null when no usage record exists for this repository and installation; otherwise the usage
     * count as text, for example 7 becomes "7".
     */
    private String getPushLimit(String repoName, String ghInstallId) {
        String pushLimit = null;
        PushLimit repoPushLimit = findRepoPushLimit(repoName, ghInstallId);
        if (repoPushLimit != null) {
            pushLimit = repoPushLimit.getUsageCount().toString();
        }
        return pushLimit;
    }

    /**
     * For a non-base branch whose common commit with the base branches is more than one commit
     * behind, it reuses the base commit's last check run: an in-progress run is mirrored, and
     * completed FAILURE or SUCCESS results are copied separately for vulnerabilities and licenses.
     * A neutral run fills in for whichever kind was not created, with the license one only when
     * license violations are enabled.
     */
    protected void createNeutralCheckRuns(ScmLogContext logContext, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String pushLimit, String ruleName, boolean isBaseBranch, String ghAppId, String ghInstallId, String secretName, boolean isExistingUser) {
        CheckRunExtraData data = new CheckRunExtraData(ruleName, pushLimit);
        data.setDailyUsageLimit(Integer.toString(dailyUsageLimit));
        boolean createdCheckRun = false;
        boolean createdLicenseCheckRun = false;
        if (!isBaseBranch) {
            // The common commit is found against every configured base branch, and the pair's
            // value is cast to Commit.
            Commit commonCommitWithBaseBranch = (Commit) scmService.getCommonCommitWithBaseBranch(logContext, ghAccessToken, scmRepoIdentifiers, commitId, repoWsConf.getScanSettings().getBaseBranches()).getValue();
            // Requires behindBy above 1: a null value or 1 falls through to plain neutral runs,
            // while behindBy 3 triggers a lookup of the last check run on the common base commit.
            if (commonCommitWithBaseBranch != null && commonCommitWithBaseBranch.getBehindBy() != null && commonCommitWithBaseBranch.getBehindBy() > 1) {
                String baseBranchCommit = commonCommitWithBaseBranch.getId();
                CheckRun previousCheckRun = scmService.getLastCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, true, null, baseBranchCommit);
                CheckRun previousLicenseCheckRun = null;
                if (previousCheckRun != null && repoWsConf.getScanSettings().isEnableLicenseViolations()) {
                    // Searched on the previous run's head sha under one of two fixed names chosen
                    // by isUseLorleRixCheckNames, and only when a previous run exists and license
                    // violations are enabled.
                    previousLicenseCheckRun = scmService.getCheckRunByName(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, previousCheckRun.getHeadSha(),  repoWsConf.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check");
                }

                // A base run still in progress makes this commit in progress too and marks the
                // license run as handled, so no neutral license run follows even though none was
                // created here.
                if (previousCheckRun != null && previousCheckRun.getStatus() == CheckRunStatusType.IN_PROGRESS) {
                    data.setPreviousCheckRun(previousCheckRun);
                    createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, commitId, ghAppId, ghInstallId, secretName, isExistingUser, data, repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS);
                    createdCheckRun = true;
                    createdLicenseCheckRun = true;
                } else {
                    // Only completed runs concluded FAILURE or SUCCESS are copied; any other
                    // status or conclusion falls back to a neutral run below.
                    if (previousCheckRun != null && previousCheckRun.getStatus() == CheckRunStatusType.COMPLETED && Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS).contains(previousCheckRun.getConclusion())) {
                        logger.info(logContext, "Using prev check run status instead of creating a neutral check run");
                        data.setPreviousCheckRun(previousCheckRun);
                        scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdCheckRun = true;
                    }
                    if (previousLicenseCheckRun != null && previousLicenseCheckRun.getStatus() == CheckRunStatusType.COMPLETED && Arrays.asList(CheckRunConclusionType.FAILURE, CheckRunConclusionType.SUCCESS).contains(previousLicenseCheckRun.getConclusion())) {
                        logger.info(logContext, "Using prev license check run status instead of creating a neutral check run");
                        // data is shared across both runs: this overwrites previousCheckRun after
                        // the vulnerability run was already created from it, so the two blocks
                        // must stay in this order.
                        data.setPreviousCheckRun(previousLicenseCheckRun);
                        scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, LicenseCheckRunType.PREV_CHECK_RUN_STATUS, data);
                        createdLicenseCheckRun = true;
                    }
                }
            }
        }

        // Fallbacks for whichever kind got no in-progress or copied run, including every
        // base-branch push, which skips the lookup above.
        if (!createdCheckRun) {
            scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, VulnerabilityCheckRunType.NEUTRAL, data);
        }
        if (!createdLicenseCheckRun && repoWsConf.getScanSettings().isEnableLicenseViolations()) {
            scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, commitId, LicenseCheckRunType.NEUTRAL, new CheckRunExtraData());
        }
    }

    /**
     * Returns true to stop the workflow. It loads global settings, clears the repo settings cache
     * when a config file changed on the default branch, reloads integration settings, and repeats
     * the clear and reload when dependency-manager files changed. The settings fields are assigned
     * only on the final false return.
     */
    private boolean validateConfig(LogContext logContext, PushPayload pushEvent) {
        Repository repository = pushEvent.getRepository();
        String defaultBranch = repository.getDefaultBranch();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();

        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // Grab the global settings
        IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, false);
        // A stop here happens before any cache is cleared or settings are reloaded.
        if (integrationSettings.shouldStopWorkFlow()) {
            return true;
        }
        String repoConfigFileName = integrationSettings.getGlobalSettings().getRepoConfigFileName();

        List<Commit> commits = pushEvent.getCommits();
        // Config changes only count on the default branch. Because the *ConfFile helpers also
        // match ".lorlerix", a change to that file sets all three flags.
        boolean configSASTCLIChanged = branch.equals(defaultBranch)
                && (hasUserAddedConfFile(commits, ".mendsastcli-config.json") || hasUserDeletedConfFile(commits, ".mendsastcli-config.json")
                || hasUserModifiedConfFile(commits, ".mendsastcli-config.json"));
        boolean configFileChanged = branch.equals(defaultBranch)
                && (hasUserAddedConfFile(commits, repoConfigFileName) || hasUserDeletedConfFile(commits, repoConfigFileName)
                || hasUserModifiedConfFile(commits, repoConfigFileName));
        boolean scaConfigFileChanged = branch.equals(defaultBranch)
                && (hasUserAddedConfFile(commits, "lorlerix.config") || hasUserDeletedConfFile(commits, "lorlerix.config")
                || hasUserModifiedConfFile(commits, "lorlerix.config"));
        // One cache clear covers all three kinds of change, so the reload below reads fresh
        // settings instead of cached ones.
        if (configFileChanged || configSASTCLIChanged || scaConfigFileChanged) {
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
        }

        // Reloaded even when nothing changed, with validateConfigFileExistence passed through to
        // the settings manager.
        integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence, "");
        // Only a change to the repo config file (or to .lorlerix) produces the FINISHED
        // configuration check run, and only when the reload did not already create one, so the
        // same commit does not get two.
        if (configFileChanged && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, integrationSettings.getRepositorySettings(), commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }
        if (integrationSettings.shouldStopWorkFlow()) {
            return true;
        }

        // Runs after the stop check, with the reloaded repository settings supplying the
        // dependency-manager file list. A match clears the caches, reloads again and may create
        // its own configuration check run.
        if (hasUserChangedPackageManagerFiles(logContext, scmRepoIdentifiers, commits, integrationSettings.getRepositorySettings())) {
            logger.info(logContext, "Package manager files have changed, clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers);
            integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence, "");
            if (!integrationSettings.wasConfigCheckRunCreated()) {
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, integrationSettings.getRepositorySettings(), commitId, ConfigurationChangeCheckRunType.FINISHED, null);
            }
            if (integrationSettings.shouldStopWorkFlow()) {
                return true;
            }
        }

        // Set only on this path; on any true return above, the fields keep whatever an earlier
        // call left in them.
        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();
        return false;
    }

    /**
     * Always also matches ".lorlerix", whatever fileName is. Matching is by suffix, so
     * "a/b/.lorlerix" counts as an added ".lorlerix".
     */
    private boolean hasUserAddedConfFile(List<Commit> commits, String fileName) {
        return hasUserAddedFile(commits, fileName) || hasUserAddedFile(commits, ".lorlerix");
    }

    /**
     * Checks every listed file instead of stopping at the first match, so the content cache of
     * each changed file is cleared. Returns false when the settings list no files.
     */
    protected boolean hasUserChangedPackageManagerFiles(LogContext logContext, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, List<Commit> commits, RepositorySettings repoSettings) {
        List<DependencyManagerSettingsFile> settingFiles = repoSettings.getDependencyManagerSettingsFiles();
        if (settingFiles == null || settingFiles.isEmpty()) {
            return false;
        }
        boolean hasChanged = false;
        for (DependencyManagerSettingsFile settingFile : settingFiles) {
            String filePath = settingFile.getPath();
            if (hasUserAddedFile(commits, filePath) || hasUserModifiedFile(commits, filePath) || hasUserDeletedFile(commits, filePath)) {
                scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, filePath);
                hasChanged = true;
            }
        }
        return hasChanged;
    }

    /**
     * Suffix match over all commits: "pom.xml" also matches "mod/pom.xml" and "xpom.xml". A null
     * added list is skipped, and an empty commit list returns false.
     */
    protected boolean hasUserAddedFile(List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getAdded() != null) {
                for (String addedFile : commit.getAdded()) {
                    if (addedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like hasUserAddedConfFile, but over removed paths: a deleted ".lorlerix" counts whatever
     * fileName is.
     */
    private boolean hasUserDeletedConfFile(List<Commit> commits, String fileName) {
        return hasUserDeletedFile(commits, fileName) || hasUserDeletedFile(commits, ".lorlerix");
    }

    /**
     * Same suffix rule over each commit's removed list; commits whose removed list is null are
     * skipped.
     */
    protected boolean hasUserDeletedFile (List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getRemoved() != null) {
                for (String removedFile : commit.getRemoved()) {
                    if (removedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Like the added and deleted variants: a modified ".lorlerix" always counts, so editing it
     * marks every config kind as changed.
     */
    private boolean hasUserModifiedConfFile(List<Commit> commits, String fileName) {
        return hasUserModifiedFile(commits, fileName) || hasUserModifiedFile(commits, ".lorlerix");
    }

    /**
     * Same suffix rule over each commit's modified list, returning at the first match across all
     * commits.
     */
    protected boolean hasUserModifiedFile(List<Commit> commits, String fileName) {
        for (Commit commit : commits) {
            if (commit.getModified() != null) {
                for (String modifiedFile : commit.getModified()) {
                    if (modifiedFile.endsWith(fileName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the installation id, owner name and repository name straight from the payload, so
     * later log lines for this push carry them.
     */
    protected void updateLogContext(ScmLogContext logContext, PushPayload pushEvent) {
        logContext.setInstallationId(pushEvent.getInstallation().getId());
        logContext.setOwner(pushEvent.getRepository().getAccount().getName());
        logContext.setRepo(pushEvent.getRepository().getName());
    }

}
