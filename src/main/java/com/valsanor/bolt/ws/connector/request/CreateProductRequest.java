/*
 * Holds an organization token and product name for a createProduct call; with no setters, both
 * values stay as set by the constructor.
 */
package com.valsanor.bolt.ws.connector.request;

public class CreateProductRequest extends BaseWsRequest {

    private static final String CREATE_PRODUCT = "createProduct";

    //CHECKSTYLE:OFF
    private String orgToken;
    //CHECKSTYLE:ON

    //CHECKSTYLE:OFF
    private String productName;
    //CHECKSTYLE:ON

    public CreateProductRequest(final String userKey, final String orgToken, final String productName) {
        super(CREATE_PRODUCT, userKey);
        this.orgToken = orgToken;
        this.productName = productName;
    }

    public String getOrgToken() {
        return this.orgToken;
    }

    public String getProductName() {
        return this.productName;
    }
}
