/*
 * Decides whether a push should be scanned by building metadata for every file each commit touched
 * plus metadata for the repository, then passing both to one prioritized rule handler whose rules
 * come from the subclass. For modified package manifest files it can also fetch the file content
 * at the pushed commit and at the commit before the push, so rules can compare the two versions.
 * Configured limits on commit count and manifest-file count turn that fetching off for large
 * pushes. All configuration is read while the object is being built, so later config changes do
 * not affect an existing instance.
 */
package com.valsanor.bolt.op.webhook.handler.events;

import com.valsanor.bolt.api.v2.connector.ApiV2Connector;
import com.valsanor.bolt.api.v2.connector.impl.ApiV2ConnectorImpl;
import com.valsanor.bolt.logs.ScmLogContext;
import com.valsanor.bolt.model.gh.Commit;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.gh.pojo.FileRequestParams;
import com.valsanor.bolt.model.scm.ScmRepoBranchIdentifiers;
import com.valsanor.bolt.model.scm.ScmRepoIdentifiers;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.FilterRuleHandler;
import com.valsanor.bolt.webhook.filter.comparators.SmartManifestFiles;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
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

public abstract class ScannableEvent extends ScmEventImpl {

    private static final String VALIDATE_CONFIG_FILE_EXISTENCE_KEY = "mend.validate.config.file.existence";
    private static final String VALIDATE_CONFIG_FILE_EXISTENCE_ENV_VAR_NAME = "MEND_VALIDATE_CONFIG_FILE_EXISTENCE";
    private static final boolean VALIDATE_CONFIG_FILE_EXISTENCE_DEFAULT_VALUE = false;

    private static final String SCAN_REMEDIATE_BRANCHES_KEY = "rule.scan.remediate.branches";
    private static final String SCAN_REMEDIATE_BRANCHES_ENV_VAR_NAME = "MEND_SCAN_REMEDIATE_BRANCHES";
    private static final boolean SCAN_REMEDIATE_BRANCHES_DEFAULT_VALUE = true;

    protected boolean enableSmartManifestValidation;
    private int maxManifestFiles;
    // Shared by all instances; created once by the first constructor call.
    private static FilterRuleHandler filterRuleHandler;
    protected boolean validateConfigFileExistence;
    /**
     * This initializer runs right after super(ioc) returns and before the constructor body, so it
     * can use the config inherited from the superclass.
     */
    protected boolean scanRemediateBranches = config.getBoolean(SCAN_REMEDIATE_BRANCHES_KEY, SCAN_REMEDIATE_BRANCHES_DEFAULT_VALUE, SCAN_REMEDIATE_BRANCHES_ENV_VAR_NAME);
    private int maxManifestCommits;
    protected ApiV2Connector apiV2Connector;

