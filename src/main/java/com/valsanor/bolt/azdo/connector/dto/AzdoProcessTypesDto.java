/*
 * Concrete AzdoListContainer of AzdoProcessTypeDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoProcessTypesDto extends AzdoListContainer<AzdoProcessTypeDto> {}
