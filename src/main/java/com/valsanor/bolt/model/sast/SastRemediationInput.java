/*
 * Builder-made value holding a remediation id with its finding and scan ids.
 */
package com.valsanor.bolt.model.sast;

import lombok.Builder;
import lombok.Data;
import lombok.ToString;

@Data
@Builder
@ToString
public class SastRemediationInput {
  private String id;
  private String findingId;
  private String scanId;
}
