/*
 * Repository settings whose check-run queries are answered from a nested BuildSettings. Each
 * override falls back to the inherited RepositorySettings answer only when that object is null.
 * The field starts as a fresh instance, so the fallback needs an explicit setBuildSettings(null).
 * The getter does not re-create a null object, so the fallback then persists until a new
 * BuildSettings is set.
 */
package com.valsanor.bolt.model.bb;

import com.valsanor.bolt.model.settings.repo.BuildSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;

public class BbRepositorySettings extends RepositorySettings {
    private BuildSettings buildSettings = new BuildSettings();


    @Override
    public boolean isVulnerabilityCheckRunDisabled() {
        if(buildSettings == null) {
            return super.isVulnerabilityCheckRunDisabled();
        }
        // The check run counts as disabled exactly when creating a build status is turned off.
        return !buildSettings.isCreateBuildStatus();
    }

    @Override
    public boolean shouldShowWsInfoInCheckRuns() {
        if(buildSettings == null) {
            return super.shouldShowWsInfoInCheckRuns();
        }
        return buildSettings.isShowWsInfo();
    }

    @Override
    public boolean isUseLorleRixCheckNames() {
        if(buildSettings == null) {
            return super.isUseLorleRixCheckNames();
        }
        // Inverted: using Mend build names means not using LorleRix check names.
        return !buildSettings.isUseMendBuildNames();
    }

    @Override
    public CheckRunDisplayMode getCheckRunDisplayMode() {
        if(buildSettings == null) {
            return super.getCheckRunDisplayMode();
        }
        // The mode conversion happens inside BuildSettings.getDisplayMode.
        return buildSettings.getDisplayMode();
    }

    @Override
    public CheckRunStrictMode getStrictMode() {
        if(buildSettings == null) {
            return super.getStrictMode();
        }
        return buildSettings.getStrictMode();
    }

    /**
     * May return null after setBuildSettings(null); callers that dereference it must check first.
     */
    public BuildSettings getBuildSettings() {
        return buildSettings;
    }

    public void setBuildSettings(BuildSettings buildSettings) {
        this.buildSettings = buildSettings;
    }

    @Override
    public boolean isShowStrictModeInfo() {
        if(buildSettings == null) {
            return super.isShowStrictModeInfo();
        }
        return buildSettings.isStrictModeInfo();
    }
}
