/*
 * Maps the "products" array of a response into a list, building each Product through
 * WsMapperFactory from the element's JSON text and skipping null results.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.Product;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link Product}s model.
 */
public class ProductsMapper extends BaseModelMapper {

	@Override
	public List<Product> getModel(JsonNode jsonNode) {
		List<Product> products = null;

		JsonNode productsNode = jsonNode.get("products");
		// A missing "products" key yields null, while an empty array yields an empty list.
		if (productsNode != null) {
			products = new ArrayList<>();

			for (JsonNode prodNode : productsNode) {
				Product product = WsMapperFactory.getModel(prodNode.toString(), Product.class);
				if (product != null) {
					products.add(product);
				}
			}

		}

		return products;
	}

}
