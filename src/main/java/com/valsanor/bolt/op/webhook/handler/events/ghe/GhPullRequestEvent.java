/*
 * Handles GitHub Enterprise pull request webhooks in two phases. shouldHandleEvent fetches an
 * installation token, checks the rate limit, loads integration settings and stores the token and
 * settings in fields. handleEvent must run after it on the same instance, because it reads those
 * fields. handleEvent first runs an optional SAST scan for opened, reopened or synchronized pull
 * requests. It then either deletes the configuration branch once a configuration pull request from
 * this installation closes, or queues an SCA scan with check runs for a pull request from a fork.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.markdown.checkrun.LicenseCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.VulnerabilityCheckRunType;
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
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.json.JsonSerializer;
import com.valsanor.common.utils.StringUtils;

import java.util.Collections;
import java.util.List;

public class GhPullRequestEvent extends GhScannableEvent {

    /**
     * Delimiters around the JSON block that parsePullRequestExtraData looks for in a pull request
     * body.
     */
    private static final String EXTRA_DATA_OPENING_TAG = "<LORLERIX>";
    private static final String EXTRA_DATA_CLOSING_TAG = "</LORLERIX>";

    /**
     * Config key whose value is passed as the app id when requesting installation tokens and
     * check-run messages.
     */
    private static final String GH_APPLICATION_ID = "gh.application.id";

    private JsonSerializer jsonSerializer;

    /**
     * Set by shouldHandleEvent and read by handleEvent and shouldSASTScanPR, so a fresh instance
     * can't handle an event before shouldHandleEvent succeeds.
     */
    private String ghAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;
    private SastManager sastManager;


    /**
     * Each event instance builds its own SastManager and takes the shared JsonSerializer from the
     * container.
     */
    public GhPullRequestEvent(IocContainer ioc) {
        super(ioc);
        sastManager = new SastManager(ioc);
        jsonSerializer = ioc.get(JsonSerializer.class);
    }


    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {
        logger.info(logContext, "Start handling pull request event");
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        // The cast passes null through unchanged, so a missing payload is caught here and the
        // event is refused.
        if (pullRequestPayload == null) {
            logger.error(logContext, "Pull Request event payload is empty");
            return false;
        }

        Repository repository = pullRequestPayload.getRepository();
        String ghInstallId = pullRequestPayload.getInstallation().getId();
        String ghAppId = config.getString(GH_APPLICATION_ID);
        ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        // The rate limit is checked with the new token before any settings are fetched.
        validateRateLimit(logContext, ghAccessToken, ghInstallId);

        // determine whether to scan (commit) is based on the forked commit id and not on the merge commit
        String commitId = null;
        if (isPullRequestFromForkedRepo(pullRequestPayload)) {
            commitId = pullRequestPayload.getPullRequest().getHeadSha();
        }

        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();
        // commitId is still null for pull requests that aren't from a fork, so settings are read
        // from the branch in scmRepoIdentifiers rather than a specific commit.
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, validateConfigFileExistence);
        // On a stop, globalSettings and repoWsConf keep whatever they held before, so handleEvent
        // should not be called.
        if (integrationSettings.shouldStopWorkFlow()) {
            return false;
        }

        globalSettings = integrationSettings.getGlobalSettings();
        repoWsConf = integrationSettings.getRepositorySettings();

        // Returns true only when the settings allow the workflow and the repository is not on the
        // ignore list.
        return !shouldIgnoreRepository(logContext, repository, globalSettings);
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        Repository repository = pullRequestPayload.getRepository();
        String repoName = repository.getName();
        String owner = repository.getAccount().getName();

        // update logContext
        String ghInstallId = pullRequestPayload.getInstallation().getId();

        // Installation, owner and repo are recorded on the shared log context, so every later log
        // line for this event carries them.
        logContext.setInstallationId(ghInstallId);
        logContext.setOwner(owner);
        logContext.setRepo(repoName);

        String ghAppId = config.getString(GH_APPLICATION_ID);
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();

        String accountId = repository.getAccount().getId();
        // The lookup key joins the org token and the account id with an underscore; for example,
        // token "org1" and account "42" give "org1_42".
        String uniqueAccountId = wsOrgToken + "_" + accountId;
        LorleRixIdentifiers lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.multiOrgGetByAccount(owner, uniqueAccountId));
        String defaultBranch = repository.getDefaultBranch();
        String prBaseBranch = pullRequestPayload.getPullRequest().getBaseRef();
        String prHeadBranch = pullRequestPayload.getPullRequest().getHeadRef();

        String headSha = pullRequestPayload.getPullRequest().getHeadSha();
        // The head commit is fetched once here; it is used only later, as the single-commit list
        // for the fork scan rules.
        Commit commit = scmService.getLastCommit(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(headSha));
        // The SAST step runs on its own and does not end the method unless the configuration file
        // is missing; the check-run branches below still run after a scan.
        if (repoWsConf.isSastEnabled(repository, globalSettings)) {
            if (shouldSASTScanPR(prBaseBranch, defaultBranch, pullRequestPayload)) {
                // for pull request - verify that the configuration file exists
                OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
                // A false result returns from the whole method, so the closed-configuration and
                // fork SCA handling below are skipped as well.
                if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                        ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, defaultBranch, ghInstallId, entitlement)) {
                    logger.info(logContext, "No .lorlerix file found in repository - PR ignored");
                    return;
                }

                String customProductName = getCustomProductName(logContext, scmRepoIdentifiers, repository, globalSettings, ghAccessToken);
                List<Commit> commits = scmService.getPullRequestCommits(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(headSha), pullRequestPayload.getPullRequest().getNumber());
                String forkedPrId = null;

                // Normally the scan uses the PR head branch; for a fork that branch exists only in
                // the fork, so the base repository's default branch and the PR number are used.
                String branch = prHeadBranch;
                if (isPullRequestFromForkedRepo(pullRequestPayload)) {
                    forkedPrId = pullRequestPayload.getPullRequest().getNumber();
                    branch = pullRequestPayload.getRepository().getDefaultBranch();
                }

                // The returned type decides both the check run content and whether a follow-up
                // message is queued.
                SastCheckRunType checkRunType = performSastScan(logContext, lorleRixIdentifiers, repoWsConf, globalSettings, sastManager, ghAccessToken, ghInstallId, repository, scmRepoIdentifiers,
                        headSha, branch, prBaseBranch, pullRequestPayload.getPullRequest().getUrl(), commits, customProductName, forkedPrId);
                // The extra data carries the head and base branch names into the check run.
                CheckRunExtraData data = new CheckRunExtraData();
                data.setBranchName(prHeadBranch);
                data.setBaseBranchName(prBaseBranch);
                CheckRun checkRun = scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, checkRunType, data);
                // A delayed check-run message is queued only while the SAST scan is in progress; a
                // finished result gets no message.
                if (checkRunType == SastCheckRunType.IN_PROGRESS) {
                    projectManager.createCheckRunCreatedMsg(logContext, checkRun, scmRepoIdentifiers, headSha, ghAppId, ghInstallId, secretName, true,
                            data, checkRunType, messageVisibilityDelayInSeconds, prevCheckrunMessageVisibilityDelayInSeconds);
                }
            }
        }

        // Exactly one of three paths runs: log only when check runs are off, clean up a closed
        // configuration PR created by this installation, or run the fork SCA flow.
        if (repoWsConf.isVulnerabilityCheckRunDisabled()) {
            logger.info(logContext, "Check runs are disabled - pull request event ignored");
        } else if (ActionTypes.CLOSED.value().equals(pullRequestPayload.getAction()) && pullRequestPayload.getPullRequest() != null
                && pullRequestPayload.getPullRequest().getTitle() != null && pullRequestPayload.getPullRequest().getTitle().startsWith("Configure LorleRix ")
                && isPullRequestFromCurrentInstallation(logContext, pullRequestPayload.getPullRequest().getBody(), ghInstallId)) {

            // A non-null merge time means the PR was merged, not just closed, and only then is the
            // notification email sent.
            if (pullRequestPayload.getPullRequest().getMergedAt() != null) {
                orgManager.sendUserIssueNotEnableEmailIfNeeded(logContext, wsAdminEmail, ghAccessToken, scmRepoIdentifiers, ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, repoWsConf);
            }
            // The configuration branch is shared by every configuration PR, so it is deleted only
            // when none remain open.
            if (!scmService.isOpenConfigurationPullRequestsExist(logContext, ghAccessToken, scmRepoIdentifiers)) {
                logger.info(logContext, "Configuration pull request closed/merged - deleting configuration branch.");
                scmService.deleteConfigurationBranch(logContext, ghAccessToken, scmRepoIdentifiers);
            } else {
                logger.info(logContext, "Configuration pull request closed/merged, but other open configuration pull requests still exist.");
            }
        } else {
            // verify that pull request is from forked repository
            if (isPullRequestFromForkedRepo(pullRequestPayload)) {
                // for pull request - verify that the configuration file exists
                OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
                if (!validateMissingLorlerixFile(logContext, ghAccessToken, scmRepoIdentifiers, globalSettings, repoWsConf,
                        ScmApplicationType.LORLERIX_FOR_GITHUB_ENTERPRISE, defaultBranch, ghInstallId, entitlement)) {
                    logger.info(logContext, "No .lorlerix file found in repository - fork PR ignored");
                    return;
                }

                // The SCA scan for a fork happens only when the organization has SCA scanning on;
                // otherwise the fork PR gets no check run here.
                boolean scanSca = orgManager.isScanSca(logContext, wssUrl, wsUserKey, wsUserKey, wsOrgToken);
                if (scanSca) {
                    // check the scan rules for the pull request
                    boolean shouldScan = shouldScan(logContext, ghAccessToken, scmRepoIdentifiers.withBranch(headSha), pullRequestPayload.getBefore(), Collections.singletonList(commit),
                            ghInstallId, repository, pullRequestPayload.getPullRequest().getHeadRef(), repoWsConf, globalSettings);
                    if (!shouldScan) {
                        // Looks up the most recent check run for this head commit and PR number,
                        // so an earlier result can be reused.
                        CheckRun previousCheckRun = scmService.getLastCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, true, pullRequestPayload.getPullRequest().getNumber());

                        // Reuse happens only for a completed run that ended in failure or success.
                        // Any other status or conclusion falls through to a full scan despite the
                        // rules.
                        if (previousCheckRun != null && (previousCheckRun.getStatus() == CheckRunStatusType.COMPLETED) &&
                                (previousCheckRun.getConclusion() == CheckRunConclusionType.FAILURE ||
                                        previousCheckRun.getConclusion() == CheckRunConclusionType.SUCCESS)) {
                            logger.info(logContext, "Rules applied - forked pull request will not be scanned");

                            // The vulnerability check run is copied onto the current head commit
                            // as a previous-status run.
                            CheckRunExtraData data = new CheckRunExtraData();
                            data.setPreviousCheckRun(previousCheckRun);
                            scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, VulnerabilityCheckRunType.PREV_CHECK_RUN_STATUS, data);

                            // The license check name depends on the naming setting and is looked
                            // up at the earlier run's commit. The same data object is reused with
                            // the license run swapped in.
                            CheckRun previousLicenseCheckRun = scmService.getCheckRunByName(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, previousCheckRun.getHeadSha(),
                                    repoWsConf.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check");
                            if (previousLicenseCheckRun != null) {
                                data.setPreviousCheckRun(previousLicenseCheckRun);
                                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, LicenseCheckRunType.PREV_CHECK_RUN_STATUS, data);
                            }
                            return;
                        }

                        logger.info(logContext, "Rules applied - forked pull will be scanned only because previous check run could not be found");
                    }

                    logger.info(logContext, "Creating scan for PR from a fork." +
                            " PR action type: " + pullRequestPayload.getAction() +
                            ", originalRepo: " + repository.getFullName() +
                            ", forkedRepo: " + pullRequestPayload.getPullRequest().getHeadFullRepoName());

                    // checkRunId stays null when no check run could be created, and that null is
                    // passed on to the scan request and the later update.
                    String checkRunId = null;
                    CheckRun checkRun = createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, headSha, ghAppId,
                            ghInstallId, secretName, repoWsConf);
                    if (checkRun != null) {
                        checkRunId = checkRun.getId();
                    }

                    // create scan request to queue
                    if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
                        logger.error(logContext, "Failed to get Mend identifiers");
                        return;
                    } else if (StringUtils.isBlanks(lorleRixIdentifiers.getOrgToken(), lorleRixIdentifiers.getUserKey())) {
                        logger.error(logContext, "Unable to identify Mend org by gh account id: " + accountId + " - modified installation event ignored");
                        return;
                    }

                    // The project is created with the shadow org token and shadow user key; the
                    // real org token, user key and setup token are passed alongside.
                    String tempUserKey = lorleRixIdentifiers.getShadowUserKey();
                    String shadowOrgToken = lorleRixIdentifiers.getShadowOrgToken();
                    String orgToken = lorleRixIdentifiers.getOrgToken();
                    String userKey = lorleRixIdentifiers.getUserKey();
                    String envToken = lorleRixIdentifiers.getSetupOrgToken();

                    Project wsProject = projectManager.createWsCommitProject(logContext, wssUrl, tempUserKey, repoName, headSha, ghInstallId, null, owner,
                            shadowOrgToken, orgToken, userKey, ghAccessToken, envToken, repository, repoWsConf.getScanSettings().isEnableLicenseViolations(),
                            repoWsConf, globalSettings);

                    // In the older path, success means only that request parameters were built,
                    // and it is set before the request is sent. In the newer path, success is
                    // whatever createScaScan returns.
                    boolean success = false;
                    if (!newScaScanLogicEnabled) {
                        ConnectorSourceControlScanRequestParams request = createScanRequestParams(logContext, payload, wsProject,
                                tempUserKey, shadowOrgToken, checkRunId, repoWsConf, lorleRixIdentifiers.getSetupOrgToken());

                        if (request != null) {
                            success = true;
                            wsAgentService.scanRequest(logContext, wssUrl, tempUserKey, wsOrgToken, request);
                        }
                    } else {
                        success = createScaScan(logContext, payload, lorleRixIdentifiers, repoWsConf, false, wsProject, checkRunId);
                    }

                    // The check run is moved to in progress only once a scan request exists.
                    if (success) {
                        scmService.updateCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoWsConf, headSha, checkRunId, VulnerabilityCheckRunType.IN_PROGRESS, null);
                    } else {
                        logger.error(logContext, "Unable to create scan request - PR scan ignored");
                    }
                }
            }
        }
    }

    /**
     * Allows a SAST scan only if PR scanning is enabled, the PR is not a configuration PR, the
     * base branch qualifies and the action is opened, reopened or synchronize. It reads
     * repoWsConf, so shouldHandleEvent must have run first.
     */
    private boolean shouldSASTScanPR(String prBaseBranch, String defaultBranch, PullRequestPayload pullRequestPayload) {
        if (!repoWsConf.getSASTSettings().isScanPullRequests()) {
            return false;
        }
        // do not scan configuration pull requests
        if (pullRequestPayload.getPullRequest().getTitle() != null && pullRequestPayload.getPullRequest().getTitle().startsWith("Configure Mend")) {
            return false;
        }

        return repoWsConf.getSASTSettings().isBaseBranch(defaultBranch, prBaseBranch) &&
                (pullRequestPayload.getAction().equals(ActionTypes.OPENED.value()) ||
                        pullRequestPayload.getAction().equals(ActionTypes.REOPENED.value()) ||
                        pullRequestPayload.getAction().equals(ActionTypes.SYNCHRONIZE.value()));

    }


    /**
     * A PR counts as from a fork only for opened, reopened or synchronize actions with a non-blank
     * head SHA and head repo name. For example, with owner "acme", head "acme/app" is not a fork,
     * but "alice/app" and "acmecorp/app" are, because the prefix check includes the slash.
     */
    private boolean isPullRequestFromForkedRepo(PullRequestPayload pullRequestPayload) {
        String owner = pullRequestPayload.getRepository().getAccount().getName();
        PullRequest pullRequest = pullRequestPayload.getPullRequest();
        // head repo full name is "owner/repo"; compare the whole owner segment
        return (ActionTypes.OPENED.value().equals(pullRequestPayload.getAction()) ||
                ActionTypes.REOPENED.value().equals(pullRequestPayload.getAction()) ||
                ActionTypes.SYNCHRONIZE.value().equals(pullRequestPayload.getAction())) &&
                pullRequest != null && StringUtils.isNotBlanks(pullRequest.getHeadSha(), pullRequest.getHeadFullRepoName()) &&
                !pullRequest.getHeadFullRepoName().startsWith(owner + "/");
    }

    /**
     * Matches the installation id embedded in the PR body against the current one. A body with no
     * tags or bad JSON gives the placeholder id, which is compared the same way.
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
     * Reads the JSON between the first <LORLERIX> tag and the next </LORLERIX> tag that
     * follows it. For example, "text<LORLERIX>{"installationId":"7"}</LORLERIX>" yields
     * installation id "7". A missing tag or bad JSON yields a placeholder object rather than null,
     * so callers can always read getInstallationId.
     */
    private PullRequestExtraData parsePullRequestExtraData(ScmLogContext logContext, String pullRequestBody) {
        // This placeholder is the result when either tag is missing.
        PullRequestExtraData extraData = new PullRequestExtraData("");
        int startIndex = pullRequestBody.indexOf(EXTRA_DATA_OPENING_TAG);
        if (startIndex > -1) {
            int endIndex = pullRequestBody.indexOf(EXTRA_DATA_CLOSING_TAG, startIndex);
            if (endIndex > startIndex) {
                // The JSON starts right after the opening tag and stops before the closing tag.
                String extraDataJson = pullRequestBody.substring(startIndex + EXTRA_DATA_OPENING_TAG.length(), endIndex);

                try {
                    extraData = jsonSerializer.deserialize(extraDataJson, PullRequestExtraData.class);
                } catch (Exception ex) {
                    logger.error(logContext, "failed to parse pull request extra data from json: " + extraDataJson, ex);
                    // A failed parse falls back to a new placeholder instead of keeping a partial
                    // result.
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
     * Shape of the JSON embedded in a PR body; only the installation id is read.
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
     * The lowercase strings are matched exactly against the payload's action field through
     * value().
     */
    private enum ActionTypes {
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
            return action;
        }
    }
}
