/*
 * Collects the suggestedFixes array into a list. Each element is handed as JSON text to
 * WsMapperFactory for parsing as a SuggestedFix, and the list keeps the array's order.
 */
package com.valsanor.bolt.ws.connector.mapper.suggestedFix;

import com.fasterxml.jackson.databind.JsonNode;
import com.valsanor.bolt.model.ws.suggestedFix.SuggestedFix;
import com.valsanor.bolt.ws.connector.mapper.BaseModelMapper;
import com.valsanor.bolt.ws.connector.mapper.WsMapperFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the "suggestedFixes" array; null when it is absent.
 */
public class SuggestedFixesMapper extends BaseModelMapper<List<SuggestedFix>> {

	@Override
	public List<SuggestedFix> getModel(JsonNode jsonNode) {
		List<SuggestedFix> suggestedFixes = null;
		JsonNode fixesNode = jsonNode.get("suggestedFixes");
		if (fixesNode != null) {
			suggestedFixes = new ArrayList<>();
			for (JsonNode fixNode : fixesNode) {
				SuggestedFix suggestedFix = WsMapperFactory.getModel(fixNode.toString(), SuggestedFix.class);
				// Null results are dropped, so the list can be shorter than the JSON array. A
				// present but empty array gives an empty list, not null.
				if (suggestedFix != null) {
					suggestedFixes.add(suggestedFix);
				}
			}
		}
		return suggestedFixes;
	}
}
