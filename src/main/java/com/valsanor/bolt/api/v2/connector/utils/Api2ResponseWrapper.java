/*
 * Generic envelope for an API 2.0 response: a typed value, extra data, error code and message, and
 * a support token.
 */
package com.valsanor.bolt.api.v2.connector.utils;

import java.util.Map;

import lombok.Data;

@Data
public class Api2ResponseWrapper<T> {
    public static final int OK = 0;
    public static final int ERROR = -1;
    private Map<String, Object> additionalData;
    private T retVal;
    private int generalErrorCode;
    private String generalErrorMsg;
    private String supportToken;
}
