/*
 * Template for a check run: createCheckRun runs fixed steps and subclasses supply the alert
 * filter, the comparison key, the resolved-alert form, the markdown type, the output file and an
 * extra step. The steps run in order: filter the branch alerts, filter the base alerts and diff
 * the two, store the remaining alerts on the extra data, run the subclass step, pick the type,
 * push the output file, then create or update the check run through ScmService. The
 * CheckRunExtraData passed in is the shared state every step writes to and the SCM call reads.
 */
package com.valsanor.bolt.utils;

import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.CheckRunMarkdownType;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates or updates the check run of one kind of alerts (vulnerabilities, licenses) after a scan.
 * When base-branch alerts are given (diff display mode on a feature branch), the check run shows
 * only the alerts new to the branch and lists the base-branch alerts the branch resolved. Alerts
 * are compared by the key the subclass builds. T is the form a resolved alert is kept in.
 */
public abstract class DiffCheckRunCreator<T> {

    /**
     * Named after DiffCheckRunCreator, not the subclass, so every subclass logs under the base
     * class name.
     */
    protected Logger logger;
    /**
     * Used for the check run calls, the output file push and the base commit lookup; subclasses
     * can use it too.
     */
    protected ScmService scmService;

    public DiffCheckRunCreator(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(DiffCheckRunCreator.class);
        this.scmService = ioc.get(ScmService.class);
    }

