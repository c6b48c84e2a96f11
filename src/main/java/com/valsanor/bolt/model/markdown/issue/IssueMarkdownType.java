/*
 * Lists the issue body templates and flags each one as vulnerability based or not;
 * IssuePublishModel reads that flag through isVulnerabilityBased.
 */
package com.valsanor.bolt.model.markdown.issue;

import com.valsanor.common.markdown.MarkdownType;

/**
 * Selects the issue body template. The vulnerability types are the ones whose bodies describe
 * vulnerable libraries.
 */
public enum IssueMarkdownType implements MarkdownType {
    /**
     * Any new constant must pass its own flag; only the four vulnerability types pass true.
     */
    LICENSE_PACKAGE_LIBRARY(false),
    LICENSE_SOURCE_LIBRARY(false),
    DEPENDENCY_GROUPED_VULNERABILITY(true),
    VULNERABILITY_PACKAGE_LIBRARY(true),
    VULNERABILITY_SOURCE_LIBRARY(true),
    VULNERABILITY_MULTIPLE_LIBRARIES(true),
    IAC_VIOLATION(false),
    CONFIG_ERROR(false),
    MAINTENANCE_NOTICE(false),
    SAST_REPO_REPORT(false),
    SAST_FINDING_REPORT(false);

    private final boolean vulnerabilityBased;

    IssueMarkdownType(boolean vulnerabilityBased) {
        this.vulnerabilityBased = vulnerabilityBased;
    }

    public boolean isVulnerabilityBased() {
        return vulnerabilityBased;
    }
}
