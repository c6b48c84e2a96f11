/*
 * Lombok data object carrying registration tokens and keys for a service user and a shadow user,
 * plus an error text.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs.dto;

import lombok.Data;

@Data
public class RegistrationParams {
  private String uniqueEnvIdentifier;
  private String orgToken;
  private String serviceUserKey;
  private String serviceUserEmail;
  private String shadowOrgToken;
  private String shadowUserKey;
  private String shadowUserEmail;
  private String error;
}