    /**
     * @param checkRunId               the check run to update; blank creates a new check run
     * @param baseBranchAlerts         alerts of the base branch project, or null when the check
     *                                 run is not shown as a diff
     * @param alerts                   alerts of the scanned branch (null counts as none)
     * @param ignoredAlerts            alerts ignored in the base branch project (may be null)
     * @param latestBaseBranchCheckRun the base branch check run compared with (may be null)
     * @return the created or updated check run, null when the SCM call failed
     */
    public CheckRun createCheckRun(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                   String commitId, String checkRunId, CheckRunExtraData checkRunExtraData,
                                   List<Alert> baseBranchAlerts, List<Alert> alerts, List<Alert> ignoredAlerts,
                                   CheckRun latestBaseBranchCheckRun, IntegrationSettings integrationSettings, Repository repo,
                                   String wssUrl, String wssUserKey, String orgToken) {
        // integrationSettings and checkRunExtraData must be non-null; both are dereferenced
        // without checks.
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();

        // The caller's list is not changed.
        List<Alert> branchAlerts = alerts == null ? new ArrayList<>() : new ArrayList<>(alerts);
        // Filtering runs before the diff, so hidden branch alerts are not among the branch keys: a
        // base alert matching only a hidden branch alert is listed as resolved.
        filterAlerts(logContext, branchAlerts, scmAccessToken, scmRepoIdentifiers, integrationSettings);

        // A null base list skips the diff: all filtered branch alerts are shown, and showDiff is
        // left as the caller set it.
        if (baseBranchAlerts != null) {
            // Base alerts get the same filter on a copy, so the caller's base list is not changed
            // either.
            List<Alert> baseAlerts = new ArrayList<>(baseBranchAlerts);
            filterAlerts(logContext, baseAlerts, scmAccessToken, scmRepoIdentifiers, integrationSettings);
            // Changes branchAlerts in place and adds to the extra data's resolved alerts.
            applyDiff(logContext, scmAccessToken, scmRepoIdentifiers, checkRunExtraData, branchAlerts, baseAlerts,
                    ignoredAlerts, latestBaseBranchCheckRun);
        }

        // Set before the subclass step and the output file, which both receive the extra data with
        // the alerts already stored.
        checkRunExtraData.setAlerts(branchAlerts);
        additionalLogicBeforeCheckRunCreation(logContext, integrationSettings, checkRunExtraData, branchAlerts,
                checkRunExtraData.isBaseBranch(), repo, wssUrl, wssUserKey, orgToken);

        // Chosen after the subclass step, which receives this same list object.
        CheckRunMarkdownType checkRunType = getCheckRunType(branchAlerts);

        FileRequestParams outputFile = createCheckRunOutputFile(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings,
                commitId, checkRunExtraData);
        // The file is pushed before the check run call, and a failed push only logs a warning; the
        // check run is still created or updated.
        if (outputFile != null) {
            pushCheckRunOutputFile(logContext, scmAccessToken, outputFile);
        }

        CheckRun checkRun;
        // A blank or whitespace id creates a new check run; otherwise the given one is updated.
        if (StringUtils.isBlankOrWhitespace(checkRunId)) {
            checkRun = scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId,
                    checkRunType, checkRunExtraData);
        } else {
            checkRun = scmService.updateCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId,
                    checkRunId, checkRunType, checkRunExtraData);
        }
        // A null from ScmService is logged and returned as is, so callers must handle null.
        if (checkRun == null) {
            logger.error(logContext, "Failed to create or update check run of type " + checkRunType + " for commit " + commitId);
        }
        return checkRun;
    }

    /**
     * Keeps in branchAlerts only the alerts the base branch does not have and did not ignore, and
     * records the base-branch alerts the branch no longer has as resolved (once per key).
     */
    private void applyDiff(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                           CheckRunExtraData checkRunExtraData, List<Alert> branchAlerts, List<Alert> baseAlerts,
                           List<Alert> ignoredAlerts, CheckRun latestBaseBranchCheckRun) {
        // Keys of the filtered branch alerts, taken before any are removed, so the resolved check
        // below sees the whole branch.
        Set<String> branchKeys = new HashSet<>();
        for (Alert alert : branchAlerts) {
            branchKeys.add(getAlertKey(alert));
        }

        Set<String> baseKeys = new HashSet<>();
        for (Alert baseAlert : baseAlerts) {
            String key = getAlertKey(baseAlert);
            // add returns false for a repeated key, so base duplicates are checked and counted
            // once. Example: branch keys {A, B, C}, base keys A, D, D and ignored C give D
            // resolved once, baseKeys {A, D}, and only B left to show.
            if (baseKeys.add(key) && !branchKeys.contains(key)) {
                checkRunExtraData.getResolvedAlerts().add(convertAlertToHiddenAlertData(baseAlert));
            }
        }

        // Ignored alerts only hide branch alerts; they do not affect the resolved alerts or the
        // base total.
        Set<String> ignoredKeys = new HashSet<>();
        if (ignoredAlerts != null) {
            for (Alert ignoredAlert : filterIgnoredAlerts(logContext, ignoredAlerts)) {
                ignoredKeys.add(getAlertKey(ignoredAlert));
            }
        }

        // Removes in place from the list createCheckRun later stores on the extra data.
        branchAlerts.removeIf(alert -> {
            String key = getAlertKey(alert);
            return baseKeys.contains(key) || ignoredKeys.contains(key);
        });

        checkRunExtraData.setShowDiff(true);
        // Counts distinct keys, so in the example above the total is 2, not 3.
        checkRunExtraData.setTotalAlertsInBaseBranch(baseKeys.size());
        // Without a base check run or its head sha, neither the base commit id nor its url is set.
        if (latestBaseBranchCheckRun != null && StringUtils.isNotBlankOrWhitespace(latestBaseBranchCheckRun.getHeadSha())) {
            String baseCommitId = latestBaseBranchCheckRun.getHeadSha();
            checkRunExtraData.setBaseBranchCommitId(baseCommitId);
            // An SCM lookup; a null commit leaves the url unset while the commit id is already
            // stored.
            Commit baseCommit = scmService.getCommit(logContext, scmAccessToken, scmRepoIdentifiers, baseCommitId);
            if (baseCommit != null) {
                checkRunExtraData.setBaseBranchCommitUrl(baseCommit.getUrl());
            }
        }
    }

    /**
     * Creates the output file, or updates it when it already exists on the branch.
     */
    private void pushCheckRunOutputFile(LogContext logContext, String scmAccessToken, FileRequestParams outputFile) {
        // The || short-circuits: updateFile is tried only when createFile returns false.
        boolean pushed = scmService.createFile(logContext, scmAccessToken, outputFile)
                || scmService.updateFile(logContext, scmAccessToken, outputFile);
        if (!pushed) {
            logger.warn(logContext, "Failed to push the check run output file");
        }
    }

    /**
     * The form a resolved alert is kept in with the check run.
     */
    protected abstract T convertAlertToHiddenAlertData(Alert alert);

    /**
     * The key two alerts are equal by when comparing a branch with its base branch.
     */
    protected abstract String getAlertKey(Alert existingAlert);

    /**
     * Removes from existingAlerts the alerts the check run does not show.
     */
    protected abstract void filterAlerts(LogContext logContext, List<Alert> existingAlerts, String scmAccessToken,
                                         ScmRepoIdentifiers scmRepoIdentifiers, IntegrationSettings integrationSettings);

    /**
     * The ignored alerts of this check run's kind.
     */
    protected abstract List<Alert> filterIgnoredAlerts(LogContext logContext, List<Alert> ignoredAlerts);

    /**
     * Receives the alerts to show, after filtering, the diff and the subclass step.
     */
    protected abstract CheckRunMarkdownType getCheckRunType(List<Alert> alerts);

    /**
     * A file to push to the branch with the check run, or null for none.
     */
    protected abstract FileRequestParams createCheckRunOutputFile(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                                  RepositorySettings repoSettings, String commitId, CheckRunExtraData extraData);

    /**
     * Runs after the alerts are stored on the extra data and before the type is chosen and the
     * file pushed; isBaseBranch is the extra data's own flag.
     */
    protected abstract void additionalLogicBeforeCheckRunCreation(LogContext logContext, IntegrationSettings integrationSettings,
                                                                  CheckRunExtraData checkRunExtraData, List<Alert> alerts, boolean isBaseBranch,
                                                                  Repository repo, String wssUrl, String wssUserKey, String orgToken);
}
