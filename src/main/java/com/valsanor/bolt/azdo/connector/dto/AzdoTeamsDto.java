/*
 * Concrete AzdoListContainer of AzdoTeamDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoTeamsDto extends AzdoListContainer<AzdoTeamDto> {}
