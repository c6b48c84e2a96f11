/*
 * Lets a push through unless its branch name contains a match for a configured pattern; the rule
 * is flagged to stop on failure but not on success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.common.utils.StringUtils;

import java.util.regex.Pattern;

public class IgnoreBranchNameRule extends BaseRule {

    private static String RULE_NAME = "Ignore Branch Name";
    private Pattern patternToIgnore;

    public IgnoreBranchNameRule(int priority, Pattern patternToIgnore){
        // Supplies the default rule name; subclasses use the three-argument constructor to give
        // their own name.
        this(priority, patternToIgnore, RULE_NAME);
    }

    public IgnoreBranchNameRule(int priority, Pattern patternToIgnore, String ruleName) {
        super(priority, ruleName);
        this.patternToIgnore = patternToIgnore;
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
        String branch = repoMetadata.getBranch();
        // A blank branch always passes. Because find() matches anywhere in the name, a pattern
        // without "^" also hits in the middle of a name, so "release" ignores "hotfix/release-1".
        return StringUtils.isBlank(branch) || !patternToIgnore.matcher(branch).find();
    }
}
