/*
 * Named subclass so that the AzdoPullRequestDto element type is kept for deserialization.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPullRequestsDto extends AzdoListContainer<AzdoPullRequestDto> {
}
