/*
 * Returns products as a string-to-string map, kept exactly as passed in. The field is named
 * products, but its accessors use the name productsMap.
 */
package com.valsanor.bolt.ws.connector.response;

import java.util.Map;

public class GetAllProductsResponse extends ApiResponse {

	private Map<String, String> products;

	public GetAllProductsResponse(Map<String, String> productsMap) {
		this.products = productsMap;
	}

	@Override
	public String toString() {
		return "GetAllProductsResponse{" +
				"products=" + products +
				'}';
	}

	public Map<String, String> getProductsMap() {
		return products;
	}
	
	public void setProductsMap(Map<String, String> productsMap) {
		this.products = productsMap;
	}

}
