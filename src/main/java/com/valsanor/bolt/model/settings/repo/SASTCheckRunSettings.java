/*
 * Holds string-valued SAST check run options with defaults: a failure conclusion, a HIGH severity
 * threshold, and per-finding pull request comments at a LOW threshold.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SASTCheckRunSettings {

    public static final String CONCLUSION_LEVEL_FAILURE = "failure";
    public static final String CONCLUSION_LEVEL_SUCCESS = "success";
    public static final String CONCLUSION_LEVEL_NONE = "none";
    public static final String PR_RESULTS_COMMENT_TYPE_FINDING = "finding";
    public static final String PR_RESULTS_COMMENT_TYPE_SUMMARY = "summary";

    /**
     * Only the annotated fields get setters; the constants are read-only.
     */
    @Setter
    private String checkRunConclusionLevel = CONCLUSION_LEVEL_FAILURE;
    @Setter
    private String severityThreshold = SastFindingSeverity.HIGH.getThresholdConfigValue();
    @Setter
    private String pullRequestResultsCommentType = PR_RESULTS_COMMENT_TYPE_FINDING;
    @Setter
    private String pullRequestResultsCommentSeverityThreshold = SastFindingSeverity.LOW.getThresholdConfigValue();

    public boolean isPullRequestSummaryComment() {
    	// The match ignores case, so "Summary" selects summary comments; null or any other value
    	// means per-finding comments.
    	return PR_RESULTS_COMMENT_TYPE_SUMMARY.equalsIgnoreCase(pullRequestResultsCommentType);
    }

}
