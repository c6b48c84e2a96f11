/*
 * Requests the policies attached to one product by sending the fixed type name and the user key to
 * the superclass. It holds a product token that can be changed through its setter.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProductPoliciesRequest extends BaseWsRequest {
	private static final String GET_PRODUCT_POLICIES = "getProductPolicies";
	private String productToken;
	
	public GetProductPoliciesRequest(String userKey, String productToken) {
		super(GET_PRODUCT_POLICIES, userKey);
		this.productToken = productToken;
	}

	public String getProductToken() {
		return productToken;
	}

	public void setProductToken(String productToken) {
		this.productToken = productToken;
	}
}
