/*
 * Mutable bean for one finding: its identifiers, type, severity, rating and suppression state,
 * plus a shared step and per-flow summaries. Each summary carries only an id and a step count,
 * while SastConnector returns full flows as SastDataFlowDto.
 */
package com.valsanor.bolt.sast.connector.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Getter
public class SastFindingDto {
    private String id;
    private String globalId;
    private String scanId;
    private String projectId;
    private String appId;
    private SastVulnerabilityTypeDto type;
    private String createdTime;
    private String severity;
    private Double rating;
    /**
     * With fluent accessors, Lombok names the getter hasRemediation() and the setter
     * hasRemediation(boolean), with no is or set prefix.
     */
    @Accessors(fluent = true)
    private boolean hasRemediation;
    private boolean suppressed;
    private boolean suppressionRequested;
    private boolean suppressionRejected;
    private String suppressionRequestComment;
    private SastFunctionCallDto sharedStep;
    private List<SastDataFlowSummaryDto> dataFlows;
}
