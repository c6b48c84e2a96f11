/*
 * Exposes both fields only through toString(), where a missing field prints as "null".
 */
package com.valsanor.common.imp.keyvault.lorlerix.connector.dto;

/**
 * Error answer of the scanning service.
 */
public class ErrorResponseDto {

    private String errorCode;
    private String errorMessage;

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", errorMessage=" + errorMessage;
    }
}
