/*
 * Request body for deleting a product, addressed by organization token and product token. It
 * extends BaseWsRequest directly, so the key it is given is carried only as userKey and there is
 * no accessToken field.
 */
package com.valsanor.bolt.ws.connector.request;

/**
 * requestType "deleteProduct". Deletes a product of the organization.
 */
public class DeleteProductRequest extends BaseWsRequest {

    private static final String DELETE_PRODUCT = "deleteProduct";

    private String orgToken;
    private String productToken;

    public DeleteProductRequest(String userKey, String orgToken, String productToken) {
        super(DELETE_PRODUCT, userKey);
        this.orgToken = orgToken;
        this.productToken = productToken;
    }

    public String getOrgToken() {
        return orgToken;
    }

    public String getProductToken() {
        return productToken;
    }
}
