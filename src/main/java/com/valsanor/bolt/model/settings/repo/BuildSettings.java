/*
 * Lombok bean whose initializers are the defaults: a build status is created, builds fail for
 * vulnerabilities, licenses and IaC, the display mode is DIFF and the strict mode NONE.
 */
package com.valsanor.bolt.model.settings.repo;

import lombok.Data;

/**
 * Bitbucket Server build status options. Display and strict modes are kept as strings and
 * converted to their enums on every read.
 */
@Data
public class BuildSettings {

    private boolean createBuildStatus = true;
    private boolean failBuilds = true;
    private boolean failLicenseBuilds = true;
    private boolean failIacBuilds = true;
    private String displayMode = CheckRunDisplayMode.DIFF.getValue();
    private boolean showWsInfo;
    private boolean useMendBuildNames;
    private String strictMode = CheckRunStrictMode.NONE.getValue();
    private boolean strictModeInfo;

    /**
     * Replaces the Lombok getter for the String field, so callers receive an enum. Unknown stored
     * text reads back as DIFF while the raw string is kept, and setDisplayMode still takes a
     * String.
     */
    public CheckRunDisplayMode getDisplayMode() {
        return CheckRunDisplayMode.getType(displayMode);
    }

    /**
     * Same pattern: unknown or empty stored text reads as NONE.
     */
    public CheckRunStrictMode getStrictMode() {
        return CheckRunStrictMode.getType(strictMode);
    }
}
