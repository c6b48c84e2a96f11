/*
 * Holds a comment body and a skipForwarding flag, built through Lombok's builder.
 */
package com.valsanor.bolt.sast.connector.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Builder
public class SastFindingCommentDto {
  private String body;
  private boolean skipForwarding;
}
