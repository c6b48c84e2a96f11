package com.valsanor.bolt.sast.connector.exception;

/**
 * Thrown when a SAST API call fails. Carries the HTTP response code so callers can
 * tell a 404 apart from other failures.
 */
public class SastApiException extends RuntimeException {

    private static final String NOT_FOUND_RESPONSE_CODE = "404";

    private final String responseCode;

    public SastApiException(String apiName, String responseCode) {
        super(String.format("SAST API call %s failed with response code: %s", apiName, responseCode));
        this.responseCode = responseCode;
    }

    /**
     * Any code starting with "404" counts as not found; a null code, which callers pass when no
     * response came back, never does.
     */
    public boolean isNotFound() {
        return responseCode != null && responseCode.startsWith(NOT_FOUND_RESPONSE_CODE);
    }

}
