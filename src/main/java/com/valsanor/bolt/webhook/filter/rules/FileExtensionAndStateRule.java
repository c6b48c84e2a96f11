/*
 * Decides whether a commit should be scanned by checking whether the name of any added or deleted
 * file ends with one of the configured extensions. It reads CommitFilesMetadata and is flagged to
 * stop on success but not on failure.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.util.ArrayList;
import java.util.List;

public class FileExtensionAndStateRule extends BaseRule {

    private static String RULE_NAME = "File Extension And State";
    /**
     * Each extension is expected without a leading dot, since applyRule adds one; an empty list
     * makes every commit fail this rule.
     */
    private List<String> supportedExtensions;

    public FileExtensionAndStateRule(int priority, List<String> supportedExtensions) {
        super(priority, RULE_NAME);
        this.supportedExtensions = supportedExtensions;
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

    // this method will scan files that were added or deleted
    @Override
    public boolean applyRule(Metadata metadata) {

        CommitFilesMetadata commitFilesMetadata = (CommitFilesMetadata) metadata;
        boolean isToScan = false;

        // Modified files are never added to this list, so the MODIFIED check below only filters
        // entries with that state that were found in the added or deleted lists.
        List<FileMetadata> files = new ArrayList<>();
        files.addAll(commitFilesMetadata.getAddedFiles());
        files.addAll(commitFilesMetadata.getDeletedFiles());

        for (FileMetadata file : files) {
            // skip MODIFIED files, only files that were ADDED or REMOVED are taken into account
            if (file.getState() == FileState.MODIFIED) {
                continue;
            }

            extensionLoop:
            for (String supportedExtension : supportedExtensions) {
                // match the extension only as the suffix following a "." character
                String suffix = "." + supportedExtension;
                // For example, extension "tf" becomes ".tf", which matches "main.tf" but not
                // "maintf"; the match is case-sensitive.
                if (file.getFilename().endsWith(suffix)) {
                    isToScan = true;
                    break extensionLoop;
                }
            }

            // Stops at the first matching file, because a single match is enough for a true
            // result.
            if (isToScan) {
                break;
            }
        }

        return isToScan;
    }
}
