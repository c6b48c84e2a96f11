/*
 * Lombok data object holding one repository full name.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs.dto;

import lombok.Data;

@Data
public class RepoAttributesSyncPayload {
  private String fullName;
}
