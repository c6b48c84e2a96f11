/*
 * Handles a push to the configuration repository in two phases on the same instance.
 * shouldHandleEvent rejects pushes without commits, repository or head commit, resolves the
 * identifiers by installation id, gets an access token, re-fetches the repository from SCM and
 * attaches commit changes to the payload. It stores the identifiers and token in inherited fields,
 * so handleEvent may only run after it returned true. handleEvent clears settings caches for the
 * config files the commits touched. It may initialize the config repo, loads integration settings,
 * creates a finished configuration-change check run when needed, and on the default branch reacts
 * to ignored-vulnerabilities.txt and scan.json.
 */
package com.valsanor.bolt.op.webhook.handler.events.bbc;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.Model;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PushPayload;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.MultiOrgMode;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.RegistrationStatus;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.List;

/**
 * The fields lorleRixIdentifiers and scmAccessToken are not declared here, so they are inherited,
 * and both methods share them through this instance.
 */
public class BbcConfigRepoPushEvent extends BbcPushEvent {

    public BbcConfigRepoPushEvent(IocContainer ioc) {
        super(ioc);
    }

    /**
     * Any failed check returns false and the push is ignored. On success this sets
     * lorleRixIdentifiers and scmAccessToken, which handleEvent reads. It also swaps in the
     * repository fetched from SCM.
     */
    @Override
    public <T extends Model> boolean shouldHandleEvent(ScmLogContext logContext, T payload) {
        PushPayload pushEvent = (PushPayload) payload;
        logger.info(logContext, "Start handling config repo push event");

        updateLogContext(logContext, pushEvent);

        Repository repository = pushEvent.getRepository();
        // A null commit list and an empty one are treated alike: the push is ignored before any
        // service call.
        if (pushEvent.getCommits() == null || pushEvent.getCommits().isEmpty()) {
            logger.info(logContext, "There are not Commits - push ignored");
            return false;
        } else if (repository == null || repository.getAccount() == null || pushEvent.getHeadCommit() == null) {
            logger.error(logContext, "Unable to extract account and repo info - push ignored");
            return false;
        }
        // The installation id is the single key for both the identifier lookup and the access
        // token request below.
        String installationId = pushEvent.getInstallation().getId();

        lorleRixIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(logContext, LorleRixIdentifiersParameters
                .byInstallationId(installationId));
        if (lorleRixIdentifiers.getMultiOrgMode() == MultiOrgMode.ERROR) {
            logger.error(logContext, "Failed to get Mend identifiers");
            return false; // Ignore event if couldn't determine the customer org identifiers
        }
        // The call is made on the constant, so a null registration status counts as unfinished and
        // the push is ignored.
        if (!RegistrationStatus.SUCCESS.equals(lorleRixIdentifiers.getRegistrationStatus())) {
            logger.info(logContext, "Installation registration process has not ended - push ignored");
            return false;
        }

        // The token stays in the field so every SCM call in handleEvent reuses it; a blank or
        // whitespace-only token stops handling here.
        scmAccessToken = scmService.getInstallationAccessToken(logContext, installationId, null, null);
        if (StringUtils.isBlankOrWhitespace(scmAccessToken)) {
            logger.error(logContext, "Failed to acquire access token - push ignored");
            return false;
        }

        // The repository from the payload is replaced by the one SCM returns, so handleEvent reads
        // the default branch and clone URL from that response.
        ScmRepoIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();
        repository = scmService.getRepository(logContext, scmAccessToken, scmRepoIdentifiers);
        if (repository == null) {
            logger.error(logContext, "Failed to get repository - push ignored");
            return false;
        }
        // handleEvent reads the repository back from the payload, so this replacement is what it
        // sees.
        pushEvent.setRepository(repository);

        // handle payload to fetch changes made in headCommit and commits
        addCommitChangesToPayload(logContext, pushEvent);

        return true;
    }

