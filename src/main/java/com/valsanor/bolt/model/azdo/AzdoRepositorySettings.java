/*
 * Repository settings whose check-run queries are answered from a nested
 * PullRequestStatusSettings. Each override falls back to the inherited RepositorySettings answer
 * only when that nested object is null. The field starts as a fresh instance, so the fallback is
 * reached only after setPullRequestStatusSettings(null). Calling getPullRequestStatusSettings
 * afterwards re-creates a default object, and from then on the nested defaults apply again.
 */
package com.valsanor.bolt.model.azdo;

import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;

public class AzdoRepositorySettings extends RepositorySettings {
    private PullRequestStatusSettings pullRequestStatusSettings = new PullRequestStatusSettings();

    @Override
    public boolean isVulnerabilityCheckRunDisabled() {
        if(pullRequestStatusSettings == null) {
            return super.isVulnerabilityCheckRunDisabled();
        }
        // Only the status string "none", in any letter case, disables the vulnerability check run;
        // the default "failed" and any other value, including null, leave it enabled.
        return "none".equalsIgnoreCase(pullRequestStatusSettings.getVulnerablePullRequestStatus());
    }

    @Override
    public boolean shouldShowWsInfoInCheckRuns() {
        if(pullRequestStatusSettings == null) {
            return super.shouldShowWsInfoInCheckRuns();
        }
        return pullRequestStatusSettings.isShowWsInfo();
    }

    @Override
    public boolean isUseLorleRixCheckNames() {
        if(pullRequestStatusSettings == null) {
            return super.isUseLorleRixCheckNames();
        }
        // Inverted: using Mend status names means not using LorleRix check names.
        return !pullRequestStatusSettings.isUseMendStatusNames();
    }

    @Override
    public CheckRunDisplayMode getCheckRunDisplayMode() {
        if(pullRequestStatusSettings == null) {
            return super.getCheckRunDisplayMode();
        }
        return pullRequestStatusSettings.getDisplayMode();
    }

    @Override
    public CheckRunStrictMode getStrictMode() {
        if(pullRequestStatusSettings == null) {
            return super.getStrictMode();
        }
        return pullRequestStatusSettings.getStrictMode();
    }

    /**
     * Replaces a null with a default instance, so merely calling this getter ends the superclass
     * fallback in every override above.
     */
    public PullRequestStatusSettings getPullRequestStatusSettings() {
        if(pullRequestStatusSettings == null) {
            pullRequestStatusSettings = new PullRequestStatusSettings();
        }
        return pullRequestStatusSettings;
    }

    public void setPullRequestStatusSettings(PullRequestStatusSettings pullRequestStatusSettings) {
        this.pullRequestStatusSettings = pullRequestStatusSettings;
    }

    @Override
    public boolean isShowStrictModeInfo() {
        if(pullRequestStatusSettings == null) {
            return super.isShowStrictModeInfo();
        }
        return pullRequestStatusSettings.isStrictModeInfo();
    }
}
