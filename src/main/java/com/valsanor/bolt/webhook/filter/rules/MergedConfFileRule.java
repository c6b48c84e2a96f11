/*
 * Passes a push only when the repository settings report that the configuration file exists in the
 * repository; the rule is flagged to stop on failure but not on success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

public class MergedConfFileRule extends BaseRule {

    private static String RULE_NAME = "Merged Configuration File";

    public MergedConfFileRule(int priority) {
        super(priority, RULE_NAME);
    }

    @Override
    public boolean isStopOnRuleSuccess() {
        return false;
    }

    @Override
    public boolean isStopOnRuleFailure() {
        return true;
    }

    @Override
    public Class getRuleMetadata() {
        return RepositoryMetadata.class;
    }

    @Override
    public boolean applyRule(Metadata metadata) {

        RepositoryMetadata repoMetadata = (RepositoryMetadata) metadata;
        RepositorySettings repoSettings = repoMetadata.getRepoSettings();
        // Repository settings must be present on the metadata, because they are read without a
        // null check.
        return repoSettings.isFileExistsInRepository();
    }
}
