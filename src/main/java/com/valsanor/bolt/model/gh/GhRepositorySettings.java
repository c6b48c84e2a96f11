/*
 * Answers check-run questions for a repository from its CheckRunSettings and SASTCheckRunSettings,
 * and from optional release-branch overrides. Each override falls back to the inherited
 * RepositorySettings answer when the settings object it reads has been set to null. The overloads
 * taking isReleaseBranch read the release-branch settings first, then follow the same path as
 * their no-argument forms.
 */
package com.valsanor.bolt.model.gh;

import com.valsanor.bolt.model.settings.repo.CheckRunDisplayMode;
import com.valsanor.bolt.model.settings.repo.CheckRunSettings;
import com.valsanor.bolt.model.settings.repo.CheckRunStrictMode;
import com.valsanor.bolt.model.settings.repo.RepositorySettings;
import com.valsanor.bolt.model.settings.repo.SASTCheckRunSettings;

public class GhRepositorySettings extends RepositorySettings {

    /**
     * Starts non-null, but the setter accepts null; the overrides below then fall back to the
     * inherited RepositorySettings answer.
     */
    private CheckRunSettings checkRunSettings = new CheckRunSettings();
    /**
     * Follows the same null rule as checkRunSettings, and is read only by isSastCheckRunDisabled.
     */
    private SASTCheckRunSettings checkRunSettingsSAST = new SASTCheckRunSettings();
    /**
     * Null until set; while null, the release-branch overloads use the repository-wide settings.
     */
    private ReleaseBranchSettings releaseBranchSettings;


    /**
     * Disabled only when the conclusion level equals none, ignoring case; a null level gives
     * false, so the check run stays enabled.
     */
    @Override
    public boolean isVulnerabilityCheckRunDisabled() {
        if(checkRunSettings == null){
            return super.isVulnerabilityCheckRunDisabled();
        }
        return "none".equalsIgnoreCase(checkRunSettings.getVulnerableCheckRunConclusionLevel());
    }

    @Override
    public boolean isSastCheckRunDisabled() {
        if(checkRunSettingsSAST == null){
            return super.isSastCheckRunDisabled();
        }
        return "none".equalsIgnoreCase(checkRunSettingsSAST.getCheckRunConclusionLevel());
    }

    @Override
    public boolean shouldShowWsInfoInCheckRuns() {
        if(checkRunSettings == null){
            return super.shouldShowWsInfoInCheckRuns();
        }
        return checkRunSettings.isShowWsInfo();
    }

    /**
     * When release-branch settings are present, the inner null test always passes, because
     * ReleaseBranchSettings creates its check-run settings on first read. An unset showWsInfo
     * there therefore yields false rather than the repository value. The fallback calls the
     * no-argument overload.
     */
    @Override
    public boolean shouldShowWsInfoInCheckRuns(boolean isReleaseBranch) {
        if(isReleaseBranch && releaseBranchSettings != null && releaseBranchSettings.getCheckRunSettings() != null) {
            return releaseBranchSettings.getCheckRunSettings().getShowWsInfo();
        }
        if(checkRunSettings == null){
            return super.shouldShowWsInfoInCheckRuns();
        }
        return checkRunSettings.isShowWsInfo();
    }

    /**
     * Returns the inverse of the check-run settings' other check-name flag, so the two naming
     * choices exclude each other.
     */
    @Override
    public boolean isUseLorleRixCheckNames() {
        if(checkRunSettings == null){
            return super.isUseLorleRixCheckNames();
        }
        return !checkRunSettings.isUseMendCheckNames();
    }

    @Override
    public CheckRunDisplayMode getCheckRunDisplayMode() {
        if(checkRunSettings == null){
            return super.getCheckRunDisplayMode();
        }
        return checkRunSettings.getDisplayMode();
    }

    @Override
    public CheckRunStrictMode getStrictMode() {
        if(checkRunSettings == null){
            return super.getStrictMode();
        }
        return checkRunSettings.getStrictMode();
    }

    /**
     * For a release branch, CheckRunStrictMode.getType turns the stored strictMode string into the
     * enum, and that string defaults to NONE's value. Otherwise the result matches
     * getStrictMode().
     */
    @Override
    public CheckRunStrictMode getStrictMode(boolean isReleaseBranch) {
        if(isReleaseBranch && releaseBranchSettings != null && releaseBranchSettings.getCheckRunSettings() != null) {
            return CheckRunStrictMode.getType(releaseBranchSettings.getCheckRunSettings().getStrictMode());
        }
        if(checkRunSettings == null ){
            return super.getStrictMode();
        }
        return checkRunSettings.getStrictMode();
    }

    /**
     * Unlike the other overrides, null settings give an empty message rather than the inherited
     * one.
     */
    @Override
    public String getStrictModeCustomMessage() {
        return checkRunSettings == null ? "" : checkRunSettings.getStrictModeCustomMessage();
    }

    public CheckRunSettings getCheckRunSettings(){
        return checkRunSettings;
    }

    public void setCheckRunSettings(CheckRunSettings checkRunSettings){
        this.checkRunSettings = checkRunSettings;
    }

    public SASTCheckRunSettings getCheckRunSettingsSAST() {
        return checkRunSettingsSAST;
    }

    public void setCheckRunSettingsSAST(SASTCheckRunSettings checkRunSettingsSAST) {
        this.checkRunSettingsSAST = checkRunSettingsSAST;
    }

    public ReleaseBranchSettings getReleaseBranchSettings() {
        return releaseBranchSettings;
    }

    public void setReleaseBranchSettings(ReleaseBranchSettings releaseBranchSettings) {
        this.releaseBranchSettings = releaseBranchSettings;
    }

    @Override
    public boolean isShowStrictModeInfo() {
        if(checkRunSettings == null){
            return super.isShowStrictModeInfo();
        }
        return checkRunSettings.isStrictModeInfo();
    }

    @Override
    public boolean isPushLicenseCheck() {
        if(checkRunSettings == null){
            return super.isPushLicenseCheck();
        }
        return checkRunSettings.isPushLicenseCheck();
    }
}
