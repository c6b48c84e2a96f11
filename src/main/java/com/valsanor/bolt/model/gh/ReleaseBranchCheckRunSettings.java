/*
 * Lombok data holder for release-branch check-run overrides; the flags default to false,
 * strictMode to NONE's string value, and both minimum thresholds to null.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

import lombok.Data;

@Data
public class ReleaseBranchCheckRunSettings {

    private Boolean showWsInfo = Boolean.FALSE;
    private String strictMode = CheckRunStrictMode.NONE.getValue();

    private Boolean failOnLicenseViolation = Boolean.FALSE;
    private Boolean failOnIacFindings = Boolean.FALSE;

    private String failOnVulnerabilityMinCvss;
    private String failOnVulnerabilityMinSeverity;

}
