/*
 * Ignores branches whose names contain "dependabot/", unless the repository's scan settings turn
 * on scanning of dependabot pull requests, in which case every branch passes.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;

import java.util.regex.Pattern;

public class IgnoreDependabotBranchRule extends IgnoreBranchNameRule {

    private static String RULE_NAME = "Ignore Depebdebot Branch";

    public IgnoreDependabotBranchRule(int priority) {
        // Because the parent uses find(), "dependabot/.*" also matches "feature/dependabot/x", not
        // only names that start with it.
        super(priority, Pattern.compile("dependabot/.*"), RULE_NAME);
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

        // when scanning of dependabot PRs is enabled the branch is not ignored
        RepositorySettings repoSettings = repoMetadata.getRepoSettings();
        // Repository settings must be set on the metadata here, because they are read without a
        // null check.
        if (repoSettings.getScanSettings().isScanDependabotPR())
            return true;
        return super.applyRule(metadata);
    }

}
