/*
 * Concrete AzdoListContainer of AzdoPullRequestIterationDto elements, declaring no members of its
 * own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPullRequestIterationsDto extends AzdoListContainer<AzdoPullRequestIterationDto> {
}
