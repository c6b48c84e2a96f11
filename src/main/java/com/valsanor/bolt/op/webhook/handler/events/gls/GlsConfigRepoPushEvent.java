/*
 * Handles a push to the configuration repository. It first checks the payload, the user's
 * authorisation, that the push has commits, and that the connected user can be linked; any failure
 * ends handling. Commits that add or modify the global or repo JSON config, or add, modify or
 * delete lorlerix.config, clear the matching settings cache and set one flag that asks for a
 * configuration-change check run. If none of them changed, the branch is probed for both JSON
 * files and the repo is initialised when either is missing. Settings for the head commit are then
 * loaded once and shared by the check run, migration and manual scan steps, which fire on specific
 * file changes.
 */
package com.valsanor.bolt.op.webhook.handler.events.gls;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.Pair;

import java.util.List;

public class GlsConfigRepoPushEvent extends GlsPushEvent {
    public GlsConfigRepoPushEvent(IocContainer iocContainer) {
        super(iocContainer);
    }

    /**
     * Accepts every payload; the real filtering is done by the early returns in handleEvent.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // The log context is updated before any check, so the early-return messages below are
        // logged with the repo and branch identifiers.
        updateLogContext(logContext, scmRepoBranchIdentifiers);

        Repository repository = pushEvent.getRepository();
        // The default branch, the clone URL and the head commit id are all read later, so a
        // payload without them cannot be handled.
        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return;
        }

        String scmBranch = pushEvent.getBranch();
        String scmDefaultBranch = repository.getDefaultBranch();

        String scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, null);

        if (!isUserAuthorised(logContext, scmAccessToken, scmRepoBranchIdentifiers)) {
            logger.debug(logContext, "User not authorised for repo - push ignored");
            return;
        }

        // With no commits there are no file changes to inspect, so every later step would have
        // nothing to react to.
        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty()) {
            logger.info(logContext, "There are no Commits - push ignored");
            return;
        }
        User connectedUser = scmService.getConnectedUser(logContext, scmAccessToken);

        // The cast-free call returns false when linking fails, and the push is dropped before any
        // cache is cleared or file is read.
        if (!(this.connectBoltToLorleRixApp(logContext, connectedUser.getId()))) {
            logger.error(logContext, "Failed to create Mend user or organization - push ignored.");
            return;
        }
        logger.info(logContext, "Start handling config repo push event");
        List<Commit> commits = pushEvent.getCommits();
        // Set by any of the three config-file checks below. It decides both whether the
        // missing-file probe runs and whether a finished check run is created.
        boolean createConfigurationChangeCheckRun = false;

        // Only additions and modifications count here. Deleting this file is handled further down
        // by re-initialising the config repo.
        if (this.hasUserAddedFile(commits, "global-config.json") ||
                this.hasUserModifiedFile(commits, "global-config.json")) {
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            createConfigurationChangeCheckRun = true;
        }

        if (this.hasUserAddedFile(commits, "repo-config.json") ||
                this.hasUserModifiedFile(commits, "repo-config.json")) {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            // Both this and the lorlerix.config branch clear the same repo settings cache, keyed
            // by the owner identifiers rather than by branch.
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }

        // Deleting lorlerix.config also counts as a change here. Deleting either JSON config
        // file is handled further down by re-initialising the repo instead.
        if (this.hasUserAddedFile(commits, "lorlerix.config") ||
                this.hasUserModifiedFile(commits, "lorlerix.config") ||
                this.hasUserDeletedFile(commits, "lorlerix.config")) {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }

        // Fetched once and reused by both initialisation calls and as the SAST flag for manual
        // scans.
        OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);

        // Runs only when no config file was touched. For example, a push that changes only a
        // README still checks that both JSON files exist on the pushed branch.
        if (!createConfigurationChangeCheckRun) {
            // in a case that global-config.json or repo-config.json is missing - create the files
            FileRequestParams fileRequestParams = new FileRequestParams(scmRepoBranchIdentifiers, "global-config.json", scmBranch);
            Pair<Boolean, String> globalConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);

            // The same request object is reused with only the path changed, so both reads target
            // the same repo and branch.
            fileRequestParams.setPath("repo-config.json");
            Pair<Boolean, String> repoConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);

            // A null content value for either file means it is missing, and one initialisation
            // call covers both.
            if (globalConfig.getValue() == null || repoConfig.getValue() == null) {
                orgManager.initializeConfigRepo(logContext, scmAccessToken, scmRepoBranchIdentifiers, repository.getCloneUrl(), true, entitlement);
            }
        }
        String commitId = pushEvent.getHeadCommit().getId();

        // This runs after the cache clearing above and uses the head commit id and the pushed
        // branch. The repo and global settings taken from it are reused by every later step.
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoBranchIdentifiers, commitId, true, scmBranch);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // The check run is skipped when the settings load reports that it already created one, so
        // a config change produces at most one check run here.
        if (createConfigurationChangeCheckRun && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, scmAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        // This counts only on the default branch, and any add, delete or modify of the file
        // triggers it. The global settings cache and the cached file contents are both cleared.
        boolean ignoreVulnerabilitiesFileChanged = scmBranch.equals(scmDefaultBranch) &&
                (this.hasUserAddedFile(commits, "ignored-vulnerabilities.txt") ||
                        this.hasUserDeletedFile(commits, "ignored-vulnerabilities.txt") ||
                        this.hasUserModifiedFile(commits, "ignored-vulnerabilities.txt"));
        if (ignoreVulnerabilitiesFileChanged) {
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "ignored-vulnerabilities.txt");
        }

        // Deleting either JSON config file re-initialises the repo, unlike the add and modify
        // cases above, which only clear caches.
        if (this.hasUserDeletedFile(commits, "repo-config.json") ||
                this.hasUserDeletedFile(commits, "global-config.json")) {
            orgManager.initializeConfigRepo(logContext, scmAccessToken, scmRepoBranchIdentifiers, repository.getCloneUrl(), true, entitlement);
        }
        // Adding migration.json starts a migration only on the default branch, using the repo
        // settings loaded above.
        if (this.hasUserAddedFile(commits, "migration.json") && scmBranch.equals(scmDefaultBranch)) {
            configManager.migrate(logContext, scmAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId);
        }
        // Adding scan.json on the default branch triggers manual scans of the head commit. The
        // identifiers are built from the handler's configured tokens and keys, with SAST enabled
        // according to the entitlement fetched earlier.
        if (this.hasUserAddedFile(commits, "scan.json") && scmBranch.equals(scmDefaultBranch)) {
            LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers(
                    wsOrgToken, wsUserKey, shadowOrgToken, shadowUserKey, wsAdminEmail, wssUrl);
            lorleRixIdentifiers.setServiceUserEmail(wsAdminEmail);
            lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());
            scanManager.triggerManualScans(logContext, scmAccessToken, scmRepoBranchIdentifiers, pushEvent.getHeadCommit().getId(),
                    lorleRixIdentifiers, repoSettings, globalSettings, wsOrgToken, wsOrgToken, secretName);
        }
    }
}
