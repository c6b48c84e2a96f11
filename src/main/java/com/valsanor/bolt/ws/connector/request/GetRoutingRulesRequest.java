/*
 * Requests the source-control scan routing rules. It needs only the user key, which is passed with
 * the fixed type name to the superclass.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetRoutingRulesRequest extends BaseWsRequest {
    private static final String GET_ROUTING_RULES = "getSourceControlScanRoutingRules";

    public GetRoutingRulesRequest(String userKey) {
        super(GET_ROUTING_RULES, userKey);
    }
}
