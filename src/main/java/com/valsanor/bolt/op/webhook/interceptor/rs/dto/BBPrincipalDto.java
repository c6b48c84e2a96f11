/*
 * Plain JSON-bound holder for a principal's uuid and display_name, with Lombok accessors, equals,
 * hashCode and toString.
 */
package com.valsanor.bolt.op.webhook.interceptor.rs.dto;

import lombok.Data;

/**
 * The principal (workspace or user) of a Bitbucket Cloud app lifecycle event. Field names are the
 * JSON names.
 */
@Data
public class BBPrincipalDto {

  private String uuid;
  private String display_name;
}
