/*
 * Passes or fails solely on the repository's general should-scan setting. The rule reports
 * stop-on-failure rather than stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

/**
 * This rule check's if the user configuration allow's scanning
 */
public class UserConfRule extends BaseRule {

    private static String RULE_NAME = "User Configuration";

    public UserConfRule(int priority) {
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

        // The settings chain is read with no fallback, so the stored flag alone decides the
        // result.
        return repoSettings.getGeneralSettings().getShouldScanRepo();
    }
}
