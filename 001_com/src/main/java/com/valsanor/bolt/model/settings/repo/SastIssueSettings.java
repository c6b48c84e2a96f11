/*
 * Holds per-repository settings for turning SAST findings into issues: a minimum severity, which
 * defaults to the HIGH threshold value, and an issue type string. The two predicates compare the
 * type against the constants, ignoring case.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Getter;
import lombok.Setter;

public class SastIssueSettings {
    public final static String SAST_ISSUE_TYPE_REPO = "repo";
    public final static String SAST_ISSUE_TYPE_FINDING = "finding";
    public final static String SAST_ISSUE_TYPE_FINDING_INC_PULL_REQUESTS = "findingIncludingPullRequests";
    public static final String SAST_ISSUE_TYPE_NONE = "none";

    @Setter
    @Getter
    private String minSeverityLevel = SastFindingSeverity.HIGH.getThresholdConfigValue();
    @Setter
    @Getter
    private String issueType = SAST_ISSUE_TYPE_REPO;

    /**
     * Both finding-based types count here. "none" or any unrecognised value makes this and
     * isIssuePerRepo both false.
     */
    public boolean isIssuePerFinding() {
        return SAST_ISSUE_TYPE_FINDING.equalsIgnoreCase(issueType) ||
                SAST_ISSUE_TYPE_FINDING_INC_PULL_REQUESTS.equalsIgnoreCase(issueType);
    }

    public boolean isIssuePerRepo() {
        return SAST_ISSUE_TYPE_REPO.equalsIgnoreCase(issueType);
    }
}
