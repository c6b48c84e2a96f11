/*
 * Named subclass so that the AzdoCommitDto element type is kept for deserialization.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoCommitsDto extends AzdoListContainer<AzdoCommitDto> {
}
