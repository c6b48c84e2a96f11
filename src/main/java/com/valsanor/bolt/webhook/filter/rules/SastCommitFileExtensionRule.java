/*
 * Webhook filter rule that passes when any file touched by a commit looks like SAST input. This is
 * decided by a lowercased extension or base-name match against two lists loaded from the
 * configuration's rules directory. A success stops further rule evaluation, while a failure lets
 * later rules run.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class SastCommitFileExtensionRule extends BaseRule {

    private static final String RULE_NAME = "SAST Commit File Extension";
    /**
     * Filled once in the constructor and stored lowercase, so matching is case-insensitive. A
     * missing configuration file leaves the set empty.
     */
    private final Set<String> supportedFileExtensions = new HashSet<>();
    private final Set<String> supportedFileNames = new HashSet<>();

    public SastCommitFileExtensionRule(int priority, String configurationPath) {
        super(priority,RULE_NAME);
        File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" +
                File.separator + "supportedSastExtensions.txt");
        if (supportedMetaFilesExtensions.exists()) {
            List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
            this.supportedFileExtensions.addAll(metaFilesExtensions.stream().map(String::toLowerCase).toList());
        }
        File supportedSastFiles = new File(configurationPath + File.separator + "rules" +
                File.separator + "supportedSastFiles.txt");
        if (supportedSastFiles.exists()) {
            List<String> sastFiles = getFileLines(supportedSastFiles);
            this.supportedFileNames.addAll(sastFiles.stream().map(String::toLowerCase).toList());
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
        // The cast relies on getRuleMetadata declaring CommitFilesMetadata.
        CommitFilesMetadata filesMetadata = (CommitFilesMetadata) metadata;
        // Combine all files (added, deleted, modified)
        return Stream.of(
                        filesMetadata.getAddedFiles().stream(),
                        filesMetadata.getDeletedFiles().stream(),
                        filesMetadata.getModifiedFiles().stream()
                ).flatMap(f -> f)
                .map(FileMetadata::getFilename)
                .map(String::toLowerCase)
                .anyMatch(filename ->
                        hasSupportedExtension(filename) ||
                                supportedFileNames.contains(getBaseName(filename))
                );
    }
    private boolean hasSupportedExtension(String filename) {
        // A dot is prefixed so that "java" matches "app.java" but not "myjava". Because this is a
        // suffix test, an entry such as "d.ts" also matches "types.d.ts".
        return supportedFileExtensions.stream()
                .map(ext -> "." + ext.toLowerCase())
                .anyMatch(filename::endsWith);
    }
}
