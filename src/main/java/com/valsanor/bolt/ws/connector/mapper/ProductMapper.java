/*
 * Maps a JSON node to a Product, returning null when no productToken is found. Otherwise it copies
 * the token, uuid, id, name, message and request token.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Product;

/**
 * Maps {@link Product} model.
 */
public class ProductMapper extends BaseModelMapper {

	@Override
	public Product getModel(JsonNode jsonNode) {

		Product product = null;

		String productToken = getNodeString(jsonNode, "productToken");
		if (productToken != null) {
			product = new Product();
			product.setToken(productToken);

			String productUuid = getNodeString(jsonNode, "uuid");
			// "uuid" is preferred and "productUuid" is read only when it gives null; setUuid is
			// called even if both are null.
			if (productUuid == null) {
				productUuid = getNodeString(jsonNode, "productUuid");
			}
			product.setUuid(productUuid);

			String id = getNodeString(jsonNode, "productId");
			product.setId(id);

			String name = getNodeString(jsonNode, "productName");
			product.setName(name);

			String message = getNodeString(jsonNode, "message");
			product.setExtraData(message);

			String requestToken = getNodeString(jsonNode, "requestToken");
			product.setRequestToken(requestToken);
		}

		return product;
	}

}
