/*
 * Builder-made value holding the finding, scan and project ids of one finding.
 */
package com.valsanor.bolt.model.sast;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class SastFindingDataInput {
  private String findingId;
  private String scanId;
  private String projectId;
}
