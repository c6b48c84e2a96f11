/*
 * Holds an environment identifier and a request state for a
 * countSourceControlScanRequestsByEnvIdAndState call, with the operation name and user key passed
 * to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class CountScmScannerRequestByEnvAndStateRequest extends BaseWsRequest {

    private static final String COUNT_SCM_REQUEST = "countSourceControlScanRequestsByEnvIdAndState";

    //CHECKSTYLE:OFF
    private String environmentIdentifier;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String requestState;
    //CHECKSTYLE:ON

    public CountScmScannerRequestByEnvAndStateRequest(final String userKey, final String envId, final String state){
        // The short parameter names map onto longer fields: envId goes to environmentIdentifier
        // and state goes to requestState; neither is checked.
        super(COUNT_SCM_REQUEST, userKey);
        this.environmentIdentifier = envId;
        this.requestState = state;
    }

    public String getEnvironmentIdentifier() {
        return this.environmentIdentifier;
    }

    public void setEnvironmentIdentifier(final String environmentIdentifier) {
        this.environmentIdentifier = environmentIdentifier;
    }

    public String getRequestState() {
        return this.requestState;
    }

    public void setRequestState(final String requestState) {
        this.requestState = requestState;
    }
}
