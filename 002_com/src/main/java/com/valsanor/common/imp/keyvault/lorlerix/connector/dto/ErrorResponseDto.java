package com.valsanor.common.imp.keyvault.lorlerix.connector.dto;

/**
 * Error answer of the scanning service.
 */
public class ErrorResponseDto {

    private String errorCode;
    private String errorMessage;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", errorMessage=" + errorMessage;
    }
}
