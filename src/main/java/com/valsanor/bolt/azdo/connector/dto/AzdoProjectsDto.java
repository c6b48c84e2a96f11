/*
 * Concrete AzdoListContainer of AzdoProjectDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoProjectsDto extends AzdoListContainer<AzdoProjectDto> {}
