/*
 * Lombok bean whose field initializers are the defaults: all three conclusion levels "failure",
 * display DIFF, strict NONE, an empty custom message, the booleans off and the fail thresholds
 * null. Display and strict modes are read back through the enum lookups, the other strings as
 * stored.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

/**
 * GitHub check run options. Display and strict modes are kept as strings and converted to their
 * enums on every read.
 */
@Data
public class CheckRunSettings {

    /**
     * "failure", "success" or "none"; "none" turns the check run off.
     */
    private String vulnerableCheckRunConclusionLevel = "failure";
    /**
     * Default "failure", like the vulnerability level; no conclusion level is validated here.
     */
    private String licenseCheckRunConclusionLevel = "failure";
    private String iacCheckRunConclusionLevel = "failure";
    private String displayMode = CheckRunDisplayMode.DIFF.getValue();
    private boolean showWsInfo;
    private boolean useMendCheckNames;
    private String strictMode = CheckRunStrictMode.NONE.getValue();
    /**
     * Empty rather than null, so it can be used without a null check.
     */
    private String strictModeCustomMessage = "";
    private boolean strictModeInfo;
    private boolean pushLicenseCheck;
    /**
     * Thresholds that fail the vulnerability check run; unset unless configured.
     */
    private String failOnVulnerabilityMinCvss;
    private String failOnVulnerabilityMinSeverity;

    /**
     * Enum views of the stored strings, as in BuildSettings: unknown display text reads as DIFF
     * and unknown strict text as NONE.
     */
    public CheckRunDisplayMode getDisplayMode() {
        return CheckRunDisplayMode.getType(displayMode);
    }

    public CheckRunStrictMode getStrictMode() {
        return CheckRunStrictMode.getType(strictMode);
    }
}
