/*
 * Returns the oversized flag set on CommitFilesMetadata, so a commit marked as oversized passes;
 * the rule is flagged to stop on success but not on failure.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

public class OversizedCommitRule extends BaseRule {

    private static String RULE_NAME = "Over Sized Commit";

    public OversizedCommitRule(int priority) {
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

    // an oversized commit is always scanned
    @Override
    public boolean applyRule(Metadata metadata) {

        CommitFilesMetadata commitFilesMetadata = (CommitFilesMetadata) metadata;
        // The flag is false unless setOversized(true) was called beforehand.
        return commitFilesMetadata.isOversized();
    }
}
