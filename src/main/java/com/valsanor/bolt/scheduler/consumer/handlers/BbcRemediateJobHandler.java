/*
 * Triggers remediate jobs per active app installation returned by
 * getAllActiveBitbucketAppInstallations. For each installation it takes an access token keyed by
 * the client id and loads global settings for the account. If those settings signal a stop, it
 * skips the whole installation. Otherwise it lists the account's repositories, drops those that
 * RepoConfigurationManager says to ignore, and forwards a remediate webhook for each remaining
 * one, passing the installation's app key. No call is wrapped in a catch, so an exception from any
 * installation or repository ends handleMessage early and skips the summary log.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.manager.RepoConfigurationManager;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.th.BitbucketAppInstallationProperties;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;

import java.util.List;

public class BbcRemediateJobHandler extends ScheduledJobHandler {
    private Logger logger;
    private BoltDataService dataService;
    private ScmService scmService;
    private RemediateManager remediateManager;
    private RepoConfigurationManager configManager;


    public BbcRemediateJobHandler(IocContainer ioc) {
        super(ioc);

        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(BbcRemediateJobHandler.class);
        dataService = ioc.get(BoltDataService.class);
        scmService = ioc.get(ScmService.class);
        remediateManager = new RemediateManager(ioc);
        // RepoConfigurationManager supplies both the settings lookup and the per-repo ignore rule
        // used in handleMessage.
        configManager = new RepoConfigurationManager(ioc);
    }

    @Override
    public JobType getJobType() {
        return JobType.BBC_REMEDIATE_JOB;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {
        if (!isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }
        int repoCount = 0;
        int renovateJobs = 0;
        List<BitbucketAppInstallationProperties> integrations = dataService.getAllActiveBitbucketAppInstallations();
        logger.info(logContext, "Total integrations: " + integrations.size());
        for (BitbucketAppInstallationProperties integration : integrations) {
            // The client id acts as the installation id: it is used for the token request and is
            // also passed through to the webhook forward.
            String installationId = integration.getBbClientId();
            String accountName = integration.getBbAccountName();
            String appKey = integration.getBbAppKey();
            String scmAccessToken = scmService.getInstallationAccessToken(logContext, installationId, null, null);
            String accountId = integration.getBbAccountId();
            // Owner identifiers are built from the account id alone and reused for the settings
            // lookup and the repository listing.
            ScmOwnerIdentifiers scmOwnerIdentifiers = new ScmOwnerIdentifiers(accountId);
            IntegrationSettings integrationSettings = configManager.getGlobalSettings(logContext, scmAccessToken, scmOwnerIdentifiers);
            // When the settings signal a stop, the integration's repositories are never listed, so
            // they add nothing to repoCount.
            if (integrationSettings.shouldStopWorkFlow()) {
                logger.error(logContext, "Failed to get global settings for account: " + accountName + ", id: " + accountId);
                continue;
            }

            GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
            List<Repository> repos = scmService.getAccountRepositories(logContext, scmAccessToken, scmOwnerIdentifiers);
            for (Repository repo : repos) {
                // repoCount includes ignored repositories while renovateJobs counts only forwarded
                // ones; for example, 5 repositories with 2 ignored add 5 and 3.
                repoCount++;
                String repoId = repo.getId();
                String repoName = repo.getName();
                if (configManager.shouldIgnoreRepository(logContext, repo, globalSettings)) {
                    logger.info(logContext, "Ignoring repo: " + repoName +
                            " Account Name: " + accountName);
                    continue;
                }
                renovateJobs++;
                logger.info(logContext, "Triggering Remediate job for repo: " + repoName +
                        " Account Name: " + accountName);
                // Account id and name come from the repository, not the integration record, and
                // the app key is appended as an extra argument.
                remediateManager.forwardWsScanRepoWebhook(logContext, repo.getAccount().getId(),
                        repo.getAccount().getName(), repoId, repoName, null, installationId, null, null, true, appKey);
            }
        }
        logger.info(logContext,
                "Finished triggering Remediate jobs for all integrated repos. " +
                        "Total integrations: " + integrations.size() +
                        " Total Repositories for all integrations " + repoCount +
                        ", total renovate jobs: " + renovateJobs);
        // SUCCESS is returned even when some integrations were skipped for missing settings.
        return HandleMessageResults.SUCCESS;
    }

}
