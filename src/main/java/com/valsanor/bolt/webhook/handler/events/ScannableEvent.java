/*
 * Decides whether a GitHub push should be scanned, keeps a per-repository push usage count, and
 * starts SAST scans for the subclasses that handle concrete webhook events. shouldScan asks
 * createMetadata for a list of filter metadata and passes it to the shared FilterRuleHandler,
 * which applies the prioritized rules. createMetadata calls getFilesMetadata for each commit's
 * added, removed and modified files. For modified manifest files, getFilesMetadata can fetch the
 * content at the commit and at the before-commit, so that rules can compare the two versions. The
 * configuration that controls this is read once in the constructor and then used by the later
 * calls.
 */
package com.valsanor.bolt.webhook.handler.events;

import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.manager.SastManager;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.markdown.checkrun.SastCheckRunType;
import com.valsanor.bolt.model.sast.SastConnectionData;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.LorleRixIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.th.GitHubAppInstallationProperties;
import com.valsanor.bolt.model.th.WssEnvProperties;
import com.valsanor.bolt.model.th.rules.PushLimit;
import com.valsanor.bolt.model.th.rules.RuleContext;
import com.valsanor.bolt.model.ws.Project;
import com.valsanor.bolt.service.LorleRixIdentifiersParameters;
import com.valsanor.bolt.webhook.filter.FilterRuleHandler;
import com.valsanor.bolt.webhook.filter.comparators.SmartManifestFiles;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.InstallationPropertiesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.bolt.webhook.filter.rules.BaseRule;
import com.valsanor.bolt.webhook.filter.rules.PackageManifestRule;
import com.valsanor.common.ioccontainer.IocContainer;
import com.valsanor.common.logger.LogContext;
import com.valsanor.common.utils.Pair;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

abstract class ScannableEvent extends GhEvent {

    private static final String CONFIG_DAILY_LIMIT_KEY = "rule.repository.dailyLimit";
    /**
     * Fallback used when the configuration has no value for the daily limit key; the limit is 5
     * scans.
     */
    private static final int DAILY_SCAN_LIMIT = 5;

    /**
     * Read once for each instance when the field initializer runs, which is right after the
     * superclass constructor returns.
     */
    protected int dailyUsageLimit = config.getInt(CONFIG_DAILY_LIMIT_KEY, DAILY_SCAN_LIMIT);

    /**
     * Static, so every ScannableEvent subclass and instance uses the same handler; the first
     * constructor call creates it with that instance's logger and container.
     */
    private static FilterRuleHandler filterRuleHandler;
    private boolean enableSmartManifestValidation;
    /**
     * Upper bound on manifest files in one commit's modified-file list; above it, no content is
     * fetched for that list.
     */
    private int maxManifestFiles;
    private static final String VALIDATE_CONFIG_FILE_EXISTENCE_KEY = "mend.validate.config.file.existence";
    private static final String VALIDATE_CONFIG_FILE_EXISTENCE_ENV_VAR_NAME = "MEND_VALIDATE_CONFIG_FILE_EXISTENCE";
    private static final boolean VALIDATE_CONFIG_FILE_EXISTENCE_DEFAULT_VALUE = false;
    /**
     * Protected so that subclasses can act on it; it is false unless the configuration key or the
     * environment variable turns it on.
     */
    protected boolean validateConfigFileExistence;
    /**
     * Upper bound on the number of commits in one push; above it, smart manifest validation is
     * skipped for the whole push.
     */
    private int maxManifestCommits;

