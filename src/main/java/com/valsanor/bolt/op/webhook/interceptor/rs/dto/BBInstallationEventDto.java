/*
 * Holds the fields of an installation event, including a shared secret and a nested principal, as
 * a mutable Lombok data object.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs.dto;

import lombok.Data;

@Data
public class BBInstallationEventDto {

  private String key;
  private String publicKey;
  private String clientKey;
  private String baseUrl;
  private String productType;
  private String eventType;
  private String sharedSecret;
  private String baseApiUrl;
  private BBPrincipalDto principal;
}
