/*
 * Holds one requested scan state together with its request count, both as strings. The no-argument
 * constructor leaves both null so setters can fill them later.
 */
package com.valsanor.bolt.ws.connector.response;

public class CountScmScannerRequestByEnvAndStateResponse {
    private String requestedScanState;
    /**
     * Kept as a String, so callers must parse it before doing any arithmetic.
     */
    private String requestsCount;

    public CountScmScannerRequestByEnvAndStateResponse(){}

    public CountScmScannerRequestByEnvAndStateResponse(String requestedScanState, String requestsCount) {
        this.requestedScanState = requestedScanState;
        this.requestsCount = requestsCount;
    }

    public String getRequestedScanState() {
        return requestedScanState;
    }

    public void setRequestedScanState(String requestedScanState) {
        this.requestedScanState = requestedScanState;
    }

    public String getRequestsCount() {
        return requestsCount;
    }

    public void setRequestsCount(String requestsCount) {
        this.requestsCount = requestsCount;
    }
}
