/*
 * Triggers a remediate job for every integrated repository. It gets one API token by calling
 * getInstallationAccessToken with all-null identifiers, then fetches the full repository list with
 * that token. It then calls RemediateManager.forwardWsScanRepoWebhook once per repository. A
 * single ScmLogContext is reused throughout: its repo field changes on each iteration and is
 * cleared before the summary log. A failure on one repository is logged and the loop moves on to
 * the next.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.Pair;

import java.util.List;

public class BbRemediateJobHandler extends ScheduledJobHandler {
    private Logger logger;
    private ScmService scmService;
    private RemediateManager remediateManager;

    public BbRemediateJobHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(BbRemediateJobHandler.class);
        scmService = ioc.get(ScmService.class);
        // The RemediateManager is built here from the container rather than fetched from it, so
        // each handler instance has its own.
        remediateManager = new RemediateManager(ioc);
    }

    @Override
    public JobType getJobType() {
        return JobType.BB_REMEDIATE_JOB;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext ctx, ScheduledJobMsg msg) {
        if (!isValidMessage(ctx, msg))
            return HandleMessageResults.FAILED;

        int repoCount = 0;
        // Copies the incoming context and tags it with the job type value, so every log line below
        // carries the event.
        ScmLogContext logContext = new ScmLogContext();
        logContext.setLogContext(ctx.getLogContext());
        logContext.setEvent(getJobType().getValue());
        // No installation id, app id or secret name is passed; one token serves the whole
        // repository listing.
        String apiToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        // Only each pair's value, the Repository, is used below; the String key is ignored.
        List<Pair<String,Repository>> repositories = scmService.getAllIntegratedRepositories(logContext, apiToken, null);
        logger.info(logContext, "Total repos:" + repositories.size());
        for (Pair<String, Repository> repository : repositories) {
            // Counted before the forward call, so the total includes repositories whose trigger
            // failed.
            repoCount++;
            Account account = repository.getValue().getAccount();
            logContext.setRepo(repository.getValue().getName());
            logger.info(logContext, "Processing repo " + account.getName() + "/" + repository.getValue().getName());
            try {
                // The optional arguments are passed as null and the final flag as true for every
                // repository.
                remediateManager.forwardWsScanRepoWebhook(logContext, account.getId(), account.getName(),
                        repository.getValue().getId(), repository.getValue().getName(), null, null, null, null,
                        true);
            } catch (Exception ex) {
                // The catch lets the remaining repositories still be processed after one fails.
                logger.error(logContext, "Failed to trigger remediate job");
            }

        }
        // Clears the per-repo fields so the summary line is not tagged with the last repository.
        logContext.setInstallationId(null);
        logContext.setOwner(null);
        logContext.setRepo(null);
        logger.info(logContext, "Finished triggering Remediate jobs for all integrated repos. Total repositories: " + repoCount);
        // SUCCESS is returned regardless of how many triggers failed.
        return HandleMessageResults.SUCCESS;
    }
}
