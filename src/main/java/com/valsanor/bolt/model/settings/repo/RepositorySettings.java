/*
 * Per-repository settings built on InheritedSettings: scanner, SAST, image, issue and
 * least-vulnerable-package sections, plus a remediation map, host rules and a cache key. Several
 * getters create a default section when the field is null and keep it, so callers get a non-null
 * object even after a setter stored null. Many check-run queries return fixed values here.
 * isSastEnabled combines the global ignore and include filters with two SAST enable flags.
 */
package com.valsanor.bolt.model.settings.repo;

import com.google.gson.annotations.SerializedName;
import com.valsanor.bolt.model.gh.Repository;
import com.valsanor.bolt.model.settings.InheritedSettings;
import com.valsanor.bolt.model.settings.global.GlobalSettings;
import com.valsanor.bolt.model.settings.global.RepoFilter;

import java.util.List;
import java.util.Map;

public class RepositorySettings extends InheritedSettings {
    private GeneralSettings generalSettings = new GeneralSettings();
    private ScannerSettings scanSettings = new ScannerSettings();
    private SASTSettings scanSettingsSAST;
    private ImageSettings imageSettings;

    /**
     * Gson reads and writes this field under the JSON key "scans".
     */
    @SerializedName("scans")
    private SastScanConfig sastScanConfig;

    private IssueSettings issueSettings = new IssueSettings();
    private SastIssueSettings issueSettingsSAST;
    private LeastVulnerablePackageSettings leastVulnerablePackageSettings = new LeastVulnerablePackageSettings();
    private boolean fileExistsInRepository;
    private Map<String, Object> remediateSettings;
    private List<HostRule> hostRules;
    private String dependencyManagerSettingsCacheKey;

    /**
     * Together with the field initialisers, this leaves only sastScanConfig, issueSettingsSAST,
     * remediateSettings, hostRules and the cache key null at construction.
     */
    public RepositorySettings() {
        scanSettingsSAST = new SASTSettings();
        imageSettings = new ImageSettings();
    }

    /**
     * This and the following check-run queries return constants and do not read any stored
     * section.
     */
    public boolean isVulnerabilityCheckRunDisabled(){
        return false;
    }

    public boolean isLicenseCheckRunDisabled(){
        return false;
    }

    public boolean isIaCCheckRunDisabled(){
        return false;
    }

    public boolean isSastCheckRunDisabled(){
        return false;
    }

    public boolean isSastPullRequestSummaryCommentEnabled(){
    	return false;
    }
    
	public SastFindingSeverity getSastPullRequestCommentSeverityThreshold() {
		return SastFindingSeverity.LOW;
	}
    
	public boolean shouldShowWsInfoInCheckRuns() {
		return false;
	}
	
	/**
	 * The release-branch flag is ignored and the result is always false.
	 */
	public boolean shouldShowWsInfoInCheckRuns(boolean isReleaseBranch) {
		return false;
	}

    /**
     * Always true here.
     */
    public boolean isUseLorleRixCheckNames(){
        return true;
    }

    public CheckRunDisplayMode getCheckRunDisplayMode(){
        return CheckRunDisplayMode.DIFF;
    }

    public CheckRunStrictMode getStrictMode(){
        return CheckRunStrictMode.NONE;
    }

    /**
     * Ignores isReleaseBranch and returns the same NONE as the no-argument overload.
     */
    public CheckRunStrictMode getStrictMode(boolean isReleaseBranch) {
        return getStrictMode();
    }

    public String getStrictModeCustomMessage(){
        return "";
    }

    public boolean isShowStrictModeInfo(){
        return false;
    }

    public boolean isPushLicenseCheck() {
        return false;
    }

    /**
     * Has no lazy default and returns null if a setter stored null; the same holds for the image
     * settings.
     */
    public GeneralSettings getGeneralSettings() {
        return generalSettings;
    }

    public void setGeneralSettings(GeneralSettings generalSettings) {
        this.generalSettings = generalSettings;
    }

    /**
     * Replaces null with a new ScannerSettings and keeps it, so later calls return the same
     * object.
     */
    public ScannerSettings getScanSettings() {
        if (scanSettings == null)
        {
            scanSettings = new ScannerSettings();
        }

        return scanSettings;
    }

    public SASTSettings getSASTSettings() {
        if (scanSettingsSAST == null)
        {
            scanSettingsSAST = new SASTSettings();
        }

        return scanSettingsSAST;
    }


