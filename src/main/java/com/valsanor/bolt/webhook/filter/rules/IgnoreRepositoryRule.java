/*
 * Rejects a push when its "owner/repository" coordinates contain a match for any configured
 * pattern and lets it through otherwise; the rule is flagged to stop on failure but not on
 * success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.Metadata;
import com.valsanor.bolt.webhook.filter.metadata.RepositoryMetadata;
import com.valsanor.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class IgnoreRepositoryRule extends BaseRule {

    private static String RULE_NAME = "Ignore Repository";
    private List<Pattern> patternsToIgnore = new ArrayList<>();

    public IgnoreRepositoryRule(int priority, List<Pattern> patternToIgnore) {
        super(priority, RULE_NAME);
        // Copies the given patterns into this rule's own list, so later changes to the caller's
        // list do not affect the rule.
        patternsToIgnore.addAll(patternToIgnore);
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
        String repoCoordinates = repoMetadata.getOwner() + "/" + repoMetadata.getRepository();
        if (StringUtils.isNotBlankOrWhitespace(repoCoordinates)) {
            for (Pattern pattern : patternsToIgnore) {
                // The first matching pattern decides the result, so "^acme/" rejects "acme/api";
                // an empty pattern list lets every repository pass.
                if (pattern.matcher(repoCoordinates).find())
                    return false;
            }
        }

        return true;
    }
}
