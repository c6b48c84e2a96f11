/*
 * Maps the "rules" array into a list of RoutingRule objects built by WsMapperFactory from each
 * element's JSON text.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.RoutingRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@link RoutingRule}s model.
 */
public class RoutingRulesMapper extends BaseModelMapper {

	@Override
	public List<RoutingRule> getModel(JsonNode jsonNode) {
		List<RoutingRule> rules = null;

		JsonNode rulesNode = jsonNode.get("rules");
		// A missing "rules" key returns null, and elements that map to null are left out.
		if (rulesNode != null) {
			rules = new ArrayList<>();

			for (JsonNode ruleNode : rulesNode) {
				RoutingRule rule = WsMapperFactory.getModel(ruleNode.toString(), RoutingRule.class);
				if (rule != null) {
					rules.add(rule);
				}
			}
		}

		return rules;
	}

}
