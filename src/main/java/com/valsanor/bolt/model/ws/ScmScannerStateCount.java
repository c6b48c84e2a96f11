/*
 * Pairs a requested scan state with the number of requests in it. Both are kept as strings.
 */
package com.valsanor.bolt.model.ws;

import com.valsanor.bolt.model.Model;

public class ScmScannerStateCount extends Model {
    private String requestedScanState;
    /**
     * Held as a string, so callers must parse it before doing arithmetic.
     */
    private String requestsCount;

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