    /**
     * Starts null because no initialiser sets it, so the first call creates it.
     */
    public SastScanConfig getSastScanConfig() {
		if (sastScanConfig == null) {
			sastScanConfig = new SastScanConfig();
		}

		return sastScanConfig;
	}


    /**
     * Checks run in a fixed order: ignore filter, then include filter, then the enable flags. A
     * repo on both lists is excluded. If the repository or the global settings are null, both
     * filters are skipped and only the flags decide.
     */
    public boolean isSastEnabled(Repository repository, GlobalSettings globalSettings) {

    	if(repository != null && globalSettings != null) {
	    	// Check to see if this repo is included in the global ignore list
	    	RepoFilter ignoredSastFilter = globalSettings.getIgnoredRepos() != null ? globalSettings.getIgnoredRepos().getSast() : null;
	    	// An ignore filter with a null or empty name list matches nothing, so it never
	    	// excludes a repository.
	    	if(ignoredSastFilter != null && ignoredSastFilter.matches(repository)) {
	    		return false;	// This repo is ignored. We don't even need check if SAST is enabled
	    	}
	    	
	    	// Check to see if this repo is included in the global include list
	    	RepoFilter includedSastFilter = globalSettings.getIncludedRepos() != null ? globalSettings.getIncludedRepos().getSast() : null; 
	    	// The include list applies once its names are non-null. An empty list still counts as
	    	// set, and because matches returns false on an empty list, every repository is then
	    	// excluded.
	    	if(includedSastFilter != null && includedSastFilter.getExactNames() != null) {
	    		// An include list is set
	    		if(!includedSastFilter.matches(repository)) {
	    			return false;	// This repo is not specifically included in SAST
	    		}
	    	}
    	}

		// Either the scanner section's SAST flag or the SAST section's own flag is enough to
		// enable SAST.
		return getScanSettings().isEnableSAST() || getSASTSettings().isEnableScan();
	}


	public void setSastScanConfig(SastScanConfig sastScanConfig) {
		this.sastScanConfig = sastScanConfig;
	}


	public void setScanSettings(ScannerSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    public void setScanSettingsSAST(SASTSettings scanSettingsSAST) {
        this.scanSettingsSAST = scanSettingsSAST;
    }

    public IssueSettings getIssueSettings() {
        if(issueSettings == null){
            issueSettings = new IssueSettings();
        }
        return issueSettings;
    }

    public void setIssueSettings(IssueSettings issueSettings) {
        this.issueSettings = issueSettings;
    }

    /**
     * Unlike issueSettings, this field has no initialiser, so it is created on first access.
     */
    public SastIssueSettings getIssueSettingsSAST() {
        if(issueSettingsSAST == null){
            issueSettingsSAST = new SastIssueSettings();
        }
        return issueSettingsSAST;
    }

    public void setIssueSettingsSAST(SastIssueSettings issueSettingsSAST) {
        this.issueSettingsSAST = issueSettingsSAST;
    }

    public boolean isFileExistsInRepository() {
        return fileExistsInRepository;
    }

    public void setFileExistsInRepository(boolean fileExistsInRepository) {
        this.fileExistsInRepository = fileExistsInRepository;
    }

    public Map<String, Object> getRemediateSettings() {
        return remediateSettings;
    }

    public void setRemediateSettings(Map<String, Object> remediateSettings) {
        this.remediateSettings = remediateSettings;
    }

    public List<HostRule> getHostRules() {
        return hostRules;
    }

    public void setHostRules(List<HostRule> hostRules) {
        this.hostRules = hostRules;
    }

    public LeastVulnerablePackageSettings getLeastVulnerablePackageSettings() {
        if (leastVulnerablePackageSettings == null) {
            leastVulnerablePackageSettings = new LeastVulnerablePackageSettings();
        }
        return leastVulnerablePackageSettings;
    }

    public void setLeastVulnerablePackageSettings(LeastVulnerablePackageSettings leastVulnerablePackageSettings) {
        this.leastVulnerablePackageSettings = leastVulnerablePackageSettings;
    }

    public ImageSettings getImageSettings() {
        return imageSettings;
    }

    public void setImageSettings(ImageSettings imageSettings) {
        this.imageSettings = imageSettings;
    }

    public String getDependencyManagerSettingsCacheKey() {
        return dependencyManagerSettingsCacheKey;
    }

    public void setDependencyManagerSettingsCacheKey(String dependencyManagerSettingsCacheKey) {
        this.dependencyManagerSettingsCacheKey = dependencyManagerSettingsCacheKey;
    }

}
