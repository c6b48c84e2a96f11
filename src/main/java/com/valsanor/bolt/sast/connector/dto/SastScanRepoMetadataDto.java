/*
 * All fields are strings set through the Lombok builder with no checks; any field the caller does
 * not set stays null and is sent as such.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Payload of SastConnector.updateRepoMetadataForScan: where the scanned commit lives in the SCM
 * and where its results are shown.
 */
@Builder
@Getter
@Setter
public class SastScanRepoMetadataDto {
    private String ownerName;
    private String repoName;
    private String commitId;
    private String branchName;
    private String baseBranch;
    private String scmInstallationId;
    private String orgToken;
    private String resultsUrl;
    private String envIdentifier;
}
