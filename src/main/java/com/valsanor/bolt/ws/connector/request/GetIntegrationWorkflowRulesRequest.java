/*
 * Holds the organization token for a getIntegrationWorkflowRules call, with the operation name and
 * user key passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetIntegrationWorkflowRulesRequest extends BaseWsRequest {
    private static final String GET_INTEGRATION_WORKFLOW_RULES_REQUEST = "getIntegrationWorkflowRules";

    private String orgToken;

    public GetIntegrationWorkflowRulesRequest(final String userKey, final String orgToken) {
        super(GET_INTEGRATION_WORKFLOW_RULES_REQUEST, userKey);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
