/*
 * Base of cache answers; errorCode is an Integer, so a code the answer leaves out reads as null
 * rather than 0.
 */
package com.valsanor.common.imp.cahching.lorlerix.connector.dto;

/**
 * Common fields of every cache answer. A missing error code, or 0, means success.
 */
public class ApiResponse {

    private Integer errorCode;
    private String errorMessage;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
