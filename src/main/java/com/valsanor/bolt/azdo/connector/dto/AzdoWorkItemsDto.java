/*
 * Concrete AzdoListContainer of AzdoWorkItemDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemsDto extends AzdoListContainer<AzdoWorkItemDto> {}
