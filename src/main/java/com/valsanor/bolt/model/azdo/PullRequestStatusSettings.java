/*
 * Pull request status options with defaults: both statuses "failed", display mode DIFF, strict
 * mode NONE, and all three flags false. Display mode and strict mode are stored as strings and
 * turned into enums through getType on every read. A setter therefore accepts any string, and how
 * an unknown string maps is decided by getType.
 */
package com.valsanor.bolt.model.azdo;

import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;

public class PullRequestStatusSettings {

    private String vulnerablePullRequestStatus = "failed";
    private String licensePullRequestStatus = "failed";
    /**
     * Stored as the enum's string value, not the enum, so the setter can take raw text.
     */
    private String displayMode = CheckRunDisplayMode.DIFF.getValue();
    private boolean showWsInfo;
    private boolean useMendStatusNames = false;
    private String strictMode = CheckRunStrictMode.NONE.getValue();
    private boolean strictModeInfo;

    /**
     * AzdoRepositorySettings treats "none", in any case, as disabling the vulnerability check run.
     */
    public String getVulnerablePullRequestStatus() {
        return vulnerablePullRequestStatus;
    }

    public void setVulnerablePullRequestStatus(String vulnerablePullRequestStatus) {
        this.vulnerablePullRequestStatus = vulnerablePullRequestStatus;
    }

    public String getLicensePullRequestStatus() {
        return licensePullRequestStatus;
    }

    public void setLicensePullRequestStatus(String licensePullRequestStatus) {
        this.licensePullRequestStatus = licensePullRequestStatus;
    }

    /**
     * Converts on each call rather than caching, so a later setDisplayMode is seen immediately.
     */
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
     * AzdoRepositorySettings inverts this flag to answer isUseLorleRixCheckNames.
     */
    public boolean isUseMendStatusNames() {
        return useMendStatusNames;
    }

    public void setUseMendStatusNames(boolean useMendStatusNames) {
        this.useMendStatusNames = useMendStatusNames;
    }

    /**
     * Converts the stored string on each call through CheckRunStrictMode.getType.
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
