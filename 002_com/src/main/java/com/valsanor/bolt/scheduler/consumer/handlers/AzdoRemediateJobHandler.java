/*
 * Triggers a remediate run for every repository reachable through every active Azure DevOps
 * integration. For each integration it gets an access token from the org token and lists the
 * collections. For each collection it checks the rate limit, lists the projects, then lists their
 * repositories and forwards one scan webhook per repository through RemediateManager. Counters of
 * collections, projects, repositories and rate-limited collections feed one summary log at the
 * end. The job returns SUCCESS once the loops finish, even when some integrations, collections or
 * repositories were skipped.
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

import java.util.List;

public class AzdoRemediateJobHandler extends ScheduledJobHandler {

    /**
     * This handler keeps its own logger, named for this class and built from the container's
     * LoggerFactory.
     */
    private Logger logger;
    private BoltDataService dataService;
    private ScmService scmService;
    private RemediateManager remediateManager;
    private RateLimitManager rateLimitManager;
    public AzdoRemediateJobHandler(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        this.logger = loggerFactory.getLogger(AzdoRemediateJobHandler.class);
        this.dataService = ioc.get(BoltDataService.class);
        this.scmService = ioc.get(ScmService.class);
        // The rate-limit and remediate managers are constructed per handler instance from the
        // container, not fetched from it.
        this.rateLimitManager = new RateLimitManager(ioc);
        this.remediateManager = new RemediateManager(ioc);
    }

    @Override
    public JobType getJobType() {
        return JobType.AZDO_REMEDIATE_JOB;
    }

    @Override
    public HandleMessageResults handleMessage(LogContext logContext, ScheduledJobMsg msg) {
        // An invalid message fails the job before any integration is read.
        if (!this.isValidMessage(logContext, msg)) {
            return HandleMessageResults.FAILED;
        }

        // collectionCount is raised before the rate-limit check, so it includes rate-limited
        // collections. For example, with 3 collections of which 1 is limited, the summary shows
        // collections: 3 and rate limited collections: 1.
        int rateLimitCollectionCount = 0;
        int collectionCount = 0;
        int projectCount = 0;
        int repoCount = 0;

        List<AzdoIntegrationProperties> integrations = dataService.getAllActiveAzdoIntegrations();
        logger.info(logContext, "Total integrations: " + integrations.size());
        for (AzdoIntegrationProperties integration : integrations) {
            String wsOrgToken =  integration.getWsOrgToken();
            String scmToken = scmService.getInstallationAccessToken(logContext, null, null, wsOrgToken);
            String azdoUserId = integration.getAzdoUserId();
            logger.info(logContext, "Getting collections for integration: " + azdoUserId);
            List<Installation> collections = scmService.getAllAppInstallations(logContext, azdoUserId, scmToken);
            // A null list skips only this integration, and the loop moves on to the next one
            // instead of failing the whole job.
            if (collections == null) {
                logger.error(logContext, "Failed to get AZDO collections list (PAT revoked/expired?). Skipping remediate jobs for this integration.");
                continue;
            }
            logger.info(logContext, "Total collections: " + collections.size() + ", integration: " + azdoUserId);
            for (Installation collection : collections) {
                ++collectionCount;
                String collectionName = collection.getName();
                String collectionId = collection.getId();
                // A RateLimitException skips just this collection and counts it. The remaining
                // collections and integrations still run.
                try {
                    rateLimitManager.validateRateLimit(logContext, scmToken, collectionId);
                } catch (RateLimitException ex) {
                    logger.warn(logContext, ex.getMessage());
                    ++rateLimitCollectionCount;
                    continue;
                }

                logger.info(logContext, "Getting projects for collection: " + collectionName);
                List<Account> integratedAzdoProjects = scmService.getInstallationAccounts(logContext, scmToken, collectionName);
                logger.info(logContext, "Total projects: " + integratedAzdoProjects.size() + ", collection: " + collectionName);
                for (Account azdoProject : integratedAzdoProjects) {
                    ++projectCount;
                    String ownerName = azdoProject.getName();
                    String ownerId = azdoProject.getId();
                    logger.info(logContext, "Getting repositories for project: " + ownerName + ", collection: " + collectionName);
                    // Repositories are addressed by the collection id together with the project
                    // name, not the project id.
                    List<Repository> integratedAzdoRepos = scmService.getAccountRepositories(logContext, scmToken, new ScmOwnerIdentifiers(collection.getId(), ownerName));
                    logger.info(logContext, "Total repositories: " + integratedAzdoRepos.size() + ", project: " + ownerName + ", collection: " + collectionName);
                    for (Repository azdoRepo : integratedAzdoRepos) {
                        ++repoCount;
                        String secretName;
                        try {
                            // The secret name is the SHA-1 checksum of the org token. If the
                            // checksum fails, this repository is skipped, although repoCount has
                            // already counted it.
                            secretName = ChecksumCalculator.calculateSha1(wsOrgToken);
                        } catch (Exception ex) {
                            logger.error(logContext, "Failed to calculate Mend org hash");
                            continue;
                        }
                        String repoName = azdoRepo.getName();
                        String repoId = azdoRepo.getId();
                        logger.info(logContext, "Triggering Remediate job for repo: " + ownerName + "/" + repoName + ", collection: " + collectionName);
                        // Each repository gets its own forward call. The call identifies the
                        // repository by project, repository and collection ids and names, plus the
                        // hashed org token and the integration's Azure DevOps user id.
                        remediateManager.forwardWsScanRepoWebhook(logContext, ownerId, ownerName, repoId, repoName, collectionId, collectionName, secretName, azdoUserId, true);
                    }
                }
            }
        }
        logger.info(logContext, "Finished triggering Remediate jobs for all integrated repos. Total integrations: "
                            + integrations.size() + ", collections: " + collectionCount + ", projects: " + projectCount
                            + ", repos: " + repoCount+ ", rate limited collections: " + rateLimitCollectionCount);
        return HandleMessageResults.SUCCESS;
    }
}