    public ScannableEvent(IocContainer ioc) {
        super(ioc);
        if (filterRuleHandler == null) {
            filterRuleHandler = new FilterRuleHandler(logger, ioc);
        }
        // Both a configuration key and an environment variable name are given, so either source
        // can switch smart manifest comparison on.
        this.enableSmartManifestValidation = config.getBoolean(PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_KEY, PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_KEY_DEFAULT,
            PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_ENV_VAR_NAME);
        this.maxManifestFiles = config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_FILES_KEY, PackageManifestRule.MAX_SMART_MANIFEST_FILES_DEFAULT);
        this.validateConfigFileExistence = config.getBoolean(VALIDATE_CONFIG_FILE_EXISTENCE_KEY, VALIDATE_CONFIG_FILE_EXISTENCE_DEFAULT_VALUE,
            VALIDATE_CONFIG_FILE_EXISTENCE_ENV_VAR_NAME);
        this.maxManifestCommits = config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_KEY, PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_DEFAULT);
    }

    /**
     * Returns the rule handler's verdict together with the rule that decided it. When any step
     * throws, it logs the error and returns null, so a caller has to treat null as a separate
     * outcome and not as a negative decision.
     */
    protected Pair<Boolean, BaseRule> shouldScan(ScmLogContext logContext, GitHubAppInstallationProperties intProperties,
        String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String beforeCommitId,
        List<Commit> commits, String installationId, Repository repository, String branchName,
        RepositorySettings repoWsConf, GlobalSettings globalSettings) {
        try {
            // Passes false for skipManifestValidation, so manifest content may be fetched unless a
            // configured limit turns it off.
            List<Metadata> metadataList =
                createMetadata(logContext, intProperties, scmToken, scmRepoBranchIdentifiers, beforeCommitId,
                    commits, installationId, repository, branchName, repoWsConf, globalSettings, false);
            return filterRuleHandler.applyPrioritizedRules(logContext, metadataList);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to filter scannable event", ex);
            // A null result here means the filtering failed, not that the rules rejected the push.
            return null;
        }
    }

    protected List<Metadata> createMetadata(ScmLogContext logContext,
        GitHubAppInstallationProperties intProperties,
        String scmToken,
        ScmRepoBranchIdentifiers scmRepoBranchIdentifiers,
        String beforeCommitId,
        List<Commit> commits,
        String installationId,
        Repository repository,
        String branchName,
        RepositorySettings repoWsConf,
        GlobalSettings globalSettings, boolean skipManifestValidation) {
        CommitFilesMetadata commitFilesMetadata = new CommitFilesMetadata();

        // Check if there are too many commits to validate manifest files
        if (!skipManifestValidation && enableSmartManifestValidation && commits.size() > maxManifestCommits) {
            logger.info(logContext, "Too many commits:  " + commits.size() + ", skipping smart push validation");
            skipManifestValidation = true;
        }

        // Every file of every commit is recorded, each tagged with its FileState.
        for (Commit commit : commits) {
            // Added and removed files pass true for skipping, so content is never fetched for
            // them; only modified files can be compared.
            commitFilesMetadata.getAddedFiles()
                .addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getAdded(), FileState.ADDED, beforeCommitId, branchName, true));
            // Removed files are collected into the same list as added files and are told apart
            // only by FileState.REMOVED.
            commitFilesMetadata.getAddedFiles()
                .addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getRemoved(), FileState.REMOVED, beforeCommitId, branchName, true));
            // This is the only call that passes the computed skip flag, which can be cut off by
            // the commit-count check above.
            commitFilesMetadata.getAddedFiles()
                .addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getModified(), FileState.MODIFIED, beforeCommitId, branchName, skipManifestValidation));
        }

        commitFilesMetadata.setRepoSettings(repoWsConf);
        commitFilesMetadata.setGlobalSettings(globalSettings);

        // Repository-level facts for the rules. The repository must have a non-null account,
        // because its name is read here.
        RepositoryMetadata repositoryMetadata = new RepositoryMetadata();
        repositoryMetadata.setLogContext(logContext);
        repositoryMetadata.setInstallationId(installationId);
        repositoryMetadata.setRepository(repository.getName());
        repositoryMetadata.setOwner(repository.getAccount().getName());
        repositoryMetadata.setBranch(branchName);
        repositoryMetadata.setRepoSettings(repoWsConf);

        // Installation metadata is optional. It is left out of the list when no installation
        // properties are supplied, so rules that need the registration status find no entry for
        // it.
        InstallationPropertiesMetadata propertiesMetadata = null;
        if (intProperties != null) {
            propertiesMetadata = new InstallationPropertiesMetadata();
            propertiesMetadata.setInstallationId(installationId);
            propertiesMetadata.setLogContext(logContext);
            propertiesMetadata.setRegistrationStatus(intProperties.getRegistrationStatus());
        }

        // The list holds the commit files first, then the repository, then the optional
        // installation properties.
        List<Metadata> metadatas = new ArrayList<>();
        metadatas.add(commitFilesMetadata);
        metadatas.add(repositoryMetadata);
        if (propertiesMetadata != null) {
            metadatas.add(propertiesMetadata);
        }
        return metadatas;
    }

    /**
     * Increments the stored usage count and saves it through the data service. Example: a stored
     * count of 3 becomes 4, which is saved and returned. When the repository has no PushLimit
     * record, nothing is saved and the method returns 0.
     */
    protected int addToPushLimitCount(String repoName, String installationId) {
        int count = 0;
        PushLimit limit = findRepoPushLimit(repoName, installationId);
        if (limit != null) {
            count = limit.getUsageCount() + 1;
            limit.setUsageCount(count);

            // The increment is a plain read, modify and write on the loaded entity.
            limit = (PushLimit) boltDataService.update(limit, RuleContext.class);
        }
        return count;
    }

    /**
     * Loads every RuleContext for the installation and returns the first PushLimit whose
     * repository name equals repoName exactly, or null when none matches. repoName must not be
     * null, because equals is called on it.
     */
    protected PushLimit findRepoPushLimit(String repoName, String installationId) {
        PushLimit limit = null;
        List<RuleContext> ruleContexts = boltDataService.getEntitiesByField(
            "ghInstallationId",
            boltDataService.valueAsString(installationId), RuleContext.class);

        for (RuleContext ruleContext : ruleContexts) {
            if (ruleContext instanceof PushLimit) {
                PushLimit pushLimit = (PushLimit) ruleContext;
                if (repoName.equals(pushLimit.getRepositoryName())) {
                    limit = pushLimit;
                    break;
                }
            }
        }
        return limit;
    }

    /**
     * Returns INVALID_CREDENTIALS when the SAST connection data cannot be obtained, and
     * NO_SUPPORTED_FILES_DETECTED when the commit metadata has no supported files. Otherwise it
     * creates the WS project and the SAST scan and returns IN_PROGRESS, without waiting for the
     * scan to finish.
     */
    protected SastCheckRunType performSastScan(ScmLogContext logContext,
        GitHubAppInstallationProperties installProp,
        RepositorySettings repoWsConf, GlobalSettings globalSettings, SastManager sastManager,
        String ghAccessToken, String ghInstallId,
        Repository repository, ScmRepoIdentifiers scmRepoIdentifiers, String commitId, String branch,
        String baseBranch, String commitUrl, List<Commit> commits, String customProductName, String prId) {

        // Get SAST configuration
        LorleRixIdentifiers wsIdentifiers = wsIdentifiersService.getLorleRixIdentifiers(
            logContext, LorleRixIdentifiersParameters.byInstallationId(ghInstallId));
        String userKey = wsIdentifiers.getUserKey();
        // Copies the user key into the service user key before the identifiers are passed to
        // getConnectionData and createSastScan.
        wsIdentifiers.setServiceUserKey(userKey);
        String wssUrl = wsIdentifiers.getWssUrl();
        String orgToken = wsIdentifiers.getOrgToken();
        String userEmail = wsIdentifiers.getServiceUserEmail();

        // Is SAST service available
        SastConnectionData connectionData = sastManager.getConnectionData(logContext, wsIdentifiers);
        if (connectionData == null) {
            logger.error(logContext, "Failed to get SAST API connection data");
            return SastCheckRunType.INVALID_CREDENTIALS;
        } else {
            logger.info(logContext, "SAST configuration is valid, continuing...");
        }

        List<Metadata> metadataList = sastManager.createMetadata(logContext, commits, ghAccessToken, scmRepoIdentifiers, commitId, ghInstallId,
            repository, branch, repoWsConf, globalSettings);
        // Exits before any cache update or project creation happens.
        boolean supportedFilesDetected = sastManager.verifyCommitMetadata(logContext, metadataList, scmRepoIdentifiers, commits);
        if (!supportedFilesDetected) {
            return SastCheckRunType.NO_SUPPORTED_FILES_DETECTED;
        }

        logger.info(logContext, "Triggering SAST scan...");
        // Updated only once a scan is certain to be triggered, keyed by the repository id.
        sastManager.updateCache(logContext, repository.getId());

        // Create the WS project
        String branchNameForProject =
            repoWsConf.getScanSettings().getBranchNameForWsProject(repository.getDefaultBranch(), baseBranch);
        // The project branch name comes from the scan settings, which take the repository's
        // default branch and the base branch.
        Project wsProject = projectManager
            .createWsProject(logContext, wssUrl, userEmail, userKey, repository, ghInstallId, orgToken, null,
                repository.getAccount().getId(), null, branchNameForProject, baseBranch, false, commitId,
                customProductName, repoWsConf);

        // Used as the scan's project token unless the base-branch case below replaces it.
        String projectToken = wsProject.getToken();

        // On the base branch, create a commit project and use its token instead
        if (repoWsConf.getSASTSettings().isBaseBranch(repository.getDefaultBranch(), branch)) {
            WssEnvProperties envProp = getWsEnvProp(ghInstallId);
            String wssAccessToken = envProp.getWssAccessToken();
            String shadowUserKey = getShadowUserKey(logContext, wssAccessToken, wssUrl, installProp);
            String shadowOrgToken = getShadowOrgToken(installProp, envProp);
            Project shadowProject = projectManager
                .createWsCommitProject(logContext, wssUrl, shadowUserKey, repository.getName(),
                    commitId, ghInstallId, null, null, shadowOrgToken, orgToken, userKey, ghAccessToken,
                    null, repository, repoWsConf.getScanSettings().isEnableLicenseViolations(), repoWsConf, globalSettings);

            projectToken = shadowProject.getToken();
        }

        // Create the SAST scan
        String secretName = installProp.getSecretName();
        String ghAppId = installProp.getGitHubAppId();
        // The active features are fetched from the same connection data that was checked above.
        Set<String> activeFeatures = sastManager.getActiveFeatures(logContext, connectionData);
        scanManager.createSastScan(logContext,
            repository, ghAppId, secretName,
            commitId, commitUrl, branch, baseBranch, ghInstallId, wsIdentifiers,
            wsProject, projectToken, repoWsConf.getSastScanConfig(), repoWsConf.getSASTSettings(), prId, activeFeatures);
        return SastCheckRunType.IN_PROGRESS;
    }

    /**
     * Builds one FileMetadata for each path and sets the commit hash and message on every entry.
     * Content is fetched only when the conditions below hold, so most entries carry only a path
     * and a state.
     */
    private List<FileMetadata> getFilesMetadata(LogContext logContext, String scmToken, ScmRepoIdentifiers repoIdentifiers, String commitId,
        String commitMessage, List<String> files, FileState state, String beforeCommitId, String branchName, boolean skipManifestValidation) {
        List<FileMetadata> filesMetadata = new ArrayList<>();

        // Only modified files qualify, and only when both commit ids are present. Commits whose
        // message mentions remediation or "Update dependency", and branches starting with
        // "lorlerix-remediate", are left out. A blank message or blank branch still qualifies.
        boolean shouldValidateManifestChange =
            !skipManifestValidation && this.enableSmartManifestValidation && FileState.MODIFIED.equals(state) &&
            StringUtils.isNotBlank(commitId) && StringUtils.isNotBlank(beforeCommitId) && (
            StringUtils.isBlankOrWhitespace(commitMessage) || (
                !commitMessage.contains("lorlerix-remediate") && !commitMessage.contains("Update dependency")))
            && (StringUtils.isBlankOrWhitespace(branchName) || !branchName.startsWith("lorlerix-remediate"));

        // The count is taken for each call, meaning one commit and one state. Example: with
        // maxManifestFiles at 3 and 5 modified manifest files in one commit, no content is fetched
        // for any file in that commit.
        int totalManifestFiles = 0;
        if (shouldValidateManifestChange) {
            totalManifestFiles = countManifestFiles(files);
            if (totalManifestFiles > maxManifestFiles) {
                shouldValidateManifestChange = false;
                logger.info(logContext, "Too many manifest files: " + totalManifestFiles + ", skipping smart push validation");
            }
        }

        for (String file : files) {
            FileMetadata fileMetadata = new FileMetadata(file, state);
            fileMetadata.setCommitHash(commitId);
            fileMetadata.setCommitMessage(commitMessage);

            // A blank path is still recorded, but it never has content fetched.
            if (shouldValidateManifestChange && StringUtils.isNotBlank(file)) {
                for (SmartManifestFiles packageFile : SmartManifestFiles.values()) {
                    if (file.endsWith(packageFile.filename)) {
                        // The commit id is used as the ref through withBranch, so this reads the
                        // file as it was at that commit.
                        FileRequestParams newFileRequestParams = new FileRequestParams(repoIdentifiers.withBranch(commitId), file);
                        Pair<Boolean, String> newFileContent = scmService.getFileContent(logContext, scmToken, newFileRequestParams);

                        // The new content is kept even when the old content cannot be read. In
                        // that case the validation flag stays false, so rules do not compare the
                        // two versions.
                        if (newFileContent.getKey()) {
                            fileMetadata.setContent(newFileContent.getValue());

                            FileRequestParams beforeFileRequestParams = new FileRequestParams(repoIdentifiers.withBranch(beforeCommitId), file);
                            Pair<Boolean, String> beforeFileContent = scmService.getFileContent(logContext, scmToken, beforeFileRequestParams);

                            if (beforeFileContent.getKey()) {
                                fileMetadata.setBeforeContent(beforeFileContent.getValue());
                                // Set only when both versions were read; this flag tells the rules
                                // that a before and after comparison is possible.
                                fileMetadata.setShouldValidateManifestChange(true);
                            } else {
                                logger.warn(logContext, "We got the file's new content, but failed to get the old content for comparison.");
                            }
                        } else {
                            logger.warn(logContext, "We failed to get the file's new content for comparison. Skipping trying to get the file's old content.");
                        }
                    }
                }
            }

            filesMetadata.add(fileMetadata);
        }
        return filesMetadata;
    }

    /**
     * Counts paths that end with any SmartManifestFiles filename. The break counts each path at
     * most once even when several entries match, and blank paths are never counted. Example: the
     * paths a/pom.xml, b/pom.xml and README give 2 if pom.xml is one of the listed filenames.
     */
    private int countManifestFiles(List<String> files) {
        int totalManifestFiles = 0;
        for (String file : files) {
            for (SmartManifestFiles packageFile : SmartManifestFiles.values()) {
                if (StringUtils.isNotBlank(file) && file.endsWith(packageFile.filename)) {
                    totalManifestFiles++;
                    break;
                }
            }
        }
        return totalManifestFiles;
    }
}
