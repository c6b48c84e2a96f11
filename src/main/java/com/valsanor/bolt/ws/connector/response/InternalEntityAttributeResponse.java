package com.valsanor.bolt.ws.connector.response;

/**
 * One entity's attributes in an internal attributes answer.
 */
public class InternalEntityAttributeResponse {
}
