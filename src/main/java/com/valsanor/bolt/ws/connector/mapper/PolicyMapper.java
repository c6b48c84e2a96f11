/*
 * Builds a Policy from a JSON node and returns null unless the node has a non-blank "id". It first
 * unwraps an "addedPolicy" or "updatedPolicy" wrapper and reads the id from the unwrapped node.
 * The nested owner, filter and action nodes are each turned into models through WsMapperFactory
 * from their JSON text.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.User;
import com.valsanor.bolt.model.ws.policies.Policy;
import com.valsanor.bolt.model.ws.policies.PolicyFilter;
import com.valsanor.common.utils.StringUtils;

/**
 * Maps {@link Policy} model.
 */
public class PolicyMapper extends BaseModelMapper<Policy> {

	@Override
	public Policy getModel(JsonNode jsonNode) {
		Policy policy = null;

		// Add and update responses wrap the policy in their own node
		JsonNode addedPolicy = jsonNode.get("addedPolicy");
		if (addedPolicy != null) {
			jsonNode = addedPolicy;
		}

		JsonNode updatedPolicy = jsonNode.get("updatedPolicy");
		// This lookup runs on the node chosen above. When both wrappers appear, "updatedPolicy" is
		// searched inside addedPolicy, not at the top level.
		if (updatedPolicy != null) {
			jsonNode = updatedPolicy;
		}

		String id = getNodeString(jsonNode, "id");
		// A blank or missing id gives a null result. A response with neither a usable wrapper nor
		// a top-level id therefore maps to null.
		if (StringUtils.isNotBlank(id)) {
			policy = new Policy();
			policy.setId(id);

			String name = getNodeString(jsonNode, "name");
			policy.setName(name);

			String policyContext = getNodeString(jsonNode, "policyContext");
			policy.setPolicyContext(policyContext);

			Integer priority = getNodeInt(jsonNode, "priority");
			policy.setPriority(priority);

			Boolean inclusive = getNodeBool(jsonNode, "inclusive");
			policy.setInclusive(inclusive);

			Boolean productLevel = getNodeBool(jsonNode, "productLevel");
			policy.setProductLevel(productLevel);

			Boolean enabled = getNodeBool(jsonNode, "enabled");
			policy.setEnabled(enabled);

			JsonNode ownerNode = jsonNode.get("owner");
			if (ownerNode != null) {
				User owner = WsMapperFactory.getModel(ownerNode.toString(), User.class);
				policy.setOwner(owner);
			}

			JsonNode filterNode = jsonNode.get("filter");
			if (filterNode != null) {
				PolicyFilter filter = WsMapperFactory.getModel(filterNode.toString(), PolicyFilter.class);
				policy.setFilter(filter);
			}

			JsonNode actionNode = jsonNode.get("action");
			if (actionNode != null) {
				// The action node is mapped with PolicyFilter as the target type, the same as the
				// filter node.
				PolicyFilter action = WsMapperFactory.getModel(actionNode.toString(), PolicyFilter.class);
				policy.setAction(action);
			}
		}

		return policy;
	}

}
