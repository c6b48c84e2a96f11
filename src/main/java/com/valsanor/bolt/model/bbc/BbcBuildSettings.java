/*
 * Build status options, with defaults of true for creating a status and for all three fail flags.
 * Display mode defaults to DIFF, strict mode to NONE, and showWsInfo and strictModeInfo to false.
 * Both modes are stored as strings and converted to enums through getType on each read.
 */
package com.valsanor.bolt.model.bbc;

import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class BbcBuildSettings {
    private boolean createBuildStatus = true;
    private boolean failBuilds = true;
    private boolean failLicenseBuilds = true;
    private boolean failIacBuilds = true;
    /**
     * Kept as the enum's string value so the setter can take raw text; getDisplayMode converts it
     * back.
     */
    private String displayMode = CheckRunDisplayMode.DIFF.getValue();
    private boolean showWsInfo;
    private String strictMode = CheckRunStrictMode.NONE.getValue();
    private boolean strictModeInfo;

    public boolean isFailBuilds() {
        return failBuilds;
    }

    /**
     * BbcRepositorySettings reports the vulnerability check run as disabled whenever this is
     * false.
     */
    public boolean isCreateBuildStatus() {
        return createBuildStatus;
    }

    public void setCreateBuildStatus(boolean createBuildStatus) {
        this.createBuildStatus = createBuildStatus;
    }

    /**
     * Takes a boxed Boolean that is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setFailBuilds(Boolean failBuilds) {
        this.failBuilds = failBuilds;
    }

    public boolean isFailLicenseBuilds() {
        return failLicenseBuilds;
    }

    public void setFailLicenseBuilds(boolean failLicenseBuilds) {
        this.failLicenseBuilds = failLicenseBuilds;
    }

    public boolean isFailIacBuilds() {
        return failIacBuilds;
    }

    public void setFailIacBuilds(boolean failIacBuilds) {
        this.failIacBuilds = failIacBuilds;
    }

    public CheckRunDisplayMode getDisplayMode() {
        return CheckRunDisplayMode.getType(displayMode);
    }

    public void setDisplayMode(String displayMode) {
        this.displayMode = displayMode;
    }

    public boolean isShowWsInfo() {
        return showWsInfo;
    }

    public void setShowWsInfo(boolean showWsInfo) {
        this.showWsInfo = showWsInfo;
    }

    /**
     * Converts on each call, so a later setStrictMode is seen immediately.
     */
    public CheckRunStrictMode getStrictMode() {
        return CheckRunStrictMode.getType(strictMode);
    }

    public void setStrictMode(String strictMode) {
        this.strictMode = strictMode;
    }

    public boolean isStrictModeInfo() {
        return strictModeInfo;
    }

    public void setStrictModeInfo(boolean strictModeInfo) {
        this.strictModeInfo = strictModeInfo;
    }
}
