/*
 * Reports whether a commit modifies a file whose extension is in a caller-supplied list, but only
 * when reachability is enabled in the repository's scanner settings. applyRule reads that flag,
 * narrows the commit's added-files list to entries in MODIFIED state, and tests each name against
 * every extension. Nothing is read from configuration files. The rule reports stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.ScannerSettings;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileState;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.util.List;
import java.util.stream.Collectors;

public class ReachabilityModifiedFileRule extends BaseRule {

    public static String RULE_NAME = "Reachability Modified File";

    /**
     * Extensions are given without a leading dot. The field holds the same list reference the
     * caller passed in.
     */
    private final List<String> reachabilityExtensions;

    public ReachabilityModifiedFileRule(int priority, List<String> reachabilityExtensions) {
        super(priority, RULE_NAME);
        this.reachabilityExtensions = reachabilityExtensions;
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
        RepositorySettings repoSettings = commitFilesMetadata.getRepoSettings();
        ScannerSettings scanSettings = repoSettings.getScanSettings();
        // When reachability is off, the rule fails without inspecting any files.
        boolean enableReachability = scanSettings.isEnableReachability();
        if (enableReachability){
            List<FileMetadata> modifiedFiles = getModifiedFiles(commitFilesMetadata);
            return containsReachabilityFile(modifiedFiles);
        }
        return false;
    }

    private static List<FileMetadata> getModifiedFiles(CommitFilesMetadata commitFilesMetadata) {
        // Only the added-files list is read, and only its entries whose state equals MODIFIED are
        // kept; the commit's modified-files list is not consulted.
        return commitFilesMetadata.getAddedFiles().stream().filter(ReachabilityModifiedFileRule::isModifiedFile).collect(Collectors.toList());
    }

    private static boolean isModifiedFile(FileMetadata fileMetadata) {
        return FileState.MODIFIED.equals(fileMetadata.getState());
    }

    private boolean containsReachabilityFile(List<FileMetadata> modifiedFiles) {
        return modifiedFiles.stream().anyMatch(this::isReachabilityFile);
    }

    private boolean isReachabilityFile(FileMetadata fileMetadata){
        return reachabilityExtensions.stream().anyMatch(reachabilityExtension -> isReachabilityExtension(fileMetadata, reachabilityExtension));
    }

    private boolean isReachabilityExtension(FileMetadata fileMetadata, String reachabilityExtension) {
        String filename = fileMetadata.getFilename();
        String suffix = "." + reachabilityExtension;
        // Matching is case-sensitive: with extension java, Foo.java matches but Foo.JAVA does not.
        return filename.endsWith(suffix);
    }
}
