/*
 * Concrete AzdoListContainer of AzdoWorkItemTypeDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWorkItemTypesDto extends AzdoListContainer<AzdoWorkItemTypeDto> {}
