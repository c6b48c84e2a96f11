/*
 * Holds the global settings: filters for repositories and owners, the CVSS display mode, the
 * repository configuration mode and file name, CVE ignoring and Azure Repos settings. The two
 * modes are kept as raw strings and turned into enums only when read, so stored text that matches
 * no constant reads back as OTHER. The constructor and field initialisers give defaults of an
 * onboarding pull request mode, CVSS 3.0 and the default configuration file name.
 */
package com.valsanor.bolt.model.settings.global;

import com.valsanor.bolt.model.azdo.AzureReposSettings;
import com.valsanor.bolt.model.settings.InheritedSettings;
import com.valsanor.common.utils.StringUtils;

@SuppressWarnings("unused")
public class GlobalSettings extends InheritedSettings {

    public static final String DEFAULT_CONF_FILE_NAME = ".lorlerix";
    public static final String SAST_CONF_CONFIG = ".mendsastcli-config.json";

    /**
     * Stored as the mode's string value; getRepoConfigMode converts it back on each read.
     */
    private String repoConfigMode = RepoConfigMode.CREATE_PR.getValue();
    private IgnoredRepositories ignoredRepos = new IgnoredRepositories();
    /**
     * The constructor sets this to a filter with a null list, and that filter includes every
     * repository.
     */
    private IncludedRepositories includedRepos;
    /**
     * An empty owner list lets every owner through.
     */
    private IncludedOwners includedOwners = new IncludedOwners();
    /**
     * No initialiser or setter here assigns this field, so getAllowedUserAccounts can return null.
     */
    private IncludedOwners allowedUserAccounts;
    /**
     * Kept as text and read through CvssDisplayMode.getType, which maps unknown text to OTHER.
     */
    private String cvssDisplayMode;
    private String repoConfigFileName;
    private BranchProtectionMode branchProtectionRule;
    private boolean enableCascadingPolicies;
    private boolean enableCustomProductMapping;
    private boolean isDefault;
    private boolean ignoreSpecificVulnerabilities;
    private IgnoredCves ignoredCves;
    private AzureReposSettings azureReposSettings;
    private String customPropertyProductMapping;

    public GlobalSettings() {
        this.includedRepos = new IncludedRepositories();
        this.cvssDisplayMode = CvssDisplayMode.VER_3_0.getValue();
        this.repoConfigFileName = DEFAULT_CONF_FILE_NAME;
        this.isDefault = false;
        this.enableCascadingPolicies = false;
        this.ignoreSpecificVulnerabilities = false;
        this.ignoredCves = new IgnoredCves();
        this.azureReposSettings = new AzureReposSettings();
    }

    public RepoConfigMode getRepoConfigMode() {
        return RepoConfigMode.getType(this.repoConfigMode);
    }

    public IgnoredRepositories getIgnoredRepos() {
        return ignoredRepos;
    }

    public IncludedOwners getIncludedOwners() {
        return includedOwners;
    }

    public IncludedOwners getAllowedUserAccounts() {
        return this.allowedUserAccounts;
    }

    public CvssDisplayMode getCvssDisplayMode() {
        return CvssDisplayMode.getType(this.cvssDisplayMode);
    }

    /**
     * A blank or whitespace-only name falls back to DEFAULT_CONF_FILE_NAME.
     */
    public String getRepoConfigFileName() {
        if (StringUtils.isBlankOrWhitespace(this.repoConfigFileName)) {
            return DEFAULT_CONF_FILE_NAME;
        }
        return this.repoConfigFileName;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    /**
     * No initialiser sets this field, so it starts null.
     */
    public BranchProtectionMode getBranchProtectionRule() {
        return this.branchProtectionRule;
    }

    public void setBranchProtectionRule(BranchProtectionMode branchProtectionRule) {
        this.branchProtectionRule = branchProtectionRule;
    }

    public boolean isEnableCascadingPolicies() {
        return this.enableCascadingPolicies;
    }

    public void setEnableCascadingPolicies(boolean enableCascadingIssues) {
        this.enableCascadingPolicies = enableCascadingIssues;
    }

    public boolean isEnableCustomProductMapping() {
        return this.enableCustomProductMapping;
    }

    public void setEnableCustomProductMapping(boolean enableCustomProductMapping) {
        this.enableCustomProductMapping = enableCustomProductMapping;
    }

    public IncludedRepositories getIncludedRepos() {
        return includedRepos;
    }

    public boolean isIgnoreSpecificVulnerabilities() {
        return ignoreSpecificVulnerabilities;
    }

    public void setIgnoreSpecificVulnerabilities(boolean ignoreSpecificVulnerabilities) {
        this.ignoreSpecificVulnerabilities = ignoreSpecificVulnerabilities;
    }

    public IgnoredCves getIgnoredCves() {
        return this.ignoredCves;
    }

    public void setIgnoredCves(IgnoredCves ignoredCves) {
        this.ignoredCves = ignoredCves;
    }

    /**
     * Reads the azureReposSettings field; setAzdoWorkItemsSettings below replaces it.
     */
    public AzureReposSettings getAzdoWorkItemsSettings() {
        return azureReposSettings;
    }

    public void setAzdoWorkItemsSettings(AzureReposSettings azdoWorkItemsSettings) {
        this.azureReposSettings = azdoWorkItemsSettings;
    }

    /**
     * Stores only the constant's string value. The argument must not be null, because getValue is
     * called on it.
     */
    public void setRepoConfigMode(RepoConfigMode repoConfigMode) {
        this.repoConfigMode = repoConfigMode.getValue();
    }

    public String getCustomPropertyProductMapping() {
        return this.customPropertyProductMapping;
    }

    public void setCustomPropertyProductMapping(String customPropertyProductMapping) {
        this.customPropertyProductMapping = customPropertyProductMapping;
    }
}
