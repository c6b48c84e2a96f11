/*
 * Checked exception that Rest2Caller throws for every failed request, optionally with a message
 * and the underlying cause.
 */
package com.valsanor.bolt.api.v2.connector.utils;

public class WsApi2Exception extends Exception {

    public WsApi2Exception(String message) {
        super(message);
    }

    public WsApi2Exception(Throwable throwable) {
        super(throwable);
    }

    public WsApi2Exception(String message, Throwable throwable) {
        super(message, throwable);
    }
}
