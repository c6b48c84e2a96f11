package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.ws.Alert;
import com.valsanor.bolt.utils.LicenseCheckRunCreator;
import com.valsanor.bolt.utils.VulnerabilityCheckRunCreator;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;

import java.util.List;

/**
 * Thin facade over the two check run creators; each instance builds its own creators from the
 * container rather than sharing them.
 */
public class CheckRunManager {

    private Logger logger;
    private VulnerabilityCheckRunCreator vulnerabilityCheckRunCreator;
    private LicenseCheckRunCreator licenseCheckRunCreator;


    /**
     * The logger factory must be registered in the container; both creators receive the same
     * container.
     */
    public CheckRunManager(IocContainer ioc) {
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(CheckRunManager.class);
        vulnerabilityCheckRunCreator = new VulnerabilityCheckRunCreator(ioc);
        licenseCheckRunCreator =  new LicenseCheckRunCreator(ioc);
    }

    /**
     * Update the vulnerability check run after publishing the scan results.
     * @param logContext the log context for logging
     * @param scmAccessToken the SCM access token
     * @param scmRepoIdentifiers the repository identifiers
     * @param commitId the commit ID
     * @param baseBranchAlerts the list of base branch alerts
     * @param wsIgnoredAlerts the list of ignored alerts
     * @param checkRunId the check run ID
     * @param checkRunExtraData the extra data for the check run
     * @param vulAlerts the list of vulnerability alerts
     * @param latestBaseBranchCheckRun the latest base branch check run
     * @param integrationSettings the integration settings
     */
    public void updateVulnerabilityCheckRunAfterPublishResults(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                               String commitId, List<Alert> baseBranchAlerts, List<Alert> wsIgnoredAlerts,
                                                               String checkRunId, CheckRunExtraData checkRunExtraData, List<Alert> vulAlerts,
                                                               CheckRun latestBaseBranchCheckRun, IntegrationSettings integrationSettings, Repository repo,
                                                               String wssUrl, String wssUserKey, String orgToken) {

        // The creator takes checkRunId before checkRunExtraData and the alerts as base branch,
        // vulnerability, then ignored, an order that differs from this method's parameters. Keep
        // the positions aligned when adding or moving arguments, since all three lists share one
        // type and a swap still compiles. Whatever the creator returns is discarded here.
        vulnerabilityCheckRunCreator.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, checkRunId,
                                           checkRunExtraData, baseBranchAlerts, vulAlerts, wsIgnoredAlerts,
                                           latestBaseBranchCheckRun, integrationSettings, repo, wssUrl, wssUserKey, orgToken);
    }

    /**
     * Update the license check run after publishing the scan results.
     * @param logContext the log context for logging
     * @param scmAccessToken the SCM access token
     * @param scmRepoIdentifiers the repository identifiers
     * @param commitId the commit ID
     * @param baseBranchAlerts the list of base branch alerts
     * @param wsIgnoredAlerts the list of ignored alerts
     * @param checkRunId the check run ID
     * @param checkRunExtraData the extra data for the check run
     * @param licenseAlerts the list of license alerts
     * @param latestBaseBranchCheckRun the latest base branch check run
     * @param integrationSettings the integration settings
     * @return the updated license check run
     */
    public CheckRun updateLicenseCheckRunAfterPublishResults(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
                                                             String commitId, List<Alert> baseBranchAlerts, List<Alert> wsIgnoredAlerts,
                                                             String checkRunId, CheckRunExtraData checkRunExtraData, List<Alert> licenseAlerts,
                                                             CheckRun latestBaseBranchCheckRun, IntegrationSettings integrationSettings, Repository repo,
                                                             String wssUrl, String wssUserKey, String orgToken) {
        // Same argument reordering as the vulnerability path, with license alerts in the middle
        // slot; unlike that path, the creator's CheckRun is handed back to the caller.
        return licenseCheckRunCreator.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, commitId, checkRunId,
                                           checkRunExtraData, baseBranchAlerts, licenseAlerts, wsIgnoredAlerts,
                                           latestBaseBranchCheckRun, integrationSettings, repo, wssUrl, wssUserKey, orgToken);
    }
}
