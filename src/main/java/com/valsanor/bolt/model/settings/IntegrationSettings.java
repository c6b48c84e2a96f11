/*
 * Bundles repository and global settings with three workflow flags, and works out from them
 * whether a repository counts as onboarded. The constructor sets every field, and no setters
 * exist, so the values are only read after construction.
 */
package com.valsanor.bolt.model.settings;

import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoConfigMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;

public class IntegrationSettings {

    private RepositorySettings repositorySettings;
    private GlobalSettings globalSettings;
    private boolean shouldStopWorkFlow;
    private boolean wasConfigCheckRunCreated;
    /**
     * No getter exposes this flag; only isOnboarded reads it.
     */
    private boolean isMendEnableOnboardingPr;

    public IntegrationSettings(RepositorySettings repositorySettings, GlobalSettings globalSettings,
                               boolean shouldStopWorkFlow, boolean wasConfigCheckRunCreated,
                               boolean isMendEnableOnboardingPr) {
        this.repositorySettings = repositorySettings;
        this.globalSettings = globalSettings;
        this.shouldStopWorkFlow = shouldStopWorkFlow;
        this.wasConfigCheckRunCreated = wasConfigCheckRunCreated;
        this.isMendEnableOnboardingPr = isMendEnableOnboardingPr;
    }

    /**
     * Returns true in the following cases:
     * 1. repositorySettings and .lorlerix file exists in repository
     * 2. isMendEnableOnboardingPr equals false
     * 3. repoConfigMode in global settings equals to NO_LORLERIX_FILE mode
     *
     * @return true if repository onboarded, false otherwise.
     */
    public boolean isOnboarded() {
        // This is a short-circuit OR, and each null check guards the call after it, so missing
        // settings only make that clause false. For example, with repositorySettings null, the
        // flag true and the mode NO_LORLERIX_FILE, the result is true; with the same values but
        // any other mode, it is false.
        return ((repositorySettings != null && repositorySettings.isFileExistsInRepository()) ||
                !isMendEnableOnboardingPr ||
                (globalSettings != null && globalSettings.getRepoConfigMode() == RepoConfigMode.NO_LORLERIX_FILE));
    }

    public RepositorySettings getRepositorySettings() {
        return repositorySettings;
    }

    public GlobalSettings getGlobalSettings() {
        return globalSettings;
    }

    public boolean shouldStopWorkFlow() {
        return shouldStopWorkFlow;
    }

    public boolean wasConfigCheckRunCreated() {
        return wasConfigCheckRunCreated;
    }
}
