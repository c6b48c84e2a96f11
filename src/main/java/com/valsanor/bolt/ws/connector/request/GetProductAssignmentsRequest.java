/*
 * Requests the current assignments of one product by passing the fixed type name and an access
 * token to WsAccessTokenRequest. It holds the product token, which the setter may replace before
 * the request is used.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProductAssignmentsRequest extends WsAccessTokenRequest {
    private static final String GET_PROD_ASSIGNMENT_REQUEST = "getProductAssignments";
    private String productToken;

    public GetProductAssignmentsRequest(String accessToken, String productToken) {
        super(GET_PROD_ASSIGNMENT_REQUEST, accessToken);
        this.productToken = productToken;
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }
}
