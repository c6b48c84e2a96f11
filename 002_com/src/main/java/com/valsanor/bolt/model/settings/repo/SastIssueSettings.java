package com.valsanor.bolt.model.settings.repo;

import lombok.Getter;
import lombok.Setter;

/**
 * minSeverityLevel holds a SastFindingSeverity config value. getType reads any unrecognized value
 * as high.
 */
@Setter
@Getter
public class SastIssueSettings {
    // SAST issue types
    public static final String SAST_ISSUE_TYPE_REPO = "repo";
    public static final String SAST_ISSUE_TYPE_FINDING = "finding";
    public static final String SAST_ISSUE_TYPE_NONE = "none";

    //values can be `high`, `medium` and `low`
    private String minSeverityLevel = SastFindingSeverity.HIGH.getThresholdConfigValue();

    //values can be: "none","repo" or "finding"
    private String issueType = SAST_ISSUE_TYPE_REPO;
}
