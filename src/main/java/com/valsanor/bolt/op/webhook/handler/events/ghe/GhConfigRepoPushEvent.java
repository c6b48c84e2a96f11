/*
 * Reacts to a push on a configuration repository by clearing cached settings and file contents for
 * each configuration file the push added, modified or deleted, and then acting on special files.
 * shouldHandleEvent must run first: it rejects pushes with no commits, no repository account or no
 * head commit, and it stores the installation access token in a field that handleEvent reuses.
 * handleEvent loads integration settings for the head commit and may create a configuration-change
 * check run. It may also reinitialize the configuration repository, and run a migration, a
 * business-unit sync or manual scans, each only when its own file and branch conditions hold.
 */
package com.valsanor.bolt.op.webhook.handler.events.ghe;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.BusinessUnitManager;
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
import com.valsanor.common.exception.RateLimitException;
import com.valsanor.common.ioccontainer.IocContainer;

import java.util.List;

public class GhConfigRepoPushEvent extends GhPushEvent{

     /**
      * Read once in the constructor; when it resolves to true a BusinessUnitManager is built,
      * otherwise buManager stays null and the bu-sync step is skipped because its condition tests
      * isMultiOrgEnabled first.
      */
     public static final String BOLT_ENABLE_MULTI_ORG_KEY = "bolt.enable.multi.org";
     //Disable by default
     public static final boolean BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE = false;

     /**
      * Changes to this file are honoured only when the push targets the repository's default
      * branch.
      */
     public static final String IGNORED_VULNERABILITIES_TXT = "ignored-vulnerabilities.txt";
     /**
      * Non-null only when multi-org support was enabled at construction time.
      */
     private BusinessUnitManager buManager;
     private boolean isMultiOrgEnabled = false;
     /**
      * Assigned in shouldHandleEvent and read throughout handleEvent, so handleEvent on an
      * instance whose shouldHandleEvent never ran passes a null token to every call.
      */
     private String ghAccessToken;

     public GhConfigRepoPushEvent(IocContainer ioc)
     {
         super(ioc);
         isMultiOrgEnabled = config.getBoolean(BOLT_ENABLE_MULTI_ORG_KEY, BOLT_ENABLE_MULTI_ORG_DEFAULT_VALUE);
         if(isMultiOrgEnabled) {
             buManager = new BusinessUnitManager(ioc);
         }
     }

