/*
 * Non-generic subclass binding the container's element type to AzdoAccountDto.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoAccountsDto extends AzdoListContainer<AzdoAccountDto> {
}
