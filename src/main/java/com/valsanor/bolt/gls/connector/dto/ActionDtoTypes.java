/*
 * Lists the eleven lowercase action names available to connector DTOs.
 */
package com.valsanor.bolt.gls.connector.dto;

public enum ActionDtoTypes {
    created, updated, closed, reopened, pushed, commented, merged, joined, left, destroyed, expired;
}
