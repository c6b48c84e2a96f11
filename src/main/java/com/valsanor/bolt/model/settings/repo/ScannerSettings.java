/*
 * Holds a repository's scanner settings and decides which branches get their own project and what
 * branch name that project uses. shouldCreateWsProjectForBranch accepts a branch that passes
 * either isBaseBranch or isReleaseBranch. getBranchNameForWsProject gives null for the default
 * branch. Lombok's @Data generates the accessors, equals, hashCode and toString.
 */
package com.valsanor.bolt.model.settings.repo;

import com.valsanor.common.json.JsonMergeLogic;
import com.valsanor.common.utils.StringUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class ScannerSettings implements ExternalSettingsConfiguration {
    private ConfigMode configMode;
    private String configExternalURL;
    private String projectToken;
    private Set<String> baseBranches;
    private Set<String> releaseBranches;
    private String releaseProjectsRegex;
    private String releaseProjectsSuffix;
    private boolean releaseProjectsOverwrite;
    private boolean releaseProjectsIgnorePrerelease;
    private boolean enableLicenseViolations;
    private boolean enableIaC;
    private boolean enableSAST;
    private boolean enableSCA;
    private String javaVersion;
    private boolean enableSASTRemediation;
    private boolean cloneSubmodules;
    private boolean enableReachability;
    private boolean scanDependabotPR;
    private Float reachabilityScanDelayHours;
    private SkipScanningStageConfiguration skipScanningStage;
    private Map<String, String> versioning;
    private boolean repoNameSync;
    private boolean exploitability;
    private Map<String, String> uaConfig;
    private JsonMergeLogic uaConfigMergeSetting;

    /**
     * Sets explicit defaults: SCA and release-project overwrite are on, empty strings and
     * collections replace nulls, and merging uses OVERRIDE. Fields not named here, such as
     * enableSAST or reachabilityScanDelayHours, keep Java's false or null.
     */
    public ScannerSettings() {
        this.configMode = ConfigMode.AUTO;
        this.configExternalURL = "";
        this.projectToken = "";
        this.baseBranches = new HashSet();
        this.releaseBranches = new HashSet();
        this.enableLicenseViolations = false;
        this.enableIaC = false;
        this.javaVersion = null;
        this.enableReachability = false;
        this.scanDependabotPR = false;
        this.skipScanningStage = null;
        this.versioning = new HashMap();
        this.repoNameSync = false;
        this.exploitability = false;
        this.releaseProjectsRegex = null;
        this.releaseProjectsSuffix = null;
        this.releaseProjectsOverwrite = true;
        this.releaseProjectsIgnorePrerelease = false;
        this.uaConfig = new HashMap<>();
        this.uaConfigMergeSetting = JsonMergeLogic.OVERRIDE;
        this.enableSCA = true;
    }

    public boolean shouldCreateWsProjectForBranch(String defaultBranch, String branch) {
        return this.isBaseBranch(defaultBranch, branch) || this.isReleaseBranch(branch);
    }

    /**
     * Returns a name only when a default branch is known and differs: default "main" with "dev"
     * gives "dev", while "main" or a blank default gives null.
     */
    public String getBranchNameForWsProject(String defaultBranch, String branch) {
        if (!StringUtils.isBlank(defaultBranch) && !branch.equals(defaultBranch)) {
            return branch;
        }
        return null;
    }

    /**
     * A non-empty baseBranches set replaces the default-branch rule with exact membership.
     * Otherwise a blank default makes every branch a base branch.
     */
    public boolean isBaseBranch(String defaultBranch, String branch) {
        if (this.baseBranches != null && !this.baseBranches.isEmpty()) {
            return this.baseBranches.contains(branch);
        }
        return StringUtils.isBlank(defaultBranch) || branch.equals(defaultBranch);
    }

    public boolean isReleaseBranch(String branchName) {
        if (this.releaseBranches == null || this.releaseBranches.isEmpty()) {
            return false;
        }
        // Each entry is a regex matched against the whole name, so "release/.*" matches
        // "release/1.2" but not "hotfix/release/1". A null name never matches.
        for (String releaseBranchRegex : this.releaseBranches) {
            if (branchName != null && branchName.matches(releaseBranchRegex)) {
                return true;
            }
        }
        return false;
    }

}
