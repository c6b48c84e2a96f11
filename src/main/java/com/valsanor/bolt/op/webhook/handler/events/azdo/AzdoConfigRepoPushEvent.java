/*
 * Handles pushes to a configuration repository. shouldHandleEvent checks the payload, resolves
 * identifiers and an access token and stores them in inherited fields. handleEvent reads those
 * fields, so it must only run after shouldHandleEvent has returned true. Based on which known
 * config files the commits touched, handleEvent clears caches and then either creates a
 * configuration-change check run or initializes missing config files. On the default branch it
 * also reacts to the ignored-vulnerabilities, migration and scan files.
 */
package com.valsanor.bolt.op.webhook.handler.events.azdo;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Installation;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

public class AzdoConfigRepoPushEvent extends AzdoPushEvent {

    public AzdoConfigRepoPushEvent(IocContainer ioc) {
        super(ioc);
    }

    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException{
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext,"Start handling config repo push event");
        updateLogContext(logContext, pushEvent);
        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        // A push with no commits is rejected before any service call is made.
        if (commits == null || commits.isEmpty()) {
            logger.info(logContext,"There are not Commits - push ignored");
            return false;
        }

        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext,"Unable to extract account and repo info - push ignored");
            return false;
        }
        // The installation id of the payload is used as the collection id for every later lookup.
        String collectionId = pushEvent.getInstallation().getId();
        lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.azdoByCollectionId(collectionId));
        // An ERROR mode stops handling before any token is requested.
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext,"Failed to get Mend identifiers");
            return false;
        }
        // The token comes from the org token of the resolved identifiers, and is kept in the field
        // that handleEvent later uses.
        scmAccessToken = scmService.getInstallationAccessToken(logContext, null, null, lorleRixIdentifiers.getOrgToken());
        if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
            logger.error(logContext,"Failed to acquire access token - push ignored");
            return false;
        }

        validateRateLimit(logContext, scmAccessToken, collectionId);

        Installation installation = scmService.getInstallation(logContext,scmAccessToken,collectionId);

        // A null installation name is treated as an invalid token; the installation object itself
        // is expected to be non-null.
        if (installation.getName() == null) {
            logger.error(logContext,"Invalid PAT - push ignored");
            return false;
        }

        // The payload is changed in place only after every check has passed.
        addCommitChangesToPayload(logContext, pushEvent);
        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        // Depends on the identifiers and token that shouldHandleEvent stored earlier.
        String wsOrgToken = lorleRixIdentifiers.getOrgToken();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        String defaultBranch = repository.getDefaultBranch();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        // The collection name is resolved and stored on the identifiers before the caches below
        // are cleared with them.
        String collectionName = scmService.getCollection(logContext, wsOrgToken, scmRepoIdentifiers.getCollectionId());
        scmRepoIdentifiers.setCollectionName(collectionName);
        // clear cached repo and owner data
        scmService.clearRepoCache(logContext, scmRepoIdentifiers);
        scmService.clearOwnerCache(logContext, scmRepoIdentifiers);

        // Becomes true when any of the three config files was added or modified, or when
        // lorlerix.config was deleted.
        boolean createConfigurationChangeCheckRun = false;
        if (hasUserAddedFile(commits, "global-config.json") || hasUserModifiedFile(commits, "global-config.json")) {
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "global-config.json");
            createConfigurationChangeCheckRun = true;
        }

        if (hasUserAddedFile(commits, "repo-config.json") || hasUserModifiedFile(commits, "repo-config.json")) {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "repo-config.json");
            createConfigurationChangeCheckRun = true;
        }

        // Unlike the two JSON configs, deleting lorlerix.config also invalidates the caches.
        if (hasUserAddedFile(commits, "lorlerix.config") || hasUserModifiedFile(commits, "lorlerix.config") ||
                hasUserDeletedFile(commits, "lorlerix.config")) {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "lorlerix.config");
            createConfigurationChangeCheckRun = true;
        }

        // Settings are loaded after the cache clears above, for the head commit on the pushed
        // branch.
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, true, branch);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        if (createConfigurationChangeCheckRun) {
            // No check run is created if loading the settings already created one.
            if (!integrationSettings.wasConfigCheckRunCreated()) {
                scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, ConfigurationChangeCheckRunType.FINISHED, null);
            }
        } else {
            // When no config file changed, both JSON files are read from the branch using one
            // params object whose path is switched. If either file's content is null, the config
            // repo is initialized.
            FileRequestParams fileRequestParams = new FileRequestParams(scmRepoIdentifiers, "global-config.json", branch);
            Pair<Boolean, String> globalConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);
            fileRequestParams.setPath("repo-config.json");
            Pair<Boolean, String> repoConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);
            if (globalConfig.getValue() == null || repoConfig.getValue() == null) {
                orgManager.initializeConfigRepo(logContext, scmAccessToken, scmRepoIdentifiers, repository.getCloneUrl(), true);
            }
        }

        // This only applies on the default branch; adding, deleting or modifying the file all
        // count.
        boolean ignoreVulnerabilitiesFileChanged = branch.equals(defaultBranch) &&
                (hasUserAddedFile(commits, "ignored-vulnerabilities.txt") || hasUserDeletedFile(commits, "ignored-vulnerabilities.txt")
                        || hasUserModifiedFile(commits, "ignored-vulnerabilities.txt"));
        if (ignoreVulnerabilitiesFileChanged) {
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "ignored-vulnerabilities.txt");
        }

        // Migration runs only when migration.json was added, not modified, on the default branch.
        // Its cached contents are cleared before migrate is called.
        if (hasUserAddedFile(commits, "migration.json") && branch.equals(defaultBranch)) {
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "migration.json");
            configManager.migrate(logContext,scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, null,null,wsOrgToken);
        }

        // Manual scans are triggered only when scan.json was added on the default branch, after
        // its cached contents are cleared.
        if (hasUserAddedFile(commits, "scan.json") && branch.equals(defaultBranch)) {
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "scan.json");
            scanManager.triggerManualScans(logContext, scmAccessToken, scmRepoIdentifiers, commitId, lorleRixIdentifiers, repoSettings, globalSettings, scmRepoIdentifiers.getCollectionId(), null,wsOrgToken);
        }
    }
}
