/*
 * Sync result, built through Lombok's builder.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs.dto;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RepoAttributesSyncResponse {
  /**
   * Stays zero when the builder never sets it.
   */
  private int syncedProjects;
  private String errorMessage;
}
