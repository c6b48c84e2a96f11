/*
 * Mutable bean for a full finding: its ids, type, severity, rating, remediation and suppression
 * flags, repository metadata, shared step and data flows.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
public class SastFindingDto {
    private String id;
    private String globalId;
    private String snapshotId;
    private String scanId;
    private String projectId;
    private String appId;
    private SastVulnerabilityTypeDto type;
    private String createdTime;
    private String severity;
    private Double rating;
    /**
     * Fluent accessors make the getter hasRemediation() and the setter hasRemediation(boolean),
     * which returns this, instead of the usual get and set names.
     */
    @Accessors(fluent = true)
    private boolean hasRemediation;
    private boolean suppressed;
    private boolean suppressionRequested;
    private boolean suppressionRejected;
    private String suppressionRequestComment;
    private SastRepoMetadataDto repoMetadata;
    private SastFunctionCallDto sharedStep;
    private List<SastDataFlowDto> dataFlows;
}
