/*
 * Concrete AzdoListContainer of AzdoWebhookDto elements, declaring no members of its own.
 */
package com.valsanor.bolt.azdo.connector.dto;

public class AzdoWebhooksDto extends AzdoListContainer<AzdoWebhookDto> {}
