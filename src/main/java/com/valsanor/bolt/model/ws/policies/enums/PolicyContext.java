/*
 * Enumerates the four levels at which a policy may be defined. Enum.valueOf on any other text
 * throws IllegalArgumentException.
 */
package com.valsanor.bolt.model.ws.policies.enums;

/**
 * The level a policy is defined at; a policy's policyContext text is one of these names.
 */
public enum PolicyContext {
    GLOBAL_ACCOUNT,
    DOMAIN,
    PRODUCT,
    PROJECT
}
