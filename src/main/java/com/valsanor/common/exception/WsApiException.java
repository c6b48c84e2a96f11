/*
 * Unchecked exception, so API failures propagate without throws clauses.
 */
package com.valsanor.common.exception;

/**
 * A scanning-service API call failed: an error body, a missing or non-2xx response, or an answer
 * that could not be read. Carries the HTTP response code and, for a CORE error, its error code.
 */
public class WsApiException extends RuntimeException {

    private final String responseCode;
    private final String coreErrorCode;

    public WsApiException(String message, String responseCode) {
        // Leaves the CORE error code null, so getCoreErrorCode() returns null unless the
        // three-argument constructor was used.
        this(message, responseCode, null);
    }

    public WsApiException(String message, String responseCode, String coreErrorCode) {
        super(message);
        this.responseCode = responseCode;
        this.coreErrorCode = coreErrorCode;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getCoreErrorCode() {
        return coreErrorCode;
    }
}
