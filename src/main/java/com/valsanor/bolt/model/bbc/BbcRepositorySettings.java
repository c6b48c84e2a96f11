/*
 * Repository settings whose check-run queries are answered from a nested BbcBuildSettings. Each
 * override falls back to the inherited answer when that object is null, except
 * isUseLorleRixCheckNames. The field starts as a fresh instance, and the getter returns null
 * unchanged after setBuildSettings(null), so the fallback lasts until a new object is set.
 */
package com.valsanor.bolt.model.bbc;

import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;

public class BbcRepositorySettings extends RepositorySettings {
    private BbcBuildSettings buildSettings = new BbcBuildSettings();

    @Override
    public boolean isVulnerabilityCheckRunDisabled() {
        if (buildSettings == null) {
            return super.isVulnerabilityCheckRunDisabled();
        }
        // The check run counts as disabled exactly when creating a build status is turned off; the
        // fail flags play no part here.
        return !buildSettings.isCreateBuildStatus();
    }

    @Override
    public boolean shouldShowWsInfoInCheckRuns() {
        if (buildSettings == null) {
            return super.shouldShowWsInfoInCheckRuns();
        }
        return buildSettings.isShowWsInfo();
    }

    @Override
    public boolean isUseLorleRixCheckNames() {
        // Always false: no setting here switches to LorleRix check names, and there is no null
        // fallback.
        return false;
    }

    @Override
    public CheckRunDisplayMode getCheckRunDisplayMode() {
        if (buildSettings == null) {
            return super.getCheckRunDisplayMode();
        }
        // The string-to-enum conversion happens in BbcBuildSettings.getDisplayMode.
        return buildSettings.getDisplayMode();
    }

    @Override
    public CheckRunStrictMode getStrictMode() {
        if (buildSettings == null) {
            return super.getStrictMode();
        }
        return buildSettings.getStrictMode();
    }

    /**
     * May return null after setBuildSettings(null); callers must check before dereferencing.
     */
    public BbcBuildSettings getBuildSettings() {
        return buildSettings;
    }

    public void setBuildSettings(BbcBuildSettings buildSettings) {
        this.buildSettings = buildSettings;
    }

    @Override
    public boolean isShowStrictModeInfo() {
        if (buildSettings == null) {
            return super.isShowStrictModeInfo();
        }
        // Defaults to false, so strict-mode information is hidden unless it is enabled.
        return buildSettings.isStrictModeInfo();
    }
}
