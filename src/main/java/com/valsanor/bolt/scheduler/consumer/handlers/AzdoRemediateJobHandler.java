/*
 * Fans out remediate jobs to the repositories of every active Azure DevOps integration. For each
 * integration it gets an access token by org token and lists the collections that token sees. It
 * checks the rate limit for each collection, then walks that collection's projects and their
 * repositories, forwarding one remediate webhook per repository through RemediateManager.
 * Integrations without a token or a collection list, and rate-limited collections, are skipped
 * rather than failing the job. After a valid message, the only return is SUCCESS once all loops
 * finish.
 */
package com.valsanor.bolt.scheduler.consumer.handlers;

import com.valsanor.bolt.dal.db.DataService.BoltDataService;
import com.valsanor.bolt.manager.RateLimitManager;
import com.valsanor.bolt.manager.RemediateManager;
import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.scheduler.JobType;
import com.valsanor.bolt.model.scheduler.ScheduledJobMsg;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.th.AzdoIntegrationProperties;
import com.valsanor.bolt.scheduler.consumer.ScheduledJobHandler;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.queue.HandleMessageResults;
import com.valsanor.common.utils.ChecksumCalculator;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class AzdoRemediateJobHandler extends ScheduledJobHandler {

    private Logger logger;
    private BoltDataService dataService;
    private ScmService scmService;
    private RemediateManager remediateManager;
    /**
     * Both managers are created with new against the same container, so each handler instance owns
     * its own RateLimitManager and RemediateManager.
     */
    private RateLimitManager rateLimitManager;
    
    public AzdoRemediateJobHandler(IocContainer ioc) {

        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoRemediateJobHandler.class);
        this.dataService = ioc.get(BoltDataService.class);
        this.scmService = ioc.get(ScmService.class);
        this.rateLimitManager = new RateLimitManager(ioc);
        this.remediateManager = new RemediateManager(ioc);
    }

    @Override
    public JobType getJobType() {

        return JobType.AZDO_REMEDIATE_JOB;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {

        if (!isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }
        // Job-wide tallies for the closing summary. They are never reset per integration, so they
        // sum across all integrations.
        int rateLimitCollectionCount = 0;
        int collectionCount = 0;
        int projectCount = 0;
        int repoCount = 0;

        // Get all organizations integrated with Bolt4Azdo
        List<AzdoIntegrationProperties> integrations =
                dataService.getAllActiveAzdoIntegrations();
        logger.info(logContext, "Total integrations: " + integrations.size());
        // Get integrated repos for each organization
        // and send remediate repo for each repo
        for (AzdoIntegrationProperties integration : integrations) {
            String wsOrgToken = integration.getWsOrgToken();
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null,
                    wsOrgToken);
            String azdoUserId = integration.getAzdoUserId();
            // A blank token skips only this integration. None of its collections, projects or
            // repos is counted.
            if (StringUtils.isBlankOrWhitespace(scmToken)) {
                logger.error(logContext,
                        "Failed to acquire access token. Skipping remediate jobs for integration: "
                                + azdoUserId);
                continue;
            }
            logger.info(logContext, "Getting collections for integration: " + azdoUserId);
            // Get collections integrated with AzDo
            List<Installation> collections =
                    scmService.getAllAppInstallations(logContext, azdoUserId, scmToken);
            if (collections == null) {
                // A null list means the call failed; skip this integration instead of failing below.
                logger.error(logContext,
                        "Failed to get AZDO collections list (PAT revoked/expired?). "
                                + "Skipping remediate jobs for this integration.");
                continue;
            }
            logger.info(logContext, "Total collections: " + collections.size()
                    + ", integration: " + azdoUserId);
            // Get accounts for each collection
            for (Installation collection : collections) {
                // Incremented before the rate-limit check, so a limited collection counts in both
                // totals. For example, 5 collections with 2 limited log "collections: 5" and "rate
                // limited collections: 2".
                collectionCount++;
                String collectionName = collection.getName();
                String collectionId = collection.getId();
                try {
                    // A rate limit is signalled by a thrown RateLimitException. That case logs a
                    // warning and moves on to the next collection of the same integration.
                    rateLimitManager.validateRateLimit(logContext, scmToken, collectionId);
                } catch (RateLimitException ex) {
                    logger.warn(logContext, ex.getMessage());
                    rateLimitCollectionCount += 1;
                    continue;
                }
                logger.info(logContext, "Getting projects for collection: " + collectionName);
                // Projects are looked up by the collection's name. The repository lookup below
                // instead identifies the collection by its id, paired with the project name.
                List<Account> integratedAzdoProjects = scmService.getInstallationAccounts(logContext,
                            scmToken, collectionName);
                logger.info(logContext, "Total projects: " + integratedAzdoProjects.size()
                        + ", collection: " + collectionName);
                // Get repos for each account
                for (Account azdoProject : integratedAzdoProjects) {
                    projectCount++;
                    String ownerName = azdoProject.getName();
                    String ownerId = azdoProject.getId();
                    // Get repos for each project
                    logger.info(logContext, "Getting repositories for project: " + ownerName
                            + ", collection: " + collectionName);
                    List<Repository> integratedAzdoRepos = scmService
                            .getAccountRepositories(logContext, scmToken, new ScmOwnerIdentifiers(
                                    collection.getId(), ownerName));
                    // The size calls here and above assume the project and repository lookups
                    // return lists. Unlike the collection lookup, they have no null check.
                    logger.info(logContext, "Total repositories: " + integratedAzdoRepos.size()
                            + ", project: " + ownerName
                            + ", collection: " + collectionName);
                    for (Repository azdoRepo : integratedAzdoRepos) {
                        repoCount++;
                        String secretName;
                        try {
                            // The secret name is the SHA-1 checksum of the org token, so it is the
                            // same for every repo of this integration. If the calculation throws,
                            // only this repo is skipped, but it has already been counted in
                            // repoCount.
                            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
                        } catch (Exception ex) {
                            logger.error(logContext, "Failed to calculate Mend org hash");
                            continue;
                        }
                        String repoName = azdoRepo.getName();
                        String repoId = azdoRepo.getId();
                        logger.info(logContext, "Triggering Remediate job for repo: " + ownerName
                                + "/" + repoName + ", collection: " + collectionName);
                        // The argument order matters: project id and name, repo id and name,
                        // collection id and name, secret name and integration user id, then the
                        // literal true and null. The last argument is the auth type, looked up by
                        // org token on each call.
                        remediateManager.forwardWsScanRepoWebhook(logContext,
                                ownerId, ownerName, repoId, repoName,
                                collectionId, collectionName, 
                                secretName, azdoUserId, true, null,
                                scmService.getScmAuthType(logContext, wsOrgToken));
                    }
                }
            }
        }
        // The integrations total counts every active integration returned, including those skipped
        // for a missing token or collection list.
        logger.info(logContext, "Finished triggering Remediate jobs for all integrated repos."
                + " Total integrations: "
                + integrations.size()
                + ", collections: " + collectionCount
                + ", projects: " + projectCount
                + ", repos: " + repoCount
                + ", rate limited collections: " + rateLimitCollectionCount);
        return HandleMessageResults.SUCCESS;
    }
}
