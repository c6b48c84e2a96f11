/*
 * Lists registration outcomes and turns text back into a constant, case-insensitively, with OTHER
 * as the fallback.
 */
package com.valsanor.bolt.operation.api.resources;

import java.util.HashMap;
import java.util.Map;

public enum RegistrationResultType {

  OTHER,
  INTERNAL_ERROR,
  ALREADY_REGISTERED,
  WSS_ENV_NOT_EXIST,
  WSS_ORG_NOT_EXIST,
  GITHUB_INSTALLATION_NOT_EXIST,
  INSTALLATION_TIMEOUT,
  VERIFICATION_NEEDED,
  VERIFICATION_NOT_EXIST,
  MULTIPLE_GH_ACCOUNT,
  MULTIPLE_APPLICATION_ON_GH_ACCOUNT,
  FAILED_OAUTH,
  SUCCESS;

  /**
   * Filled once at class load, keyed by each constant's name, since toString is not overridden.
   */
  private static final Map<String, RegistrationResultType> CONSTANTS = new HashMap<>();

  static {
    for (RegistrationResultType c : values()) {
      CONSTANTS.put(c.toString(), c);
    }
  }

  /**
   * Upper-cases the input before lookup, so "success" gives SUCCESS; null, empty or unknown text
   * such as "foo" gives OTHER.
   */
  public static RegistrationResultType getResourceType(String value) {
    if (value != null && !value.isEmpty()) {
      RegistrationResultType constant = CONSTANTS.get(value.toUpperCase());
      if (constant != null) {
        return constant;
      }
    }

    return OTHER;
  }
}
