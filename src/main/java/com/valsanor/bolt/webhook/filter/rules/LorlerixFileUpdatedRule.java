/*
 * Reports whether a commit changes or removes a repository configuration file. It uses the same
 * name test as LorlerixFileCreatedRule (ending in the repo config file name or .lorlerix) but
 * accepts MODIFIED or REMOVED state instead of ADDED. Files are drawn from the added and deleted
 * lists only. The first qualifying file decides the outcome, and the rule reports stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * This rule checks what files were updated or deleted.
 */
public class LorlerixFileUpdatedRule extends BaseRule {

    private static String RULE_NAME = "Lorlerix Configuration File";

    public LorlerixFileUpdatedRule(int priority, String configurationPath) {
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
        // Taken from global settings rather than repository settings, so every repository is
        // matched against the same name.
        String repoConfigFileName = commitFilesMetadata.getGlobalSettings().getRepoConfigFileName();

        for (FileMetadata file : files) {
            // Config files in MODIFIED or REMOVED state qualify; newly ADDED ones are matched by
            // LorlerixFileCreatedRule instead.
            if ((file.getState() == FileState.MODIFIED || file.getState() == FileState.REMOVED) && (file.getFilename().endsWith(repoConfigFileName) ||
                    file.getFilename().endsWith(".lorlerix"))) {
                // A skip-sentence commit message fails the rule immediately. Otherwise the first
                // match sets isToScan and leaves the loop.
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
