/*
 * Holds the organization token for a getAllProducts call, with the operation name and user key
 * passed to BaseWsRequest.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetAllProductsRequest extends BaseWsRequest {
    private static final String GET_ALL_PRODUCTS = "getAllProducts";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    public GetAllProductsRequest(final String userKey, final String orgToken) {
        super(GET_ALL_PRODUCTS, userKey);
        this.orgToken = orgToken;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public void setOrgToken(final String orgToken) {
        this.orgToken = orgToken;
    }
}
