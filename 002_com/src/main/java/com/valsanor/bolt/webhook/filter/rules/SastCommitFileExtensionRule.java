/*
 * Decides whether a commit touches any file whose name ends in one of the SAST extensions listed
 * in supportedSastExtensions.txt under the configuration path. The constructor loads and
 * lowercases that list once. applyRule then pools the added, deleted and modified files and
 * matches their names case-insensitively. The rule reports stop-on-success but not
 * stop-on-failure.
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

/**
 * This rule match files that match the supported sast extensions
 */
public class SastCommitFileExtensionRule extends BaseRule {

    private static final String RULE_NAME = "SAST Commit File Extension";

    private final Set<String> supportedFileExtensions = new HashSet<>();

    public SastCommitFileExtensionRule(int priority, String configurationPath ) {
        super(priority, RULE_NAME);

        File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" + File.separator +
                "supportedSastExtensions.txt");

        if (supportedMetaFilesExtensions.exists()) {
            List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
            // Entries are lowercased here. If the file does not exist, the set stays empty and
            // applyRule returns false for every commit.
            supportedFileExtensions.addAll(metaFilesExtensions.stream().map(String::toLowerCase).toList());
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

        // Each entry becomes a dotted suffix, so the entry java makes Src/Main.JAVA match after
        // lowercasing. A file named just java, with no dot, does not match.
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
