/*
 * Reacts to a push on the configuration repository by fetching the changes between two commits as
 * one Commit and checking which known config files were added, modified or deleted. Changes to
 * global-config.json, repo-config.json or lorlerix.config clear the matching settings caches and
 * raise a flag. After settings are reloaded for the head commit, that flag leads to a
 * configuration-change check run unless loading already created one. Deleting either JSON file
 * re-initializes the config repo, while ignored-vulnerabilities.txt, migration.json and scan.json
 * are acted on only for pushes to the default branch. The services and credentials used here are
 * inherited fields, not declared in this class.
 */
package com.valsanor.bolt.op.webhook.handler.events.bb;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.Collections;
import java.util.List;

public class BbConfigRepoPushEvent extends BbPushEvent {

    public BbConfigRepoPushEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        // Every payload is accepted; all filtering by changed file happens inside handleEvent.
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // The cast expects a PushPayload; any other Model type throws ClassCastException before
        // anything is logged.
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext, "Start handling config repo push event");
        Repository repository = pushEvent.getRepository();
        repository.getName();
        repository.getAccount().getName();
        String fromCommitId = pushEvent.getHeadCommit().getId();
        // An empty commit list throws IndexOutOfBoundsException here, before any cache is touched.
        String toCommitId = pushEvent.getCommits().get(0).getId();
        String scmBranch = pushEvent.getBranch();
        String scmDefaultBranch = repository.getDefaultBranch();
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // The token is requested with all-null arguments and reused for every later SCM, config
        // and scan call in this method.
        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);
        Commit commit = scmService.getChanges(logContext, scmAccessToken, scmRepoBranchIdentifiers, fromCommitId, toCommitId);

        // The hasUser*File helpers take a list, so the single change set is wrapped in an
        // immutable one-element list.
        List<Commit> commits = Collections.singletonList(commit);
        // Any of the three config-file checks below sets this flag; it is read only after settings
        // are reloaded.
        boolean createConfigurationChangeCheckRun = false;

        if (hasUserAddedFile(commits, "global-config.json") || hasUserModifiedFile(commits,
                "global-config.json")) {
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            createConfigurationChangeCheckRun = true;
        }
        if (hasUserAddedFile(commits, "repo-config.json") || hasUserModifiedFile(commits,
                "repo-config.json")) {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }
        // Deleting lorlerix.config also clears the cache here. Deleting either JSON file is
        // handled further down by re-initializing the config repo instead.
        if (hasUserAddedFile(commits, "lorlerix.config") || hasUserModifiedFile(commits,
                "lorlerix.config") || hasUserDeletedFile(commits,
                "lorlerix.config")) {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }

        String commitId = pushEvent.getHeadCommit().getId();
        // Loading runs after the cache clears above, so the settings it returns are read after the
        // pushed files invalidated them; moving it earlier could return settings from before the
        // clear.
        IntegrationSettings integrationSettings =
                configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoBranchIdentifiers, commitId,
                        true, scmBranch);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // The wasConfigCheckRunCreated test keeps a second configuration-change check run from
        // being created for the same commit.
        if (createConfigurationChangeCheckRun && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId,
                    ConfigurationChangeCheckRunType.FINISHED, null);
        }

        //If mend.io app config file deleted - reset app configuration.
        if (hasUserDeletedFile(commits, "repo-config.json") || hasUserDeletedFile(commits, "global-config.json")) {
            orgManager.initializeConfigRepo(logContext, scmAccessToken, scmRepoBranchIdentifiers, repository.getCloneUrl(), true);
        }

        // Only pushes to the default branch count; for example branch "feature" with default
        // "main" yields false, and no cache is cleared whatever the file change.
        boolean ignoreVulnerabilitiesFileChanged = scmBranch.equals(scmDefaultBranch) &&
                        (hasUserAddedFile(commits, "ignored-vulnerabilities.txt") ||
                        hasUserDeletedFile(commits, "ignored-vulnerabilities.txt") ||
                        hasUserModifiedFile(commits, "ignored-vulnerabilities.txt"));
        if (ignoreVulnerabilitiesFileChanged) {
            //clean global settings cache
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            // Besides the settings cache, the cached contents of the file itself are dropped by
            // name.
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "ignored-vulnerabilities.txt");
        }

        // A migration runs only when migration.json is newly added; modifying or deleting it does
        // nothing.
        if (hasUserAddedFile(commits, "migration.json") && scmBranch.equals(scmDefaultBranch)) {
            configManager.migrate(logContext, scmAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId);
        }
        if ((hasUserAddedFile(commits, "scan.json") || hasUserModifiedFile(commits, "scan.json"))
                && scmBranch.equals(scmDefaultBranch)) {
            // The identifiers are built from the configured organization, shadow and admin
            // credentials.
            LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers(wsOrgToken, wsUserKey, shadowOrgToken, shadowUserKey, wsAdminEmail, wssUrl);
            scanManager.triggerManualScans(logContext, scmAccessToken, scmRepoBranchIdentifiers, commitId, lorleRixIdentifiers,
                    repoSettings, globalSettings, wsOrgToken, wsOrgToken, secretName);
        }
    }
}
