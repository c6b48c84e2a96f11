/*
 * Holds a repository's check-run settings, using Lombok accessors, with defaults of the failure
 * conclusion level and the high severity threshold.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SASTCheckRunSettings {
    //CheckRun conclusion level values
    public static final String CONCLUSION_LEVEL_FAILURE = "failure";
    public static final String CONCLUSION_LEVEL_SUCCESS = "success";
    public static final String CONCLUSION_LEVEL_NONE = "none";

    private String checkRunConclusionLevel = CONCLUSION_LEVEL_FAILURE;
    /**
     * Stored in lowercase form ("high"), the key that SastFindingSeverity.getType looks up.
     */
    private String severityThreshold = SastFindingSeverity.HIGH.getThresholdConfigValue();//high - default
}
