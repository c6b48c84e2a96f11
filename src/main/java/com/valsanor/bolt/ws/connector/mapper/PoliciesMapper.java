/*
 * Reads the "policies" array into a list of Policy objects, each built by WsMapperFactory from the
 * element's JSON text.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.policies.Policy;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link Policy}s model.
 */
public class PoliciesMapper extends BaseModelMapper<List<Policy>> {

	@Override
	public List<Policy> getModel(JsonNode jsonNode) {

		List<Policy> policies = null;

		JsonNode librariesNode = jsonNode.get("policies");
		// An absent "policies" key returns null, not an empty list; elements whose mapping gives
		// null are skipped.
		if (librariesNode != null) {
			policies = new ArrayList<Policy>();

			for (JsonNode libraryNode : librariesNode) {
				Policy policy = WsMapperFactory.getModel(libraryNode.toString(), Policy.class);
				if (policy != null) {
					policies.add(policy);
				}
			}
		}

		return policies;
	}

}
