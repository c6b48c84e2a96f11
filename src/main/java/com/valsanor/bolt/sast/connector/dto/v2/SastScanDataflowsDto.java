package com.valsanor.bolt.sast.connector.dto.v2;

import com.valsanor.bolt.sast.connector.dto.SastDataFlowSummaryDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Container for data flows retrieved from a sast scan
 */
@Getter
@Setter
public class SastScanDataflowsDto {
    //list of dataflow summaries
    private List<SastDataFlowSummaryDto> dataFlows;
}
