/*
 * Each constructor passes its message and/or cause straight to WsApi2Exception, so a catch of that
 * type also catches these, with the same message and cause.
 */
package com.lorlerix.jsdk.api.utils;

import com.valsanor.bolt.api.v2.connector.utils.WsApi2Exception;

/**
 * A failed API 2.0 call of the SDK client; the same checked exception as the bolt API 2.0 caller
 * throws.
 */
public class WsApiException extends WsApi2Exception {

    public WsApiException(String message) {
        super(message);
    }

    public WsApiException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public WsApiException(Throwable throwable) {
        super(throwable);
    }
}
