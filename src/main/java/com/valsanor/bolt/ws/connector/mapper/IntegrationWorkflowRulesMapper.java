/*
 * Maps the "rules" array into a list of IntegrationWorkflowRule by passing each element's JSON
 * text through WsMapperFactory and skipping null results. It returns null when "rules" is absent
 * but an empty list when the array is present and empty.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;

import java.util.ArrayList;
import java.util.List;

public class IntegrationWorkflowRulesMapper extends BaseModelMapper {

	@Override
	public List<IntegrationWorkflowRule> getModel(JsonNode jsonNode) {
		
		List<IntegrationWorkflowRule> rules = null;
		
		JsonNode rulesNode = jsonNode.get("rules");
		if (rulesNode != null) {
			rules = new ArrayList<>();
			for (JsonNode ruleNode : rulesNode) {
				IntegrationWorkflowRule rule = WsMapperFactory.getModel(ruleNode.toString(), IntegrationWorkflowRule.class);
				if (rule != null) {
					rules.add(rule);
				}
			}
		}

		return rules;
	}
}
