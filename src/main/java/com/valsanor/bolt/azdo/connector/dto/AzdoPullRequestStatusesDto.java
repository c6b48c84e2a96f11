/*
 * Concrete AzdoListContainer of AzdoPullRequestStatusDto elements, declaring no members of its
 * own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPullRequestStatusesDto extends AzdoListContainer<AzdoPullRequestStatusDto>{
}
