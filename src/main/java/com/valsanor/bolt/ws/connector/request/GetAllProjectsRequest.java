/*
 * Holds the product token for a getAllProjects call, so projects are listed per product, not per
 * organization.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetAllProjectsRequest extends BaseWsRequest {
    private static final String GET_ALL_PROJECTS = "getAllProjects";
    private String productToken;

    public GetAllProjectsRequest(final String userKey, final String productToken) {
        super(GET_ALL_PROJECTS, userKey);
        this.productToken = productToken;
    }

    public String getProductToken() {
        return this.productToken;
    }

    public void setProductToken(final String productToken) {
        this.productToken = productToken;
    }
}
