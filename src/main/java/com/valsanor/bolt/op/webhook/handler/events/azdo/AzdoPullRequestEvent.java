/*
 * Decides whether an Azure DevOps pull request webhook should be processed, then copies the latest
 * scan check runs onto the pull request's status. shouldHandleEvent runs a chain of filters:
 * configuration branches, identifiers, access token, rate limit, installation, forks, integration
 * settings, the config file and exclude patterns. Along the way it stores the identifiers, token
 * and settings in instance fields. handleEventWithStatus reads those fields, so shouldHandleEvent
 * must have returned true on the same instance first. The handler returns SUCCESS once no check is
 * in progress, and otherwise asks for a retry with a growing pause until the message passes the
 * queue age limit.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.CheckRunConclusionType;
import com.valsanor.bolt.model.gh.CheckRunStatusType;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PullRequestPayload;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

/**
 * Handles Azure DevOps pull request events.
 */
public class AzdoPullRequestEvent extends ScmEventImpl {

    private static final String MESSAGE_IN_QUEUE_LIMIT = "pr.message.in.queue.limit";
    /**
     * 2 * 60 * 60 * 1000 = 7,200,000 ms, which is two hours of queue waiting before in-progress
     * checks are given up.
     */
    private static final int MESSAGE_IN_QUEUE_LIMIT_DEFAULT = 2 * 60 * 60 * 1000;
    private static final String REPO_PATTERNS_TO_EXCLUDE_KEY = "bolt.repo.patterns.to.exclude";
    private static final String REPO_PATTERNS_TO_EXCLUDE_ENV_VAR_NAME = "MEND_REPO_PATTERNS_TO_EXCLUDE";
    private static final String REPO_PATTERNS_TO_EXCLUDE_PR_KEY = "bolt.repo.patterns.to.exclude.pr";
    private static final String REPO_PATTERNS_TO_EXCLUDE_PR_ENV_VAR_NAME = "MEND_REPO_PATTERNS_TO_EXCLUDE_PR";
    /**
     * Shared by all instances and filled by the first constructor that finds it null; it holds the
     * general and the PR-specific exclude patterns together.
     */
    private static List<Pattern> repoPatternsToIgnore = null;
    /**
     * This field and the three below are set during shouldHandleEvent and read later by
     * handleEventWithStatus.
     */
    private LorleRixIdentifiers lorleRixIdentifiers;
    private String scmAccessToken;
    private GlobalSettings globalSettings;
    private RepositorySettings repoWsConf;

    /**
     * Read once per instance and compared in milliseconds against the message's insertion date.
     */
    private int messageInQueueLimit = config.getInt(MESSAGE_IN_QUEUE_LIMIT, MESSAGE_IN_QUEUE_LIMIT_DEFAULT);