    @Override
    public <T extends Model> void handleEvent(ScmLogContext logContext, T payload) {
        // Relies on shouldHandleEvent having returned true for this payload, which set the token
        // and identifiers used below.
        PushPayload pushEvent = (PushPayload) payload;
        Repository repository = pushEvent.getRepository();
        List<Commit> commits = pushEvent.getCommits();
        lorleRixIdentifiers.getOrgToken();
        // The head commit id is the commit used for the settings lookup, the check run and manual
        // scans.
        String commitId = pushEvent.getHeadCommit().getId();
        String branch = pushEvent.getBranch();
        String defaultBranch = repository.getDefaultBranch();
        ScmRepoBranchIdentifiers scmRepoIdentifiers = pushEvent.getScmRepoBranchIdentifiers();

        // This is set when any config file is added or modified, and also when lorlerix.config
        // is deleted. It decides both the check run below and whether the config repo
        // initialization is skipped.
        boolean createConfigurationChangeCheckRun = false; // for updates in config files
        // Only additions and modifications count here; deleting global-config.json neither clears
        // the cache nor sets the flag, unlike lorlerix.config below.
        if (hasUserAddedFile(commits, "global-config.json") ||
                hasUserModifiedFile(commits, "global-config.json")) {
            logger.info(logContext, "global-config.json file changed - clearing global settings cache");
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            createConfigurationChangeCheckRun = true;
        }

        if (hasUserAddedFile(commits, "repo-config.json") ||
                hasUserModifiedFile(commits, "repo-config.json")) {
            logger.info(logContext, "repo-config.json file changed - clearing repo settings cache");
            // The repo settings cache is cleared by owner identifiers, not by repository.
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }

        if (hasUserAddedFile(commits, "lorlerix.config") ||
                hasUserModifiedFile(commits, "lorlerix.config") ||
                hasUserDeletedFile(commits, "lorlerix.config")) {
            logger.info(logContext, "lorlerix.config file changed - clearing sca config file cache");
            scmService.clearRepoSettingsCache(logContext, scmRepoIdentifiers.getScmOwnerIdentifiers());
            createConfigurationChangeCheckRun = true;
        }

        // Example: a push that only edits a README leaves the flag false, so both config files are
        // read from the pushed branch and the repo is initialized if either value is null. A push
        // that edits repo-config.json skips this block.
        if (!createConfigurationChangeCheckRun) {
            FileRequestParams fileRequestParams =
                    new FileRequestParams(scmRepoIdentifiers, "global-config.json", branch);
            Pair<Boolean, String> globalConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);
            // The same request object is reused with only the path changed, so both reads target
            // the same repository and branch.
            fileRequestParams.setPath("repo-config.json");
            Pair<Boolean, String> repoConfig = scmService.getFileContent(logContext, scmAccessToken, fileRequestParams);

            if (globalConfig.getValue() == null || repoConfig.getValue() == null) {
                orgManager.initializeConfigRepo(logContext, scmAccessToken, scmRepoIdentifiers,
                        repository.getCloneUrl(), true);
            }
        }

        // Loaded after the cache clears above, so changed config files are read fresh for this
        // commit.
        IntegrationSettings integrationSettings =
                configManager.getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, true,
                        branch);
        RepositorySettings repoSettings = integrationSettings.getRepositorySettings();
        GlobalSettings globalSettings = integrationSettings.getGlobalSettings();

        // The check run is created only when a config file changed and the loaded settings report
        // that no configuration check run was created yet.
        if (createConfigurationChangeCheckRun && !integrationSettings.wasConfigCheckRunCreated()) {
            scmService.createCheckRun(logContext,
                    scmAccessToken, scmRepoIdentifiers, repoSettings, commitId, ConfigurationChangeCheckRunType.FINISHED,
                    null);
        }

        // Add, delete and modify all count, but only on the default branch. Example: modifying the
        // file on a feature branch gives false and both caches are kept.
        boolean ignoreVulnerabilitiesFileChanged = branch.equals(defaultBranch)
                && (hasUserAddedFile(commits, "ignored-vulnerabilities.txt")
                || hasUserDeletedFile(commits, "ignored-vulnerabilities.txt")
                || hasUserModifiedFile(commits, "ignored-vulnerabilities.txt"));
        if (ignoreVulnerabilitiesFileChanged) {
            scmService.clearGlobalSettingsCache(logContext, scmRepoIdentifiers);
            // Both the global settings cache and the cached contents of this one file are cleared,
            // so later reads pick up the new list.
            scmService.clearFileContentsCache(logContext, scmRepoIdentifiers, "ignored-vulnerabilities.txt");
        }

        // If the scan.json file was modified or added in this push, check if a manual scan trigger is needed
        if ((hasUserModifiedFile(commits, "scan.json") || hasUserAddedFile(commits, "scan.json")) && branch.equals(defaultBranch)) {
            // Deleting scan.json does not trigger scans; the settings loaded above and the
            // payload's installation id are passed along.
            scanManager.triggerManualScans(logContext, scmAccessToken, scmRepoIdentifiers, commitId, lorleRixIdentifiers,
                    repoSettings, globalSettings, pushEvent.getInstallation().getId(), null, null);
        }

    }
}
