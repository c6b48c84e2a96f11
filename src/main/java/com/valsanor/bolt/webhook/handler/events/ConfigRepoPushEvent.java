/*
 * Reacts to a GitHub push to the configuration repository. It clears cached settings and file
 * contents for the files the commits touched, reloads the integration settings, and then acts on
 * specific file changes. shouldHandleEvent must run first on the same instance, because it loads
 * the installation and environment properties into fields that handleEvent reads later. It also
 * rejects pushes from installations whose registration has not succeeded, from organizations with
 * integration disabled, and payloads that lack commits, repository account or head commit.
 * handleEvent clears caches before fetching settings so the fetch sees the pushed content, posts a
 * finished configuration-change check run when needed, and then handles ignored vulnerabilities,
 * config deletion, migration and manual scans.
 */
package com.valsanor.bolt.webhook.handler.events;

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
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.model.th.RegistrationType;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.ws.OrganizationEntitlement;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.service.LorleRixIdentifiersService;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ConfigRepoPushEvent extends PushEvent {

    /**
     * Set by shouldHandleEvent and read in handleEvent for the organization token and admin email,
     * so an instance carries state from one event between the two calls.
     */
    private GitHubAppInstallationProperties installProp;

    /**
     * Also set by shouldHandleEvent. handleEvent reads its URL and access token without fetching
     * it again, so on an instance where shouldHandleEvent never passed this point the field is
     * still null.
     */
    private WssEnvProperties envProp;

    private final LorleRixIdentifiersService lorleRixIdentifiersService;

    public ConfigRepoPushEvent(IocContainer ioc) {
        super(ioc);
        lorleRixIdentifiersService = ioc.get(LorleRixIdentifiersService.class);
    }

    /**
     * Checks run in a fixed order and the first failure returns false: registration status, then
     * the organization integration flag, then a non-empty commit list, then presence of
     * repository, account and head commit. Because the integration check comes before the commit
     * checks, it is made even for a push with no commits.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T model) {
        PushPayload pushEvent = (PushPayload) model;
        String ghInstallId = pushEvent.getInstallation().getId();
        installProp = getAppInstProp(ghInstallId);
        // A missing record and any status other than SUCCESS are treated alike, so a push that
        // arrives while registration is still running is ignored.
        if (installProp == null || !RegistrationStatus.SUCCESS.equals(installProp.getRegistrationStatus())) {
            logger.info(logContext, "Installation " + ghInstallId + " does not exist or registration process has not ended - push ignored");
            return false;
        }
        // Loaded only after the registration check passes, so when an installation is rejected
        // envProp keeps whatever value an earlier call on this instance left in it.
        envProp = getWsEnvProp(ghInstallId);
        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        String wssToken = this.envProp.getWssAccessToken();
        String wssUrl = this.envProp.getEnvironmentUrl();
        if (!orgManager.isIntegrationEnabled(logContext, wssUrl, wssToken, installProp.getWsOrgToken())) {
            logger.info(logContext, "Config repo push event hook blocked because Mend integration is disabled for the organization");
            return false;
        }
        if (commits == null || commits.isEmpty()) {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        }
        // handleEvent dereferences the repository, its default branch and the head commit without
        // further checks, so it relies on this guard having rejected payloads without them.
        if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }
        return true;
    }

    /**
     * Each cache clear below is keyed on the file names touched by the pushed commits. The flag
     * collected here decides whether a check run is posted once the settings are reloaded.
     */
    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T model) {
        PushPayload pushEvent = (PushPayload) model;
        logger.info(logContext, "Start handling config repo push event");
        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        String ghInstallId = pushEvent.getInstallation().getId();
        // This local copy is re-read by installation id and shadows the field. The deletion branch
        // reads the registration type from it, while the entitlement and scan branches read the
        // field set by shouldHandleEvent.
        GitHubAppInstallationProperties installProp = getAppInstProp(ghInstallId);
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        // clear cache as needed
        boolean createConfigurationChangeCheckRun = false;
        // lorlerix.config reacts to add, modify and delete. For global-config.json and
        // repo-config.json only add and modify clear caches here; deleting either file is handled
        // further down by reinitializing the config repo.
        if (hasUserAddedFile(commits, "lorlerix.config") || hasUserModifiedFile(commits, "lorlerix.config") || hasUserDeletedFile(commits,
                "lorlerix.config")) {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            // Both the owner-level repo settings cache and the cached file text are cleared, so
            // the next settings fetch does not serve the pre-push content.
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "lorlerix.config");
            createConfigurationChangeCheckRun = true;
        }
        if (hasUserAddedFile(commits, "global-config.json") || hasUserModifiedFile(commits, "global-config.json")) {
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            // The global settings cache is cleared with the full repo-branch identifiers, whereas
            // the repo settings caches are cleared with only the owner identifiers.
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "global-config.json");
            createConfigurationChangeCheckRun = true;
        }
        if (hasUserAddedFile(commits, "repo-config.json") || hasUserModifiedFile(commits, "repo-config.json")) {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "repo-config.json");
            createConfigurationChangeCheckRun = true;
        }

        String ghAppId = installProp.getGitHubAppId();
        String secretName = installProp.getSecretName();
        // The installation token obtained here is used by every later GitHub-facing call in this
        // method, including the settings fetches, check runs, config repo initialization,
        // migration and scans.
        String ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        String defaultBranch = repository.getDefaultBranch();
        //get all resolved properties (relevant for this push event)
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoBranchIdentifiers, commitId, true,
                branch);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // The check run is posted only when one of the three config files changed and the settings
        // fetch did not already create one. A push that touches both lorlerix.config and
        // repo-config.json therefore yields at most one finished check run here.
        if (createConfigurationChangeCheckRun && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext, ghAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId,
                    ConfigurationChangeCheckRunType.FINISHED, null);
        }

        // After a package manager file change, the repo settings cache is cleared and the settings
        // are fetched again, replacing the repoSettings and globalSettings used by every later
        // step. Here a check run is posted whenever the reload did not create one, even if no
        // config file changed.
        if (hasUserChangedPackageManagerFiles(logContext, scmRepoBranchIdentifiers, commits, repoSettings)) {
            logger.info(logContext, "Package manager files have changed, clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoBranchIdentifiers.getScmOwnerIdentifiers());
            integrationSettings =
                    configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoBranchIdentifiers, commitId, true, branch);
            repoSettings = integrationSettings.getRepositorySettings();
            globalSettings = integrationSettings.getGlobalSettings();
            if (!integrationSettings.wasConfigCheckRunCreated()) {
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId,
                        ConfigurationChangeCheckRunType.FINISHED, null);
            }
        }

        boolean ignoreVulnerabilitiesFileChanged = false;
        // The ignore list is honoured only on the default branch. For example, adding, modifying
        // or deleting ignored-vulnerabilities.txt on a branch named feature leaves the flag false,
        // and no cache is cleared.
        if (branch.equals(defaultBranch) && (hasUserAddedFile(commits, "ignored-vulnerabilities.txt") || hasUserDeletedFile(commits,
                "ignored-vulnerabilities.txt") || hasUserModifiedFile(commits, "ignored-vulnerabilities.txt"))) {
            ignoreVulnerabilitiesFileChanged = true;
        }

        if (ignoreVulnerabilitiesFileChanged) {
            // These caches are cleared after the settings were already loaded, so the repoSettings
            // and globalSettings held by this call are not refreshed. The clear only affects later
            // fetches.
            scmService.clearGlobalSettingsCache(logContext, scmRepoBranchIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "ignored-vulnerabilities.txt");
        }

        String wssUrl = this.envProp.getEnvironmentUrl();
        String wssToken = this.envProp.getWssAccessToken();
        // The user key is resolved once and shared by the entitlement lookups in both branches
        // below.
        String userKey = userManager.getUserKey(logContext, wssUrl, wssToken, ghInstallId, null, false);

        // Deleting either settings file reinitializes the config repo on any branch, not only the
        // default one. isExistingUser is true only for the EXISTING_WS_ORG registration type.
        if (hasUserDeletedFile(commits, "repo-config.json") || hasUserDeletedFile(commits, "global-config.json")) {
            boolean isExistingUser = installProp.getRegistrationType() == RegistrationType.EXISTING_WS_ORG;
            OrganizationEntitlement entitlement =
                    orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, StringUtils.EMPTY, this.installProp.getWsOrgToken());
            orgManager.initializeConfigRepo(logContext, ghAccessToken, scmRepoBranchIdentifiers, repository.getCloneUrl(), isExistingUser, entitlement);
        }
        // Migration runs only when migration.json is added on the default branch; modifying the
        // file does not trigger it. The cached file text is cleared first so it is not served from
        // cache.
        if (hasUserAddedFile(commits, "migration.json") && branch.equals(defaultBranch)) {
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "migration.json");
            configManager.migrate(logContext, ghAccessToken, scmRepoBranchIdentifiers, repoSettings, commitId, ghInstallId, ghAppId, secretName);
        }
        // Adding scan.json on the default branch triggers manual scans. Before the call, the
        // identifiers are given the installation admin email and the SAST entitlement flag, and
        // they are passed on together with the settings loaded above.
        if (hasUserAddedFile(commits, "scan.json") && branch.equals(defaultBranch)) {
            scmService.clearFileContentsCache(logContext, scmRepoBranchIdentifiers, "scan.json");
            String orgToken = this.installProp.getWsOrgToken();
            LorleRixIdentifiers lorleRixIdentifiers =
                    lorleRixIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
            lorleRixIdentifiers.setServiceUserEmail(this.installProp.getWsAdminEmail());
            OrganizationEntitlement entitlement =
                    orgManager.getOrganizationEntitlement(logContext, wssUrl, userKey, StringUtils.EMPTY, orgToken);
            lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());
            scanManager.triggerManualScans(logContext, ghAccessToken, scmRepoBranchIdentifiers, commitId, lorleRixIdentifiers, repoSettings,
                    globalSettings, ghInstallId, ghAppId, secretName);
        }
    }
}
