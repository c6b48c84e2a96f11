/*
 * Holds the parameters of a source-control scan request as a mutable bean, with Lombok's @Data
 * generating accessors, equals, hashCode and toString. A few getters are written by hand so that
 * unset Boolean and String fields read as fixed defaults instead of null. setEnableIaC stores no
 * flag of its own and instead sets iaCFramework from the two org token fields.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.settings.repo.DependencyManagerSettingsCachedFile;
import com.valsanor.bolt.model.settings.repo.HostRule;
import com.valsanor.bolt.model.settings.repo.SastScanConfig;
import com.valsanor.bolt.model.settings.repo.SkipScanningStageConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ConnectorSourceControlScanRequestParams {
    private String accessToken;
    private String secretName;
    private String requestType;
    private String requestOrigin;
    private String userEmail;
    private String requesterEmail;
    private String setupOrgToken;
    private String orgToken;
    private String userOrgToken;
    private String productToken;
    private String projectToken;
    private String scmApplicationId;
    private String gitHookType;
    private String installationId;
    private String owner;
    private String repository;
    private String branchName;
    private String baseBranch;
    private String defaultBranch;
    /**
     * files starts as an empty ArrayList, so a new instance returns an empty list rather than null
     * until a setter replaces it.
     */
    private List<ConnectorSourceControlScanFileParams> files = new ArrayList<>();
    private String commitId;
    private String commitUrl;
    private String checkRunId;
    private String prId;
    private String configMode;
    private Map<String, String> configProperties;
    private String sarifPath;
    private List<HostRule> hostRules;
    private SkipScanningStageConfiguration skipScanningStage;
    private Map<String, String> versioning;
    private List<DependencyManagerSettingsCachedFile> dependencyManagerFiles;
    private String logRepoCloneUrl;
    private String logRepoBranchName;
    private String logRepoInstallationId;
    private String iaCFramework;
    private Boolean sastScan;
    private String routingKey;
    private String javaVersion;
    private Boolean incrementalScan;
    private Boolean enableSecretsScan;
    private List<String> earlyAccessEngines;
    private Integer snippetSize;
    private SastScanConfig scans;
    private List<String> sastFeatureFlags;
    private Boolean cloneSubmodules;

    private Boolean enableReachability;
    private Boolean preScanBuilderEnabled;
    private Boolean sourceFileScanningEnabled;
    private String domainUuid;
    private String applicationName;
    private String projectName;
    private String persistVersionPSB;
    private Boolean psbIgnoreLockFile;

    private String reachabilityLanguages;

    private String preferredScanEngine;

    private Boolean updateLatestEngines;

    private Boolean scaWrapperScan;
    private Boolean shouldConfigNugetFeedsWithEnvVars;

    private String strictMode;

    private Boolean reachabilityDryRun;
    private Boolean detailedScaResultsInfo;
    private Boolean locksVerification;
    private String collectionName;
    private Boolean enableGHCPersistedClone;
    private Boolean useGHCPersistedClone;

    private String customizationRepoUrl;
    private String customizationRepoBranchName;
    private String customizationRepoInstallationId;

    private Boolean llmScan;
    private String beforeCommitId;
    private String projectUuid;
    private String adminEmail;
    private String mainOrgUserKey;

    private String mainOrgUserEmail;

    private Map<String, String> scanTags;
    private String authType;
    private String jsPackageManager;
    private Boolean isBaseBranch;
    private Boolean includeDevDependencies;
    private Boolean scaStreamLogs;
    /**
     * priority is a primitive int, so it reads 0 when never set, unlike the boxed Boolean fields,
     * which stay null.
     */
    private int priority;

    // Turns on all IaC frameworks only when the org token matches the user's org token
    public void setEnableIaC(boolean enableIaC) {
        if (enableIaC && this.orgToken != null && this.orgToken.equals(this.userOrgToken)) {
            this.iaCFramework = "ALL";
        }
    }

    /**
     * Null reads as false here, and the getters below follow the same pattern. Lombok's equals,
     * hashCode and toString call getters when they exist, so an unset field compares equal to one
     * set to its default.
     */
    public Boolean getEnableReachability() {
        return this.enableReachability != null ? this.enableReachability : false;
    }

    public String getPersistVersionPSB() {
        // Returning an empty string instead of null lets callers append or compare without a null
        // check.
        return this.persistVersionPSB != null ? this.persistVersionPSB : "";
    }

    public Boolean getPsbIgnoreLockFile() {
        // This getter and the next default to true when unset, so a request that omits these
        // fields is opted in.
        return this.psbIgnoreLockFile != null ? this.psbIgnoreLockFile : true;
    }

    public Boolean getSourceFileScanningEnabled() {
        return this.sourceFileScanningEnabled != null ? this.sourceFileScanningEnabled : true;
    }

    public Boolean getEnableGHCPersistedClone() {
        return this.enableGHCPersistedClone != null ? this.enableGHCPersistedClone : false;
    }

}
