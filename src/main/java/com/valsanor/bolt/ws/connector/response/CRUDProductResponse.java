/*
 * Response holding a message and, from the two-argument constructor, a product token. No
 * constructor sets name, so it stays null until setName is called.
 */
package com.valsanor.bolt.ws.connector.response;

public class CRUDProductResponse extends ApiResponse {

    private String name;
    private String productToken;

    public CRUDProductResponse(String message, String productToken) {
        this.productToken = productToken;
        setMessage(message);
    }

    /**
     * Leaves productToken null.
     */
    public CRUDProductResponse(String message) {
        setMessage(message);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProductToken() {
        return productToken;
    }

    public void setProductToken(String productToken) {
        this.productToken = productToken;
    }
}
