/*
 * Reacts to a repository deletion by clearing the global settings cache, but only when the deleted
 * repository's name matches the configuration repository name, compared case-insensitively.
 * Payloads without a repository or name are rejected with an error log.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.RepoCreatedPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.op.webhook.handler.events.ScmEventImpl;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LoggerFactory;

public class BbcDeleteRepoEvent extends ScmEventImpl {

    public BbcDeleteRepoEvent(IocContainer ioc) {
        super(ioc);
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        // Replaces the inherited logger with one bound to this class.
        this.logger = loggerFactory.getLogger(BbcDeleteRepoEvent.class);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {

        RepoCreatedPayload repoCreatedPayload = (RepoCreatedPayload) payload;
        Repository repository = repoCreatedPayload.getRepository();

        if (repository == null || repository.getName() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }

        // Any other repository name returns false, so deleting ordinary repositories is ignored.
        return repository.getName().equalsIgnoreCase(scmService.getConfigurationRepoName());

    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        RepoCreatedPayload repoCreatedPayload = (RepoCreatedPayload) payload;
        logger.warn("Config repo was deleted, deleting settings from cache!");
        // Only the global settings cache is cleared here; repo settings caches are left as they
        // are.
        scmService.clearGlobalSettingsCache(logContext, repoCreatedPayload.getScmRepoBranchIdentifiers());
    }

}
