/*
 * Groups one string set per scanning stage, from versioning to reachability. ScannerSettings holds
 * one in skipScanningStage, which stays null unless set.
 */
package com.valsanor.bolt.model.settings.repo;

import java.util.Set;

import lombok.Data;

@Data
public class SkipScanningStageConfiguration {
    private Set<String> versioning;
    private Set<String> connectivity;
    private Set<String> config;
    private Set<String> hooks;
    private Set<String> preStep;
    private Set<String> resolution;
    private Set<String> postScan;
    private Set<String> reachability;

    public SkipScanningStageConfiguration() {}
}
