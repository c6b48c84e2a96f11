package com.valsanor.bolt.manager;

import com.valsanor.bolt.model.gh.Account;
import com.valsanor.bolt.model.gh.Branch;
import com.valsanor.bolt.model.gh.CheckRun;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.PullRequest;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.CheckRunExtraData;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.ConfigurationChangeCheckRunType;
import com.valsanor.bolt.model.markdown.checkrun.MigrationCheckRunType;
import com.valsanor.bolt.model.migration.MigrationResult;
import com.valsanor.bolt.model.migration.MigrationStatus;
import com.valsanor.bolt.model.scan.results.LorleRixScanResults;
import com.valsanor.bolt.model.scm.ConfigRepoSearchResult;
import com.valsanor.bolt.model.scm.ScmOwnerIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.IntegrationSettings;
import com.valsanor.bolt.model.settings.error.SettingsError;
import com.valsanor.bolt.model.settings.error.SettingsErrorsSummary;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.settings.migration.MigrationChangeType;
import com.valsanor.bolt.model.settings.migration.MigrationMode;
import com.valsanor.bolt.model.settings.migration.MigrationSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.ws.ScmType;
import com.valsanor.bolt.service.ScmService;
import com.valsanor.bolt.utils.ConfigIssuePublisher;
import com.valsanor.common.configuration.ConfigurationMgr;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.logger.Logger;
import com.valsanor.common.logger.LoggerFactory;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every field is assigned only in the constructor, so the background migration thread started by
 * migrate reads the same values as the request that started it.
 */
public class RepoConfigurationManager {
    /**
     * Configuration key for the sleep used by pauseBetweenApiCalls. The default below applies when
     * the key is absent, and the value goes straight to Thread.sleep, so it is in milliseconds.
     */
    private static final String API_CALL_PAUSE_KEY = "github.api.calls.pause";
    private static final int API_CALL_PAUSE_DEFAULT_VALUE = 600;

    /**
     * Commit message for added or updated .lorlerix files, to which migrateRepo may append
     * NO_SCAN_WILL_BE_PERFORMED_SUFFIX; the deletion message on the next line never gets the
     * suffix.
     */
    private static final String MIGRATE_CONFIGURATION_FILE_COMMIT_MSG = "Migrate .lorlerix configuration file to inheritance mode";
    private static final String DELETE_CONFIGURATION_FILE_COMMIT_MSG = "Delete .lorlerix configuration file as part of migration process";

    /**
     * Starts with a period so that it reads as a second sentence when appended to
     * MIGRATE_CONFIGURATION_FILE_COMMIT_MSG.
     */
    public static final String NO_SCAN_WILL_BE_PERFORMED_SUFFIX = ". A scan will not be performed.";

    /**
     * Milliseconds slept by pauseBetweenApiCalls, read once from API_CALL_PAUSE_KEY.
     */
    private int pauseBetweenApiCalls;
    private ScmService scmService;
    private Logger logger;
    /**
     * Names fetched once from ScmService. getIntegrationSettings and validateSettingsFile treat
     * the configuration repository specially, shouldIgnoreOwner never filters
     * configurationOwnerName, and shouldMigrateRepo silently skips both the configuration and the
     * logs repository.
     */
    private String configurationRepoName;
    private String configurationOwnerName;
    private String logsRepoName;
    private PullRequestManager pullRequestManager;
    private IocContainer ioc;

    /**
     * Read with a default of true and copied into every IntegrationSettings that
     * validateSettingsFile returns; nothing else in this class reads it.
     */
    private boolean isMendEnableOnboardingPr;

    /**
     * Pulls its collaborators from the container, except PullRequestManager, which is built new
     * per instance. scmService must be assigned before the three name lookups, since they call it.
     */
    public RepoConfigurationManager(IocContainer ioc) {
        this.ioc = ioc;
        LoggerFactory loggerFactory = ioc.get(LoggerFactory.class);
        logger = loggerFactory.getLogger(RepoConfigurationManager.class);
        scmService = ioc.get(ScmService.class);
        pullRequestManager = new PullRequestManager(ioc);
        ConfigurationMgr config = ioc.get(ConfigurationMgr.class);
        pauseBetweenApiCalls = config.getInt(API_CALL_PAUSE_KEY, API_CALL_PAUSE_DEFAULT_VALUE);
        configurationRepoName = scmService.getConfigurationRepoName();
        configurationOwnerName = scmService.getConfigurationAccountName();
        this.isMendEnableOnboardingPr = config.getBoolean("mend.enable.onboarding.pr", true, "MEND_ENABLE_ONBOARDING_PR");
        logsRepoName = scmService.getLogsRepoName();
    }

    /**
     * Owner-level variant: clears the repo name so only account-wide global settings are read,
     * then goes through the same validation as the repo-level call.
     */
    public IntegrationSettings getGlobalSettings(LogContext logContext, String scmAccessToken, ScmOwnerIdentifiers scmOwnerIdentifiers) {
        return getGlobalSettings(logContext, scmAccessToken, scmOwnerIdentifiers.withRepoName(null));
    }

