/*
 * Carries one SAST finding: its ids, vulnerability type, severity and rating, suppression state,
 * shared step and data-flow summaries.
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
   * With fluent accessors Lombok generates hasRemediation() as the getter and
   * hasRemediation(boolean) as a setter returning this.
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
