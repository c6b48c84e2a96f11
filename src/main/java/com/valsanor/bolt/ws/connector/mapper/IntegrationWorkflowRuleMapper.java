/*
 * Maps one workflow rule. It copies scope, scopeId, scopeToken, type and action directly and
 * stores "message" as extra data. The nested "value" object is re-serialised and mapped through
 * WsMapperFactory as an IntegrationWorkflowRuleValue, and is set only if that result is non-null.
 * A new rule is always returned.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRule;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRuleValue;

public class IntegrationWorkflowRuleMapper extends BaseModelMapper {

	@Override
	public IntegrationWorkflowRule getModel(JsonNode jsonNode) {
		
		IntegrationWorkflowRule rule = null;

		rule = new IntegrationWorkflowRule();
		
		String scope = getNodeString(jsonNode, "scope");
		rule.setScope(scope);
		
		// scopeId is null only when the field is absent; a present value that cannot be converted
		// becomes Jackson's asInt default of 0.
		Integer scopeId = getNodeInt(jsonNode, "scopeId");
		rule.setScopeId(scopeId);
		
		String scopeToken = getNodeString(jsonNode, "scopeToken");
		rule.setScopeToken(scopeToken);
		
		String type = getNodeString(jsonNode, "type");
		rule.setType(type);
		
		JsonNode valueNode = jsonNode.get("value");
		if (valueNode != null) {
			IntegrationWorkflowRuleValue value = WsMapperFactory.getModel(valueNode.toString(), IntegrationWorkflowRuleValue.class);
			if (value != null) {
				rule.setValue(value);
			}
		}
		
		String action = getNodeString(jsonNode, "action");
		rule.setAction(action);
		
		String message = getNodeString(jsonNode, "message");
		rule.setExtraData(message);
		
		return rule;
	}
}
