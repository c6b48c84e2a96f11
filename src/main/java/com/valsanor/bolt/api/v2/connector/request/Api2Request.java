/*
 * Base type for the request bodies that WsApi2 sends; it declares no members.
 */
package com.valsanor.bolt.api.v2.connector.request;

public abstract class Api2Request {

}
