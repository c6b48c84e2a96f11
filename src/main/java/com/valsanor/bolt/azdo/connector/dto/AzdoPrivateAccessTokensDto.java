/*
 * Concrete AzdoListContainer type whose elements are AzdoPrivateAccessTokenDto records, adding no
 * members.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoPrivateAccessTokensDto extends AzdoListContainer<AzdoPrivateAccessTokenDto> {
}
