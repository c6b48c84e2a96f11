/*
 * Maps a severity text, two score bounds and the message, stored as extra data, into a new
 * IntegrationWorkflowRuleValue that is always returned.
 */
package com.valsanor.bolt.ws.connector.mapper;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.IntegrationWorkflowRuleValue;

public class IntegrationWorkflowRuleValueMapper extends BaseModelMapper {

	@Override
	public IntegrationWorkflowRuleValue getModel(JsonNode jsonNode) {
		
		IntegrationWorkflowRuleValue value = null;

		value = new IntegrationWorkflowRuleValue();
		
		String severity = getNodeString(jsonNode, "severity");
		value.setSeverity(severity);
		
		// getNodeDouble returns null unless the field is a JSON number, so a quoted "7.5" leaves
		// fromScore null while 7.5 gives 7.5.
		Double fromScore = getNodeDouble(jsonNode, "fromScore");
		value.setFromScore(fromScore);
		
		Double toScore = getNodeDouble(jsonNode, "toScore");
		value.setToScore(toScore);
		
		String message = getNodeString(jsonNode, "message");
		value.setExtraData(message);
		
		return value;
	}
}
