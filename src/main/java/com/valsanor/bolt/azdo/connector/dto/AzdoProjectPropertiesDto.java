/*
 * Concrete AzdoListContainer of AzdoNameValueDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoProjectPropertiesDto extends AzdoListContainer<AzdoNameValueDto> {}
