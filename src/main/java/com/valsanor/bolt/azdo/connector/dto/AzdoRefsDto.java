/*
 * Types the shared list container with git refs, one per element.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoRefsDto extends AzdoListContainer<AzdoRefDto> {
}
