/*
 * Passes when any added, deleted or modified file in a commit has a name ending in the fixed SAST
 * CLI config file suffix, compared case-insensitively. No configuration is read, so
 * configurationPath has no effect. The rule reports stop-on-success.
 */
package com.valsanor.bolt.webhook.filter.rules;

import com.valsanor.bolt.webhook.filter.metadata.CommitFilesMetadata;
import com.valsanor.bolt.webhook.filter.metadata.FileMetadata;
import com.valsanor.bolt.webhook.filter.metadata.Metadata;

import java.util.stream.Stream;

/**
 * This rule match files that end with the SAST CLI configuration file name
 */
public class SastConfigFileRule extends BaseRule {

    private static final String RULE_NAME = "SAST Configuration File";

    public SastConfigFileRule(int priority, String configurationPath ) {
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
        CommitFilesMetadata filesMetadata = (CommitFilesMetadata) metadata;

        // The three lists are merged into one stream, and anyMatch stops at the first matching
        // name.
        return Stream.of(
                filesMetadata.getAddedFiles().stream(),
                filesMetadata.getDeletedFiles().stream(),
                filesMetadata.getModifiedFiles().stream())
                .flatMap(f -> f)
                .map(FileMetadata::getFilename)
                .map(String::toLowerCase)
                .anyMatch((String name) ->
                        name.endsWith(".mendsastcli-config.json"));
    }
}
