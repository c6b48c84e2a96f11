package com.valsanor.bolt.ws.connector.response;

/**
 * Base of the service's answer bodies: the message (and request token) of model.ws.ApiResponse.
 */
public class ApiResponse extends com.valsanor.bolt.model.ws.ApiResponse {
}
