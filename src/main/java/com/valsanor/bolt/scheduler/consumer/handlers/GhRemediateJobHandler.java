/*
 * Triggers remediate jobs per app installation supplied by the injected InstallationSource. For
 * each installation it resolves a secret name, using the installation's own or the configured
 * default. It then fetches an access token, validates the rate limit, lists the installation's
 * repositories and forwards a remediate webhook for each one. Failures are handled at three
 * levels. A null token or null repository list skips the installation without counting it. A
 * RateLimitException counts it as rate limited, and any other exception counts it as failed.
 * Exceptions on a single repository only increment failedRepoCount. One ScmLogContext is reused
 * and reset per installation.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.scheduler.consumer.installation.InstallationSource;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class GhRemediateJobHandler extends ScheduledJobHandler {
    private static final String GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY = "github.private.key";
    protected static final String GH_APPLICATION_ID = "gh.application.id";

    private Logger logger;
    private ScmService scmService;
    private RemediateManager remediateManager;
    private InstallationSource installationSource;
    private ConfigurationMgr config;
    private RateLimitManager rateLimitManager;
    /**
     * Default secret name read from config; handleMessage uses it only when an installation has a
     * blank secret name, and a local variable of the same name shadows it there.
     */
    private String secretName;

    /**
     * The installation source is passed in rather than taken from the container, so the caller
     * decides which installations are processed.
     */
    public GhRemediateJobHandler(IocContainer ioc, InstallationSource installationSource) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(GhRemediateJobHandler.class);
        scmService = ioc.get(ScmService.class);
        remediateManager = new RemediateManager(ioc);
        config = ioc.get(ConfigurationMgr.class);
        rateLimitManager = new RateLimitManager(ioc);
        this.installationSource = installationSource;
        secretName = config.getString(GITHUB_PRIVATE_KEY_CONTAINER_NAME_KEY);
    }

    @Override
    public JobType getJobType() {
        return JobType.GH_REMEDIATE_JOB;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext ctx, ScheduledJobMsg msg) {
        if (!isValidMessage(ctx, msg))
            return HandleMessageResults.FAILED;

        int repoCount = 0;
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(ctx.getLogContext());
        logContext.setEvent(getJobType().getValue());
        List<Installation> installations = installationSource.getAllActiveInstallations(logContext);
        logger.info(logContext, "Processing " + installations.size() + " installation(s)");

        int failedInstallationCount = 0;
        int rateLimitInstallationCount = 0;
        int failedRepoCount = 0;
        for (Installation installation : installations) {
            try {
                // Resets owner and repo so values from the previous installation do not leak into
                // this one's logs.
                logContext.setOwner(null);
                logContext.setRepo(null);
                logContext.setInstallationId(installation.getId());
                // try getting the secret name from the installation
                String secretName = installation.getSecretName();
                // if the installation has no secret name, use the default one
                if (StringUtils.isBlankOrWhitespace(secretName)) {
                    secretName = this.secretName;
                }
                // The token request uses the installation's app id together with the resolved
                // secret name.
                String token = scmService.getInstallationAccessToken(logContext, installation.getId(),
                        installation.getAppId(), secretName);
                // A null token skips the installation without increasing failedInstallationCount.
                if (token == null) {
                    logger.error(logContext, "Failed to get installation access token");
                    continue;
                }
                // validate that installation is not exceeding rate limit
                rateLimitManager.validateRateLimit(logContext, token, installation.getId());

                // The owner is first taken from the installation's account; below, it is
                // overwritten with the first repository's account name when one is present.
                if(installation.getAccount() != null) {
                    logContext.setOwner(installation.getAccount().getName());
                }
                logger.info(logContext, "Processing installation");

                List<Repository> repositories = scmService.getInstallationRepositories(logContext, token);
                // Only null is treated as a failure here; an empty list simply skips the loop and
                // still logs a total of 0.
                if (repositories == null) {
                    logger.error(logContext, "Failed to get installation repos");
                    continue;
                }

                if((!repositories.isEmpty()) && repositories.get(0).getAccount() != null) {
                    logContext.setOwner(repositories.get(0).getAccount().getName());
                }

                logger.info(logContext, "Total installation repos:" + repositories.size());
                for (Repository repository : repositories) {
                    try {
                        // Incremented before the forward call, so repos that fail are included in
                        // repoCount as well as in failedRepoCount.
                        repoCount++;
                        Account account = repository.getAccount();
                        logContext.setRepo(repository.getName());
                        logger.info(logContext, "Processing repo " + account.getName() + "/" + repository.getName());
                        // Passes the resolved secretName, which is the installation's own when
                        // set, otherwise the configured default.
                        remediateManager.forwardWsScanRepoWebhook(logContext, account.getId(), account.getName(),
                                repository.getId(), repository.getName(), null, installation.getId(), secretName,
                                null, true);
                    } catch (Exception ex) {
                        failedRepoCount++;
                        logger.error(logContext, "Failed to trigger remediate job");
                    }
                }
            } catch (RateLimitException ex) {
                logger.warn(logContext, ex.getMessage());
                rateLimitInstallationCount++;
            } catch (Exception ex) {
                failedInstallationCount++;
                logger.error(logContext, "Failed to process installation");
            }
        }

        // Clears the per-installation fields so the summary is not tagged with the last
        // installation, owner or repository.
        logContext.setInstallationId(null);
        logContext.setOwner(null);
        logContext.setRepo(null);
        logger.info(logContext, "Finished triggering Remediate jobs for all integrated repos. " +
                "Total installations: " + installations.size() + ", repos: " + repoCount +
                ", failed installations: " + failedInstallationCount +
                ", rate limited installations: " + rateLimitInstallationCount +
                ", failed repos: " + failedRepoCount);

        // SUCCESS is returned whatever the failure and rate-limit counts are.
        return HandleMessageResults.SUCCESS;
    }
}
