/*
 * Holds the parameters of one source-control scan request as mutable fields, with Lombok
 * generating getters, setters, equality, hashing and a string form. Callers build it through the
 * six-argument constructor, which fills the commit and credential fields, then set the rest one by
 * one through setters; every other field stays null until set.
 */
package com.valsanor.bolt.ws.connector.request;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality and the hash code take in every field, so two instances are equal only when all values
 * match, nulls included.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
public class SourceControlScanParams {
    private String secretName;
    private String scmInstallationId;
    private String scmApplicationId;
    private String owner;

    private String repository;
    private String commitId;
    private String commitUrl;

    private String checkRunId;
    private String userOrgToken;
    private String userKey;

    private String configMode;

    private String configProperties;

    private String prId;

    private String sarifPath;

    private String setupOrgToken;

    private String hostRules;
    private String skipScanningStage;
    private String versioning;
    private String dependencyManagerFiles;
    private String logRepoCloneUrl;
    private String logRepoBranchName;
    private String baseBranch;
    private String defaultBranch;
    private String sastScanConfig;
    private String sastFeatureFlags;
    private String logRepoInstallationId;
    private String iaCFramework;
    /**
     * Flags use the Boolean wrapper rather than boolean, so each can be null as well as true or
     * false, and null is their value until a setter runs.
     */
    private Boolean sastScan;
    private String routingKey;
    private Boolean incrementalScan;
    private Boolean enableSecretsScan;
    /**
     * Integer rather than int, so the size is null, not zero, until it is set.
     */
    private Integer snippetSize;
    private Boolean cloneSubmodules;
    private String javaVersion;
    private String domainUuid;
    private String applicationName;
    private String projectName;
    private String userServiceEmail;
    private String userServiceKey;
    private Boolean enableReachability;
    private Boolean preScanBuilderEnabled;
    private Boolean sourceFileScanningEnabled;
    private String persistVersionPSB;
    private Boolean psbIgnoreLockFile;
    private String reachabilityLanguages;
    private String preferredScanEngine;
    private Boolean updateLatestEngines;
    private String strictMode;
    private Boolean reachabilityDryRun;
    private Boolean detailedScaResultsInfo;
    private Boolean locksVerification;
    private Boolean isScaWrapperScan;
    private Boolean shouldConfigNugetFeedsWithEnvVars;
    private String collectionName;
    private Boolean useGHCPersistedClone;
    private String customizationRepoUrl;
    private String customizationRepoBranchName;
    private String customizationRepoInstallationId;
    private Boolean llmScan;
    private String beforeCommitId;
    private String projectUuid;
    private String branchName;
    private String adminEmail;
    private String mainOrgUserKey;
    private String mainOrgUserEmail;
    private String scanTags;
    private String authType;
    private String jsPackageManager;
    private Boolean isBaseBranch;
    private Boolean includeDevDependencies;
    private Boolean scaStreamLogs;

    /**
     * Fills only six of the fields; all others start null.
     */
    public SourceControlScanParams(String secretName,
                                   String gitHubApplicationId,
                                   String commitId,
                                   String checkRunId,
                                   String userOrgToken,
                                   String userKey
                                   ) {
        // The constructor argument named for GitHub is stored in the generic scmApplicationId
        // field, so getScmApplicationId returns it.
        this.scmApplicationId = gitHubApplicationId;
        this.secretName = secretName;
        this.commitId = commitId;
        this.checkRunId = checkRunId;
        this.userOrgToken = userOrgToken;
        this.userKey = userKey;
    }

    /**
     * Private, so code outside the class cannot call it and must go through the six-argument
     * constructor.
     */
    private SourceControlScanParams() {
    }


    // Alternative setter name for isScaWrapperScan, besides the generated setIsScaWrapperScan
    public void setScaWrapperScan(Boolean scaWrapperScan) {
        // Writes the same field as setIsScaWrapperScan, so either setter leaves the value that
        // getIsScaWrapperScan returns.
        isScaWrapperScan = scaWrapperScan;
    }
}
