/*
 * Default GitLab SAST commit status options with @Data accessors; the default threshold is read
 * from SastFindingSeverity.HIGH each time an instance is created.
 */
package com.valsanor.bolt.model.gl;

import com.valsanor.bolt.model.settings.repo.SastFindingSeverity;

import lombok.Data;

/**
 * GitLab SAST commit status: "failed", "success" or "none", and the lowest finding severity that
 * fails it.
 */
@Data
public class SASTCommitStatusSettings {

    private String commitStatus = "failed";
    private String severityThreshold = SastFindingSeverity.HIGH.getThresholdConfigValue();
}
