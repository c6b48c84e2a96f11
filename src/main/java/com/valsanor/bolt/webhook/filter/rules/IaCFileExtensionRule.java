/*
 * Decides whether a commit touches an infrastructure-as-code file by checking every added, deleted
 * and modified file name against extensions loaded from supportedIaCFileExtensions.txt in the
 * "rules" folder under the configuration path. The result is false whenever the repository
 * settings are missing or IaC scanning is turned off in them. The extension set is static and
 * shared by all instances, and the rule is flagged to stop on success but not on failure.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IaCFileExtensionRule extends BaseRule {

    private static String RULE_NAME = "IaC File Extension";
    // static so the IaC file extensions are only loaded once
    private static Set<String> supportedIaCFileExtensions = new HashSet<>();

    public IaCFileExtensionRule(int priority, String configurationPath) {
        super(priority, RULE_NAME);
        // Loading happens only while the shared set is empty, so a missing or empty file leaves it
        // empty and each later construction tries to load it again.
        if (supportedIaCFileExtensions.isEmpty()) {
            File supportedMetaFilesExtensions = new File(configurationPath + File.separator + "rules" + File.separator +
                    "supportedIaCFileExtensions.txt");
            // A missing file is not treated as an error; the rule then matches nothing.
            if (supportedMetaFilesExtensions.exists()) {
                List<String> metaFilesExtensions = getFileLines(supportedMetaFilesExtensions);
                supportedIaCFileExtensions.addAll(metaFilesExtensions);
            }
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
        CommitFilesMetadata commitFilesMetadata = (CommitFilesMetadata) metadata;
        boolean isToScan = false;

        List<FileMetadata> files = new ArrayList<>();
        files.addAll(commitFilesMetadata.getAddedFiles());
        files.addAll(commitFilesMetadata.getDeletedFiles());
        files.addAll(commitFilesMetadata.getModifiedFiles());

        RepositorySettings repoSettings = commitFilesMetadata.getRepoSettings();
        // The settings are checked before the loop, so no file name is examined when IaC scanning
        // is disabled.
        if (repoSettings == null || !repoSettings.getScanSettings().isEnableIaC()) {
            //IaC scan is disabled
            return false;
        }

        for (FileMetadata file : files) {
            for (String supportedExtension : supportedIaCFileExtensions) {

                // match the extension only as the suffix following a "." character
                String suffix = "." + supportedExtension;
                // For example, extension "yaml" gives ".yaml", which matches "k8s/deploy.yaml";
                // the match is case-sensitive.
                if (file.getFilename().endsWith(suffix)) {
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
