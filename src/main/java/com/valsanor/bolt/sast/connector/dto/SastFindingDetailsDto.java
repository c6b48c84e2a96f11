/*
 * Detail record for one finding, holding its snapshot, finding and scan ids, repository metadata,
 * shared step and data flows.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastFindingDetailsDto {
    private String snapshotId;
    private String findingId;
    private String scanId;
    private SastRepoMetadataDto repoMetadata;
    private SastFunctionCallDto sharedStep;
    private List<SastDataFlowDto> dataFlows;
}