    public AzdoPullRequestEvent(IocContainer ioc) {
        super(ioc);
        // Later instances reuse the merged list, so configuration changes made after the first
        // construction are not picked up.
        if (repoPatternsToIgnore == null) {
            String patternsToExcludeStr = config.getString(REPO_PATTERNS_TO_EXCLUDE_KEY, null, REPO_PATTERNS_TO_EXCLUDE_ENV_VAR_NAME);
            String patternsToExcludePrStr = config.getString(REPO_PATTERNS_TO_EXCLUDE_PR_KEY, null, REPO_PATTERNS_TO_EXCLUDE_PR_ENV_VAR_NAME);
            List<Pattern> patternsToExclude = getRepositoryNamePatternsToExclude(patternsToExcludeStr);
            List<Pattern> patternsToExcludePr = getRepositoryNamePatternsToExclude(patternsToExcludePrStr);
            repoPatternsToIgnore = patternsToExclude;
            // The PR-specific patterns are appended to the general list, so a single list drives
            // shouldIgnoreRepo.
            repoPatternsToIgnore.addAll(patternsToExcludePr);
        }
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException {

        // Casting null succeeds, so a missing payload reaches the null check below instead of
        // failing here.
        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        logger.info(logContext, "Start handling pull request event");

        // check payload is not empty
        if (pullRequestPayload == null) {
            logger.error(logContext, "Pull Request event payload is empty");
            return false;
        }

        String branch = pullRequestPayload.getPullRequest().getHeadRef();
        // Matching is exact, so a pull request whose source is one of these two configuration
        // branches is dropped before any remote call.
        if (branch.equals("lorlerix/configure") || branch.equals("lorlerix/migrate-configuration")) {
            logger.info(logContext, "configuration branch - pull request event ignored");
            return false;
        }

        // Get org ID, repo/branch name, and installation ID from the payload
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();

        // add owner, repo and installation id to the context
        logContext.setOwner(scmRepoIdentifiers.getOwnerName());
        logContext.setRepo(scmRepoIdentifiers.getRepoName());
        String collectionId = scmRepoIdentifiers.getCollectionId();
        // The collection id doubles as the installation id in logs and is the key for the
        // identifier lookup, the rate limit check and the installation fetch below.
        logContext.setInstallationId(collectionId);

        // create LorleRix identifiers objects (for calls to WS backend)
        lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
        // ERROR mode is the identifier service's signal that the lookup failed, so nothing below
        // can run without org identifiers.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false;
        }

        // get the access token for the installation
        scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, lorleRixIdentifiers.getOrgToken());
        // A blank token means no usable PAT for the org token, so every later SCM call would fail.
        if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
            logger.error(logContext, "Failed to get the PAT - pull request event ignored");
            return false;
        }

        // validate rate limit
        validateRateLimit(logContext, scmAccessToken, collectionId);

        // Fetching the installation with the token doubles as a token check: a missing name is
        // read as an invalid PAT.
        Installation installation = scmService.getInstallation(logContext, scmAccessToken, collectionId);

        if (installation.getName() == null) {
            logger.error(logContext, "Invalid PAT - pull request ignored");
            return false;
        }
        //AzDo does not support forked pr's
        if (isPullRequestFromForkedRepo(pullRequestPayload)) {
            // A pull request counts as forked whenever the payload carries a head repository full
            // name at all.
            logger.info(logContext, "Forked PRs are not supported - pull request event ignored");
            return false;
        }

        // collect installation settings, including repo config file
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, null, true);
        // stop if the integration settings say so
        if (integrationSettings.shouldStopWorkFlow()) {
            // No log here; the integration settings made the stop decision themselves.
            return false;
        }
        globalSettings = integrationSettings.getGlobalSettings();
        // get mend configuration
        repoWsConf = integrationSettings.getRepositorySettings();
        // check if check run disabled
        if (repoWsConf.isVulnerabilityCheckRunDisabled()) {
            logger.info(logContext, "Check runs are disabled - pull request event ignored");
            return false;
        }

        // check if Mend file found in the repo unless the config mode doesn't require one
        if (!repoWsConf.isFileExistsInRepository() && globalSettings.getRepoConfigMode() != RepoConfigMode.NO_LORLERIX_FILE) {
            // A repository without the config file is only processed when the global mode is
            // NO_LORLERIX_FILE.
            logger.info(logContext, "No .lorlerix file found in repository - pull request ignored");
            return false;
        }

        // check if Repo should be ignored
        if (shouldIgnoreRepo(logContext, scmRepoIdentifiers)) {
            logger.info(logContext, "Repository matches pattern to ignore - pull request ignored");
            return false;
        }
        // check if Repo should be ignored
        else if (shouldIgnoreRepository(logContext, pullRequestPayload.getRepository(), globalSettings)) {
            // This second ignore check uses the payload repository and global settings and does
            // its own logging.
            return false;
        }
        // Every filter passed, so the token, identifiers and settings fields are now populated for
        // handleEventWithStatus.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // The retry status is discarded on this path, so only handleEventWithStatus lets the queue
        // requeue the event.
        handleEventWithStatus(logContext, payload);
    }

    @Override
    public <T extends Model> HandleMessageResults handleEventWithStatus(ScmLogContext logContext, T payload) {

        PullRequestPayload pullRequestPayload = (PullRequestPayload) payload;
        // Get org ID, repo/branch name, and installation ID from the payload
        ScmRepoIdentifiers scmRepoIdentifiers = pullRequestPayload.getScmRepoBranchIdentifiers();

        // The PR number is passed to the check lookup and to each status update below.
        String prId = pullRequestPayload.getNumber();
        // Keys are the display check names. With a HashMap, the order in which the statuses are
        // posted is not fixed.
        Map<String, CheckRun> pullRequestCheckRuns = new HashMap<>();
        // vulnerability check
        CheckRun latestVulnerabilityCheckRun = this.scmService.getLastCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, null, true, prId);
        // No vulnerability check run exists yet, so an in-progress placeholder keeps the event
        // retrying until the scan creates one.
        if (latestVulnerabilityCheckRun == null) {
            latestVulnerabilityCheckRun = new CheckRun();
            latestVulnerabilityCheckRun.setStatus(CheckRunStatusType.IN_PROGRESS);
        }
        // The check name prefix follows the repository setting; the license check below uses the
        // same rule.
        pullRequestCheckRuns.put(repoWsConf.isUseLorleRixCheckNames() ? "LorleRix Security Check" : "Mend Security Check", latestVulnerabilityCheckRun);

        // licence check
        String headSha = latestVulnerabilityCheckRun.getHeadSha();
        // A license check is only reported when license violations are enabled in the scan
        // settings.
        if (repoWsConf.getScanSettings().isEnableLicenseViolations()) {
            CheckRun latestLicenseCheckRun = null;
            // With no head commit there is nothing to look up a license check by, so it stays in
            // progress and the event retries.
            if (StringUtils.isBlankOrWhitespace(headSha)) {
                latestLicenseCheckRun = new CheckRun();
                latestLicenseCheckRun.setStatus(CheckRunStatusType.IN_PROGRESS);
            } else {
                latestLicenseCheckRun = this.scmService.getCheckRunByName(logContext, scmAccessToken, scmRepoIdentifiers, repoWsConf, headSha,
                        repoWsConf.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check");
                if (latestLicenseCheckRun == null) {
                    latestLicenseCheckRun = new CheckRun();
                    // With no license run found: if the vulnerability run has no output, the
                    // license check is reported as completed and successful. If it has output, the
                    // license check stays in progress.
                    if (latestVulnerabilityCheckRun.getOutput() == null) {
                        latestLicenseCheckRun.setStatus(CheckRunStatusType.COMPLETED);
                        latestLicenseCheckRun.setConclusion(CheckRunConclusionType.SUCCESS);
                    } else {
                        latestLicenseCheckRun.setStatus(CheckRunStatusType.IN_PROGRESS);
                    }
                }
            }
            pullRequestCheckRuns.put(repoWsConf.isUseLorleRixCheckNames() ? "LorleRix License Check" : "Mend License Check", latestLicenseCheckRun);
        }
        // update configured check runs if the message waited too long in queue
        boolean isMessageToLong = isMessageTooLongInQueue(logContext, pullRequestPayload.getInsertionDate(), messageInQueueLimit);
        // Only in-progress checks become FAILED; completed ones keep their status. This leaves
        // nothing in progress, so the method returns SUCCESS and retries stop.
        if (isMessageToLong) {
            logger.error(logContext, "PR message waited too long in queue. PR Id: " + prId);
            pullRequestCheckRuns.values().forEach(checkRun -> {
                if(checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS){
                    checkRun.setStatus(CheckRunStatusType.FAILED);
                }
            });
        }

        // update pull request check run of all relevant checks
        AtomicBoolean isCheckRunInProgress = new AtomicBoolean(false);
        // Every check is posted, placeholders included. The AtomicBoolean is used because the
        // lambda cannot assign a local variable.
        pullRequestCheckRuns.forEach((checkRunType, checkRun) -> {
            if (checkRun.getStatus() == CheckRunStatusType.IN_PROGRESS) {
                isCheckRunInProgress.set(true);
            }
            this.scmService.updatePullRequestCheckStatus(logContext, scmAccessToken, scmRepoIdentifiers, prId, checkRun, checkRunType, repoWsConf);
        });
        //check if check run is still in progress and if to requeue pull request event
        if (!isCheckRunInProgress.get()) {
            logger.info(logContext, "Latest PR commit scan finished. PR Id: " + prId);
            return HandleMessageResults.SUCCESS;
        } else {
            logger.info(logContext, "Latest PR commit scan still running - retrying. PR Id: " + prId);
            // Any single in-progress check is enough to requeue the event with an increasing
            // pause.
            return HandleMessageResults.RETRY_AFTER_INCREASING_PAUSE;
        }
    }

    // true if the repository's full name matches one of the configured exclude patterns
    public boolean shouldIgnoreRepo(LogContext logContext, ScmRepoIdentifiers repoIdentifiers) {
        // find() matches anywhere in the name, so a pattern "sandbox" ignores "team/sandbox-api"
        // unless it is anchored.
        String repoCoordinates = repoIdentifiers.getFullName();
        if (repoPatternsToIgnore != null && !repoPatternsToIgnore.isEmpty()
                && StringUtils.isNotBlankOrWhitespace(repoCoordinates)) {
            for (Pattern pattern : repoPatternsToIgnore) {
                if (pattern.matcher(repoCoordinates).find()) {
                    logger.info(logContext, "Repository matches pattern to ignore: " + pattern.pattern());
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isPullRequestFromForkedRepo(PullRequestPayload pullRequestPayload) {
        // Only a null head repository name counts as a same-repository pull request.
        return pullRequestPayload.getPullRequest().getHeadFullRepoName() != null;
    }

    private boolean isMessageTooLongInQueue(LogContext logContext, Date insertionDate, int timeLimitInMs) {
        if (insertionDate != null) {
            // The waiting time in seconds is only logged; the decision below compares
            // milliseconds.
            long msgWaitingTime = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - insertionDate.getTime());
            logger.info(logContext, "Message is waiting " + msgWaitingTime + " seconds in queue");
            Date now = new Date();
            // For example, a message inserted three hours ago has waited 10,800,000 ms, which
            // exceeds the default 7,200,000, so it is treated as too long.
            return (now.getTime() - insertionDate.getTime() > timeLimitInMs);
        } else {
            // With no insertion date, the message is never considered too old, so retries continue
            // for as long as a check stays in progress.
            return false;
        }
    }
}
