/*
 * Holds only a scan branch's type string, reached through SastScanScmDto.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastScanBranchDto {
  private String type;
}
