/*
 * Copies the type, routing key, operator and value strings from a JSON node into a new
 * RoutingRule, which is always built.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.RoutingRule;

/**
 * Maps {@link RoutingRule} model.
 */
public class RoutingRuleMapper extends BaseModelMapper {

	@Override
	public RoutingRule getModel(JsonNode jsonNode) {

		RoutingRule rule = new RoutingRule();

		rule.setType(getNodeString(jsonNode, "type"));
		rule.setRoutingKey(getNodeString(jsonNode, "routingKey"));
		rule.setOperator(getNodeString(jsonNode, "operator"));
		rule.setValue(getNodeString(jsonNode, "value"));
		// The "message" field is stored as the rule's extra data.
		rule.setExtraData(getNodeString(jsonNode, "message"));

		return rule;
	}

}
