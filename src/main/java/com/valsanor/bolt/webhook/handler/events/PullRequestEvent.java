/*
 * Handles pull request webhook events for an app installation in two stages. shouldHandleEvent
 * checks the installation's registration, the organization's integration flag and the repository
 * settings, and stores the installation properties, access token and settings in fields.
 * handleEvent then reads those fields, so it must run only after shouldHandleEvent has returned
 * true for the same payload. handleEvent may start a SAST scan with a check run. It then either
 * cleans up after a closed configuration pull request or starts an SCA scan for a pull request
 * whose head comes from a fork. Dependency-update pull requests are logged and reported to a KPI
 * service along the way.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Label;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.ws.ConnectorSourceControlScanRequestParams;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.model.ws.ScmApplicationType;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class PullRequestEvent extends ScannableEvent {
    /**
     * Label that marks a dependency-update pull request as a security fix. For closed, reopened
     * and edited actions, logRemediatePR logs and reports the pull request only when this label is
     * present.
     */
    private static final String SECURITY_FIX_LABEL_NAME = "security fix";
    /**
     * Tags that wrap a JSON block in a pull request body. parsePullRequestExtraData reads the
     * installation id from between them.
     */
    private static final String EXTRA_DATA_OPENING_TAG = "<LORLERIX>";
    private static final String EXTRA_DATA_CLOSING_TAG = "</LORLERIX>";
    private JsonSerializer jsonSerializer;
    /**
     * These four fields are set by shouldHandleEvent and read by handleEvent, so they carry state
     * between the two calls on the same instance. The calls for one payload must not interleave
     * with the calls for another.
     */
    private GitHubAppInstallationProperties installProp;
    private String ghAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;
    /**
     * Created here from the container rather than fetched from it, and used only for the SAST scan
     * in handleEvent.
     */
    private SastManager sastManager;
    private final LorleRixIdentifiersService lorleRixIdentifiersService;

    public PullRequestEvent(IocContainer ioc) {
        super(ioc);
        sastManager = new SastManager(ioc);
        jsonSerializer = ioc.get(JsonSerializer.class);
        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    }

    /**
     * Action strings as they appear in the payload's action field. value() gives the string that
     * is compared against getAction().
     */
    public enum ActionTypes {
        CLOSED("closed"),
        OPENED("opened"),
        REOPENED("reopened"),
        EDITED("edited"),
        ASSIGNED("assigned"),
        UNASSIGNED("unassigned"),
        REVIEW_REQUESTED("review_requested"),
        REVIEW_REQUEST_REMOVED("review_request_removed"),
        READY_FOR_REVIEW("ready_for_review"),
        LABELED("labeled"),
        UNLABELED("unlabeled"),
        SYNCHRONIZE("synchronize"),
        LOCKED("locked"),
        UNLOCKED("unlocked");

        private String action;

        ActionTypes(String action) {
            this.action = action;
        }

        public String value() {
            return this.action;
        }
    }

    /**
     * Returns true only when all four checks pass: the installation is registered with status
     * SUCCESS, integration is enabled for its organization, the integration settings don't ask to
     * stop, and global settings don't ignore the repository. As side effects it fills the log
     * context and the installProp, ghAccessToken, globalSettings and repoWsConf fields, and logs
     * remediation pull requests.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        logger.info(logContext, "Start handling pull request event");
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        String ghInstallId = pullRequestPayload.getInstallation().getId();
        installProp = getAppInstProp(ghInstallId);
        Repository repository = pullRequestPayload.getRepository();
        String repoName = repository.getName();
        String owner = repository.getAccount().getName();
        // The log context is filled before the registration check so that the ignore message below
        // carries the installation, owner and repo.
        logContext.setInstallationId(ghInstallId);
        logContext.setOwner(owner);
        logContext.setRepo(repoName);
        // A null property set means the installation id is unknown. Any status other than SUCCESS
        // also stops handling.
        if (installProp == null || !RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus())) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - pull request ignored");
            return false;
        }

        WssEnvProperties envProp = getWsEnvProp(ghInstallId);
        String wssToken = envProp.getWssAccessToken();
        String wssUrl = envProp.getEnvironmentUrl();

        if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, installProp.getWsOrgToken())) {
            logger.info(logContext, "Pull Request hook blocked because Mend integration is disabled for the organization");
            return false;
        }

        // The token is fetched only after both checks pass, and it is kept for handleEvent.
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, installProp.getGitHubAppId(), installProp.getSecretName());

        // For a pull request from a fork, the head commit sha is passed so the settings lookup
        // targets that commit. For any other pull request, commitId stays null.
        String commitId = null;
        if (isPullRequestFromForkedRepo(pullRequestPayload)) {
            commitId = pullRequestPayload.getPullRequest().getHeadSha();
        }
        
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence);

        // Returning false here skips handleEvent, so globalSettings and repoWsConf are assigned
        // only on the paths that can reach it.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }
        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();

        // This runs before the ignore check, so remediation pull requests are logged and counted
        // even in ignored repositories.
        logRemediatePR(logContext, pullRequestPayload, wssUrl, wssToken, installProp.getWsOrgToken(), repoWsConf.getLeastVulnerablePackageSettings().isEnabled());

        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    /**
     * Relies on the fields set by shouldHandleEvent. The SAST part runs first, independent of the
     * later chain. After it, at most one of three outcomes follows: nothing when vulnerability
     * check runs are disabled, cleanup for a closed configuration pull request, or an SCA scan for
     * a pull request from a fork.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        Repository repository = pullRequestPayload.getRepository();
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();
        String repoName = repository.getName();
        String defaultBranch = repository.getDefaultBranch();
        String owner = repository.getAccount().getName();
        String ghInstallId = pullRequestPayload.getInstallation().getId();
        String ghAppId = installProp.getGitHubAppId();
        String secretName = installProp.getSecretName();

        WssEnvProperties envProp = getWsEnvProp(ghInstallId);
        boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
        String prBaseBranch = pullRequestPayload.getPullRequest().getBaseRef();
        String prHeadBranch = pullRequestPayload.getPullRequest().getHeadRef();
        String wssAdminEmail = installProp.getWsAdminEmail();
        // Falls back to the registration user's email when no admin email is set, and a blank
        // value counts as unset. The result decides whose user key is fetched.
        wssAdminEmail = StringUtils.isNotBlank(wssAdminEmail) ? wssAdminEmail : installProp.getRegistrationUserEmail();

        if (repoWsConf.isSastEnabled(repository, globalSettings) && shouldSASTScanPR(prBaseBranch, defaultBranch, pullRequestPayload)) {
            ScmApplicationType scmApplicationType = getScmApplicationType(ghAppId);
            String wssUrl = envProp.getEnvironmentUrl();
            String orgToken = installProp.getWsOrgToken();
            String userKey = wsUserService.getUserKeys(logContext, wssUrl, envProp.getWssAccessToken(), wssAdminEmail);
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, "", orgToken);
            // A false result ends the whole method, so the vulnerability check run part below is
            // skipped as well.
            if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf, scmApplicationType, defaultBranch, ghInstallId, isExistingUser, entitlement)) {
                logger.info(logContext, "No .lorlerix file found in repository - PR ignored");
                return;
            }
            String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);

            String headSha = pullRequestPayload.getPullRequest().getHeadSha();
            List<Commit> commits = scmService.getPullRequestCommits(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(headSha), pullRequestPayload.getPullRequest().getNumber());
            // For a fork, the scan gets the pull request number and the base repository's default
            // branch, since the head branch name exists only in the fork. For example, pull
            // request 7 from a fork's branch feature, in a repository whose default branch is
            // main, is scanned with branch main and forkedPrId 7.
            String forkedPrId = null;
            String branch = prHeadBranch;
            if (isPullRequestFromForkedRepo(pullRequestPayload)) {
                forkedPrId = pullRequestPayload.getPullRequest().getNumber();
                branch = pullRequestPayload.getRepository().getDefaultBranch();
            }
            SastCheckRunType checkRunType = performSastScan(logContext, installProp, repoWsConf, globalSettings, sastManager, ghAccessToken, ghInstallId, repository, scmRepoIdentifiers, headSha, branch,
                    prBaseBranch, pullRequestPayload.getPullRequest().getUrl(), commits, customProductName, forkedPrId);
            // The check run records the head branch name even for forks, where the scan used the
            // default branch instead.
            CheckRunExtraData data = new CheckRunExtraData();
            data.setBranchName(prHeadBranch);
            CheckRun checkRun = scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, checkRunType, data);
            // Only an in-progress check run gets a follow-up message, sent with the visibility
            // delays held by the base class. Other check run types get no message.
            if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, headSha, ghAppId, ghInstallId, secretName, isExistingUser, data, checkRunType, messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
            }
        }

        // Only the first matching branch of this chain runs. The configuration case needs the
        // closed action, a title starting with the configuration prefix, and an installation id in
        // the body equal to this installation's id. As a result, pull requests opened by an
        // earlier installation are left alone.
        if (repoWsConf.isVulnerabilityCheckRunDisabled()) {
            logger.info(logContext, "Check runs are disabled - pull request event ignored");
        } else if (ActionTypes.CLOSED.value().equals(pullRequestPayload.getAction()) && pullRequestPayload.getPullRequest() != null &&
                pullRequestPayload.getPullRequest().getTitle() != null &&
                pullRequestPayload.getPullRequest().getTitle().startsWith("Configure LorleRix ") &&
                isPullRequestFromCurrentInstallation(logContext, pullRequestPayload.getPullRequest().getBody(), ghInstallId)) {

            // config PR success create email issue closed
            if (pullRequestPayload.getPullRequest().getMergedAt() != null) {
                // For a merged configuration pull request, the org manager may email the
                // registration user, and it decides whether the email is needed.
                ScmApplicationType scmApplicationType = getScmApplicationType(ghAppId);
                orgManager.sendUserIssueNotEnableEmailIfNeeded(logContext, installProp.getRegistrationUserEmail(), ghAccessToken, scmRepoIdentifiers, scmApplicationType, repoWsConf);
            }

            // delete configuration branch only if no other config PR are opened
            if (!scmService.isOpenConfigurationPullRequestsExist(logContext, ghAccessToken, scmRepoIdentifiers)) {
                logger.info(logContext, "Configuration pull request closed/merged - deleting configuration branch.");
                scmService.deleteConfigurationBranch(logContext, ghAccessToken, scmRepoIdentifiers);
            } else {
                logger.info(logContext, "Configuration pull request closed/merged, but other open configuration pull requests still exist.");
            }
        } else if (isPullRequestFromForkedRepo(pullRequestPayload)) {
            // Reached only for opened, reopened or synchronize actions from a fork, because
            // isPullRequestFromForkedRepo checks the action too.
            String headSha = pullRequestPayload.getPullRequest().getHeadSha();
            ScmApplicationType scmApplicationType = getScmApplicationType(ghAppId);
            String wssUrl = envProp.getEnvironmentUrl();
            String environmentId = envProp.getEnvironmentId();
            String wssToken = envProp.getWssAccessToken();
            String orgToken = installProp.getWsOrgToken();
            String checkRunId = null;
            String userKey = wsUserService.getUserKeys(logContext, wssUrl, envProp.getWssAccessToken(), wssAdminEmail);
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, "", orgToken);
            if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf, scmApplicationType, defaultBranch, ghInstallId, isExistingUser, entitlement)) {
                logger.info(logContext, "No .lorlerix file found in repository - fork PR ignored");
                return;
            }

            // When the organization does not scan SCA, the fork pull request gets no check run at
            // all.
            boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wssToken, userKey, orgToken, repoWsConf.getScanSettings());
            if (scanSca) {
                // Only the head commit is checked against the rules, not the full commit list of
                // the pull request.
                Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(headSha));
                Pair<Boolean, BaseRule> shouldScanResult = shouldScan(logContext, installProp, ghAccessToken, scmRepoIdentifiers.withBranch(headSha), pullRequestPayload.getBefore(), Collections.singletonList(commit), ghInstallId, repository, pullRequestPayload.getPullRequest().getHeadRef(), repoWsConf, globalSettings);
                // A null result from the rules counts as do-not-scan.
                boolean shouldScan = shouldScanResult != null && shouldScanResult.getKey();

                if (!shouldScan) {
                    // The neutral check run shows which rule blocked the scan and, when the
                    // repository has a push limit, its current usage count, plus the daily limit.
                    // A rule name or limit that is absent stays null in the extra data.
                    String pushLimit = null;
                    PushLimit repoPushLimit = findRepoPushLimit(repoName, ghInstallId);
                    if (repoPushLimit != null) {
                        pushLimit = repoPushLimit.getUsageCount().toString();
                    }

                    String ruleName = null;
                    if (shouldScanResult != null && shouldScanResult.getValue() != null) {
                        ruleName = shouldScanResult.getValue().getRuleName();
                    }
                    CheckRunExtraData data = new CheckRunExtraData(ruleName, pushLimit);
                    data.setDailyUsageLimit(Integer.toString(this.dailyUsageLimit));
                    scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, VulnerabilityCheckRunType.NEUTRAL, data);
                    logger.info(logContext, "Rules applied - forked pull request will not be scanned (rule name: " + ruleName + ")");
                    return;
                }

                logger.info(logContext, "Creating scan for PR from a fork. PR action type: " + pullRequestPayload.getAction() + ", originalRepo: " + repository.getFullName() +
                        ", forkedRepo: " + pullRequestPayload.getPullRequest().getHeadFullRepoName());

                // The push is counted once the rules allow the scan, before the check run and scan
                // request are created. A request that fails later therefore still uses up a push.
                addToPushLimitCount(repoName, ghInstallId);

                CheckRunExtraData data = new CheckRunExtraData();
                data.setBranchName(prHeadBranch);
                data.setBaseBranchName(prBaseBranch);
                data.setPrId(pullRequestPayload.getPullRequest().getNumber());

                // A null check run leaves checkRunId null, and that null is then passed to the
                // scan request and to the update.
                CheckRun checkRun = createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, headSha, ghAppId, ghInstallId, secretName, isExistingUser, data, repoWsConf, VulnerabilityCheckRunType.IN_PROGRESS);
                if (checkRun != null) {
                    checkRunId = checkRun.getId();
                }

                // The project and scan run under a shadow user and shadow organization taken from
                // the installation. The real org token and user key are also passed when the
                // project is created.
                String shadowUserEmail = getShadowUser(installProp);
                String shadowUserKey = wsUserService.getUserKeys(logContext, wssUrl, wssToken, shadowUserEmail);
                String shadowOrgToken = getShadowOrgToken(installProp, envProp);

                Project wsProject = projectManager.createWsCommitProject(logContext, wssUrl, shadowUserKey, repoName, headSha, ghInstallId, null, owner, shadowOrgToken, orgToken, userKey,
                        ghAccessToken, null, repository, repoWsConf.getScanSettings().isEnableLicenseViolations(), repoWsConf, globalSettings);

                LorleRixIdentifiers lorleRixIdentifiers = lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
                boolean success = false;
                // On the old path, success is set once a request could be built and has been sent
                // to the agent service. On the new path, success is whatever createScaScan
                // returns.
                if (!newScaScanLogicEnabled) {
                    ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject.getToken(), isExistingUser, shadowOrgToken, shadowUserKey, false, checkRunId, repoWsConf, envProp, installProp, null);
                    if (request != null) {
                        wsAgentService.scanRequest(logContext, wssUrl, shadowUserKey, environmentId, request);
                        success = true;
                    }
                } else {
                    success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, false, wsProject, checkRunId);
                }

                // The check run is set to in progress again only after the scan was started. On
                // failure it keeps the state it was created with.
                if (success) {
                    scmService.updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, null);
                } else {
                    logger.error(logContext, "Unable to create scan request - PR scan ignored");
                }
            }
        }
    }

    /**
     * Acts only on pull requests whose title starts with the dependency-update prefix. An opened
     * action is logged whatever the labels. Closed, reopened and edited actions are logged only
     * with the security fix label, and any other action returns before the KPI update. For
     * example, a closed, labelled, unmerged pull request logs "closed without merging" and then
     * updates the KPI.
     */
    private void logRemediatePR(LogContext logContext, PullRequestPayload pullRequestPayload, String wssUrl, String wssToken, String wsOrgToken, boolean lvpEnabled) {
        PullRequest pullRequest = pullRequestPayload.getPullRequest();
        if (pullRequest.getTitle().startsWith("Update dependency")) {
            boolean isSecurityFix = false;
            for (Label label : pullRequest.getLabels()) {
                if (SECURITY_FIX_LABEL_NAME.equals(label.getName())) {
                    isSecurityFix = true;
                    break;
                }
            }

            String logMessage;
            if (ActionTypes.OPENED.value().equals(pullRequestPayload.getAction())) {
                logMessage = "Remediate PR opened";
            } else if (isSecurityFix && ActionTypes.CLOSED.value().equals(pullRequestPayload.getAction())) {
                // A set merge time separates a merged close from a plain close.
                if (pullRequest.getMergedAt() != null) {
                    logMessage = "Remediate PR successfully merged";
                } else {
                    logMessage = "Remediate PR closed without merging";
                }
            } else if (isSecurityFix && ActionTypes.REOPENED.value().equals(pullRequestPayload.getAction())) {
                logMessage = "Remediate PR re-opened";
            } else if (isSecurityFix && ActionTypes.EDITED.value().equals(pullRequestPayload.getAction())) {
                logMessage = "Remediate PR edited";
            } else {
                return;
            }
            logMessage += ". Title: " + pullRequest.getTitle();

            logger.info(logContext, logMessage);

            kpiService.updatePullRequestKpi(logContext, wssUrl, wssToken, wsOrgToken, pullRequest, lvpEnabled);
        }
    }

    /**
     * True for opened, reopened or synchronize actions when the head sha and head repo name are
     * both non-blank and the head repo's full name does not start with the base owner plus a
     * slash. For example, with owner alpha, head repo beta/app gives true and alpha/app gives
     * false. The slash keeps alpha-labs/app from matching owner alpha.
     */
    private boolean isPullRequestFromForkedRepo(PullRequestPayload pullRequestPayload) {
        String owner = pullRequestPayload.getRepository().getAccount().getName();
        PullRequest pullRequest = pullRequestPayload.getPullRequest();

        return (ActionTypes.OPENED.value().equals(pullRequestPayload.getAction()) || ActionTypes.REOPENED.value().equals(pullRequestPayload.getAction()) ||
                ActionTypes.SYNCHRONIZE.value().equals(pullRequestPayload.getAction())) &&
                pullRequest != null && StringUtils.isNotBlanks(pullRequest.getHeadSha(), pullRequest.getHeadFullRepoName()) &&
                !pullRequest.getHeadFullRepoName().startsWith(owner + "/");
    }

    /**
     * Compares the installation id stored in the body's tagged JSON with the current one. A body
     * without the tags, or with JSON that fails to parse, yields an empty id, which matches only
     * an empty installation id.
     */
    private boolean isPullRequestFromCurrentInstallation(ScmLogContext logContext, String pullRequestBody, String installationId) {
        PullRequestExtraData extraData = parsePullRequestExtraData(logContext, pullRequestBody);
        if (extraData != null && extraData.getInstallationId() != null && extraData.getInstallationId().equals(installationId)) {
            logger.info(logContext, "pull request is from the same installation: " + extraData.getInstallationId());
            return true;
        }
        logger.info(logContext, "pull request is from earlier installation - ignored.");
        return false;
    }

    /**
     * Extracts the JSON between the two tags. For example,
     * "<LORLERIX>{"installationId":"42"}</LORLERIX>" yields installationId "42". This never
     * returns a failure value: a missing tag or bad JSON gives an object with an empty
     * installation id.
     */
    private PullRequestExtraData parsePullRequestExtraData(ScmLogContext logContext, String pullRequestBody) {
        PullRequestExtraData extraData = new PullRequestExtraData("");
        int startIndex = pullRequestBody.indexOf(EXTRA_DATA_OPENING_TAG);
        if (startIndex > -1) {
            // The closing tag is searched from the opening tag onward, so a closing tag earlier in
            // the body is ignored. The check below then fails only when no closing tag follows.
            int endIndex = pullRequestBody.indexOf(EXTRA_DATA_CLOSING_TAG, startIndex);
            if (endIndex > startIndex) {
                String extraDataJson = pullRequestBody.substring(startIndex + EXTRA_DATA_OPENING_TAG.length(), endIndex);
                try {
                    extraData = jsonSerializer.deserialize(extraDataJson, PullRequestExtraData.class);
                } catch (Exception ex) {
                    logger.error(logContext, "failed to parse pull request extra data from json: " + extraDataJson, ex);
                    // Resets to an empty id so that a parse error behaves like a missing tag.
                    extraData = new PullRequestExtraData("");
                }
            } else {
                logger.error(logContext, "extra data closing tag does not exist in pull request body: " + pullRequestBody);
            }
        } else {
            logger.error(logContext, "extra data opening tag does not exist in pull request body: " + pullRequestBody);
        }
        return extraData;
    }

    /**
     * Target type for the JSON deserialization. Its only field is the installation id read from
     * pull request bodies.
     */
    private class PullRequestExtraData {
        private String installationId;

        public PullRequestExtraData(String installationId) {
            this.installationId = installationId;
        }

        public String getInstallationId() {
            return installationId;
        }

        public void setInstallationId(String installationId) {
            this.installationId = installationId;
        }
    }

    /**
     * Requires four things: the SAST pull request setting, a title not starting with the
     * configuration prefix, a base branch accepted by isBaseBranch given the repository default,
     * and an opened, reopened or synchronize action. Label, edit and close events never trigger a
     * SAST scan.
     */
    private boolean shouldSASTScanPR(String prBaseBranch, String defaultBranch, PullRequestPayload pullRequestPayload) {
        if (!repoWsConf.getSASTSettings().isScanPullRequests()) {
            return false;
        }
        if (pullRequestPayload.getPullRequest().getTitle() != null &&
                pullRequestPayload.getPullRequest().getTitle().startsWith("Configure Mend")) {
            return false;
        }
        return repoWsConf.getSASTSettings().isBaseBranch(defaultBranch, prBaseBranch) &&
                (pullRequestPayload.getAction().equals(ActionTypes.OPENED.value()) ||
                        pullRequestPayload.getAction().equals(ActionTypes.REOPENED.value()) ||
                        pullRequestPayload.getAction().equals(ActionTypes.SYNCHRONIZE.value()));
    }
}
