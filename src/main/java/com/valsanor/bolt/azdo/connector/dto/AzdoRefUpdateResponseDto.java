/*
 * Types the shared list container with per-ref update results.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoRefUpdateResponseDto extends AzdoListContainer<AzdoRefUpdateResultDto> {
}
