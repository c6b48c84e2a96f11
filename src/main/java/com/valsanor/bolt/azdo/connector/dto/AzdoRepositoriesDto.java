/*
 * Concrete AzdoListContainer of AzdoRepositoryDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoRepositoriesDto extends AzdoListContainer<AzdoRepositoryDto> {}
