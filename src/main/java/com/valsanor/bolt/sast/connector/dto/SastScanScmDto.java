/*
 * Wraps the branch details of a scan inside SastScanDto.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SastScanScmDto {
  private SastScanBranchDto branch;
}
