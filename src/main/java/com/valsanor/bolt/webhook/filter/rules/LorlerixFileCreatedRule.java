/*
 * Reports whether a commit adds a repository configuration file. Such a file is one whose name
 * ends in the repo config file name from global settings or in .lorlerix. Only the added and
 * deleted lists are scanned, and only entries in ADDED state qualify. The first qualifying file
 * decides the result: a commit message ending in the skip sentence rejects, anything else passes.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule checks what files were created at webhook
 */
public class LorlerixFileCreatedRule extends BaseRule {

    private static String RULE_NAME = "Lorlerix Configuration File";

    public LorlerixFileCreatedRule(int priority, String configurationPath) {
        super(priority, RULE_NAME);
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
        CommitFilesMetadata commitFilesMetadata = (CommitFilesMetadata) metadata;
        boolean isToScan = false;
        List<FileMetadata> files = new ArrayList<>();
        files.addAll(commitFilesMetadata.getAddedFiles());
        files.addAll(commitFilesMetadata.getDeletedFiles());
        // Read once before the loop; every file name is tested against it with endsWith, so a name
        // merely ending in it also counts.
        String repoConfigFileName = commitFilesMetadata.getGlobalSettings().getRepoConfigFileName();

        for (FileMetadata file : files) {
            // Only files in ADDED state whose name ends with the configured repo config file name
            // or ".lorlerix" qualify.
            if (file.getState() == FileState.ADDED && (file.getFilename().endsWith(repoConfigFileName) ||
                    file.getFilename().endsWith(".lorlerix"))) {
                // When a qualifying file carries a commit message ending with this sentence, the
                // whole commit is rejected at once, even if a later file would have qualified. A
                // null message is treated as no opt-out.
                if (file.getCommitMessage() != null && file.getCommitMessage().endsWith(". A scan will not be performed.")) {
                    return false;
                } else {
                    isToScan = true;
                    break;
                }
            }
            if (isToScan) {
                break;
            }
        }

        return isToScan;
    }
}