    /**
     * Passes no commit id, so validation never creates a check run, and asks for repository-level
     * global settings.
     */
    public IntegrationSettings getGlobalSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getGlobalSettings(logContext, scmAccessToken, scmRepoIdentifiers, null, true);
    }

    /**
     * When shouldGetRepoGlobalConfig is false, the repo name is dropped only for the read; the
     * full identifiers still go to validation for ignore checks and issue publishing. Repository
     * settings are passed as null, so only global-settings errors are collected, and
     * branchToCloseIssues is null, so the issue-closing step in handleConfigIssueSync never runs.
     */
    public IntegrationSettings getGlobalSettings(LogContext logContext,
            String scmAccessToken,
            ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId,
            boolean shouldGetRepoGlobalConfig) {
        GlobalSettings globalSettings = scmService.getGlobalSettings(logContext, scmAccessToken,
                shouldGetRepoGlobalConfig ? scmRepoIdentifiers : scmRepoIdentifiers.withRepoName(null));
        return validateSettingsFile(logContext, scmAccessToken, scmRepoIdentifiers, commitId, null, null, globalSettings);
    }

    /**
     * The only overload that turns off config issue publishing; it also skips the file-existence
     * check and has no commit id, so no check run is created.
     */
    public IntegrationSettings getIntegrationSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers) {
        return getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, null, false, null, false);
    }

    public IntegrationSettings getIntegrationSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId) {
        return getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, false);
    }

    public IntegrationSettings getIntegrationSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId, boolean validateFileExistence) {
        return getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, validateFileExistence, null);
    }

    /**
     * From here on, each overload fills the next missing argument and publishes config issues.
     */
    public IntegrationSettings getIntegrationSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId, boolean validateFileExistence, String branchToCloseIssues) {
        return getIntegrationSettings(logContext, scmAccessToken, scmRepoIdentifiers, commitId, validateFileExistence, branchToCloseIssues, true);
    }

    /**
     * Chooses one of three sources for the two settings objects, then validates them together. For
     * the configuration repository itself, both are read straight from it at branchToCloseIssues,
     * which may be null. For another repo whose full name is missing from a non-null
     * overrideConfigAllowList, the repo's own file is not read; repo settings come from the
     * configuration repo that findConfigurationRepoWithCaching locates. Otherwise both come from
     * the normal lookups.
     */
    public IntegrationSettings getIntegrationSettings(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId, boolean validateFileExistence, String branchToCloseIssues, boolean shouldPublishConfigIssue) {
        String repoName = scmRepoIdentifiers.getRepoName();
        GlobalSettings globalSettings;
        RepositorySettings repositorySettings;
        if (configurationRepoName.equals(repoName)) {
            ScmRepoBranchIdentifiers configRepo = scmRepoIdentifiers.withBranch(branchToCloseIssues);
            globalSettings = scmService.getGlobalSettingsDirectlyFromConfigRepo(logContext, scmAccessToken, configRepo);
            repositorySettings = scmService.getRepoSettingsDirectlyFromConfigRepo(logContext, scmAccessToken, configRepo);
        } else {
            globalSettings = scmService.getAccountGlobalSettings(logContext, scmAccessToken, scmRepoIdentifiers, GlobalSettings.class);
            // Example: with an allow list of ["acme/web"], the repo acme/api takes the config-repo
            // path while acme/web falls to the else branch; a null list sends every repo to the
            // else branch.
            if (globalSettings != null && globalSettings.getOverrideConfigAllowList() != null
                    && !globalSettings.getOverrideConfigAllowList().contains(scmRepoIdentifiers.getFullName())) {
                logger.info(logContext, "GlobalSettings.overrideConfigAllowList isn't null and this repo isn't in the allowed list. "
                        + "Getting configRepo settings instead.");
                ConfigRepoSearchResult searchResult = scmService
                        .findConfigurationRepoWithCaching(logContext, scmAccessToken, scmRepoIdentifiers);
                // A null search result and one without a config repo are treated alike: the repo
                // gets a default RepositorySettings instead of failing.
                if (searchResult == null || searchResult.getConfigRepo() == null) {
                    logger.warn(logContext, "Failed to find config repo to get repo settings from. Using default.");
                    repositorySettings = new RepositorySettings();
                } else {
                    repositorySettings = scmService
                            .getRepoSettingsDirectlyFromConfigRepo(logContext, scmAccessToken, searchResult.getConfigRepo());
                }

            } else {
                // The account-level globalSettings fetched above is replaced here by the
                // repository-aware lookup, so it only served to test the allow list.
                globalSettings = scmService.getGlobalSettings(logContext, scmAccessToken, scmRepoIdentifiers);
                repositorySettings = scmService.getRepoSettings(logContext, scmAccessToken, scmRepoIdentifiers, validateFileExistence);
            }
        }

        return validateSettingsFile(logContext, scmAccessToken, scmRepoIdentifiers, commitId, branchToCloseIssues, repositorySettings,
                globalSettings, shouldPublishConfigIssue);
    }

    /**
     * Convenience form without app credentials. With appId null, updateCheckRun never tries to
     * regenerate an expired token during this migration.
     */
    public void migrate(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings,
            String commitId) {
        migrate(logContext, scmToken, configRepo, repoSettings, commitId, null, null, null);
    }

    /**
     * Returns as soon as the thread starts, and each call starts its own thread. The caller gets
     * no result and learns the outcome only from the check run on configRepo.
     */
    public void migrate(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings,
            String commitId, String installationId, String appId, String secretName) {
        new Thread(() -> migrateInner(logContext, scmToken, configRepo, repoSettings, commitId, installationId, appId, secretName)).start();
    }

    /**
     * Delegates with the repository's own account as the owner to check.
     */
    public boolean shouldIgnoreRepository(LogContext logContext, Repository repository, GlobalSettings globalSettings) {
        Account account = repository.getAccount();
        return shouldIgnoreRepository(logContext, account, repository, globalSettings);
    }

    /**
     * Checks run in order (ignore list, include list, then the owner rules), and the first match
     * wins. With null globalSettings nothing here or in shouldIgnoreOwner can return true, so the
     * repository is never ignored.
     */
    public boolean shouldIgnoreRepository(LogContext logContext, Account account, Repository repository, GlobalSettings globalSettings) {
        if (globalSettings != null) {
            if (globalSettings.getIgnoredRepos() != null && globalSettings.getIgnoredRepos().shouldIgnoreRepo(repository)) {
                logger.info(logContext, "Repository in ignore list - event ignored");
                return true;
            }
            if (globalSettings.getIncludedRepos() != null && !globalSettings.getIncludedRepos().shouldIncludeRepo(repository)) {
                logger.info(logContext, "Repository not in include list - event ignored");
                return true;
            }
        }
        return shouldIgnoreOwner(logContext, account, globalSettings);
    }

    public boolean shouldIgnoreOwner(LogContext logContext, Account account, GlobalSettings globalSettings) {
        return shouldIgnoreOwner(logContext, account.getName(), account.getType(), globalSettings);
    }

    /**
     * The configuration owner is exempt from every filter. The allowed-user list applies only when
     * type is non-null and not "Organization". Example: an account "user-b" of type "User" is
     * ignored when exactNames is ["user-a"], while an organization of the same name passes this
     * step.
     */
    public boolean shouldIgnoreOwner(LogContext logContext, String owner, String type, GlobalSettings globalSettings) {
        if (owner.equals(configurationOwnerName)) {
            return false;
        }
        if (type != null && !type.equals("Organization") && globalSettings != null && globalSettings.getAllowedUserAccounts() != null
                && globalSettings.getAllowedUserAccounts().getExactNames() != null
                && !globalSettings.getAllowedUserAccounts().getExactNames().contains(owner)) {
            logger.info(logContext, "Owner is not an allowed user - event ignored");
            return true;
        }

        // Included owners are checked for every account type, after the allowed-user rule.
        if (globalSettings != null) {
            if (globalSettings.getIncludedOwners() != null && !globalSettings.getIncludedOwners().shouldIncludeOwner(owner)) {
                logger.info(logContext, "Owner is not in include list - event ignored");
                return true;
            }
        }
        return false;
    }

    /**
     * Publishes one issue batch per repository-and-branch group of issue errors. Then, when a
     * branch to close issues on was given and no group belonged to the requesting owner, it
     * publishes an empty result to the requesting repo.
     */
    private void handleConfigIssueSync(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers, String branchToCloseIssues,
            SettingsErrorsSummary settingsErrorsSummary) {
        // Any non-null branchToCloseIssues, even an empty string, marks a closing run; the empty
        // string later becomes a null branch.
        boolean shouldCloseIssues = branchToCloseIssues != null;
        // Counts groups whose file owner equals the requesting owner, not single errors; it
        // decides whether the closing publish below is needed.
        int issuesInCurrentRepo = 0;
        String owner = scmRepoIdentifiers.getOwnerName();
        if (settingsErrorsSummary.shouldCreateIssue()) {
            // Only the base branches of this fresh RepositorySettings are set: an empty set when
            // closing issues and null otherwise. It is shared by every publish in the loop.
            RepositorySettings repoSettings = new RepositorySettings();
            if (shouldCloseIssues) {
                repoSettings.getScanSettings().setBaseBranches(new HashSet<>());
            } else {
                repoSettings.getScanSettings().setBaseBranches(null);
            }

            ConfigIssuePublisher configIssuePublisher = new ConfigIssuePublisher(ioc);
            for (Map.Entry<String, List<SettingsError>> settingsErrors : settingsErrorsSummary.getIssueErrorMessages().entrySet()) {
                // Each list in the map was created holding one error in getSettingsErrorsSummary,
                // so get(0) always exists. The first error supplies owner, repo and branch for its
                // whole group.
                SettingsError firstError = settingsErrors.getValue().get(0);
                String fileOwner = firstError.getOwnerName();
                String fileRepo = firstError.getRepoName();
                String branch = firstError.getBranchName();
                String issuePublisherAccessToken = scmAccessToken;
                // Errors located in another owner's repository are published with that owner's
                // token from getAccountToken; only same-owner groups count toward
                // issuesInCurrentRepo.
                if (!fileOwner.equals(owner)) {
                    issuePublisherAccessToken = scmService.getAccountToken(logContext, scmAccessToken, scmRepoIdentifiers.toNewOwner(fileOwner));
                } else {
                    ++issuesInCurrentRepo;
                }
                // The lambda below can capture only an effectively final variable, and
                // issuePublisherAccessToken may be reassigned above, so it is copied here.
                String publisherAccessToken = issuePublisherAccessToken;
                configIssuePublisher.publishIssues(logContext, () -> publisherAccessToken,
                        new ScmRepoBranchIdentifiers(scmRepoIdentifiers.getCollectionId(), fileOwner, fileRepo, branch),
                        Collections.singletonList(new LorleRixScanResults(settingsErrors.getValue())), true, true, null, null, null, null,
                        repoSettings);
            }
        }
        // Example: a repo with no issue errors and branchToCloseIssues "main" skips the loop and
        // publishes an empty result list on main. Had any group shared this owner, this step would
        // be skipped because the loop already published under that owner.
        if (issuesInCurrentRepo == 0 && shouldCloseIssues) {
            RepositorySettings repoSettings = new RepositorySettings();
            repoSettings.getScanSettings().setBaseBranches(new HashSet<>());
            ConfigIssuePublisher configIssuePublisher = new ConfigIssuePublisher(ioc);
            // An empty branchToCloseIssues means no particular branch, so null is passed instead.
            configIssuePublisher.publishIssues(logContext, () -> scmAccessToken,
                    scmRepoIdentifiers.withBranch(branchToCloseIssues.isEmpty() ? null : branchToCloseIssues),
                    Collections.singletonList(new LorleRixScanResults(new ArrayList<>())), true, true, null, null, null, null, repoSettings);
        }
    }

    /**
     * Used by getGlobalSettings; always publishes config issues.
     */
    private IntegrationSettings validateSettingsFile(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId, String branchToCloseIssues, RepositorySettings repositorySettings, GlobalSettings globalSettings) {
        return validateSettingsFile(logContext, scmAccessToken, scmRepoIdentifiers, commitId, branchToCloseIssues, repositorySettings,
                globalSettings, true);
    }

    /**
     * Collects repository errors (unless the repo is ignored) plus all global errors, summarizes
     * them, and acts on the summary in a fixed order: warn when the workflow must stop, create the
     * failed check run, then publish or close issues. The returned IntegrationSettings carries
     * both settings objects as given, nulls included, with the stop and check-run flags from the
     * summary.
     */
    private IntegrationSettings validateSettingsFile(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            String commitId, String branchToCloseIssues, RepositorySettings repositorySettings, GlobalSettings globalSettings,
            boolean shouldPublishConfigIssue) {
        List<SettingsError> settingsErrors = new ArrayList<>();
        if (repositorySettings != null && repositorySettings.getErrors() != null) {
            // Repository errors are dropped only when there are some, the repo is not the
            // configuration repo, and global settings mark it as ignored; the ignore check is not
            // even evaluated for an empty list. Global errors are never filtered this way.
            if (!repositorySettings.getErrors().isEmpty() && !scmRepoIdentifiers.getRepoName().equals(configurationRepoName)
                    && shouldIgnoreRepository(logContext, scmRepoIdentifiers.toRepository(), globalSettings)) {
                logger.info(logContext, "Repository in ignore list - skipping validation of repo settings.");
            } else {
                settingsErrors.addAll(repositorySettings.getErrors());
            }
        }
        if (globalSettings != null && globalSettings.getErrors() != null) {
            settingsErrors.addAll(globalSettings.getErrors());
        }
        SettingsErrorsSummary settingsErrorsSummary = getSettingsErrorsSummary(settingsErrors);
        // Only logged here; stopping is left to the caller through the shouldStopWorkflow flag in
        // the returned settings.
        if (settingsErrorsSummary.shouldStopWorkflow()) {
            logger.warn(logContext, "Failed to get repo/global settings - stopping workflow.");
        }
        createFailedCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repositorySettings, commitId, settingsErrorsSummary);

        if (shouldPublishConfigIssue) {
            handleConfigIssueSync(logContext, scmAccessToken, scmRepoIdentifiers, branchToCloseIssues, settingsErrorsSummary);
        }

        return new IntegrationSettings(repositorySettings, globalSettings, settingsErrorsSummary.shouldStopWorkflow(),
                settingsErrorsSummary.shouldCreateCheckRun(), isMendEnableOnboardingPr);
    }

    /**
     * Joins the distinct check-run messages with "<br>" plus a newline, in HashSet order, which is
     * unspecified. Without a commit id there is nothing to attach a check run to, so only the
     * warning is logged.
     */
    private void createFailedCheckRun(LogContext logContext, String scmAccessToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, SettingsErrorsSummary settingsErrorsSummary) {
        if (settingsErrorsSummary.shouldCreateCheckRun()) {
            CheckRunExtraData extraData = new CheckRunExtraData();
            extraData.setErrorMessage(String.join("<br>\n", settingsErrorsSummary.getCheckRunErrorMessages()));
            if (commitId != null) {
                scmService.createCheckRun(logContext, scmAccessToken, scmRepoIdentifiers, repoSettings, commitId,
                        ConfigurationChangeCheckRunType.FAILED, extraData);
            }
            logger.warn(logContext, "Settings failure check run:" + extraData.getErrorMessage());
        }
    }

    private SettingsErrorsSummary getSettingsErrorsSummary(List<SettingsError> settingsErrors) {
        SettingsErrorsSummary settingsErrorsSummary = new SettingsErrorsSummary();
        Set<String> checkRunErrorMessages = new HashSet<>();
        Map<String, List<SettingsError>> issueErrorMessages = new HashMap<>();
        boolean shouldStopWorkflow = false;
        boolean shouldCreateCheckRun = false;
        boolean shouldCreateIssue = false;
        for (SettingsError settingsError : settingsErrors) {
            // Once any error asks to stop, the flag stays true for the rest of the loop.
            shouldStopWorkflow = shouldStopWorkflow || settingsError.shouldStopWorkflow();
            String errorMessage = settingsError.getErrorMessage();
            if (settingsError.shouldCreateCheckRun()) {
                shouldCreateCheckRun = true;
                checkRunErrorMessages.add(errorMessage);
            }
            if (settingsError.shouldCreateIssue()) {
                shouldCreateIssue = true;
                String repoFullPathAndBranch = settingsError.getRepoFullPath() + '@' + settingsError.getBranchName();
                if (issueErrorMessages.containsKey(repoFullPathAndBranch)) {
                    issueErrorMessages.get(repoFullPathAndBranch).add(settingsError);
                } else {
                    List<SettingsError> errors = new ArrayList<>();
                    errors.add(settingsError);
                    issueErrorMessages.put(repoFullPathAndBranch, errors);
                }
            }
        }
        settingsErrorsSummary.setShouldCreateCheckRun(shouldCreateCheckRun);
        settingsErrorsSummary.setShouldCreateIssue(shouldCreateIssue);
        settingsErrorsSummary.setShouldStopWorkflow(shouldStopWorkflow);
        settingsErrorsSummary.getIssueErrorMessages().putAll(issueErrorMessages);
        settingsErrorsSummary.getCheckRunErrorMessages().addAll(checkRunErrorMessages);
        return settingsErrorsSummary;
    }

    /**
     * Runs on the migration thread, and exceptions inside the try block do not leave it.
     * Validation failures return early after their own cleanup, per-repo errors become FAILED
     * results, and anything else goes to the error form of deleteMigrationFileAndUpdateCheckRun.
     * Order: started check run, read and validate migration.json, classify every integrated repo,
     * report the plan, then report IN_PROGRESS before each PENDING repo is migrated. Last come
     * deleting migration.json and reporting FINISHED.
     */
    private void migrateInner(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo, RepositorySettings repoSettings,
            String commitId, String installationId, String appId, String secretName) {
        logger.info(logContext, "Starting migration process...");
        List<MigrationResult> migrationResult = new ArrayList<>();
        // Stays null when creating the started check run fails, and is then passed as null to
        // every later update.
        String checkRunId = null;
        try {
            // Created before migration.json is read, so even a missing or invalid file is reported
            // against a check run.
            checkRunId = createStartedCheckRun(logContext, scmToken, configRepo, repoSettings, commitId);
            MigrationSettings migrationSettings = scmService.getMigrationSettings(logContext, scmToken, configRepo);
            // check valid migration settings
            boolean isMigrationRequestValid = isMigrationRequestValid(logContext, scmToken, configRepo, repoSettings, migrationSettings,
                    commitId, checkRunId);
            if (!isMigrationRequestValid) {
                return;
            }

            // Each pair holds a repo's installation id, which may be null, and the repo itself.
            List<Pair<String, Repository>> integratedRepos = scmService.getAllIntegratedRepositories(logContext, scmToken, configRepo);
            logger.info(logContext, "Total repos in integration: " + integratedRepos.size());

            // separate repos into migrate/skip/fail (some might be missing the lorlerix file so we skip them)
            for (Pair<String, Repository> integratedRepoPair : integratedRepos) {
                // Repos listed without an installation id use the one passed to migrate, which may
                // itself be null.
                String repoInstallationId = integratedRepoPair.getKey();
                if (repoInstallationId == null) {
                    repoInstallationId = installationId;
                }
                Repository repo = integratedRepoPair.getValue();
                ScmRepoBranchIdentifiers integratedRepo = ScmRepoBranchIdentifiers.fromRepo(configRepo.getCollectionId(), repo);

                try {
                    MigrationResult shouldMigrateRepo = shouldMigrateRepo(logContext, repoInstallationId, migrationSettings, configRepo,
                            integratedRepo, appId, secretName);
                    // A SKIPPED result without a message (configuration repo, logs repo, other
                    // owner, filtered by the migration.json lists) is dropped and never shows in
                    // the check run; a SKIPPED result with a reason is kept and reported.
                    if (shouldMigrateRepo.getStatus() == MigrationStatus.SKIPPED
                            && !StringUtils.isNotBlankOrWhitespace(shouldMigrateRepo.getErrorMessage())) {
                        continue;
                    }
                    migrationResult.add(shouldMigrateRepo);
                } catch (Exception ex) {
                    // One repo's failure is recorded as FAILED and classification moves on to the
                    // next repo.
                    logger.error(logContext, "Unexpected exception migrating repo: " + integratedRepo.getFullName(), ex);
                    migrationResult.add(new MigrationResult(MigrationStatus.FAILED, integratedRepo, "Unexpected error: " + ex.getMessage()));
                }
            }
            // update in progress check run
            scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, migrationResult, checkRunId);

            // Read once, after classification. Its repoConfigFileName names the file that every
            // migrateRepo call writes or deletes.
            GlobalSettings globalSettings = scmService.getGlobalSettings(logContext, scmToken, configRepo.toOwner());
            String repoConfigFileName = globalSettings.getRepoConfigFileName();
            // Results are changed in place, so each IN_PROGRESS update sends the whole list with
            // earlier repos already marked SUCCESS or FAILED.
            for (MigrationResult repoToMigrate : migrationResult) {
                if (repoToMigrate.getStatus() == MigrationStatus.PENDING) {
                    repoToMigrate.setStatus(MigrationStatus.IN_PROGRESS);
                    // Unlike the first progress report, this passes the app credentials, so an
                    // expired token is regenerated and the returned one is kept for the remaining
                    // repos.
                    scmToken = updateInProgressCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, migrationResult, checkRunId,
                            installationId, appId, secretName);

                    // do the actual migration
                    try {
                        String configRepoName = configRepo.getRepoName();
                        String migrationError = migrateRepo(logContext, repoToMigrate, migrationSettings, configRepoName, appId, secretName,
                                repoConfigFileName);
                        // migrateRepo signals success with a null or blank string; any other text
                        // is its error.
                        if (StringUtils.isBlankOrWhitespace(migrationError)) {
                            repoToMigrate.setStatus(MigrationStatus.SUCCESS);
                        } else {
                            repoToMigrate.setStatus(MigrationStatus.FAILED);
                            repoToMigrate.setErrorMessage(migrationError);
                        }
                    } catch (Exception ex) {
                        logger.error(logContext, "Unexpected exception migrating repo: " + repoToMigrate.getRepository().getFullName(), ex);
                        repoToMigrate.setStatus(MigrationStatus.FAILED);
                        repoToMigrate.setErrorMessage("Unexpected error: " + ex.getMessage());
                    }
                }
            }
            // delete migration file, update check run
            deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, migrationResult, checkRunId);
        } catch (Exception ex) {
            // Reached on failures outside the per-repo handling, such as reading migration.json or
            // listing repositories. The check run then gets only the exception text, not the
            // results gathered so far.
            logger.error(logContext, "Migration failed.", ex);
            // try to delete the migration file and create failed check run
            deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId,
                    "Migration failed due to an unexpected exception: " + ex.getMessage(), checkRunId);
        }
        logger.info(logContext, "Migration finished.");
    }

    /**
     * Returns false only after it has already deleted migration.json and reported FAILED, so the
     * caller just stops. Change types other than DELETION pass once settings are present.
     */
    private boolean isMigrationRequestValid(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
            RepositorySettings repoSettings, MigrationSettings migrationSettings, String commitId, String checkRunId) {
        if (migrationSettings == null) {
            String error = "Migration file not found or contains wrong format.";
            logger.error(logContext, error);
            deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
            return false;
        }

        MigrationMode migrationMode = migrationSettings.getMigrationMode();
        // DELETION is refused on Bitbucket. It is also refused unless the owner's repoConfigMode
        // is NO_LORLERIX_FILE. Each refusal deletes migration.json and reports FAILED.
        if (migrationMode.getChangeType() == MigrationChangeType.DELETION) {
            if (scmService.getScmType() == ScmType.BITBUCKET) {
                String error = "Bitbucket Server API does not support deleting files. Cannot migrate with migration.json.migrationMode.changeType = '"
                        + migrationMode.getChangeType().getValue() + "'. Migration canceled.";
                logger.error(logContext, error);
                deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
                return false;
            }

            // Global settings are read only for DELETION, to check repoConfigMode.
            GlobalSettings globalSettings = scmService.getGlobalSettings(logContext, scmToken, configRepo.toOwner());
            if (globalSettings.getRepoConfigMode() != RepoConfigMode.NO_LORLERIX_FILE) {
                String error = "Cannot migrate with migration.json.migrationMode.changeType = '" + migrationMode.getChangeType().getValue()
                        + "' and global-config.json.repoConfigMode = '" + globalSettings.getRepoConfigMode().getValue()
                        + "'. Migration canceled.";
                logger.error(logContext, error);
                deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, error, checkRunId);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null on success or an error text; exceptions are caught and turned into text, so
     * callers see only the string. It fetches its own installation token for the repo and first
     * clears leftover migration and configuration pull requests and branches. With openPR it works
     * on a new lorlerix/migrate-configuration branch and opens a pull request. Without it, it
     * commits directly to the repo's branch and clears the repo's cached settings.
     */
    private String migrateRepo(LogContext logContext, MigrationResult repoToMigrate, MigrationSettings migrationSettings,
            String configRepoName, String appId, String secretName, String repoConfigFileName) {
        String error = null;
        ScmRepoBranchIdentifiers repository = repoToMigrate.getRepository();
        try {
            String installationId = repoToMigrate.getInstallationId();
            String scmToken = scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
            logger.info(logContext, "Starting migration for repo: " + repository.getFullName());
            MigrationMode migrationMode = migrationSettings.getMigrationMode();
            MigrationChangeType migrationChangeType = migrationMode.getChangeType();
            boolean openPR = migrationMode.getOpenPR();

            // The identifiers' branch is the target of any pull request and, without openPR, the
            // branch that receives the commit.
            String defaultBranchName = repository.getBranchName();
            String branchName = defaultBranchName;
            String branchCommitId = null;

            // Both cleanups run whether or not openPR is set, so an earlier run's migration branch
            // and open configuration pull requests are removed even before a direct commit.
            closeAllOpenMigrationPullRequestsAndDeleteMigrationBranch(logContext, scmToken, repository);
            closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, scmToken, repository);
            if (openPR) {
                // A null last commit leaves nothing to branch from, so the repo is reported FAILED
                // with this text.
                Commit lastCommit = scmService.getLastCommit(logContext, scmToken, repository);
                if (lastCommit == null) {
                    error = "No last commit found - empty repo.";
                    logger.warn(logContext, error);
                    return error;
                }
                pauseBetweenApiCalls();
                Branch branch = scmService.createBranch(logContext, scmToken, repository.withBranch("lorlerix/migrate-configuration"),
                        lastCommit.getId());
                if (branch == null) {
                    error = "Failed to create 'lorlerix/migrate-configuration' branch";
                    logger.error(logContext, error);
                    return error;
                }
                // Without openPR branchCommitId stays null, so the file request then carries no
                // commit id.
                branchName = branch.getName();
                branchCommitId = branch.getCommitId();
                pauseBetweenApiCalls();
            }

            FileRequestParams fileRequestParams = new FileRequestParams(repository, repoConfigFileName, branchName);
            fileRequestParams.setCommitId(branchCommitId);

            String prBody;
            // Deletion uses its plain commit message, without the no-scan suffix that the other
            // change types add.
            if (migrationChangeType == MigrationChangeType.DELETION) {
                prBody = "Removed .lorlerix file.\n Configuration will now be inherited from the 'repo-config.json' file in the '"
                        + configRepoName + "' repository.";
                fileRequestParams.setCommitMsg(DELETE_CONFIGURATION_FILE_COMMIT_MSG);
                boolean success = scmService.deleteFile(logContext, scmToken, fileRequestParams);
                if (!success) {
                    error = "Failed to delete '.lorlerix' file";
                    logger.error(logContext, error);
                    return error;
                }
            } else if (migrationChangeType == MigrationChangeType.FIX_INHERITANCE) {
                String newConfigRepoFullPath = repoToMigrate.getNewConfigRepoFullPath();
                String oldConfigRepoFullPath = repoToMigrate.getOldConfigRepoFullPath();
                // On AZURE_DEVOPS the existing file is read from the default branch rather than
                // the new branch; the branch is set back to branchName before the update below.
                if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                    fileRequestParams.setBranch(defaultBranchName);
                }
                Pair<Boolean, String> fileContentResponse = scmService.getFileContent(logContext, scmToken, fileRequestParams);
                // A failed read and a read without content both count as failure, since there is
                // nothing to rewrite.
                if (!fileContentResponse.getKey() || fileContentResponse.getValue() == null) {
                    error = "Failed to get existing '.lorlerix' file";
                    logger.error(logContext, error);
                    return error;
                }

                String fileContent = fileContentResponse.getValue();
                // Every occurrence of the old path is replaced as plain text. Example: old
                // "x/old-cfg@main" and new "x/new-cfg@main" turn an inherit entry for
                // x/old-cfg@main into one for x/new-cfg@main. If the old path is absent, the
                // content is written back unchanged.
                fileContent = fileContent.replace(oldConfigRepoFullPath, newConfigRepoFullPath);
                fileRequestParams.setContent(fileContent);
                fileRequestParams.setCommitMsg(MIGRATE_CONFIGURATION_FILE_COMMIT_MSG + getCommitMessageSuffix(migrationSettings));
                prBody = "Fixed .lorlerix file inheritance.\n Configuration will now be inherited from the 'repo-config.json' file in the '"
                        + newConfigRepoFullPath + "' repository.";

                fileRequestParams.setBranch(branchName);
                boolean success = scmService.updateFile(logContext, scmToken, fileRequestParams);
                if (!success) {
                    error = "Failed to update '.lorlerix' file";
                    logger.error(logContext, error);
                    return error;
                }
            } else {
                // Covers INHERITANCE and any change type not matched above. The content comes from
                // getInitialRepoConfigurationFile, and whether the file is created or updated
                // depends on whether reading the current file returns content.
                String fileContent = scmService.getInitialRepoConfigurationFile(logContext, scmToken, repository, true, null);
                fileRequestParams.setContent(fileContent);
                fileRequestParams.setCommitMsg(MIGRATE_CONFIGURATION_FILE_COMMIT_MSG + getCommitMessageSuffix(migrationSettings));
                // A copy is used for the existence check so that the AZURE_DEVOPS branch switch
                // does not alter the request used for the write.
                FileRequestParams getExistingFileRequest = new FileRequestParams(fileRequestParams);
                if (scmService.getScmType() == ScmType.AZURE_DEVOPS) {
                    getExistingFileRequest.setBranch(defaultBranchName);
                }
                // Only the content is tested; the read's success flag is ignored here, unlike in
                // the FIX_INHERITANCE branch.
                boolean fileExists = scmService.getFileContent(logContext, scmToken, getExistingFileRequest).getValue() != null;
                if (fileExists) {
                    prBody = "Updated .lorlerix file.\n Configuration will now be inherited from the 'repo-config.json' file in the '"
                            + configRepoName + "' repository.";
                    boolean success = scmService.updateFile(logContext, scmToken, fileRequestParams);
                    if (!success) {
                        error = "Failed to update '.lorlerix' file";
                        logger.error(logContext, error);
                        return error;
                    }
                } else {
                    prBody = "Added .lorlerix file.\n Configuration will now be inherited from the 'repo-config.json' file in the '"
                            + configRepoName + "' repository.";
                    boolean success = scmService.createFile(logContext, scmToken, fileRequestParams);
                    if (!success) {
                        error = "Failed to create '.lorlerix' file";
                        logger.error(logContext, error);
                        return error;
                    }
                }
            }
            pauseBetweenApiCalls();
            // With openPR the pull request goes from the migration branch into the original
            // branch; a null result is reported as an error even though the change already sits on
            // the branch.
            if (openPR) {
                String title = "Mend Configuration Migration";

                PullRequest pullRequest = scmService.createPullRequest(logContext, scmToken, repository, branchName, defaultBranchName, title,
                        prBody);
                if (pullRequest == null) {
                    error = "Failed to create pull request for configuration branch";
                    logger.error(logContext, error);
                    return error;
                }
                pauseBetweenApiCalls();
            } else {
                // A direct commit changed the file on the repo's branch, so cached repo settings
                // for it are dropped.
                scmService.clearRepoSettingsCache(logContext, repository);
            }
        } catch (Exception ex) {
            error = "Unexpected exception: " + ex.getMessage();
            logger.error(logContext, "Failed to migrate repo: " + repository.getFullName(), ex);
        }
        return error;
    }

    /**
     * Example: with triggerScan false, the commit message becomes "Migrate .lorlerix configuration
     * file to inheritance mode. A scan will not be performed."; with true it stays unchanged.
     */
    private String getCommitMessageSuffix(MigrationSettings migrationSettings) {
        if (!migrationSettings.getMigrationMode().getTriggerScan()) {
            return NO_SCAN_WILL_BE_PERFORMED_SUFFIX;
        }
        return "";
    }

    /**
     * Targets the fixed branch name that migrateRepo creates, closing its open pull requests and
     * deleting it.
     */
    private void closeAllOpenMigrationPullRequestsAndDeleteMigrationBranch(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers) {
        pullRequestManager.closeAllOpenPullRequestsAndDeleteBranch(logContext, token, scmRepoIdentifiers.withBranch("lorlerix/migrate-configuration"));
    }

    private void closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(LogContext logContext, String token,
            ScmRepoIdentifiers scmRepoIdentifiers) {
        pullRequestManager.closeAllOpenConfigurationPullRequestsAndDeleteConfigurationBranch(logContext, token, scmRepoIdentifiers);
    }

    /**
     * Classifies one repo. A SKIPPED result with a null message is silent, one with a message is
     * shown in the check run, and the other constructors mark the repo for migration. Name, owner
     * and list checks come first; only repos that pass them cost a token request and a fresh
     * settings read.
     */
    private MigrationResult shouldMigrateRepo(LogContext logContext, String installationId, MigrationSettings migrationSettings,
            ScmRepoBranchIdentifiers configRepoIdentifiers, ScmRepoBranchIdentifiers repository, String appId, String secretName) {
        List<String> includeRepos = migrationSettings.getIncludeRepos();
        List<String> includeOwners = migrationSettings.getIncludeOwners();
        List<String> excludeRepos = migrationSettings.getExcludeRepos();

        String repoFullName = repository.getFullName();
        String repoName = repository.getRepoName();
        String ownerName = repository.getOwnerName();
        // configOwnerFullName falls back to the owner name when the full name is blank.
        String configOwnerName = configRepoIdentifiers.getOwnerName();
        String configOwnerFullName = configRepoIdentifiers.getOwnerName();
        if (StringUtils.isNotBlankOrWhitespace(configRepoIdentifiers.getOwnerFullName())) {
            configOwnerFullName = configRepoIdentifiers.getOwnerFullName();
        }

        if (configurationRepoName.equals(repoName)) {
            return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
        }
        if (logsRepoName.equals(repoName)) {
            return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
        }
        // Example: with configurationOwnerName "org-a" and a config repo owned by "org-b" with no
        // full name, a repo owned by org-c is skipped silently while one owned by org-b continues.
        // When the config owner's name is "org-a" itself, repos of every owner continue.
        if (!configOwnerFullName.equals(configurationOwnerName)) {
            // If the configRepo is local to this org, check if the repo is also local to this org
            // If the configRepo is located in a different org, process all the repos that inherit the configuration from this configRepo
            if (!ownerName.equals(configOwnerName)) {
                return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
            }
        }

        // validate that the repository params are in the allowed migration settings
        if (includeOwners != null && !includeOwners.isEmpty()) {
            if (!includeOwners.stream().anyMatch(ownerName::equalsIgnoreCase)) {
                logger.info(logContext, "Repository's owner NOT found in includeOwners list. ownerName: " + ownerName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
            } else {
                logger.info(logContext, "Repository's owner found in includeOwners list. ownerName: " + ownerName);
            }
        }

        // Matches ignore case, and this runs after includeOwners. A non-empty includeRepos
        // replaces excludeRepos entirely, so a repo named in both lists is migrated.
        if (includeRepos != null && !includeRepos.isEmpty()) {
            if (!includeRepos.stream().anyMatch(repoFullName::equalsIgnoreCase)) {
                logger.info(logContext, "Repository NOT found in includeRepos list. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
            } else {
                logger.info(logContext, "Repository found in includeRepos list. repoFullName: " + repoFullName);
            }
        } else if (excludeRepos != null && !excludeRepos.isEmpty()) {
            if (excludeRepos.stream().anyMatch(repoFullName::equalsIgnoreCase)) {
                logger.info(logContext, "Repository found in excludeRepos list - skipping migration. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, null);
            }
        }

        // The settings cache is cleared first, so the decision below uses the file as it is now
        // rather than a cached copy.
        String scmToken = scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
        // validate that the repository isn't missing the lorlerix file
        // or is already inheriting the migrated configuration
        scmService.clearRepoSettingsCache(logContext, repository);
        RepositorySettings repositorySettings = scmService.getRepoSettings(logContext, scmToken, repository, true);
        MigrationChangeType migrationChangeType = migrationSettings.getMigrationMode().getChangeType();
        // DELETION needs an existing file. INHERITANCE skips repos whose file already names a
        // source. FIX_INHERITANCE needs a file that names a source, then compares that source with
        // the repo's current config repo.
        if (migrationChangeType == MigrationChangeType.DELETION) {
            if (!repositorySettings.isFileExistsInRepository()) {
                logger.info(logContext, "Repository is missing .lorlerix file - skipping migration. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, "Repository is missing .lorlerix file");
            }
        } else if (migrationChangeType == MigrationChangeType.INHERITANCE) {
            if (repositorySettings.isFileExistsInRepository() && StringUtils.isNotBlankOrWhitespace(repositorySettings.getSettingsInheritedFrom())) {
                logger.info(logContext,
                        "Repository already inherits configuration - skipping migration. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, "Repository already inherits configuration");
            }
        } else if (migrationChangeType == MigrationChangeType.FIX_INHERITANCE) {
            if (!repositorySettings.isFileExistsInRepository() || StringUtils.isBlankOrWhitespace(repositorySettings.getSettingsInheritedFrom())) {
                logger.info(logContext,
                        "Repository does not inherit configuration - skipping migration. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, "Repository does not inherit configuration");
            }
            ScmRepoBranchIdentifiers configRepo = scmService.findConfigurationRepo(logContext, scmToken, repository).getConfigRepo();
            if (configRepo == null) {
                logger.info(logContext, "Could not find the lorlerix-config repo - skipping migration. repoFullName: " + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository, "Could not find the lorlerix-config repo");
            }
            String configRepoFullPath = configRepo.getOwnerName() + "/" + configRepo.getRepoName();

            // Only the part before the first '@' is compared, by prefix. Example: inherited
            // "acme/cfg@main" against config repo acme/cfg gives "acme/cfg", which starts with
            // "acme/cfg", so the repo is skipped; inherited "acme/old@main" is migrated to
            // "acme/cfg@" plus the config repo's branch.
            if (repositorySettings.getSettingsInheritedFrom().split("@")[0].startsWith(configRepoFullPath)) {
                logger.info(logContext, "Repository already inherits from the correct config repo - skipping migration. repoFullName: "
                        + repoFullName);
                return new MigrationResult(MigrationStatus.SKIPPED, repository,
                        "Repository already inherits from the correct config repo: " + configRepoFullPath);
            }

            // This result carries the new and old paths that migrateRepo's FIX_INHERITANCE step
            // substitutes in the file.
            return new MigrationResult(repository, installationId, configRepoFullPath + "@" + configRepo.getBranchName(),
                    repositorySettings.getSettingsInheritedFrom());
        }
        // Reached by INHERITANCE repos without an inheritance source, DELETION repos that have the
        // file, and any other change type.
        return new MigrationResult(repository, installationId);
    }

    /**
     * Error form: reports FAILED with the message and no result list.
     */
    private void deleteMigrationFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
            RepositorySettings repoSettings, String commitId, String errorMessage, String checkRunId) {
        deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, errorMessage, null,
                MigrationCheckRunType.FAILED, checkRunId);
    }

    /**
     * Result form: reports FINISHED with the full result list.
     */
    private void deleteMigrationFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
            RepositorySettings repoSettings, String commitId, List<MigrationResult> migrationResult, String checkRunId) {
        deleteMigrationFileAndUpdateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, null, migrationResult,
                MigrationCheckRunType.FINISHED, checkRunId);
    }

    /**
     * Deletes migration.json from the config repo and clears its cached contents so a later read
     * does not return the deleted file, then updates the check run. An exception from any step is
     * logged and not rethrown, so one thrown by the delete also skips the check-run update.
     */
    private void deleteMigrationFileAndUpdateCheckRun(LogContext logContext, String scmToken, ScmRepoBranchIdentifiers configRepo,
            RepositorySettings repoSettings, String commitId, String errorMessage, List<MigrationResult> migrationResult,
            MigrationCheckRunType migrationCheckRunType, String checkRunId) {
        try {
            FileRequestParams fileRequestParams = new FileRequestParams(configRepo, "migration.json");
            fileRequestParams.setCommitMsg("Migration finished. Delete migration file.");
            scmService.deleteFile(logContext, scmToken, fileRequestParams);
            pauseBetweenApiCalls();
            scmService.clearFileContentsCache(logContext, configRepo, "migration.json");

            updateCheckRun(logContext, scmToken, configRepo, repoSettings, commitId, errorMessage, migrationResult, migrationCheckRunType,
                    checkRunId, null, null, null);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to delete migration file and update check run", ex);
        }
    }

    /**
     * Progress report without app credentials, so no token regeneration is tried; it is used once,
     * right after classification.
     */
    private String updateInProgressCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, List<MigrationResult> migrationResult, String checkRunId) {
        return updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, null, migrationResult,
                MigrationCheckRunType.IN_PROGRESS, checkRunId, null, null, null);
    }

    private String updateInProgressCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId, List<MigrationResult> migrationResult, String checkRunId, String installationId,
            String appId, String secretName) {
        return updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, null, migrationResult,
                MigrationCheckRunType.IN_PROGRESS, checkRunId, installationId, appId, secretName);
    }

    /**
     * Tries to update the existing check run. A null result with appId set is taken as an expired
     * token, so a new installation token is fetched and the update retried once. If the result is
     * still null, it pauses and creates a new check run of the same type. Returns the token in
     * use, which differs from the input only after regeneration, so callers must keep it.
     */
    private String updateCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers, RepositorySettings repoSettings,
            String commitId, String errorMessage, List<MigrationResult> migrationResult, MigrationCheckRunType migrationCheckRunType,
            String checkRunId, String installationId, String appId, String secretName) {
        CheckRunExtraData checkRunExtraData = new CheckRunExtraData(errorMessage, migrationResult);

        CheckRun checkRun = scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId,
                migrationCheckRunType, checkRunExtraData);
        if (checkRun == null && appId != null) {
            logger.info(logContext, "SCM API access token has expired. Generating new one and retrying check run update...");
            scmToken = scmService.getInstallationAccessToken(logContext, installationId, appId, secretName);
            checkRun = scmService.updateCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, checkRunId,
                    migrationCheckRunType, checkRunExtraData);
        }
        if (checkRun == null) {
            logger.error(logContext, "Failed to update check run. Trying to create one instead...");
            pauseBetweenApiCalls();
            checkRun = scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId, migrationCheckRunType,
                    checkRunExtraData);
            if (checkRun == null) {
                logger.error(logContext, "Failed to create check run after failed update.");
            } else {
                logger.info(logContext, "Check run created successfully after failed update.");
            }
        }
        return scmToken;
    }

    /**
     * Returns the new check run's id, or null when creation fails; the pause runs only after a
     * successful create.
     */
    private String createStartedCheckRun(LogContext logContext, String scmToken, ScmRepoIdentifiers scmRepoIdentifiers,
            RepositorySettings repoSettings, String commitId) {
        CheckRun checkRun = scmService.createCheckRun(logContext, scmToken, scmRepoIdentifiers, repoSettings, commitId,
                MigrationCheckRunType.STARTED, null);
        if (checkRun == null) {
            logger.error(logContext, "Failed to create check run.");
            return null;
        }
        pauseBetweenApiCalls();
        return checkRun.getId();
    }

    /**
     * Sleeps for the configured milliseconds. An interruption or any other exception is logged as
     * a warning, and the caller continues without the full wait.
     */
    private void pauseBetweenApiCalls() {
        try {
            Thread.sleep(pauseBetweenApiCalls);
        } catch (Exception ex) {
            logger.warn("pauseBetweenApiCalls (" + pauseBetweenApiCalls + "ms) failed!", ex);
        }
    }
}
