/*
 * Passes when secrets scanning is enabled for the repository and the commit touches a file whose
 * extension appears in supportedSecretsExtensions.txt under the configuration path. The list is
 * loaded once at construction. applyRule checks the SAST setting first, then searches the added,
 * deleted and modified files by case-insensitive name suffix. The rule reports stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/**
 * This rule match files that match the supported secrets extensions
 */
public class SastSecretsCommitFileExtensionRule extends BaseRule {

    private static final String RULE_NAME = "SAST Secrets Commit File Extension";

    private final Set<String> supportedFileExtensions = new HashSet<>();

    public SastSecretsCommitFileExtensionRule(int priority, String configurationPath) {
        super(priority, RULE_NAME);

        File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" + File.separator +
                "supportedSecretsExtensions.txt");

        if (supportedMetaFilesExtensions.exists()) {
            List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
            // Unlike the SAST extension lists, entries are stored as read. Lowercasing happens at
            // match time instead, so both sides still compare in lowercase.
            supportedFileExtensions.addAll(metaFilesExtensions);
        }
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return true;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return false;
    }

    @Override
    public Class getRuleMetadata() {
        return CommitFilesMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {
        CommitFilesMetadata filesMetadata = (CommitFilesMetadata) metadata;
        RepositorySettings repoSettings = filesMetadata.getRepoSettings();
        // With secrets scanning off, the rule fails before any file is examined.
        if (!repoSettings.getSASTSettings().isEnableSecretsScan()){
            return false;
        }
        // Example: an entry ENV becomes the suffix .env, so config/.ENV matches. A file named just
        // env, with no dot, does not.
        return Stream.of(
                        filesMetadata.getAddedFiles().stream(),
                        filesMetadata.getDeletedFiles().stream(),
                        filesMetadata.getModifiedFiles().stream())
                .flatMap(f -> f)
                .map(FileMetadata::getFilename)
                .map(String::toLowerCase)
                .anyMatch((String filename) ->
                        supportedFileExtensions.stream()
                                .map((String ext) -> "." + ext.toLowerCase())
                                .anyMatch(filename::endsWith));
    }
}
