/*
 * Looks up a product by name within an organization. The org token and the product name are set
 * only in the constructor, since the class offers getters but no setters.
 */
package com.valsanor.bolt.ws.connector.request;

public class GetProductByNameRequest extends BaseWsRequest {
	private static final String GET_PRODUCT_BY_NAME = "getProductByName";
	private String orgToken;
	private String productName;
	
	public GetProductByNameRequest(String userKey, String orgToken, String productName) {
		super(GET_PRODUCT_BY_NAME, userKey);
		this.orgToken = orgToken;
		this.productName = productName;
	}

	public String getOrgToken() {
		return orgToken;
	}

	public String getProductName() {
		return productName;
	}
}
