/*
 * Named subclass so that the AzdoDiscussionDto element type is kept for deserialization.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoDiscussionsDto extends AzdoListContainer<AzdoDiscussionDto> {
}