     @Override
     public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) throws RateLimitException
     {
         PushPayload pushEvent = (PushPayload) payload;
         Repository repository = pushEvent.getRepository();
         List<Commit> commits = pushEvent.getCommits();

         //Checking if push has commits
         if(commits==null || commits.isEmpty())
         {
             logger.info(logContext, "There are not Commits - push ignored");
             return false;
         }

         // The head commit is required because handleEvent uses its id for loading settings,
         // creating check runs, migration and manual scans.
         if(repository==null || repository.getAccount()==null || pushEvent.getHeadCommit()==null)
         {
             logger.error(logContext, "Unable to extract account and repo info - push ignored");
             return false;
         }
         String ghAppId = config.getString("gh.application.id");
         // The installation is dereferenced without a null check, so a payload lacking one ends in
         // an exception here instead of a false return.
         String ghInstallId = pushEvent.getInstallation().getId();
         ghAccessToken = scmService.getInstallationAccessToken(logContext, ghInstallId, ghAppId, secretName);
         // Runs after the token is obtained because the check needs both the token and the
         // installation id.
         validateRateLimit(logContext, ghAccessToken, ghInstallId);
         return true;
     }

    @Override
    public  <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
         PushPayload pushEvent = (PushPayload) payload;
         logger.info(logContext, "Start handling config repo push event");

        //Update log context with push info
        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        // Only global-config.json, repo-config.json, lorlerix.config and package manager
        // changes lead to a check run. included-owners.txt and the ignored vulnerabilities file
        // only clear caches.
        boolean createConfigurationChangeCheckRun = false;

        //Global
        if(hasUserAddedFile(commits,"global-config.json") ||
                hasUserModifiedFile(commits,"global-config.json"))
        {
            // Only adding or modifying global-config.json is handled here; deleting it is handled
            // further down by reinitializing the configuration repository.
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "global-config.json");
            createConfigurationChangeCheckRun = true;
        }

        //Included owners
        if (hasUserAddedFile(commits, "included-owners.txt") ||
                hasUserModifiedFile(commits, "included-owners.txt") ||
                hasUserDeletedFile(commits, "included-owners.txt")) {
            // Clears the global settings cache as well as the file entry, but does not set the
            // check-run flag.
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "included-owners.txt");
        }

        //Repo
        if(hasUserAddedFile(commits,"repo-config.json") || hasUserModifiedFile(commits,"repo-config.json"))
        {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            // The repository settings cache is cleared for the whole owner, not just for this
            // repository.
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "repo-config.json");
            createConfigurationChangeCheckRun = true;
        }

        //Lorlerix
        if(hasUserAddedFile(commits,"lorlerix.config") || hasUserModifiedFile(commits,"lorlerix.config") || hasUserDeletedFile(commits, "lorlerix.config"))
        {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            // Unlike repo-config.json, deleting lorlerix.config also clears caches and leads to
            // a check run.
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            // Deleting lorlerix.config also clears caches and sets the check-run flag, whereas a
            // deleted repo-config.json falls to the reinitialization step instead.
            scmService.clearFileContentsCache(logContext,scmRepoIdentifiers,"lorlerix.config");
            createConfigurationChangeCheckRun = true;
        }

        // Repository, account and head commit were checked in shouldHandleEvent, so these
        // dereferences depend on that check having run.
        String ghAppId = config.getString("gh.application.id");
        String ghInstallId = pushEvent.getInstallation().getId();
        String owner = repository.getAccount().getName();
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        String defaultBranch = repository.getDefaultBranch();

        //Fetching relevant configuration files
        //Creating required "check-run" on the last commit of the push (only once)
        IntegrationSettings integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, true, branch);
        // The settings are loaded only after the cache clears above, so entries just invalidated
        // are not served from cache.
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();
        // For example, a push that modifies repo-config.json sets the flag, but if this settings
        // load reports that a configuration check run was already created, no further one is made
        // here.
        if(createConfigurationChangeCheckRun && !integrationSettings.wasConfigCheckRunCreated())
        {
            scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoSettings, commitId, ConfigurationChangeCheckRunType.FINISHED, null);
        }

        //Package Manager files changes
        if(hasUserChangedPackageManagerFiles(logContext, scmRepoIdentifiers, commits, repoSettings))
        {
            // Package-manager detection uses repoSettings from the first load; the cache is then
            // cleared and the settings reloaded, so the migration, sync and scan steps below see
            // the updated values.
            logger.info(logContext, "Package manager files have changed, clearing repo settings cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            integrationSettings = configManager.getIntegrationSettings(logContext, ghAccessToken, scmRepoIdentifiers, commitId, true, branch);
            repoSettings = integrationSettings.getRepositorySettings();
            globalSettings = integrationSettings.getGlobalSettings();
            // This check run depends only on the reloaded settings and not on
            // createConfigurationChangeCheckRun, so it can follow one already created above.
            if (!integrationSettings.wasConfigCheckRunCreated())
            {
                scmService.createCheckRun(logContext, ghAccessToken, scmRepoIdentifiers, repoSettings, commitId, ConfigurationChangeCheckRunType.FINISHED, null);
            }
        }

        //Changes to ignored vulnerabilities file should only be applied to the default branch
        boolean ignoreVulnerabilitiesFileChanged = (branch.equals(defaultBranch) &&
                (hasUserAddedFile(commits, IGNORED_VULNERABILITIES_TXT)
                        ||  hasUserDeletedFile(commits, IGNORED_VULNERABILITIES_TXT)
                        ||  hasUserModifiedFile(commits, IGNORED_VULNERABILITIES_TXT)));

        //Clear the ignored vulnerabilities cache
        if(ignoreVulnerabilitiesFileChanged) {
            // Clears the global settings cache along with the file entry, matching the
            // included-owners handling.
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, IGNORED_VULNERABILITIES_TXT);
        }

        //Check if "repo-config" or "global-config" wss file is deleted
        if(hasUserDeletedFile(commits, "repo-config.json") || hasUserDeletedFile(commits, "global-config.json"))
        {
            // Deleting either settings file reinitializes the configuration repository from its
            // clone URL, with the organization entitlement fetched first.
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
            orgManager.initializeConfigRepo(logContext, ghAccessToken, scmRepoIdentifiers, repository.getCloneUrl(),true, entitlement);
        }

        //Check if user added "migration.json" file
        if(hasUserAddedFile(commits, "migration.json") && branch.equals(defaultBranch))
        {
            // The cached migration.json contents are cleared before migrate runs, and migration
            // happens only when the file is added on the default branch.
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "migration.json");
            configManager.migrate(logContext, ghAccessToken, scmRepoIdentifiers, repoSettings, commitId, ghInstallId, ghAppId, secretName);
        }

        //Check if user added "bu-sync.json" file
        if(isMultiOrgEnabled && configurationAccountName.equals(owner) && hasUserAddedFile(commits, "bu-sync.json") && branch.equals(defaultBranch))
        {
            // Four conditions must all hold: multi-org enabled, the push owner equal to
            // configurationAccountName, bu-sync.json added, and the default branch. The first of
            // these guarantees buManager is not null here.
            FileRequestParams repoConfigFileRequestParams = new FileRequestParams(scmRepoIdentifiers, "bu-sync.json");
            // The cache entry is cleared before the contents are read, so the file is fetched again.
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "bu-sync.json");
            // The file content result is unwrapped with getValue and handed to the business-unit
            // manager as raw text.
            String buFileContents = scmService.getFileContent(logContext, ghAccessToken, repoConfigFileRequestParams).getValue();
            buManager.syncOrganizations(logContext, buFileContents, ghAccessToken, scmRepoIdentifiers, repoSettings, commitId, ghAppId, ghInstallId, secretName, wsOrgToken, this.wssUrl, this.wsUserKey);

        }



        //Check if user added "scan.json" file - trigger manual scans
        if(hasUserAddedFile(commits, "scan.json") && branch.equals(defaultBranch))
        {
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "scan.json");
            // The manual scan identifiers come from the instance's credentials; the organization
            // entitlement is fetched again here and only its SAST flag is copied in.
            LorleRixIdentifiers lorleRixIdentifiers = new LorleRixIdentifiers(wsOrgToken, wsUserKey, shadowOrgToken, shadowUserKey, wsAdminEmail, wssUrl);
            lorleRixIdentifiers.setServiceUserEmail(wsAdminEmail);
            lorleRixIdentifiers.setScmSecretName(secretName);
            OrganizationEntitlement entitlement = orgManager.getOrganizationEntitlement(logContext, wssUrl, wsUserKey, "", wsOrgToken);
            lorleRixIdentifiers.setSastEntitlement(entitlement.hasSAST());
            scanManager.triggerManualScans(logContext, ghAccessToken, scmRepoIdentifiers, commitId, lorleRixIdentifiers, repoSettings, globalSettings, ghInstallId, ghAppId, secretName);
        }
    }
}