    public ScannableEvent(IocContainer ioc) {
        super(ioc);
        // The rules list of whichever subclass is constructed first is kept for every later
        // instance, including instances of other subclasses. getRulesList is called from this
        // constructor, before the subclass constructor body runs, so it must not rely on subclass
        // instance fields.
        if (filterRuleHandler == null) {
            filterRuleHandler = new FilterRuleHandler<>(logger, getRulesList());
        }
        enableSmartManifestValidation = config.getBoolean(PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_KEY, PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_KEY_DEFAULT, PackageManifestRule.ENABLE_SMART_MANIFEST_VALIDATION_ENV_VAR_NAME);
        maxManifestFiles = config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_FILES_KEY, PackageManifestRule.MAX_SMART_MANIFEST_FILES_DEFAULT);
        maxManifestCommits = config.getInt(PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_KEY, PackageManifestRule.MAX_SMART_MANIFEST_COMMITS_DEFAULT);
        validateConfigFileExistence = config.getBoolean(VALIDATE_CONFIG_FILE_EXISTENCE_KEY, VALIDATE_CONFIG_FILE_EXISTENCE_DEFAULT_VALUE, VALIDATE_CONFIG_FILE_EXISTENCE_ENV_VAR_NAME);
        this.apiV2Connector = new ApiV2ConnectorImpl(ioc);
    }

    /**
     * Supplies the rules for the shared handler; called at most once per process, from the first
     * constructor call.
     */
    protected abstract List<BaseRule> getRulesList();

    /**
     * Reduces the rule result to a boolean: a null pair, which is returned when filtering threw,
     * means do not scan.
     */
    protected boolean shouldScan(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String beforeCommitId, List<Commit> commits,
                                 String installationId, Repository repository, String branchName, RepositorySettings repoWsConf, GlobalSettings globalSettings) {
        Pair<Boolean, BaseRule> shouldScanBaseRulePair = shouldScanBaseRulePair(logContext, scmToken, scmRepoBranchIdentifiers, beforeCommitId, commits, installationId,
                repository, branchName, repoWsConf, globalSettings);
        if (shouldScanBaseRulePair != null) {
            return shouldScanBaseRulePair.getKey();
        }
        return false;
    }

    /**
     * Returns the handler's decision together with the rule that produced it, or null if anything
     * in building the metadata or applying the rules throws.
     */
    protected Pair<Boolean, BaseRule> shouldScanBaseRulePair(ScmLogContext logContext, String scmToken, ScmRepoBranchIdentifiers scmRepoBranchIdentifiers, String beforeCommitId, List<Commit> commits,
                                                             String installationId, Repository repository, String branchName, RepositorySettings repoWsConf, GlobalSettings globalSettings) {
        try {
            boolean skipManifestValidation = false;
            // The commit limit only affects modified files, because added and removed files are
            // always passed with skip set to true. For example, with maxManifestCommits = 10 and a
            // push of 12 commits, no manifest content is fetched.
            if (enableSmartManifestValidation && commits.size() > maxManifestCommits) {
                logger.info(logContext, "Too many commits:  " + commits.size() + ", skipping smart push validation");
                skipManifestValidation = true;
            }

            CommitFilesMetadata commitFilesMetadata = new CommitFilesMetadata();
            for (Commit commit : commits) {
                // All three lists go into the same added-files collection, and each entry keeps
                // its own FileState. Passing true for added and removed files means their content
                // is never fetched.
                commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getAdded(), FileState.ADDED, beforeCommitId, branchName, true));
                commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getRemoved(), FileState.REMOVED, beforeCommitId, branchName, true));
                commitFilesMetadata.getAddedFiles().addAll(getFilesMetadata(logContext, scmToken, scmRepoBranchIdentifiers, commit.getId(), commit.getMessage(), commit.getModified(), FileState.MODIFIED, beforeCommitId, branchName, skipManifestValidation));
            }
            commitFilesMetadata.setRepoSettings(repoWsConf);
            commitFilesMetadata.setGlobalSettings(globalSettings);

            RepositoryMetadata repositoryMetadata = new RepositoryMetadata();
            repositoryMetadata.setLogContext(logContext);
            repositoryMetadata.setInstallationId(installationId);
            repositoryMetadata.setRepository(repository.getName());
            // The owner is left unset when the repository has no account, rather than failing.
            if (repository.getAccount() != null) {
                repositoryMetadata.setOwner(repository.getAccount().getName());
            }
            repositoryMetadata.setBranch(branchName);
            repositoryMetadata.setRepoSettings(repoWsConf);

            List<Metadata> metadatas = new ArrayList<>();
            metadatas.add(commitFilesMetadata);
            metadatas.add(repositoryMetadata);

            // The list order puts commit-file metadata first and repository metadata second; this
            // is the order the handler receives them in.
            return filterRuleHandler.applyPrioritizedRules(logContext, metadatas);
        } catch (Exception ex) {
            logger.error(logContext, "Failed to filter scannable event", ex);
            return null;
        }
    }

    private List<FileMetadata> getFilesMetadata(LogContext logContext, String scmToken, ScmRepoIdentifiers repoIdentifiers, String commitId, String commitMessage,
                                                List<String> files, FileState state, String beforeCommitId, String branchName, boolean skipManifestValidation) {
        List<FileMetadata> filesMetadata = new ArrayList<>();

        // Manifest content is compared only for modified files. Both commit ids must be present.
        // The commit message must not contain either remediation marker, and the branch must not
        // start with the remediation prefix. A blank message or blank branch name counts as
        // eligible.
        boolean shouldValidateManifestChange = !skipManifestValidation && enableSmartManifestValidation && FileState.MODIFIED.equals(state) &&
                StringUtils.isNotBlank(commitId) && StringUtils.isNotBlank(beforeCommitId) &&
                (StringUtils.isBlankOrWhitespace(commitMessage) ||
                        !(commitMessage.contains("lorlerix-remediate") || commitMessage.contains("Update dependency"))) &&
                (StringUtils.isBlankOrWhitespace(branchName) || !branchName.startsWith("lorlerix-remediate"));
        int totalManifestFiles = 0;

        if (shouldValidateManifestChange) {
            // The limit applies to the whole list of files, not to each file. With
            // maxManifestFiles = 3 and four manifest files in the list, none of them has its
            // content fetched.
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
            fileMetadata.setLogContext(logContext);

            // Files that are not manifests, and blank file names, still get metadata, but without
            // content.
            if (shouldValidateManifestChange && StringUtils.isNotBlank(file)) {
                for (SmartManifestFiles packageFile : SmartManifestFiles.values()) {
                    if (file.endsWith(packageFile.filename)) {
                        // The commit id is passed in place of a branch, so the content is read as
                        // it was at that commit.
                        FileRequestParams newFileRequestParams = new FileRequestParams(repoIdentifiers.withBranch(commitId), file);
                        Pair<Boolean, String> newFileContent = scmService.getFileContent(logContext,scmToken, newFileRequestParams);
                        if (newFileContent.getKey()) {
                            fileMetadata.setContent(newFileContent.getValue());
                            // The earlier version is requested only after the new version was read
                            // successfully.
                            FileRequestParams beforeFileRequestParams = new FileRequestParams(repoIdentifiers.withBranch(beforeCommitId), file);
                            Pair<Boolean, String> beforeFileContent = scmService.getFileContent(logContext, scmToken, beforeFileRequestParams);
                            if (beforeFileContent.getKey()) {
                                fileMetadata.setBeforeContent(beforeFileContent.getValue());
                                // The flag is set only when both versions were read, so a rule
                                // that sees it can rely on both the content and the before-content
                                // being set.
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

            // Every file name in the input list produces exactly one metadata entry, whether or
            // not any content was fetched.
            filesMetadata.add(fileMetadata);
        }
        return filesMetadata;
    }

    /**
     * Counts each non-blank file at most once, because the inner loop breaks on the first matching
     * manifest filename.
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
